/*
 * Shows how a total splits across categories as a donut ring beside a vertical card list that
 * repeats the categories without end and selects whichever card comes to rest across its middle.
 * The constructor copies the entries and sorts them by descending count. The index `selected` into
 * that sorted list is the shared state: the ring's raised segment, the centre labels and the bold
 * card all read it. When the list stops scrolling, the middle card becomes the selection. Tapping
 * a ring segment, or using the ring's accessibility scroll actions, selects first and then scrolls
 * the list to the nearest copy of that category. Tapping a card passes its entry to the `open`
 * callback, and `onMeasure` switches between side-by-side and stacked layouts.
 */
package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Donut chart of work categories beside a looping, selectable category wheel. */
final class WorkCompositionView extends LinearLayout {
    /**
     * Immutable category record: `count` sets the sort order, ring sweep and percentage, and
     * `color` paints both the ring segment and the card.
     */
    static final class Entry {
        final String key;
        final String name;
        final int count;
        final int color;
        Entry(String key, String name, int count, int color) {
            this.key = key;
            this.name = name;
            this.count = count;
            this.color = color;
        }
    }

    /**
     * Denominator for every percentage and sweep; it is passed in rather than summed, so the
     * sweeps add up to 360 degrees only when it equals the sum of the counts.
     */
    private final int total;
    private final int surface;
    private final int ink;
    private final int muted;
    private final int accent;
    private final int emptyColor;
    private final Consumer<Entry> open;
    private final List<Entry> entries;
    private final int gap;
    private final int rowHeight;
    private final int viewportHeight;
    /**
     * `radius` is the imaginary circle the cards bend along and `reach` is the distance from the
     * middle card's centre to its neighbour's; `arcInset` is how far the middle card shifts right
     * relative to a neighbour.
     */
    private final float radius;
    private final float reach;
    private final float arcInset;
    private final WheelRecycler wheel;
    private final LinearLayoutManager manager;
    private final RingView ring;

    private final FrameLayout chart;
    private final LinearLayout center;
    private final TextView percentage;
    private final TextView name;
    private final TextView quantity;

    /**
     * Index into the sorted `entries`, or -1 when no entry has a positive count; only indices with
     * a positive count are ever stored.
     */
    private int selected = -1;
    /**
     * Remembers the current layout mode so `onMeasure` replaces layout params only when the mode
     * flips.
     */
    private boolean stacked;
    /**
     * Makes the wheel's `onLayout` run `settleSelection` once, on the first layout that has
     * children.
     */
    private boolean firstLayout = true;

    WorkCompositionView(Context context, List<Entry> sourceEntries, int total, int surface, int ink,
            int muted, int accent, int emptyColor, Consumer<Entry> open) {
        super(context);
        this.total = total;
        this.surface = surface;
        this.ink = ink;
        this.muted = muted;
        this.accent = accent;
        this.emptyColor = emptyColor;
        this.open = open;
        // Copies before sorting so the caller's list keeps its order; `List.sort` is stable, so
        // equal counts keep their input order.
        entries = new ArrayList<>(sourceEntries);
        entries.sort((left, right) -> Integer.compare(right.count, left.count));
        // After the descending sort this is index 0 unless every count is zero or less, in which
        // case `selected` stays -1.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).count > 0) { selected = i; break; }
        float scale = getResources().getConfiguration().fontScale;
        // At a font scale of 1.1 or less rows are 54dp; above that they grow, e.g. a scale of 1.3
        // gives 50 * 1.3 + 8 = 73dp.
        rowHeight = dp(scale <= 1.1f ? 54 : 50 * scale + 8);
        gap = dp(6);
        // Exactly three rows and the two gaps between them, e.g. 54 * 3 + 6 * 2 = 174dp, which
        // equals the chart's side-by-side height.
        viewportHeight = rowHeight * 3 + gap * 2;
        radius = rowHeight * 1.8f;
        reach = rowHeight + gap;
        // The horizontal sag of a circle at height `reach`: at density 1, radius 97.2 and reach 60
        // give 97.2 - sqrt(9447.84 - 3600) ≈ 20.7px.
        arcInset = radius - (float) Math.sqrt(radius * radius - reach * reach);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);

