/*
 * Draws a dimmed overlay over a FrameLayout host with one or two rounded cut-outs around a step's
 * views, a caption card with skip, previous and next buttons, and an animated hand glyph hinting
 * at the step's gesture. The static entry points build a private instance, whose constructor adds
 * the overlay to the host, then call showStep. advance and retreat move the shared index and
 * reshow, while close and dismiss set the closed flag, stop the animation and remove the overlay.
 * Layout of the cut-out, card and hand waits 120 ms after each step so scrolled targets settle.
 * finished receives true when the last step is passed, false on skip, back or a missing target.
 */
package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** A lightweight in-page spotlight walkthrough. */
final class SpotlightGuide {

    /**
     * One walkthrough stop: target is the highlighted view, secondTarget an optional extra
     * cut-out, gestureTarget where the hand animates (target is used when it is null or detached),
     * and prepare runs before the step is checked and shown.
     */
    static final class Step {
        final View target;
        final View secondTarget;
        final View gestureTarget;
        final String message;
        final Gesture gesture;
        final Runnable prepare;

        /**
         * hold picks HOLD instead of TAP; there is no second target and no prepare hook.
         */
        Step(View target, String message, boolean hold) {
            this(target, null, message, hold ? Gesture.HOLD : Gesture.TAP, null);
        }

        Step(View target, View secondTarget, String message, Gesture gesture,
                Runnable prepare) {
            // Points the gesture hand at the highlighted target itself.
            this(target, secondTarget, target, message, gesture, prepare);
        }

        Step(View target, View secondTarget, View gestureTarget, String message,
                Gesture gesture, Runnable prepare) {
            this.target = target;
            this.secondTarget = secondTarget;
            this.gestureTarget = gestureTarget;
            this.message = message;
            this.gesture = gesture;
            this.prepare = prepare;
        }
    }

    /**
     * Chooses the hand glyph and motion in showStep's animator: HOLD pulses slower and deeper than
     * TAP, SWIPE_LEFT slides sideways, PINCH shrinks from 1.25 scale.
     */
    enum Gesture { TAP, HOLD, SWIPE_LEFT, PINCH }

    private final Activity activity;
    private final FrameLayout host;
    private final FrameLayout overlay;
    private final Scrim scrim;
    private final LinearLayout card;
    private final TextView count, message, previous, next, hand;
    private final Step[] steps;
    /**
     * The counter shows displayStart + index out of displayTotal, so numbering can continue across
     * guides; with start 3, index 1 and total 5 it shows 4 / 5, and the final label appears where
     * the sum equals displayTotal.
     */
    private final int displayStart;
    private final int displayTotal;
    /**
     * When non-null, shows the previous button on the first step and runs after the overlay is
     * removed if the user goes back from there.
     */
    private final Runnable beforeFirst;
    private final Consumer<Boolean> finished;
    /**
     * Current looping hand animation, cancelled before a new one starts and on dismiss.
     */
    private ValueAnimator gesture;
    private int index;
    /**
     * Set by dismiss; advance, retreat, close and the delayed layout task check it so nothing acts
     * on a removed overlay.
     */
    private boolean closed;

    /**
     * Adapts a plain Runnable to the finished callback, running it whether the guide completed or
     * was closed.
     */
    static void show(Activity activity, View anchor, Step[] steps, Runnable after) {
        show(activity, anchor, steps, ignored -> after.run());
    }

