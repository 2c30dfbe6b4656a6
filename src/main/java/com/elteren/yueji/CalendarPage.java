package com.elteren.yueji;

import android.view.View;

/** The calendar and timeline page. */
final class CalendarPage {
    private final MainActivity activity;

    CalendarPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        return activity.page("日历");
    }
}
