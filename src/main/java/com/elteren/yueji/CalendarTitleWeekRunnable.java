/*
 * Holds one cell string, the body container, an offset and the year-month label, and replays them
 * unchanged into calendarTitleWeekAction on every run.
 */
package com.elteren.yueji;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class CalendarTitleWeekRunnable implements Runnable {
    private final MainActivity activity;
    private final String cell;
    private final FrameLayout body;
    /**
     * offset is copied at construction, while the views are held by reference, so the action sees
     * their state at run time.
     */
    private final int offset;
    private final TextView yearMonthControl;
    public CalendarTitleWeekRunnable(MainActivity activity, String cell, FrameLayout body, int offset, TextView yearMonthControl) {
        this.activity = activity;
        this.cell = cell;
        this.body = body;
        this.offset = offset;
        this.yearMonthControl = yearMonthControl;
    }

    @Override
    public final void run() {
        activity.calendarTitleWeekAction(cell, body, offset, yearMonthControl);
    }
}
