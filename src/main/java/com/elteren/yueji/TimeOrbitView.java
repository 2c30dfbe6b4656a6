/*
 * Shows one year of activity as a dial: twelve month bubbles sit on an outer ring, a background
 * view draws one arc per month whose thickness and tint grow with that month's footprint count,
 * and a centre stack shows the year, the chosen month (or the whole year) and its total. A
 * selection arrives from a bubble click, from a tap on the ring handled in onTouchEvent, or from
 * selectMonth or animateFrom. Each path goes through updateSelection for text and accessibility,
 * then through the focus array, which animateFocus eases toward the selected month. updateFocus
 * turns focus into bubble scale and arc redraws. onMeasure computes the centre and radii that
 * onLayout, drawTracks and hitMonth all read, so those only work after a measure pass.
 */
package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.IntConsumer;

final class TimeOrbitView extends FrameLayout {

    private final ThemePalette theme;
    private final int year;
    /**
     * The three count arrays are indexed by month 0 to 11 and must have at least 12 elements,
     * because description and drawTracks index them up to 11.
     */
    private final int[] footprints;
    private final int[] completed;
    private final int[] days;
    private final IntConsumer onMonth;

    private final TextView[] months = new TextView[12];
    /**
     * Per-month emphasis from 0 to 1: 1 for the selected month at rest, and values in between
     * while an animation runs.
     */
    private final float[] focus = new float[12];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final View tracks;
    private final LinearLayout center;
    private final TextView monthLabel;
    private final TextView count;
    private final TextView caption;
    /**
     * Largest footprint count, never below 1, so the ratio in drawTracks cannot divide by zero.
     */
    private final int max;

    /**
     * Selected month 0 to 11, or -1 meaning the whole year.
     */
    private int selected;
    /**
     * Month hit on ACTION_DOWN and still pending; -1 when no ring tap is in progress.
     */
    private int pressedMonth = -1;
    /**
     * At most one focus animation runs at a time; each caller that starts a new one cancels this
     * first.
     */
    private ValueAnimator animator;
    private float cx;
    private float cy;
    /**
     * These radii stay 0 until onMeasure runs; drawTracks checks trackRadius to skip drawing
     * before then.
     */
    private float labelRadius;
    private float trackRadius;
    private float innerRadius;
    private float downX;
    private float downY;

