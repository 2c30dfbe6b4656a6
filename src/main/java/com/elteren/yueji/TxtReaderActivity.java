package com.elteren.yueji;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.LruCache;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.AuthActivity;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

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

}
