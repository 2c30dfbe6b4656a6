package com.elteren.yueji;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

public final class TxtReaderActivity extends Activity {
    private SharedPreferences prefs;
    private int background;
    private int accent;
    private ReaderScroll scroll;
    private TextView content;
    private boolean applyingPage;
    private boolean authorizedReaderScroll;
    private boolean horizontalMode;
    private boolean loadingWindow;
    private boolean menuOpen;
    private boolean turningPage;
    private String readerScrollReason = "framework";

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
    private static final class ParagraphGapSpan implements LineHeightSpan {
        final int gap; ParagraphGapSpan(int gap) { this.gap = gap; }
        @Override public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // Only a line ending in '\n' (the last line of a paragraph) gets the extra gap below
            // it. The end > 0 check guards charAt(-1).
            if (end > 0 && text.charAt(end - 1) == '\n') { fm.descent += gap; fm.bottom += gap; }
        }
    }

    private static final class CollapsedBlankLineSpan implements LineHeightSpan {
        final int height;
        CollapsedBlankLineSpan(int height) { this.height = height; }
        @Override public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // Forces the line to exactly height pixels with no ascent, whatever the font metrics
            // are.
            fm.top = 0; fm.ascent = 0; fm.descent = height; fm.bottom = height; fm.leading = 0;
        }
    }

    private static final class QuoteMarkSpan extends UnderlineSpan {
        final long quoteId;
        QuoteMarkSpan(long quoteId) { this.quoteId = quoteId; }
    }

    private static final class ChapterNumberSpan extends ReplacementSpan {
        final String display;
        ChapterNumberSpan(String display) { this.display = display; }
        @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The span is as wide as display, not the text it replaces.
            return Math.round(paint.measureText(display));
        }
        @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.drawText(display, x, y, paint);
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

    private interface ProgressChange { void changed(int value); }
    private interface ColorSelected { void selected(int color); }
}
