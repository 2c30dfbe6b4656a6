package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.elteren.yueji.account.DeviceSessions;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Reader for TXT books. */
public final class TxtReaderActivity extends Activity {
    /**
     * A single thread runs searches and the final store close one at a time, in the order they
     * were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler themeTimer = new Handler(Looper.getMainLooper());
    private final Handler autoTurnTimer = new Handler(Looper.getMainLooper());

    /**
     * These are kept as fields so removeCallbacks can find the same Runnable instances that were
     * posted earlier.
     */
    private final Runnable footerUpdate = this::updateFooter;
    private final Runnable positionUpdate = () -> savePosition(true);

    private FrameLayout root;
    private ReaderScroll scroll;
    private Store store;
    private TxtLibrary.Book book;
    private long workId;

    private int accent;
    private int background;
    private int ink;

    private Bitmap readerPhoto;
    private long photoRevision;

    private boolean readerVisible;
    private boolean rebuilding;
    private boolean autoTurnEnabled;
    private int modalDepth;
    private long readSince;
    private ValueAnimator pageAnimator;

    private long searchRequestId;
    private long searchReturnByte = -1L;
    private long highlightedByte = -1L;
    private String highlightedText;

    private boolean readerGuideActive;
    private Dialog readerGuidePanelDialog;
    private View readerGuidePanelTarget;
    private View readerGuidePanelSecondTarget;

    private boolean destroyed;
    private Consumer<String> photoThemeReady;
    private Runnable photoPreviewRefresh;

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
        Runnable search = () -> {
            if (includeQuotes[0]) {
                searchQuotes(query.getText().toString(), results, dialog);
            } else {
                searchBook(query.getText().toString(), results, dialog);
            }
        };
        bookMode.setOnClickListener(view -> {
            includeQuotes[0] = false;
            query.setHint("搜索正文");
            styleSearchChip(bookMode, true);
            styleSearchChip(quoteMode, false);
            search.run();
        });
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
        worker.execute(() -> store.close());
        worker.shutdown();
        super.onDestroy();
    }
}
