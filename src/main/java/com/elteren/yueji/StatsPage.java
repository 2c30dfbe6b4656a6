package com.elteren.yueji;

import android.view.View;

/** The statistics page. */
final class StatsPage {
    private final MainActivity activity;

    StatsPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        return activity.page("统计");
    }
}
