/*
 * Decides whether a membership feature may be used and tells the user when it may not. require and
 * requireCapacity throw Denied with a ready-made message, and gate and capacity wrap them for an
 * Activity: they return a boolean and, on refusal, pass the message to show, which builds an
 * upsell dialog on the UI thread. describe builds a separate dialog explaining one feature's
 * current benefit. Both dialogs go through the shown map, so neither opens while the other's
 * dialog for that activity is still showing. Only show's dialog records its close time in
 * dismissed.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.account.AccountActivity;
import com.elteren.yueji.entitlement.EntitlementManager;
import com.elteren.yueji.entitlement.EntitlementRule;
import com.elteren.yueji.entitlement.FeatureGate;
import com.elteren.yueji.entitlement.MembershipDisplay;
import com.elteren.yueji.entitlement.MembershipPolicy;

import java.util.WeakHashMap;

public final class Membership {
    /**
     * Dialog currently open for each activity. It is written just before show() is called and
     * removed by that dialog's dismiss listener.
     */
    private static final WeakHashMap<Activity, Dialog> shown = new WeakHashMap<>();
    /**
     * elapsedRealtime at which show's dialog for an activity was last dismissed. Each close
     * overwrites it.
     */
    private static final WeakHashMap<Activity, Long> dismissed = new WeakHashMap<>();

    private Membership() { }

    public static boolean isGuest(Context context) { return GuestMode.active(context); }

    /**
     * Throws Denied, with the feature label plus the Pro-exclusive suffix as its message, when
     * FeatureGate.allowed refuses the feature; unlike gate, guest mode grants no exemption here.
     */
    public static void require(Context context, String feature) {
        if (!FeatureGate.allowed(context, feature)) {
            throw new Denied(feature, MembershipPolicy.label(feature) + "为 Pro 专属功能");
        }
    }

    /**
     * Asks FeatureGate.canAdd whether current plus requested still fits. Only on refusal does it
     * read the feature's EntitlementRule to word the message.
     */
    public static void requireCapacity(
            Context context, String feature, long current, long requested) {
        if (!FeatureGate.canAdd(context, feature, current, requested)) {
            final EntitlementRule rule = EntitlementManager.rule(context, feature);
            // Custom themes that the rule does not allow at all get the Beta-and-Pro message.
            // Otherwise a null limit asks for a refresh, and any other limit is quoted; e.g. a
            // limit of 5 ends the message with （5）. An allowed but full custom-themes rule falls
            // through to the limit branches.
            final String reason = feature.equals("appearance.custom_themes")
                    && !rule.allowed
                    ? "自定义 App 主题仅 Beta 和 Pro 可用"
                    : rule.limit == null
                    ? "当前权益暂不可用，请刷新会员权益后重试"
                    : MembershipPolicy.label(feature) + "已达到当前权益上限（" + rule.limit + "）";
            throw new Denied(feature, reason);
        }
    }

    /**
     * On refusal it queues the dialog through show and returns false at once, before the dialog is
     * on screen.
     */
    public static boolean gate(Activity activity, String feature) {
        // Guests pass through silently, except for custom themes
        if (FeatureGate.allowed(activity, feature)
                || (GuestMode.active(activity)
                && !feature.equals("appearance.custom_themes"))) {
            return true;
        }
        final String reason = feature.equals("appearance.custom_themes")
                ? "仅 Beta 和 Pro 可用"
                : "为 Pro 专属功能";
        show(activity, feature,
                MembershipPolicy.label(feature) + reason);
        return false;
    }

    /**
     * The Denied message becomes the dialog body. Guests are not exempted here, unlike in gate.
     */
    public static boolean capacity(
            Activity activity, String feature, long current, long requested) {
        try {
            requireCapacity(activity, feature, current, requested);
            return true;
        } catch (Denied denied) {
            show(activity, feature, denied.getMessage()); return false;
        }
    }

    /**
     * Creates views and shows a dialog directly, not through runOnUiThread, so it must be called
     * on the UI thread. addFeatureBadge calls it from a click listener.
     */
    public static void describe(Activity activity, String feature) {
        // A finishing or destroyed activity can no longer host a dialog window.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final Dialog current = shown.get(activity);
        if (current != null && current.isShowing()) return;
        final AccountUi ui = new AccountUi(activity, false);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
        card.setBackground(ui.outlined(ui.surface, 16));
        final LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text(MembershipDisplay.label(feature), 17, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(MembershipWidgets.button(activity, ui, "close", "关闭权益说明", dialog::dismiss),
                new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        card.addView(header);

        // The tier is printed and also picks the extra lines. Column 1 adds non-empty free-scope
        // text, and every column except 3 adds the Pro benefit line.
        final String tier = EntitlementManager.tier(activity);
        TextView current_benefit = ui.text(
                "当前身份：" + tier
                        + "\n当前权益：" + MembershipDisplay.currentBenefit(
                        EntitlementManager.rule(activity, feature)), 14, false);
        current_benefit.setPadding(0, ui.dp(8), 0, ui.dp(12));
        card.addView(current_benefit);

        String access = MembershipDisplay.column(tier) == 1
                ? MembershipPolicy.freeScope(feature, tier) : "";
        if (!access.isEmpty()) {
            TextView freeAccess = ui.text(access, 13, false);
            freeAccess.setTextColor(ui.muted); freeAccess.setPadding(0, 0, 0, ui.dp(12));
            card.addView(freeAccess);
        }
        if (MembershipDisplay.column(tier) != 3) {
            TextView pro = ui.text("Pro 权益："
                    + MembershipDisplay.proBenefit(feature), 13, false);
            pro.setTextColor(ui.muted); pro.setPadding(0, 0, 0, ui.dp(12));
            card.addView(pro);
        }
        TextView all = ui.action("查看全部会员权益", false);
        card.addView(all, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)));
        all.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new android.content.Intent(
                    activity, AccountActivity.class).putExtra("membership", true));
        });
        final ScrollView scroll = new ScrollView(activity); scroll.addView(card);
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        // Registered before show() so a later call sees it. This listener only clears the map, so
        // closing this dialog does not start show's 800 ms suppression.
        shown.put(activity, dialog);
        dialog.setOnDismissListener(d -> shown.remove(activity));
        dialog.show();
        // The window exists only after show(). Width is the screen width less ui.dp(40), capped at
        // ui.dp(360); e.g. on a 1080-pixel screen where ui.dp(40) is 120 and ui.dp(360) is 1080,
        // the width is 960.
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels - ui.dp(40), ui.dp(360)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Posts all work to the UI thread, so callers may be on any thread. The prompt is dropped when
     * the activity is going away, when a membership dialog is showing, or when show's last dialog
     * closed under 800 ms ago.
     */
    public static void show(Activity activity, String feature, String message) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            final Dialog visible = shown.get(activity);
            if (visible != null && visible.isShowing()) return;
            // Skip prompts that arrive right after the previous one was closed
            final Long closedAt = dismissed.get(activity);
            // elapsedRealtime is monotonic, so wall-clock changes do not move this window. E.g. a
            // close at 10000 ms drops a prompt at 10500 ms (500 < 800) but not one at 10800 ms.
            if (closedAt != null && SystemClock.elapsedRealtime() - closedAt < 800) return;
            final AccountUi ui = new AccountUi(activity, false);
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(ui.dp(18), ui.dp(10), ui.dp(12), ui.dp(12));
            card.setBackground(ui.outlined(ui.surface, 16));

            final LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = ui.text(MembershipDisplay.label(feature), 17, true);
            header.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(MembershipWidgets.button(
                            activity, ui, "close", "关闭会员提示", dialog::dismiss),
                    new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            card.addView(header);

            TextView body = ui.text(message, 14, false);
            body.setPadding(0, ui.dp(4), ui.dp(6), ui.dp(8)); card.addView(body);
            // Unlike describe, free-scope text is requested for every tier.
            final String access = MembershipPolicy.freeScope(
                    feature, EntitlementManager.tier(activity));
            if (!access.isEmpty()) {
                final TextView freeAccess = ui.text(access, 13, false);
                freeAccess.setTextColor(ui.muted);
                freeAccess.setPadding(0, 0, ui.dp(6), ui.dp(12));
                card.addView(freeAccess);
            }

            LinearLayout notice = new LinearLayout(activity);
            notice.setGravity(Gravity.CENTER_VERTICAL);
            notice.setPadding(ui.dp(10), ui.dp(9), ui.dp(10), ui.dp(9));
            notice.setBackground(ui.shape(ui.soft, 10));
            notice.addView(MembershipWidgets.icon(activity, "crown", ui.accent),
                    new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
            final TextView actionDescription = ui.text(
                    "Pro · " + MembershipDisplay.proBenefit(feature), 13, true);
            actionDescription.setTextColor(ui.accent);
            actionDescription.setPadding(ui.dp(8), 0, 0, 0);
            notice.addView(actionDescription, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeParams.bottomMargin = ui.dp(14); noticeParams.rightMargin = ui.dp(6);
            card.addView(notice, noticeParams);

            TextView viewButton = ui.action("查看 Pro 权益", true);
            viewButton.setTextSize(14);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
            viewParams.rightMargin = ui.dp(6); card.addView(viewButton, viewParams);
            TextView later = ui.text("继续使用免费版", 13, false);
            later.setTextColor(ui.muted); later.setGravity(Gravity.CENTER);
            card.addView(later, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)));

            viewButton.setOnClickListener(v -> {
                dialog.dismiss();
                activity.startActivity(new android.content.Intent(
                        activity, AccountActivity.class).putExtra("membership", true));
            });
            later.setOnClickListener(v -> dialog.dismiss());
            // The scroller repeats the card's outlined background and clips its children to that
            // outline, so scrolled content stays inside the rounded corners.
            ScrollView scroller = new ScrollView(activity); scroller.setFillViewport(false);
            scroller.addView(card); scroller.setBackground(ui.outlined(ui.surface, 16));
            scroller.setClipToOutline(true); dialog.setContentView(scroller);
            dialog.setCanceledOnTouchOutside(true);
            shown.put(activity, dialog);
            // Runs for every way of closing: the close button, the continue link, an outside touch
            // and the Pro button. Each records the time that starts the 800 ms suppression.
            dialog.setOnDismissListener(d -> {
                shown.remove(activity);
                dismissed.put(activity, SystemClock.elapsedRealtime());
            });
            dialog.show();
            final Window window = dialog.getWindow();
            // Width is the screen width less ui.dp(48), capped at ui.dp(340). The transparent
            // window background leaves only the scroller's rounded background visible.
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                final int width = Math.min(
                        activity.getResources().getDisplayMetrics().widthPixels - ui.dp(48),
                        ui.dp(340));
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /**
     * Unchecked exception carrying the refused feature key alongside a user-facing message.
     */
    public static final class Denied extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        public final String feature;
        Denied(String feature, String message) {
            super(message); this.feature = feature;
        }
    }
}
