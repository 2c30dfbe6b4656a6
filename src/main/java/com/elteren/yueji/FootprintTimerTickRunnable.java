/*
 * Each run forwards the chronometer, footprint timer, overlay, countdown text, panel and hourglass
 * view to showFootprintTimerTickAction; if the runnable is posted repeatedly, every run passes the
 * same references.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class FootprintTimerTickRunnable implements Runnable {
    private final MainActivity activity;
    private final Chronometer clock;
    private final FootprintTimer timer;
    private final FrameLayout overlay;
    private final TextView countdown;
    private final View panel;
    private final TimerHourglassView hourglass;
    /**
     * All six values are held by reference and none is copied, so the action works on the live
     * views and timer.
     */
    public FootprintTimerTickRunnable(MainActivity activity, Chronometer clock, FootprintTimer timer, FrameLayout overlay, TextView countdown, View panel, TimerHourglassView hourglass) {
        this.activity = activity;
        this.clock = clock;
        this.timer = timer;
        this.overlay = overlay;
        this.countdown = countdown;
        this.panel = panel;
        this.hourglass = hourglass;
    }

    @Override
    public final void run() {
        activity.showFootprintTimerTickAction(clock, timer, overlay, countdown, panel, hourglass);
    }
}
