package com.elteren.yueji;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.AuthActivity;
import com.elteren.yueji.account.DeviceSessions;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class TxtReaderActivity extends Activity {
    /**
     * Raising this value makes every book rebuild its chapter list the next time it is opened,
     * because each book's stored version will no longer match.
     */
    private static final int CHAPTER_RULE_VERSION = 13;
    static final String WORK_ID = "work_id";
    private static final String[] THEMES = {"跟随阅记", "夜间", "纸张", "暖白", "淡绿"};
    /**
     * THEME_IDS holds the ids for THEMES in the same order, so both arrays must stay the same
     * length.
     */
    private static final String[] THEME_IDS = {"current", "night", "paper", "warm", "green"};
    private static final String[] LOOKUP_SOURCES = {"海词中文", "海词英文", "有道", "哔哩", "百度汉语"};
    private static final Pattern EPUB_IMAGE = Pattern.compile("\\[\\[YUEJI_IMAGE:(\\d{5})\\]\\]");
    /**
     * This captures the number without its leading zeros. For example, "第007章" yields "7" and "章".
     */
    private static final Pattern CHAPTER_NUMBER_DISPLAY = Pattern.compile("^第0+([0-9]+)([章节回卷部篇])");
    private static final int PICK_BACKGROUND = 23;
    private static final String GUIDE_READER = "guide_reader_v8";
    /**
     * A single thread runs background jobs one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private SharedPreferences prefs, appPrefs;
    private FrameLayout root;
    private ReaderScroll scroll;
    private TextView content;
    private BackgroundColorSpan searchHighlight;
    private LinearLayout footer, topBar, dock;
    private TextView chapterLabel, progressLabel;
    private TextView autoTurnControl;
    private View topBarSurface;
    private Dialog readerGuidePanelDialog;
    private int statusHeight;
    private TxtLibrary.Book book;
    private long workId;
    private int ink, background, accent, appInk, appBackground, appAccent, dayInk, dayBackground, dayAccent, fontSize;
    private boolean menuOpen, autoNightState, instantFlip, applyingPage, turningPage, destroyed;
    private int modalDepth;
    private boolean horizontalMode, chapterPercent, loadingWindow, authorizedReaderScroll;
    private boolean autoTurnEnabled;
    private int autoTurnSeconds;
    private boolean readerGuideActive, readerGuideInitialMenu, readerGuideInitialAutoTurn, readerGuideInitialChapterPercent;
    private String readerGuideInitialPreviewThemeId;
    private int readerGuideInitialSelectionStart, readerGuideInitialSelectionEnd, readerGuideInitialScroll, readerGuideMenuIndex;
    private SpotlightGuide.Step[] readerGuideIntroSteps;
    private ActionMode readerGuideSelectionMode;
    private Spannable readerGuideSelectionText;
    private BackgroundColorSpan readerGuideSelectionSpan;
    private View readerGuidePanelTarget, readerGuidePanelGestureTarget, readerGuidePanelSecondTarget;
    private final List<View> readerGuideAnchors = new ArrayList<>();
    private int pendingTurn, horizontalPageY;
    private long windowStart, windowEnd, visibleByte, textRevision, readerGeneration;
    private final ArrayDeque<TxtLibrary.Page> chunks = new ArrayDeque<>();
    /**
     * The cache budget is in KB: 24 * 1024 gives 24 MB. sizeOf returns at least 1, so even a tiny
     * bitmap counts against the limit.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(24 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    private List<TxtLibrary.Chapter> chapterStyles = new ArrayList<>();
    private String appliedReaderFont = "";
    private ValueAnimator pageAnimator;
    private static final int PICK_FONT = 21;
    private static final int PICK_EXPORT_BOOK = 22;
    private long readSince;
    private long readerSessionDurationMs;
    private long readerSessionRecordedMs;
    private final Handler themeTimer = new Handler(Looper.getMainLooper());
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            // The theme is reapplied when the auto night state flips, when a photo background is
            // no longer allowed, or when the effective font differs from the applied one.
            boolean night = autoNightActive();
            if (night != autoNightState || (isPhotoTheme(readerPhotoId) && !FeatureGate.allowed(TxtReaderActivity.this, "reading.photo_background"))
                    || !appliedReaderFont.equals(effectiveReaderFont())) {
                // The reload is skipped while a theme preview or a modal is open. The offset is
                // read before applyTheme so the text is reloaded at the same place.
                if (previewThemeId == null && modalDepth == 0 && scroll != null) {
                    long position = currentOffset(false);
                    autoNightState = night;
                    if (isPhotoTheme(readerPhotoId) && !FeatureGate.allowed(TxtReaderActivity.this, "reading.photo_background")) {
                        readerPhoto = null;
                        readerPhotoId = "";
                    }
                    applyTheme();
                    loadAt(position);
                }
            }
            // This reposts every 60 s whether or not anything was applied, so a skipped change is
            // picked up on a later tick.
            themeTimer.postDelayed(this, 60_000);
        }
    };
    private final Handler autoTurnTimer = new Handler(Looper.getMainLooper());
    private final Runnable autoTurnTick = new Runnable() {
        @Override public void run() {
            if (!autoTurnEnabled || !readerVisible || destroyed) return;
            if (!FeatureGate.allowed(TxtReaderActivity.this, "reading.auto_turn")) { setAutoTurn(false); return; }
            // While the reader is busy or text is selected, no page is turned, but the tick is
            // still rescheduled below.
            if (modalDepth != 0 || menuOpen || rebuilding || loadingWindow || applyingPage || turningPage
                    || content.getLayout() == null || content.isLayoutRequested()
                    || Selection.getSelectionEnd(content.getText()) > Selection.getSelectionStart(content.getText())) {
            } else if (windowEnd >= book.fileSize && pageTarget(scroll.getScrollY(), true) == scroll.getScrollY()) {
                // The end is reached only when the window covers the whole file and the page
                // target equals the current scroll, meaning there is no further page.
                setAutoTurn(false); Toast.makeText(TxtReaderActivity.this, "已读到末尾，自动翻页已停止", Toast.LENGTH_SHORT).show(); return;
            } else turnPage(true);
            scheduleAutoTurn();
        }
    };
    private boolean rebuilding, readerVisible;
    private String readerScrollReason = "framework";
    private String readerPhotoId = "", requestedPhotoId = "";
    private String photoPickerOwner = "";
    private String previewThemeId;
    private int[] previewColors;
    private String highlightedText;
    private Bitmap readerPhoto;
    private Runnable photoPreviewRefresh;
    private final Runnable footerUpdate = this::updateFooter;
    private final Runnable positionUpdate = () -> savePosition(true);
    private Consumer<String> photoThemeReady;
    private long photoRevision, searchRequestId;
    private long searchReturnByte = -1L;
    private long highlightedByte = -1L;
    private int previewLine = -1;
    private int previewMargin = -1;
    private int previewLetter = -1;
    private int previewIndent = -1;
    private int previewParagraph = -1;
    private int previewPhotoOverlay = -1;
    private static final String PREF_PHOTO_THEMES = "reader_photo_themes";
    private static final int REQUEST_PHOTO = 23;
    /**
     * onActivityResult dispatches on these codes, so each must stay distinct.
     */
    private static final int REQUEST_EXPORT_TXT = 22;
    private static final int REQUEST_IMPORT_FONT = 21;
    private static final int REQUEST_SCAN_PHOTO = 23;
    private static final int MENU_COPY = 1001;
    private static final int MENU_LOOKUP = 1002;
    private static final int MENU_EDIT_CHAPTER = 1003;
    /**
     * The index into this array is also the panel index used by fillPanel and panelHeight: 0
     * chapters, 1 reading progress, 2 themes.
     */
    private static final String[] PANEL = {"目录", "阅读进度", "阅读主题"};

    @Override public android.content.SharedPreferences getPreferences(int mode) {
        return AppStorage.preferences(this, "TxtReaderActivity");
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without an active user the reader cannot open, so the sign-in screen is shown instead.
        if (AccountState.activeUser(this).isEmpty()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        workId = getIntent().getLongExtra(WORK_ID, 0); store = new Store(this);
        book = TxtLibrary.get(store, workId);
        Store.Work work = store.work(workId);
        // A missing work or book closes the reader before any view is built.
        if (work == null || book == null) { finish(); return; }
        prefs = getPreferences(MODE_PRIVATE);
        appPrefs = AppStorage.preferences(this, "MainActivity");
        TxtLibrary.initializeChapterOptimize(this, book.bookId);
        appInk = getIntent().getIntExtra("reader_ink", 0xFF2D3440);
        appBackground = getIntent().getIntExtra("reader_background", 0xFFF7F8FB);
        appAccent = getIntent().getIntExtra("reader_accent", 0xFF536B9D);
        // If the caller omits the day colours, they fall back to the app colours, which have their
        // own defaults.
        dayInk = getIntent().getIntExtra("reader_day_ink", appInk);
        dayBackground = getIntent().getIntExtra("reader_day_background", appBackground);
        dayAccent = getIntent().getIntExtra("reader_day_accent", appAccent);
        // Seeding autoNightState with the current value means the first theme tick reloads only on
        // a real change.
        autoNightState = autoNightActive(); ink = appInk; background = appBackground; accent = appAccent;
        horizontalMode = prefs.getBoolean("flip_horizontal", false);
        instantFlip = prefs.getBoolean("flip_no_animation", false);
        fontSize = prefs.getInt("reader_text_size", 18);
        chapterPercent = prefs.getBoolean("chapter_percent", false);
        // The interval is clamped to 3 to 60 seconds. For example, a stored 1 becomes 3 and a
        // stored 90 becomes 60.
        autoTurnSeconds = Math.max(3, Math.min(60, prefs.getInt("auto_turn_seconds", 8)));
        applyWindowSettings();
        root = new FrameLayout(this);
        root.setFocusableInTouchMode(true);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The top inset is the largest of the system window, stable and (on API 28+) display
            // cutout insets.
            int top = Math.max(insets.getSystemWindowInsetTop(), insets.getStableInsetTop());
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null)
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            // A zero or unchanged inset is ignored. Both the bar and the surface behind it are
            // resized to 52 dp plus the inset so they stay equal.
            if (top > 0 && top != statusHeight) {
                statusHeight = top;
                if (topBar != null) {
                    topBar.setPadding(dp(12), top, dp(12), 0);
                    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) topBar.getLayoutParams();
                    layout.height = dp(52) + top; topBar.setLayoutParams(layout);
                    FrameLayout.LayoutParams surface = (FrameLayout.LayoutParams) topBarSurface.getLayoutParams();
                    surface.height = dp(52) + top; topBarSurface.setLayoutParams(surface);
                    setMenu(menuOpen);
                }
            }
            return insets; });
        setContentView(root);

        scroll = new ReaderScroll();
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = label("", fontSize, false);
        content.setTextIsSelectable(true);
        content.setPadding(dp(22), dp(24), dp(22), dp(18));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        // 阅读边界：文字区域不会延伸到顶部信息区和底部进度区下面。
        scrollParams.topMargin = statusInset();
        scrollParams.bottomMargin = dp(34);
        root.addView(scroll, scrollParams);
        scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (l != ol || t != ot || r != orr || b != ob)
                logReader("LAYOUT_CHANGED", "old=" + ot + "," + ob + " new=" + t + "," + b);
        });
        scroll.setOnScrollChangeListener((v, x, y, px, py) -> {
            if (y != py) logReader("SCROLL_CHANGED", "from=" + py + " to=" + y);
            // Scroll events caused by applying a page or loading a window are ignored. Footer and
            // position updates are debounced by removing the pending post first. A save runs 700
            // ms after the last scroll.
            if (applyingPage || loadingWindow) return;
            if (!horizontalMode) extendWindow(false);
            scroll.removeCallbacks(footerUpdate); scroll.postDelayed(footerUpdate, 160);
            scroll.removeCallbacks(positionUpdate); scroll.postDelayed(positionUpdate, 700);
        });
        setupSelection();

        footer = row();
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(18), 0, dp(18), 0);
        chapterLabel = label("", 12, false);
        chapterLabel.setSingleLine(true);
        chapterLabel.setEllipsize(TextUtils.TruncateAt.END);
        footer.addView(chapterLabel, new LinearLayout.LayoutParams(0, dp(34), 1));
        chapterLabel.setGravity(Gravity.CENTER_VERTICAL);
        chapterLabel.setOnClickListener(v -> showPanel(0));
        autoTurnControl = label("暂停自动翻页", 12, true);
        autoTurnControl.setGravity(Gravity.CENTER);
        autoTurnControl.setContentDescription("暂停自动翻页");
        autoTurnControl.setOnClickListener(v -> setAutoTurn(false));
        autoTurnControl.setVisibility(View.GONE);
        footer.addView(autoTurnControl, new LinearLayout.LayoutParams(dp(104), dp(34)));
        progressLabel = label("", 12, false);
        progressLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        progressLabel.setOnClickListener(v -> {
            chapterPercent = !chapterPercent;
            prefs.edit().putBoolean("chapter_percent", chapterPercent).apply();
            updateFooter();
        });
        footer.addView(progressLabel, new LinearLayout.LayoutParams(dp(106), dp(34)));
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(-1, dp(34), Gravity.BOTTOM);
        // 页码放在底部进度区，不遮挡正文。
        root.addView(footer, footerParams);

        topBar = row();
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(10), dp(4), dp(10), dp(4));
        topBar.addView(iconButton(0, "返回", this::handleBack), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label(work.title, 17, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        topBar.addView(iconButton(1, "搜索", this::showSearch), new LinearLayout.LayoutParams(dp(48), dp(48)));
        topBar.addView(iconButton(2, "设置", this::showSettings), new LinearLayout.LayoutParams(dp(48), dp(48)));
        topBar.setPadding(dp(12), statusInset(), dp(12), 0);
        topBarSurface = new View(this);
        FrameLayout.LayoutParams barSurface = new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP);
        // The surface height matches the bar height, so the bar background also covers the status
        // area.
        barSurface.height = dp(52) + statusInset();
        root.addView(topBarSurface, barSurface);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, dp(52) + statusInset(), Gravity.TOP);
        root.addView(topBar, barParams);

        dock = row();
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(dp(5), dp(2), dp(5), dp(2));
        String[] labels = {"目录", "进度", "主题"};
        int[] icons = {3, 4, 5};
        for (int i = 0; i < labels.length; i++) {
            final int selected = i;
            View action = iconButton(icons[i], labels[i], () -> showPanel(selected));
            dock.addView(action, new LinearLayout.LayoutParams(0, dp(52), 1));
        }
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM);
        root.addView(dock, dockParams);

        applyTheme();
        setMenu(false);
        // The rebuild runs when the book is unavailable, its stored rule version differs from
        // CHAPTER_RULE_VERSION, or its chapter index is missing. The version is written only after
        // a successful rebuild, so a failed one is retried on the next open.
        String settingsKey = "chapter_rule_version_" + book.bookId;
        if (!TxtLibrary.available(this, book) || prefs.getInt(settingsKey, 0) != CHAPTER_RULE_VERSION
                || !TxtLibrary.chapterOptimizeIndexed(this, book.bookId)) {
            // While rebuilding is set, auto turn does not fire and font loading does not reload
            // the text.
            rebuilding = true; content.setText("正在更新阅读目录…");
            worker.execute(() -> {
                try {
                    // 重建前先记录当前阅读位置对应的字数。
                    if ((!book.documentUri.isEmpty()
                            || !new File(AppStorage.books(TxtReaderActivity.this), book.bookId + ".utf8").isFile())
                            && TxtLibrary.available(this, book)) {
                        try {
                            // A failure here is ignored so the rebuild still runs. In that case
                            // the saved word count keeps its old value.
                            book.positionWords = TxtLibrary.wordsAt(store, this, book, book.positionByte);
                        } catch (Exception ignored) { }
                    }
                    TxtLibrary.rebuild(this, store, book, true);
                    runOnUiThread(() -> {
                        // The worker can finish after the activity is gone, so nothing touches the
                        // views once destroyed is set.
                        if (destroyed) return;
                        // The book is re-read from the store so the load below uses the values
                        // written by the rebuild.
                        book = TxtLibrary.get(store, workId);
                        rebuilding = false; prefs.edit().putInt(settingsKey, CHAPTER_RULE_VERSION).apply();
                        loadAt(book.positionByte); readSince = SystemClock.elapsedRealtime();
                        maybeWarnEncoding();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (destroyed) return; rebuilding = false;
                        // 重建失败也恢复阅读位置，同时把真实错误显示给用户。
                        if (TxtLibrary.available(this, book)) loadAt(book.positionByte);
                        showError(error); });
                }
            });
        } else { loadAt(book.positionByte); maybeWarnEncoding(); }
        String thisFont = prefs.getString("reader_font", "");
        if (AppFonts.builtIn(thisFont) && !AppFonts.available(this, thisFont)) root.post(() ->
                AppFonts.ensure(this, thisFont, ready -> {
                    if (destroyed) return;
                    // The font is applied only if the preference still names it, since it may have
                    // changed while the font was being fetched. The load is skipped during a
                    // rebuild because the rebuild's own completion loads the position.
                    if (ready && thisFont.equals(prefs.getString("reader_font", ""))) {
                        long position = currentOffset(false); applyTheme(); if (!rebuilding) loadAt(position);
                    }
                    // On this path the guide waits for the font callback. Otherwise it is posted
                    // directly.
                    if (!InstallGuides.complete(this, GUIDE_READER)) root.postDelayed(this::showReaderGuide, 500);
                }));
        else if (!InstallGuides.complete(this, GUIDE_READER)) root.postDelayed(this::showReaderGuide, 500);
    }

	private void showReaderGuide() {
		if (destroyed || isFinishing() || readerGuideActive || InstallGuides.complete(this, "guide_reader_v8")) return;
		// Retries every 500 ms until no rebuild is running and no modal is open. The guard above
		// stops retries once the guide is shown, done, or the activity is going away.
		if (rebuilding || modalDepth > 0) {
			root.postDelayed(this::showReaderGuide, 500);
			return;
		}
		// Snapshot of reader state that finishReaderGuide restores, whichever way the guide ends.
		readerGuideActive = true;
		readerGuideInitialMenu = menuOpen;
		readerGuideInitialChapterPercent = chapterPercent;
		readerGuideInitialAutoTurn = autoTurnEnabled;
		readerGuideInitialPreviewThemeId = previewThemeId;
		readerGuideInitialScroll = scroll.getScrollY();
		readerGuideInitialSelectionStart = Selection.getSelectionStart(content.getText());
		readerGuideInitialSelectionEnd = Selection.getSelectionEnd(content.getText());
		if (autoTurnEnabled) setAutoTurn(false);
		setMenu(false);
		int sampleX = root.getWidth() / 2, sampleY = scroll.getTop() + scroll.getHeight() / 2;
		View text = readerGuideAnchor(sampleX - dp(45), sampleY - dp(40), dp(90), dp(80));
		View previous = horizontalMode ? readerGuideAnchor(dp(15), sampleY - dp(38), dp(75), dp(76))
			: readerGuideAnchor(sampleX - dp(45), scroll.getTop() + scroll.getHeight() / 7, dp(90), dp(70));
		View next = horizontalMode ? readerGuideAnchor(root.getWidth() - dp(90), sampleY - dp(38), dp(75), dp(76))
			: readerGuideAnchor(sampleX - dp(45), scroll.getTop() + scroll.getHeight() * 5 / 7, dp(90), dp(70));
		View selectionAnchor = readerGuideAnchor(sampleX - dp(55), sampleY - dp(20), dp(110), dp(40));
		String pageTapGesture = horizontalMode ? "可开启单击翻页：左右翻页时轻点左、右两侧；切换到上下翻页后轻点上、下两侧"
			: "可开启单击翻页：上下翻页时轻点上、下两侧；切换到左右翻页后轻点左、右两侧";
		readerGuideIntroSteps = new SpotlightGuide.Step[] {
			new SpotlightGuide.Step(text, "轻点正文中间，打开阅读菜单", false),
			new SpotlightGuide.Step(previous, next, pageTapGesture, SpotlightGuide.Gesture.TAP, this::clearReaderGuideSelection),
			new SpotlightGuide.Step(selectionAnchor, null, "长按选中文字，可复制、摘抄、查词、加入积累或编辑本章内容", SpotlightGuide.Gesture.HOLD,
				() -> selectReaderGuideText(selectionAnchor)),
			new SpotlightGuide.Step(footer, null, progressLabel, "轻点右下角进度，切换本章与全书进度", SpotlightGuide.Gesture.TAP, () -> {
				clearReaderGuideSelection();
				// Toggles only if an earlier pass has not already done so, so the step shows the
				// other progress mode. finishReaderGuide puts the original mode back.
				if (chapterPercent == readerGuideInitialChapterPercent) progressLabel.performClick();
			})
		};
		showReaderIntroGuide(0);
	}

	private void showReaderIntroGuide(int index) {
		setMenu(false);
		SpotlightGuide.show(this, root, readerGuideIntroSteps, 1, 11, index, null, forward -> {
			clearReaderGuideSelection();
			if (forward) showReaderMenuGuide();
			else finishReaderGuide();
		});
	}

	private View readerGuideAnchor(int x, int y, int width, int height) {
		View view = new View(this);
		view.setClickable(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		// Keeps the anchor inside root. If it is wider than root, the max pins it to the left
		// edge.
		params.leftMargin = Math.max(0, Math.min(root.getWidth() - width, x));
		params.topMargin = Math.max(0, Math.min(root.getHeight() - height, y));
		root.addView(view, params);
		readerGuideAnchors.add(view);
		return view;
	}

	private void selectReaderGuideText(View startAnchor) {
		if (!(content.getText() instanceof Spannable) || content.getLayout() == null) return;
		Spannable text = (Spannable) content.getText();
		Layout layout = content.getLayout();
		int line = layout.getLineForVertical(scroll.getScrollY() + scroll.getHeight() / 3), start = layout.getLineStart(line),
			end = layout.getLineVisibleEnd(line);
		while (start < end && Character.isWhitespace(text.charAt(start))) start++;
		// Takes at most 9 characters after any leading whitespace. For example, a line with 2
		// leading spaces and 20 visible characters gives start 2 and end 11.
		end = Math.min(end, start + Math.min(9, Math.max(0, end - start)));
		// A blank or whitespace-only line selects nothing, and the anchor keeps its original
		// placement.
		if (end <= start) return;
		readerGuideSelectionText = text;
		readerGuideSelectionSpan = new BackgroundColorSpan(0xfff7d97e);
		text.setSpan(readerGuideSelectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Selection.setSelection(text, start, end);
		int[] textLocation = {0, 0}, rootLocation = {0, 0};
		content.getLocationOnScreen(textLocation);
		root.getLocationOnScreen(rootLocation);
		float startX = layout.getPrimaryHorizontal(start), endX = layout.getPrimaryHorizontal(end);
		// Turns layout coordinates into root coordinates using the screen offset between the views
		// plus the text view's padding.
		int x = textLocation[0] - rootLocation[0] + content.getTotalPaddingLeft() + (int) Math.min(startX, endX),
			y = textLocation[1] - rootLocation[1] + content.getTotalPaddingTop() + layout.getLineTop(line);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) startAnchor.getLayoutParams();
		params.width = Math.max(dp(60), (int) Math.abs(endX - startX));
		params.height = Math.max(dp(30), layout.getLineBottom(line) - layout.getLineTop(line));
		params.leftMargin = Math.max(0, Math.min(root.getWidth() - params.width, x));
		params.topMargin = Math.max(0, Math.min(root.getHeight() - params.height, y));
		startAnchor.setLayoutParams(params);
		// Reuse the text view's own selection actions, with the floating toolbar placed over the highlighted run.
		ActionMode.Callback selectionActions = content.getCustomSelectionActionModeCallback();
		readerGuideSelectionMode = content.startActionMode(new ActionMode.Callback2() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return selectionActions.onCreateActionMode(mode, menu);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return selectionActions.onPrepareActionMode(mode, menu);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return selectionActions.onActionItemClicked(mode, item);
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				selectionActions.onDestroyActionMode(mode);
			}

			@Override
			public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
				// The content rect is in the text view's own coordinates, so the screen offsets
				// used for the anchor are left out here. It is at least 24dp wide.
				int left = content.getTotalPaddingLeft() + (int) Math.min(startX, endX),
					right = content.getTotalPaddingLeft() + (int) Math.max(startX, endX),
					top = content.getTotalPaddingTop() + layout.getLineTop(line),
					bottom = content.getTotalPaddingTop() + layout.getLineBottom(line);
				outRect.set(left, top, Math.max(left + dp(24), right), bottom);
			}
		}, ActionMode.TYPE_FLOATING);
	}

	/**
	 * Can be called repeatedly, and does nothing when no guide selection exists.
	 */
	private void clearReaderGuideSelection() {
		if (readerGuideSelectionMode != null) {
			readerGuideSelectionMode.finish();
			readerGuideSelectionMode = null;
		}
		if (readerGuideSelectionText != null) {
			if (readerGuideSelectionSpan != null) readerGuideSelectionText.removeSpan(readerGuideSelectionSpan);
			Selection.removeSelection(readerGuideSelectionText);
			readerGuideSelectionText = null;
			readerGuideSelectionSpan = null;
		}
	}

	private void showReaderMenuGuide() {
		if (!readerGuideActive) return;
		setMenu(true);
		// This depends on child order: the fourth child of the top bar and the first three
		// children of the dock line up with texts and with panel indexes 1 to 3.
		View[] targets = {topBar.getChildAt(3), dock.getChildAt(0), dock.getChildAt(1), dock.getChildAt(2)};
		String[] texts = {"右上角可搜索正文与摘抄，有字体、缩进、翻页方式等阅读设置", "打开章节目录", "查看阅读进度与时长", "切换阅读主题"};
		final int index = readerGuideMenuIndex;
		if (index >= 4) {
			finishReaderGuide();
			return;
		}
		// Menu entries and their panels share the step numbers after the four intro steps. Index 0
		// is step 5, index 1 is step 6 with its panel at 7, index 2 is 8 and 9, and index 3 is 10
		// and 11, which is why every call passes 11 as the total.
		int stepIndex = index == 0 ? 5 : 6 + (index - 1) * 2;
		SpotlightGuide.show(this, root, new SpotlightGuide.Step[] {
			new SpotlightGuide.Step(index == 0 ? topBar : dock, null, targets[index], texts[index], SpotlightGuide.Gesture.TAP, null)
		}, stepIndex, 11, 0, () -> {
			if (index == 0) showReaderIntroGuide(3);
			else if (index == 1) {
				readerGuideMenuIndex = 0;
				showReaderMenuGuide();
			} else showReaderGuidePanel(readerGuideMenuIndex = index - 1, stepIndex - 1);
		}, forward -> {
			if (!forward) finishReaderGuide();
			else if (index == 0) {
				readerGuideMenuIndex++;
				showReaderMenuGuide();
			} else showReaderGuidePanel(index, stepIndex + 1);
		});
	}

	private void showReaderGuidePanel(int index, int stepIndex) {
		// Cleared before showPanel so values from an earlier panel are never reused. If they are
		// still null afterwards, the guide ends.
		readerGuidePanelDialog = null;
		readerGuidePanelTarget = null;
		readerGuidePanelSecondTarget = null;
		readerGuidePanelGestureTarget = null;
		// The theme panel previews the paper theme. Going back restores the initial theme, and
		// going forward ends at index 4, where finishReaderGuide restores it.
		if (index == 3) {
			previewThemeId = "paper";
			applyTheme();
		}
		// Menu indexes 1 to 3 map to panels 0 to 2. texts[0] below stays empty because index 0
		// never opens a panel.
		showPanel(index - 1);
		Dialog dialog = readerGuidePanelDialog;
		if (dialog == null || readerGuidePanelTarget == null) {
			finishReaderGuide();
			return;
		}
		String[] texts = {"", "这里查看章节；长按章节可管理目录", "单次阅读达标会自动新增一条足迹", "这里切换主题；长按可自定义名称、颜色与间距"};
		dialog.setOnCancelListener(canceled -> finishReaderGuide());
		// Posted so the spotlight measures the dialog after layout. The guide may have ended or
		// the dialog closed in the meantime.
		dialog.getWindow().getDecorView().post(() -> {
			if (!readerGuideActive || !dialog.isShowing()) return;
			SpotlightGuide.show(this, dialog.getWindow().getDecorView(), new SpotlightGuide.Step[] {
				new SpotlightGuide.Step(readerGuidePanelTarget, readerGuidePanelSecondTarget, readerGuidePanelGestureTarget, texts[index],
					SpotlightGuide.Gesture.TAP, null)
			}, stepIndex, 11, 0, () -> {
				// Nulled before dismissing so a later finishReaderGuide does not dismiss this
				// dialog again.
				readerGuidePanelDialog = null;
				dialog.dismiss();
				if (index == 3) {
					previewThemeId = readerGuideInitialPreviewThemeId;
					applyTheme();
				}
				readerGuideMenuIndex = index;
				showReaderMenuGuide();
			}, forward -> {
				readerGuidePanelDialog = null;
				dialog.dismiss();
				if (!forward) finishReaderGuide();
				else {
					readerGuideMenuIndex++;
					showReaderMenuGuide();
				}
			});
		});
	}

	private void finishReaderGuide() {
		// Runs once: several back and cancel paths can all reach here.
		if (!readerGuideActive) return;
		readerGuideActive = false;
		Dialog dialog = readerGuidePanelDialog;
		readerGuidePanelDialog = null;
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		clearReaderGuideSelection();
		for (View anchor : readerGuideAnchors) root.removeView(anchor);
		readerGuideAnchors.clear();
		previewThemeId = readerGuideInitialPreviewThemeId;
		applyTheme();
		chapterPercent = readerGuideInitialChapterPercent;
		// Persisted because the footer step may have flipped the value through performClick.
		prefs.edit().putBoolean("chapter_percent", chapterPercent).apply();
		updateFooter();
		setMenu(readerGuideInitialMenu);
		// Goes through moveReaderTo so the restore counts as an authorized scroll.
		moveReaderTo(readerGuideInitialScroll, "guide-restore");
		if (readerGuideInitialAutoTurn) setAutoTurn(true);
		// Restores the old selection only if its range is still non-empty and within the current
		// text.
		if (content.getText() instanceof Spannable && readerGuideInitialSelectionStart >= 0 && readerGuideInitialSelectionEnd > readerGuideInitialSelectionStart && readerGuideInitialSelectionEnd <= content.length())
			Selection.setSelection((Spannable) content.getText(), readerGuideInitialSelectionStart, readerGuideInitialSelectionEnd);
		InstallGuides.finish(this, "guide_reader_v8");
	}

	private void logReader(String event, String detail) {
		if (scroll == null) return;
		Log.d("YuejiReader", event + " pageMode=" + (horizontalMode ? "horizontal" : "vertical") + " currentPageId=" + book.bookId + ":" + textRevision
			+ ":" + windowStart + ":" + (horizontalMode ? horizontalPageY : scroll.getScrollY()) + " scrollY=" + scroll.getScrollY()
			+ " viewportHeight=" + scroll.getHeight() + " menuVisible=" + menuOpen + " pageTurnRunning=" + turningPage
			+ " generation=" + readerGeneration + " " + detail);
	}

	/**
	 * The authorization flag and reason hold only for the duration of this call, and finally
	 * resets them even if scrolling throws.
	 */
	private void moveReaderTo(int y, String reason) {
		readerScrollReason = reason;
		authorizedReaderScroll = true;
		try {
			scroll.scrollTo(0, y);
			// Records the position scrolling actually reached, which the log uses as part of the
			// page id.
			if (horizontalMode) horizontalPageY = scroll.getScrollY();
		} finally {
			authorizedReaderScroll = false;
			readerScrollReason = "framework";
		}
	}

	private void moveReaderSmoothTo(int y, String reason) {
		logReader("SMOOTH_SCROLL_TO", "reason=" + reason + " requested=" + y);
		readerScrollReason = reason;
		authorizedReaderScroll = true;
		try {
			scroll.smoothScrollTo(0, y);
		} finally {
			authorizedReaderScroll = false;
			readerScrollReason = "framework";
		}
	}

	/**
	 * Builds a window of the previous page (only when the offset is past 0), the current page, and
	 * the next page (only when the file continues).
	 */
	private void loadAt(long byteOffset) {
		try {
			pendingTurn = 0;
			chunks.clear();
			chapterStyles = TxtLibrary.chapters(store, workId);
			int offset = 0;
			if (byteOffset > 0) {
				long previousStart = TxtLibrary.previousPage(this, book, byteOffset);
				String previousText = TxtLibrary.readRange(this, book, previousStart, byteOffset);
				chunks.add(new TxtLibrary.Page(previousText, previousStart, byteOffset));
				// Character length of the previous page, so the current page starts at this index
				// in the window text. It stays 0 when loading from byte 0.
				offset = previousText.length();
			}
			TxtLibrary.Page current = TxtLibrary.page(this, book, byteOffset);
			chunks.add(current);
			windowStart = chunks.getFirst().start;
			windowEnd = current.end;
			if (windowEnd < book.fileSize) {
				TxtLibrary.Page next = TxtLibrary.page(this, book, windowEnd);
				chunks.add(next);
				windowEnd = next.end;
			}
			visibleByte = byteOffset;
			setWindowText(0, offset);
			updateFooter();
		} catch (Exception error) {
			showError(error);
		}
	}

    /**
     * Forces a line to exactly height px whatever the font, with no leading.
     */
    private static final class CollapsedBlankLineSpan implements LineHeightSpan {
        final int height;

        CollapsedBlankLineSpan(int height) {
            this.height = height;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int top,
                                 int bottom, Paint.FontMetricsInt font) {
            font.top = 0;
            font.ascent = 0;
            font.descent = height;
            font.bottom = height;
            font.leading = 0;
        }
    }

    /**
     * Draws display in place of the covered chars. getSize measures display, so layout width
     * matches what is drawn.
     */
    private static final class ChapterNumberSpan extends ReplacementSpan {
        final String display;

        ChapterNumberSpan(String display) {
            this.display = display;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt font) {
            return Math.round(paint.measureText(display));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            canvas.drawText(display, x, y, paint);
        }
    }

    private static final class QuoteMarkSpan extends UnderlineSpan {
        final long quoteId;
        QuoteMarkSpan(long id) { quoteId = id; }
    }

    private static final class ParagraphGapSpan implements LineHeightSpan {
        final int gap;
        ParagraphGapSpan(int gap) { this.gap = gap; }
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int top,
                                 int bottom, Paint.FontMetricsInt font) {
            // Only the line that ends a paragraph gets the gap. Wrapped lines inside a paragraph
            // keep normal height.
            if (end > 0 && text.charAt(end - 1) == '\n') {
                font.descent += gap;
                font.bottom += gap;
            }
        }
    }

    private boolean indentEnabled(int size) {
        String key = "indent_enabled_" + book.bookId;
        // Moves a per-book setting to the global key once, and only while no global value exists.
        if (!prefs.contains("indent_enabled") && prefs.contains(key))
            prefs.edit().putBoolean("indent_enabled", prefs.getBoolean(key, size > 0)).apply();
        // By default indent is on only when a positive indent size is set.
        return prefs.getBoolean("indent_enabled", size > 0);
    }
    private void setWindowText(final int scrollY, final int prefixChars) {
        // Every text set bumps both counters. The pre-draw check compares them to spot stale
        // layouts.
        final long revision = ++textRevision, generation = ++readerGeneration;
        final boolean mode = horizontalMode;
        StringBuilder value = new StringBuilder();
        for (TxtLibrary.Page chunk : chunks) value.append(chunk.text);
        applyingPage = true;
        content.clearFocus();
        root.requestFocus();
        String text = value.length() == 0 ? "（全文结束）" : value.toString();
        String theme = effectiveReaderThemeId();
        int pendingIndent = previewIndent;
        int indent = pendingIndent >= 0 ? pendingIndent
                : prefs.getInt("theme_" + theme + "_indent", 0);
        // An indent of 0 while enabled means two text-size widths, about two characters.
        int indentPx = indentEnabled(indent)
                ? (indent > 0 ? dp(indent) : Math.round(content.getTextSize() * 2f)) : 0;
        int pendingGap = previewParagraph;
        int paragraphGap = dp(pendingGap >= 0 ? pendingGap
                : prefs.getInt("theme_" + theme + "_paragraph", 0));
        final boolean removeBlankLines =
                prefs.getBoolean("reader_remove_blank_lines", false);
        // EPUB books never get chapter title styling.
        boolean styleChapters = !book.name.toLowerCase(Locale.ROOT).endsWith(".epub")
                && !chapterStyles.isEmpty();
        // Plain text is set when no span could apply.
        if (indentPx > 0 || paragraphGap > 0 || removeBlankLines || styleChapters || text.contains("[[YUEJI_IMAGE:")) {
            SpannableString string = new SpannableString(text);
            for (int cursor = 0; cursor < text.length(); ) {
                int newline = text.indexOf('\n', cursor);
                int next = newline < 0 ? text.length() : newline + 1;
                if (next <= cursor) {
                    break;
                }
                String line = text.substring(cursor, newline < 0 ? next : newline).trim();
                boolean blank = line.isEmpty();
                // Only blank lines ending in a newline collapse, to 1 dp.
                if (removeBlankLines && blank && newline >= 0) {
                    string.setSpan(new CollapsedBlankLineSpan(dp(1)),
                            cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (indentPx > 0 && !blank && !TxtLibrary.isChapterTitle(line)) {
                    string.setSpan(new LeadingMarginSpan.Standard(indentPx, 0), cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A collapsed blank line gets no paragraph gap, so it stays 1 dp tall.
                if (paragraphGap > 0 && newline >= 0 && (!removeBlankLines || !blank)) {
                    string.setSpan(new ParagraphGapSpan(paragraphGap), cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                cursor = next;
            }
            if (styleChapters) styleChapterTitles(string, text);
            applyEpubImages(string, text);
            content.setText(string);
        } else {
            content.setText(text);
        }
        // Quote marks and search highlight read content.getText(), so they must come after
        // setText.
        applyQuoteMarks();
        applySearchHighlight();
        // The scroll target needs the new Layout, so it is computed just before the first draw.
        // The listener removes itself so it runs once.
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                // A newer setText, a generation change or a mode switch makes this layout pass
                // stale. Flags are cleared only when no newer text was set, so a pending load is
                // not marked finished early.
                if (revision != textRevision || generation != readerGeneration || mode != horizontalMode) {
                    if (revision == textRevision) {
                        applyingPage = false;
                        loadingWindow = false;
                        pendingTurn = 0;
                    }
                    return true;
                }
                int y = scrollY;
                // Text was prepended above the old view. Adding the height of that prefix keeps
                // the same words on screen. For example, a prefix that ends on a line whose top is
                // 1800 px shifts y = 40 to 1840.
                if (prefixChars > 0 && content.getLayout() != null) {
                    int line = content.getLayout().getLineForOffset(prefixChars);
                    y += content.getLayout().getLineTop(line);
                }
                moveReaderTo(horizontalMode ? alignPageTop(y)
                        : Math.max(0, y), "window layout");
                scroll.fling(0);
                applyingPage = false;
                loadingWindow = false;
                updateFooter();
                // A page turn asked for during loading is replayed after layout. It runs only if
                // nothing was reloaded and the user has not scrolled in between.
                if (pendingTurn != 0) {
                    boolean forward = pendingTurn > 0;
                    pendingTurn = 0;
                    int beforeScroll = scroll.getScrollY();
                    scroll.post(() -> {
                        if (revision == textRevision && generation == readerGeneration && mode == horizontalMode && scroll.getScrollY() == beforeScroll) turnPageNow(forward);
                    });
                }
                return true;
            }
        });
    }

    private void applyEpubImages(SpannableString string, String text) {
        Matcher matcher = EPUB_IMAGE.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            File file = new File(TxtLibrary.images(this, book.bookId), name + ".img");
            if (!file.isFile()) {
                continue;
            }
            Bitmap bitmap = imageCache.get(name);
            if (bitmap == null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                // Files whose bounds cannot be read are skipped and their marker stays as plain
                // text.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    continue;
                }
                int maxWidth = Math.max(dp(120), getResources().getDisplayMetrics().widthPixels - dp(44));
                int maxHeight = getResources().getDisplayMetrics().heightPixels;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves the decode size until the image is at most twice the display width and
                // four screen heights tall. With maxWidth 1000, a 5000 px wide image decodes at
                // sample size 4, giving 1250 px.
                while (bounds.outWidth / options.inSampleSize > maxWidth * 2
                        || bounds.outHeight / options.inSampleSize > maxHeight * 4) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap == null) {
                    continue;
                }
                imageCache.put(name, bitmap);
            }
                // The display scale never enlarges. It fits the width and twice the screen height.
                // A 2000×500 bitmap with maxWidth 1000 is drawn at 1000×250.
                int maxWidth = Math.max(dp(120), getResources().getDisplayMetrics().widthPixels - dp(44));
                int maxHeight = getResources().getDisplayMetrics().heightPixels * 2;
                float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                drawable.setBounds(0, 0, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
                string.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
    }
    private void applySearchHighlight() {
        searchHighlight = null;
        if (highlightedByte < windowStart || highlightedByte >= windowEnd || highlightedText == null)
            return;
        CharSequence current = content.getText();
        byte[] bytes = current.toString().getBytes(StandardCharsets.UTF_8);
        // highlightedByte is a file offset. The prefix bytes of the window are decoded to turn it
        // into a char index.
        int byteOffset = (int) (highlightedByte - windowStart);
        if (byteOffset < 0 || byteOffset > bytes.length) return;
        int start = new String(bytes, 0, byteOffset, StandardCharsets.UTF_8).length();
        int end = start + highlightedText.length();
        // The text there must match case-insensitively, or no highlight is added.
        if (end > current.length() || !current.toString().regionMatches(true, start, highlightedText, 0, highlightedText.length()))
            return;
        Spannable text = current instanceof Spannable ? (Spannable) current : new SpannableString(current);
        searchHighlight = new BackgroundColorSpan(ThemePalette.mix(accent, background, 0.38f));
        // The span is kept so clearSearchHighlight can remove exactly this one.
        text.setSpan(searchHighlight, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (text != current) content.setText(text);
    }

    private void clearSearchHighlight() {
        if (searchHighlight != null && content.getText() instanceof Spannable)
            ((Spannable) content.getText()).removeSpan(searchHighlight);
        searchHighlight = null;
        highlightedByte = -1;
        highlightedText = null;
    }

    private long quoteAt(float x, float y) {
        Layout layout = content.getLayout();
        CharSequence text = content.getText();
        if (layout == null || !(text instanceof Spanned)) return 0;
        // Touch coordinates are moved into layout space, taking in the current scroll. The result
        // 0 means no quote.
        float lx = x - content.getLeft() - content.getPaddingLeft();
        int ly = Math.round(y + scroll.getScrollY() - content.getTop()
                - content.getPaddingTop());
        if (lx < 0 || ly < 0 || ly > layout.getHeight()) return 0;
        int line = layout.getLineForVertical(ly);
        // Allows 4 dp of slack beyond the drawn ends of the line.
        if (lx < layout.getLineLeft(line) - dp(4)
                || lx > layout.getLineRight(line) + dp(4)) return 0;
        int offset = layout.getOffsetForHorizontal(line, lx);
        for (QuoteMarkSpan span : ((Spanned) text).getSpans(
                Math.max(0, offset - 1), Math.min(text.length(), offset + 1),
                QuoteMarkSpan.class))
            if (offset >= ((Spanned) text).getSpanStart(span)
                    && offset < ((Spanned) text).getSpanEnd(span)) return span.quoteId;
        return 0;
    }

    private void applyQuoteMarks() {
        CharSequence current = content.getText();
        Spannable text = current instanceof Spannable ? (Spannable) current
                : new SpannableString(current);
        // Old marks are removed first, so calling this again does not stack duplicate spans.
        for (QuoteMarkSpan span : text.getSpans(0, text.length(), QuoteMarkSpan.class))
            text.removeSpan(span);
        String whole = current.toString();
        byte[] bytes = null;
        for (Store.Quote quote : store.quotes(workId)) {
            if (!quote.kind.equals("quote")) continue;
            String quoted = quote.sourceText.isEmpty()
                    ? Store.displayQuoteBody(quote.body).trim() : quote.sourceText;
            if (quoted.isEmpty()) continue;
            int start = -1;
            // The saved byte position is tried first, and is used only if the quote text really
            // starts there.
            if (quote.sourceByte >= windowStart && quote.sourceByte < windowEnd) {
                if (bytes == null)
                    bytes = whole.getBytes(StandardCharsets.UTF_8);
                int byteOffset = (int) (quote.sourceByte - windowStart);
                if (byteOffset <= bytes.length) {
                    int candidate = new String(bytes, 0, byteOffset,
                            StandardCharsets.UTF_8).length();
                    if (whole.startsWith(quoted, candidate)) start = candidate;
                }
            }
            // Fall back to a unique text match for long enough quotes.
            if (start < 0 && quoted.length() >= 12) {
                int hit = whole.indexOf(quoted);
                if (hit >= 0 && whole.indexOf(quoted, hit + 1) < 0)
                    start = hit;
            }
            if (start >= 0)
                text.setSpan(new QuoteMarkSpan(quote.id), start,
                        start + quoted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text != current) content.setText(text);
    }
    private void styleChapterTitles(SpannableString string, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean optimizeNumbers =
                TxtLibrary.chapterOptimize(this, book.bookId);
        for (TxtLibrary.Chapter chapter : chapterStyles) {
            long offset = chapter.byteOffset - windowStart;
            if (offset < 0) continue;
            // Assumes chapterStyles ascends by byteOffset. The loop stops at the first chapter
            // past the window.
            if (offset >= bytes.length) break;
            int start = new String(bytes, 0, (int) offset, StandardCharsets.UTF_8).length();
            // A title must start a line. Otherwise the offset points inside text and is skipped.
            if (start > 0 && text.charAt(start - 1) != '\n') continue;
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            // The line must begin with the first word of the stored title, so stale offsets don't
            // style body text.
            if (end <= start || !text.substring(start, end).trim()
                    .startsWith(chapter.title.split(" ")[0])) continue;
            string.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new RelativeSizeSpan(1.10f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The spacing span runs through the title's newline, clamped to the text end, so the
            // gap below lands on the title's last line.
            string.setSpan(new ChapterSpacingSpan(start, Math.min(text.length(), end + 1), dp(5), dp(7)), start, Math.min(text.length(), end + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (optimizeNumbers) {
                int bodyStart = start;
                while (bodyStart < end
                        && Character.isWhitespace(text.charAt(bodyStart))) {
                    bodyStart++;
                }
                Matcher matcher = CHAPTER_NUMBER_DISPLAY
                        .matcher(text.substring(bodyStart, end));
                if (matcher.find())
                    string.setSpan(new ChapterNumberSpan("第"
                            + matcher.group(1) + matcher.group(2)),
                            bodyStart, bodyStart + matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    // Keeps a sliding window of at most five pages around the reading position.
    private boolean extendWindow(boolean allowBehind) {
        if (chunks.isEmpty() || loadingWindow || content.getLayout() == null) return false;
        int y = scroll.getScrollY(), height = scroll.getHeight();
        long size = book.fileSize;
        try {
            // Loading behind takes priority near the top when allowed. Otherwise the forward
            // branch may run first and the behind branch below catches the rest.
            if (allowBehind && y < height / 2 && windowStart > 0) {
                loadingWindow = true;
                long start = TxtLibrary.previousPage(this, book, windowStart);
                String text = TxtLibrary.readRange(this, book, start, windowStart);
                chunks.addFirst(new TxtLibrary.Page(text, start, windowStart));
                windowStart = start;
                // With more than five pages, the page farthest ahead is dropped and windowEnd
                // follows the new last page.
                if (chunks.size() > 5) { chunks.removeLast(); windowEnd = chunks.getLast().end; }
                setWindowText(y, text.length());
                return true;
            }
            // Loads ahead when less than two screen heights of content remain below the view.
            if (content.getHeight() - y < height * 2 && windowEnd < size) {
                loadingWindow = true;
                TxtLibrary.Page page = TxtLibrary.page(this, book, windowEnd);
                // An empty page means nothing more can be read, so the window stays as it is.
                if (page.end <= page.start) { loadingWindow = false; return false; }
                chunks.addLast(page);
                windowEnd = page.end;
                int offset = 0;
                // The oldest page is dropped only once the reader is past the first screen. The
                // scroll position then moves up by the top of the line where the dropped text
                // ended, so the visible text stays put.
                if (chunks.size() > 5 && y > height) {
                    TxtLibrary.Page old = chunks.removeFirst();
                    offset = content.getLayout().getLineTop(content.getLayout().getLineForOffset(old.text.length()));
                    windowStart = chunks.getFirst().start;
                }
                setWindowText(Math.max(0, y - offset), 0);
                return true;
            }
            if (y < height / 2 && windowStart > 0) {
                loadingWindow = true;
                long start = TxtLibrary.previousPage(this, book, windowStart);
                String text = TxtLibrary.readRange(this, book, start, windowStart);
                chunks.addFirst(new TxtLibrary.Page(text, start, windowStart));
                windowStart = start;
                if (chunks.size() > 5) { chunks.removeLast(); windowEnd = chunks.getLast().end; }
                setWindowText(y, text.length());
                return true;
            }
        } catch (Exception e) {
            loadingWindow = false;
            showError(e);
        }
        return false;
    }

    private static final class RenderedPage {
        final String pageId;
        final Bitmap bitmap;

        RenderedPage(String pageId, Bitmap bitmap) {
            this.pageId = pageId;
            this.bitmap = bitmap;
        }
    }
    // Byte offset of the line near the top (or bottom) edge of the viewport, clamped to the loaded window.
    private long currentOffset(boolean bottom) {
        if (content.getLayout() == null) return visibleByte;
        int y = scroll.getScrollY() + (bottom ? Math.max(0, scroll.getHeight() - dp(8)) : dp(8));
        int line = content.getLayout().getLineForVertical(Math.max(0, y));
        int lineStart = content.getLayout().getLineStart(line);
        long offset = windowStart + content.getText().subSequence(0, Math.min(lineStart, content.length()))
                .toString().getBytes(StandardCharsets.UTF_8).length;
        return Math.max(windowStart, Math.min(offset, windowEnd));
    }

    /**
     * Swallows every failure, so a lookup error leaves the previous footer text in place.
     */
    private void updateFooter() {
        if (book == null || chunks.isEmpty()) return;
        try {
            // Also refreshes visibleByte, which is the fallback currentOffset returns while no
            // layout exists.
            long offset = visibleByte = currentOffset(false);
            TxtLibrary.Chapter chapter = TxtLibrary.chapterAt(store, workId, offset);
            chapterLabel.setText(chapter == null ? "正文" : chapterDisplay(chapter.title));
            int words = TxtLibrary.wordsAt(store, this, book, visibleByte);
            double percent;
            if (chapterPercent && chapter != null) {
                long chapterEnd = TxtLibrary.chapterEnd(store, workId, chapter.byteOffset, this, book);
                int endWords = TxtLibrary.wordsAt(store, this, book, chapterEnd);
                // Chapter progress is measured in words between the chapter start and the next
                // chapter start; a chapter with no words after its start shows 0% instead of
                // dividing by zero.
                percent = endWords > chapter.words
                        ? (words - chapter.words) * 100.0 / (endWords - chapter.words) : 0.0;
            } else if (book.totalWords > 0) {
                percent = words * 100.0 / book.totalWords;
            } else {
                percent = 0.0;
            }
            // Clamped because the word counts at the two ends may not bracket the visible offset
            // exactly.
            progressLabel.setText(String.format(Locale.CHINA, "%.1f%%", Math.max(0.0, Math.min(100.0, percent)))
                    + (chapterPercent ? " 本章" : " 全书"));
            progressLabel.setContentDescription((chapterPercent ? "本章" : "全书") + "进度 "
                    + progressLabel.getText() + "，点击切换");
        } catch (Exception ignored) {
        }
    }

    private String chapterDisplay(String title) {
        return TxtLibrary.displayChapterTitle(title, TxtLibrary.chapterOptimize(this, book.bookId));
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (volumeTurnAvailable(key)) {
            // Only the first press turns a page, so holding the key turns one page; the event is
            // still consumed so the system volume does not change.
            if (event.getRepeatCount() == 0) turnPage(key == KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // The matching key-up is consumed too, for the same keys and conditions as key-down.
        return volumeTurnAvailable(key) || super.onKeyUp(key, event);
    }

    private boolean volumeTurnAvailable(int key) {
        // An end not after the start means there is no text selection, so volume keys are left
        // alone while text is selected.
        return (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)
                && prefs != null && prefs.getBoolean("volume_turn_enabled", false)
                && readerVisible && !menuOpen && modalDepth <= 0 && !rebuilding
                && content != null
                && Selection.getSelectionEnd(content.getText()) <= Selection.getSelectionStart(content.getText());
    }

    private void turnPage(boolean forward) {
        if (menuOpen || chunks.isEmpty() || loadingWindow || applyingPage || turningPage) return;
        int scrollY = scroll.getScrollY();
        int viewportHeight = scroll.getHeight();
        // Less than two viewports of text left below and more file beyond the window: load more
        // before turning.
        boolean nearBottom = forward
                && content.getHeight() - scrollY < viewportHeight * 2
                && windowEnd < book.fileSize;
        boolean nearTop = !forward && scrollY < viewportHeight / 2 && windowStart > 0;
        if (nearBottom || nearTop) {
            // When extendWindow takes over, the requested direction waits in pendingTurn;
            // otherwise it is cleared and the turn happens now.
            pendingTurn = forward ? 1 : -1;
            if (extendWindow(!forward)) return;
            pendingTurn = 0;
        }
        turnPageNow(forward);
    }

    private void turnPageNow(boolean forward) {
        if (menuOpen || applyingPage || loadingWindow || turningPage
                || content.getLayout() == null || content.isLayoutRequested()) return;
        int from = scroll.getScrollY();
        int previousTarget = pageTarget(from, false);
        int nextTarget = pageTarget(from, true);
        int target = forward ? nextTarget : previousTarget;
        if (target == from) return;
        // Bumping the generation makes callbacks from any earlier turn see themselves as stale.
        long generation = ++readerGeneration;
        long revision = textRevision;
        boolean mode = horizontalMode;
        logReader(mode ? "HORIZONTAL_TURN_BEGIN" : "PAGE_SNAP", "reason="
                + (forward ? "next page" : "previous page") + " from=" + from + " to=" + target);
        if (mode && instantFlip) {
            moveReaderTo(target, "horizontal instant turn");
            updateFooter();
            logReader("HORIZONTAL_TURN_END", "reason=instant turn");
            return;
        }
        if (mode) {
            // All three neighbouring pages are rendered; if any fails (no layout, layout pending,
            // out of memory), the turn falls back to a plain jump.
            PageSlot previous = new PageSlot("previous");
            PageSlot current = new PageSlot("current");
            PageSlot next = new PageSlot("next");
            previous.bind(renderPageAt(previousTarget));
            current.bind(renderPageAt(from));
            next.bind(renderPageAt(nextTarget));
            if (!previous.ready() || !current.ready() || !next.ready()) {
                previous.release();
                current.release();
                next.release();
                moveReaderTo(target, "horizontal fallback turn");
                updateFooter();
                logReader("HORIZONTAL_TURN_END", "reason=fallback turn");
                return;
            }
            PageSlot targetSlot = forward ? next : previous;
            turningPage = true;
            PageTransitionView transition = new PageTransitionView(
                    current, targetSlot, forward ? 1 : -1);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.topMargin = statusInset();
            layout.bottomMargin = dp(34);
            // Placed just above the scroll view and given the same insets, so the animation covers
            // the text area only.
            root.addView(transition, root.indexOfChild(scroll) + 1, layout);
            pageAnimator = ValueAnimator.ofFloat(0f, 1f);
            pageAnimator.setDuration(260L);
            pageAnimator.setInterpolator(new DecelerateInterpolator(1.25f));
            pageAnimator.addUpdateListener(animation -> {
                transition.progress = (Float) animation.getAnimatedValue();
                transition.invalidate();
            });
            pageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    transition.progress = 1f;
                    transition.invalidate();
                    // The 32 ms delay lets the final frame draw before the real scroll position
                    // changes under the overlay.
                    transition.postDelayed(() -> {
                        // The move is applied only if nothing else (a newer turn, new text, a mode
                        // switch or a user scroll) changed the reader during the animation.
                        boolean stillCurrent = !destroyed
                                && generation == readerGeneration
                                && revision == textRevision
                                && mode == horizontalMode
                                && scroll.getScrollY() == from;
                        if (stillCurrent) moveReaderTo(target, "horizontal animated turn");
                        root.removeView(transition);
                        // Slots are released only after the overlay is detached and 64 ms more
                        // have passed, so the overlay cannot draw them after release.
                        root.postDelayed(() -> {
                            previous.release();
                            current.release();
                            next.release();
                        }, 64);
                        pageAnimator = null;
                        // Cleared even on a stale callback, so later turns are never blocked.
                        turningPage = false;
                        if (stillCurrent) updateFooter();
                        logReader("HORIZONTAL_TURN_END", "reason="
                                + (stillCurrent ? "animated turn" : "stale callback"));
                    }, 32);
                }
            });
            pageAnimator.start();
            return;
        }
        moveReaderSmoothTo(target, "vertical page snap");
        // Runs once the 180 ms smooth scroll has settled, and only if no newer turn, text change
        // or mode switch happened.
        scroll.postDelayed(() -> {
            if (!destroyed && generation == readerGeneration && revision == textRevision
                    && mode == horizontalMode) {
                extendWindow(false);
                updateFooter();
            }
        }, 180L);
    }

    // Returns the first and last fully visible lines and the clip top and bottom for them;
    // when no line fits completely, last is below first.
    private int[] fullLineBounds(int scrollY, int viewportHeight) {
        Layout layout = content.getLayout();
        if (layout == null || layout.getLineCount() == 0) {
            return new int[] {0, -1, 0, 0};
        }
        int domTop = content.getTop() + content.getPaddingTop();
        int safe = dp(12);
        // A 12 dp margin at each edge counts as outside the page; a line must fit wholly between
        // the margins to be fully visible.
        int bottom = Math.max(safe, viewportHeight - dp(12));
        int first = layout.getLineForVertical(Math.max(0, scrollY + safe - domTop));
        while (first < layout.getLineCount()
                && domTop + layout.getLineTop(first) - scrollY < safe) first++;
        int last = layout.getLineForVertical(Math.max(0, scrollY + bottom - domTop));
        while (last >= first && domTop + layout.getLineBottom(last) - scrollY > bottom) last--;
        if (last < first) {
            return new int[] {first, last, safe, safe};
        }
        return new int[] {
                first,
                last,
                Math.max(safe, domTop + layout.getLineTop(first) - scrollY),
                Math.min(bottom, domTop + layout.getLineBottom(last) - scrollY)
        };
    }

    private int alignPageTop(int scrollY) {
        Layout layout = content.getLayout();
        if (layout == null) return Math.max(0, scrollY);
        int domTop = content.getTop() + content.getPaddingTop();
        int line = layout.getLineForVertical(Math.max(0, scrollY + dp(12) - domTop));
        // The page starts at its first whole line, as fullLineBounds draws it.
        if (domTop + layout.getLineTop(line) < scrollY + dp(12) && line + 1 < layout.getLineCount()) line++;
        return Math.max(0, Math.min(content.getHeight() - scroll.getHeight(),
                domTop + layout.getLineTop(line) - dp(12)));
    }

    private int pageTarget(int scrollY, boolean forward) {
        Layout layout = content.getLayout();
        if (layout == null) return scrollY;
        int[] bounds = fullLineBounds(scrollY, scroll.getHeight());
        int first = bounds[0];
        int last = bounds[1];
        if (last < first) return scrollY;
        int targetLine;
        if (forward) {
            if (last >= layout.getLineCount() - 1) return scrollY;
            // Horizontal pages start at the first hidden line; vertical pages keep the last full
            // line visible for overlap, but move at least one line.
            targetLine = horizontalMode ? last + 1 : Math.max(first + 1, last - 1);
        } else {
            if (first <= 0) return scrollY;
            // Horizontal mode ends the previous page just above the current first line; vertical
            // mode anchors one line lower so a line overlaps.
            int anchor = horizontalMode ? first - 1 : Math.min(layout.getLineCount() - 1, first + 1);
            int available = Math.max(1, scroll.getHeight() - dp(24));
            targetLine = anchor;
            // Walks upward while the lines from the anchor up still fit in the viewport minus both
            // 12 dp margins.
            for (int line = anchor; line > 0
                    && layout.getLineBottom(anchor) - layout.getLineTop(line - 1) <= available;
                 line--) targetLine = line - 1;
            // Forces the target above the current first line, so a backward turn always moves.
            targetLine = Math.min(targetLine, first - 1);
        }
        // Subtracting 12 dp puts the target line just below the top margin, where fullLineBounds
        // counts it as visible.
        int top = content.getTop() + content.getPaddingTop()
                + layout.getLineTop(targetLine) - dp(12);
        return Math.max(0, Math.min(Math.max(0, content.getHeight() - scroll.getHeight()), top));
    }

    private RenderedPage renderPageAt(int scrollY) {
        int width = scroll.getWidth();
        int height = scroll.getHeight();
        Layout layout = content.getLayout();
        if (width <= 0 || height <= 0 || layout == null || content.isLayoutRequested()) return null;
        long revision = textRevision;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawReaderBackground(canvas);
            int[] bounds = fullLineBounds(scrollY, height);
            canvas.save();
            // Clipped to the fully visible lines, so half lines at the edges do not appear on the
            // rendered page.
            canvas.clipRect(0, bounds[2], width, bounds[3]);
            canvas.translate(content.getLeft(), content.getTop() - scrollY);
            content.draw(canvas);
            canvas.restore();
            // If text or layout changed while drawing, the bitmap may mix two states and is
            // discarded.
            if (revision != textRevision || layout != content.getLayout()
                    || content.isLayoutRequested()) {
                bitmap.recycle();
                return null;
            }
            String pageId = book.bookId + ":" + revision + ":"
                    + System.identityHashCode(layout) + ":" + windowStart + ":" + scrollY;
            return new RenderedPage(pageId, bitmap);
        } catch (OutOfMemoryError ignored) {
            return null;
        }
    }

    private void jumpTo(long offset) {
        // The old position is saved first with progress tracking; the jump target is then stored
        // without it.
        savePosition(true);
        loadAt(offset);
        setMenu(false);
        try {
            int words = TxtLibrary.wordsAt(store, this, book, offset);
            TxtLibrary.Chapter chapter = TxtLibrary.chapterAt(store, workId, offset);
            store.saveReaderPosition(workId, offset, words,
                    chapterNumber(chapter), false);
            // Reloaded so the cached book reflects the position just saved; savePosition does the
            // same.
            book = TxtLibrary.get(store, workId);
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // A negative value means no search is pending, so back simply exits.
        if (searchReturnByte < 0) {
            finish();
            return;
        }
        Dialog sheet = new Dialog(this);
        LinearLayout content = column();
        settingRow(content, "返回搜索前位置", "", () -> {
            long target = searchReturnByte;
            // Cleared before jumping so the next back press exits.
            searchReturnByte = -1;
            sheet.dismiss();
            jumpTo(target);
        });
        settingRow(content, "退出阅读", "", () -> {
            sheet.dismiss();
            finish();
        });
        showReaderSheet(sheet, "返回哪里", content);
    }

    private void savePosition(boolean progress) {
        // No save while the text is rebuilt or the guide is shown, since the offsets then are not
        // the reader's own.
        if (chunks.isEmpty() || rebuilding || readerGuideActive) return;
        try {
            long top = currentOffset(false);
            long bottom = currentOffset(true);
            // Progress counts up to the bottom of the page, while the stored position is its top.
            int words = TxtLibrary.wordsAt(store, this, book, bottom);
            // One byte back, so a page ending exactly at a chapter start is counted in the chapter
            // it shows.
            TxtLibrary.Chapter chapter = TxtLibrary.chapterAt(store, workId, Math.max(0, bottom - 1));
            long now = SystemClock.elapsedRealtime();
            // readSince of 0 means reading time is not being tracked, so nothing is added;
            // otherwise the clock restarts now so the same span is never counted twice.
            long increment = readSince == 0 ? 0 : Math.max(0, now - readSince);
            if (readSince != 0) readSince = now;
            long totalDuration = readerSessionDurationMs + increment;
            boolean recorded = store.saveReaderPosition(workId, top, words,
                    chapterNumber(chapter), progress, increment,
                    totalDuration, readerSessionRecordedMs);
            // The recorded mark advances only when the store reports the time was recorded.
            if (recorded) readerSessionRecordedMs = totalDuration;
            readerSessionDurationMs = totalDuration;
            book = TxtLibrary.get(store, workId);
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Counts only counted titles up to and including the wanted index; chapterStyles must be in
     * index order for the early break. With an uncounted preface at index 0, index 2 gives 2.
     */
    private int chapterNumber(TxtLibrary.Chapter wanted) {
        if (wanted == null) return 0;
        int number = 0;
        for (TxtLibrary.Chapter chapter : chapterStyles) {
            if (chapter.index > wanted.index) break;
            if (TxtLibrary.isCountedChapterTitle(chapter.title)) number++;
        }
        return number;
    }

    private void toggleMenu() {
        // Ignored mid-turn or mid-load so the menu cannot change the layout under a transition.
        if (applyingPage || loadingWindow || turningPage) return;
        setMenu(!menuOpen);
    }

    private void setMenu(boolean visible) {
        // Stops any fling so the text stays still under the opened menu.
        if (visible) scroll.fling(0);
        int beforeScrollY = scroll.getScrollY();
        int beforeTop = scroll.getTop();
        int beforeBottom = scroll.getBottom();
        int beforeHeight = scroll.getHeight();
        int beforePaddingTop = scroll.getPaddingTop();
        int beforePaddingBottom = scroll.getPaddingBottom();
        logReader(visible ? "SHOW_MENU_BEGIN" : "HIDE_MENU_BEGIN",
                "");
        menuOpen = visible;
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        topBarSurface.setVisibility(visible ? View.VISIBLE : View.GONE);
        dock.setVisibility(visible ? View.VISIBLE : View.GONE);
        footer.setVisibility(visible ? View.GONE : View.VISIBLE);
        logReader(visible ? "SHOW_MENU_END" : "HIDE_MENU_END",
                        "geometryBefore=" + beforeTop + "," + beforeBottom + ","
                                + beforeHeight + "," + beforePaddingTop + ","
                                + beforePaddingBottom + "," + beforeScrollY
                                + " geometryAfter=" + scroll.getTop() + ","
                                + scroll.getBottom() + "," + scroll.getHeight() + ","
                                + scroll.getPaddingTop() + ","
                                + scroll.getPaddingBottom() + "," + scroll.getScrollY());
        if (autoTurnEnabled) scheduleAutoTurn();
    }

    private void scheduleAutoTurn() {
        // Cancels any queued tick first, so at most one is pending.
        autoTurnTimer.removeCallbacks(autoTurnTick);
        // The feature gate is checked again at every scheduling and switches auto-turn off when no
        // longer allowed.
        if (autoTurnEnabled && !FeatureGate.allowed(this, "reading.auto_turn")) {
            setAutoTurn(false);
            return;
        }
        if (autoTurnEnabled && readerVisible && !destroyed) {
            // The long literal keeps seconds times 1000 from overflowing int.
            autoTurnTimer.postDelayed(autoTurnTick, autoTurnSeconds * 1000L);
        }
    }

    private void setAutoTurn(boolean enabled) {
        if (enabled && !FeatureGate.allowed(this, "reading.auto_turn")) {
            // Resets the state and hides the control before showing the membership prompt.
            setAutoTurn(false);
            Membership.show(this, "reading.auto_turn", "自动翻页适用于 Beta 和 Pro。");
            return;
        }
        autoTurnEnabled = enabled;
        autoTurnControl.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The screen stays on only while auto-turn runs and the reader is visible.
        root.setKeepScreenOn(enabled && readerVisible);
        scheduleAutoTurn();
    }

    private void watchDialog(Dialog dialog, Runnable cleanup) {
        // 弹窗显示时暂停阅读计时，关闭后重新开始计时或启动自动翻页。
        if (modalDepth++ == 0) {
            savePosition(true);
            readSince = 0;
        }
        if (dialog.getWindow() != null) {
            // Dialog windows get the same status-bar flags, system UI flags and brightness as the
            // reader window, so the bars do not change while a dialog is open.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) {
                dialog.getWindow().setStatusBarContrastEnforced(false);
            }
            dialog.getWindow().getDecorView().setSystemUiVisibility(systemBarFlags());
            applyReaderDialogBrightness(dialog);
        }
        dialog.setOnDismissListener(closedDialog -> {
            if (cleanup != null) {
                cleanup.run();
            }
            modalDepth--;
            // While the reader is rebuilding, the timer stays stopped even after the last dialog
            // closes.
            if (modalDepth == 0 && !rebuilding) {
                readSince = SystemClock.elapsedRealtime();
            }
            if (autoTurnEnabled) {
                scheduleAutoTurn();
            }
        });
    }

    private void applyWindowSettings() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        applySystemBars();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = readerWindowBrightness();
        getWindow().setAttributes(params);
        applyReaderDim();
    }

    private float readerWindowBrightness() {
        if (prefs.getBoolean("system_brightness", true)) {
            return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        // The level is clamped to 1..100 and mapped to 0.01..1.0, so the default 70 gives 0.7.
        return Math.max(1, Math.min(100, prefs.getInt("reader_brightness", 70))) / 100f;
    }

    private void applyReaderDim() {
        if (root == null) {
            return;
        }
        int alpha = readerDimAlpha();
        root.setForeground(alpha == 0 ? null : new android.graphics.drawable.ColorDrawable(Color.argb(alpha, 0, 0, 0)));
    }

    private int readerDimAlpha() {
        // The dim overlay applies only to dark backgrounds, meaning those with a contrast ratio
        // above 4.5 against white.
        if (prefs.getBoolean("system_brightness", true)
                || ThemePalette.contrastRatio(background, Color.WHITE) <= 4.5) {
            return 0;
        }
        int strength = prefs.getInt("reader_brightness", 70);
        // Only levels below 20 dim the page, from 0 to 85 alpha. For example, level 10 gives
        // round(85*10/19) = 45 and level 1 gives 85.
        return Math.round(85f * Math.max(0, 20 - strength) / 19f);
    }

    private void applyReaderDialogBrightness(Dialog dialog) {
        if (dialog.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.screenBrightness = readerWindowBrightness();
        dialog.getWindow().setAttributes(params);
        int alpha = readerDimAlpha();
        dialog.getWindow().getDecorView().setForeground(alpha == 0
                ? null
                : new android.graphics.drawable.ColorDrawable(Color.argb(alpha, 0, 0, 0)));
    }

    private void applyTheme() {
        String theme = effectiveReaderThemeId();
        int[] fallback = themeDefaults(theme);
        boolean current = theme.equals("current");
        // Preview colours take precedence over saved ones. The "current" theme ignores saved
        // colours, but its spacing and margins are still read from preferences.
        background = previewColors == null
                ? (current ? fallback[0] : prefs.getInt("theme_" + theme + "_background", fallback[0]))
                : previewColors[0];
        ink = previewColors == null
                ? (current ? fallback[1] : prefs.getInt("theme_" + theme + "_ink", fallback[1]))
                : previewColors[1];
        accent = previewColors == null
                ? (current ? fallback[2] : prefs.getInt("theme_" + theme + "_accent", fallback[2]))
                : previewColors[2];
        root.setBackgroundColor(background);
        applyPhotoBackground(theme);
        content.setTextColor(ink);
        content.setTextSize(fontSize);
        content.setLineSpacing(
                dp(previewLine < 0 ? prefs.getInt("theme_" + theme + "_line", 6) : previewLine),
                1.12f);
        // Letter spacing is stored in hundredths of an em, so 5 means 0.05.
        content.setLetterSpacing(
                (previewLetter < 0
                        ? prefs.getInt("theme_" + theme + "_letter", 0)
                        : previewLetter) / 100f);
        int side = dp(previewMargin < 0
                ? prefs.getInt("theme_" + theme + "_margin", 22)
                : previewMargin);
        content.setPadding(side, dp(18), side, dp(18));
        appliedReaderFont = effectiveReaderFont();
        content.setTypeface(readerTypeface(appliedReaderFont));
        int panel = menuSurface();
        for (LinearLayout bar : new LinearLayout[]{topBar, dock, footer}) {
            // Only the dock gets the panel colour; the other bars stay transparent, and the top
            // bar's colour comes from topBarSurface.
            bar.setBackgroundColor(bar == dock ? panel : Color.TRANSPARENT);
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof TextView) {
                    ((TextView) bar.getChildAt(i)).setTextColor(ink);
                }
            }
            for (int i = 0; i < bar.getChildCount(); i++) {
                bar.getChildAt(i).invalidate();
            }
        }
        topBarSurface.setBackgroundColor(panel);
        chapterLabel.setTextColor(accent);
        progressLabel.setTextColor(accent);
        autoTurnControl.setTextColor(accent);
        getWindow().setNavigationBarColor(background);
        applySystemBars();
        applyReaderDim();
    }

    private boolean isPhotoTheme(String theme) {
        // This matches "photo_" followed by a 36-character lowercase UUID, the form built when a
        // crop is saved.
        return theme != null && theme.matches("photo_[a-f0-9-]{36}");
    }

    private File photoThemeFile(String theme) {
        return new File(new File(AppStorage.records(this), "reader-backgrounds"), theme + ".jpg");
    }

    private List<String> photoThemeIds() {
        List<String> result = new ArrayList<>();
        // An empty preference splits into one empty item, which fails the pattern, so the result
        // is an empty list. Duplicates and malformed ids are dropped.
        for (String item : prefs.getString(PREF_PHOTO_THEMES, "").split(",")) {
            if (isPhotoTheme(item) && !result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private List<String> readerThemeIds() {
        List<String> result = new ArrayList<>(Arrays.asList(THEME_IDS));
        result.addAll(photoThemeIds());
        return result;
    }

    private String defaultThemeName(String theme) {
        int index = Arrays.asList(THEME_IDS).indexOf(theme);
        // Any id outside the built-in list is treated as a photo theme.
        return index < 0 ? "图片背景" : THEMES[index];
    }

    private android.graphics.drawable.Drawable photoDrawable(Bitmap source, int panel,
                                                             int veil) {
        return photoDrawable(source, panel, veil, 0);
    }

    private android.graphics.drawable.Drawable photoDrawable(Bitmap source, int panel,
                                                             int veil, int radius) {
        return new android.graphics.drawable.BitmapDrawable(getResources(), source) {
            private final Paint tint = new Paint();

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // The larger ratio makes the image cover the bounds with the overflow clipped. For
                // example, a 1000x1000 image in 1080x1920 scales by 1.92 to 1920x1920.
                float scale = Math.max(bounds.width() / (float) source.getWidth(),
                        bounds.height() / (float) source.getHeight());
                float width = source.getWidth() * scale;
                float height = source.getHeight() * scale;
                canvas.save();
                if (radius > 0) {
                    Path clip = new Path();
                    clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
                    canvas.clipPath(clip);
                } else {
                    canvas.clipRect(bounds);
                }
                canvas.drawBitmap(source, null, new RectF(
                        bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                        bounds.centerX() + width / 2, bounds.centerY() + height / 2),
                        getPaint());
                tint.setColor(panel);
                // 按用户设置的遮罩百分比在图片上叠加背景色。
                tint.setAlpha(Math.round(veil * 255 / 100f));
                canvas.drawRect(bounds, tint);
                canvas.restore();
            }

            @Override
            public void getOutline(android.graphics.Outline outline) {
                outline.setRoundRect(getBounds(), radius);
            }
        };
    }

    private void roundReaderPreview(View view, int radius) {
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View target, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    private void applyPhotoBackground(String theme) {
        if (!isPhotoTheme(theme) || !FeatureGate.allowed(this, "reading.photo_background")) {
            // Bumping the revision cancels any decode still in flight, and clearing the pending id
            // lets the same photo be requested again later.
            photoRevision++;
            requestedPhotoId = "";
            return;
        }
        int veil = previewPhotoOverlay < 0
                ? prefs.getInt("theme_" + theme + "_overlay", 30)
                : previewPhotoOverlay;
        if (theme.equals(readerPhotoId) && readerPhoto != null) {
            root.setBackground(photoDrawable(readerPhoto, background, veil));
            return;
        }
        // A decode for this photo is already queued, so a repeated applyTheme does not start a
        // second one.
        if (theme.equals(requestedPhotoId)) {
            return;
        }
        requestedPhotoId = theme;
        // Each request takes a new revision, so a decode that finishes after a later request, or
        // after a switch to a plain theme, sees a mismatch and is thrown away instead of replacing
        // the newer photo.
        long revision = ++photoRevision;
        File file = photoThemeFile(theme);
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError ignored) {
                // 解码失败按无法读取处理。
            }
            final Bitmap decoded = loaded;
            runOnUiThread(() -> {
                // A stale, late or unwanted bitmap is recycled here because nothing else holds a
                // reference to it.
                if (destroyed || revision != photoRevision
                        || !theme.equals(effectiveReaderThemeId())) {
                    if (decoded != null) {
                        decoded.recycle();
                    }
                    return;
                }
                // The pending id is cleared before the null check so that a failed read can be
                // retried by the next applyTheme.
                requestedPhotoId = "";
                if (decoded == null) {
                    Toast.makeText(this, "背景图片无法读取，请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                readerPhoto = decoded;
                readerPhotoId = theme;
                // readerPhotoId is already set, so this nested applyTheme takes the cached branch
                // above and does not load again.
                applyTheme();
                if (theme.equals(previewThemeId) && photoPreviewRefresh != null) {
                    photoPreviewRefresh.run();
                }
            });
        });
    }

    private void drawReaderBackground(Canvas canvas) {
        canvas.drawColor(background);
        // The photo is drawn only when the cached bitmap belongs to the theme now in effect.
        if (readerPhoto == null || !readerPhotoId.equals(effectiveReaderThemeId())) {
            return;
        }
        int veil = previewPhotoOverlay < 0
                ? prefs.getInt("theme_" + readerPhotoId + "_overlay", 30)
                : previewPhotoOverlay;
        android.graphics.drawable.Drawable photo = photoDrawable(readerPhoto, background, veil);
        photo.setBounds(0, 0, root.getWidth(), root.getHeight());
        canvas.save();
        // The canvas is shifted by the scroll view's offset so the photo lines up with the
        // root-sized background drawn behind it.
        canvas.translate(-scroll.getLeft(), -scroll.getTop());
        photo.draw(canvas);
        canvas.restore();
    }

    private void choosePhotoBackground(LinearLayout hostPanel, Runnable refresh, Dialog owner) {
        if (!Membership.gate(this, "reading.photo_background")) {
            return;
        }
        // The account is recorded so the crop step can detect a switch of account.
        photoPickerOwner = AccountState.activeUser(this);
        photoThemeReady = theme -> customizeTheme(theme, hostPanel, refresh, owner, true);
        List<Intent> requests = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            requests.add(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"));
        }
        requests.add(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"));
        requests.add(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
        // Pickers are tried in order and the first one that resolves wins.
        for (Intent request : requests) {
            try {
                startActivityForResult(request, REQUEST_PHOTO);
                return;
            } catch (ActivityNotFoundException ignored) {
                // 继续尝试下一个图片选择方式。
            }
        }
        // No picker was found, so the callback is dropped and no stale result can trigger a crop.
        photoThemeReady = null;
        Toast.makeText(this, "没有可用的图库，请安装或启用图片选择应用", Toast.LENGTH_LONG).show();
    }

    private void cropPhotoBackground(Bitmap sample,
                                     java.util.function.Consumer<String> selected) {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        ReaderPhotoCropView cropper = new ReaderPhotoCropView(this, sample,
                displayWidth / (float) displayHeight);
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(8), dp(16), dp(8));
        panel.addView(label("拖动或双指缩放，裁剪框与当前屏幕大小一致。", 13, false));
        panel.addView(cropper, new LinearLayout.LayoutParams(-1,
                Math.min(dp(420), (int) (displayHeight * 0.52f))));
        AlertDialog dialog = readerAlert()
                .setTitle("裁剪阅读背景")
                .setView(panel)
                .setNegativeButton("取消", null)
                .setPositiveButton("下一步", null)
                .create();
        // The flag blocks repeated taps on the positive button and tells the dismiss cleanup not
        // to recycle the sample while the worker still reads it.
        boolean[] working = {false};
        watchDialog(dialog, () -> {
            if (!working[0] && !sample.isRecycled()) {
                sample.recycle();
            }
        });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (working[0]) {
                return;
            }
            working[0] = true;
            cropper.setEnabled(false);
            // The dialog cannot be cancelled during the save, because cancelling would recycle the
            // sample under the worker.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            RectF visible = cropper.sourceBounds();
            String theme = "photo_" + UUID.randomUUID();
            File file = photoThemeFile(theme);
            // The longest side is capped at 2000 px, so 1440x3200 becomes 0.625, which gives a
            // 900x2000 target with the screen's aspect ratio.
            float downscale = Math.min(1f, 2000f / Math.max(displayWidth, displayHeight));
            int targetWidth = Math.max(1, Math.round(displayWidth * downscale));
            int targetHeight = Math.max(1, Math.round(displayHeight * downscale));
            worker.execute(() -> {
                Bitmap cropped = null;
                try {
                    // The account is checked before writing, and again on the UI thread, because
                    // it may change while the crop runs.
                    if (!photoPickerOwner.equals(AccountState.activeUser(this))) {
                        throw new Exception("账号已切换，请重新选择图片");
                    }
                    File folder = file.getParentFile();
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new Exception("无法创建背景目录");
                    }
                    cropped = ReaderPhotoCropView.crop(sample, visible,
                            targetWidth, targetHeight);
                    try (OutputStream output = new FileOutputStream(file)) {
                        if (!cropped.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                            throw new Exception("图片保存失败");
                        }
                    }
                    Bitmap result = cropped;
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        sample.recycle();
                        // If the account changed or the activity closed meanwhile, the new file
                        // and bitmap are discarded.
                        if (destroyed || !photoPickerOwner.equals(AccountState.activeUser(this))) {
                            result.recycle();
                            file.delete();
                            return;
                        }
                        readerPhoto = result;
                        readerPhotoId = theme;
                        selected.accept(theme);
                    });
                } catch (Exception | OutOfMemoryError error) {
                    if (cropped != null) {
                        cropped.recycle();
                    }
                    file.delete();
                    runOnUiThread(() -> {
                        working[0] = false;
                        cropper.setEnabled(true);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        Toast.makeText(this, "图片处理失败，请选择较小的照片后重试", Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }

    private void deletePhotoTheme(String theme) {
        List<String> themes = photoThemeIds();
        themes.remove(theme);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(PREF_PHOTO_THEMES, TextUtils.join(",", themes));
        // Every per-theme setting stored under this photo's key prefix is removed along with the
        // list entry.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("theme_" + theme + "_")) {
                editor.remove(key);
            }
        }
        // When the deleted photo is the active theme, the editor goes to saveReaderTheme with a
        // reset to "current" instead of being applied here.
        if (prefs.getString("reader_theme", "current").equals(theme)) {
            saveReaderTheme(editor, "current");
        } else {
            editor.apply();
        }
        photoThemeFile(theme).delete();
        // The cached bitmap reference is dropped so it is never drawn for a removed theme.
        if (readerPhotoId.equals(theme)) {
            readerPhoto = null;
            readerPhotoId = "";
        }
    }

    private int menuSurface() {
        int paper = background;
        int ink = this.ink;
        // Dark backgrounds (high contrast against white) use 0.84 and light ones use 0.88.
        return ThemePalette.mix(paper, ink, ThemePalette.contrastRatio(paper, 0xFFFFFFFF) > 4.5 ? 0.84f : 0.88f);
    }

    private void applySystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) window.setStatusBarContrastEnforced(false);
        window.getDecorView().setSystemUiVisibility(systemBarFlags());
    }

    private int systemBarFlags() {
        // A background with contrast below 4.5 against white counts as light, so the status and
        // navigation icons switch to dark. The layout flags are always set so content draws under
        // the bars.
        return ThemePalette.contrastRatio(background, 0xFFFFFFFF) < 4.5
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    private int statusInset() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int measured = id > 0 ? getResources().getDimensionPixelSize(id) : dp(24);
        // Uses the larger of the recorded height and the system dimen. The dimen falls back to
        // 24dp when it can't be found.
        return Math.max(statusHeight, measured);
    }

    /**
     * Returns {background, ink, accent}. Night derives its colours from the app palette:
     * background saturation is clamped to 0.12–0.38 and brightness fixed at 0.11, while the accent
     * is capped at 0.55 saturation and raised to at least 0.83 brightness. Unknown ids fall back
     * to the day colours.
     */
    private int[] themeDefaults(String id) {
        if (id.equals("night")) {
            float[] background = new float[3], accent = new float[3];
            Color.colorToHSV(appBackground, background);
            Color.colorToHSV(appAccent, accent);
            background[1] = Math.max(0.12f, Math.min(0.38f, background[1]));
            background[2] = 0.11f;
            accent[1] = Math.min(accent[1], 0.55f);
            accent[2] = Math.max(accent[2], 0.83f);
            return new int[]{Color.HSVToColor(background), 0xffe3e5e8, Color.HSVToColor(accent)};
        }
        if (id.equals("paper")) return new int[]{0xfff0e9d8, 0xff40392f, 0xff8a6042};
        if (id.equals("warm")) return new int[]{0xfffff8f0, 0xff382f29, 0xffa3624c};
        if (id.equals("green")) return new int[]{0xffe9f1e8, 0xff283e34, 0xff477a62};
        return new int[]{dayBackground, dayInk, dayAccent};
    }
    private boolean autoNightActive() {
        if (appPrefs == null || !appPrefs.getBoolean("auto_dark_enabled", false)) return false;
        Calendar calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
        int start = appPrefs.getInt("auto_dark_start", 22 * 60);
        int end = appPrefs.getInt("auto_dark_end", 7 * 60);
        // When start > end the window wraps midnight. With 22:00–07:00, 23:30 (1410 ≥ 1320) and
        // 06:00 (360 < 420) are both night. If start == end the window is empty and this never
        // returns true.
        return start <= end ? minutes >= start && minutes < end
                : minutes >= start || minutes < end;
    }
    private String effectiveReaderThemeId() {
        if (previewThemeId != null) return previewThemeId;
        // A manual theme chosen during auto-night overrides it until the stored time. A value of 0
        // means no override.
        if (autoNightActive()
                && System.currentTimeMillis() >= prefs.getLong("reader_manual_night_until", 0L)) {
            return "night";
        }
        String saved = prefs.getString("reader_theme", "current");
        // A saved photo theme falls back to "current" when the feature isn't allowed or its file
        // is gone.
        return isPhotoTheme(saved)
                && (!FeatureGate.allowed(this, "reading.photo_background")
                || !photoThemeFile(saved).isFile())
                ? "current" : saved;
    }
    private void saveReaderTheme(SharedPreferences.Editor editor, String theme) {
        // Outside auto-night, 0 clears any earlier override.
        long manualUntil = 0L;
        if (autoNightActive()) {
            Calendar end = Calendar.getInstance();
            int endMinutes = appPrefs.getInt("auto_dark_end", 7 * 60);
            end.set(Calendar.HOUR_OF_DAY, endMinutes / 60);
            end.set(Calendar.MINUTE, endMinutes % 60);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            // The end time may already have passed today. For example, saving at 23:00 with end
            // 07:00 gives today's 07:00, so it rolls to tomorrow 07:00.
            if (end.getTimeInMillis() <= System.currentTimeMillis()) end.add(Calendar.DATE, 1);
            manualUntil = end.getTimeInMillis();
        }
        editor.putString("reader_theme", theme)
                .putLong("reader_manual_night_until", manualUntil).apply();
    }
    private void showSettings() {
        Dialog d = new Dialog(this);
        LinearLayout col = column();
        // One-element holders let each click lambda update a row label that only exists after
        // settingRow returns.
        final TextView[] flip = new TextView[1];
        flip[0] = settingRow(col, "翻页方式", flipModeLabel(), () -> {
            readerGeneration++; pendingTurn = 0;
            // Cycles through vertical scroll, then horizontal with animation, then horizontal
            // without animation, then back to vertical.
            if (!horizontalMode) { horizontalMode = true; instantFlip = false; }
            else if (!instantFlip) instantFlip = true;
            else { horizontalMode = false; instantFlip = false; }
            // Entering horizontal mode starts paging from the current scroll position.
            if (horizontalMode) horizontalPageY = scroll.getScrollY();
            prefs.edit().putBoolean("flip_horizontal", horizontalMode)
                    .putBoolean("flip_no_animation", instantFlip).apply();
            flip[0].setText(flipModeLabel());
        });
        final TextView[] autoTurn = new TextView[1];
        autoTurn[0] = settingFeatureRow(col, "自动翻页", autoTurnEnabled ? "已开启" : "已关闭",
                "reading.auto_turn", () -> {
            setAutoTurn(!autoTurnEnabled);
            autoTurn[0].setText(autoTurnEnabled ? "已开启" : "已关闭");
        });
        LinearLayout intervalRow = column();
        intervalRow.setPadding(0, dp(10), 0, dp(8));
        TextView intervalLabel = label("翻页间隔 · " + autoTurnSeconds + " 秒", 13, false);
        intervalRow.addView(intervalLabel);
        // Progress 0–57 is offset by 3, so the interval spans 3–60 s. For example, 0 gives 3 s and
        // 57 gives 60 s.
        SeekBar interval = readerSlider(57, autoTurnSeconds - 3);
        interval.setContentDescription("自动翻页间隔，3 到 60 秒");
        interval.setOnSeekBarChangeListener(seekListener(value -> {
            autoTurnSeconds = value + 3;
            prefs.edit().putInt("auto_turn_seconds", autoTurnSeconds).apply();
            intervalLabel.setText("翻页间隔 · " + autoTurnSeconds + " 秒");
            scheduleAutoTurn();
        }));
        intervalRow.addView(interval, new LinearLayout.LayoutParams(-1, dp(38)));
        col.addView(intervalRow);
        final TextView[] tapTurn = new TextView[1];
        tapTurn[0] = settingRow(col, "单击翻页",
                prefs.getBoolean("tap_turn_enabled", true) ? "已开启" : "已关闭", () -> {
            // Reads the stored value on each click instead of a captured one, so repeated taps
            // keep toggling correctly while the sheet is open.
            boolean enabled = prefs.getBoolean("tap_turn_enabled", true);
            prefs.edit().putBoolean("tap_turn_enabled", !enabled).apply();
            tapTurn[0].setText(!enabled ? "已开启" : "已关闭");
        });
        final TextView[] volumeTurn = new TextView[1];
        volumeTurn[0] = settingRow(col, "音量键翻页",
                prefs.getBoolean("volume_turn_enabled", false) ? "已开启" : "已关闭", () -> {
            boolean enabled = prefs.getBoolean("volume_turn_enabled", false);
            prefs.edit().putBoolean("volume_turn_enabled", !enabled).apply();
            volumeTurn[0].setText(!enabled ? "已开启" : "已关闭");
        });
        settingFeatureRow(col, "导入字体", "TTF / OTF / TTC", "reading.font_import", () -> {
            if (!gateFontImport()) return;
            d.dismiss();
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 21);
        });
        // An empty documentUri means the text exists only in private storage, so this row offers
        // export instead.
        if (book.documentUri.isEmpty()) {
            settingRow(col, "私有正文文件", book.name + " · 导出", () -> {
                d.dismiss();
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                save.putExtra(Intent.EXTRA_TITLE,
                        book.name.replaceFirst("(?i)\\.(?:txt|zip|rar|epub)$", "") + ".txt");
                startActivityForResult(save, REQUEST_EXPORT_TXT);
            });
        } else settingRow(col, "正文文件", book.name, () -> {
            d.dismiss();
            try {
                Uri uri = Uri.parse(book.documentUri);
                if ("file".equals(uri.getScheme())) {
                    new AlertDialog.Builder(this).setTitle("正文文件位置")
                            .setMessage(uri.getPath())
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception e) { showError(new Exception("没有可打开 TXT 的文件应用")); }
        });
        settingRow(col, "章节显示优化",
                TxtLibrary.chapterOptimize(this, book.bookId) ? "已开启" : "已关闭", () -> {
            boolean enabled = TxtLibrary.chapterOptimize(this, book.bookId);
            d.dismiss();
            // The flag is flipped before the rebuild. The revert callback restores the old value
            // if the rebuild fails.
            TxtLibrary.setChapterOptimize(this, book.bookId, !enabled);
            rebuildImport(true, () -> TxtLibrary.setChapterOptimize(this, book.bookId, enabled));
        });
        String settingsTheme = effectiveReaderThemeId();
        boolean indent = indentEnabled(prefs.getInt("theme_" + settingsTheme + "_indent", 0));
        settingRow(col, "首行缩进", indent ? "已开启" : "已关闭",
                () -> { d.dismiss(); prefs.edit().putBoolean("indent_enabled", !indent).apply(); setWindowText(scroll.getScrollY(), 0); });
        boolean cleanBlank = prefs.getBoolean("reader_remove_blank_lines", false);
        settingRow(col, "去空行", cleanBlank ? "已开启" : "已关闭", () -> {
            // The offset is taken before the preference changes, so the reading position survives
            // the re-layout.
            long anchor = currentOffset(false);
            d.dismiss(); prefs.edit().putBoolean("reader_remove_blank_lines", !cleanBlank).apply();
            loadAt(anchor);
        });
        ScrollView sheet = new ScrollView(this);
        sheet.addView(col);
        // The sheet height is capped at 480dp or 68% of the screen height, whichever is smaller.
        sheet.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(dp(480),
                (int) (getResources().getDisplayMetrics().heightPixels * .68f))));
        showReaderSheet(d, "阅读设置", sheet);
        if (readerGuideActive) { readerGuidePanelDialog = d; readerGuidePanelTarget = sheet; }
    }
    private void rebuildImport(boolean keepPosition, Runnable revert) {
        try {
        // Saves the position as a byte offset and word count before rebuilding, so it can be
        // restored afterwards.
        book.positionByte = currentOffset(false);
        book.positionWords = TxtLibrary.wordsAt(store, this, book, book.positionByte);
        long anchor = book.positionByte;
        // readSince = 0 stops reading-time counting while the rebuild runs. It resumes on either
        // outcome.
        rebuilding = true; readSince = 0; content.setText("正在重新排版…");
        TxtLibrary.Book task = book;
        worker.execute(() -> {
            try {
                TxtLibrary.rebuild(this, store, task, keepPosition);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the worker ran. In that case the
                    // result is dropped.
                    if (destroyed) return;
                    // Reloads the book because the rebuild may have changed its stored layout.
                    book = TxtLibrary.get(store, workId);
                    rebuilding = false;
                    loadAt(book.positionByte);
                    prefs.edit().putInt("chapter_rule_version_" + book.bookId, CHAPTER_RULE_VERSION).apply();
                    readSince = SystemClock.elapsedRealtime();
                    maybeWarnEncoding();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    revert.run();
                    rebuilding = false;
                    // On failure, returns to the offset captured before the rebuild.
                    loadAt(anchor);
                    readSince = SystemClock.elapsedRealtime();
                    showError(e);
                });
            }
        });
        } catch (Exception e) { revert.run(); showError(e); }
    }
    private void maybeWarnEncoding() {
        // The key includes both book and encoding, so the warning shows at most once per book per
        // encoding.
        String key = "encoding_warning_" + book.bookId + "_" + book.encoding;
        if (prefs.getBoolean(key, false)) return;
        try {
            if (!TxtLibrary.suspiciousEncoding(this, book)) return;
            // The flag is stored before showing the dialog, so it won't reappear even if the
            // dialog isn't dismissed normally.
            prefs.edit().putBoolean(key, true).apply();
            AlertDialog warning = readerAlert().setTitle("文字可能存在乱码")
                    .setMessage("检测到较多替换符或异常字符。请返回作品详情，使用原文件重新导入。")
                    .setPositiveButton("知道了", null).create();
            watchDialog(warning, null);
            warning.show();
        } catch (Exception e) { showError(e); }
    }
    private String flipModeLabel() {
        return !horizontalMode ? "上下滑动"
                : instantFlip ? "左右翻页 · 无动画" : "左右翻页";
    }
    private TextView settingRow(LinearLayout col, String title, String value, Runnable click) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleLabel = label(title, 15, true);
        row.addView(titleLabel, new LinearLayout.LayoutParams(0, dp(52), 1));
        titleLabel.setGravity(Gravity.CENTER_VERTICAL);
        TextView side = label(value, 13, false);
        side.setTextColor(accent);
        side.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(side, new LinearLayout.LayoutParams(-2, dp(52)));
        row.setOnClickListener(v -> click.run());
        col.addView(row);
        View line = new View(this);
        line.setBackgroundColor(ThemePalette.mix(background, ink, .9f));
        col.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        // Returns the value label so callers can update it after a toggle.
        return side;
    }
    private TextView settingFeatureRow(LinearLayout col, String title, String value,
            String featureId, Runnable click) {
        TextView side = settingRow(col, title, value, click);
        // Depends on settingRow's layout: child 0 is the title and the value label is last.
        LinearLayout row = (LinearLayout) side.getParent();
        // The title switches from weighted to wrap width so the icon can sit right next to it.
        row.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-2, dp(52)));
        boolean allowed = FeatureGate.allowed(this, featureId);
        FrameLayout icon = new FrameLayout(this);
        icon.setTag("membership-feature:" + featureId);
        icon.setFocusable(true);
        icon.setContentDescription("查看" + title + "权益，" + (allowed ? "当前可用" : "需要会员权益"));
        icon.addView(MembershipWidgets.icon(this, allowed ? "crown" : "lock", accent),
                new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
        icon.setOnClickListener(v -> Membership.describe(this, featureId));
        icon.setTooltipText("查看对应权益");
        // Inserting the icon at index 1 and a weighted spacer at index 2 keeps the icon beside the
        // title and pushes the value to the end.
        row.addView(icon, 1, new LinearLayout.LayoutParams(dp(40), dp(52)));
        row.addView(new View(this), 2, new LinearLayout.LayoutParams(0, 1, 1));
        return side;
    }

    private void showReaderSheet(Dialog dialog, String title, View body) {
        LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(10), dp(20), dp(16));
        GradientDrawable rounded = new GradientDrawable(); rounded.setColor(menuSurface()); rounded.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), 0, 0, 0, 0}); sheet.setBackground(rounded);
        LinearLayout heading = row(); heading.setGravity(Gravity.CENTER_VERTICAL); TextView header = label(title, 18, true); header.setGravity(Gravity.CENTER_VERTICAL); heading.addView(header, new LinearLayout.LayoutParams(0, dp(46), 1)); heading.addView(iconButton(6, "关闭", () -> dialog.dismiss()), new LinearLayout.LayoutParams(dp(44), dp(44))); sheet.addView(heading);
        // Sheets with an EditText go full-screen inside a scrollable body. A tap outside the sheet
        // dismisses it, and the sheet consumes its own taps so they don't dismiss it.
        boolean keyboard = containsInput(body); if (keyboard && !(body instanceof ScrollView)) { ScrollView scroll = new ScrollView(this); scroll.addView(body); body = scroll; } sheet.addView(body); FrameLayout container = keyboard ? new FrameLayout(this) : null;
        if (container != null) { container.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)); container.setOnClickListener(v -> dialog.dismiss()); sheet.setOnClickListener(v -> {}); dialog.setContentView(container); } else dialog.setContentView(sheet);
        // In keyboard mode the status bar takes the reader background and drops the
        // layout-fullscreen flags, so the resized window stays below it.
        watchDialog(dialog, null); dialog.show(); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setGravity(Gravity.BOTTOM); dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); dialog.getWindow().setStatusBarColor(keyboard ? background : Color.TRANSPARENT); if (Build.VERSION.SDK_INT >= 29) dialog.getWindow().setStatusBarContrastEnforced(false); dialog.getWindow().getDecorView().setSystemUiVisibility(keyboard ? systemBarFlags() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : systemBarFlags()); dialog.getWindow().setLayout(-1, keyboard ? -1 : -2); if (keyboard) PageTransitions.dialog(dialog.getWindow());
        // Keeps the scrolling body within the space left above the keyboard.
        if (keyboard) { dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); int bodyHeight = body.getLayoutParams().height; View keyboardBody = body; container.addOnLayoutChangeListener((parent, left, top, right, bottom, ol, ot, or, ob) -> { ScrollView scrollable = (ScrollView) keyboardBody; int desiredHeight = bodyHeight <= 0 ? scrollable.getChildAt(0).getMeasuredHeight() : bodyHeight; int chromeHeight = sheet.getMeasuredHeight() - keyboardBody.getMeasuredHeight(); int maxHeight = Math.max(dp(60), parent.getHeight() - chromeHeight - dp(12)); ViewGroup.LayoutParams params = keyboardBody.getLayoutParams(); int height = Math.min(desiredHeight, maxHeight); if (height > 0 && params.height != height) { params.height = height; keyboardBody.setLayoutParams(params); } }); }
    }
    /**
     * Searches the whole view tree depth-first and stops at the first EditText.
     */
    private boolean containsInput(View view) { if (view instanceof EditText) return true; if (!(view instanceof ViewGroup)) return false; ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) if (containsInput(group.getChildAt(i))) return true; return false; }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result is used only if the same user who opened the picker is still active.
        // photoThemeReady is cleared on every path.
        if (request == REQUEST_SCAN_PHOTO) { if (result == RESULT_OK && data != null && data.getData() != null && photoThemeReady != null && photoPickerOwner.equals(AccountState.activeUser(this))) {
            // The gate is checked again when the result arrives. The decoded preview is recycled
            // rather than cropped if the activity was destroyed or the active user changed during
            // decoding.
            if (!Membership.gate(this, "reading.photo_background")) { photoThemeReady = null; return; } Uri source = data.getData(); Consumer<String> ready = photoThemeReady; worker.execute(() -> { try { Bitmap preview = OcrImage.read(getContentResolver(), source).preview(); runOnUiThread(() -> { if (destroyed || !photoPickerOwner.equals(AccountState.activeUser(this))) { preview.recycle(); return; } cropPhotoBackground(preview, ready); }); } catch (Exception exception) { runOnUiThread(() -> showError(exception)); } }); } photoThemeReady = null; return; }
        if (request == REQUEST_EXPORT_TXT) {
            if (result == RESULT_OK && data != null && data.getData() != null) { Uri target = data.getData(); worker.execute(() -> {
                // The export copies the book's raw file bytes on the worker thread, off the UI
                // thread.
                try (InputStream in = Files.newInputStream(TxtLibrary.raw(this, book.bookId).toPath()); OutputStream out = getContentResolver().openOutputStream(target)) {
                    if (out == null) throw new Exception("无法创建目标文件"); byte[] buffer = new byte[64 * 1024]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    runOnUiThread(() -> Toast.makeText(this, "TXT 已导出", Toast.LENGTH_SHORT).show());
                } catch (Exception exception) { runOnUiThread(() -> showError(exception)); }
            }); }
            return;
        }
        if (request != REQUEST_IMPORT_FONT || result != RESULT_OK || data == null || data.getData() == null) return;
        if (!gateFontImport()) return;
        Uri uri = data.getData(); String name = "";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } catch (Exception ignored) {}
        // A failed or empty name lookup leaves a name with no font extension, so it is rejected
        // here.
        if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf|ttc)")) { Toast.makeText(this, "请选择 TTF、OTF 或 TTC 字体", Toast.LENGTH_LONG).show(); return; }
        File directory = new File(AppStorage.records(this), "fonts"); if (!directory.exists() && !directory.mkdirs()) { Toast.makeText(this, "无法保存字体", Toast.LENGTH_LONG).show(); return; }
        // Any path in the name is dropped and other characters become "_". Long names are cut to
        // 120 chars keeping the extension, e.g. a 130-char "….ttf" becomes 116 chars plus ".ttf".
        String safeName = new File(name.replace('\\', '/')).getName().replaceAll("[^\\p{L}\\p{N}._ -]", "_"); if (safeName.length() > 120) { String extension = safeName.substring(safeName.lastIndexOf('.')); safeName = safeName.substring(0, 120 - extension.length()) + extension; }
        // The font is written to a .tmp file and only moved over the target once complete, so a
        // failed copy never replaces a font already there.
        File target = new File(directory, safeName); File temp = new File(directory, safeName + ".tmp"); String displayName = safeName; worker.execute(() -> {
            try {
                if (!FeatureGate.allowed(this, "reading.font_import")) throw new IllegalStateException("导入字体适用于 Beta 和 Pro。");
                try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(temp)) {
                    if (in == null) throw new Exception("无法打开字体"); byte[] buffer = new byte[64 * 1024]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); out.flush();
                    // createFromFile rejects files that do not load as a font. Entitlement is
                    // checked again after the copy, and once more on the UI thread before the
                    // preference is saved.
                    Typeface.createFromFile(temp); if (!FeatureGate.allowed(this, "reading.font_import")) throw new IllegalStateException("导入字体适用于 Beta 和 Pro。");
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); runOnUiThread(() -> { if (!destroyed) { if (!gateFontImport()) return; prefs.edit().putString("reader_font", target.getAbsolutePath()).apply(); applyTheme(); Toast.makeText(this, "字体已导入：" + displayName, Toast.LENGTH_SHORT).show(); } });
                }
            } catch (Exception exception) { temp.delete(); runOnUiThread(() -> { if (!destroyed) showError(exception); }); }
        }); }
    private void setupSelection() { content.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { menu.removeItem(android.R.id.selectAll); menu.add(0, MENU_COPY, 0, "加入摘抄"); menu.add(0, MENU_LOOKUP, 1, "查询"); menu.add(0, MENU_EDIT_CHAPTER, 2, "编辑本章"); return true; }
        // Select-all is removed again each time the menu is prepared, not only when it is created.
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { menu.removeItem(android.R.id.selectAll); return true; }
        // While the reader guide is shown, these actions are consumed and do nothing.
        // Whitespace-only selections are ignored, and the quote keeps the untrimmed text as its
        // source.
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { if (readerGuideActive) return true; if (item.getItemId() != MENU_COPY && item.getItemId() != MENU_LOOKUP && item.getItemId() != MENU_EDIT_CHAPTER) return false; int start = Selection.getSelectionStart(content.getText()), end = Selection.getSelectionEnd(content.getText()); if (start >= 0 && end > start) { String raw = content.getText().subSequence(start, end).toString(), word = raw.trim(); if (!word.isEmpty()) { if (item.getItemId() == MENU_COPY) addQuote(word, raw, start); else if (item.getItemId() == MENU_LOOKUP) lookup(word); else editChapter(start); } } mode.finish(); return true; }
        @Override public void onDestroyActionMode(ActionMode mode) {}
    }); }
    private void editChapter(int selectedCharacter) {
        // The selection start is a char index into the displayed window, but positions are stored
        // as byte offsets in the UTF-8 file, so the prefix's UTF-8 length is added to windowStart.
        // For example, with windowStart 4096 and three CJK characters (3 bytes each) before the
        // selection, caret is 4105.
        long caret = windowStart + content.getText().subSequence(0, selectedCharacter).toString().getBytes(StandardCharsets.UTF_8).length;
        // With no chapter row, the edit starts at byte 0 and uses the title "正文".
        TxtLibrary.Chapter chapterRow = TxtLibrary.chapterAt(store, workId, caret); long start = chapterRow == null ? 0 : chapterRow.byteOffset; long end = TxtLibrary.chapterEnd(store, workId, start, this, book); String title = chapterRow == null ? "正文" : chapterDisplay(chapterRow.title);
        // The caret is clamped to the chapter's bytes and turned back into a char index by
        // decoding the byte prefix. For example, an offset of 6 bytes into two CJK characters
        // gives charCaret 2.
        try { String chapter = TxtLibrary.chapterText(this, book, start, end); byte[] bytes = chapter.getBytes(StandardCharsets.UTF_8); int byteCaret = (int) Math.max(0, Math.min(caret - start, bytes.length)); int charCaret = new String(bytes, 0, byteCaret, StandardCharsets.UTF_8).length();
            // Unchanged text only closes the sheet. Any chapter but the last gets a trailing
            // newline so the next heading still starts its own line. The position is saved before
            // the rewrite, and readSince 0 stops reading time while rebuilding. Success and
            // failure both reload the book from the store and reopen at the saved byte.
            LinearLayout panel = column(); panel.setPadding(dp(18), dp(8), dp(18), dp(12)); TextView note = label(book.documentUri.isEmpty() ? "只编辑本章 · 旧书正文仍在应用目录" : "只编辑本章 · 保存到所选 TXT 文件", 12, false); panel.addView(note); EditText editor = noteField(panel, "章节正文", chapter, true); editor.setMinLines(14); Dialog[] dialog = new Dialog[1]; dialog[0] = noteSheet(title, panel, 650, "保存本章", () -> { String replacement = editor.getText().toString(); if (replacement.equals(chapter)) { dialog[0].dismiss(); return; } String saved = end < book.fileSize && !replacement.endsWith("\n") ? replacement + "\n" : replacement; dialog[0].dismiss(); try { book.positionByte = currentOffset(false); book.positionWords = TxtLibrary.wordsAt(store, this, book, book.positionByte); rebuilding = true; readSince = 0; TxtLibrary.Book snapshot = book; worker.execute(() -> { try { TxtLibrary.replaceChapter(this, store, snapshot, start, end, saved); runOnUiThread(() -> { if (!destroyed) { book = TxtLibrary.get(store, workId); rebuilding = false; loadAt(book.positionByte); readSince = SystemClock.elapsedRealtime(); Toast.makeText(this, "本章已保存", Toast.LENGTH_SHORT).show(); } }); } catch (Exception error) { runOnUiThread(() -> { if (!destroyed) { rebuilding = false; book = TxtLibrary.get(store, workId); loadAt(book.positionByte); showError(error); } }); } }); } catch (Exception error) { rebuilding = false; showError(error); } }, null);
            int editorCaret = Math.min(charCaret, editor.length()); editor.setSelection(editorCaret); editor.post(() -> { Layout layout = editor.getLayout(); if (layout == null || !(panel.getParent() instanceof ScrollView)) return; ScrollView scroll = (ScrollView) panel.getParent(); int visibleCaret = Math.min(charCaret, editor.length()); int line = layout.getLineForOffset(visibleCaret); scroll.scrollTo(0, Math.max(0, editor.getTop() + layout.getLineTop(line) - dp(72))); });
        } catch (Exception exception) { showError(exception); }
    }
    /**
     * Uses the same window-plus-UTF-8 byte offset as editChapter, so a quote maps to the same
     * position and chapter.
     */
    private void addQuote(String selected, String sourceText, int selectedCharacter) { long byteOffset = windowStart + content.getText().subSequence(0, selectedCharacter).toString().getBytes(StandardCharsets.UTF_8).length; Store.Quote quote = new Store.Quote(); quote.workId = workId; quote.body = selected; quote.sourceByte = byteOffset; quote.sourceText = sourceText; TxtLibrary.Chapter chapter = TxtLibrary.chapterAt(store, workId, byteOffset); quote.chapter = chapter == null ? "" : chapter.title; quote.day = MainActivity.today(); showReaderQuoteEditor(quote); }
    /**
     * If the quote was deleted meanwhile, the marks are redrawn so a stale highlight is not left
     * behind.
     */
    private void editReaderQuote(long id) { for (Store.Quote quote : store.quotes(workId)) if (quote.id == id) { showReaderQuoteEditor(quote); return; } Toast.makeText(this, "这条摘抄已不存在", Toast.LENGTH_SHORT).show(); applyQuoteMarks(); }

    private void showReaderQuoteEditor(Store.Quote item) {
        Store.Work work = this.store.work(this.workId);
        LinearLayout form = column();
        form.setPadding(dp(4), 0, dp(4), dp(2));
        final EditText body = noteField(form, "摘抄内容", item.body, true);
        body.setMinLines(3);
        body.setGravity(Gravity.TOP);
        body.setHint("以 // 开头，可在书架列表展示为短句");
        LinearLayout meta = row();
        meta.setGravity(Gravity.TOP);
        LinearLayout chapterColumn = column();
        LinearLayout dateColumn = column();
        meta.addView(chapterColumn, new LinearLayout.LayoutParams(
            0,
            WRAP_CONTENT,
            1
        ));
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
            dp(142),
            WRAP_CONTENT
        );
        dateParams.leftMargin = dp(10);
        meta.addView(dateColumn, dateParams);
        form.addView(meta);
        final EditText chapter = noteField(chapterColumn, "章节／位置（可选）", item.chapter, false);
        chapter.setHint("章节／位置");
        final TextView day = noteDate(dateColumn, item.day);
        day.setTextSize(13);
        day.setSingleLine(true);
        day.setMinHeight(dp(48));
        day.setEllipsize(TextUtils.TruncateAt.END);
        final EditText comment = noteField(form, "我的想法（可选）", item.comment, true);
        // One-element holder, so the save lambda can dismiss the dialog that noteSheet has not yet
        // returned when the lambda is created.
        final Dialog[] sheets = new Dialog[1];
        sheets[0] = noteSheet(
        "《" + work.title + "》摘抄",
        form,
        430,
        "保存摘抄",
        () -> {
            String content = body.getText().toString().trim();
            if (content.isEmpty()) {
                body.setError("请填写摘抄内容");
                return;
            }
            // A body starting with // must still have slogan text after it, as read by
            // Store.sloganText; otherwise it is refused like an empty body.
            if (content.startsWith("//") && Store.sloganText(content).isEmpty()) {
                body.setError("请在 // 后填写短句");
                return;
            }
            item.body = content;
            item.chapter = chapter.getText().toString().trim();
            item.comment = comment.getText().toString().trim();
            // The date is stored exactly as the label shows it, without parsing.
            item.day = day.getText().toString();
            this.store.saveQuote(item);
            sheets[0].dismiss();
            applyQuoteMarks();
            Toast.makeText(this, "摘抄已保存", Toast.LENGTH_SHORT).show();
        },
        null,
        true
        );
    }
    private void lookup(String raw) {
        // Terms longer than 40 chars are cut to the first 40 before building URLs, the POST body
        // and the heading.
        final String term = raw.length() > 40 ? raw.substring(0, 40) : raw;
        final WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setBackgroundColor(background);
        web.setVisibility(View.INVISIBLE);
        final String defaultAgent = web.getSettings().getUserAgentString();
        final int[] source = {0};
        // Source indices follow LOOKUP_SOURCES order. lookupAddress, lookupScript, the user agent,
        // the POST branch and the browser button all switch on these same numbers.
        final Uri[] address = {lookupAddress(source[0], term)};
        Dialog sheet = new Dialog(this);
        LinearLayout root = column();
        root.setBackgroundColor(ThemePalette.mix(background, ink, 0.94f));
        root.setPadding(dp(12), dp(10), dp(12), dp(12));
        root.addView(label(term, 17, true));
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = row();
        tabsScroll.addView(tabs);
        final TextView[] labels =
        new TextView[LOOKUP_SOURCES.length];
        final View[] lines =
        new View[LOOKUP_SOURCES.length];
        for (int index = 0; index < LOOKUP_SOURCES.length; index++) {
            LinearLayout tab = column();
            TextView item = label(LOOKUP_SOURCES[index], 14, index == source[0]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(12), 0, dp(12), 0);
            item.setTextColor(index == source[0]
                ? ink
                : ThemePalette.mix(ink, background, 0.65f));
            tab.addView(item, new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dp(42)
            ));
            View indicator = new View(this);
            indicator.setBackgroundColor(index == source[0]
                ? accent
                : Color.TRANSPARENT);
            tab.addView(indicator, new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dp(2)
            ));
            tabs.addView(tab);
            labels[index] = item;
            lines[index] = indicator;
        };
        root.addView(tabsScroll, new LinearLayout.LayoutParams(
            MATCH_PARENT,
            dp(44)
        ));
        FrameLayout pane = new FrameLayout(this);
        pane.setBackgroundColor(background);
        pane.addView(web, new FrameLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        ));
        TextView status = label("正在查询…", 14, false);
        status.setGravity(Gravity.CENTER);
        pane.addView(status, new FrameLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        ));
        root.addView(pane, new LinearLayout.LayoutParams(
            MATCH_PARENT,
            0,
            1
        ));
        // Per-load state, reset by load. blocked means the main frame failed. formatted means the
        // page was restyled. meaning holds extracted text, filled only for source 0.
        final boolean[] blocked = {false};
        final boolean[] formatted = {false};
        final String[] meaning = {""};
        // Generation counter. Every callback captures its value at start and quits if a newer load
        // has begun, so a slow earlier page never overwrites the current tab.
        final int[] request = {0};
        final int[] attempts = {0};
        final Runnable[] style = new Runnable[1];
        style[0] = () -> {
            final int current = request[0];
            // Counts attempts within one load. With the first call plus three retries 450 ms
            // apart, the page gets about 1.35 s after onPageFinished to render its content.
            final int tries = ++attempts[0];
            web.evaluateJavascript(lookupScript(
                source[0],
                background,
                ink,
                accent
            ), output -> {
                // A false or null result, an exception in the page, or a missing node all produce
                // output other than "true" and lead to a retry.
                if (current != request[0] || !sheet.isShowing() || blocked[0]) {
                    return;
                };
                if ("true".equals(output)) {
                    formatted[0] = true;
                    status.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                    // Only the first source has a separate meaning extractor. Other sources leave
                    // meaning empty, so 加入积累 passes "".
                    if (source[0] == 0) {
                        web.evaluateJavascript(
                        haiciMeaningScript(),
                        text -> {
                            if (current == request[0] && sheet.isShowing()) {
                                meaning[0] = lookupTextResult(text);
                            }
                        });
                    };
                } else {
                    if (tries < 4) {
                        web.postDelayed(() -> {
                            if (current == request[0]) {
                                style[0].run();
                            }
                        }, 450);
                    } else {
                        status.setText("暂未提取到释义，可用浏览器打开");
                    }
                }
            });
        };
        Runnable load = () -> {
            // Bumping first invalidates pending style retries, meaning callbacks and the 8 s
            // timeout of the previous load.
            request[0]++;
            address[0] = lookupAddress(source[0], term);
            blocked[0] = false;
            formatted[0] = false;
            attempts[0] = 0;
            web.setVisibility(View.INVISIBLE);
            status.setText("正在查询…");
            status.setVisibility(View.VISIBLE);
            web.stopLoading();
            // The desktop agent is used only for source 3. Every other source gets the WebView's
            // own agent back, so switching tabs does not keep it.
            web.getSettings().setUserAgentString(source[0] == 3
                ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/113.0.0.0 Safari/537.36"
                : defaultAgent);
            // Source 2 posts the term as a form body to a fixed address instead of putting it in
            // the URL.
            if (source[0] == 2) {
                web.postUrl(
                address[0].toString(),
                ("inputtext=" + Uri.encode(term) + "&type=AUTO")
                .getBytes(StandardCharsets.UTF_8)
                );
            } else {
                web.loadUrl(address[0].toString());
            };
            final int current = request[0];
            // After 8 s the message changes only if this load is current and nothing has hidden
            // the status, meaning no result and no error.
            web.postDelayed(() -> {
                if (sheet.isShowing() && current == request[0]
                    && status.getVisibility() == View.VISIBLE) {
                    status.setText("暂未获取到结果，可用浏览器打开");
                };
            }, 8000);
        };
        for (
        int number = 0;
        number < LOOKUP_SOURCES.length;
        number++
        ) {
            final int option = number;
            // Relies on tabs holding exactly one child per source, in the order the loop above
            // added them.
            tabs.getChildAt(number).setOnClickListener(view -> {
                if (source[0] == option) return;
                source[0] = option;
                for (
                int index = 0;
                index < labels.length;
                index++
                ) {
                    labels[index].setTextColor(index == option
                        ? ink
                        : ThemePalette.mix(ink, background, 0.65f));
                    labels[index].setTypeface(null, index == option
                        ? Typeface.BOLD
                        : Typeface.NORMAL);
                    lines[index].setBackgroundColor(index == option
                        ? accent
                        : Color.TRANSPARENT);
                };
                // Scrolls so the tapped tab sits 12 dp from the left edge.
                tabsScroll.smoothScrollTo(view.getLeft() - dp(12), 0);
                load.run();
            });
        };
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(
            WebView view,
            String url
            ) {
                // Pages finishing on another host, such as redirects or sub-navigations, are not
                // styled. Only the host of the current address triggers extraction.
                if (address[0].getHost()
                .equalsIgnoreCase(Uri.parse(url).getHost())
                && !blocked[0]
                && !formatted[0]) {
                    style[0].run();
                };
            }

            @Override
            public boolean shouldOverrideUrlLoading(
            WebView view,
            WebResourceRequest request
            ) {
                // Before formatting, the site may redirect freely. After the page is replaced, a
                // main-frame tap leaves the sheet: http and https links go to an external app, and
                // every other scheme is swallowed.
                if (formatted[0] && request.isForMainFrame()) {
                    Uri target = request.getUrl();
                    String scheme = target.getScheme();
                    if ("https".equals(scheme) || "http".equals(scheme)) {
                        try {
                            startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            target
                            ));
                        } catch (
                        Exception error
                        ) {
                            showError(error);
                        };
                    };
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error
            ) {
                // Only main-frame failures on the lookup host count. Failed subresources or
                // third-party frames do not stop the retry logic.
                if (request.isForMainFrame()
                && address[0].getHost().equalsIgnoreCase(
                request.getUrl().getHost()
                )) {
                    blocked[0] = true;
                    status.setText("查询失败，请检查网络或用浏览器打开");
                    status.setVisibility(View.VISIBLE);
                };
            }
        });
        LinearLayout actions = row();
        actions.addView(button("关闭", sheet::dismiss), new LinearLayout.LayoutParams(
            0,
            dp(50),
            1
        ));
        actions.addView(button("浏览器打开", () -> {
            try {
                // Source 1 opens the full dict.cn page rather than the mini endpoint. Source 2
                // opens a GET result page because the POST cannot be handed to a browser. Other
                // sources reopen the lookup address.
                Uri target = source[0] == 1
                ? Uri.parse("https://dict.cn/" + Uri.encode(term))
                : source[0] == 2
                ? Uri.parse(
                "https://www.youdao.com/result?word=" +
                Uri.encode(term) + "&lang=en"
                )
                : address[0];
                startActivity(new Intent(Intent.ACTION_VIEW, target));
                sheet.dismiss();
            } catch (
            Exception error
            ) {
                showError(error);
            };
        }), new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(button("加入积累", () -> {
            sheet.dismiss();
            addAccumulation(term, meaning[0]);
        }), new LinearLayout.LayoutParams(0, dp(50), 1));
        root.addView(actions);
        sheet.setContentView(root);
        watchDialog(sheet, web::destroy);
        sheet.show();
        // Size is applied after show so it takes effect on the created window. For example, a 2400
        // px tall screen gives 1872 px.
        sheet.getWindow().setLayout(
        MATCH_PARENT,
        (int)
        (getResources().getDisplayMetrics().heightPixels * .78f)
        );
        load.run();
    }

    // Builds a script that extracts the result of the given source, restyles the page
    // with the reader's colours and evaluates to true once content was found.
    private static String lookupScript(
    int source,
    int background,
    int ink,
    int accent
    ) {
        // Each branch must define root or return false. Sources 2 and 4 build a detached root from
        // extracted text instead of selecting page markup.
        String selector = source == 0
        ? "var root=document.querySelector('#cy');"
        : source == 1
        ? "var root=document.body;"
        : source == 2
        ? "var input=document.querySelector('#inputText')," +
        "output=document.querySelector('#translateResult');" +
        "if(!output||!output.textContent.trim())return false;" +
        "var root=document.createElement('div'),heading=" +
        "document.createElement('h3'),translation=" +
        "document.createElement('p');" +
        "heading.textContent=input?(input.value||" +
        "input.textContent):'';translation.textContent=" +
        "output.textContent;root.appendChild(heading);" +
        "root.appendChild(translation);"
        : source == 3
        ? "var root=document.querySelector('.search-page');"
        : "var page=document.querySelector('#app')||" +
        "document.querySelector('main');if(!page)return false;" +
        "var lines=(page.innerText||'').split(/\\n+/).map(" +
        "function(line){return line.replace(/\\s+/g,' ')" +
        ".trim()}).filter(Boolean);" +
        "var start=lines.lastIndexOf('基本释义');" +
        "if(start<0||lines.length-start<4)return false;" +
        "var end=lines.indexOf('大家还在搜',start);" +
        "if(end<0)end=lines.length;" +
        "var root=document.createElement('div');var pinyin=" +
        "lines.slice(0,start).filter(function(line){return " +
        "/^[a-züāáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜńňḿ ]+$/i" +
        ".test(line)}).pop();" +
        "if(pinyin){var sound=document.createElement('p');" +
        "sound.textContent=pinyin;root.appendChild(sound)}" +
        "for(var i=start;i<end;i++){var line=lines[i];if(line===" +
        "'来自网友贡献并经过权威书籍校验')continue;" +
        "if(/^\\d+[.、]$/.test(line)&&i+1<end)line+=' '+lines[++i];" +
        "var section=line==='基本释义'||line==='详细释义'||" +
        "line==='拓展信息';var item=document.createElement(" +
        "section?'h3':'p');item.textContent=line;" +
        "root.appendChild(item)}";
        // The alpha byte is masked off for CSS. For example, 0xFF1A2B3C becomes #1A2B3C.
        String css =
        "html,body{background:" +
        String.format(Locale.US, "#%06X", background & 0x00ffffff) +
        ";color:" + String.format(Locale.US, "#%06X", ink & 0x00ffffff) +
        ";margin:0;overflow-x:hidden;}body{padding:16px;font:16px/1.6 sans-serif;overflow-wrap:anywhere;}*{box-sizing:border-box;max-width:100%!important;float:none!important;position:static!important;background:transparent!important;color:inherit!important;}ul{padding:0;margin:7px 0;list-style:none;}li{margin:5px 0;}p{margin:5px 0;}h1,h2,h3{font-size:18px;margin:12px 0 7px;}a,em,.zh_title{color:" +
        String.format(Locale.US, "#%06X", accent & 0x00ffffff) +
        "!important;}a{text-decoration:none;}em{font-style:normal;}";
        // root is cloned before head and body are overwritten, since replacing body would discard
        // it. On the copy, hidden nodes, media and chrome are dropped, along with inline styles,
        // sizes and on* handler attributes. The script returns true only if visible text remains.
        return "(function(){try{" + selector
        + "if(!root||!root.textContent.trim())return false;" +
        "var copy=root.cloneNode(true);copy.querySelectorAll(" +
        "'[hidden],[style*=\"display:none\"],[style*=\"display: none\"]')" +
        ".forEach(function(e){e.remove()});copy.querySelectorAll(" +
        "'script,style,iframe,img,object,form,button,header,nav,footer,aside" +
        (source == 0 ? ",.title,.seach-right,#page-share" : "") +
        "').forEach(function(e){e.remove()});" +
        "copy.querySelectorAll('*').forEach(function(e){Array.from(" +
        "e.attributes).forEach(function(a){if(a.name==='style'||" +
        "a.name==='width'||a.name==='height'||a.name.indexOf('on')===0)" +
        "e.removeAttribute(a.name)})});" +
        "document.head.innerHTML='<meta name=\"viewport\" content=" +
        "\"width=device-width,initial-scale=1\"><style>" + css +
        "</style>';document.body.innerHTML=copy.innerHTML;" +
        "return !!document.body.innerText.trim();}catch(e){" +
        "return false}})()";
    }

    /**
     * Tries three layouts in order: a 释义 heading's list, numbered .h_title headings, then visible
     * .L-L1 groups with their examples removed. Lines are joined by newlines, and an empty string
     * is returned when nothing matches.
     */
    private static String haiciMeaningScript() {
        return "(function(){var root=document.querySelector('#ly');" +
        "if(!root)return '';var headings=Array.from(root" +
        ".querySelectorAll('.h_title'));var meaning=headings.find(" +
        "function(item){return item.textContent.trim()==='释义'});" +
        "if(meaning){var lines=Array.from(meaning.parentElement" +
        ".querySelectorAll('ul li p span'));if(!lines.length)" +
        "lines=Array.from(meaning.parentElement" +
        ".querySelectorAll('ul li p,ul li'));return lines" +
        ".map(function(line){return (line.innerText||line" +
        ".textContent).replace(/\\s+/g,' ').trim()})" +
        ".filter(Boolean).join('\\n')}" +
        "var senses=headings.filter(function(item){return /^\\s*" +
        "\\d+[.、]/.test(item.textContent)});if(senses.length)" +
        "return senses.map(function(item){return item" +
        ".textContent.replace(/\\s+/g,' ').trim()}).join('\\n');" +
        "return Array.from(root.querySelectorAll('.L-L1'))" +
        ".filter(function(group){return getComputedStyle(group)" +
        ".display!=='none'}).map(function(group){var label=" +
        "group.querySelector('li > em'),items=Array.from(group" +
        ".querySelectorAll('li > p span'));var meanings=items" +
        ".map(function(item){var copy=item.cloneNode(true);" +
        "copy.querySelectorAll('.hz_sy').forEach(function(example)" +
        "{example.remove()});return copy.textContent.replace(" +
        "/\\s+/g,' ').trim()}).filter(Boolean);return (label?" +
        "label.textContent.replace(/\\s+/g,' ').trim()+' ':'')+" +
        "meanings.join('；')}).filter(Boolean).join('\\n')})()";
    }

    private static String lookupTextResult(String raw) {
        try {
            // evaluateJavascript reports results as JSON, so a string comes back quoted and
            // escaped. Decoding restores it. null, numbers and parse failures become "".
            Object value = new JSONTokener(raw).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (
        Exception error
        ) {
            return "";
        }
    }

    private static Uri lookupAddress(
    int source,
    String text
    ) {
        // Every source except 2 carries the encoded term in the URL. Source 2's address is fixed,
        // and the term travels in the POST body.
        String query = Uri.encode(text);
        return source == 0
        ? Uri.parse("https://hanyu.dict.cn/" + query)
        : source == 1
        ? Uri.parse("https://apii.dict.cn/mini.php?q=" + query)
        : source == 2
        ? Uri.parse("https://m.youdao.com/translate")
        : source == 3
        ? Uri.parse("https://search.bilibili.com/all?keyword=" + query)
        : Uri.parse("https://hanyu.baidu.com/s?wd=" + query);
    }

    private void addAccumulation(String fallback, String meaning) {
        Store.Work work = store.work(workId);
        LinearLayout form = column();
        form.setPadding(dp(4), 0, dp(4), dp(2));
        EditText word = noteField(form, "字词", fallback, false);
        LinearLayout meaningRow = row();
        meaningRow.setGravity(Gravity.CENTER_VERTICAL);
        meaningRow.addView(label("释义", 12, true), new LinearLayout.LayoutParams(0, dp(44), 1));
        TextView copyMeaning = button("复制海词释义", () -> {});
        meaningRow.addView(copyMeaning);
        form.addView(meaningRow);
        EditText meaningInput = noteInput(form, "释义", "", true);

        String[] cachedMeaning = {meaning};
        String[] cachedWord = {fallback};
        WebView[] lookup = {null};
        Runnable fillMeaning = () -> {
            meaningInput.setText(cachedMeaning[0]);
            meaningInput.setSelection(meaningInput.length());
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("海词释义", cachedMeaning[0]));
            Toast.makeText(this, "已填入并复制海词释义", Toast.LENGTH_SHORT).show();
        };
        copyMeaning.setOnClickListener(new AccumulationClickListener(this, word, cachedWord, cachedMeaning, fillMeaning, copyMeaning, lookup, form));
        Dialog[] sheet = {null};
        sheet[0] = noteSheet("《" + work.title + "》积累", form, 230, "保存积累", () -> {
            String text = word.getText().toString().trim();
            if (text.isEmpty()) {
                word.setError("请填写字词");
                return;
            }
            Store.Quote quote = new Store.Quote();
            quote.workId = workId;
            quote.kind = "accumulation";
            quote.body = text;
            quote.comment = meaningInput.getText().toString().trim();
            quote.day = MainActivity.today();
            store.saveQuote(quote);
            sheet[0].dismiss();
            Toast.makeText(this, "积累已保存", Toast.LENGTH_SHORT).show();
        }, () -> {
            WebView requester = lookup[0];
            if (requester != null) {
                form.removeView(requester);
                requester.destroy();
                lookup[0] = null;
            }
        }, true);
    }

    /** Fills in the word's Haici meaning, loading it in a hidden WebView unless it is cached. */
    void fetchHaiciMeaning(EditText word, String[] cachedWord, String[] cachedMeaning, Runnable fillMeaning,
            TextView copyMeaning, WebView[] lookup, LinearLayout form, View v) {
        String term = word.getText().toString().trim();
        if (term.isEmpty()) {
            word.setError("请填写字词");
            return;
        }
        if (!term.equals(cachedWord[0])) cachedMeaning[0] = "";
        if (!cachedMeaning[0].isEmpty()) {
            fillMeaning.run();
            return;
        }
        copyMeaning.setText("获取中…");
        copyMeaning.setEnabled(false);
        WebView requester = new WebView(this);
        requester.setVisibility(View.INVISIBLE);
        requester.getSettings().setJavaScriptEnabled(true);
        lookup[0] = requester;
        form.addView(requester, new LinearLayout.LayoutParams(dp(1), dp(1)));
        Consumer<String> finish = result -> {
            if (lookup[0] != requester) return;
            lookup[0] = null;
            form.removeView(requester);
            requester.destroy();
            copyMeaning.setText("复制海词释义");
            copyMeaning.setEnabled(true);
            if (result.isEmpty()) {
                Toast.makeText(this, "暂未获取到海词释义", Toast.LENGTH_SHORT).show();
            } else if (term.equals(word.getText().toString().trim())) {
                cachedMeaning[0] = result;
                cachedWord[0] = term;
                fillMeaning.run();
            }
        };
        requester.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(haiciMeaningScript(),
                        payload -> finish.accept(lookupTextResult(payload)));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) finish.accept("");
            }
        });
        requester.loadUrl(lookupAddress(0, term).toString());
        requester.postDelayed(() -> finish.accept(""), 8000);
    }

    private EditText noteField(LinearLayout host, String label, String value, boolean multi) {
        host.addView(label(label, 12, true));
        return noteInput(host, label, value, multi);
    }

    private EditText noteInput(LinearLayout host, String hint, String value, boolean multi) {
        EditText edit = new EditText(this);
        edit.setText(value);
        edit.setHint(hint);
        edit.setTextColor(ink);
        edit.setHintTextColor(ThemePalette.mix(ink, background, 0.55f));
        edit.setTextSize(15);
        edit.setSingleLine(!multi);
        if (multi) edit.setMinLines(2);
        edit.setPadding(dp(12), dp(7), dp(12), dp(7));
        edit.setMinHeight(dp(48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.94f));
        shape.setCornerRadius(dp(10));
        edit.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        params.bottomMargin = dp(8);
        host.addView(edit, params);
        return edit;
    }

    private TextView noteDate(LinearLayout host, String value) {
        host.addView(label("日期", 12, true));
        TextView date = label(value, 15, false);
        date.setGravity(Gravity.CENTER_VERTICAL);
        date.setTag("reader-note-date");
        date.setPadding(dp(12), 0, dp(12), 0);
        date.setMinHeight(dp(48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.94f));
        shape.setCornerRadius(dp(10));
        date.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        host.addView(date, params);
        date.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            String[] parts = date.getText().toString().split("-");
            if (parts.length == 3) {
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]));
            }
            new DatePickerDialog(this, (picker, year, month, day) -> date.setText(String.format(
                    Locale.US, "%04d-%02d-%02d", year, month + 1, day)), calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        return date;
    }

    private Dialog noteSheet(String title, LinearLayout content, int defaultHeight, String action,
            Runnable save, Runnable finish) {
        return noteSheet(title, content, defaultHeight, action, save, finish, false);
    }

    private Dialog noteSheet(String title, LinearLayout content, int defaultHeight, String action,
            Runnable save, Runnable finish, boolean fitContent) {
        Dialog dialog = new Dialog(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        LinearLayout panel = new LinearLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (fitContent && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int chromeHeight = getMeasuredHeight() - scroll.getMeasuredHeight();
                    scroll.getLayoutParams().height = Math.min(scroll.getMeasuredHeight(),
                            Math.max(dp(60),
                                    MeasureSpec.getSize(heightMeasureSpec) - chromeHeight - dp(12)));
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(20));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.97f));
        shape.setCornerRadii(new float[]{dp(24), dp(24), dp(24), dp(24), 0, 0, 0, 0});
        panel.setBackground(shape);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(title, fitContent ? 17 : 19, true);
        heading.setMaxLines(fitContent ? 1 : 2);
        if (fitContent) heading.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        if (!fitContent) head.addView(button("关闭", dialog::dismiss));
        panel.addView(head);
        int maxContent = getResources().getDisplayMetrics().heightPixels;
        int contentHeight = fitContent
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : Math.min(dp(defaultHeight), Math.max(dp(160), maxContent - dp(220)));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, contentHeight));
        TextView primary = label(action, 15, true);
        primary.setGravity(Gravity.CENTER);
        primary.setTextColor(ThemePalette.onColor(accent, ink));
        primary.setMinHeight(dp(48));
        GradientDrawable primaryShape = new GradientDrawable();
        primaryShape.setColor(accent);
        primaryShape.setCornerRadius(dp(12));
        primary.setBackground(primaryShape);
        primary.setOnClickListener(v -> save.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(18);
        panel.addView(primary, params);
        FrameLayout root = new FrameLayout(this);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        String[] initialState = {noteSignature(content)};
        Runnable requestClose = new NoteSheetRunnable(this, fitContent, initialState[0], content, dialog, save);
        root.setOnClickListener(v -> requestClose.run());
        panel.setOnClickListener(v -> {});
        if (fitContent) {
            // 返回键抬起时与点空白一样，先检查未保存的修改
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) requestClose.run();
                return true;
            });
        }
        dialog.setContentView(root);
        watchDialog(dialog, finish);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(-1, -1);
            PageTransitions.dialog(dialog.getWindow());
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    systemBarFlags() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            dialog.getWindow().setStatusBarColor(background);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int baseHeight = scroll.getLayoutParams().height;
            if (!fitContent) root.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                int rootHeight = v.getHeight();
                int required = panel.getMeasuredHeight() - scroll.getMeasuredHeight();
                int keepVisible = dp(60);
                int height = Math.min(baseHeight, Math.max(keepVisible,
                        rootHeight - required - dp(12)));
                ViewGroup.LayoutParams parameters = scroll.getLayoutParams();
                if (parameters.height == height) return;
                parameters.height = height;
                scroll.setLayoutParams(parameters);
            });
        }
        return dialog;
    }

    /** Closes the note sheet, asking first when a fitted sheet holds unsaved changes. */
    void requestNoteSheetClose(boolean fitContent, String initialState, LinearLayout content, Dialog dialog,
            Runnable save) {
        if (fitContent && !initialState.equals(noteSignature(content))) {
            AlertDialog confirmation = readerAlert().setTitle("保存修改？")
                    .setMessage("当前填写的内容尚未保存。")
                    .setNegativeButton("不保存", (choice, which) -> dialog.dismiss())
                    .setNeutralButton("继续编辑", null)
                    .setPositiveButton("保存", (choice, which) -> save.run())
                    .create();
            watchDialog(confirmation, null);
            confirmation.show();
            return;
        }
        dialog.dismiss();
    }

    private String noteSignature(View view) {
        StringBuilder result = new StringBuilder();
        // 收集输入框与日期的当前值，用于判断是否有未保存的修改
        if (view instanceof EditText || "reader-note-date".equals(view.getTag())) {
            result.append(((TextView) view).getText()).append('\u0000');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                result.append(noteSignature(((ViewGroup) view).getChildAt(index)));
            }
        }
        return result.toString();
    }

    private void showPanel(int idx) {
        Dialog dialog = new Dialog(this);
        LinearLayout root = column();
        root.setPadding(0, dp(18), 0, 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, .94f));
        shape.setCornerRadii(new float[]{dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
        root.setBackground(shape);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), 0, dp(16), 0);
        TextView title = label("", 19, true);
        head.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(head);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout body = column();
        body.setPadding(0, 0, 0, 0);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, panelHeight(idx)));
        LinearLayout nav = row();
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(dp(5), dp(2), dp(5), dp(2));
        Runnable refresh = () -> {
            shape.setColor(ThemePalette.mix(background, ink, .94f));
            title.setTextColor(ink);
            for (int index = 0; index < nav.getChildCount(); index++) nav.getChildAt(index).invalidate();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(background);
                dialog.getWindow().getDecorView().setSystemUiVisibility(systemBarFlags());
            }
        };
        FrameLayout photo = new FrameLayout(this);
        photo.addView(iconButton(7, "从图库新建阅读背景（Pro）",
                () -> choosePhotoBackground(body, refresh, dialog)),
                new FrameLayout.LayoutParams(dp(48), dp(48)));
        View badge = MembershipWidgets.icon(this,
                FeatureGate.allowed(this, "reading.photo_background") ? "crown" : "lock", accent);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.END | Gravity.TOP);
        badgeParams.topMargin = dp(2);
        photo.addView(badge, badgeParams);
        badge.setContentDescription("查看阅读器自定义图片背景权益");
        badge.setOnClickListener(v -> Membership.describe(this, "reading.photo_background"));
        head.addView(photo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title.setTag(photo);
        String[] names = {"目录", "进度", "主题"};
        int[] icons = {3, 4, 5};
        for (int index = 0; index < names.length; index++) {
            nav.addView(iconButton(icons[index], names[index],
                    new PanelRunnable(this, index, title, body, scroll, dialog, refresh)),
                    new LinearLayout.LayoutParams(0, dp(52), 1));
        }
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(56)));
        if (readerGuideActive) {
            FrameLayout positioner = new FrameLayout(this);
            positioner.addView(root, new FrameLayout.LayoutParams(
                    -1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            dialog.setContentView(positioner);
        } else {
            dialog.setContentView(root);
        }
        watchDialog(dialog, null);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(-1, readerGuideActive
                ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT);
        fillPanel(idx, title, body, scroll, dialog, refresh);
        if (readerGuideActive) {
            readerGuidePanelDialog = dialog;
            readerGuidePanelTarget = root;
            if (idx == 2 && body.getChildCount() > 1
                    && body.getChildAt(1) instanceof LinearLayout) {
                LinearLayout palette = (LinearLayout) body.getChildAt(1);
                readerGuidePanelGestureTarget = palette.getChildAt(
                        Math.min(2, palette.getChildCount() - 1));
            } else if (idx == 1) {
                readerGuidePanelGestureTarget = root;
            } else {
                readerGuidePanelGestureTarget = body.getChildCount() > 2
                        ? body.getChildAt(2)
                        : scroll;
            }
        }
    }

    void fillPanel(int index, TextView title, LinearLayout page,
                           ScrollView scroll, Dialog dialog, Runnable panelTap) {
        title.setText(PANEL[index]);
        // A view stored in the title's tag is visible only on the themes panel.
        if (title.getTag() instanceof View) {
            ((View) title.getTag()).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        }
        page.removeAllViews();
        scroll.scrollTo(0, 0);
        page.setPadding(0, index == 2 ? 0 : dp(8), 0, index == 2 ? 0 : dp(12));
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        scrollParams.height = panelHeight(index);
        scroll.setLayoutParams(scrollParams);
        if (index == 0) fillChapters(page, scroll, dialog);
        else if (index == 1) fillReading(page, dialog);
        else fillThemes(page, panelTap, dialog);
    }

    private int panelHeight(int index) {
        // The chapters panel takes the smaller of 510dp and 62% of screen height, and the other
        // panels take the smaller of 290dp and 40%. For example, a 2000px-tall screen at 3x
        // density gives min(1530, 1240) = 1240px for chapters.
        return index == 0 ? Math.min(dp(510), (int) (getResources().getDisplayMetrics().heightPixels * .62f))
                : Math.min(dp(290), (int) (getResources().getDisplayMetrics().heightPixels * .40f));
    }

    private void fillChapters(LinearLayout page, ScrollView scroll, Dialog dialog) {
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        TextView add = button("＋ 在当前位置添加目录项",
                () -> promptTocTitle(null, currentOffset(false), page, scroll, dialog));
        add.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        page.addView(add);
        TextView hint = label("长按章节可编辑/删除分章，不影响原文", 12, false);
        hint.setTextColor(accent);
        page.addView(hint);
        if (chapters.isEmpty()) {
            page.addView(label("没有识别到章节，可继续按页阅读。", 14, false));
            return;
        }
        // Group by volume headings when present, otherwise in runs of 20 counted chapters.
        List<List<TxtLibrary.Chapter>> groups = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        boolean structuredVolumes = false;
        for (TxtLibrary.Chapter chapter : chapters) {
            if (TxtLibrary.isVolumeTitle(chapter.title)) {
                structuredVolumes = true;
                break;
            }
        }
        if (structuredVolumes) {
            boolean frontMatterGroup = false;
            boolean backMatterGroup = false;
            List<TxtLibrary.Chapter> defaultGroup = null;
            for (TxtLibrary.Chapter chapter : chapters) {
                boolean volume = TxtLibrary.isVolumeTitle(chapter.title);
                // The first chapter always opens a group. It is labelled after the chapter when
                // that chapter is a volume, otherwise "卷首".
                if (defaultGroup == null) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add(volume ? chapterDisplay(chapter.title) : "卷首");
                    frontMatterGroup = volume;
                } else if (volume) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add(chapterDisplay(chapter.title));
                    frontMatterGroup = true;
                    backMatterGroup = false;
                } else if (frontMatterGroup && !backMatterGroup
                        && TxtLibrary.isBackMatterTitle(chapter.title)) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add("卷末");
                    backMatterGroup = true;
                }
                defaultGroup.add(chapter);
            }
        } else {
            List<TxtLibrary.Chapter> group = null;
            int countInGroup = 0;
            int firstOrdinal;
            int lastOrdinal = 0;
            for (TxtLibrary.Chapter chapter : chapters) {
                boolean countedChapter = TxtLibrary.isCountedChapterTitle(chapter.title);
                // A new group starts only at a counted chapter once 20 are already grouped, so
                // uncounted titles after the 20th stay in the earlier group.
                if (group == null || (countedChapter && countInGroup == 20)) {
                    group = new ArrayList<>();
                    groups.add(group);
                    labels.add("");
                    countInGroup = 0;
                }
                group.add(chapter);
                if (countedChapter) {
                    countInGroup++;
                    lastOrdinal++;
                }
                // The label is rewritten on every chapter, so each group keeps the range it has
                // when its last chapter is added. For example, lastOrdinal 40 and countInGroup 20
                // give "第 21—40 章". A group with no counted chapters yet is labelled "前言等章节".
                firstOrdinal = lastOrdinal - countInGroup + 1;
                labels.set(labels.size() - 1, countInGroup == 0 ? "前言等章节"
                        : "第 " + firstOrdinal + "—" + lastOrdinal + " 章");
            }
        }
        TxtLibrary.Chapter current = TxtLibrary.chapterAt(store, workId, currentOffset(false));
        // A one-element array so the posted lambda can read the header chosen inside the loop.
        View[] active = new View[1];
        for (int i = 0; i < groups.size(); i++) {
            List<TxtLibrary.Chapter> group = groups.get(i);
            LinearLayout container = column();
            // Expand the group whose index range holds the current chapter, or the first group
            // when no current chapter is found. This relies on each group holding chapters in
            // index order.
            boolean open = current == null
                    ? i == 0
                    : current.index >= group.get(0).index && current.index <= group.get(group.size() - 1).index;
            String base = labels.get(i) + "  ·  " + TxtLibrary.countChapters(group) + " 章";
            final TextView header = button((open ? "⌄  " : "›  ") + base, () -> {});
            header.setOnClickListener(v -> {
                boolean expand = container.getVisibility() != View.VISIBLE;
                container.setVisibility(expand ? View.VISIBLE : View.GONE);
                header.setText((expand ? "⌄  " : "›  ") + base);
                if (expand) {
                    // Posted so the container has been laid out before its top and height are
                    // read. It scrolls down just far enough to show up to 144dp of the opened
                    // group, and never scrolls up.
                    scroll.post(() -> {
                        int bottom = container.getTop() + Math.min(container.getHeight(), dp(144))
                                - scroll.getHeight() + dp(16);
                        if (bottom > scroll.getScrollY()) scroll.smoothScrollTo(0, bottom);
                    });
                }
            });
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            header.setPadding(dp(12), 0, dp(12), 0);
            header.setSingleLine(true);
            header.setEllipsize(TextUtils.TruncateAt.END);
            // A volume heading has no row of its own, so its header takes the long press for
            // editing it.
            if (TxtLibrary.isVolumeTitle(group.get(0).title)) {
                header.setOnLongClickListener(new ChapterListLongClickListener(this, group, page, scroll, dialog));
            }
            page.addView(header, new LinearLayout.LayoutParams(-1, dp(46)));
            if (open) active[0] = header;
            container.setVisibility(open ? View.VISIBLE : View.GONE);
            for (TxtLibrary.Chapter chapter : group) {
                if (TxtLibrary.isVolumeTitle(chapter.title)) continue;
                // Chapter indices are 1-based, so get(chapter.index) is the following chapter.
                // Words are cumulative starting counts, so a chapter's length is the next
                // chapter's start minus its own, or the book total for the last chapter. For
                // example, starts of 1200 and 4500 give "3300 字". Negative lengths show as 0.
                int end = chapter.index < chapters.size()
                        ? chapters.get(chapter.index).words
                        : book.totalWords;
                int words = Math.max(0, end - chapter.words);
                LinearLayout row = row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = button(chapterDisplay(chapter.title), () -> {
                    dialog.dismiss();
                    jumpTo(chapter.byteOffset);
                });
                title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                title.setPadding(dp(28), 0, dp(12), 0);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextColor(current != null && chapter.index == current.index
                        ? accent : ink);
                title.setTypeface(null, current != null && chapter.index == current.index
                        ? Typeface.BOLD : Typeface.NORMAL);
                title.setOnLongClickListener(v -> {
                    editTocChapter(chapter, page, scroll, dialog);
                    return true;
                });
                row.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
                TextView count = label(words + " 字", 12, false);
                count.setTextColor(accent);
                count.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                count.setOnClickListener(v -> {
                    dialog.dismiss();
                    jumpTo(chapter.byteOffset);
                });
                count.setOnLongClickListener(new ChapterLongClickListener(this, chapter, page, scroll, dialog));
                row.addView(count, new LinearLayout.LayoutParams(dp(78), dp(48)));
                container.addView(row);
            }
            page.addView(container);
        }
        // Posted so the active header's position is known before scrolling it near the top, with
        // an 8dp gap.
        scroll.post(() -> {
            if (active[0] != null) {
                scroll.scrollTo(0, Math.max(0, active[0].getTop() - dp(8)));
            }
        });
    }

    void editTocChapter(TxtLibrary.Chapter chapter, LinearLayout page,
                                ScrollView scroll, Dialog dialog) {
        AlertDialog menu = readerAlert()
                .setTitle(chapterDisplay(chapter.title))
                .setItems(new String[]{"修改名称", "从目录移除"}, (d, which) -> {
                    if (which == 0) {
                        promptTocTitle(chapter, chapter.byteOffset, page, scroll, dialog);
                    } else {
                        AlertDialog confirm = readerAlert()
                                .setTitle("从目录移除？")
                                .setMessage("只移除目录项，正文不会删除。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("移除", (confirmDialog, value) -> {
                                    try {
                                        List<TxtLibrary.Chapter> editable =
                                                TxtLibrary.chapters(store, workId);
                                        // The chapter came from an earlier render, so its 1-based
                                        // index is checked against the freshly loaded list before
                                        // removing by position.
                                        if (chapter.index < 1 || chapter.index > editable.size()) {
                                            throw new Exception("目录已改变，请重新打开");
                                        }
                                        editable.remove(chapter.index - 1);
                                        TxtLibrary.saveChapters(store, book, editable);
                                        refreshToc(page, scroll, dialog);
                                    } catch (Exception e) {
                                        showError(e);
                                    }
                                }).create();
                        watchDialog(confirm, null);
                        confirm.show();
                    }
                }).create();
        watchDialog(menu, null);
        menu.show();
    }

    private void promptTocTitle(TxtLibrary.Chapter target, long offset, LinearLayout page,
                                ScrollView scroll, Dialog activeDialog) {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(8), dp(18), dp(8));
        EditText title = noteField(content, "目录名称",
                target == null ? "" : target.title, false);
        AlertDialog dialog = readerAlert()
                .setTitle(target == null ? "添加目录项" : "修改目录名称")
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        watchDialog(dialog, null);
        dialog.show();
        // The listener is attached after show(): getButton only returns the button once the dialog
        // is shown, and handling the click here keeps the dialog open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = title.getText().toString().trim();
            // The name must be non-empty and at most 120 characters after trimming.
            if (name.isEmpty() || name.length() > 120) {
                title.setError("请输入不超过 120 字的名称");
                return;
            }
            try {
                List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
                if (target == null) {
                    // An offset at or past the file end is rejected, as is an offset that already
                    // has an entry.
                    if (offset >= book.fileSize) throw new Exception("请先翻到正文中需要添加的位置");
                    for (TxtLibrary.Chapter existing : chapters) {
                        if (existing.byteOffset == offset) {
                            throw new Exception("当前位置已有目录项，可长按修改名称");
                        }
                    }
                    // The new entry is added with index 0 and the word count at its offset. The
                    // list goes to saveChapters unsorted.
                    chapters.add(new TxtLibrary.Chapter(
                            0, name, offset,
                            TxtLibrary.wordsAt(store, this, book, offset)));
                } else {
                    if (target.index < 1 || target.index > chapters.size()) {
                        throw new Exception("目录已改变，请重新打开");
                    }
                    // Renaming is by 1-based position in the reloaded list, after the same bounds
                    // check as removal.
                    chapters.get(target.index - 1).title = name;
                }
                TxtLibrary.saveChapters(store, book, chapters);
                dialog.dismiss();
                refreshToc(page, scroll, activeDialog);
            } catch (Exception e) {
                showError(e);
            }
        });
    }

    /**
     * Reload the book and chapter list so the footer and the rebuilt panel reflect what was just
     * saved.
     */
    private void refreshToc(LinearLayout page, ScrollView scroll, Dialog activeDialog) {
        book = TxtLibrary.get(store, workId);
        chapterStyles = TxtLibrary.chapters(store, workId);
        updateFooter();
        page.removeAllViews();
        fillChapters(page, scroll, activeDialog);
    }
    private void fillThemes(LinearLayout page, Runnable panelTap, Dialog dialog) {
        page.removeAllViews();
        TextView tip = label(autoNightActive()
                        ? "夜间时段自动使用深色主题，可手动切换" : "长按主题可自定义名称、颜色与间距", 12, false);
        tip.setTextColor(accent);
        page.addView(tip);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        row.setPadding(0, dp(6), 0, dp(4));
        scroll.addView(row);
        page.addView(scroll);

        final String selected = effectiveReaderThemeId();
        List<String> visibleThemes = readerThemeIds();
        for (int themeIndex = 0; themeIndex < visibleThemes.size(); themeIndex++) {
            String id = visibleThemes.get(themeIndex);
            int index = themeIndex;
            int[] defaults = themeDefaults(id);
            TextView chip = label(prefs.getString("theme_" + id + "_name", defaultThemeName(id)), 12,
                    selected.equals(id));
            // The "current" theme always shows its default colors and ignores stored overrides.
            boolean current = id.equals("current");
            chip.setTextColor(current ? defaults[1] : prefs.getInt("theme_" + id + "_ink", defaults[1]));
            chip.setGravity(Gravity.CENTER);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(current ? defaults[0] : prefs.getInt("theme_" + id + "_background", defaults[0]));
            shape.setCornerRadius(dp(12));
            shape.setStroke(dp(selected.equals(id) ? 2 : 1), selected.equals(id) ? accent : 0x44808080);
            chip.setBackground(shape);
            final TextView option = chip;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(66), dp(56));
            // Photo previews are decoded off the main thread at inSampleSize 8, which scales each
            // side to 1/8. For example, a 4000x3000 image decodes to 500x375.
            if (isPhotoTheme(id) && photoThemeFile(id).isFile()) {
                final File photo = photoThemeFile(id);
                worker.execute(new ThemeFillRunnable(this, photo, id, defaults, selected, option));
            }
            // Every chip except the first gets a 5dp gap on its left.
            if (index > 0) params.leftMargin = dp(5);
            row.addView(option, params);
            option.setOnClickListener(v -> {
                // Photo themes need the membership gate to pass. Otherwise the click changes
                // nothing.
                if (isPhotoTheme(id) && !Membership.gate(this,"reading.photo_background")) {
                    return;
                }
                // The visible byte offset is taken before the theme is applied, so loadAt can
                // restore the same reading position after the text reflows.
                long visibleByte = currentOffset(false);
                saveReaderTheme(prefs.edit(), id);
                applyTheme();
                loadAt(visibleByte);
                panelTap.run();
                applyReaderDialogBrightness(dialog);
                // The panel is rebuilt so the selection border moves to the new theme.
                fillThemes(page, panelTap,dialog);
            });
            option.setOnLongClickListener(v -> {
                // Non-photo themes always open the customizer on long press. Photo themes open it
                // only when the gate passes. The press is consumed either way.
                if (!isPhotoTheme(id) || Membership.gate(this,"reading.photo_background")) {
                    customizeTheme(id, page, panelTap,dialog);
                }
                return true;
            });
            if (selected.equals(id)) {
                // Posted so the chip's left edge is known before scrolling the selected theme into
                // view.
                scroll.post(() -> scroll.smoothScrollTo(Math.max(0, option.getLeft() - dp(12)), 0));
            }
        }

        fillTypography(page);
        fillBrightness(page,dialog);
    }

    /** Decodes a photo theme's chip preview on the worker and sets it on the UI thread. */
    void loadPhotoThemePreview(File photo, String id, int[] defaults, String selected, TextView option) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap preview = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        runOnUiThread(() -> {
            // The preview is dropped if the activity is gone or decoding failed, and
            // the chip keeps its plain color.
            if (destroyed || preview == null) return;
            int fallback = prefs.getInt("theme_" + id + "_background", defaults[0]);
            // The overlay strength defaults to 30 when none is stored.
            int scrim = prefs.getInt("theme_" + id + "_overlay", 30);
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.TRANSPARENT);
            frame.setCornerRadius(dp(12));
            frame.setStroke(dp(selected.equals(id) ? 2 : 1), selected.equals(id) ? accent : 0x44808080);
            option.setBackground(new LayerDrawable(new Drawable[]{
                    photoDrawable(preview, fallback, scrim, dp(12)), frame}));
            roundReaderPreview(option, dp(12));
        });
    }

    private void customizeTheme(String id, LinearLayout page, Runnable panelTap, Dialog dialog) {
        // Delegates to the five-argument overload with false.
        customizeTheme(id, page, panelTap, dialog, false);
    }

    private void customizeTheme(String id, LinearLayout menu, Runnable refreshMenu, Dialog readerWindow, boolean brandNew){
        // The reading position is captured before any preview changes the layout, so the dismiss
        // handler can return to it with loadAt(anchor).
        long anchor=currentOffset(false); boolean photoMode=isPhotoTheme(id); boolean[] saved={false};
        // The preview shares this array through previewColors rather than a copy, so every colour
        // choice reaches the live preview at once.
        int[] defaults=themeDefaults(id), draft={prefs.getInt("theme_"+id+"_background",defaults[0]),prefs.getInt("theme_"+id+"_ink",defaults[1]),prefs.getInt("theme_"+id+"_accent",defaults[2])};
        boolean followPalette = id.equals("current");
        if(followPalette){
            // 跟随当前主题时直接使用主题自身的颜色
            draft[0]=defaults[0]; draft[1]=defaults[1]; draft[2]=defaults[2];
        }
        LinearLayout box=column(); box.setPadding(dp(20),0,dp(20),0);
        String title=defaultThemeName(id); box.addView(label("主题名称",13,false));
        EditText name=new EditText(this); name.setSingleLine(true);
        name.setText(brandNew ? "" : prefs.getString("theme_"+id+"_name", title)); name.setHint("主题名称"); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        box.addView(name); String[] labels={"背景颜色","文字颜色","强调颜色"};
        TextView sample=label("阅读效果预览\n这是正文的第一段。调整后可以直接看到行距、字距和页边距。",15,false); sample.setMinHeight(dp(96)); box.addView(sample);
        if(photoMode) roundReaderPreview(sample,dp(12));
        if(followPalette) box.addView(label("颜色跟随阅记主题",12,false));
        if(photoMode) box.addView(label("背景底色用于菜单；文字与强调颜色请结合照片调整，正文背后可添加底色遮罩。",12,false));
        Runnable[] updatePreview=new Runnable[1]; List<LinearLayout> colorPanels=new ArrayList<>();
        // The "current" theme gets no colour rows, and on save its colour keys are removed so it
        // keeps following the palette.
        for(int index=0;!followPalette&&index<labels.length;index++){
            int itemIndex=index; LinearLayout item=row(); item.setGravity(Gravity.CENTER_VERTICAL);
            TextView itemLabel=label(labels[index]+String.format(Locale.US,"  #%06X",draft[index]&0xFFFFFF),15,false); item.addView(itemLabel,new LinearLayout.LayoutParams(0,dp(50),1));
            View swatch=new View(this); swatch.setBackgroundColor(draft[itemIndex]);
            item.addView(swatch,new LinearLayout.LayoutParams(dp(32),dp(32)));
            ColorSelected choose=choice->{draft[itemIndex]=choice;swatch.setBackgroundColor(choice);itemLabel.setText(labels[itemIndex]+String.format(Locale.US,"  #%06X",choice&0xFFFFFF)); if(updatePreview[0]!=null) updatePreview[0].run();};
            box.addView(item);
            if(photoMode){
                LinearLayout colorEditor=photoColorControls(draft[itemIndex],choose); colorEditor.setVisibility(View.GONE); colorPanels.add(colorEditor); box.addView(colorEditor);
                item.setContentDescription(labels[itemIndex]+"，点击展开调色滑条");
                // Every panel is closed first, so at most one colour editor is open; tapping the
                // open row's item closes it.
                item.setOnClickListener(tap->{boolean show=colorEditor.getVisibility()!=View.VISIBLE; for(LinearLayout panel:colorPanels)panel.setVisibility(View.GONE); colorEditor.setVisibility(show?View.VISIBLE:View.GONE);});
            }
            else item.setOnClickListener(tap->pickColor(labels[itemIndex],draft[itemIndex],choose));
        }
        int themeOverlay=prefs.getInt("theme_"+id+"_overlay",30); SeekBar overlaySeek=photoMode?spacingSlider(box,"背景遮罩强度",90,themeOverlay,0):null;
        // The slider's label is taken to be the view just before it in box, which the other
        // sliders below also rely on.
        if(overlaySeek!=null) overlaySeek.setOnSeekBarChangeListener(seekListener(value->{((TextView)box.getChildAt(box.indexOfChild(overlaySeek)-1)).setText("背景遮罩强度 · "+value); if(updatePreview[0]!=null)updatePreview[0].run();}));
        TextView lineLabel=label("",13,false);box.addView(lineLabel);SeekBar lineSlider=readerSlider(16,prefs.getInt("theme_"+id+"_line",6));lineLabel.setText("行距 · "+lineSlider.getProgress());box.addView(lineSlider);
        lineSlider.setOnSeekBarChangeListener(seekListener(value->{lineLabel.setText("行距 · "+value); if(updatePreview[0]!=null)updatePreview[0].run();}));
        // The slider runs 0–36 and is shifted by 8, so the margin spans 8–44; a stored 22 shows as
        // progress 14 and is saved as 14+8.
        TextView marginLabel=label("",13,false);box.addView(marginLabel);SeekBar marginSlider=readerSlider(36,prefs.getInt("theme_"+id+"_margin",22)-8);marginLabel.setText("页边距 · "+(marginSlider.getProgress()+8));box.addView(marginSlider);
        marginSlider.setOnSeekBarChangeListener(seekListener(value->{marginLabel.setText("页边距 · "+(value+8)); if(updatePreview[0]!=null)updatePreview[0].run();}));
        int savedLetter=prefs.getInt("theme_"+id+"_letter",0), savedIndent=prefs.getInt("theme_"+id+"_indent",0), savedParagraph=prefs.getInt("theme_"+id+"_paragraph",0);
        final SeekBar letterSlider=spacingSlider(box,"字间距",12,savedLetter,0), indentSlider=spacingSlider(box,"首行缩进",40,savedIndent,0), paragraphSlider=spacingSlider(box,"段间距",20,savedParagraph,0);
        SeekBar[] spacingControls={letterSlider,indentSlider,paragraphSlider};
        for(SeekBar control:spacingControls) control.setOnSeekBarChangeListener(seekListener(value->{int editing=control.getProgress();((TextView)box.getChildAt(box.indexOfChild(control)-1)).setText((control==letterSlider?"字间距":control==indentSlider?"首行缩进":"段间距")+" · "+editing);if(updatePreview[0]!=null)updatePreview[0].run();}));
        // Non-photo previews add the paragraph gap to line spacing, while photo previews draw it
        // with spans. Letter spacing is progress/100 em, so 12 gives 0.12. The first line takes
        // the accent colour and gets no indent. With indent 0 and indenting on, the indent is two
        // text sizes. Each range ends after its newline so ParagraphGapSpan sees it.
        updatePreview[0]=()->{previewThemeId=id;previewColors=draft;previewLine=lineSlider.getProgress();previewMargin=marginSlider.getProgress()+8;previewLetter=letterSlider.getProgress();previewIndent=indentSlider.getProgress();previewParagraph=paragraphSlider.getProgress();previewPhotoOverlay=overlaySeek==null?-1:overlaySeek.getProgress();GradientDrawable swatch=new GradientDrawable();swatch.setColor(draft[0]);swatch.setCornerRadius(dp(photoMode?12:0));sample.setBackground(swatch);if(photoMode&&readerPhoto!=null&&readerPhotoId.equals(id))sample.setBackground(photoDrawable(readerPhoto,draft[0],previewPhotoOverlay,dp(12)));sample.setTextColor(draft[1]);sample.setPadding(dp(previewMargin),dp(10),dp(previewMargin),dp(10));sample.setLineSpacing(dp(previewLine+(photoMode?0:previewParagraph)),1.12f);sample.setLetterSpacing(previewLetter/100f);if(photoMode){String text="阅读效果预览\n这是正文的第一段。调整颜色和间距，可以在这里直接查看效果。\n这是第二段，展示首行缩进和段间距。";SpannableString colored=new SpannableString(text);int end=text.indexOf('\n');colored.setSpan(new ForegroundColorSpan(draft[2]),0,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);int cursor=end+1;while(cursor<text.length()){end=text.indexOf('\n',cursor);if(end<0)end=text.length();else end++;if(prefs.getBoolean("indent_enabled",previewIndent>0))colored.setSpan(new LeadingMarginSpan.Standard(previewIndent>0?dp(previewIndent):Math.round(sample.getTextSize()*2f),0),cursor,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);if(previewParagraph>0)colored.setSpan(new ParagraphGapSpan(dp(previewParagraph)),cursor,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);cursor=end;}sample.setText(colored);}applyTheme();if(!applyingPage) setWindowText(scroll.getScrollY(),0);};
        ScrollView editorScroll=new ScrollView(this); ViewGroup editorContent=editorScroll;
        editorScroll.addView(box);
        // In photo mode the sample leaves the scrolling box so it stays in view.
        // photoPreviewRefresh lets photo changes redraw it.
        if(photoMode){ box.removeView(sample); box.setPadding(0,0,0,dp(8)); editorContent=photoThemeEditor(sample,editorScroll); photoPreviewRefresh=updatePreview[0]; }
        // A new photo theme is not deleted here; the dismiss handler removes its file because it
        // was never saved.
        AlertDialog dialog=readerAlert().setTitle(title+" · 自定义").setView(editorContent).setNegativeButton("取消",null)
                .setNeutralButton(photoMode?"删除主题":"恢复预设",(ignored,which)->{ if(photoMode){ if(!brandNew)deletePhotoTheme(id); } else saveReaderTheme(prefs.edit().remove("theme_"+id+"_name").remove("theme_"+id+"_background").remove("theme_"+id+"_ink").remove("theme_"+id+"_accent").remove("theme_"+id+"_line").remove("theme_"+id+"_margin").remove("theme_"+id+"_letter").remove("theme_"+id+"_indent").remove("theme_"+id+"_paragraph"),id); })
                .setPositiveButton("保存",null).create();
        // The preview fields go back to null and -1 so applyTheme returns to the saved theme.
        watchDialog(dialog,()->{previewThemeId=null;previewColors=null;previewPhotoOverlay=-1;photoPreviewRefresh=null;if(brandNew&&!saved[0]){photoThemeFile(id).delete();if(readerPhotoId.equals(id)){readerPhoto=null;readerPhotoId="";}}previewParagraph=-1;previewIndent=-1;previewLetter=-1;previewMargin=-1;previewLine=-1;applyTheme();loadAt(anchor);refreshMenu.run();applyReaderDialogBrightness(readerWindow);fillThemes(menu,refreshMenu,readerWindow);});
        // The save listener is set after show(), since the button only exists then, and it
        // replaces the default so that failed checks keep the dialog open. Photo themes skip the
        // contrast check. saved is set before dismiss so the dismiss handler keeps a new photo
        // theme's file.
        dialog.show();updatePreview[0].run();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomizeThemeClickListener(this, name, photoMode, draft, id, lineSlider, marginSlider, letterSlider, indentSlider, paragraphSlider, followPalette, overlaySeek, saved, dialog));
    }

    /** Checks and saves the customised theme; a failed check keeps the dialog open. */
    void saveCustomTheme(EditText name, boolean photoMode, int[] draft, String id, SeekBar s1, SeekBar s2, SeekBar s3, SeekBar s4, SeekBar s5,
            boolean followPalette, SeekBar overlaySeek, boolean[] saved, AlertDialog dialog, View click){
        String edited=name.getText().toString().trim();if(edited.isEmpty()){name.setError("请填写主题名称");return;}if(photoMode&&!Membership.gate(this,"reading.photo_background"))return;if(!photoMode&&(ThemePalette.contrastRatio(draft[0],draft[1])<4.5||ThemePalette.contrastRatio(draft[0],draft[2])<3.0)){Toast.makeText(this,"文字或强调颜色与背景太接近，请重新选择",Toast.LENGTH_LONG).show();return;}SharedPreferences.Editor edit=prefs.edit().putString("theme_"+id+"_name",edited).putInt("theme_"+id+"_line",s1.getProgress()).putInt("theme_"+id+"_margin",s2.getProgress()+8).putInt("theme_"+id+"_letter",s3.getProgress()).putInt("theme_"+id+"_indent",s4.getProgress()).putInt("theme_"+id+"_paragraph",s5.getProgress());if(followPalette)edit.remove("theme_"+id+"_background").remove("theme_"+id+"_ink").remove("theme_"+id+"_accent");else edit.putInt("theme_"+id+"_background",draft[0]).putInt("theme_"+id+"_ink",draft[1]).putInt("theme_"+id+"_accent",draft[2]);if(photoMode){edit.putInt("theme_"+id+"_overlay",overlaySeek.getProgress());List<String> owned=photoThemeIds();if(!owned.contains(id))owned.add(id);edit.putString("reader_photo_themes",TextUtils.join(",",owned));}saveReaderTheme(edit,id);saved[0]=true;dialog.dismiss();
    }

    /** Caps the editor height and sizes the preview to a third of it. */
    private LinearLayout photoThemeEditor(TextView preview, ScrollView controls) {
        LinearLayout body = new LinearLayout(this) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = Math.min(dp(540f),
                        Math.round(getResources().getDisplayMetrics().heightPixels * .62f));
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
                }
                // The preview takes a third of the capped height, clamped to 96–176dp. On a 2000px
                // screen at density 3, the cap is min(1620, 1240) = 1240px, and 1240 / 3 = 413px
                // lies inside 288–528px.
                preview.getLayoutParams().height = Math.min(dp(176f),
                        Math.max(dp(96f), maxHeight / 3));
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20f), dp(6f), dp(20f), 0);
        preview.setTag("reader-photo-preview");
        controls.setTag("reader-photo-controls");
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(-1, dp(160f));
        previewParams.bottomMargin = dp(12f);
        body.addView(preview, previewParams);
        // A zero height with weight 1 gives the controls only the space left under the preview.
        body.addView(controls, new LinearLayout.LayoutParams(-1, 0, 1f));
        controls.setFillViewport(false);
        return body;
    }

    /**
     * The slider runs from 0 and is offset by minimum, so the label shows progress + minimum.
     * Callers may replace this listener.
     */
    private SeekBar spacingSlider(LinearLayout group, String title,
                                  int max, int value, int minimum) {
        TextView numeric = label(title + " · " + value, 13, false);
        group.addView(numeric);
        SeekBar slider = readerSlider(max, value - minimum);
        slider.setOnSeekBarChangeListener(seekListener(progress ->
                numeric.setText(title + " · " + (progress + minimum))));
        group.addView(slider);
        return slider;
    }

    /** Inline hue, saturation and value sliders that report each change. */
    private LinearLayout photoColorControls(int color, ColorSelected selected) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        LinearLayout body = column();
        body.setPadding(dp(6f), 0, dp(6f), dp(6f));
        String[] titles = {"色相", "浓淡", "明暗"};
        int[] values = {Math.round(hsv[0]), Math.round(hsv[1] * 100f),
                Math.round(hsv[2] * 100f)};
        SeekBar[] bars = {
                spacingSlider(body, titles[0], 360, values[0], 0),
                spacingSlider(body, titles[1], 100, values[1], 0),
                spacingSlider(body, titles[2], 100, values[2], 0)
        };
        for (int index = 0; index < bars.length; index++) {
            int current = index;
            // This replaces the listener set by spacingSlider. The label is found as the child
            // just before the slider, which holds only because spacingSlider adds the label
            // directly ahead of it.
            bars[index].setOnSeekBarChangeListener(seekListener(progress -> {
                TextView numeric = (TextView) body.getChildAt(
                        body.indexOfChild(bars[current]) - 1);
                numeric.setText(titles[current] + " · " + progress);
                selected.selected(Color.HSVToColor(new float[]{
                        bars[0].getProgress(), bars[1].getProgress() / 100f,
                        bars[2].getProgress() / 100f
                }));
            }));
        }
        return body;
    }

    /** HSV color dialog; the chosen color is reported only on confirm. */
    private void pickColor(String title, int initial, ColorSelected selected) {
        float[] hsv = new float[3];
        Color.colorToHSV(initial, hsv);
        LinearLayout body = column();
        body.setPadding(dp(22f), dp(6f), dp(22f), dp(6f));
        View preview = new View(this);
        preview.setBackgroundColor(initial);
        body.addView(preview, new LinearLayout.LayoutParams(-1, dp(60f)));
        SeekBar hue = readerSlider(360, Math.round(hsv[0]));
        SeekBar saturation = readerSlider(100, Math.round(hsv[1] * 100f));
        SeekBar value = readerSlider(100, Math.round(hsv[2] * 100f));
        SeekBar[] bars = {hue, saturation, value};
        String[] names = {"色相", "浓淡", "明暗"};
        Runnable update = () -> preview.setBackgroundColor(Color.HSVToColor(new float[]{
                hue.getProgress(), saturation.getProgress() / 100f,
                value.getProgress() / 100f
        }));
        for (int index = 0; index < bars.length; index++) {
            body.addView(label(names[index], 13, false));
            body.addView(bars[index]);
            bars[index].setOnSeekBarChangeListener(seekListener(progress -> update.run()));
        }
        AlertDialog editor = readerAlert().setTitle(title).setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> selected.selected(
                        Color.HSVToColor(new float[]{hue.getProgress(),
                                saturation.getProgress() / 100f,
                                value.getProgress() / 100f})))
                .create();
        watchDialog(editor, null);
        editor.show();
    }

    private void fillTypography(LinearLayout group) {
        TextView size = label("字号 · " + fontSize, 15, true);
        size.setPadding(0, dp(6f), 0, 0);
        group.addView(size);
        // The font size ranges from 14 to 36. The slider stores size − 14.
        SeekBar slider = readerSlider(22, fontSize - 14);
        slider.setOnSeekBarChangeListener(seekListener(progress -> {
            fontSize = progress + 14;
            size.setText("字号 · " + fontSize);
            content.setTextSize(fontSize);
            prefs.edit().putInt("reader_text_size", fontSize).apply();
        }));
        group.addView(slider, new LinearLayout.LayoutParams(-1, dp(42f)));
        String font = effectiveReaderFont();
        // A one-slot array lets the click handler refer to the button it is being passed to while
        // that button is built.
        final TextView[] fontButton = new TextView[1];
        fontButton[0] = button("阅读字体 · " + fontName(font),
                () -> showFontChoices(fontButton[0]));
        fontButton[0].setTypeface(readerTypeface(font));
        fontButton[0].setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        group.addView(fontButton[0], new LinearLayout.LayoutParams(-1, dp(48f)));
    }

    private String fontName(String font) {
        if (font.isEmpty()) {
            return "默认";
        }
        // Imported fonts show the file name with its last extension removed, so "/x/My.Font.ttf"
        // becomes "My.Font".
        return AppFonts.builtIn(font) ? AppFonts.name(font)
                : new File(font).getName().replaceFirst("\\.[^.]+$", "");
    }

    /**
     * Returns the default typeface for an empty path, a gated imported font, or a file that fails
     * to load.
     */
    private Typeface readerTypeface(String font) {
        if (font.isEmpty() || !readerFontAllowed(font)) return Typeface.DEFAULT;
        try {
            return AppFonts.builtIn(font) ? AppFonts.get(this, font)
                    : Typeface.createFromFile(new File(font));
        } catch (Exception invalidFont) {
            return Typeface.DEFAULT;
        }
    }

    private boolean readerFontAllowed(String font) {
        // The default and built-in fonts are always allowed. Imported files need the font-import
        // feature.
        return font.isEmpty() || AppFonts.builtIn(font)
                || FeatureGate.allowed(this, "reading.font_import");
    }

    /**
     * A saved imported font is ignored while the feature is not allowed, but the preference itself
     * is kept.
     */
    private String effectiveReaderFont() {
        String font = prefs == null ? "" : prefs.getString("reader_font", "");
        return readerFontAllowed(font) ? font : "";
    }

    private boolean gateFontImport() {
        if (FeatureGate.allowed(this, "reading.font_import")) {
            return true;
        }
        Membership.show(this, "reading.font_import",
                "导入字体适用于 Beta 和 Pro。");
        return false;
    }

    private void showFontChoices(TextView fontButton) {
        File[] recordedFonts = new File(AppStorage.records(this), "fonts").listFiles(file ->
                file.isFile() && file.getName().toLowerCase(Locale.ROOT)
                        .matches(".*\\.(ttf|otf|ttc)"));
        // listFiles gives null when the fonts folder is missing, which counts as no imported
        // fonts.
        int importedCount = recordedFonts == null ? 0 : recordedFonts.length;
        if (recordedFonts != null) {
            Arrays.sort(recordedFonts, (left, right) ->
                    left.getName().compareToIgnoreCase(right.getName()));
        }
        Dialog picker = new Dialog(this);
        LinearLayout choices = column();
        int totalChoices = importedCount + 3;
        // Indices −3 to −1 are the fixed entries: the default font and the two built-ins. Indices
        // from 0 onward are the sorted imported files.
        for (int index = -3; index < importedCount; index++) {
            File importedFont = index < 0 ? null : recordedFonts[index];
            String fontPath = index == -3 ? ""
                    : index == -2 ? "builtin:yueji-literary"
                    : index == -1 ? "builtin:yueji-serif"
                    : importedFont.getAbsolutePath();
            LinearLayout choice = row();
            choice.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = label(fontPath.isEmpty() ? "默认字体" : fontName(fontPath),
                    16, fontPath.equals(effectiveReaderFont()));
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(dp(10f), 0, dp(10f), 0);
            name.setTypeface(readerTypeface(fontPath));
            if (AppFonts.builtIn(fontPath)) {
                String displayName = AppFonts.name(fontPath);
                SpannableString styledName = new SpannableString(displayName
                        + "\n" + AppFonts.downloadLabel(this, fontPath));
                // The span starts after the newline, so only the download line is shrunk to 72%.
                styledName.setSpan(new RelativeSizeSpan(.72f),
                        displayName.length() + 1, styledName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(styledName);
            }
            name.setOnClickListener(view -> {
                // Tapping a gated font shows the membership prompt and leaves the picker open.
                if (!readerFontAllowed(fontPath) && !gateFontImport()) return;
                picker.dismiss();
                AppFonts.ensure(this, fontPath, ready -> {
                    // The check runs again because the callback can arrive after the activity is
                    // gone or after access has changed.
                    if (destroyed || !readerFontAllowed(fontPath)) return;
                    // The visible offset is read before the theme is reapplied, so the reader
                    // reopens at the same text after the new font reflows it.
                    long visible = currentOffset(false);
                    prefs.edit().putString("reader_font", fontPath).apply();
                    applyTheme();
                    loadAt(visible);
                    fontButton.setText("阅读字体 · " + fontName(fontPath));
                    fontButton.setTypeface(readerTypeface(fontPath));
                });
            });
            choice.addView(name, new LinearLayout.LayoutParams(0, dp(52f), 1f));
            if (importedFont != null) {
                choice.addView(button("删除", () -> readerAlert()
                        .setMessage("删除已导入字体「" + fontName(fontPath) + "」？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (dialog, which) -> {
                            if (!importedFont.delete()) {
                                Toast.makeText(this, "字体删除失败",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // This compares against the raw preference, not the effective font, so
                            // deleting a saved but gated font still clears it.
                            if (fontPath.equals(prefs.getString("reader_font", ""))) {
                                long visible = currentOffset(false);
                                prefs.edit().putString("reader_font", "").apply();
                                applyTheme();
                                loadAt(visible);
                                fontButton.setText("阅读字体 · 默认");
                                fontButton.setTypeface(Typeface.DEFAULT);
                            }
                            picker.dismiss();
                            // The picker is rebuilt so the deleted file drops out of the list.
                            showFontChoices(fontButton);
                        })
                        .show()), new LinearLayout.LayoutParams(dp(52f), dp(52f)));
            }
            choices.addView(choice, new LinearLayout.LayoutParams(-1, dp(52f)));
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(choices);
        LinearLayout body = column();
        // Each row is 52dp and the list is capped at 350dp. Up to 6 rows fit, and a 7th row
        // (364dp) makes it scroll.
        body.addView(scroller, new LinearLayout.LayoutParams(-1,
                Math.min(dp(350f), dp(52f) * totalChoices)));
        showReaderSheet(picker, "选择阅读字体", body);
    }

    private void fillBrightness(LinearLayout group, Dialog panel) {
        LinearLayout heading = row();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = label("阅读亮度 · " + prefs.getInt("reader_brightness", 70)
                + "%", 15, false);
        heading.addView(value, new LinearLayout.LayoutParams(0, dp(44f), 1f));
        value.setGravity(Gravity.CENTER_VERTICAL);
        Switch system = new Switch(this);
        system.setText("跟随系统");
        system.setTextColor(ink);
        system.setTextSize(13f);
        system.setChecked(prefs.getBoolean("system_brightness", true));
        heading.addView(system, new LinearLayout.LayoutParams(-2, dp(44f)));
        group.addView(heading);
        // Brightness is 1–100% with a default of 70. The slider stores percent − 1, so it never
        // reaches 0.
        SeekBar slider = readerSlider(99, prefs.getInt("reader_brightness", 70) - 1);
        slider.setEnabled(!system.isChecked());
        group.addView(slider, new LinearLayout.LayoutParams(-1, dp(42f)));
        system.setOnCheckedChangeListener((view, checked) -> {
            prefs.edit().putBoolean("system_brightness", checked).apply();
            slider.setEnabled(!checked);
            applyWindowSettings();
            // Both the window and the open panel are refreshed so the change shows while the panel
            // is still up.
            applyReaderDialogBrightness(panel);
        });
        slider.setOnSeekBarChangeListener(seekListener(progress -> {
            int percent = progress + 1;
            value.setText("阅读亮度 · " + percent + "%");
            prefs.edit().putInt("reader_brightness", percent).apply();
            applyWindowSettings();
            applyReaderDialogBrightness(panel);
        }));
    }

    private void fillReading(LinearLayout group, Dialog panel) {
        // A failure while building the stats is shown to the user, but the chapter controls below
        // are still built.
        try {
            int currentWords = TxtLibrary.wordsAt(store, this, book, currentOffset(false));
            int excerptCount = store.workNotes(workId).size();
            // A readSince of 0 means no timed stretch is running, so nothing extra is added.
            long activeMs = readSince == 0L ? 0L : Math.max(0L,
                    SystemClock.elapsedRealtime() - readSince);
            // A book with zero words shows 0.0% instead of dividing by zero.
            String progress = book.totalWords == 0 ? "0.0%"
                    : String.format(Locale.CHINA, "%.1f%%",
                    currentWords * 100d / book.totalWords);
            String excerpts = excerptCount + " 条";
            String totalRead = readingDuration(store.readerDuration(workId) + activeMs);
            String sessionRead = readingDuration(readerSessionDurationMs + activeMs);
            String[] values = {progress, excerpts, totalRead, sessionRead};
            String[] names = {"全书进度", "摘抄与积累", "本书总阅读时长", "本次阅读时长"};
            LinearLayout statRow = null;
            for (int index = 0; index < values.length; index++) {
                // The four stats are laid out two per row. A new row starts at each even index.
                if (index % 2 == 0) {
                    statRow = row();
                    statRow.setGravity(Gravity.CENTER);
                    group.addView(statRow);
                }
                LinearLayout stat = column();
                stat.setGravity(Gravity.CENTER);
                TextView value = label(values[index], 18, true);
                value.setGravity(Gravity.CENTER);
                stat.addView(value);
                TextView name = label(names[index], 11, false);
                name.setGravity(Gravity.CENTER);
                stat.addView(name);
                statRow.addView(stat, new LinearLayout.LayoutParams(0, dp(56f), 1f));
            }
        } catch (Exception error) {
            showError(error);
        }
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        // Volume headings are left out of chapter navigation.
        chapters.removeIf(chapter -> TxtLibrary.isVolumeTitle(chapter.title));
        if (chapters.isEmpty()) return;
        long visibleOffset = currentOffset(false);
        int current = 0;
        // This picks the last chapter starting at or before the visible offset, and it assumes
        // chapters are in offset order. Text before the first chapter still maps to chapter 0.
        for (int index = 1; index < chapters.size(); index++) {
            if (chapters.get(index).byteOffset <= visibleOffset) current = index;
            else break;
        }
        TextView chapterName = label(chapterDisplay(chapters.get(current).title), 15, true);
        chapterName.setPadding(0, dp(12f), 0, dp(4f));
        group.addView(chapterName);
        int[] pending = {current};
        SeekBar chapterProgress = readerSlider(chapters.size() - 1, current);
        group.addView(chapterProgress, new LinearLayout.LayoutParams(-1, dp(48f)));
        chapterProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Dragging only updates the title. The jump happens once, on release.
                pending[0] = progress;
                chapterName.setText(chapterDisplay(chapters.get(progress).title));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                panel.dismiss();
                jumpTo(chapters.get(pending[0]).byteOffset);
            }
        });
        LinearLayout stepControls = row();
        stepControls.setPadding(0, dp(4f), 0, 0);
        TextView previousChapter = button("上一章", () -> {
            panel.dismiss();
            // Previous and next step from the slider's pending position and are clamped to the
            // first and last chapter.
            jumpTo(chapters.get(Math.max(0, pending[0] - 1)).byteOffset);
        });
        TextView nextChapter = button("下一章", () -> {
            panel.dismiss();
            jumpTo(chapters.get(Math.min(chapters.size() - 1, pending[0] + 1)).byteOffset);
        });
        stepControls.addView(previousChapter, new LinearLayout.LayoutParams(0,
                dp(48f), 1f));
        stepControls.addView(nextChapter, new LinearLayout.LayoutParams(0,
                dp(48f), 1f));
        group.addView(stepControls);
        // The enabled state is set once from the starting chapter and does not follow later slider
        // moves.
        previousChapter.setEnabled(pending[0] > 0);
        nextChapter.setEnabled(pending[0] < chapters.size() - 1);
    }

    private String readingDuration(long milliseconds) {
        // Minutes are rounded down, so 150000 ms shows as 2 minutes.
        return milliseconds < 60_000L ? "<1 分钟"
                : milliseconds / 60_000L + " 分钟";
    }

    private SeekBar readerSlider(int max, int value) {
        SeekBar slider = new SeekBar(this);
        slider.setMax(max);
        slider.setProgress(value);
        GradientDrawable inactive = new GradientDrawable();
        inactive.setColor(ThemePalette.mix(background, ink, .82f));
        inactive.setCornerRadius(dp(3f));
        inactive.setSize(dp(1f), dp(6f));
        GradientDrawable active = new GradientDrawable();
        active.setColor(accent);
        active.setCornerRadius(dp(3f));
        active.setSize(dp(1f), dp(6f));
        LayerDrawable track = new LayerDrawable(new Drawable[]{
                inactive, new ClipDrawable(active, Gravity.START, ClipDrawable.HORIZONTAL)
        });
        // The layer ids let SeekBar find the track and set the clip level on the progress layer,
        // so the accent fill grows from the start edge.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        slider.setProgressDrawable(track);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(accent);
        thumb.setStroke(dp(2f), background);
        thumb.setSize(dp(20f), dp(20f));
        slider.setThumb(thumb);
        // Without this, the platform cuts a gap into the track around the thumb.
        slider.setSplitTrack(false);
        slider.setPadding(dp(10f), 0, dp(10f), 0);
        return slider;
    }

    private SeekBar.OnSeekBarChangeListener seekListener(ProgressChange onChange) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. Programmatic setProgress calls never trigger a
                // save or a jump.
                if (fromUser) {
                    onChange.changed(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private interface ProgressChange {
        void changed(int progress);
    }

    private interface ColorSelected {
        void selected(int color);
    }

    private void showSearch() {
        Dialog dialog = new Dialog(this);
        LinearLayout sheet = column();
        sheet.setPadding(0, dp(4), 0, 0);

        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setHint("搜索正文");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setTextColor(ink);
        query.setHintTextColor(ThemePalette.mix(ink, background, 0.55f));
        query.setTextSize(15);
        query.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable queryBg = new GradientDrawable();
        queryBg.setColor(background);
        queryBg.setCornerRadius(dp(12));
        query.setBackground(queryBg);
        sheet.addView(query, new LinearLayout.LayoutParams(-1, dp(48)));

        LinearLayout modes = row();
        modes.setPadding(0, dp(8), 0, dp(8));
        sheet.addView(modes);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout results = column();
        scrollView.addView(results);
        // The results list is at least 180dp tall, even when the panel height leaves less room.
        sheet.addView(scrollView, new LinearLayout.LayoutParams(-1,
                Math.max(dp(180), panelHeight(0) - dp(60))));

        // This is a one-element array so the click and search lambdas can change the mode flag
        // they share.
        boolean[] includeQuotes = {false};
        TextView bookMode = label("正文", 13, true);
        TextView quoteMode = label("摘抄", 13, true);
        for (TextView mode : new TextView[]{bookMode, quoteMode}) mode.setGravity(Gravity.CENTER);
        modes.addView(bookMode, new LinearLayout.LayoutParams(dp(66), dp(44)));
        LinearLayout.LayoutParams quoteModeParams =
                new LinearLayout.LayoutParams(dp(66), dp(44));
        quoteModeParams.leftMargin = dp(6);
        modes.addView(quoteMode, quoteModeParams);

        // The search reads the query text when it runs, so switching modes searches the current
        // text again.
        Runnable search = new SearchRunnable(this, includeQuotes, query, results, dialog);
        bookMode.setOnClickListener(new SearchClickListener(this, includeQuotes, query, bookMode, quoteMode, search));
        quoteMode.setOnClickListener(view -> {
            includeQuotes[0] = true;
            query.setHint("搜索摘抄");
            styleSearchChip(bookMode, false);
            styleSearchChip(quoteMode, true);
            search.run();
        });
        styleSearchChip(bookMode, true);
        styleSearchChip(quoteMode, false);

        // This handles both the keyboard's search action and a hardware Enter key-down. Any other
        // event returns false so normal handling goes on.
        query.setOnEditorActionListener((view, action, key) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH &&
                    (key == null || key.getKeyCode() != KeyEvent.KEYCODE_ENTER ||
                            key.getAction() != KeyEvent.ACTION_DOWN)) {
                return false;
            }
            search.run();
            return true;
        });

        showReaderSheet(dialog, "书内搜索", sheet);
        if (readerGuideActive) {
            readerGuidePanelDialog = dialog;
            readerGuidePanelTarget = query;
            readerGuidePanelSecondTarget = modes;
        }
        // This is set after the sheet is shown, so the sheet shrinks above the keyboard instead of
        // being covered.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Searches the book text or the saved quotes, by the chosen mode; SearchRunnable runs it. */
    void runSearch(boolean[] includeQuotes, EditText query, LinearLayout results, Dialog dialog) {
        if (includeQuotes[0]) {
            searchQuotes(query.getText().toString(), results, dialog);
        } else {
            searchBook(query.getText().toString(), results, dialog);
        }
    }

    /** Switches the search to the book text and searches again; SearchClickListener calls it. */
    void chooseBookSearch(boolean[] includeQuotes, EditText query, TextView bookMode, TextView quoteMode,
            Runnable search, View view) {
        includeQuotes[0] = false;
        query.setHint("搜索正文");
        styleSearchChip(bookMode, true);
        styleSearchChip(quoteMode, false);
        search.run();
    }

    private void styleSearchChip(TextView chip, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(24));
        drawable.setColor(selected
                ? ThemePalette.mix(accent, background, 0.18f)
                : background);
        drawable.setStroke(dp(1), selected
                ? accent
                : ThemePalette.mix(background, ink, 0.78f));
        chip.setBackground(drawable);
        chip.setTextColor(selected ? ink : accent);
        chip.setSelected(selected);
    }

    private void searchBook(final String text,
                            final LinearLayout results,
                            final Dialog dialog)     {
        // Each request takes a new token so stale results are dropped.
        final long token = ++searchRequestId;
        final String needle = text.trim();
        results.removeAllViews();
        if (needle.isEmpty()) {
            results.addView(label("输入要查找的文字", 14, false));
            return;
        }
        results.addView(label("正在搜索正文…", 14, false));
        worker.execute(() -> {
            try {
                final List<TxtLibrary.SearchHit> hits =
                        TxtLibrary.search(TxtReaderActivity.this, store, book, needle, 80);
                runOnUiThread(() -> {
                    // Results are dropped if the activity is gone, the sheet was closed, or a
                    // newer search (of either mode) has started.
                    if (destroyed || !dialog.isShowing() || token != searchRequestId) return;
                    results.removeAllViews();
                    if (hits.isEmpty()) results.addView(label("没有找到匹配内容", 14, false));
                    for (TxtLibrary.SearchHit hit : hits) {
                        TextView choice = button(hit.chapter + "\n" + hit.excerpt, () -> {
                            // The reading position is stored before the jump so the reader can
                            // return to where the search began.
                            searchReturnByte = currentOffset(false);
                            dialog.dismiss();
                            highlightedByte = hit.byteOffset;
                            highlightedText = needle;
                            jumpTo(hit.byteOffset);
                        });
                        choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        choice.setPadding(dp(8), dp(8), dp(8), dp(8));
                        results.addView(choice);
                    }
                    // Exactly 80 hits means the limit was reached. The note also appears when the
                    // book holds exactly 80 matches.
                    if (hits.size() == 80) results.addView(label("仅显示前 80 条结果", 12, false));
                });
            } catch (final Exception e) {
                runOnUiThread(() -> {
                    if (destroyed || !dialog.isShowing() || token != searchRequestId) return;
                    results.removeAllViews();
                    showError(e);
                });
            }
        });
    }

    private void searchQuotes(String text, LinearLayout results, Dialog dialog) {
        // Advancing the token makes a pending body search discard its results once quote mode
        // takes over.
        searchRequestId++;
        // Matching ignores case, using Locale.ROOT so the result does not depend on the device
        // language.
        String needle = text.trim().toLowerCase(Locale.ROOT);
        results.removeAllViews();
        if (needle.isEmpty()) {
            results.addView(label("输入要查找的文字", 14, false));
            return;
        }
        int count = 0;
        for (Store.Quote quote : store.workNotes(workId)) {
            // Only notes of kind "quote" are searched. Other note kinds are skipped.
            if (!quote.kind.equals("quote")) continue;
            // Body, comment and chapter are joined with spaces, so a needle containing a space can
            // match across two of these fields.
            String haystack = (quote.body + " " + quote.comment + " " + quote.chapter)
                    .toLowerCase(Locale.ROOT);
            if (!haystack.contains(needle)) continue;
            TextView choice = button((quote.chapter.isEmpty() ? "书摘" : quote.chapter) +
                            " · " + quote.day + "\n" + quote.body,
                    () -> {
                        dialog.dismiss();
                        showSavedQuote(quote);
                    });
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            choice.setPadding(dp(8), dp(8), dp(8), dp(8));
            results.addView(choice);
            count++;
            // This stops at 80 matches, the same limit as the body search, but shows no notice.
            if (count >= 80) break;
        }
        if (count == 0) results.addView(label("没有找到匹配的摘抄", 14, false));
    }

    private void showSavedQuote(Store.Quote quote) {
        AlertDialog dialog = readerAlert()
                .setTitle(quote.chapter.isEmpty() ? "摘抄" : quote.chapter)
                .setMessage(quote.body + (quote.comment.isEmpty() ? "" : "\n\n" + quote.comment))
                .setPositiveButton("关闭", null)
                .create();
        watchDialog(dialog, null);
        dialog.show();
    }

    private AlertDialog.Builder readerAlert() {
        // A background with more than 4.5:1 contrast against white is dark, so the dark dialog
        // theme is used.
        int theme = ThemePalette.contrastRatio(background, 0xffffffff) > 4.5
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        return new AlertDialog.Builder(this, theme);
    }

    private void showError(Exception error) {
        String detail = error.getMessage();
        Toast.makeText(this,
                "阅读失败：" + ((detail == null || detail.isEmpty()) ? "请重试" : detail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * This rounds to the nearest pixel. For example, 14dp at density 2.75 is 38.5, which becomes
     * 39px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(size);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private TextView button(String value, Runnable action) {
        TextView button = label(value, 14, true);
        button.setTextColor(accent);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private View iconButton(int kind, String description, Runnable action) {
        ReaderIcon button = new ReaderIcon(kind);
        button.setContentDescription(description);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        readerVisible = true;
        // Reading time is not counted while a modal is open or the view is being rebuilt. Zero
        // means no timing is running.
        readSince = modalDepth == 0 && !rebuilding ?
                SystemClock.elapsedRealtime() : 0;
        DeviceSessions.check(this, null);
        if (root != null) {
            root.setKeepScreenOn(autoTurnEnabled);
            // The theme is not reapplied while a modal is open.
            if (modalDepth == 0) applyTheme();
        }
        scheduleAutoTurn();
        // Any pending tick is removed first so that resuming twice never leaves two theme loops
        // running.
        themeTimer.removeCallbacks(themeTick);
        themeTimer.post(themeTick);
    }

    @Override
    protected void onPause() {
        readerVisible = false;
        autoTurnTimer.removeCallbacks(autoTurnTick);
        if (root != null) root.setKeepScreenOn(false);
        themeTimer.removeCallbacks(themeTick);
        if (scroll != null) {
            scroll.removeCallbacks(footerUpdate);
            // Pending delayed saves are cancelled, and the position is saved right away below, so
            // nothing is written after the pause.
            scroll.removeCallbacks(positionUpdate);
        }
        savePosition(true);
        readSince = 0;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        autoTurnTimer.removeCallbacks(autoTurnTick);
        if (pageAnimator != null) pageAnimator.cancel();
        photoRevision++;
        photoThemeReady = null;
        photoPreviewRefresh = null;
        if (root != null) root.setBackgroundColor(background);
        readerPhoto = null;
        // The close is queued on the worker, so it runs after any search already waiting there.
        // shutdown still lets queued tasks finish.
        if (store != null) worker.execute(() -> store.close());
        worker.shutdown();
        super.onDestroy();
    }

    private final class ReaderIcon extends View {
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Drawable gallery;
        /**
         * Kind 7 prefers the shared "image" drawable; if that comes back null, onDraw falls
         * through to the hand-drawn picture frame below.
         */
        ReaderIcon(int kind) { super(TxtReaderActivity.this); this.kind = kind; gallery = kind == 7 ? UiIcons.drawable(TxtReaderActivity.this, "image", accent) : null; setMinimumHeight(dp(48)); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (gallery != null) {
                // The drawable is capped at 24dp and centred, so a wider view keeps a fixed-size
                // icon instead of stretching it.
                int size = Math.min(dp(24), Math.min(getWidth(), getHeight()));
                int left = (getWidth() - size) / 2;
                int top = (getHeight() - size) / 2;
                gallery.setTint(accent);
                gallery.setBounds(left, top, left + size, top + size);
                gallery.draw(canvas);
                return;
            }
            // Shapes are drawn in a 64-unit box centred on the origin. For example, a 48px-tall
            // view gives scale 0.75, so a radius of 10 draws as 7.5px.
            float scale = Math.min(getWidth(), getHeight()) / 64f;
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            paint.setColor(accent); paint.setStrokeWidth(2.5f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (kind == 0) { canvas.drawLine(8, -13, -6, 0, paint); canvas.drawLine(-6, 0, 8, 13, paint); }
            else if (kind == 1) { canvas.drawCircle(-3, -3, 10, paint); canvas.drawLine(5, 5, 14, 14, paint); }
            else if (kind == 2) { paint.setStyle(Paint.Style.FILL); for (int y = -11; y <= 11; y += 11) canvas.drawCircle(0, y, 2.8f, paint); }
            else if (kind == 3) { for (int y = -11; y <= 11; y += 11) { canvas.drawCircle(-13, y, 1.5f, paint); canvas.drawLine(-7, y, 14, y, paint); } }
            else if (kind == 4) { canvas.drawCircle(0, 0, 13, paint); canvas.drawArc(-13, -13, 13, 13, -90, 255, false, paint); canvas.drawLine(0, 0, 7, -5, paint); }
            else if (kind == 7) {
                canvas.drawRoundRect(-15, -12, 15, 12, 3, 3, paint);
                canvas.drawCircle(6, -5, 3, paint);
                Path mountain = new Path();
                mountain.moveTo(-14, 9); mountain.lineTo(-4, -2); mountain.lineTo(4, 5); mountain.lineTo(9, 0); mountain.lineTo(15, 8);
                canvas.drawPath(mountain, paint);
            }
            else if (kind == 6) {
                canvas.drawLine(-10, -10, 10, 10, paint); canvas.drawLine(10, -10, -10, 10, paint);
            } else { paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)); paint.setTextSize(31); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("A", 0, 11, paint); }
            canvas.restore();
        }
    }
    private final class ReaderScroll extends ScrollView {
        private boolean tapCandidate;
        private boolean menuGesture;
        private long downTime;
        private float downX, downY;
        ReaderScroll() { super(TxtReaderActivity.this); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY(); downTime = event.getEventTime(); menuGesture = menuOpen;
                // A tap only counts if it starts while no page turn, page apply or window load is
                // running.
                tapCandidate = !turningPage && !applyingPage && !loadingWindow;
                if (downX >= getWidth() * 0.28f && downX <= getWidth() * 0.72f) logReader("CENTER_TOUCH_DOWN", "");
            }
            float dx = event.getX() - downX, dy = event.getY() - downY;
            long elapsed = event.getEventTime() - downTime; int action = event.getActionMasked(); int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Movement past the touch slop, a second finger or a cancel rules the gesture out as a
            // tap for the rest of the stream.
            if (Math.hypot(dx, dy) > slop || event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) tapCandidate = false;
            // While the menu is open, or was open at touch-down, every event is consumed. A quick
            // tap closes the menu and nothing reaches the text.
            if (menuGesture || menuOpen) {
                if (action == MotionEvent.ACTION_UP && tapCandidate && elapsed < 450) setMenu(false);
                return true;
            }
            if (action == MotionEvent.ACTION_UP && tapCandidate && elapsed < 450 && Math.abs(dx) < dp(12) && Math.abs(dy) < dp(12)) {
                int start = Selection.getSelectionStart(content.getText());
                int end = Selection.getSelectionEnd(content.getText());
                if (end <= start) {
                    long quoteId = quoteAt(event.getX(), event.getY());
                    if (quoteId > 0L) {
                        // Sends the child views a cancel so the tap does not also press or select
                        // text underneath the quote.
                        MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle();
                        editReaderQuote(quoteId);
                        return true;
                    }
                    if (prefs.getBoolean("tap_turn_enabled", true)) {
                        // Math.max(1, ...) keeps the ratio finite before layout, when the size is
                        // still 0.
                        float ratio = horizontalMode ? event.getX() / Math.max(1, getWidth()) : event.getY() / Math.max(1, getHeight());
                        if (ratio >= 0.28f && (horizontalMode ? event.getX() / Math.max(1, getWidth()) : event.getY() / Math.max(1, getHeight())) <= 0.72f) {
                            logReader("CENTER_TOUCH_UP", "");
                        }
                    } else logReader("CENTER_TOUCH_UP", "");
                    // Cancels the gesture for the children before acting, so the tap only turns
                    // the page or toggles the menu.
                    MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle();
                    clearSearchHighlight();
                    if (!prefs.getBoolean("tap_turn_enabled", true)) toggleMenu();
                    else {
                        float ratio = horizontalMode ? event.getX() / Math.max(1, getWidth()) : event.getY() / Math.max(1, getHeight());
                        // Tap zones are the first 28% (back), the last 28% (forward) and the
                        // middle (menu), along x in page mode and y in scroll mode.
                        if (ratio < 0.28f) turnPage(false);
                        else if (ratio > 0.72f) turnPage(true);
                        else toggleMenu();
                    }
                    return true;
                }
            }
            boolean value = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                clearSearchHighlight();
                // A swipe counts as a page turn only if it finishes within 1.5s, moves more than
                // 32dp, and is mostly horizontal (|dx| > 0.8·|dy|). A leftward swipe (dx < 0) goes
                // forward.
                if (horizontalMode && elapsed < 1500 && Math.abs(dx) > dp(32) && Math.abs(dx) > Math.abs(dy) * 0.8f) { turnPage(dx < 0); return true; }
            }
            return value;
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!horizontalMode) {
                boolean value = super.onInterceptTouchEvent(event);
                // If the ScrollView takes the gesture at down, the tap path must not fire as well.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && value) tapCandidate = false;
                return value;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - downX, dy = event.getY() - downY;
                int start = Selection.getSelectionStart(content.getText());
                int end = Selection.getSelectionEnd(content.getText());
                // In page mode a drag past 8dp is taken from the text unless a selection exists,
                // so selection handles can still be dragged.
                if (end <= start && Math.hypot(dx, dy) > dp(8)) return true;
            }
            return false;
        }
        /**
         * In page mode touches are consumed here without scrolling; only turnPage moves the
         * content.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { return horizontalMode || super.onTouchEvent(event); }
        /**
         * Fling or scroll animation is frozen while the menu is open or a page is being applied or
         * loaded.
         */
        @Override public void computeScroll() { if (!menuOpen && !applyingPage && !loadingWindow) super.computeScroll(); }
        @Override public void scrollTo(int x, int y) {
            // The scroll field is still null while the ScrollView constructor runs, so nothing is
            // logged then.
            if (scroll != null) logReader("SCROLL_TO", "reason=" + readerScrollReason + " requested=" + y + (horizontalMode && !authorizedReaderScroll ? " blocked" : ""));
            // In page mode only scrolls made while authorizedReaderScroll is set move the view.
            // Framework scrolls such as focus or layout are dropped.
            if (horizontalMode && !authorizedReaderScroll) return;
            super.scrollTo(x, y);
        }
        @Override public void scrollBy(int x, int y) { logReader("SCROLL_BY", "reason=" + readerScrollReason + " delta=" + y); super.scrollBy(x, y); }
        @Override protected void dispatchDraw(Canvas canvas) {
            if (horizontalMode && content != null && content.getLayout() != null) {
                // In page mode, clip drawing to the lines that fit fully on the page.
                int[] range = fullLineBounds(getScrollY(), getHeight());
                // An empty line range falls back to unclipped drawing rather than drawing nothing.
                if (range[3] <= range[2]) { super.dispatchDraw(canvas); return; }
                canvas.save();
                // Clips to the page's full lines so a partly visible line at the top or bottom
                // edge is hidden.
                canvas.clipRect(0, getScrollY() + range[2], getWidth(), getScrollY() + range[3]);
                super.dispatchDraw(canvas);
                canvas.restore();
            } else super.dispatchDraw(canvas);
        }
    }
    private static final class ChapterSpacingSpan implements LineHeightSpan {
        final int first;
        final int last;
        final int above;
        final int below;

        ChapterSpacingSpan(int first, int last, int above, int below) {
            this.first = first;
            this.last = last;
            this.above = above;
            this.below = below;
        }

        @Override public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // The space above goes only on the line that contains offset first.
            if (start <= first && end > first) {
                fm.ascent -= above;
                fm.top -= above;
            }
            // The space below goes on the line that holds the character just before last.
            if (start < last && end >= last) {
                fm.descent += below;
                fm.bottom += below;
            }
        }
    }

    private static final class PageSlot {
        final String slotId;
        RenderedPage page;
        String boundPageId;
        String renderedPageId;

        PageSlot(String slotId) {
            this.slotId = slotId;
        }

        void bind(RenderedPage rendered) {
            if (rendered == null) return;
            // A slot holds one page at a time; it must be released before it can be bound again. A
            // null page is ignored.
            if (page != null) throw new IllegalStateException("页面槽位重复绑定：" + slotId);
            page = rendered;
            boundPageId = rendered.pageId;
            renderedPageId = rendered.pageId;
        }

        boolean ready() {
            // Ready only if the bitmap is still live and all three page ids agree.
            return page != null && page.bitmap != null && !page.bitmap.isRecycled()
                    && boundPageId != null && boundPageId.equals(renderedPageId) && boundPageId.equals(page.pageId);
        }

        void release() {
            // The slot owns the bitmap, so releasing it recycles the bitmap for every other holder
            // too.
            if (page != null) page.bitmap.recycle();
            page = null;
            boundPageId = null;
            renderedPageId = null;
        }
    }
    private final class PageTransitionView extends View {
        final PageSlot current;
        final PageSlot target;
        final int direction;
        float progress;

        PageTransitionView(PageSlot current, PageSlot target, int direction) {
            super(TxtReaderActivity.this);
            this.current = current;
            this.target = target;
            this.direction = direction;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing until both slots are ready, so a recycled or missing bitmap is never
            // drawn.
            if (!current.ready() || !target.ready()) return;
            canvas.drawColor(background);
            int width = getWidth();
            // Progress runs from 0 to 1. For example, with width 1080, direction 1 and progress
            // 0.25, the current page sits at x = -270 and the target at x = 810.
            canvas.drawBitmap(current.page.bitmap, -direction * width * progress, 0, null);
            canvas.drawBitmap(target.page.bitmap, direction * width * (1f - progress), 0, null);
        }
    }

}
