package com.elteren.yueji;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The settings page; a guest finds the way to sign in and out of the preview here. */
final class SettingsPage {
    private final MainActivity activity;

    SettingsPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        LinearLayout page = activity.page("设置");
        row(page, "导入与同步", activity::openImports);
        if (activity.store.isGuest()) {
            row(page, "登录 / 注册", () -> {
                activity.leaveGuest();
                activity.signIn();
            });
            row(page, "退出游客预览", activity::leaveGuest);
        }
        activity.categoryEntries(page);
        activity.accountEntries(page);
        activity.bookEntries(page);
        row(page, "备份与恢复", activity.backup::open);
        row(page, "外观", activity.appearance::open);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        return scroll;
    }

    /** A settings row: label, and action on a tap; MainActivity's areas add theirs with it. */
    void row(LinearLayout page, String label, Runnable action) {
        TextView row = activity.text(label, 16, activity.ui.text, false);
        row.setMinHeight(activity.dp(52));
        row.setOnClickListener(view -> action.run());
        page.addView(row);
    }
}