    /**
     * Shows a single step whose cut-out is itself the action: touches inside the hole are consumed
     * and an ACTION_UP there closes with success, while skip or back closes with cancel. The
     * returned handle removes the overlay without running either callback.
     */
    static Runnable interactive(Activity activity, View anchor, View target, String text,
            int step, Runnable success, Runnable cancel) {
        Step[] steps = {new Step(target, text, false)};
        // step is passed as displayStart with total 5 and index 0, so the counter is numbered step
        // / 5.
        SpotlightGuide guide = new SpotlightGuide(activity, (FrameLayout) anchor, steps,
                step, 5, 0, null, ok -> {
                    if (ok) success.run();
                    else cancel.run();
                });
        // Replaces the advance-on-click listener, so taps on the dimmed area do nothing.
        guide.overlay.setOnClickListener(v -> { });
        guide.overlay.setOnTouchListener((v, event) -> {
            // The hole stays empty until showStep's delayed task fills it, and an empty RectF
            // contains no point, so until then every touch falls through to the do-nothing click
            // listener.
            if (!guide.scrim.hole.contains(event.getX(), event.getY())) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) guide.close(true);
            return true;
        });
        guide.next.setText(step == 5 ? "试试添加" : "继续体验");
        // showStep overwrites both the counter and the next label, so the guest-tour texts are
        // applied again afterwards.
        guide.showStep();
        guide.count.setText("游客快速导览  ·  " + step + " / 5");
        guide.next.setText(step == 5 ? "试试添加" : "继续体验");
        return guide::dismiss;
    }

    /**
     * Numbers the steps 1 through steps.length.
     */
    static void show(Activity activity, View anchor, Step[] steps, Consumer<Boolean> finished) {
        show(activity, anchor, steps, 1, steps.length, finished);
    }

    static void show(Activity activity, View anchor, Step[] steps, int displayStart,
                int displayTotal, Consumer<Boolean> finished) {
        show(activity, anchor, steps, displayStart, displayTotal, 0, null, finished);
    }

    static void show(Activity activity, View anchor, Step[] steps, int displayStart,
            int displayTotal, int initialIndex, Runnable beforeFirst,
            Consumer<Boolean> finished) {
        // Does nothing, and never calls finished, when there are no steps or the anchor cannot
        // host the overlay.
        if (steps.length == 0 || !(anchor instanceof FrameLayout)) return;
        new SpotlightGuide(activity, (FrameLayout) anchor, steps, displayStart, displayTotal,
                initialIndex, beforeFirst, finished).showStep();
    }

    /**
     * Shows a guide and returns a callback that removes it and runs onClose.
     */
    static Runnable managed(Activity activity, View anchor, Step[] steps,
            Runnable onClose) {
        // A no-op handle is returned for empty steps or a non-FrameLayout anchor, so onClose never
        // runs in that case.
        if (steps.length == 0 || !(anchor instanceof FrameLayout)) {
            return () -> { };
        }
        SpotlightGuide guide = new SpotlightGuide(activity, (FrameLayout) anchor, steps,
                1, steps.length, 0, null, ignored -> onClose.run());
        guide.showStep();
        // dismiss does not call finished, so this handle runs onClose itself.
        return () -> {
            guide.dismiss();
            onClose.run();
        };
    }

    /**
     * Builds the whole view tree once and attaches it right away; showStep only changes texts,
     * holes and positions. initialIndex is read as steps[index] without a bounds check, so it has
     * to be a valid index.
     */
    private SpotlightGuide(Activity activity, FrameLayout host, Step[] steps,
            int displayStart, int displayTotal, int initialIndex, Runnable beforeFirst,
            Consumer<Boolean> finished) {
        this.activity = activity;
        this.host = host;
        this.steps = steps;
        this.finished = finished;
        this.displayStart = displayStart;
        this.displayTotal = displayTotal;
        this.index = initialIndex;
        this.beforeFirst = beforeFirst;

        overlay = new FrameLayout(activity);
        overlay.setClickable(true);
        // Focusable in touch mode so the requestFocus at the end can succeed and the overlay
        // receives the back key.
        overlay.setFocusableInTouchMode(true);
        overlay.setOnClickListener(v -> advance());
        // Back is consumed on both down and up so the activity never handles it; only the up
        // closes the guide as not completed.
        overlay.setOnKeyListener((v, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                close(false);
                return true;
            }
            return code == KeyEvent.KEYCODE_BACK;
        });

        // The full-size scrim is added first so the hand and card, added later, draw above it.
        scrim = new Scrim(activity);
        overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        hand = label("👆", 38, 0xFFFFE3A6, true);
        hand.setGravity(Gravity.CENTER);
        hand.setElevation(dp(12));
        overlay.addView(hand, new FrameLayout.LayoutParams(dp(54), dp(62)));

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(15), dp(18), dp(14));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xFFFDFCF9);
        cardBackground.setCornerRadius(dp(20));
        card.setBackground(cardBackground);
        card.setElevation(dp(14));
        // A clickable card absorbs taps so they do not reach the overlay's advance listener.
        card.setClickable(true);
        count = label("", 12, 0xFF547973, true);
        card.addView(count);
        message = label("", 16, 0xFF25333C, true);
        message.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        textParams.topMargin = dp(8);
        card.addView(message, textParams);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams buttonsParams =
                new LinearLayout.LayoutParams(-1, dp(46));
        buttonsParams.topMargin = dp(10);
        card.addView(buttons, buttonsParams);

        TextView skip = label("跳过", 14, 0xFF66747C, false);
        skip.setGravity(Gravity.CENTER);
        skip.setOnClickListener(v -> close(false));
        buttons.addView(skip, new LinearLayout.LayoutParams(dp(70), -1));

        previous = label("上一步", 14, 0xFF547973, true);
        previous.setGravity(Gravity.CENTER);
        previous.setOnClickListener(v -> retreat());
        buttons.addView(previous, new LinearLayout.LayoutParams(dp(70), -1));

        next = label("下一步", 14, 0xFFFFFFFF, true);
        next.setGravity(Gravity.CENTER);
        GradientDrawable nextBackground = new GradientDrawable();
        nextBackground.setColor(0xFF4F7587);
        nextBackground.setCornerRadius(dp(12));
        next.setBackground(nextBackground);
        next.setOnClickListener(v -> advance());
        buttons.addView(next, new LinearLayout.LayoutParams(dp(84), dp(42)));

        overlay.addView(card, new FrameLayout.LayoutParams(-1, -2));
        // Uses the host's measured height when it is already laid out, otherwise match_parent.
        host.addView(overlay, new FrameLayout.LayoutParams(-1,
                host.getHeight() > 0 ? host.getHeight() : -1));
        overlay.requestFocus();
    }

    /**
     * Stepping past the last index counts as completion.
     */
    private void advance() {
        if (closed) return;
        index++;
        if (index >= steps.length) close(true);
        else showStep();
    }

    /**
     * On the first step with no beforeFirst the button is hidden and this does nothing.
     */
    private void retreat() {
        if (closed) return;
        if (index > 0) {
            index--;
            showStep();
        } else if (beforeFirst != null) {
            // dismiss rather than close, so finished is not reported when handing back to the
            // earlier step source.
            dismiss();
            beforeFirst.run();
        }
    }

    private void showStep() {
        // prepare runs before the attachment check, so it can attach or reveal this step's target.
        final Step step = steps[index];
        if (step.prepare != null) step.prepare.run();
        // A null or detached target ends the whole guide as not completed.
        if (step.target == null || !step.target.isAttachedToWindow()) {
            close(false);
            return;
        }
        View reveal = step.gestureTarget != null ? step.gestureTarget : step.target;
        // Asks ancestors to scroll the gesture view and any second target into view immediately;
        // positions are read only after the delay below.
        reveal.requestRectangleOnScreen(
                new Rect(0, 0, reveal.getWidth(), reveal.getHeight()), true);
        if (step.secondTarget != null) {
            step.secondTarget.requestRectangleOnScreen(new Rect(0, 0,
                    step.secondTarget.getWidth(), step.secondTarget.getHeight()), true);
        }
        count.setText("新手引导  ·  " + (displayStart + index) + " / " + displayTotal);
        message.setText(step.message);
        previous.setVisibility(index > 0 || beforeFirst != null ? View.VISIBLE : View.GONE);
        next.setText(displayStart + index == displayTotal ? "完成" : "下一步");
        // The 120 ms delay lets scrolling and layout settle; the check drops the task if the guide
        // closed or the user moved to another step meanwhile.
        overlay.postDelayed(() -> {
            if (closed || step != steps[index] || !step.target.isAttachedToWindow()) return;
            int[] targetLocation = new int[2];
            int[] overlayLocation = new int[2];
            step.target.getLocationOnScreen(targetLocation);
            overlay.getLocationOnScreen(overlayLocation);
            // Converts screen coordinates into the overlay's own space; the hole is padded 5 dp on
            // each side.
            float holeLeft = targetLocation[0] - overlayLocation[0];
            float holeTop = targetLocation[1] - overlayLocation[1];
            float holeRight = holeLeft + step.target.getWidth();
            float holeBottom = holeTop + step.target.getHeight();
            scrim.hole.set(holeLeft - dp(5), holeTop - dp(5),
                    holeRight + dp(5), holeBottom + dp(5));
            scrim.invalidate();
            scrim.secondHole.setEmpty();
            if (step.secondTarget != null && step.secondTarget.isAttachedToWindow()) {
                int[] secondLocation = new int[2];
                step.secondTarget.getLocationOnScreen(secondLocation);
                float secondLeft = secondLocation[0] - overlayLocation[0];
                float secondTop = secondLocation[1] - overlayLocation[1];
                // The vertical span used for placing the card widens to cover both targets, so the
                // card avoids both.
                holeTop = Math.min(holeTop, secondTop);
                holeBottom = Math.max(holeBottom,
                        secondTop + step.secondTarget.getHeight());
                scrim.secondHole.set(secondLeft - dp(5), secondTop - dp(5),
                        secondLeft + step.secondTarget.getWidth() + dp(5),
                        secondTop + step.secondTarget.getHeight() + dp(5));
                scrim.invalidate();
            }
            // The card sits 16 dp from each side; measuring it now yields its height before layout
            // runs.
            int width = overlay.getWidth() - dp(32);
            FrameLayout.LayoutParams cardParams =
                    new FrameLayout.LayoutParams(width, -2);
            cardParams.leftMargin = dp(16);
            card.measure(View.MeasureSpec.makeMeasureSpec(width,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(overlay.getHeight(),
                            View.MeasureSpec.AT_MOST));
            int cardHeight = card.getMeasuredHeight();
            // The card goes 22 dp below the span unless its bottom would reach within 18 dp of the
            // overlay's bottom, then 22 dp above it but no higher than 18 dp. At density 1 with
            // overlay 2000, card 400 and holeBottom 1500: 1522 + 400 = 1922 < 1982, so top is
            // 1522; with holeBottom 1600 it becomes holeTop - 422.
            int below = (int) (holeBottom + dp(22));
            cardParams.topMargin = below + cardHeight >= overlay.getHeight() - dp(18)
                    ? Math.max(dp(18), (int) holeTop - cardHeight - dp(22)) : below;
            card.setLayoutParams(cardParams);

            View gestureTarget = step.gestureTarget != null && step.gestureTarget.isAttachedToWindow()
                    ? step.gestureTarget : step.target;
            int[] gestureLocation = new int[2];
            gestureTarget.getLocationOnScreen(gestureLocation);
            float gestureX = gestureLocation[0] - overlayLocation[0];
            float gestureCenterY = gestureLocation[1] - overlayLocation[1]
                    + gestureTarget.getHeight() / 2f;
            // A target centred below 72% of the overlay height gets a downward hand placed 50 dp
            // above its centre; SWIPE_LEFT never flips.
            boolean fromTop = step.gesture != Gesture.SWIPE_LEFT
                    && gestureCenterY > overlay.getHeight() * 0.72f;
            hand.setText(step.gesture == Gesture.PINCH ? "🤏"
                    : step.gesture == Gesture.SWIPE_LEFT ? "👈" : fromTop ? "👇" : "👆");
            FrameLayout.LayoutParams handParams =
                    (FrameLayout.LayoutParams) hand.getLayoutParams();
            // Centres the 54 dp wide hand on the target using a 27 dp half-width, then clamps it
            // inside the overlay.
            handParams.leftMargin = Math.max(dp(8), Math.min(overlay.getWidth() - dp(62),
                    (int) (gestureX + gestureTarget.getWidth() / 2 - dp(27))));
            handParams.topMargin = Math.max(dp(2), Math.min(overlay.getHeight() - dp(72),
                    (int) (gestureCenterY - (fromTop ? dp(50) : 0))));
            hand.setLayoutParams(handParams);
            // Only one looping animator runs at a time; the previous step's is cancelled.
            if (gesture != null) gesture.cancel();
            long duration = step.gesture == Gesture.HOLD ? 1250 : 900;
            gesture = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
            gesture.setRepeatCount(ValueAnimator.INFINITE);
            gesture.addUpdateListener(v -> {
                float progress = (float) v.getAnimatedValue();
                // sin(progress·π) rises from 0 to 1 and back each cycle so press motions return to
                // rest; SWIPE_LEFT instead uses raw progress, sliding from +25 dp to -30 dp and
                // jumping back on repeat.
                float pulse = (float) Math.sin(progress * Math.PI);
                hand.setTranslationX(step.gesture == Gesture.SWIPE_LEFT
                        ? dp(25) - dp(55) * progress : 0f);
                hand.setTranslationY(step.gesture == Gesture.SWIPE_LEFT
                        ? 0f
                        : fromTop
                        ? -dp(8) + dp(step.gesture == Gesture.HOLD ? 10 : 16) * pulse
                        : dp(10) - dp(step.gesture == Gesture.HOLD ? 12 : 17) * pulse);
                // PINCH scales from 1.25 down to 0.80 at mid-cycle; HOLD shrinks to 0.86 and the
                // rest to 0.93.
                float scale = step.gesture == Gesture.PINCH ? 1.25f - pulse * 0.45f
                        : 1f - pulse * (step.gesture == Gesture.HOLD ? 0.14f : 0.07f);
                hand.setScaleX(scale);
                hand.setScaleY(scale);
            });
            gesture.start();
        }, 120);
    }

    /**
     * Only the first close reports to finished; later calls return at once.
     */
    private void close(boolean complete) {
        if (closed) return;
        dismiss();
        finished.accept(complete);
    }

    /**
     * Does not call finished; paths that need the result go through close.
     */
    private void dismiss() {
        closed = true;
        if (gesture != null) gesture.cancel();
        host.removeView(overlay);
    }

    /**
     * Converts dp to pixels with the activity's display density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    /**
     * Paints a translucent shade over its full size with hole and secondHole cleared and outlined;
     * the guide mutates the rectangles and invalidates.
     */
    private static final class Scrim extends View {
        final RectF hole = new RectF();
        final RectF secondHole = new RectF();
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Scrim(Activity activity) {
            super(activity);
            // A software layer makes the CLEAR mode erase the shade within this view's own layer,
            // leaving a transparent cut-out instead of a black one.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            shade.setColor(0xBF101E28);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            outline.setColor(0xFFFFE3A6);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(3 * activity.getResources().getDisplayMetrics().density);
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shade);
            float corner = 14 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(hole, corner, corner, clear);
            canvas.drawRoundRect(hole, corner, corner, outline);
            // showStep empties secondHole on every layout, so steps without a second target draw
            // only the first hole.
            if (!secondHole.isEmpty()) {
                canvas.drawRoundRect(secondHole, corner, corner, clear);
                canvas.drawRoundRect(secondHole, corner, corner, outline);
            }
        }
    }
}
