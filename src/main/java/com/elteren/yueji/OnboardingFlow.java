/*
 * Shows one onboarding guide at a time, either a spotlight over views through SpotlightGuide or a
 * small popup hint under an anchor. Both paths post a delayed check, then re-check eligibility and
 * mark the lesson done through InstallGuides before showing. While a guide is up, busy blocks
 * other guides, and a detach listener on the owner or anchor cancels the guide if that view leaves
 * the window. When a guide closes, settled starts a 1.2-second cooldown that pushes back the delay
 * of later requests. cancel bumps a generation counter so that callbacks already posted do
 * nothing.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

final class OnboardingFlow {
    private final Activity activity;
    /**
     * True from the moment a guide is shown until settled or cancel runs; eligible refuses while
     * it is set.
     */
    private boolean busy;
    private Runnable dismiss;
    /**
     * Uptime in milliseconds before which no new guide should appear; it is set only by settled.
     */
    private long nextAllowed;
    /**
     * Each posted callback captures this value and gives up if it changed, so cancel voids every
     * pending request at once.
     */
    private int generation;
    private View observed;
    private View.OnAttachStateChangeListener observer;

    OnboardingFlow(Activity activity) { this.activity = activity; }

    boolean isShowing() { return busy; }

    /**
     * Bumps the generation first so pending callbacks bail out, then closes any visible guide.
     * dismiss is cleared before it is run so that a dismiss listener calling back into this object
     * finds no stale closer.
     */
    void cancel() {
        generation++;
        stopObserving();
        Runnable close = dismiss;
        dismiss = null;
        if (close != null) close.run();
        busy = false;
    }

    /**
     * Shared gate for both guide kinds. The owner must be attached and hold window focus, guest
     * mode must be off, the caller's condition must hold, and the lesson must not be recorded as
     * complete.
     */
    private boolean eligible(String lesson, View owner, BooleanSupplier enabled) {
        return !busy && !activity.isFinishing() && !activity.isDestroyed() &&
                !GuestMode.active(activity) && owner.isAttachedToWindow() &&
                owner.hasWindowFocus() && enabled.getAsBoolean() && !InstallGuides.complete(activity, lesson);
    }

    void highlight(String lesson, View owner, ThemePalette palette, BooleanSupplier enabled,
                   Runnable onComplete, SpotlightGuide.Step... allSteps) {
        // Captured before posting so a cancel during the delay is detected when the callback runs.
        int token = generation;
        owner.postDelayed(() -> {
            if (token != generation || !eligible(lesson, owner, enabled)) return;
            // Only steps whose target is currently attached and shown are kept, so steps whose
            // view is hidden on this screen are skipped.
            java.util.List<SpotlightGuide.Step> visible = new ArrayList<>();
            for (SpotlightGuide.Step item : allSteps) {
                if (item.target != null && item.target.isAttachedToWindow() && item.target.isShown()) visible.add(item);
            }
            // With no visible step, or an owner that is not a FrameLayout, nothing is shown, busy
            // stays false and the lesson is not marked done.
            if (visible.isEmpty() || !(owner instanceof FrameLayout)) return;
            busy = true;
            // Marked done before showing, so the lesson is not offered again even if the spotlight
            // is cut short.
            InstallGuides.finish(activity, lesson);
            observe(owner);
            dismiss = SpotlightGuide.managed(activity, owner, visible.toArray(new SpotlightGuide.Step[0]), () -> {
                settled();
                if (onComplete != null) onComplete.run();
            });
        }, Math.max(350, nextAllowed - SystemClock.uptimeMillis() + 50));
    }

    void hint(String lesson, View anchor, ThemePalette palette, BooleanSupplier enabled) {
        int token = generation;
        anchor.postDelayed(() -> {
            // Eligibility is checked against the root view, because focus belongs to the window
            // rather than to the anchor.
            View root = anchor.getRootView();
            if (token != generation || !anchor.isAttachedToWindow() || !anchor.isShown() ||
                    !eligible(lesson, root, enabled)) return;
            int pad = dp(16);
            // The popup is capped at 360 dp and keeps a 16 dp margin on each side. For example, at
            // density 2 with 800 px of screen width, the cap is 720 and the width minus margins is
            // 736, so the popup is 720 px wide.
            int width = Math.min(dp(360), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, dp(4));
            GradientDrawable panel = new GradientDrawable();
            panel.setColor(palette.surface);
            panel.setCornerRadius(dp(14));
            panel.setStroke(dp(1), palette.border);
            box.setBackground(panel);
            TextView message = new TextView(activity);
            message.setText(OnboardingCatalog.message(lesson));
            message.setTextColor(palette.text);
            message.setTextSize(14);
            message.setLineSpacing(dp(3), 1);
            box.addView(message);
            TextView ok = new TextView(activity);
            ok.setText("知道了");
            ok.setTextSize(14);
            ok.setTextColor(palette.text);
            ok.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ok.setMinHeight(dp(48));
            box.addView(ok);
            // Created without focus so it does not take input from the screen beneath; touching
            // outside it or tapping the button dismisses it.
            PopupWindow popup = new PopupWindow(box, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setElevation(dp(8));
            popup.setOutsideTouchable(true);
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // Every way the popup closes, including cancel, goes through settled, which clears
            // state and starts the cooldown.
            popup.setOnDismissListener(this::settled);
            ok.setOnClickListener(button -> popup.dismiss());
            try {
                popup.showAsDropDown(anchor, 0, dp(6));
            } catch (WindowManager.BadTokenException ignored) {
                return;
            }
            busy = true;
            InstallGuides.finish(activity, lesson);
            observe(anchor);
            dismiss = popup::dismiss;
        }, Math.max(450, nextAllowed - SystemClock.uptimeMillis() + 50));
    }

    /**
     * Only one view is watched at a time; the previous listener is removed first so an old view
     * cannot cancel a newer guide.
     */
    private void observe(View source) {
        stopObserving();
        observed = source;
        observer = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) { cancel(); }
        };
        observed.addOnAttachStateChangeListener(observer);
    }

    private void stopObserving() {
        if (observed != null && observer != null) observed.removeOnAttachStateChangeListener(observer);
        observed = null;
        observer = null;
    }

    /**
     * Called when a guide closes by itself. Unlike cancel it leaves generation unchanged, so
     * requests already posted still run once the cooldown allows.
     */
    private void settled() {
        stopObserving();
        dismiss = null;
        busy = false;
        nextAllowed = SystemClock.uptimeMillis() + 1_200;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
