/*
 * Captures a calendar title, its body container, an offset, the year-month label, a grow-down flag
 * and a panel view, and passes them all to calendarAction every time run is called.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class CalendarRunnable implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final FrameLayout body;
    /**
     * offset and growDown are primitives copied at construction, so later changes in the caller do
     * not alter what this instance passes.
     */
    private final int offset;
    private final TextView yearMonthControl;
    private final boolean growDown;
    private final View panel;
    public CalendarRunnable(MainActivity activity, String title, FrameLayout body, int offset, TextView yearMonthControl, boolean growDown, View panel) {
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.offset = offset;
        this.yearMonthControl = yearMonthControl;
        this.growDown = growDown;
        this.panel = panel;
    }

    @Override
    public final void run() {
        activity.calendarAction(title, body, offset, yearMonthControl, growDown, panel);
    }
}
