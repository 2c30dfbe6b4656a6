package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elteren.yueji.account.AccountActivity;
import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.AuthActivity;
import com.elteren.yueji.account.DeviceSessions;
import com.elteren.yueji.account.FeedbackActivity;
import com.elteren.yueji.account.WishlistActivity;
import com.elteren.yueji.entitlement.QuotaOperation;
import com.elteren.yueji.update.UpdateManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The launcher activity. Signed out it shows a landing and hands over to AuthActivity; signed in,
 * or as a guest, it holds the Store and shows the bottom pages, with sub-pages pushed above them.
 */
public class MainActivity extends Activity implements FootprintTimeline.Host {
    /** Bottom bar labels, in the order pageView builds the pages. */
    private static final String[] PAGES = {"书架", "日历", "摘抄", "统计", "设置"};

    /**
     * A single thread, so background work runs in the order it is queued; the store is closed on
     * it too, after the work already queued. Shut down in onDestroy.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Open while someone is signed in or a guest previews; null on the signed-out landing. */
    Store store;
    /** GuestMode.scope when the store opened; another live scope reopens it. */
    private String scope = "";
    /** Resolved again by each render, so a palette change applies from the next one. */
    AccountUi ui;
    ThemePalette palette;
    final OnboardingFlow guides = new OnboardingFlow(this);
    /**
     * The content view: the main layout first, pushed sub-pages above it. Null until the first
     * render.
     */
    private FrameLayout root;
    private FrameLayout body;
    private LinearLayout bar;
    private int page;
    private final List<View> stack = new ArrayList<>();
    /** Set by the page that opens one, so onActivityResult hands its picks back. */
    QuoteShareDialog quoteShare;
    WorkShowcaseDialog showcase;
    /** Result handlers of activities that pages started, by the request code onResult gave out. */
    private final Map<Integer, BiConsumer<Integer, Intent>> results = new HashMap<>();
    private int nextRequest = 100;
    private final ShelfPage shelf = new ShelfPage(this);
    private final CalendarPage calendar = new CalendarPage(this);
    private final QuotesPage quotes = new QuotesPage(this);
    private final StatsPage stats = new StatsPage(this);
    private final SettingsPage settings = new SettingsPage(this);

