/*
 * Shows one month of footprint and quote records as a scrolling timeline, with a host-supplied
 * header above a month bar, a category filter, a weekly summary card and a ListView of day, group
 * and entry rows. load() queries the Store on the worker executor for a date window padded around
 * the month and posts results back through the main looper, dropping any result whose generation
 * token is stale; rebuild() then turns entries into groups and a flat row list. The shared State
 * holds the month, category, saved scroll position, a pending day anchor, expanded groups and
 * collapsed days, so a later instance can reopen where this one stopped. Scroll deltas, worked out
 * by comparing child tops, collapse the header progressively; settleHeader() snaps it fully open
 * or closed once the list is idle. dispose() stops pending work and restores the header to its
 * natural size.
 */
package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.yueji.entitlement.FeatureGate;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

/**
 * Month timeline of footprints and quotes.  The supplied header collapses as
 * the list scrolls and settles fully open or closed once scrolling stops.
 */
final class FootprintTimeline extends LinearLayout {
    /**
     * Callbacks through which the timeline builds its text, icon, cover and card views and hands
     * off actions such as opening a work, editing an entry, sharing and showing a choice list.
     */
    interface Host {
        View icon(String name, int color, int size);
        TextView text(String value, int sizeSp, int color, boolean bold);
        void decorate(View view, String cover);
        ImageView cover(TimelineData.Entry entry, int width, int height);
        void choose(String title, String[] options, int checked, IntConsumer listener);
        void openWork(long workId);
        void edit(TimelineData.Entry entry);
        void share(long activityId);
    }

    /** View state kept by the caller between timeline instances. */
    static final class State {
        /**
         * Month in yyyy-MM form, which monthCalendar() parses at fixed offsets; the constructor
         * replaces an empty value with the current month.
         */
        String month = "";
        /**
         * Category key used as a filter; the empty string means every category.
         */
        String category = "";
        /**
         * List position and pixel offset of the first visible row, saved by savePosition() and
         * applied by rebuild() and toggle().
         */
        int first;
        int top;
        /**
         * A yyyy-MM-dd day to jump to after the next rebuild; rebuild() clears it once used, and
         * an empty value means the saved position is restored instead.
         */
        String anchor = "";
        /**
         * Group keys whose entries are listed as separate ENTRY rows beneath their group card.
         */
        final Set<String> expanded = new HashSet<>();
        /**
         * Day strings whose group cards are hidden, leaving only the DAY header row.
         */
        final Set<String> collapsedDays = new HashSet<>();
    }

    /** Immutable category choice shown in the filter. */
    static final class Category {
        /**
         * Key compared with State.category and with activity and entry category keys; name is the
         * visible label, and icon is an icon name passed to Host.icon().
         */
        final String key;
        final String name;
        final String icon;

        Category(String key, String name, String icon) {
            this.key = key;
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Row kinds, which double as adapter view types, so they must stay within 0 to 2 to match
     * getViewTypeCount() returning 3.
     */
    private static final int DAY = 0;
    private static final int GROUP = 1;
    private static final int ENTRY = 2;

    /** One concrete row, so scrolling and the fast-scroller use the same list index. */
    private static final class Row {
        final int kind;
        final String day;
        final TimelineData.Group group;
        final TimelineData.Entry entry;
        /**
         * Set only on DAY rows: the total entry count of every group on that day, counted even
         * when the day is collapsed.
         */
        int records;

        Row(int kind, String day, TimelineData.Group group, TimelineData.Entry entry) {
            this.kind = kind;
            this.day = day;
            this.group = group;
            this.entry = entry;
        }
    }

    /**
     * Thin strip on the list's right edge that draws a track and a thumb for the current day;
     * dragging scrubs through the days with a floating preview, and a click opens a day list.
     */
    @SuppressWarnings("ClickableViewAccessibility")
    private final class DateIndex extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DateIndex(Context context) {
            super(context);
            setClickable(true);
            setContentDescription("时间线日期拖条，拖动预览日期并快速跳转");
        }

        /**
         * Fewer than two days leaves nothing to index, and the thumb formula below divides by
         * days.size() - 1.
         */
        @Override protected void onDraw(Canvas canvas) {
            if (days.size() < 2) return;
            float top = dp(14);
            float height = Math.max(1, getHeight() - dp(28));
            paint.setColor(ThemePalette.alpha(theme.secondaryText, 112));
            canvas.drawRoundRect(getWidth() - dp(8), top, getWidth() - dp(6),
                    top + height, dp(1), dp(1), paint);
            // The current day is the last one whose DAY row sits at or above the first visible
            // position, so inside a day's group rows the thumb stays on that day.
            int current = 0;
            for (int i = 0; i < dayPositions.size(); i++) {
                if (dayPositions.get(i) <= list.getFirstVisiblePosition()) current = i;
            }
            // Maps the day index linearly onto the track, inset 12dp at both ends; with 5 days and
            // current 2, the thumb centre sits halfway down the usable track.
            float y = top + dp(12) + Math.max(0, height - dp(24)) * current /
                    (days.size() - 1f);
            paint.setColor(theme.secondaryText);
            canvas.drawRoundRect(getWidth() - dp(10), y - dp(12), getWidth() - dp(4),
                    y + dp(12), dp(3), dp(3), paint);
        }

        /**
         * Every event is consumed and the superclass handler never runs, so this view keeps the
         * whole gesture.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (days.isEmpty()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the ListView or other ancestors from taking the drag as their own
                    // scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrub(event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    scrub(event.getY());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    preview.setVisibility(GONE);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }

        /**
         * onTouchEvent never calls the superclass, so this is not reached from a touch; it runs on
         * a programmatic or accessibility click.
         */
        @Override public boolean performClick() {
            super.performClick();
            String[] options = days.toArray(new String[0]);
            // A checked index of -1 leaves nothing preselected; the chosen index maps straight
            // back into the options copy.
            host.choose("跳转日期", options, -1, index -> jumpToDay(options[index]));
            return true;
        }

        /**
         * The touch y is mapped into the track after a 24dp inset at top and bottom, so the ends
         * of the strip pick the first and last day.
         */
        private void scrub(float y) {
            // Example: with getHeight() - dp(48) equal to 400px, dp(24) = 48px and y = 272px, the
            // ratio is 0.56; with 6 days, round(0.56 * 5) = 3 selects the fourth day.
            float ratio = Math.max(0, Math.min(1,
                    (y - dp(24)) / Math.max(1, getHeight() - dp(48))));
            int index = Math.round(ratio * (days.size() - 1));
            String day = days.get(index);
            preview.setText(TimelineData.validDay(day) ? day + " · " + weekday(day) :
                    "本月 · 未定日期");
            preview.setVisibility(VISIBLE);
            // The preview follows the finger but is clamped between the top and 52dp above the
            // bottom so it stays inside the strip's height.
            preview.setY(Math.max(0, Math.min(y - dp(24), getHeight() - dp(52))));
            jumpToDay(day);
        }
    }