    TimeOrbitView(
            Context context,
            ThemePalette theme,
            int year,
            int selectedMonth,
            int[] footprints,
            int[] completed,
            int[] days,
            IntConsumer onMonth) {
        super(context);
        this.theme = theme;
        this.year = year;
        this.footprints = footprints.clone();
        this.completed = completed.clone();
        this.days = days.clone();
        this.onMonth = onMonth;
        // Out-of-range input is clamped, so for example 15 becomes 11 and -5 becomes -1 (whole
        // year).
        selected = Math.max(-1, Math.min(11, selectedMonth));
        if (selected >= 0) focus[selected] = 1f;
        // Starting at 1 keeps max positive even when every month is 0.
        int peak = 1;
        for (int value : footprints) peak = Math.max(peak, value);
        max = peak;

        setTag("time-orbit");
        setClipChildren(false);
        // A full-size child that only draws the tick dots and arcs beneath the bubbles, so
        // invalidating it does not relayout the labels.
        tracks = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawTracks(canvas);
            }
        };
        tracks.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(tracks, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        // The centre text is hidden from accessibility because this view's own content
        // description, set in updateSelection, already reads the same totals.
        center.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        TextView yearLabel = label(year + " 年", 11, theme.muted, false);
        monthLabel = label("", 20, readablePrimary(), true);
        monthLabel.setTag("orbit-month");
        count = label("", 38, theme.text, true);
        count.setTag("orbit-count");
        count.setAutoSizeTextTypeUniformWithConfiguration(
                18,
                38,
                1,
                TypedValue.COMPLEX_UNIT_SP);
        caption = label("条足迹", 12, theme.muted, false);
        center.addView(yearLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        center.addView(monthLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The fixed 48dp height gives the autosizing count a bounded box, so long numbers shrink
        // from 38sp down to 18sp instead of growing the stack.
        center.addView(count, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)));
        center.addView(caption, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(center, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        for (int month = 0; month < 12; month++) {
            TextView item = label(String.valueOf(month + 1), 16, theme.text, false);
            months[month] = item;
            item.setTag("orbit-month:" + month);
            item.setGravity(Gravity.CENTER);
            item.setFocusable(true);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(theme.surface);
            bubble.setCornerRadius(dp(24));
            item.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(ThemePalette.alpha(theme.primary, 24)),
                    null,
                    bubble));
            item.setContentDescription(description(month));
            int target = month;
            // target is a per-iteration copy, so each listener selects its own month rather than
            // the loop's final value.
            item.setOnClickListener(view -> selectMonth(target, true));
            addView(item, new LayoutParams(dp(48), dp(48)));
        }
        // Fills the centre text, bubble styles and content description for the initial selection
        // without firing onMonth.
        updateSelection();
    }

    private TextView label(String text, int size, int color, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setHorizontallyScrolling(false);
        view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Walks eleven blends of the text and primary colours at fractions 0, 0.1 … 1 and returns the
     * first with a contrast of at least 4.5 against the surface; if none passes, plain text colour
     * is used.
     */
    private int readablePrimary() {
        for (int step = 0; step <= 10; step++) {
            int candidate = ThemePalette.mix(theme.text, theme.primary, step / 10f);
            if (ThemePalette.contrastRatio(candidate, theme.surface) >= 4.5d) return candidate;
        }
        return theme.text;
    }

    private String description(int month) {
        return year + " 年 " + (month + 1) + " 月，" + footprints[month]
                + " 条足迹，完成 " + completed[month]
                + " 次，活跃 " + days[month] + " 天";
    }

    int selectedMonth() {
        return selected;
    }

    /**
     * Ignores out-of-range months and a repeat of the current one, so onMonth fires only on a real
     * change; -1 is accepted and switches to the whole year.
     */
    void selectMonth(int month, boolean animate) {
        if (month < -1 || month >= 12 || month == selected) return;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        selected = month;
        updateSelection();
        // selected is assigned before animateFocus, because the animation reads it as the target
        // for every frame.
        onMonth.accept(month);
        animateFocus(animate);
    }

    /**
     * Restarts focus as if sourceMonth were fully selected, then eases it to the current
     * selection; with sourceMonth -1 every month starts at 0 and only the target grows.
     */
    void animateFrom(int sourceMonth) {
        if (sourceMonth == selected) return;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        for (int i = 0; i < focus.length; i++) focus[i] = i == sourceMonth ? 1f : 0f;
        updateFocus();
        animateFocus(true);
    }

    /**
     * Snaps focus straight to the end state when animation is off, when system animator scale
     * disables animators, or when the view is detached and no frames would arrive.
     */
    private void animateFocus(boolean animate) {
        if (!animate || !ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
            for (int i = 0; i < focus.length; i++) focus[i] = i == selected ? 1f : 0f;
            updateFocus();
            return;
        }
        // Snapshotting the current focus lets a new animation start from a half-finished one
        // without a jump.
        float[] origin = focus.clone();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);
        animator.setInterpolator(new PathInterpolator(.23f, 1f, .32f, 1f));
        animator.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue();
            for (int month = 0; month < focus.length; month++) {
                float target = month == selected ? 1f : 0f;
                // Linear blend from the snapshot: with origin 0.4 and target 0, progress 0.5 gives
                // 0.2; the interpolator shapes progress, not this formula.
                focus[month] = origin[month] + (target - origin[month]) * progress;
            }
            updateFocus();
        });
        animator.start();
    }

    private void updateSelection() {
        // In whole-year mode the count is the sum of all months; a total of 0 also switches the
        // caption to the empty-state text.
        int amount = selected < 0 ? Arrays.stream(footprints).sum() : footprints[selected];
        monthLabel.setText(selected < 0 ? "全年" : (selected + 1) + " 月");
        count.setText(String.valueOf(amount));
        caption.setText(amount == 0 ? "暂无足迹" : "条足迹");
        for (int month = 0; month < months.length; month++) {
            months[month].setSelected(month == selected);
            months[month].setTextColor(month == selected
                    ? readablePrimary()
                    : theme.text);
            months[month].setTypeface(Typeface.DEFAULT, month == selected
                    ? Typeface.BOLD
                    : Typeface.NORMAL);
        }
        setContentDescription(selected < 0
                ? year + " 年全年，" + amount + " 条足迹，完成 "
                + Arrays.stream(completed).sum() + " 次，活跃 "
                + Arrays.stream(days).sum() + " 天"
                : description(selected));
    }

    /**
     * Focus 1 scales a bubble to 1.12; the arcs read focus at draw time, so the tracks view only
     * needs an invalidate.
     */
    private void updateFocus() {
        for (int month = 0; month < months.length; month++) {
            months[month].setScaleX(1f + 0.12f * focus[month]);
            months[month].setScaleY(1f + 0.12f * focus[month]);
        }
        tracks.invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Prefers a 280dp width and a height no larger than the width or 280dp, as far as the
        // parent's specs allow.
        int width = resolveSize(dp(280), widthSpec);
        int height = resolveSize(Math.min(width, dp(280)), heightSpec);
        setMeasuredDimension(width, height);
        cx = width / 2f;
        cy = height / 2f;
        // Leaves 26dp of margin for the 48dp bubbles; at a 280-pixel square this gives labelRadius
        // 114, trackRadius about 87.8 and innerRadius about 61.6.
        float radius = Math.min(width, height) / 2f - dp(26);
        labelRadius = radius;
        trackRadius = radius * .77f;
        innerRadius = radius * .54f;
        tracks.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Month digits shrink with the dial below 320dp but stay at least 12sp; at 280dp the ratio
        // is 0.875 and the size is 14sp.
        float scaleRatio = Math.min(1f, Math.min(width, height) / (float) dp(320));
        float labelSize = Math.max(12f, 16f * scaleRatio);
        for (TextView month : months) {
            month.setTextSize(labelSize);
            month.measure(
                    MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
        }
        // The centre stack gets an exact width of 1.75 × innerRadius; if its natural height is
        // larger it is scaled down uniformly, e.g. 130 pixels of height for a 108-pixel diameter
        // gives a ratio of about 0.83.
        float maximumDiameter = innerRadius * 1.75f;
        center.measure(MeasureSpec.makeMeasureSpec(
                        Math.round(maximumDiameter), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        float contentRatio = Math.min(
                1f,
                maximumDiameter / Math.max(1, center.getMeasuredHeight()));
        center.setScaleX(contentRatio);
        center.setScaleY(contentRatio);
        // Reapplies focus to bubble scale and redraws with the new radii.
        updateFocus();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        tracks.layout(0, 0, getWidth(), getHeight());
        int centerLeft = Math.round(cx - center.getMeasuredWidth() / 2f);
        int centerTop = Math.round(cy - center.getMeasuredHeight() / 2f);
        center.layout(centerLeft, centerTop,
                centerLeft + center.getMeasuredWidth(),
                centerTop + center.getMeasuredHeight());
        for (int month = 0; month < 12; month++) {
            // Month 0 sits at −90°, the top, and each month is 30° further clockwise because
            // screen y grows downward; subtracting 24dp centres the 48dp bubble on that point.
            double angle = Math.toRadians(month * 30 - 90);
            int itemLeft = Math.round(cx + labelRadius * (float) Math.cos(angle) - dp(24));
            int itemTop = Math.round(cy + labelRadius * (float) Math.sin(angle) - dp(24));
            months[month].layout(itemLeft, itemTop, itemLeft + dp(48), itemTop + dp(48));
        }
    }

    private void drawTracks(Canvas canvas) {
        // Skips drawing until onMeasure has set the radii.
        if (trackRadius <= 0f) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(ThemePalette.mix(theme.primary, theme.surface, .19f));
        canvas.drawCircle(cx, cy, innerRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        // 72 dots every 5°, skipping every sixth, which falls on a month angle under a bubble;
        // every third dot is larger and stronger.
        for (int tick = 0; tick < 72; tick++) {
            if (tick % 6 == 0) continue;
            double angle = Math.toRadians(tick * 5 - 90);
            float tickRadius = labelRadius - dp(9);
            paint.setColor(ThemePalette.mix(
                    theme.primary,
                    theme.surface,
                    tick % 3 == 0 ? .30f : .20f));
            canvas.drawCircle(
                    cx + tickRadius * (float) Math.cos(angle),
                    cy + tickRadius * (float) Math.sin(angle),
                    (tick % 3 == 0 ? 1.15f : .8f) * getResources().getDisplayMetrics().density,
                    paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arc.set(cx - trackRadius, cy - trackRadius,
                cx + trackRadius, cy + trackRadius);
        for (int month = 0; month < 12; month++) {
            // Stroke width grows with the month's share of max and by up to 42% with focus; at
            // trackRadius 87.8, ratio 1 and focus 1 it is about 87.8 × 0.11 × 1.42 ≈ 13.7 pixels.
            float ratio = footprints[month] / (float) max;
            float focused = focus[month];
            float width = trackRadius
                    * (.035f + ratio * .075f)
                    * (1f + focused * .42f);
            paint.setStrokeWidth(width);
            // An empty month uses a fixed 0.10 blend; others go from 0.25 to 0.63 with the ratio,
            // and focus moves the value 80% of the way toward 1, so 0.44 becomes about 0.89.
            float alpha = footprints[month] == 0 ? .10f : .25f + ratio * .38f;
            paint.setColor(ThemePalette.mix(
                    theme.primary,
                    theme.surface,
                    alpha + (1f - alpha) * focused * .80f));
            // An 18° sweep starting 9° before the month's bubble angle centres each arc under its
            // bubble, leaving 12° gaps.
            canvas.drawArc(arc, month * 30 - 99, 18, false, paint);
        }
        // The paint is shared by every draw, so cap and style go back to what the start of the
        // next drawTracks pass does not set.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps a touch point to a month index, or -1 when it falls outside the band from 22dp inside
     * the arcs to 24dp beyond the bubble centres.
     */
    private int hitMonth(float x, float y) {
        float dx = x - cx;
        float dy = y - cy;
        float distance = (float) Math.hypot(dx, dy);
        if (distance < trackRadius - dp(22) || distance > labelRadius + dp(24)) return -1;
        // Adding 450 and taking the remainder turns atan2's 3-o'clock zero into a clockwise angle
        // from the top; a point straight right gives 90°, so floor((90 + 15) / 30) = 3, the month
        // drawn at 0°.
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 450.0) % 360.0;
        // The +15 gives each month ±15° around its centre, and % 12 folds angles from 345° up back
        // to month 0.
        return (int) Math.floor((degrees + 15.0) / 30.0) % 12;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture only when it starts inside the ring; otherwise returning false means
        // the rest of the gesture is not delivered here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressedMonth = hitMonth(event.getX(), event.getY());
            downX = event.getX();
            downY = event.getY();
            return pressedMonth >= 0;
        }
        // Moving beyond touch slop turns the gesture into a drag, so lifting afterwards selects
        // nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            pressedMonth = -1;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Selects only when the finger lifts on the same month it went down on, then reports a
            // click for accessibility.
            if (pressedMonth >= 0 && pressedMonth == hitMonth(event.getX(), event.getY())) {
                selectMonth(pressedMonth, true);
                performClick();
            }
            pressedMonth = -1;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressedMonth = -1;
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Leaves focus at its settled value so the next onMeasure, which calls updateFocus, shows
        // the final state instead of a half-finished animation.
        for (int i = 0; i < focus.length; i++) focus[i] = i == selected ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to whole pixels with rounding, so dp(48) is 48 pixels at density 1 and 126
     * pixels at 2.625.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