        chart = new FrameLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                // The side is 76% of the chart's smaller dimension minus 8dp, never under 48dp;
                // 0.76 is also the ring's inner-to-outer ratio. Example: a 174px chart gives 132 -
                // 8 = 124px.
                int side = Math.max(dp(48), Math.round(Math.min(getMeasuredWidth(), getMeasuredHeight()) * .76f) - dp(8));
                // Measures `center` again after `super` so its width is exactly `side`; the
                // FrameLayout then centres it using this measured size.
                center.measure(
                        MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        };
        ring = new RingView(context);
        // Lets the ring, which overhangs the chart by 6dp on each side, and the raised selected
        // segment draw outside their parents' bounds.
        setClipChildren(false);
        chart.setClipChildren(false);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(-1, -1);
        ringParams.setMargins(-dp(6), -dp(6), -dp(6), -dp(6));
        chart.addView(ring, ringParams);
        center = new LinearLayout(context);
        center.setOrientation(VERTICAL);
        center.setGravity(Gravity.CENTER);
        percentage = label("", 28, ink, true);
        percentage.setGravity(Gravity.CENTER);
        percentage.setMaxLines(1);
        percentage.setHorizontallyScrolling(false);
        // The percentage keeps to one line and shrinks from 28sp towards 16sp instead of wrapping;
        // this works because `center` has a fixed width.
        percentage.setAutoSizeTextTypeUniformWithConfiguration(16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
        name = label("", 13, accent, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        quantity = label("", 11, muted, false);
        quantity.setGravity(Gravity.CENTER);
        quantity.setMaxLines(1);
        quantity.setHorizontallyScrolling(false);
        quantity.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        center.addView(percentage, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = dp(4);
        center.addView(name, nameParams);
        LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(-1, -2);
        quantityParams.topMargin = dp(4);
        center.addView(quantity, quantityParams);
        // Hides the labels from accessibility because `updateCenter` copies their text into the
        // ring's content description.
        center.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        chart.addView(center, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        addView(chart, new LayoutParams(0, dp(174), 1f));

        wheel = new WheelRecycler(context);
        wheel.setTag("composition-wheel");
        // Turns off scrolling when there are 0 or 1 entries. For accessibility it reports the real
        // number of categories instead of the adapter's huge item count.
        manager = new LinearLayoutManager(context) {
            @Override public boolean canScrollVertically() {
                return entries.size() > 1;
            }
            @Override public int getRowCountForAccessibility(RecyclerView.Recycler recycler, RecyclerView.State state) {
                return entries.size();
            }
            @Override public void onInitializeAccessibilityNodeInfoForItem(RecyclerView.Recycler recycler,
                    RecyclerView.State state, View host, AccessibilityNodeInfoCompat info) {
                int position = getPosition(host);
                if (position == RecyclerView.NO_POSITION || entries.isEmpty()) return;
                // Maps an adapter position, which can be near `Integer.MAX_VALUE`, back to its
                // category index.
                int category = Math.floorMod(position, entries.size());
                info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                        category, 1, 0, 1, false, category == selected));
            }
        };
        wheel.setLayoutManager(manager);
        wheel.setItemAnimator(null);
        wheel.setHasFixedSize(true);
        wheel.setNestedScrollingEnabled(false);
        wheel.setVerticalScrollBarEnabled(false);
        wheel.setOverScrollMode(OVER_SCROLL_NEVER);
        wheel.setClipToPadding(false);
        // The padding of one row plus one gap above and below lets the item at the top of the
        // content area sit in the middle slot. The right padding reserves room for the middle
        // card's rightward shift of `arcInset`.
        wheel.setPadding(0, rowHeight + gap, (int) Math.ceil(arcInset), rowHeight + gap);
        wheel.setContentDescription("循环分类列表，停止后选中中间有作品的类别");
        wheel.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                // Every card gets a gap below it, matching the gap term in `viewportHeight` and
                // `reach`.
                outRect.bottom = gap;
            }
        });
        wheel.setAdapter(new WheelAdapter());
        wheel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step moves the cards, so the arc offsets are recomputed from the new
                // child positions.
                updateArc();
            }
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) settleSelection();
            }
        });
        addView(wheel, new LayoutParams(0, viewportHeight, 1.15f));
        // Offset 0 puts the first category, the one with the largest count, at the top of the
        // padded area, which is the middle row.
        if (!entries.isEmpty()) manager.scrollToPositionWithOffset(initialPosition(entries.size()), 0);
        updateCenter();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        float scale = getResources().getConfiguration().fontScale;
        // Stacks at a font scale of 1.5 or more, or when the scale is above 1.1 and the offered
        // width is under 300dp (e.g. scale 1.3 at 280dp).
        boolean next = scale >= 1.5f
                || (scale > 1.1f && MeasureSpec.getSize(widthSpec) < dp(300));
        // Skips the change when the mode is unchanged, because each `setLayoutParams` requests
        // another layout pass.
        if (next != stacked) {
            stacked = next;
            setOrientation(next ? VERTICAL : HORIZONTAL);
            chart.setLayoutParams(new LayoutParams(
                    next ? -1 : 0, dp(next ? 200 : 174), next ? 0f : 1f));
            LayoutParams wheelParams = new LayoutParams(
                    next ? -1 : 0, viewportHeight, next ? 0f : 1.15f);
            wheelParams.topMargin = next ? dp(12) : 0;
            wheel.setLayoutParams(wheelParams);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /** Starts the looping wheel mid-range, aligned so the first category is at the anchor. */
    static int initialPosition(int size) {
        // With 0 or 1 entries the adapter has at most position 0. Otherwise the position is
        // rounded down to a multiple of `size`, so it shows category 0 and leaves about a billion
        // positions on each side. Example: size 5 gives 1073741823 - 3 = 1073741820.
        if (size <= 1) return 0;
        int anchor = Integer.MAX_VALUE / 2;
        return anchor - Math.floorMod(anchor, size);
    }

    /** Adapter position showing {@code category} that is closest to {@code currentAnchor}. */
    static int nearestPosition(int currentAnchor, int category, int size) {
        // Wraps the raw offset into the shortest signed step around the loop. Example: size 5,
        // anchor slot 4, category 0: raw offset -4 becomes floorMod(-2, 5) - 2 = 1, one step
        // forward instead of four back.
        if (size <= 1) return 0;
        int currentSlot = Math.floorMod(currentAnchor, size);
        int offset = category - currentSlot;
        int half = size / 2;
        offset = Math.floorMod(offset + half, size) - half;
        long target = (long) currentAnchor + offset;
        // Keeps the result inside the adapter range 0 to `Integer.MAX_VALUE - 1` by moving one
        // loop length, which still shows the same category.
        if (target < 0L) target += size;
        return (target >= Integer.MAX_VALUE) ? (int) (target - size) : (int) target;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int percent(Entry entry) {
        // Rounds half up and gives 0 when `total` is zero or negative, e.g. 1 of 3 gives 33.33, so
        // 33.
        return total <= 0 ? 0 : Math.round(entry.count * 100f / total);
    }

    private void updateCenter() {
        // With no selection the centre shows only the total and hides the quantity line.
        if (selected < 0) {
            percentage.setText(String.valueOf(total));
            name.setText("部作品");
            quantity.setVisibility(GONE);
        } else {
            Entry entry = entries.get(selected);
            percentage.setText(percent(entry) + "%");
            name.setText(entry.name);
            quantity.setText(entry.count + " / " + total + " 部");
            quantity.setVisibility(VISIBLE);
        }
        // Built from the labels' current text, so it must follow the `setText` calls above.
        ring.setContentDescription("作品构成，" + (selected < 0
                ? total + "部作品" : entries.get(selected).name + "，" + percentage.getText() + "，"
                + quantity.getText()) + "，点选环段定位右侧分类");
        // The ring's selected segment depends on `selected`, so the ring must be redrawn.
        ring.invalidate();
    }

    private void setSelection(int category) {
        // Ignores indices out of range, categories without works, and the current selection, so
        // repeated settles do no work.
        if (category < 0 || category >= entries.size() || entries.get(category).count <= 0
                || category == selected) return;
        selected = category;
        updateCenter();
        // Restyles the visible cards directly instead of notifying the adapter. Off-screen cards
        // pick up the new state in `onBindViewHolder`.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            int position = wheel.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                CardHolder holder = (CardHolder) wheel.getChildViewHolder(child);
                holder.select(Math.floorMod(position, entries.size()) == selected);
            }
        }
    }

    private void updateArc() {
        float centerY = wheel.getHeight() / 2f;
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            float childCenterY = (child.getTop() + child.getBottom()) / 2f;
            float distance = Math.min(reach, Math.abs(childCenterY - centerY));
            // At distance 0 the offset is `arcInset` (a rightward shift); at `reach` or beyond it
            // is sqrt(r² - reach²) - r + arcInset = 0. Cards in between follow the circle.
            float offset = (float) Math.sqrt(Math.max(0f, radius * radius - distance * distance))
                    - radius + arcInset;
            child.setTranslationX(offset);
        }
    }

    private void settleSelection() {
        float centerY = wheel.getHeight() / 2f;
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            // Picks the card whose bounds cross the middle line. If that line falls in a gap
            // between cards, no child matches and the selection stays unchanged.
            if (child.getTop() <= centerY && child.getBottom() >= centerY) {
                int position = wheel.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && !entries.isEmpty()) {
                    setSelection(Math.floorMod(position, entries.size()));
                }
                break;
            }
        }
    }

    private void selectFromRing(int category) {
        if (category < 0 || category >= entries.size() || entries.get(category).count <= 0) return;
        // Stopping a fling can report the idle state and trigger `settleSelection`, so it runs
        // before `setSelection` and that selection wins. When the smooth scroll below ends, the
        // idle settle lands on the target card.
        wheel.stopScroll();
        setSelection(category);
        if (entries.size() <= 1) return;
        float centerY = wheel.getHeight() / 2f;
        int centerPosition = RecyclerView.NO_POSITION;
        float best = Float.MAX_VALUE;
        // Uses the adapter position nearest the middle as the base, so the jump is the shortest
        // way round the loop from what the user sees.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            float distance = Math.abs((child.getTop() + child.getBottom()) / 2f - centerY);
            int position = wheel.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && distance < best) {
                best = distance;
                centerPosition = position;
            }
        }
        // Before any child is laid out, falls back to the starting position.
        int base = centerPosition == RecyclerView.NO_POSITION
                ? initialPosition(entries.size()) : centerPosition;
        int target = nearestPosition(base, category, entries.size());
        // When system animations are off, jumps straight to the target.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            manager.scrollToPositionWithOffset(target, 0);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override public int calculateDyToMakeVisible(View view, int snapPreference) {
                // Aims the target card's centre at the list's middle instead of just scrolling it
                // into view, so the idle settle selects it.
                return wheel.getHeight() / 2 - (view.getTop() + view.getBottom()) / 2;
            }
            @Override protected int calculateTimeForDeceleration(int dx) {
                // Caps the final deceleration at 280ms.
                return Math.min(280, super.calculateTimeForDeceleration(dx));
            }
        };
        scroller.setTargetPosition(target);
        manager.startSmoothScroll(scroller);
    }

    private final class RingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * Sized from `entries`, which never changes after construction; segment angles are
         * clockwise degrees from the top, e.g. counts 3 and 1 of total 4 give starts 0 and 270 and
         * sweeps 270 and 90.
         */
        private final float[] starts = new float[entries.size()];
        private final float[] sweeps = new float[entries.size()];
        private int downIndex = -1;
        private float downX;
        private float downY;

        RingView(Context context) {
            super(context);
            setFocusable(true);
            setClickable(true);
            float cursor = 0f;
            for (int i = 0; i < entries.size(); i++) {
                starts[i] = cursor;
                sweeps[i] = total <= 0 ? 0f : 360f * entries.get(i).count / total;
                cursor += sweeps[i];
            }
        }

        private float outerRadius() {
            // Subtracts the 6dp by which the view overhangs the chart on each side, plus 2dp, so
            // the ring's size follows the chart.
            return Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - dp(6) - dp(2));
        }

        private float focusOffset(int category) {
            return category == selected ? dp(3) : 0f;
        }

        private float focusGrowth(int category, float outer) {
            // The band is 0.24 × outer thick, and the selected segment grows by a tenth of that on
            // each side, making it 20% thicker. Example: outer 80 gives 1.92px per side.
            return category == selected ? 0.24f * outer * 0.2f / 2f : 0f;
        }

        private float space(int category) {
            float sweep = sweeps[category];
            // Degrees cut from each segment to separate neighbours: 22% of the sweep, at most 2. A
            // 5-degree segment loses 1.1, and a full circle loses none.
            return sweep >= 360f ? 0f : Math.min(2f, sweep * 0.22f);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float outer = outerRadius();
            float inner = outer * 0.76f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outer - inner);
            paint.setStrokeCap(Paint.Cap.BUTT);
            // The stroke is centred on this radius, so the band spans from `inner` to `outer`.
            float alignedRadius = (inner + outer) / 2f;
            oval.set(centerX - alignedRadius, centerY - alignedRadius,
                    centerX + alignedRadius, centerY + alignedRadius);
            // With a zero total the ring is a plain full circle in `emptyColor`.
            if (total == 0) {
                paint.setColor(emptyColor);
                canvas.drawOval(oval, paint);
                return;
            }
            // Second pass draws the selected segment on top of the others.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < entries.size(); i++) {
                    // Pass 0 draws every positive segment except the selected one; pass 1 draws
                    // only the selected one.
                    if (entries.get(i).count <= 0 || (i == selected) != (pass == 1)) continue;
                    // Subtracting 90 moves 0 degrees to 12 o'clock; Canvas angles run clockwise.
                    float start = starts[i] - 90f + space(i) / 2f;
                    float sweep = sweeps[i] - space(i);
                    double angle = Math.toRadians(starts[i] + sweeps[i] / 2f - 90f);
                    float offset = focusOffset(i);
                    canvas.save();
                    // Pushes the selected segment 3dp outward along the direction of its middle
                    // angle.
                    canvas.translate((float) Math.cos(angle) * offset, offset * (float) Math.sin(angle));
                    paint.setStrokeWidth((outer - inner) + focusGrowth(i, outer) * 2f);
                    paint.setColor(entries.get(i).color);
                    canvas.drawArc(oval, start, sweep, false, paint);
                    canvas.restore();
                }
            }
        }

        /**
         * Applies the same outward shift and thickening as `onDraw`, so the touch area matches
         * what is drawn. The accepted band runs from the inner edge to 2dp beyond the outer edge.
         */
        private int hitCategory(float x, float y) {
            float outer = outerRadius();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).count <= 0) continue;
                double angle = Math.toRadians(starts[i] + sweeps[i] / 2f - 90f);
                float offset = focusOffset(i);
                float dx = x - getWidth() / 2f - (float) Math.cos(angle) * offset;
                float dy = y - getHeight() / 2f - offset * (float) Math.sin(angle);
                float distance = (float) Math.hypot(dx, dy);
                float growth = focusGrowth(i, outer);
                if (distance < outer * 0.76f - growth
                        || distance > outer + growth + dp(2)) continue;
                // Converts `atan2`, which is measured from 3 o'clock, to degrees clockwise from 12
                // o'clock: straight up gives (-90 + 450) % 360 = 0 and straight right gives 90.
                float touchAngle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 450d) % 360d);
                if (touchAngle >= starts[i] + space(i) / 2f
                        && touchAngle < starts[i] + sweeps[i] - space(i) / 2f) return i;
            }
            return -1;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                downIndex = hitCategory(downX, downY);
                // Claims the gesture only when it starts on a segment, so other touches pass to
                // the views below.
                return downIndex >= 0;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Selects only when the finger moved no more than the touch slop and lifted on the
                // same segment it went down on.
                if (downIndex >= 0 && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop
                        && hitCategory(event.getX(), event.getY()) == downIndex) {
                    selectFromRing(downIndex);
                    performClick();
                }
                downIndex = -1;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) downIndex = -1;
            return downIndex >= 0;
        }

        @Override public boolean performClick() {
            // Calls `super` for the click's accessibility event and any listener, and always
            // reports the click as handled.
            super.performClick();
            return true;
        }

        @Override public void onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // The scroll actions are offered only when there is more than one category and a
            // positive total.
            if (entries.size() > 1 && total > 0) {
                info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_FORWARD);
                info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_BACKWARD);
            }
        }

        @Override public boolean performAccessibilityAction(int action, android.os.Bundle arguments) {
            if ((action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                    && selected >= 0) {
                int direction = action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1;
                // Steps round the sorted categories, skipping those without works. If no other
                // category qualifies, the loop reaches the current one at step `size`, which
                // re-centres the wheel and leaves the selection as it is.
                for (int step = 1; step <= entries.size(); step++) {
                    int next = Math.floorMod(selected + direction * step, entries.size());
                    if (entries.get(next).count > 0) {
                        selectFromRing(next);
                        return true;
                    }
                }
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }

    private final class WheelRecycler extends RecyclerView {
        WheelRecycler(Context context) {
            super(context);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Forces the height to exactly three rows, whatever the parent offers.
            heightSpec = MeasureSpec.makeMeasureSpec(viewportHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // While a finger is on a scrollable wheel, parent views may not take over the drag; on
            // lift or cancel they may again.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && entries.size() > 1
                    && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            boolean handled = super.dispatchTouchEvent(event);
            if ((event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    && getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            return handled;
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Layout can move cards without any scroll callback, so the arc offsets are recomputed
            // after every layout pass.
            updateArc();
            if (firstLayout && getChildCount() > 0) {
                firstLayout = false;
                settleSelection();
            }
        }
    }

    private final class WheelAdapter extends RecyclerView.Adapter<CardHolder> {
        // With more than one category the list is effectively endless so the wheel can loop.
        @Override public int getItemCount() {
            // With zero entries the count is 0, so `onBindViewHolder` never divides by zero in
            // `floorMod`.
            return entries.size() <= 1 ? entries.size() : Integer.MAX_VALUE;
        }

        @Override public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(new LinearLayout(getContext()));
        }

        @Override public void onBindViewHolder(CardHolder holder, int position) {
            int category = Math.floorMod(position, entries.size());
            Entry entry = entries.get(category);
            holder.title.setText(entry.name);
            holder.count.setText(entry.count + " 部");
            holder.percent.setText(percent(entry) + "%");
            holder.dot.setBackground(shape(entry.color, 4));
            // A ripple in the entry's colour over a lightly tinted rounded card; the rounded
            // `surface` shape acts as the mask that keeps the ripple inside the corners.
            holder.card.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(ThemePalette.alpha(entry.color, 40)),
                    shape(ThemePalette.mix(entry.color, surface, 0.1f), 18),
                    shape(surface, 18)));
            // Recycled holders keep the previous card's state, so the selection is set on every
            // bind.
            holder.select(category == selected);
            holder.card.setContentDescription(entry.name + "，" + entry.count + "部作品，"
                    + percent(entry) + "%，点击查看");
        }
    }

    private final class CardHolder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final View dot;
        final TextView title;
        final TextView count;
        final TextView percent;

        CardHolder(LinearLayout root) {
            super(root);
            card = root;
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(10), dp(4), dp(10), dp(4));
            dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotParams.rightMargin = dp(7);
            card.addView(dot, dotParams);
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(VERTICAL);
            title = label("", 13, ink, false);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title, new LinearLayout.LayoutParams(-1, -2));
            count = label("", 11, muted, false);
            texts.addView(count, new LinearLayout.LayoutParams(-1, -2));
            card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
            percent = label("", 14, ink, true);
            percent.setPadding(dp(4), 0, 0, 0);
            card.addView(percent, new LinearLayout.LayoutParams(-2, -2));
            // Every card is exactly `rowHeight` tall, which the viewport, padding and arc maths
            // rely on.
            root.setLayoutParams(new RecyclerView.LayoutParams(-1, rowHeight));
            // Opens the tapped card's category without changing the selection.
            root.setOnClickListener(ignored -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    open.accept(entries.get(Math.floorMod(position, entries.size())));
                }
            });
        }

        void select(boolean active) {
            // The selected state switches the card's drawable state, and the title turns bold.
            card.setSelected(active);
            title.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