    /**
     * Serves the flat rows list; every row is reported as disabled, so ListView's own selection
     * and item clicks stay off and rows react only through listeners on their inner views.
     */
    @SuppressWarnings("ClickableViewAccessibility")
    private final class TimelineAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 3; }
        @Override public int getItemViewType(int position) { return rows.get(position).kind; }
        @Override public boolean isEnabled(int position) { return false; }
        @Override public boolean areAllItemsEnabled() { return false; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is wrapped so cached recycled views cannot keep a stale
            // day/card panel when ListView changes the row type.
            FrameLayout root = convertView instanceof FrameLayout ?
                    (FrameLayout) convertView : new FrameLayout(getContext());
            // The inner content is built fresh on every bind; only the outer FrameLayout is
            // reused.
            root.removeAllViews();
            Row row = rows.get(position);
            View content = row.kind == DAY ? dayRow(row) :
                    row.kind == GROUP ? groupRow(row.group) : entryRow(row.entry);
            root.addView(content, new FrameLayout.LayoutParams(-1, -2));
            return root;
        }
    }

    private final LinearLayout weekCard;
    private final LinearLayout weekHeading;
    private final TextView weekTitle;
    private final TextView weekChange;
    private final LinearLayout weekMetrics;
    private final FrameLayout headerClip;
    private final TextView monthTitle;
    private final TextView filter;
    private final TextView status;
    private final ListView list;
    private final DateIndex index;
    private final TextView preview;
    private final TimelineAdapter adapter = new TimelineAdapter();
    /**
     * Flat list of DAY, GROUP and ENTRY rows in display order; adapter positions and the date
     * index both point into it.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Distinct day strings, one per DAY row, in row order.
     */
    private final List<String> days = new ArrayList<>();
    /**
     * Row index of each day's DAY row, kept parallel to days.
     */
    private final List<Integer> dayPositions = new ArrayList<>();
    /**
     * Weekly stats cached by week start, so scrolling back and forth in a week does not recompute
     * them; cleared by load() and rebuild().
     */
    private final Map<String, TimelineData.Week> weeks = new LinkedHashMap<>();
    private final Host host;
    private final Store store;
    private final ThemePalette theme;
    private final List<Category> categories;
    private final State state;
    private final ExecutorService workers;
    /**
     * List position to child top, taken at the last sample, which recordListScroll() compares
     * against to find how far the list moved.
     */
    private final SparseIntArray scrollTops = new SparseIntArray();
    private final View header;

    private List<TimelineData.Entry> entries = new ArrayList<>();
    private List<TimelineData.Group> groups = new ArrayList<>();
    /**
     * Week start currently on the card; null forces updateWeek() to redraw.
     */
    private String shownWeek;
    private boolean loading;
    /**
     * Bumped by each load() and by dispose(); a worker result carrying an older token is ignored.
     */
    private int generation;
    /**
     * True between a finger going down and lifting on the list.
     */
    private boolean gestureActive;
    private int headerFullHeight;
    private int headerMinimumHeight;
    /**
     * 0 means the header is fully open, 1 fully collapsed to its vertical padding.
     */
    private float headerProgress;
    private ValueAnimator headerAnimation;
    /**
     * Direction (+1 or -1) of the last scroll that moved the header, 0 before any.
     */
    private int scrollDirection;
    /**
     * Pixels scrolled against scrollDirection, held until they pass the 24dp reversal threshold.
     */
    private float reverseTravel;
    private int listScrollState;
    private boolean disposed;
    /**
     * True while the ListView lays out, so onScroll calls caused by layout are not taken for user
     * scrolling.
     */
    private boolean layingOutList;
    /**
     * Posted work that settles the header, skipped while a finger is down or the list is still
     * moving.
     */
    private final Runnable settleHeaderTask = () -> {
        if (!disposed && !gestureActive && listScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE)
            settleHeader();
    };

    /**
     * Builds the view tree top to bottom as header frame, month bar, week card, status text and
     * list holder, then starts the first load with restore set so the saved position in State is
     * reapplied.
     */
    FootprintTimeline(Context context, Store store, ExecutorService workers, ThemePalette theme,
            Host host, State state, List<Category> categories, View header) {
        super(context);
        this.store = store;
        this.workers = workers;
        this.theme = theme;
        this.host = host;
        this.state = state;
        this.categories = categories;
        this.header = header;
        setOrientation(VERTICAL);

        // The header is moved and clipped as a whole while the list scrolls.
        headerClip = new FrameLayout(context);
        // The header is later translated upwards inside this frame while the frame itself shrinks;
        // clipping hides the part moved above the frame.
        headerClip.setClipChildren(true);
        headerClip.setClipToPadding(true);
        headerClip.addView(header, new FrameLayout.LayoutParams(-1, -2));
        addView(headerClip, new LayoutParams(-1, -2));

        // A fresh open starts on the current month.
        if (state.month.isEmpty())
            state.month = new SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().getTime());

        LinearLayout bar = horizontal();
        bar.setPadding(dp(16), 0, dp(16), dp(6));
        bar.addView(button("chevron_left", "上个月", () -> changeMonth(-1)), new LayoutParams(dp(48), dp(48)));
        monthTitle = label("", 17, theme.text, true);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setSingleLine(true);
        monthTitle.setEllipsize(TextUtils.TruncateAt.END);
        monthTitle.setOnClickListener(view -> pickDate());
        // Long press sets the month and the anchor to today, so after loading the list jumps to
        // today's day or to the first listed day that sorts before it.
        monthTitle.setOnLongClickListener(view -> {
            state.month = new SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().getTime());
            state.anchor = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            state.first = 0; state.top = 0; load(false); return true;
        });
        bar.addView(monthTitle, new LayoutParams(0, dp(48), 1));
        bar.addView(button("chevron_right", "下个月", () -> changeMonth(1)), new LayoutParams(dp(48), dp(48)));
        filter = label("", 12, theme.primary, true);
        filter.setGravity(Gravity.CENTER);
        filter.setMaxLines(1);
        filter.setEllipsize(TextUtils.TruncateAt.END);
        filter.setPadding(dp(8), 0, dp(8), 0);
        filter.setMinWidth(dp(64)); filter.setMaxWidth(dp(88));
        // A surface whose contrast against black exceeds 4.5 is light, so the pill uses plain
        // white there; otherwise it keeps the theme surface.
        GradientDrawable pill = surface(
                ThemePalette.contrastRatio(theme.surface, Color.BLACK) > 4.5
                        ? Color.WHITE : theme.surface, 10);
        pill.setStroke(dp(1), theme.primary); filter.setBackground(pill);
        filter.setOnClickListener(view -> chooseCategory());
        // Larger transparent touch target around the category control.
        FrameLayout filterHit = new FrameLayout(context);
        filterHit.setOnClickListener(view -> filter.performClick());
        // Hidden from accessibility so that only the inner filter label, with its own description,
        // is announced.
        filterHit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        filterHit.addView(filter, new FrameLayout.LayoutParams(-2, dp(32), Gravity.CENTER));
        LinearLayout.LayoutParams afterMonth = new LayoutParams(-2, dp(48));
        afterMonth.leftMargin = dp(6); bar.addView(filterHit, afterMonth);
        addView(bar);

        weekCard = vertical();
        weekCard.setPadding(dp(12), dp(10), dp(12), dp(10));
        weekCard.setBackground(surface(theme.surface, 14));
        LayoutParams weekParams = new LayoutParams(-1, -2);
        weekParams.setMargins(dp(16), dp(4), dp(16), dp(8));
        addView(weekCard, weekParams);
        weekHeading = horizontal();
        weekTitle = label("", 12, theme.text, true); weekTitle.setMaxLines(2);
        weekHeading.addView(weekTitle, new LayoutParams(0, -2, 1));
        weekChange = label("", 10, theme.secondaryText, false);
        weekHeading.addView(weekChange);
        weekCard.addView(weekHeading);
        weekMetrics = horizontal(); weekMetrics.setGravity(Gravity.TOP);
        LayoutParams metricsParams = new LayoutParams(-1, -2); metricsParams.topMargin = dp(8);
        weekCard.addView(weekMetrics, metricsParams);

        status = label("正在加载时间线…", 14, theme.muted, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(24), dp(30), dp(24), dp(30));
        addView(status);

        FrameLayout listHolder = new FrameLayout(context);
        // Zero height with weight 1 makes the list holder take whatever height the views above
        // leave.
        addView(listHolder, new LayoutParams(-1, 0, 1));
        // Wraps the superclass layout so layingOutList is true for any onScroll that layout
        // triggers; the finally clears it even if layout throws.
        list = new ListView(context) {
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                layingOutList = true;
                try {
                    super.onLayout(changed, l, t, r, b);
                } finally {
                    layingOutList = false;
                }
            }
        };
        list.setDivider(null); list.setVerticalScrollBarEnabled(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        // The 108dp bottom padding with clipToPadding off lets the last rows scroll up clear of
        // the bottom edge while still drawing into the padding; the date index uses the same
        // bottom margin.
        list.setClipToPadding(false); list.setPadding(0, 0, 0, dp(108));
        list.setAdapter(adapter); listHolder.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // Track touch gestures so the header settles once the finger lifts.
        list.setOnTouchListener((view, event) -> {
            // On DOWN any pending settle or running animation is stopped and the current child
            // tops are recorded as a baseline without moving the header.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                gestureActive = true;
                reverseTravel = 0;
                removeCallbacks(settleHeaderTask);
                cancelHeaderAnimation();
                recordListScroll(false);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                gestureActive = false;
                scheduleHeaderSettle();
            }
            // Returning false leaves the touch to the ListView's own scrolling.
            return false;
        });

        index = new DateIndex(context);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(
                dp(26), -1, Gravity.END);
        indexParams.bottomMargin = dp(108);
        listHolder.addView(index, indexParams);
        index.setVisibility(GONE);
        preview = label("", 14, theme.text, true); preview.setPadding(dp(12), dp(10), dp(12), dp(10));
        preview.setBackground(surface(theme.primarySoft, 12)); preview.setElevation(dp(6));
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        previewParams.rightMargin = dp(34); listHolder.addView(preview, previewParams);
        preview.setVisibility(GONE);

        // Leaving the idle state stops any settle; returning to idle schedules one, which covers
        // the end of a fling after the finger has lifted.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                listScrollState = scrollState;
                if (scrollState == SCROLL_STATE_IDLE) scheduleHeaderSettle();
                else {
                    removeCallbacks(settleHeaderTask);
                    cancelHeaderAnimation();
                }
            }

            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Only scrolls during a finger drag or a fling, outside list layout and outside
                // loading, move the header; everything else just refreshes the recorded tops.
                recordListScroll(!layingOutList && !loading &&
                        (gestureActive || listScrollState != SCROLL_STATE_IDLE));
                if (rows.isEmpty()) return;
                int visibleRow = Math.min(first, rows.size() - 1);
                updateWeek(rows.get(visibleRow).day);
                // The index is shown only when there are at least two days and the list can
                // actually scroll one way or the other.
                index.setVisibility(days.size() > 1 &&
                        (list.canScrollVertically(1) || list.canScrollVertically(-1)) ?
                        VISIBLE : GONE);
                index.invalidate();
            }
        });

        load(true);
    }

    /**
     * The header is measured at the given width with unbounded height to learn its natural height
     * before the frame is sized.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            // Measure the header explicitly to know its full height.
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerFullHeight = header.getMeasuredHeight();
            // The collapsed height is just the header's vertical padding.
            headerMinimumHeight = header.getPaddingTop() + header.getPaddingBottom();
            // Fixing the header at its full height keeps its content from reflowing as the
            // clipping frame shrinks.
            header.getLayoutParams().height = headerFullHeight;
            // No layout is requested here because the frame height is set while a measure pass is
            // already running.
            headerFrame(false);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Second slot is null when the date index is not shown.
     */
    View[] guideTargets() {
        return new View[]{monthTitle, index.isShown() ? index : null};
    }

    /**
     * Clears saved position, anchor and header scroll tracking, reopens the header at once, then
     * smooth-scrolls to the first row over 220 ms.
     */
    void scrollToTop() {
        if (disposed) return;
        removeCallbacks(settleHeaderTask);
        cancelHeaderAnimation();
        gestureActive = false;
        reverseTravel = 0; scrollDirection = 0; scrollTops.clear();
        state.first = 0; state.top = 0; state.anchor = "";
        headerProgress = 0; headerFrame(true); preview.setVisibility(GONE);
        list.smoothScrollToPositionFromTop(0, 0, 220);
        if (!rows.isEmpty()) updateWeek(rows.get(0).day);
    }

    /**
     * Must be called when the timeline is dropped; the position is saved only when loaded, since
     * an empty list mid-load would record position 0.
     */
    void dispose() {
        if (!loading) savePosition();
        disposed = true;
        // Invalidates any load still running on a worker, so its result is not applied to a
        // discarded view.
        generation++;
        animate().cancel();
        removeCallbacks(settleHeaderTask);
        cancelHeaderAnimation();
        // Returns the caller-supplied header to wrap-content height, full opacity, no offset and
        // normal accessibility.
        header.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        headerClip.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        header.setAlpha(1f);
        header.setTranslationY(0); header.setVisibility(VISIBLE);
        header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * True once loading has finished, no layout is pending, and the list has child views unless
     * there are no rows at all.
     */
    boolean readyForTransition() {
        return !disposed && !loading && !isLayoutRequested() && !list.isLayoutRequested() &&
                (rows.isEmpty() || list.getChildCount() > 0);
    }

    /** Compares child tops at matching positions to find how far the list moved. */
    private void recordListScroll(boolean fromUserGesture) {
        // The first visible position that was also recorded last time gives the movement; a
        // positive delta means content moved up. Example: position 5 had top 120 and now has 90,
        // so delta is 30 and the header hides further. After a jump with no overlapping positions
        // nothing is comparable and the header stays put.
        int first = list.getFirstVisiblePosition();
        boolean comparable = false;
        int delta = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            int old = scrollTops.indexOfKey(first + i);
            if (old >= 0) {
                comparable = true;
                delta = scrollTops.valueAt(old) - list.getChildAt(i).getTop();
                break;
            }
        }
        scrollTops.clear();
        for (int i = 0; i < list.getChildCount(); i++)
            scrollTops.put(first + i, list.getChildAt(i).getTop());
        // The current tops are always stored, even when the header does not move, so the next call
        // has a fresh baseline.
        if (fromUserGesture && comparable && delta != 0) scrollHeader(delta);
    }

    /**
     * Progress changes by travel divided by the collapsible range; with a range of 200px, a delta
     * of 50px adds 0.25 and the result is clamped to 0..1.
     */
    private void scrollHeader(int delta) {
        int range = headerFullHeight - headerMinimumHeight;
        if (disposed || range <= 0 || delta == 0) return;
        removeCallbacks(settleHeaderTask);
        cancelHeaderAnimation();
        int direction = delta > 0 ? 1 : -1;
        float travel = Math.abs(delta);
        // The first movement after scrollDirection is 0 is applied at once in either direction.
        if (scrollDirection != 0 && direction != scrollDirection) {
            // A reversal has to travel 24dp before it moves the header.
            reverseTravel += travel;
            // Example at density 2 (24dp = 48px): reversing by 30px returns early; a further 30px
            // makes 60px, so 12px is applied and the reversal becomes the new direction.
            if (reverseTravel <= dp(24)) return;
            travel = reverseTravel - dp(24);
        }
        reverseTravel = 0; scrollDirection = direction;
        headerProgress = Math.max(0, Math.min(1, headerProgress + direction * travel / range));
        headerFrame(true);
    }

    /**
     * Waiting for the next animation frame lets the scroll state and gesture flag settle before
     * the task checks them.
     */
    private void scheduleHeaderSettle() {
        removeCallbacks(settleHeaderTask);
        postOnAnimation(settleHeaderTask);
    }

    private void settleHeader() {
        if (disposed) return;
        // Settle closed only while the list is scrolled and the header is at least half hidden.
        float target = list.canScrollVertically(-1) && headerProgress >= .5f ? 1 : 0;
        cancelHeaderAnimation(); reverseTravel = 0;
        // Nothing to do when the header already rests at the target.
        if (headerProgress == target) return;
        // With animations turned off in system settings, the header jumps straight to the target.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            headerProgress = target; headerFrame(true); return;
        }
        ValueAnimator animation = ValueAnimator.ofFloat(headerProgress, target);
        headerAnimation = animation;
        animation.setDuration(210); animation.setInterpolator(new DecelerateInterpolator(1.6f));
        animation.addUpdateListener(update -> {
            // cancelHeaderAnimation() clears the field before cancelling, so frames from a
            // replaced or cancelled animator are ignored here.
            if (headerAnimation != update) return;
            headerProgress = (float) update.getAnimatedValue();
            headerFrame(true);
        });
        animation.start();
    }

    /**
     * The field is nulled before cancel() so the update listener's identity check already rejects
     * any frame cancel() might deliver.
     */
    private void cancelHeaderAnimation() {
        ValueAnimator old = headerAnimation; headerAnimation = null;
        if (old != null) old.cancel();
    }

    /**
     * Frame height shrinks from full to minimum as progress goes 0 to 1, and the header moves up
     * by the same amount so its bottom stays at the frame's bottom. Example: full 300px, minimum
     * 40px, progress 0.5 gives hide 130px and a 170px frame.
     */
    private void headerFrame(boolean requestLayout) {
        float hide = (headerFullHeight - headerMinimumHeight) * headerProgress;
        int frameHeight = headerFullHeight - Math.round(hide);
        // Layout is requested only when the rounded height actually changes.
        if (headerClip.getLayoutParams().height != frameHeight) {
            headerClip.getLayoutParams().height = frameHeight;
            if (requestLayout) headerClip.requestLayout();
        }
        // The header fades as it collapses and leaves the accessibility tree once fully hidden.
        header.setTranslationY(-hide); header.setAlpha(1 - headerProgress);
        header.setImportantForAccessibility(headerProgress == 1 ?
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * The top of the first child may be negative when it is partly scrolled off.
     */
    private void savePosition() {
        state.first = list.getFirstVisiblePosition();
        View first = list.getChildAt(0);
        state.top = first != null ? first.getTop() : 0;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL); return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView label(String value, int sizeSp, int color, boolean bold) {
        return host.text(value, sizeSp, color, bold);
    }

    private GradientDrawable surface(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private View button(String iconName, String description, Runnable action) {
        FrameLayout button = new FrameLayout(getContext());
        button.setContentDescription(description);
        button.setBackground(surface(0, 10));
        button.addView(host.icon(iconName, theme.secondaryText, 20),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private Calendar monthCalendar() {
        // Start from the 1st so a 31st-of-month selection can never normalize.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Expects State.month as yyyy-MM; characters 0-3 are the year and 5-6 the month, shifted
        // to Calendar's 0-based months.
        calendar.set(Calendar.YEAR, Integer.parseInt(state.month.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(state.month.substring(5, 7)) - 1);
        return calendar;
    }

    /**
     * Guests, or users passing the feature gate, may view any month; others are kept to the
     * current one.
     */
    private boolean historyAllowed() {
        return store.isGuest() ||
                FeatureGate.allowed(getContext(), "footprint.timeline");
    }

    /**
     * LocalDate's ISO text begins with yyyy-MM, so the first seven characters are the month key.
     */
    private String currentMonth() {
        return LocalDate.now().toString().substring(0, 7);
    }

    /**
     * A refused month shows the membership prompt when the context is an Activity and leaves State
     * unchanged.
     */
    private boolean allowMonth(String month) {
        if (historyAllowed() || month.equals(currentMonth())) return true;
        if (getContext() instanceof Activity)
            Membership.show((Activity) getContext(),
                    "footprint.timeline", "查看其他月份时间线需要 Pro 权益");
        return false;
    }

    private void changeMonth(int delta) {
        Calendar calendar = monthCalendar();
        // Calendar.add rolls the year as needed, so January minus one gives December of the year
        // before.
        calendar.add(Calendar.MONTH, delta);
        String requested = new SimpleDateFormat("yyyy-MM", Locale.US)
                .format(calendar.getTime());
        if (!allowMonth(requested)) return;
        state.month = requested; state.anchor = ""; state.first = 0; state.top = 0; load(false);
    }

    private void pickDate() {
        Calendar calendar = monthCalendar();
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            // The picker's month argument is 0-based, hence the + 1.
            String month0 = String.format(Locale.US, "%04d-%02d", year, month + 1);
            if (!allowMonth(month0)) return;
            state.month = month0;
            state.anchor = String.format(Locale.US, "%s-%02d", state.month, day);
            state.first = 0; state.top = 0; load(false);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        // The dialog opens on the 1st of the shown month with weeks starting on Monday; the picked
        // day becomes the anchor the rebuilt list jumps to.
        dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY); dialog.show();
    }

    /**
     * Entry 0 is the all-categories choice, so each category sits one index higher in labels; a
     * State.category that matches no category leaves entry 0 checked.
     */
    private void chooseCategory() {
        String[] labels = new String[categories.size() + 1];
        labels[0] = "全部类别";
        int checked = 0;
        for (int i = 0; i < categories.size(); i++) {
            labels[i + 1] = categories.get(i).name;
            if (state.category.equals(categories.get(i).key)) checked = i + 1;
        }
        host.choose("时间线作品类别", labels, checked, choice -> {
            savePosition();
            // Filtering works on the entries already loaded, so rebuild() runs without a new store
            // query.
            state.category = choice == 0 ? "" : categories.get(choice - 1).key;
            state.first = 0; state.top = 0; state.anchor = ""; rebuild(false);
        });
    }

    /**
     * Resets all list, week and index state, shows the loading text, then queries the store off
     * the UI thread; restore decides whether the saved position or the top is used once data
     * arrives.
     */
    private void load(boolean restore) {
        // Without history access any other month is forced back to the current one, clearing the
        // anchor and position that belonged to it.
        if (!historyAllowed() && !state.month.equals(currentMonth().toString())) {
            state.month = currentMonth().toString();
            state.anchor = ""; state.first = 0; state.top = 0;
        }
        removeCallbacks(settleHeaderTask); cancelHeaderAnimation();
        // The token taken here identifies this load; a newer load or dispose() makes its result
        // obsolete.
        scrollTops.clear(); reverseTravel = 0; int token = ++generation;
        loading = true; shownWeek = null; weeks.clear(); rows.clear();
        days.clear(); dayPositions.clear(); adapter.notifyDataSetChanged();
        weekCard.setVisibility(GONE); index.setVisibility(GONE);
        preview.setVisibility(GONE);
        monthTitle.setText(new SimpleDateFormat("yyyy年M月", Locale.CHINA)
                .format(monthCalendar().getTime()));
        monthTitle.setContentDescription(monthTitle.getText() +
                "，点击选择日期，长按返回今天");
        updateFilter(); status.setText("正在加载时间线…"); status.setVisibility(VISIBLE);
        final String month = state.month;
        // The window starts one week before the week containing the 1st, so the first week's stats
        // can compare with the week before it.
        final String from = TimelineData.plusDays(TimelineData.weekStart(month + "-01"), -7);
        Calendar later = monthCalendar();
        later.add(Calendar.MONTH, 1);
        // The end is six days past the 1st of the next month, covering the last week that overlaps
        // month end.
        final String to = TimelineData.plusDays(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(later.getTime()), 6);
        // The store query runs on a worker thread. Results and errors are handed back to the UI
        // thread through the main looper: a view's own post() can lose a result that arrives while
        // the view is being attached.
        Handler main = new Handler(Looper.getMainLooper());
        workers.execute(() -> {
            try {
                List<TimelineData.Entry> loaded = store.timeline(from, to, month);
                main.post(() -> {
                    // Results from a superseded load or a disposed timeline are dropped.
                    if (disposed || token != generation) return;
                    loading = false; entries = loaded; rebuild(restore);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (disposed || token != generation) return;
                    loading = false;
                    status.setText("时间线加载失败，点击重试");
                    status.setVisibility(VISIBLE);
                    // Tapping the error text repeats the load with the same restore flag;
                    // rebuild() later removes this listener.
                    status.setOnClickListener(view -> load(restore));
                });
            }
        });
    }

    /**
     * Falls back to the all-categories label when State.category matches no listed key.
     */
    private void updateFilter() {
        String label = "全部类别";
        for (Category category : categories)
            if (category.key.equals(state.category)) label = category.name;
        filter.setText(label);
        filter.setContentDescription("按作品类别筛选，当前：" + label);
    }

    /**
     * Regroups the loaded entries for the current month and category, rebuilds rows and updates
     * the empty-state text; with rows present it shows the week card and restores the position
     * after the list takes the new data.
     */
    private void rebuild(boolean restore) {
        scrollTops.clear(); reverseTravel = 0; weeks.clear(); shownWeek = null;
        updateFilter();
        groups = TimelineData.groups(entries, state.month, state.category);
        rebuildRows(); status.setOnClickListener(null);
        status.setText(state.category.isEmpty() ? "这个月还没有足迹或摘抄" : "这个月没有该类别的记录");
        status.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
        weekCard.setVisibility(rows.isEmpty() ? GONE : VISIBLE);
        adapter.notifyDataSetChanged();
        // An empty list never scrolls, so the header is settled here instead.
        if (rows.isEmpty()) scheduleHeaderSettle();
        if (!rows.isEmpty()) {
            updateWeek(rows.get(Math.min(restore ? state.first : 0, rows.size() - 1)).day);
            // Posted so the ListView has taken the new adapter count before its selection is set.
            list.post(() -> {
                if (disposed) return;
                // A pending anchor wins over the saved position and is consumed so it applies
                // once.
                if (!state.anchor.isEmpty()) { jumpToDay(state.anchor); state.anchor = ""; }
                else list.setSelectionFromTop(Math.min(restore ? state.first : 0,
                        rows.size() - 1), restore ? state.top : 0);
                index.setVisibility(days.size() > 1 && (list.canScrollVertically(1) ||
                        list.canScrollVertically(-1)) ? VISIBLE : GONE);
            });
        }
    }

    /**
     * Starts a new DAY row whenever a group's day differs from the previous group's. Example:
     * groups A (day 1, two entries, expanded), B (day 1, one entry) and C (day 2, three entries,
     * day collapsed) give DAY(records 3), GROUP A, ENTRY, ENTRY, GROUP B, DAY(records 3); days has
     * two items and dayPositions is 0 and 5.
     */
    private void rebuildRows() {
        rows.clear(); days.clear(); dayPositions.clear(); Row currentDay = null;
        for (TimelineData.Group group : groups) {
            if (currentDay == null || !currentDay.day.equals(group.day)) {
                currentDay = new Row(DAY, group.day, null, null);
                dayPositions.add(rows.size()); days.add(group.day); rows.add(currentDay);
            }
            // Counted before the collapse check so a collapsed day still shows its full record
            // count.
            currentDay.records += group.entries.size();
            // Collapsed days keep only their DAY row.
            if (state.collapsedDays.contains(group.day)) continue;
            rows.add(new Row(GROUP, group.day, group, null));
            if (state.expanded.contains(group.key()))
                for (TimelineData.Entry entry : group.entries)
                    rows.add(new Row(ENTRY, group.day, group, entry));
        }
    }

    /**
     * day picks collapsedDays, otherwise expanded; the saved position is restored, clamped to the
     * new row count.
     */
    private void toggle(String key, boolean day) {
        savePosition();
        // Set.add returns false when the key is already present, so the call flips membership
        // either way.
        if (!(day ? state.collapsedDays : state.expanded).add(key)) (day ?
                state.collapsedDays : state.expanded).remove(key);
        scrollTops.clear(); rebuildRows(); adapter.notifyDataSetChanged();
        // Math.max keeps the clamp at 0 when the rebuilt list has no rows.
        list.setSelectionFromTop(Math.min(state.first, Math.max(0, rows.size() - 1)), state.top);
        index.invalidate();
    }

    private void jumpToDay(String day) {
        if (days.isEmpty()) return;
        // Chooses the first listed day that sorts at or before the requested one by string
        // comparison, chronological for zero-padded yyyy-MM-dd; when none does, the last listed
        // day is used.
        int target = days.size() - 1;
        for (int i = 0; i < days.size(); i++)
            if (days.get(i).compareTo(day) <= 0) { target = i; break; }
        // Drop recorded tops so the jump is not taken for a scroll of the header.
        scrollTops.clear(); list.setSelectionFromTop(dayPositions.get(target), 0);
        updateWeek(days.get(target));
    }

    /**
     * Fills the week card for the week containing day, drawing it only when that week differs from
     * the one already shown.
     */
    private void updateWeek(String day) {
        String start = TimelineData.weekStart(day);
        // Skipping an unchanged week avoids rebuilding the metric views on every scroll callback.
        if (start.equals(shownWeek)) return;
        shownWeek = start; weekMetrics.removeAllViews();
        if (start.isEmpty()) {
            // Days without a concrete date are left out of the weekly stats.
            weekTitle.setText("本月 · 未定具体日期");
            weekChange.setText("");
            weekMetrics.addView(label("只记月份的记录不计入周统计", 12,
                    theme.muted, false));
            return;
        }
        TimelineData.Week week = weeks.get(start);
        // Stats are computed from all loaded entries under the current category and cached by week
        // start.
        if (week == null) { week = TimelineData.week(entries, day, state.category); weeks.put(start, week); }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        weekTitle.setText((start.equals(TimelineData.weekStart(today)) ? "本周数据" : "周数据") +
                "  " + shortDay(week.start) + "—" + shortDay(week.end));
        if (week.previousRecords > 0) {
            // Rounded percentage change from last week. Example: 15 records against 10 gives +50%;
            // 7 against 8 gives Math.round(-12.5) = -12, shown as -12%.
            long change = Math.round(100.0 * (week.records - week.previousRecords) / week.previousRecords);
            weekChange.setText(change == 0 ? "记录数与上周持平" :
                    "较上周 " + (change > 0 ? "+" : "") + change + "%");
        } else weekChange.setText(week.records > 0 ? week.records + " 条记录" : "");
        int shown = 0;
        // When quotes exist only two activity metrics are shown, leaving room for the quote
        // metric, so the card has at most three columns.
        int limit = week.quotes > 0 ? 2 : 3;
        for (; shown < Math.min(limit, week.activities.size()); shown++) {
            TimelineData.Activity activity = week.activities.get(shown);
            String value; String unit;
            if (activity.durationMs > 0) { value = hours(activity.durationMs);
                unit = activity.works.size() + " 部作品"; }
            else if (!activity.completed.isEmpty()) { value = activity.completed.size() + " 部完成";
                unit = activity.works.size() + " 部作品"; }
            else if (!activity.progress.isEmpty()) {
                // The first progress entry gives the figure, joined as amount followed by its unit
                // key.
                Map.Entry<String, Integer> progress = activity.progress.entrySet().iterator().next();
                value = progress.getValue() + progress.getKey();
                unit = "记录进度 · " + activity.works.size() + " 部作品";
            } else { value = activity.records + " 次记录"; unit = activity.works.size() + " 部作品"; }
            Category category = category(activity.category);
            addMetric(category.name, value, unit, category.icon);
        }
        if (week.quotes > 0) addMetric("新增摘抄", week.quotes + " 条", "本周新增", "timeline_quote");
        if (weekMetrics.getChildCount() == 0)
            weekMetrics.addView(label("本周记录以想看标记为主", 12, theme.muted, false));
    }

    /**
     * Each metric is an equal-weight column holding icon and title, a large value and a detail
     * line, each ellipsized to one line.
     */
    private void addMetric(String title, String value, String detail, String icon) {
        LinearLayout metric = vertical(); metric.setPadding(dp(4), 0, dp(4), 0);
        LinearLayout heading = horizontal();
        heading.addView(host.icon(icon, theme.secondaryText, 15), new LayoutParams(dp(15), dp(15)));
        TextView name = label(title, 11, theme.muted, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams headingText = new LayoutParams(0, -2, 1); headingText.leftMargin = dp(4); heading.addView(name, headingText);
        metric.addView(heading);
        TextView amount = label(value, 18, theme.text, true);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams amountParams = new LayoutParams(-1, -2);
        amountParams.topMargin = dp(5);
        metric.addView(amount, amountParams);
        TextView meta = label(detail, 10, theme.muted, false);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        metric.addView(meta);
        LayoutParams metricParams = new LayoutParams(0, -2, 1);
        weekMetrics.addView(metric, metricParams);
    }

    private Category category(String key) {
        for (Category category : categories) if (category.key.equals(key)) return category;
        // Unknown keys get a stand-alone entry; keys starting with # are named by a generic work
        // label, others by the key itself, with the book icon.
        return new Category(key, key.startsWith("#") ? "作品" : key, "category_book");
    }

    /**
     * Expects yyyy-MM-dd; parsing drops leading zeros, so month "03" and day "07" become 3月7日.
     */
    static String shortDay(String day) {
        return Integer.parseInt(day.substring(5, 7)) + "月" + Integer.parseInt(day.substring(8, 10)) + "日";
    }

    /**
     * Under a minute gives a fixed text, under an hour whole minutes rounded down (150000 ms gives
     * 2), otherwise hours with one decimal (5400000 ms gives 1.5).
     */
    private String hours(long milliseconds) {
        if (milliseconds < 60_000) return "<1 分钟";
        if (milliseconds < 3_600_000) return Math.max(1, milliseconds / 60_000) + " 分钟";
        return String.format(Locale.CHINA, "%.1f 小时", milliseconds / 3_600_000.0);
    }

    /**
     * Today and yesterday get relative titles; undated days get the month-only title; all other
     * days the short date.
     */
    private String dayTitle(String day) {
        if (!TimelineData.validDay(day)) return "本月 · 未定日期";
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        if (day.equals(today)) return "今天";
        if (day.equals(TimelineData.plusDays(today, -1))) return "昨天";
        return shortDay(day);
    }

    /**
     * Counts days from the week start up to the given day; the names run from Monday, and an
     * offset of 7 (day not found within the week) is clamped to the last name.
     */
    private String weekday(String day) {
        if (!TimelineData.validDay(day)) return "";
        String start = TimelineData.weekStart(day);
        int offset = 0;
        while (offset < 7 && !TimelineData.plusDays(start, offset).equals(day)) offset++;
        String[] names = {"一", "二", "三", "四", "五", "六", "日"};
        return "星期" + names[Math.min(6, offset)];
    }

    private View dayRow(Row row) {
        LinearLayout line = horizontal(); line.setPadding(dp(16), dp(14), dp(22), dp(9));
        line.setMinimumHeight(dp(48));
        line.addView(label(dayTitle(row.day), 19, theme.text, true));
        // The short date repeats here only beside the relative today and yesterday titles, since
        // other titles already show it.
        TextView date = label(
                (TimelineData.validDay(row.day) ? (dayTitle(row.day).equals("今天") ||
                dayTitle(row.day).equals("昨天") ? shortDay(row.day) + " · " : "") +
                weekday(row.day) : ""), 11, theme.muted, false);
        LayoutParams dateParams = new LayoutParams(0, -2, 1); dateParams.leftMargin = dp(9); line.addView(date, dateParams);
        line.addView(label(row.records + " 条记录", 11, theme.muted, false));
        View chevron = host.icon("chevron_down", theme.muted, 16);
        // The chevron points up (180°) while the day is open and down when collapsed.
        chevron.setRotation(state.collapsedDays.contains(row.day) ? 0 : 180);
        LayoutParams chevronParams = new LayoutParams(dp(16), dp(16));
        chevronParams.leftMargin = dp(6); line.addView(chevron, chevronParams);
        line.setContentDescription(row.day + "，" + row.records + "条记录，点击" +
                (state.collapsedDays.contains(row.day) ? "展开" : "收起"));
        line.setOnClickListener(view -> toggle(row.day, true)); return line;
    }

    /**
     * Quotes show their status and any chapter; footprints show the summary, or the status when
     * there is none, plus the duration when recorded.
     */
    private String summary(TimelineData.Entry entry) {
        if (entry.quote) return entry.status + (entry.chapter.isEmpty() ? "" : " · " + entry.chapter);
        String base = entry.summary.isEmpty() ? entry.status : entry.summary;
        return entry.durationMs > 0 ? base + " · " + hours(entry.durationMs) : base;
    }

    /**
     * The card takes its cover, title and text from the group's lead entry; tapping toggles the
     * group's expansion, while tapping the cover or long-pressing the card opens the work.
     */
    private View groupRow(TimelineData.Group group) {
        TimelineData.Entry lead = group.lead(); boolean expanded = state.expanded.contains(group.key());
        LinearLayout card = vertical(); card.setPadding(dp(10), dp(10), dp(10), dp(10));
        host.decorate(card, lead.cover);
        LinearLayout top = horizontal(); top.setGravity(Gravity.TOP);
        ImageView cover = host.cover(lead, 42, 58);
        LayoutParams coverParams = new LayoutParams(dp(42), dp(58)); coverParams.rightMargin = dp(9); top.addView(cover, coverParams);
        cover.setContentDescription("打开《" + lead.title + "》"); cover.setOnClickListener(view -> host.openWork(lead.workId));
        LinearLayout text = vertical(); TextView title = label(lead.title, 14, theme.text, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        TextView meta = label(summary(lead), 11, theme.muted, false); meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END); LayoutParams metaParams = new LayoutParams(-1, -2); metaParams.topMargin = dp(4);
        text.addView(meta, metaParams); top.addView(text, new LayoutParams(0, -2, 1));
        View chevron = host.icon("chevron_down", theme.muted, 16); chevron.setRotation(expanded ? 180 : 0);
        LayoutParams chevronParams = new LayoutParams(dp(16), dp(16)); chevronParams.leftMargin = dp(4); top.addView(chevron, chevronParams);
        card.addView(top);
        // The lead's body is previewed only while collapsed; once expanded, each entry row shows
        // its own body.
        if (!expanded && !lead.body.isEmpty()) { TextView body = label(lead.body, 12, theme.muted, false);
            body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END); LayoutParams bodyParams = new LayoutParams(-1, -2);
            bodyParams.topMargin = dp(6); card.addView(body, bodyParams); }
        int quotes = group.quoteCount(); int activities = group.entries.size() - quotes;
        LinearLayout footer = horizontal();
        // A group made only of quotes is marked on the axis with the quote icon instead of the
        // category icon.
        boolean quoteGroup = quotes == group.entries.size();
        String axisIcon = quoteGroup ? "timeline_quote" : category(lead.categoryKey()).icon;
        if (quotes > 0) footer.addView(host.icon("timeline_quote", theme.secondaryText, 13),
                new LayoutParams(dp(13), dp(13)));
        TextView counts = label((activities > 0 ? activities + " 条足迹" : "") +
                (activities > 0 && quotes > 0 ? " · " : "") + (quotes > 0 ? quotes + " 条摘抄" : "") +
                " · " + (expanded ? "收起" : "展开"), 10, theme.secondaryText, false);
        LayoutParams countParams = new LayoutParams(-2, -2); countParams.leftMargin = quotes > 0 ? dp(4) : 0;
        footer.addView(counts, countParams);
        LayoutParams footerParams = new LayoutParams(-1, -2); footerParams.topMargin = dp(7); card.addView(footer, footerParams);
        card.setOnClickListener(view -> toggle(group.key(), false));
        card.setContentDescription(group.day + "，" + lead.title + "，" + counts.getText());
        card.setOnLongClickListener(view -> { host.openWork(lead.workId); return true; });
        return axis(card, group.time, axisIcon, false);
    }

    private View entryRow(TimelineData.Entry entry) {
        LinearLayout card = vertical(); card.setPadding(dp(11), dp(9), dp(11), dp(10));
        card.setBackground(surface(theme.surface, 12));
        card.addView(label(summary(entry), 12, theme.secondaryText, true));
        if (!entry.body.isEmpty()) {
            TextView body = label(entry.body, 13, theme.text, false);
            LayoutParams bodyParams = new LayoutParams(-1, -2); bodyParams.topMargin = dp(5); card.addView(body, bodyParams);
        }
        if (!entry.comment.isEmpty()) {
            TextView note = label("我的想法：" + entry.comment, 12, theme.muted, false);
            LayoutParams noteParams = new LayoutParams(-1, -2); noteParams.topMargin = dp(5); card.addView(note, noteParams);
        }
        card.setOnClickListener(view -> host.edit(entry));
        card.setContentDescription((entry.quote ? "摘抄" : "足迹") + "，" + summary(entry) +
                "，" + entry.body + "，点击编辑");
        // Only footprints can be shared by long press; quotes can only be edited.
        if (!entry.quote) card.setOnLongClickListener(view -> { host.share(entry.id); return true; });
        return axis(card, entry.time, entry.quote ? "timeline_quote" :
                category(entry.categoryKey()).icon, true);
    }

    /**
     * Places content right of a vertical line at 29dp; the 28dp dot starts at 16dp so its centre
     * lands on the line, with the time label from 46dp and the card from 96dp.
     */
    private View axis(View content, String time, String icon, boolean detail) {
        FrameLayout wrapper = new FrameLayout(getContext());
        View line = new View(getContext()); line.setBackgroundColor(theme.border);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(dp(1), -1);
        lineParams.leftMargin = dp(29); wrapper.addView(line, lineParams);
        FrameLayout dot = new FrameLayout(getContext()); dot.setBackground(surface(detail ? theme.surface : theme.primarySoft, 14));
        dot.addView(host.icon(icon, theme.secondaryText, 16), new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        // detail selects the plain surface dot used for entry rows instead of the soft primary dot
        // of group cards.
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(28), dp(28)); dotParams.leftMargin = dp(16); dotParams.topMargin = dp(8); wrapper.addView(dot, dotParams);
        TextView hour = label(time.isEmpty() ? "未记时间" : time, time.isEmpty() ? 9 : 11, theme.muted, false);
        hour.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hourParams = new FrameLayout.LayoutParams(dp(47), dp(28));
        hourParams.leftMargin = dp(46); hourParams.topMargin = dp(8); wrapper.addView(hour, hourParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2);
        // The 8dp bottom margin spaces consecutive rows while the line, being full height, runs on
        // unbroken between them.
        contentParams.leftMargin = dp(96); contentParams.rightMargin = dp(24); contentParams.bottomMargin = dp(8);
        wrapper.addView(content, contentParams); return wrapper;
    }
}
