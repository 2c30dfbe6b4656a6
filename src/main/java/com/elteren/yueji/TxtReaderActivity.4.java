package com.elteren.yueji;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.elteren.yueji.entitlement.FeatureGate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TxtReaderActivity extends Activity {

    private static final class RenderedPage {
        final String pageId;
        final Bitmap bitmap;

        RenderedPage(String pageId, Bitmap bitmap) {
            this.pageId = pageId;
            this.bitmap = bitmap;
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
            if (!current.ready() || !target.ready()) return;
            canvas.drawColor(background);
            int width = getWidth();
            canvas.drawBitmap(current.page.bitmap, -direction * width * progress, 0, null);
            canvas.drawBitmap(target.page.bitmap, direction * width * (1f - progress), 0, null);
        }
    }

    private Store store;
    private SharedPreferences prefs;
    private FrameLayout root;
    private ReaderScroll scroll;
    private TextView content;
    private LinearLayout topBar;
    private View topBarSurface;
    private LinearLayout footer;
    private LinearLayout dock;
    private TextView chapterLabel;
    private TextView progressLabel;
    private TextView autoTurnControl;
    private TxtLibrary.Book book;
    private final ArrayDeque<TxtLibrary.Page> chunks = new ArrayDeque<>();
    private long workId;
    private long windowStart;
    private long windowEnd;
    private List<TxtLibrary.Chapter> chapterStyles = new ArrayList<>();
    private long visibleByte;
    private boolean menuOpen;
    private boolean loadingWindow;
    private boolean applyingPage;
    private boolean turningPage;
    private boolean rebuilding;
    private boolean instantFlip;
    private boolean horizontalMode;
    private boolean autoTurnEnabled;
    private boolean readerVisible;
    private boolean chapterPercent;
    private int autoTurnSeconds;
    private int pendingTurn;
    private int modalDepth;
    private long textRevision;
    private long readerGeneration;
    private long readSince;
    private long readerSessionDurationMs;
    private long readerSessionRecordedMs;
    private boolean readerGuideActive;
    private boolean destroyed;
    private long searchReturnByte = -1;
    private ValueAnimator pageAnimator;

    private final Handler autoTurnTimer = new Handler(Looper.getMainLooper());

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

}
