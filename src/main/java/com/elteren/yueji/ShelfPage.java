package com.elteren.yueji;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The shelf page: the works of the open store, latest first. */
final class ShelfPage {
    private final MainActivity activity;

    ShelfPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        LinearLayout page = activity.page("书架");
        TextView title = (TextView) page.getChildAt(0);
        LinearLayout list = activity.vertical();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Store store = activity.store;
        activity.background(store::works, works -> {
            AccountUi ui = activity.ui;
            if (works.isEmpty()) list.addView(activity.text("还没有作品", 14, ui.muted, false));
            for (Store.Work work : works) {
                LinearLayout row = activity.vertical();
                row.setPadding(0, activity.dp(10), 0, activity.dp(10));
                row.addView(activity.text(work.title, 16, ui.text, true));
                row.addView(activity.text(work.creator.isEmpty() ? work.type
                        : work.creator + " · " + work.type, 13, ui.muted, false));
                list.addView(row);
            }
            activity.guide("guide_shelf", new SpotlightGuide.Step(title,
                    OnboardingCatalog.message("guide_shelf"), false));
        });
        return page;
    }
}
