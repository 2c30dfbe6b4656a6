package com.elteren.yueji;

import android.view.View;

/** The quotes page. */
final class QuotesPage {
    private final MainActivity activity;

    QuotesPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        return activity.page("摘抄");
    }
}