    /**
     * The launch theme goes on before any content. The shell is drawn by StartupScreen's ready,
     * and a signed-out launch opens the sign-in screen over the landing at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupScreen.prepare(this);
        super.onCreate(savedInstanceState);
        InstallGuides.resetAlpha151(this);
        StartupScreen.show(this, () -> {
            render();
            if (store == null) signIn();
            else remindBackup();
        });
        UpdateManager.checkOnLaunch(this, () -> !isFinishing());
    }

    /** AuthActivity brings the launch intent back here after a sign-in. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceSessions.check(this, this::refresh);
        QuotaOperation.resumed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BiConsumer<Integer, Intent> waiting = results.remove(requestCode);
        if (waiting != null) waiting.accept(resultCode, data);
        else if ((requestCode == QuoteShareDialog.PICK_BACKGROUND
                || requestCode == QuoteShareDialog.PICK_SAVE_FOLDER) && quoteShare != null)
            quoteShare.handleResult(requestCode, resultCode, data);
        else if (requestCode == WorkShowcaseDialog.PICK_SAVE_FOLDER && showcase != null)
            showcase.handleResult(resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (stack.isEmpty()) super.onBackPressed();
        else back();
    }

    @Override
    protected void onDestroy() {
        guides.cancel();
        closeStore();
        worker.shutdown();
        super.onDestroy();
    }

    /** The local date as yyyy-MM-dd; Locale.US keeps the digits ASCII. */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Draws the landing, or with an open store the bottom bar and the current page. */
    private void render() {
        guides.cancel();
        stack.clear();
        ui = new AccountUi(this);
        palette = AccountUi.selectedPalette(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.background);
        setContentView(root);
        if (!open()) {
            landing();
            return;
        }
        LinearLayout main = vertical();
        body = new FrameLayout(this);
        main.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        bar = new LinearLayout(this);
        bar.setBackgroundColor(ui.surface);
        for (int index = 0; index < PAGES.length; index++) {
            int target = index;
            TextView tab = text(PAGES[index], 14, ui.muted, false);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(view -> show(target));
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        main.addView(bar);
        root.addView(main);
        show(page);
    }

    /**
     * Opens the store for the live scope; a store of another scope, or of nobody, is closed
     * first. False when nobody is signed in or the records can't be opened.
     */
    private boolean open() {
        boolean present = GuestMode.active(this) || !AccountState.activeUser(this).isEmpty();
        String live = GuestMode.scope(this);
        if (store != null && (!present || !live.equals(scope))) closeStore();
        if (!present || store != null) return present;
        try {
            AppStorage.prepare(this);
            InstallGuides.prepareScenes(this);
            store = new Store(this);
        } catch (Exception failure) {
            toast(failure.getMessage());
            return false;
        }
        scope = live;
        page = 0;
        return true;
    }

    private void closeStore() {
        Store old = store;
        store = null;
        if (old != null) worker.execute(old::close);
    }

    private void landing() {
        LinearLayout column = vertical();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(32), 0, dp(32), 0);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_mark);
        column.addView(brand, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView name = text("阅记", 28, ui.text, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(12), 0, dp(40));
        column.addView(name);
        column.addView(button("登录 / 注册", this::signIn), new LinearLayout.LayoutParams(-1, -2));
        TextView guest = ui.action("游客预览", false);
        guest.setOnClickListener(view -> {
            GuestMode.enter(this);
            render();
        });
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2);
        below.topMargin = dp(12);
        column.addView(guest, below);
        root.addView(column);
    }

    /**
     * Opens AuthActivity with this launch intent as pending_open. CLEAR_TOP and SINGLE_TOP bring
     * this activity back through onNewIntent after the sign-in instead of stacking a second one.
     */
    void signIn() {
        Intent pending = new Intent(getIntent())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(new Intent(this, AuthActivity.class).putExtra("pending_open", pending));
    }

    /** Ends the guest preview and returns to the signed-out landing. */
    void leaveGuest() {
        GuestMode.leave(this);
        render();
    }

    /** Shows bottom page index and marks its tab. */
    void show(int index) {
        page = index;
        for (int tab = 0; tab < bar.getChildCount(); tab++) {
            TextView label = (TextView) bar.getChildAt(tab);
            label.setTextColor(tab == index ? ui.accent : ui.muted);
            label.setTypeface(Typeface.DEFAULT, tab == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        body.removeAllViews();
        body.addView(pageView(index));
    }

    private View pageView(int index) {
        switch (index) {
            case 1: return calendar.view();
            case 2: return quotes.view();
            case 3: return stats.view();
            case 4: return settings.view();
            default: return shelf.view();
        }
    }

    /** Rebuilds the current page, or the whole shell when the scope changed meanwhile. */
    void refresh() {
        if (root == null) return;
        if (store == null || !scope.equals(GuestMode.scope(this))) render();
        else show(page);
    }

    /** Shows view above the current page until back(). */
    void push(View view) {
        guides.cancel();
        if (view.getBackground() == null) view.setBackgroundColor(ui.background);
        // Clickable, so touches don't fall through to the page below.
        view.setClickable(true);
        stack.add(view);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Closes the top sub-page with the return transition. */
    void back() {
        if (stack.isEmpty()) return;
        View top = stack.remove(stack.size() - 1);
        PageTransitions.back(this, () -> root.removeView(top));
    }

    /** Shows lesson once over the shell, while the page that asked is still the one on top. */
    void guide(String lesson, SpotlightGuide.Step... steps) {
        int shown = page;
        guides.highlight(lesson, root, palette, () -> stack.isEmpty() && page == shown, null, steps);
    }

    /** A request code for startActivityForResult or ImagePicker.open; handler gets resultCode and data. */
    int onResult(BiConsumer<Integer, Intent> handler) {
        results.put(nextRequest, handler);
        return nextRequest++;
    }

    /** The system's document picker; picked gets the document chosen. */
    void openDocument(Consumer<Uri> picked) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(intent, onResult((code, data) -> {
            if (code == RESULT_OK && data != null && data.getData() != null) picked.accept(data.getData());
        }));
    }

    /** A picked document's display name, else the last part of its path. */
    String documentName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
            // A document without a provider row is named by its path.
        }
        String path = String.valueOf(uri.getPath());
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Runs work on the worker and done with its result on the UI thread. A failure shows as a
     * toast, a denied feature as its upgrade prompt.
     */
    <T> void background(Callable<T> work, Consumer<T> done) {
        worker.execute(() -> {
            try {
                T result = work.call();
                handler.post(() -> {
                    if (!isDestroyed()) done.accept(result);
                });
            } catch (Membership.Denied denied) {
                Membership.show(this, denied.feature, denied.getMessage());
            } catch (Exception failure) {
                handler.post(() -> toast(failure.getMessage() == null ? failure.toString()
                        : failure.getMessage()));
            }
        });
    }

    /** Runs a store write on the worker, then done on the UI thread; failures show as background's do. */
    void write(Runnable write, Runnable done) {
        background(() -> {
            write.run();
            return true;
        }, written -> done.run());
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = ui.text(value, sizeSp, bold);
        view.setTextColor(color);
        return view;
    }

    /**
     * UiIcons' icon for name (a category's key also as "category_" + key), MembershipWidgets'
     * chevron for "chevron_down" / "_left" / "_right", or a plain shape in color for a name with no
     * art: a short bar, as a line of text, for "timeline_quote", a dot for any other.
     */
    public View icon(String name, int color, int size) {
        if (name.startsWith("chevron_")) {
            View chevron = MembershipWidgets.icon(this, name.equals("chevron_down") ? "down" : "next", color);
            chevron.setScaleX(name.equals("chevron_left") ? -1 : 1);
            return chevron;
        }
        ImageView view = UiIcons.view(this, name.replaceFirst("^category_", ""), color);
        if (view == null) {
            GradientDrawable dot = ui.shape(color, size);
            if (name.equals("timeline_quote")) dot.setSize(dp(size) * 3 / 4, dp(size) / 4);
            else dot.setSize(dp(size) / 2, dp(size) / 2);
            view = new ImageView(this);
            view.setImageDrawable(dot);
            view.setScaleType(ImageView.ScaleType.CENTER);
        }
        view.setMinimumWidth(dp(size));
        view.setMinimumHeight(dp(size));
        return view;
    }

    /** Gives a card its rounded surface, tinted with the average colour of cover when it has one. */
    public void decorate(View view, String cover) {
        Bitmap bitmap = coverBitmap(cover, 8, 8);
        int tint = bitmap == null ? ui.surface : ThemePalette.mix(ui.surface,
                Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0), 0.9f);
        view.setBackground(ui.outlined(tint, 14));
    }

    /** The entry's cover at width × height dp, or an empty soft tile without one. */
    public ImageView cover(TimelineData.Entry entry, int width, int height) {
        return cover(entry.cover, width, height);
    }

    /** The cover named relative to AppStorage.covers at width × height dp, or an empty soft tile. */
    ImageView cover(String cover, int width, int height) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(ui.shape(palette.primarySoft, 6));
        view.setClipToOutline(true);
        Bitmap bitmap = coverBitmap(cover, dp(width), dp(height));
        if (bitmap != null) view.setImageBitmap(bitmap);
        return view;
    }

    /**
     * Decodes a cover named relative to AppStorage.covers, halved while it stays at least
     * width × height px; null when there is none.
     */
    Bitmap coverBitmap(String name, int width, int height) {
        if (name == null || name.isEmpty()) return null;
        String path = new File(AppStorage.covers(this), name).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A single choice; picking an option closes the list and passes its index. */
    public void choose(String title, String[] options, int checked, IntConsumer listener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(options, checked, (shown, which) -> {
                    shown.dismiss();
                    listener.accept(which);
                })
                .setNegativeButton("取消", null).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
    }

    void confirm(String title, String message, Runnable ok) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (shown, which) -> ok.run()).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
    }

    /** Shows content in a bottom sheet; the caller dismisses the returned dialog. */
    Dialog sheet(View content) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(ui.shape(ui.surface, 18));
        scroll.addView(content);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        PageTransitions.dialog(window);
        dialog.show();
        window.setLayout(-1, -2);
        return dialog;
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    TextView button(String label, Runnable action) {
        TextView view = ui.action(label, true);
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    /** A label over a themed input, both added to parent; the hint repeats the label. */
    EditText field(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 14, ui.text, true));
        EditText input = new EditText(this);
        ui.field(input);
        input.setHint(label);
        input.setText(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(50));
        params.topMargin = dp(6);
        params.bottomMargin = dp(12);
        parent.addView(input, params);
        return input;
    }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** A bottom page's column: padded, with its title on top. */
    LinearLayout page(String title) {
        LinearLayout column = vertical();
        column.setPadding(dp(20), dp(16), dp(20), 0);
        column.addView(text(title, 24, ui.text, true), new LinearLayout.LayoutParams(-1, dp(48)));
        return column;
    }

    // region account entries
    /**
     * The account rows of settings. The account page and its membership and invitation pages
     * need a signed-in account, so a guest gets only the wishlist, help and feedback, the user group
     * and the update check.
     */
    void accountEntries(LinearLayout page) {
        if (!store.isGuest()) {
            settings.row(page, "账号管理", () -> startActivity(new Intent(this, AccountActivity.class)));
            settings.row(page, "会员权益", () -> startActivity(new Intent(this, AccountActivity.class)
                    .putExtra("membership", true)));
            settings.row(page, "邀请码", () -> startActivity(new Intent(this, AccountActivity.class)
                    .putExtra("show_invitations", true)));
        }
        settings.row(page, "心愿单", () -> startActivity(new Intent(this, WishlistActivity.class)));
        settings.row(page, "帮助与反馈", () -> startActivity(new Intent(this, FeedbackActivity.class)));
        settings.row(page, "用户群", () -> UserGroupDialog.show(this, worker, null));
        settings.row(page, "检查更新", () -> UpdateManager.check(this, true));
    }

    // endregion

    // region shelf, work editor and detail
    /** The work editor on screen; editWork opens one at a time. */
    private WorkEditor workEditor;

    /**
     * Opens the full work editor over the current page; null starts a new work. A save writes
     * into the work given, then refresh() rebuilds the current bottom page.
     */
    void editWork(Store.Work work) {
        workEditor = new WorkEditor(this, work);
    }

    void showLibrarySearchAction(Runnable[] pendingFilter, Handler handler, EditText keyword, TextView scopeButton,
            LinearLayout searchRow, List items, Map itemMap, LinearLayout listContainer, FrameLayout overlay,
            View[] closeButton, View listScroll) {
        shelf.search(pendingFilter, handler, keyword, scopeButton, searchRow, items, itemMap, listContainer, overlay,
                closeButton, listScroll);
    }

    void multiChoicePanelAction(FrameLayout overlay, boolean[] selected, int measuredHeight, TextView hint,
            LinearLayout panel, String[] options) {
        shelf.choices(overlay, selected, measuredHeight, hint, panel, options);
    }

    /**
     * The editor's save. WorkEditor passes its inputs at these positions: 2 the stored work (null
     * when new), 4 the work the form writes into, 7 chapter count, 8 word count, 9 episode count,
     * 10 season label, 13 cast, 15 book kind, 19 genre, 21 characters, 22 price, 25 source link,
     * 26 creator, 27 title, 28 description, 33 Jinjiang rating, 34 Douban rating, 35 platform
     * rating, 36 its source, 37 new tags, 40 release date, 48 series link, 53 platform, 54 series
     * title, 55 studio, 58 series total, 62 the link and 83 the cover the work had when opened,
     * 67-69 purchased, serializing and stopped, 79 the first footprint (null when editing), 80 the
     * picked tags; the other positions get null or values the save needn't read.
     */
    void editWorkClickAction(EditText languageInput, Store.Work storedWork, TypePicker typePicker,
            Store.Work work, EditText calendarValue, EditText concurrentSerializationInput,
            EditText chapterCountInput, EditText wordCountInput, EditText episodeCountInput,
            EditText seasonLabelInput, EditText movieFormatInput, EditText movieTalkbackInput, EditText castInput,
            EditText dramaSourceTypeInput, GenrePicker bookKindPicker, EditText languageCodeInput,
            EditText langCodeInput, EditText languageInputInput, GenrePicker genrePicker,
            EditText engineInput, EditText charactersInput, EditText priceInput,
            EditText universalCreatorInput, ImportFields importFields, EditText urlInput, EditText creatorInput,
            EditText titleInput, EditText summaryInput, EditText wxContentInput, EditText typeInput,
            EditText universalCoverInput, EditText tasteGenreInput, EditText jinjiangRatingInput,
            EditText doubanRatingInput, EditText platformRatingInput, EditText ratingSourceInput,
            EditText newTagsInput, EditText typeZhInput, EditText universalKeywordsInput,
            EditText publicationDateInput, CheckBox interactiveControl, EditText youtubeUrlInput,
            EditText youtubeCoverInput, EditText youtubeDirectorInput, EditText youtubeKeywordInput,
            EditText youtubeTranscriptInput, EditText youtubeVideoIdentifierInput, EditText seriesUrlInput,
            EditText bilibiliAuthorInput, EditText videoKeywordsInput, CheckBox youtubeVideoControl,
            EditText videoTranscriptInput, EditText platformInput, EditText seriesTitleInput,
            EditText studioInput, EditText rawUploadUrlInput, CheckBox livestreamControl,
            EditText seriesTotalInput, EditText bookWriterInput, EditText bookKeywordsInput, String storedTitle,
            String storedUrl, CheckBox memoirControl, CheckBox supernaturalControl,
            CheckBox concurrentSerializationControl, CheckBox bandDeletionControl,
            PurchaseMonthControl purchasedControl, PurchaseMonthControl serializingControl,
            PurchaseMonthControl stoppedControl, PurchaseMonthControl monthlyNovelizedControl,
            CheckBox livePerformerControl, CheckBox liveSingerMatchControl, CheckBox liveProgramMatchControl,
            CheckBox announcementGuestControl, CheckBox announcementHotControl,
            CheckBox announcementSubmissionControl, CheckBox announcementAuthenticityControl,
            CheckBox announcementReviewControl, FirstFootprintForm firstFootprintForm, Set savedTags,
            String storedAuthor, Dialog editor, String storedCover, String storedGenres, String fetchedTitle,
            String fetchedAuthor, View view) {
        String title = WorkEditor.value(titleInput);
        if (title.isEmpty()) {
            toast("请填写作品名");
            return;
        }
        work.title = title;
        work.type = typePicker.type();
        work.categoryId = typePicker.categoryId();
        work.creator = WorkEditor.value(creatorInput);
        work.bookKind = bookKindPicker.value().isEmpty() ? "网络小说" : bookKindPicker.value();
        work.genre = genrePicker.value();
        work.cast = WorkEditor.value(castInput);
        work.characters = WorkEditor.value(charactersInput);
        work.wordCount = WorkEditor.value(wordCountInput);
        work.chapterCount = WorkEditor.value(chapterCountInput);
        work.episodeCount = WorkEditor.value(episodeCountInput);
        work.price = WorkEditor.value(priceInput);
        work.releaseDate = WorkEditor.value(publicationDateInput);
        work.description = WorkEditor.value(summaryInput);
        work.platform = WorkEditor.value(platformInput);
        work.sourceUrl = WorkEditor.value(urlInput);
        work.cover = importFields.cover[0];
        work.studio = WorkEditor.value(studioInput);
        work.doubanRating = WorkEditor.value(doubanRatingInput);
        work.jinjiangRating = WorkEditor.value(jinjiangRatingInput);
        work.platformRating = WorkEditor.value(platformRatingInput);
        work.platformRatingSource = WorkEditor.value(ratingSourceInput);
        work.seriesTitle = WorkEditor.value(seriesTitleInput);
        work.seriesSourceUrl = WorkEditor.value(seriesUrlInput);
        work.seasonLabel = WorkEditor.value(seasonLabelInput);
        try {
            work.seriesTotal = Math.max(0, Integer.parseInt(WorkEditor.value(seriesTotalInput)));
        } catch (NumberFormatException blank) {
            work.seriesTotal = 0;
        }
        work.purchased = purchasedControl.checked;
        work.purchaseMonth = purchasedControl.month;
        work.serializing = serializingControl.checked;
        work.stopped = stoppedControl.checked;
        Set<String> tags = new LinkedHashSet<>();
        for (Object tag : savedTags) tags.add(tag.toString());
        tags.addAll(Store.splitTags(WorkEditor.value(newTagsInput)));
        work.tags = String.join("，", tags);
        workEditor.save(work, storedUrl, storedCover, firstFootprintForm, editor);
    }

    void editWorkCoverAction(LinearLayout row, String[] selectedCover, Store.Work item, Dialog editor,
            TextView selectionMark) {
        workEditor.cover(row, selectedCover, item, editor, selectionMark);
    }

    void editWorkFetchAction(EditText queryInput, EditText fetchedTitle, TypePicker typePicker,
            EditText fetchedCreator, EditText fetchedYear, EditText fetchedDetail, ImageView coverPreview) {
        workEditor.fetch(queryInput, fetchedTitle, typePicker, fetchedCreator, fetchedYear, fetchedDetail,
                coverPreview);
    }

    void editWorkFootprintAction(FirstFootprintForm footprint, TypePicker typePicker, EditText titleInput,
            EditText creatorInput, EditText publicationYearInput, EditText ratingInput,
            EditText contentInput) {
        workEditor.footprint(footprint, typePicker, titleInput, creatorInput, publicationYearInput,
                ratingInput, contentInput);
    }

    void editWorkLayoutAction(LinearLayout headerRow, EditText titleInput, EditText creatorInput,
            TextView letter, TextView imagePromptView, TextView coverAddIcon) {
        workEditor.layout(headerRow, titleInput, creatorInput, letter, imagePromptView,
                coverAddIcon);
    }

    void editWorkLanguageToggleAction(LinearLayout moreFields, EditText platformInput,
            EditText releaseDateInput, EditText descriptionInput, EditText seriesTitleInput,
            CompoundButton buttonView, boolean checked) {
        workEditor.section(moreFields, buttonView, checked, platformInput, releaseDateInput,
                descriptionInput, seriesTitleInput);
    }

    void editWorkDurationToggleAction(LinearLayout sizeFields, EditText episodesInput, EditText chaptersInput,
            EditText wordsInput, EditText priceInput, EditText studioInput,
            CompoundButton buttonView, boolean checked) {
        workEditor.section(sizeFields, buttonView, checked, episodesInput, chaptersInput, wordsInput,
                priceInput, studioInput);
    }

    /**
     * The work type of the editor: the built-in types, then the custom categories whose name is
     * not a type. A category keeps its id; a work's type is its category's rule.
     */
    static final class TypePicker extends WorkEditor.Chips {
        private final List<Store.Category> categories;
        private String type;
        private long categoryId;

        TypePicker(MainActivity activity, List<Store.Category> categories, String type, long categoryId) {
            super(activity);
            this.categories = categories;
            this.type = type;
            this.categoryId = categoryId;
            for (String name : Store.TYPES) chip(name, () -> pick(name, 0));
            for (Store.Category category : categories)
                if (!Arrays.asList(Store.TYPES).contains(category.name))
                    chip(category.name, () -> pick(CategoryRules.workType(category.baseType), category.id));
            mark();
        }

        private void pick(String type, long categoryId) {
            this.type = type;
            this.categoryId = categoryId;
            mark();
        }

        private void mark() {
            Store.Category category = category();
            select(category == null || Arrays.asList(Store.TYPES).contains(category.name) ? type : category.name);
        }

        String type() {
            return type;
        }

        long categoryId() {
            return categoryId;
        }

        /** The picked custom category, or null for a built-in type. */
        Store.Category category() {
            for (Store.Category category : categories) if (category.id == categoryId) return category;
            return null;
        }
    }

    /** One pick among chips, or several when multiple; a tap on a picked chip drops it. */
    static final class GenrePicker extends WorkEditor.Chips {
        private final boolean multiple;
        private final Set<String> picked = new LinkedHashSet<>();

        GenrePicker(MainActivity activity, boolean multiple) {
            super(activity);
            this.multiple = multiple;
        }

        /** Shows options, with a picked value that is not among them kept at the end. */
        void options(String... options) {
            row.removeAllViews();
            Set<String> shown = new LinkedHashSet<>(Arrays.asList(options));
            shown.addAll(picked);
            for (String option : shown) chip(option, () -> {
                if (!picked.remove(option)) {
                    if (!multiple) picked.clear();
                    picked.add(option);
                }
                mark();
            });
            mark();
        }

        void select(String value) {
            if (!multiple) picked.clear();
            if (!value.isEmpty()) picked.add(value);
            options(shownOptions());
        }

        private String[] shownOptions() {
            String[] shown = new String[row.getChildCount()];
            for (int index = 0; index < shown.length; index++)
                shown[index] = ((TextView) row.getChildAt(index)).getText().toString();
            return shown;
        }

        private void mark() {
            for (int index = 0; index < row.getChildCount(); index++) {
                TextView chip = (TextView) row.getChildAt(index);
                WorkEditor.mark(activity, chip, picked.contains(chip.getText().toString()));
            }
        }

        Set<String> selected() {
            return picked;
        }

        String value() {
            return String.join("，", picked);
        }
    }

    /**
     * A toggle chip. With a month (已购), a long press while on sets it as yyyy-MM; empty lets the
     * store take the current month.
     */
    static final class PurchaseMonthControl extends TextView {
        private final MainActivity activity;
        private final String label;
        boolean checked;
        String month;

        PurchaseMonthControl(MainActivity activity, String label, boolean checked, String month, boolean monthly) {
            super(activity);
            this.activity = activity;
            this.label = label;
            this.checked = checked;
            this.month = month;
            WorkEditor.style(activity, this);
            setOnClickListener(view -> {
                this.checked = !this.checked;
                show();
            });
            if (monthly) setOnLongClickListener(view -> {
                if (this.checked) editMonth();
                return this.checked;
            });
            show();
        }

        private void editMonth() {
            LinearLayout box = activity.vertical();
            box.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
            EditText input = activity.field(box, "购入月份", month);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(label).setView(box)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (shown, which) -> {
                        String value = WorkEditor.value(input);
                        if (value.isEmpty() || value.matches("[0-9]{4}-(0[1-9]|1[0-2])")) {
                            month = value;
                            show();
                        } else {
                            activity.toast("月份格式为 2024-05");
                        }
                    }).create();
            PageTransitions.dialog(dialog.getWindow());
            dialog.show();
        }

        private void show() {
            setText(checked && !month.isEmpty() ? label + " · " + month : label);
            WorkEditor.mark(activity, this, checked);
        }
    }

    /**
     * The first footprint of a new work: a status, and with it thoughts, and a rating once
     * finished or dropped. Without a status no footprint is saved.
     */
    static final class FirstFootprintForm extends LinearLayout {
        final TextView heading;
        final LinearLayout statuses;
        final LinearLayout details;
        final EditText rating;
        final EditText thoughts;
        String status = "";
        /** The editor's step, run after a status pick and a type change. */
        Runnable changed;

        FirstFootprintForm(MainActivity activity) {
            super(activity);
            setOrientation(VERTICAL);
            heading = activity.text("首条足迹", 15, activity.ui.text, true);
            addView(heading);
            statuses = new LinearLayout(activity);
            for (String name : Store.STATUSES) {
                TextView chip = WorkEditor.chip(activity, name);
                chip.setTag(name);
                chip.setOnClickListener(view -> {
                    status = status.equals(name) ? "" : name;
                    for (int index = 0; index < statuses.getChildCount(); index++)
                        WorkEditor.mark(activity, (TextView) statuses.getChildAt(index),
                                status.equals(statuses.getChildAt(index).getTag()));
                    if (changed != null) changed.run();
                });
                statuses.addView(chip);
            }
            addView(statuses);
            details = activity.vertical();
            LinearLayout rated = activity.vertical();
            details.addView(rated);
            rating = activity.field(rated, "评分（0-10）", "");
            rating.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            thoughts = activity.field(details, "感想", "");
            addView(details);
        }

        /** Today's footprint with the picked status, its work still to set; null without one. */
        Store.Footprint footprint() {
            if (status.isEmpty()) return null;
            Store.Footprint footprint = new Store.Footprint();
            footprint.day = today();
            footprint.status = status;
            footprint.thoughts = WorkEditor.value(thoughts);
            try {
                footprint.rating = rating.isShown() ? Math.max(0, Math.min(10,
                        Double.parseDouble(WorkEditor.value(rating)))) : 0;
            } catch (NumberFormatException blank) {
                footprint.rating = 0;
            }
            return footprint;
        }
    }

    /**
     * The editor inputs that a search hit or pasted text fills. cover is the editor's picked cover
     * name (shared with its cover step); coverLink fetches a cover from a link into it.
     */
    static final class ImportFields {
        EditText title, creator, cast, characters, studio, wordCount, chapterCount, episodeCount, price;
        EditText releaseDate, description, platform, url, doubanRating, jinjiangRating, platformRating;
        EditText ratingSource, seriesTitle, seasonLabel;
        GenrePicker bookKind, genre;
        Set<String> tags;
        Runnable tagsChanged;
        final String[] cover = {""};
        Consumer<String> coverLink;

        /** Sets each input that page has a value for; returns how many. */
        int fill(PageImport page) {
            EditText[] inputs = {title, creator, cast, characters, studio, wordCount, chapterCount, episodeCount,
                    price, releaseDate, description, platform, url, doubanRating, jinjiangRating, platformRating,
                    seasonLabel};
            String[] values = {page.title, page.creator, page.cast, page.characters, page.studio,
                    PageImport.wordCountNumber(page.wordCount), page.chapterCount,
                    page.episodeCount.isEmpty() ? page.movieDuration : page.episodeCount, page.price,
                    page.releaseDate, page.description, page.broadcastPlatform, page.url, page.doubanRating,
                    page.jinjiangRating, page.sourceRating, page.seasonLabel};
            int filled = 0;
            for (int index = 0; index < inputs.length; index++) {
                if (values[index].isEmpty() || inputs[index] == null) continue;
                inputs[index].setText(values[index]);
                filled++;
            }
            if (!page.genre.isEmpty() && genre != null) {
                String category = PageImport.genreCategory(page.genre);
                genre.select(category.isEmpty() ? page.genre : category);
                filled++;
            }
            if (!page.tags.isEmpty() && tags != null) {
                tags.addAll(Store.splitTags(page.tags));
                if (tagsChanged != null) tagsChanged.run();
                filled++;
            }
            if (!page.cover.isEmpty() && coverLink != null) {
                coverLink.accept(page.cover);
                filled++;
            }
            return filled;
        }
    }

    // Work detail: the page on top, and the members its helpers call, each handed to that page.

    /** The work detail page on top; closing one gives back the one it was opened over. */
    WorkDetailPage detail;

    /** Pushes the detail page of workId. */
    public void openWork(long workId) {
        WorkDetailPage page = new WorkDetailPage(this, workId);
        detail = page;
        push(page.view());
    }

    void renderDetailAction(TxtLibrary.Book txtBook, Store.Work associatedWork, long workId, View view) {
        if (txtBook == null) importBook(associatedWork);
        else openReader(workId);
    }

    void renderWorkNotesAction(Store.Quote quote, boolean editing, Store.Work work, boolean planned, View view) {
        detail.openNote(quote, work);
    }

    void relationMenuAction(Dialog[] editor, Store.Work work, long origin) {
        detail.relationMenu(editor, work, origin);
    }

    @SuppressWarnings("unchecked")
    void pickRelationAction(LinearLayout box, EditText keywordInput, List candidates, Store.Work source, long origin,
                            Dialog[] host, ScrollView menu) {
        detail.pickRelation(box, keywordInput, candidates, source, origin, host, menu);
    }

    void editComicPlotAction(EditText textInput, Store.Quote item, boolean required, long origin, Dialog[] sheet) {
        detail.editComicPlot(textInput, item, required, origin, sheet);
    }

    @SuppressWarnings("unchecked")
    void showWeReadChapterChoicesAction(List chapters, long selected, Dialog[] editor, View view) {
        detail.weReadChapterChoices(chapters, selected, editor, view);
    }

    @SuppressWarnings("unchecked")
    void editProgramItemFieldsAction(EditText themeInput, EditText numberInput, ProgramSchedule.Item item,
                                     EditText guestsInput, EditText dayInput, String prefill, List schedule,
                                     Store.Work work, Dialog[] editor, Consumer save) {
        detail.editProgramItemFields(themeInput, numberInput, item, guestsInput, dayInput, prefill, schedule, work,
                editor, save);
    }

    @SuppressWarnings("unchecked")
    void editProgramItemSave(List schedule, ProgramSchedule.Item item, Store.Work work, Dialog[] editor,
                             Consumer save) {
        detail.editProgramItemSave(schedule, item, work, editor, save);
    }
    // endregion

    // region footprints and timer
    /** The footprint editor and its timer. */
    private final FootprintEditor footprintEditor = new FootprintEditor(this);

    /**
     * Opens the footprint editor on work: footprint null records a new one, compact is the shelf's
     * short form (status, progress and rating, at the present time). saved runs after a save or a
     * delete.
     */
    void editFootprint(Store.Work work, Store.Footprint footprint, boolean compact, Runnable saved) {
        footprintEditor.open(work, footprint, compact, saved);
    }

    void footprintEditorSaveAction(StatusPicker picker, Store.Footprint editingFootprint, Store.Work work, EditText timeInput, EditText noteInput, int[] programViewFallback, String[] watchingStatus, ProgramViewingControl programViewingControl, TextView statusRow, TextView programOverviewLabel, MovieWatchFields movieFields, SeekBar bookProgressControl, Runnable updatePrompt, Dialog editor, boolean compact, View view) {
        footprintEditor.save(picker, editingFootprint, work, timeInput, noteInput, programViewFallback, watchingStatus, programViewingControl, statusRow, programOverviewLabel, movieFields, bookProgressControl, updatePrompt, editor, compact);
    }

    static void footprintEditorStepAction(StatusPicker picker, LinearLayout preview, ProgressControl progress, Store.Work work, TextView[] watchedLabel, Runnable refreshTimePanel) {
        FootprintEditor.step(picker, preview, progress, work, watchedLabel, refreshTimePanel);
    }

    void footprintEditorRefreshAction(Store.Work work, String[] timeMode, int[] historyIndex, EditText timeInput, TextView[] timeLabel) {
        footprintEditor.refresh(timeMode, historyIndex, timeInput);
    }

    void footprintEditorCloseAction(String[] timeMode, LinearLayout preview, Runnable updatePrompt, boolean compact, Store.Footprint editingFootprint, Dialog editor, EditText timeInput, TextView watchedLabel) {
        footprintEditor.close(editingFootprint, editor);
    }

    void dateButtonAction(DatePicker datePicker, EditText timeInput, Calendar date, EditText hourInput, EditText minuteInput, boolean[] finished, TextView timeLabel, ScrollView parent, View view) {
        footprintEditor.date(datePicker, timeInput, date, hourInput, minuteInput, finished, timeLabel, parent, view);
    }

    void showFootprintTimerTickAction(Chronometer clock, FootprintTimer timer, FrameLayout overlay, TextView countdown, View panel, TimerHourglassView hourglass) {
        footprintEditor.tick(clock, timer, overlay, countdown, hourglass);
    }

    void showFootprintTimerFinishAction(FootprintTimer timer, Store.Footprint footprint, Dialog editor, Store.Work work) {
        footprintEditor.finish(timer, footprint, editor);
    }

    /**
     * The footprint editor's status chips: Store.STATUSES worded for the work's type as the
     * check-in card words them, with the rating that a finished or dropped status takes.
     */
    static final class StatusPicker {
        final LinearLayout row;
        final EditText rating;
        /** The chosen status as worded; the editor shares it with the save. */
        final String[] word;
        private final String[] words;
        private final AccountUi ui;
        /** One of Store.STATUSES. */
        String status;
        /** The progress control the step shows for the status, or null. */
        ProgressControl progress;
        /** Runs after each pick. */
        Runnable changed;

        StatusPicker(MainActivity activity, String[] words, String status, double rating, String[] word) {
            this.words = words;
            this.word = word;
            ui = activity.ui;
            row = new LinearLayout(activity);
            for (int index = 0; index < words.length; index++) {
                String value = Store.STATUSES[index];
                row.addView(FootprintEditor.chip(activity, words[index], () -> pick(value)), FootprintEditor.spaced(activity, 1));
            }
            this.rating = FootprintEditor.input(activity, "评分（0–10）", rating > 0 ? Store.ratingText(rating) : "", true);
            pick(status);
        }

        void pick(String value) {
            status = value;
            int chosen = FootprintEditor.statusIndex(value);
            for (int index = 0; index < row.getChildCount(); index++)
                FootprintEditor.mark(ui, (TextView) row.getChildAt(index), index == chosen);
            word[0] = words[chosen];
            if (changed != null) changed.run();
        }

        boolean rated() {
            return status.equals("已完成") || status.equals("弃看");
        }
    }

    /**
     * A footprint's progress in the work's unit: a number, and a slider while the unit has a total
     * (a number past the total stretches it); books choose among their units, series take a season.
     */
    static final class ProgressControl {
        final LinearLayout view;
        final EditText number;
        final SeekBar bar;
        /** Null for types without seasons. */
        final EditText season;
        String unit;
        int total;

        ProgressControl(MainActivity activity, Store.Work work, String unit, int progress, int season) {
            String[] units = FootprintEditor.units(work.type, unit);
            view = activity.vertical();
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            number = FootprintEditor.input(activity, "进度", progress > 0 ? String.valueOf(progress) : "", true);
            line.addView(number, new LinearLayout.LayoutParams(activity.dp(96), activity.dp(46)));
            TextView of = FootprintEditor.chip(activity, "", () -> {});
            line.addView(of, FootprintEditor.spaced(activity, 0));
            boolean seasons = work.type.equals("电视剧") || work.type.equals("广播剧");
            this.season = seasons ? FootprintEditor.input(activity, "季", season > 0 ? String.valueOf(season) : "", true) : null;
            if (seasons) line.addView(this.season, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(46)));
            bar = new SeekBar(activity);
            view.addView(line);
            view.addView(bar);
            Runnable shown = () -> {
                total = FootprintEditor.total(work, this.unit);
                of.setText((total > 0 ? "/ " + total + " " : "") + this.unit + (units.length > 1 ? " ⇄" : ""));
                bar.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
                set(value());
            };
            of.setOnClickListener(clicked -> {
                this.unit = units[(Arrays.asList(units).indexOf(this.unit) + 1) % units.length];
                shown.run();
            });
            this.unit = units[0];
            shown.run();
            FootprintEditor.watch(number, () -> set(value()));
            FootprintEditor.follow(bar, number);
        }

        int value() {
            return FootprintEditor.number(number.getText().toString());
        }

        int season() {
            return season == null ? 0 : FootprintEditor.number(season.getText().toString());
        }

        /** Shows value on the slider, whose end moves out to a value past the total. */
        void set(int value) {
            bar.setMax(Math.max(total, value));
            bar.setProgress(value);
            if (value != value()) number.setText(String.valueOf(value));
        }
    }

    /**
     * The programme items of a work with their states in one footprint: a tap steps an item
     * through 未看, 进行中 and 看完, and the overview line sums up what the footprint marks.
     */
    static final class ProgramViewingControl {
        final LinearLayout view;
        private final List<ProgramSchedule.Item> items;
        private final int[] states;

        ProgramViewingControl(MainActivity activity, List<ProgramSchedule.Item> items, List<ProgramSchedule.Viewing> marked, TextView overview) {
            this.items = items;
            states = new int[items.size()];
            view = activity.vertical();
            for (int index = 0; index < items.size(); index++) {
                for (ProgramSchedule.Viewing viewing : marked)
                    if (viewing.itemId.equals(items.get(index).id)) states[index] = viewing.state;
                int at = index;
                TextView row = FootprintEditor.chip(activity, "", () -> {});
                row.setGravity(Gravity.CENTER_VERTICAL);
                Runnable shown = () -> {
                    row.setText(new String[]{"未看", "进行中", "看完"}[states[at]] + " · " + items.get(at).footprintLabel());
                    FootprintEditor.mark(activity.ui, row, states[at] > 0);
                    overview.setText(ProgramSchedule.summary(viewings()));
                };
                row.setOnClickListener(clicked -> {
                    states[at] = (states[at] + 1) % 3;
                    shown.run();
                });
                shown.run();
                view.addView(row, FootprintEditor.spaced(activity, 0));
            }
        }

        List<ProgramSchedule.Viewing> viewings() {
            List<ProgramSchedule.Viewing> viewings = new ArrayList<>();
            for (int index = 0; index < states.length; index++)
                if (states[index] > 0) viewings.add(new ProgramSchedule.Viewing(items.get(index).id, items.get(index).footprintLabel(), states[index]));
            return viewings;
        }
    }

    /** How a film was watched (影院 or 流媒体, the two modes imports take) and where. */
    static final class MovieWatchFields {
        final LinearLayout view;
        final EditText place;
        /** "" when not given. */
        String mode = "";

        MovieWatchFields(MainActivity activity, String mode, String place) {
            view = activity.vertical();
            LinearLayout modes = new LinearLayout(activity);
            this.place = FootprintEditor.input(activity, "影院名称", place, false);
            for (String each : new String[]{"影院", "流媒体"})
                modes.addView(FootprintEditor.chip(activity, each, () -> {
                    this.mode = this.mode.equals(each) ? "" : each;
                    for (int index = 0; index < modes.getChildCount(); index++) {
                        TextView chip = (TextView) modes.getChildAt(index);
                        FootprintEditor.mark(activity.ui, chip, chip.getText().toString().equals(this.mode));
                    }
                    this.place.setHint(this.mode.equals("流媒体") ? "流媒体平台" : "影院名称");
                    this.place.setVisibility(this.mode.isEmpty() ? View.GONE : View.VISIBLE);
                }), FootprintEditor.spaced(activity, 0));
            view.addView(modes);
            view.addView(this.place, new LinearLayout.LayoutParams(-1, activity.dp(46)));
            this.place.setVisibility(View.GONE);
            for (int index = 0; index < modes.getChildCount(); index++)
                if (((TextView) modes.getChildAt(index)).getText().toString().equals(mode)) modes.getChildAt(index).performClick();
        }
    }
    // endregion

    // region quotes, OCR and share
    private final QuoteEditor quoteEditor = new QuoteEditor(this);
    final ShareImages shareImages = new ShareImages(this);

    /**
     * The quote editor: quote null is a new excerpt of work; otherwise the quote's kind decides
     * between excerpt, accumulation and comic plot. saved runs after a save or a delete.
     */
    void editQuote(Store.Work work, Store.Quote quote, Runnable saved) {
        quoteEditor.open(work, quote, saved);
    }

    /** The check-in card of footprint, with arrows to the work's other footprints. */
    void shareFootprint(Store.Work work, Store.Footprint footprint) {
        shareImages.shareFootprint(work, footprint);
    }

    void editQuoteAction(EditText input, Store.Quote item, EditText source, EditText detail, TextView day,
                         Dialog[] editor) {
        quoteEditor.save(input, item, source, detail, day, editor);
    }

    void showQuoteOcrImageAction(QuoteOcrSelectionView selectionView, EditText contentInput, Dialog loadingDialog,
                                 Dialog imageDialog, QuotaOperation operation) {
        quoteEditor.showOcr(selectionView, contentInput, loadingDialog, imageDialog, operation);
    }

    void showDetailFootprintReviewAction(QuoteShareDialog shareDialog, List footprints, int[] position,
                                         Store.Work work, IntConsumer render, View view) {
        shareImages.review(shareDialog, footprints, position, work, render, view);
    }
    // endregion

    // region lists, rankings, categories, tags
    /** The lists and rankings page, and the categories and tags pages of settings. */
    private final ListsPage lists = new ListsPage(this);
    private final CategoriesPage categories = new CategoriesPage(this);
    private final TagsPage tags = new TagsPage(this);

    /** Pushes the lists and rankings page. */
    void openLists() {
        lists.open();
    }

    /** The settings rows for the categories page and the tag manager. */
    void categoryEntries(LinearLayout page) {
        settings.row(page, "作品类别", categories::open);
        settings.row(page, "标签管理", tags::open);
    }

    void renderListPageAction(Store.Work highlight, String name, long listId) {
        lists.render(highlight, name, listId);
    }

    void searchListWorksAction(long time, Store.Work toggled, Dialog[] editor) {
        lists.search(time, toggled, editor);
    }

    void annualRankingFiltersAction(String[] kinds, String selectedList, String[] yearLabels, int[][] allowedValues, int[] settings, List chosenTypes, int[] timeRange, String minRatingText, String label, Dialog[] dialogHolder) {
        lists.applyAnnual(kinds, selectedList, yearLabels, allowedValues, settings, chosenTypes, timeRange, minRatingText, label, dialogHolder);
    }

    void peopleRankingFiltersSelectAction(String[] range, int field, String[][] allowedValues, int[] settings, TextView valueLabel, View view) {
        lists.selectPeople(range, field, allowedValues, settings, valueLabel);
    }

    void peopleRankingFiltersApplyAction(String startYear, String[] endYearInput, int[][] settings, int[] minimumRatingInput, String minimumRatingLabel, int[] minimumWorksInput, String[] sortInput, Dialog[] editor) {
        lists.applyPeople(startYear, endYearInput, settings, minimumRatingInput, minimumRatingLabel, minimumWorksInput, sortInput, editor);
    }

    void editCategoryAction(Dialog[] editor, String[] icon, String category, TextView ruleRow, TextView iconRow, CategoryFields fields, Store.Category item, LinkedHashSet otherNames, List sourceNames, TextView[] sourceSummary, View view) {
        categories.row(category, ruleRow, iconRow, icon, item, view);
    }

    void editCategoryRunnableAction(EditText nameInput, String[] icon, Store.Category item, String[] originalName, CategoryFields fields, LinkedHashSet otherNames, Dialog[] editor, Consumer onSaved) {
        categories.save(nameInput, icon, item, originalName, fields, otherNames, editor, onSaved);
    }

    void editCategoryFieldsAction(CategoryFields fields, String key, String builtIn, TextView actionView, View view) {
        categories.field(fields, key, builtIn, actionView, view);
    }

    void chooseTagsToMergeAction(LinkedHashSet chosen, String target, TextView summary, TextView nameInput, LinearLayout mergeChoices, View view) {
        tags.choose(chosen, target, summary, nameInput, mergeChoices, view);
    }
    // endregion

    // region calendar, timeline, stats
    void calendarAction(String title, FrameLayout body, int offset, TextView yearMonthControl, boolean growDown, View panel) {
        calendar.month(title, body, offset, yearMonthControl, growDown, panel);
    }

    void calendarTitleWeekAction(String cell, FrameLayout body, int offset, TextView yearMonthControl) {
        calendar.week(cell, body, offset, yearMonthControl);
    }

    /** Shows the calendar page on the month (1..12) of year. */
    void openCalendar(int year, int month) {
        calendar.open(year, month);
        show(1);
    }

    /** A timeline record opens its editor: a quote the quote editor, a footprint the footprint editor. */
    public void edit(TimelineData.Entry entry) {
        Store.Work work = store.work(entry.workId);
        if (entry.quote) editQuote(work, store.quote(entry.id), this::refresh);
        else editFootprint(work, store.footprint(entry.id), false, this::refresh);
    }

    /** A long press on a timeline footprint opens its check-in card. */
    public void share(long footprintId) {
        Store.Footprint footprint = store.footprint(footprintId);
        if (footprint != null) shareFootprint(store.work(footprint.workId), footprint);
    }
    // endregion

    // region catalog search
    /** The catalog search dialog on screen; searchCatalog opens one at a time. */
    private CatalogSearch catalog;

    /**
     * Opens the catalog search over the work editor: the sources of the type types shows, the
     * query prefilled from the editor's title; a picked hit fills fields.
     */
    void searchCatalog(ImportFields fields, TypePicker types) {
        catalog = new CatalogSearch(this, fields, types);
    }

    /**
     * Looks the works with these ids up on their sites one after another (BatchSearch), filling
     * their empty fields; for the batch add of works, which marks them for review.
     */
    void lookUpWorks(List<Long> workIds) {
        background(() -> {
            List<Store.Work> works = new ArrayList<>();
            for (long id : workIds) works.add(store.work(id));
            return works;
        }, works -> new SearchReadHandler(this).batch(works));
    }

    void catalogSearchAction(String query, String encoded, Dialog searchDialog, int limit, int[] start,
            boolean[] moreAvailable, SearchResultsAdapter adapter, ProgressBar progress, RecyclerView recycler,
            TextView loadingLabel, TextView scopeLabel) {
        catalog.page(query, encoded, searchDialog, limit, start, moreAvailable, adapter, progress, recycler,
                loadingLabel, scopeLabel);
    }

    void sourceResultsItemAction(String encoded, int[] offers, boolean[] used, ProgressBar progress,
            TextView statusText, TextView hint, Dialog resultsDialog, ImportFields fields, WebView searchPage,
            String[] currentUrl, boolean[] page2Requested, Runnable[] nextPage, Runnable[] resetWatcher,
            Consumer nextMetadata, Metadata.SearchHit hit) {
        catalog.pick(encoded, used, progress, statusText, hint, resultsDialog, fields, searchPage, nextMetadata, hit);
    }

    void sourceResultsDoneAction(Dialog resultsDialog, int index, int[] imagesSeen, boolean[] completed,
            WebView searchPage, String value, List next, SourceEntry source, String groupId, Consumer nextSource,
            String[] currentValue, Consumer nextPage) {
        SearchReadHandler.of(searchPage).done(resultsDialog, index, imagesSeen, completed, value, next, source,
                nextSource, currentValue, nextPage);
    }

    void sourceResultsRetryAction(String url, SourceEntry source, String groupId, String encoded,
            Dialog resultsDialog, int index, int[] imagesSeen, boolean[] completed, WebView searchPage,
            Consumer nextSource, String[] currentValue, Consumer nextPage) {
        SearchReadHandler.of(searchPage).retry(url, source, groupId, encoded, resultsDialog, index, imagesSeen,
                completed, nextSource, currentValue, nextPage);
    }

    void addFanqieDiagnostic(List diagnosticEvents, String line) {
        catalog.diagnostic(diagnosticEvents, line);
    }

    /** The catalog dialog's hits as rows; CatalogSearch builds and binds them, a tap picks one. */
    static final class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final CatalogSearch search;
        final List<Metadata.SearchHit> hits = new ArrayList<>();
        /** The whole answer of the search whose pages are shown; null until it has come. */
        List<Metadata.SearchHit> fetched;
        /** Hands a tapped hit on; a SourceResultsItemConsumer for the source searched. */
        Consumer<Metadata.SearchHit> pick;

        SearchResultsAdapter(CatalogSearch search) {
            this.search = search;
        }

        void clear() {
            hits.clear();
            fetched = null;
            notifyDataSetChanged();
        }

        void add(List<Metadata.SearchHit> more) {
            int first = hits.size();
            hits.addAll(more);
            notifyItemRangeInserted(first, more.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(search.row()) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Metadata.SearchHit hit = hits.get(position);
            search.bind(holder.itemView, hit);
            holder.itemView.setOnClickListener(view -> pick.accept(hit));
        }

        @Override
        public int getItemCount() {
            return hits.size();
        }
    }

    /** One source of the catalog: the type it searches for and the site's name, "type\u001fname" encoded. */
    static final class SourceEntry {
        final String type, name;

        SourceEntry(String encoded) {
            String[] parts = encoded.split("\u001f", 2);
            type = parts[0];
            name = parts.length > 1 ? parts[1] : parts[0];
        }

        String encoded() {
            return type + "\u001f" + name;
        }
    }
    // endregion

    // region imports
    private final ImportPage imports = new ImportPage(this);

    /** Pushes the import page: files, AI JSON, the WeRead sync, the batch add and undo. */
    void openImports() {
        imports.open();
    }

    /** Pushes the batch add of works (one title a line; import.batch_works). */
    void batchAddWorks() {
        imports.batch();
    }

    @SuppressWarnings("unchecked")
    void showExternalImportPreviewAction(ExternalImport.Book source, List targets, long[] createdAt, int index,
                                         TextView chooserLabel, View view) {
        imports.chooseTarget(source, targets, index, chooserLabel);
    }

    void reviewExternalImportSave(ExternalImport.Review review, TextView authorInput, EditText commentInput,
                                  GenrePicker selectedTypes, LinearLayout statusInput, SeekBar ratingInput,
                                  TextView ratingLabel, Dialog[] editor, ExternalImport.Result result,
                                  long[] createdAt, int index, Runnable onComplete) {
        imports.saveReview(review, commentInput, selectedTypes, statusInput, ratingInput, editor, result, index,
                onComplete);
    }

    @SuppressWarnings("unchecked")
    void showUniversalImportPreviewAction(List works, UniversalImport.Item item, long[] nextTime, int index,
                                          TextView state, View view) {
        imports.showUniversal(works, item, index, state);
    }
    // endregion

    // region books and reader
    private final BookImportSheet bookImport = new BookImportSheet(this);

    /** Picks a TXT, EPUB, ZIP or RAR file, makes it work's book and opens the reader on it. */
    void importBook(Store.Work work) {
        bookImport.importBook(work);
    }

    /** Opens the reader on workId's book in the palette's colours; the pages redraw when it closes. */
    void openReader(long workId) {
        Intent reader = new Intent(this, TxtReaderActivity.class)
                .putExtra(TxtReaderActivity.WORK_ID, workId)
                .putExtra("reader_ink", ui.text)
                .putExtra("reader_background", ui.background)
                .putExtra("reader_accent", ui.accent);
        startActivityForResult(reader, onResult((code, data) -> {
            refresh();
            if (detail != null) detail.reload();
        }));
    }

    /** Settings' row for a book file that arrives without a work; a guest has no TXT reader. */
    void bookEntries(LinearLayout page) {
        if (store.isGuest()) return;
        settings.row(page, "导入书籍文件", bookImport::importFile);
    }

    @SuppressWarnings("unchecked")
    void chooseExistingBookForImportAction(LinearLayout box, EditText keywordInput, List books, Store.Work source,
                                           Dialog[] host, Uri fileUri, String fileName, ScrollView menu) {
        bookImport.chooseExisting(box, keywordInput, books, source, host, fileUri, fileName, menu);
    }
    // endregion

    // region backup, WebDAV, appearance
    /** Settings → 备份与恢复 and its WebDAV page. */
    final BackupPage backup = new BackupPage(this);
    /** Settings → 外观. */
    final AppearancePage appearance = new AppearancePage(this);

    /** The WebDAV bind dialog's submit: verifies the folder and keeps the credentials. */
    void webDavCredentialsAction(EditText urlInput, EditText userInput, EditText passwordInput,
                                 String appOrigin, org.json.JSONObject resultPayload, Dialog[] editor, Runnable finish) {
        backup.bind(urlInput, userInput, passwordInput, appOrigin, resultPayload, editor, finish);
    }

    /** A button of the theme editor: flag is a colour slot, or save or delete. */
    void editThemeAction(EditText nameInput, Runnable rebuild, String[] note, int flag, View view) {
        appearance.edit(nameInput, rebuild, note, flag, view);
    }

    /** Shows the backup reminder when it is due; onCreate calls it once the signed-in shell is drawn. */
    void remindBackup() {
        if (store != null) backup.remind();
    }

    /**
     * Draws the shell again in the palette now selected, so every page shows it, and the
     * appearance page above it again.
     */
    void restyle() {
        render();
        appearance.open();
    }
    // endregion
}
