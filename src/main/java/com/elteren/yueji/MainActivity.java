package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.AccountActivity;
import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.AuthActivity;
import com.elteren.yueji.account.DeviceSessions;
import com.elteren.yueji.account.WishlistActivity;
import com.elteren.yueji.entitlement.QuotaOperation;
import com.elteren.yueji.update.UpdateManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
public class MainActivity extends Activity {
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

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = ui.text(value, sizeSp, bold);
        view.setTextColor(color);
        return view;
    }

    /** UiIcons' icon for name, or a plain dot in color for a name it has no art for. */
    public View icon(String name, int color, int size) {
        ImageView view = UiIcons.view(this, name, color);
        if (view == null) {
            GradientDrawable dot = ui.shape(color, size);
            dot.setSize(dp(size) / 2, dp(size) / 2);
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
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(ui.shape(palette.primarySoft, 6));
        view.setClipToOutline(true);
        Bitmap bitmap = coverBitmap(entry.cover, dp(width), dp(height));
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

    // region account entries (issue 5)
    /**
     * The account rows of settings. The account page and its membership and invitation pages
     * need a signed-in account, so a guest gets only the wishlist, the user group and the update
     * check.
     */
    void accountEntries(LinearLayout page) {
        if (!store.isGuest()) {
            accountEntry(page, "账号管理", () -> startActivity(new Intent(this, AccountActivity.class)));
            accountEntry(page, "会员权益", () -> startActivity(new Intent(this, AccountActivity.class)
                    .putExtra("membership", true)));
            accountEntry(page, "邀请码", () -> startActivity(new Intent(this, AccountActivity.class)
                    .putExtra("show_invitations", true)));
        }
        accountEntry(page, "心愿单", () -> startActivity(new Intent(this, WishlistActivity.class)));
        accountEntry(page, "用户群", () -> UserGroupDialog.show(this, worker, null));
        accountEntry(page, "检查更新", () -> UpdateManager.check(this, true));
    }

    private void accountEntry(LinearLayout page, String label, Runnable action) {
        TextView row = text(label, 16, ui.text, false);
        row.setMinHeight(dp(52));
        row.setOnClickListener(view -> action.run());
        page.addView(row);
    }
    // endregion

    // region shelf, work editor and detail (issue 6)
    // endregion

    // region footprints and timer (issue 7)
    // endregion

    // region quotes, OCR and share (issue 8)
    // endregion

    // region lists, rankings, categories, tags (issue 9)
    // endregion

    // region calendar, timeline, stats (issue 10)
    // endregion

    // region catalog search (issue 11)
    // endregion

    // region imports (issue 12)
    // endregion

    // region books and reader (issue 13)
    private final BookImportSheet bookImport = new BookImportSheet(this);

    /** Picks a TXT, EPUB, ZIP or RAR file, makes it work's book and opens the reader on it. */
    void importBook(Store.Work work) {
        bookImport.importBook(work);
    }

    /** Settings' row for a book file that arrives without a work; a guest has no TXT reader. */
    void bookEntries(LinearLayout page) {
        if (store.isGuest()) return;
        TextView row = text("导入书籍文件", 16, ui.text, false);
        row.setMinHeight(dp(52));
        row.setOnClickListener(view -> bookImport.importFile());
        page.addView(row);
    }

    @SuppressWarnings("unchecked")
    void chooseExistingBookForImportAction(LinearLayout box, EditText keywordInput, List books, Store.Work source,
                                           Dialog[] host, Uri fileUri, String fileName, ScrollView menu) {
        bookImport.chooseExisting(box, keywordInput, books, source, host, fileUri, fileName, menu);
    }
    // endregion

    // region backup, WebDAV, appearance (issue 14)
    // endregion
}
