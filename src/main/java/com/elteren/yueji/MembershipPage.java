/*
 * Builds the membership screen as one vertical view tree: a current-tier card, Pro plan cards with
 * checkout actions, an invitation entry and collapsible tier-comparison tables, plus three dialogs
 * for payment confirmation, the member notice and a draggable usage sheet. render() throws away
 * and rebuilds the whole tree from the page fields, the cached entitlement and the checkout state,
 * and it is called after every state change, including the checkout listener callbacks. refresh()
 * runs on the worker executor: it can refresh entitlements remotely, then reads the work count and
 * per-feature quotas and posts the results back to the UI thread. Callbacks check valid(), so
 * results for a closed page, a finishing activity or a switched account are dropped. view() must
 * run before render() draws anything, because it creates ui and root.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.account.AccountActivity;
import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.AlipayCheckout;
import com.elteren.yueji.entitlement.EntitlementManager;
import com.elteren.yueji.entitlement.EntitlementRule;
import com.elteren.yueji.entitlement.MembershipDisplay;
import com.elteren.yueji.entitlement.MembershipPolicy;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page state is read and written on the UI thread; the worker task in refresh() hands its results
 * over through runOnUiThread.
 */
public final class MembershipPage {
    private final Activity activity;
    private final ExecutorService worker;
    /**
     * Captured once at construction; valid() compares it with the currently active user, so the
     * page stops reacting once another account becomes active.
     */
    private final String owner;

    private AccountUi ui;
    private LinearLayout root;
    /**
     * Keyed by feature in the insertion order of MembershipDisplay.COUNTED; cleared in view() when
     * the tier changes and replaced as a whole after each completed refresh.
     */
    private final Map<String, QuotaViews.Usage> quotas = new LinkedHashMap<>();
    /**
     * One open/closed flag per comparison group; render() recreates the views but reads these
     * flags, so the state survives each rebuild.
     */
    private final boolean[] expanded = new boolean[MembershipDisplay.GROUPS.length];
    private final AlipayCheckout checkout;
    /**
     * A negative value means the count has not been read or the read failed; renderWorks shows a
     * placeholder for any value below zero.
     */
    private long works = -1;
    /**
     * Guards against overlapping refreshes; it is set before the worker task is queued and cleared
     * on the UI thread on both exit paths of that task.
     */
    private boolean loading;
    private boolean loaded;
    private boolean closed;
    /**
     * The empty string means no error; only the final step of refresh() assigns it.
     */
    private String refreshError = "";
    /**
     * Tier whose data is held in quotas; view() compares it with the current tier to decide
     * whether the loaded data is stale.
     */
    private String shownTier = "";
    /**
     * Index into MembershipDisplay.PLANS, not a position in the displayed row; render() overrides
     * it while an order is pending.
     */
    private int selectedPlan;
    private Dialog noticeDialog;
    private UsageSheet sheet;
    private Dialog paymentDialog;
    /**
     * Non-null only while a payment dialog is open, so checkout changes can redraw that dialog's
     * options in place.
     */
    private Runnable updatePaymentOptions;

    public MembershipPage(Activity activity, ExecutorService worker) {
        this.activity = activity;
        this.worker = worker;
        owner = AccountState.activeUser(activity);
        // Opens the first two comparison groups by default, which assumes GROUPS has at least two
        // entries.
        expanded[0] = expanded[1] = true;
        checkout = new AlipayCheckout(activity, worker, new AlipayCheckout.Listener() {
            @Override
            public void changed() {
                // A checkout state change rebuilds the page and, when a payment dialog is open,
                // its option list too.
                if (valid()) {
                    render();
                    if (updatePaymentOptions != null) {
                        updatePaymentOptions.run();
                    }
                }
            }

            @Override
            public void paid() {
                // After a payment, quotas and entitlement are reread locally; if a refresh is
                // already running, nothing new is started.
                if (valid() && !loading) {
                    refresh(false);
                }
            }
        });
    }

    /**
     * Delegates to ui, so it works only after view() or showNotice() has created ui.
     */
    private int dp(int value) {
        return ui.dp(value);
    }

    /**
     * All four conditions must hold. For example, once another user signs in, activeUser no longer
     * equals owner, and render, the listeners and refresh all become no-ops.
     */
    private boolean valid() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed()
                && owner.equals(AccountState.activeUser(activity));
    }

    /**
     * Each call builds a fresh ui and root, so the host can call it again to get a new tree.
     */
    public View view() {
        String tier = EntitlementManager.tier(activity);
        // A tier change invalidates the loaded quotas and clears them, so counts from another tier
        // are never shown and the check below starts a reload.
        if (!shownTier.equals(tier)) {
            loaded = false;
            quotas.clear();
            shownTier = tier;
        }
        ui = new AccountUi(activity, false);
        root = column();
        render();
        // A local (non-remote) refresh starts only on first display or after the tier changed, and
        // never while one is already running.
        if (!loaded && !loading) refresh(false);
        // Loads checkout state once; it is skipped when the state is already loaded or a load is
        // in progress.
        if (!checkout.loaded() && !checkout.busy()) checkout.load();
        return root;
    }

    public void resume() {
        checkout.resume();
    }

    /**
     * Setting closed makes valid() false, so later worker results and checkout callbacks are
     * ignored; each dialog's dismiss listener then clears its own field.
     */
    public void close() {
        closed = true;
        checkout.close();
        if (sheet != null) sheet.dismiss();
        if (paymentDialog != null) paymentDialog.dismiss();
        if (noticeDialog != null) noticeDialog.dismiss();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(LinearLayout parent, String value, int sp, boolean bold) {
        TextView text = ui.text(value, sp, bold);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        parent.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return text;
    }

    private void gap(LinearLayout parent, int height) {
        // A 1-pixel-wide empty view used only as vertical spacing.
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private void note(LinearLayout parent, String value) {
        text(parent, value, 12, false).setTextColor(ui.muted);
    }

    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(ui.outlined(ui.surface, 16));
        return card;
    }

    private void divider(LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(ui.border);
        parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * The whole tree is rebuilt each time; before view() has set root, or once the page is
     * invalid, nothing happens.
     */
    private void render() {
        if (root == null || !valid()) return;
        root.removeAllViews();
        String tier = EntitlementManager.tier(activity);

        // While an order is pending, the selected plan follows the pending product. For example, a
        // pending "pro_annual" matches the plan whose id is "annual", because productId prefixes
        // "pro_". If no plan matches, the previous selection stays.
        if (checkout.pending()) {
            for (int i = 0; i < MembershipDisplay.PLANS.length; i++) {
                if (productId(MembershipDisplay.PLANS[i].id).equals(checkout.pendingProduct())) {
                    selectedPlan = i;
                }
            }
        }

        currentCard(tier);
        gap(root, 16);
        // Plan cards are hidden for permanent Pro users, but a pending order keeps them visible so
        // that order can still be queried or closed.
        if (!permanentPro() || checkout.pending()) {
            plans();
            gap(root, 12);
        }
        invitationEntry();
        gap(root, 18);
        text(root, "权益对比", 18, true);
        gap(root, 4);
        String other = MembershipDisplay.otherTier(tier);
        // Column 3 is treated as Pro, so it is compared against Free; any other tier is compared
        // against Pro.
        note(root, MembershipDisplay.column(tier) == 3
                ? "当前 Pro 与 Free 对比"
                : "当前 " + tier + " 与 Pro 对比");
        gap(root, 8);
        LinearLayout comparison = column();
        comparison.setBackground(ui.shape(ui.surface, 16));
        root.addView(comparison);
        for (int i = 0; i < MembershipDisplay.GROUPS.length; i++) {
            // Dividers go only between groups, never above the first one.
            if (i > 0) divider(comparison);
            comparison(comparison, i, tier, other);
        }
        gap(root, 8);
    }

    /**
     * The title and description change for permanent Pro users; the row opens AccountActivity with
     * the show_invitations extra set.
     */
    private void invitationEntry() {
        boolean pro = permanentPro();
        LinearLayout row = row();
        row.setPadding(dp(12), dp(8), dp(10), dp(8));
        ui.clickable(row, ui.soft, 16);
        row.setFocusable(true);
        row.setTag("membership-free-entry");
        LinearLayout copy = column();
        TextView title = text(copy, pro ? "邀请有礼" : "免费获取 Pro", 15, true);
        title.setTextColor(ui.accent);
        gap(copy, 2);
        note(copy, pro ? "邀请好友，获取返现激励"
                : "填写邀请码领体验 · 邀请好友获激励");
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(MembershipWidgets.icon(activity, "next", ui.accent),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setContentDescription((pro ? "邀请有礼" : "免费获取 Pro")
                + "，查看邀请码与邀请奖励");
        row.setOnClickListener(view -> activity.startActivity(
                new Intent(activity, AccountActivity.class)
                        .putExtra("show_invitations", true)));
        root.addView(row);
    }

    /**
     * Shows the tier name with its validity line. The usage button is hidden for column 3,
     * matching the usage sheet, which shows only the works row for that column. The refresh button
     * does a remote refresh and reloads checkout.
     */
    private void currentCard(String tier) {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(8), dp(8), dp(8));
        card.setBackground(ui.shape(ui.surface, 16));
        card.setMinimumHeight(dp(88));
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout header = row();
        LinearLayout access = column();
        text(access, tier, 20, true).setTextColor(ui.accent);
        note(access, validity());
        header.addView(access, new LinearLayout.LayoutParams(0, -2, 1));
        if (MembershipDisplay.column(tier) != 3) {
            TextView usage = textButton("使用额度", this::showUsage);
            usage.setPadding(dp(8), 0, dp(4), 0);
            usage.setContentDescription("使用额度，查看作品数量和剩余次数");
            header.addView(usage);
        }
        String label = MembershipDisplay.column(tier) == 3
                ? "刷新会员权益" : "刷新会员与额度";
        View refresh = MembershipWidgets.button(activity, ui, "refresh",
                loading ? "正在刷新" : label, () -> {
                    refresh(true);
                    checkout.load();
                });
        refresh.setEnabled(!loading);
        refresh.setAlpha(loading ? 0.4f : 1f);
        header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header);
        // The error line appears only after a refresh whose remote call failed.
        if (!refreshError.isEmpty()) {
            gap(card, 4);
            note(card, refreshError);
        }
        root.addView(card);
    }

    private boolean permanentPro() {
        return permanentPro(EntitlementManager.cached(activity));
    }

    /**
     * A grant counts as permanent Pro when its plan_id starts with "pro_" and ends_at is JSON
     * null, absent or empty. A null entitlement or a missing grants array gives false. For
     * example, {"plan_id":"pro_lifetime","ends_at":null} gives true, while any non-empty ends_at
     * gives false.
     */
    static boolean permanentPro(JSONObject entitlement) {
        JSONArray grants = entitlement == null ? null : entitlement.optJSONArray("grants");
        if (grants == null) return false;
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.optJSONObject(i);
            if (grant != null && grant.optString("plan_id").startsWith("pro_")
                    && (grant.isNull("ends_at") || grant.optString("ends_at").isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the cached grants and picks one label in priority order: permanent Pro, the latest
     * future Pro end date, a dated beta end, undated beta, then Free.
     */
    private String validity() {
        JSONObject entitlement = EntitlementManager.cached(activity);
        JSONArray grants = entitlement == null ? null : entitlement.optJSONArray("grants");
        boolean pro = false;
        long proEnd = 0;
        boolean beta = false;
        boolean betaForever = false;
        long betaEnd = 0;
        if (grants != null) {
            for (int i = 0; i < grants.length(); i++) {
                JSONObject grant = grants.optJSONObject(i);
                if (grant == null) continue;
                String plan = grant.optString("plan_id");
                String raw = grant.optString("ends_at", "");
                long epoch;
                // A missing, null or empty end is normalised to -1, meaning no end.
                if (grant.isNull("ends_at") || raw.isEmpty()) {
                    epoch = -1;
                } else {
                    try {
                        // Instant.parse expects an ISO-8601 instant with a zone such as a trailing
                        // Z; a grant whose end fails to parse is skipped entirely.
                        epoch = Instant.parse(raw).toEpochMilli();
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                // Grants that ended at or before now are ignored, so an expired Pro falls through
                // to beta or Free.
                if (epoch >= 0 && epoch <= System.currentTimeMillis()) continue;
                if (plan.equals("beta")) {
                    beta = true;
                    if (epoch < 0) betaForever = true;
                    else betaEnd = Math.max(betaEnd, epoch);
                }
                if (plan.startsWith("pro_")) {
                    if (epoch < 0) pro = true; else proEnd = Math.max(proEnd, epoch);
                }
            }
        }
        if (pro) return "永久 Pro";
        if (proEnd > 0) return "有效期至 " + MembershipDisplay.expiry(proEnd);
        // An undated beta grant sets betaForever, which suppresses the dated line even when
        // another beta grant has an end, giving the plain beta label.
        if (beta && !betaForever && betaEnd > 0) {
            return "内测资格至 " + MembershipDisplay.expiry(betaEnd);
        }
        return beta ? "Beta 内测资格" : "Free 基础权益";
    }

    /**
     * Lays out the three plan cards, then either the pending-order actions (status message, query,
     * continue, close) or, with no pending order, the single purchase button for the selected
     * plan.
     */
    private void plans() {
        text(root, "Pro套餐", 18, true);
        gap(root, 3);
        note(root, "所有套餐享有相同的Pro权益");
        gap(root, 10);
        LinearLayout row = row();
        row.setBaselineAligned(false);
        // Display order of PLANS indexes; planCard gets the PLANS index, so selectedPlan keeps
        // pointing into PLANS whatever the visual order. This assumes at least three plans.
        int[] columns = {2, 0, 1};
        for (int column : columns) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            // A start margin only on cards after the first keeps an 8dp gap between cards without
            // an outer margin.
            if (row.getChildCount() > 0) params.setMarginStart(dp(8));
            row.addView(planCard(column), params);
        }
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        gap(root, 10);
        if (checkout.pending()) {
            if (!checkout.message().isEmpty()) {
                note(root, checkout.message());
                gap(root, 6);
            }
            // Querying is disabled while checkout is busy; the early return below keeps the
            // new-purchase button off screen while an order is pending.
            paymentAction("查询付款结果", !checkout.busy(), true, checkout::query);
            if (checkout.canContinue()) {
                paymentAction("继续原订单付款", true, false, () ->
                        confirmPayment(checkout.pendingProduct(), checkout.pendingPrice()));
            }
            if (checkout.canClose()) {
                paymentAction("关闭未支付订单", true, false, checkout::closeOrder);
            }
            return;
        }
        MembershipDisplay.Plan plan = MembershipDisplay.PLANS[selectedPlan];
        // Disabled when owner is empty, which is the case when no user was active as the page was
        // built.
        paymentAction("选择支付方式 · " + plan.price(), !owner.isEmpty(), true, () ->
                confirmPayment(productId(plan.id), plan.priceFen));
        // The checkout message is shown only after checkout has loaded, and this one specific
        // message is suppressed.
        if (!checkout.message().isEmpty() && checkout.loaded()
                && !checkout.message().equals("当前套餐暂未开放购买")) {
            gap(root, 4);
            note(root, checkout.message());
        }
    }

    /**
     * An unavailable plan returns early as a disabled card without a click listener, and it can
     * never appear selected, even if selectedPlan points at it.
     */
    private View planCard(int index) {
        MembershipDisplay.Plan plan = MembershipDisplay.PLANS[index];
        boolean selected = plan.available && selectedPlan == index;
        LinearLayout card = column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setMinimumHeight(dp(112));
        card.setPadding(dp(5), dp(10), dp(5), dp(10));
        GradientDrawable shape = selected ? ui.outlined(ui.soft, 14)
                : ui.shape(ui.surface, 14);
        if (selected) shape.setStroke(dp(1), ui.accent);
        card.setBackground(shape);
        TextView title = text(card, plan.title, 13, true);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(plan.available ? ui.text : ui.muted);
        if (!plan.available) {
            gap(card, 20);
            TextView closed = text(card, "暂未开放", 12, false);
            closed.setGravity(Gravity.CENTER);
            closed.setTextColor(ui.muted);
            card.setContentDescription(plan.title + "，暂未开放");
            card.setEnabled(false);
            return card;
        }
        gap(card, 5);
        TextView price = text(card, "¥" + MembershipDisplay.money(plan.priceFen), 24, true);
        price.setTextColor(ui.accent);
        price.setGravity(Gravity.CENTER);
        String equivalent = plan.monthlyEquivalent()
                .replace("（按年付费）", "");
        TextView cadence = text(card, plan.unit.equals("年") ? "每年" : "每月", 11, false);
        cadence.setGravity(Gravity.CENTER);
        cadence.setTextColor(ui.muted);
        // A struck-through original price and the monthly equivalent are never shown together; the
        // original price wins when it is higher.
        if (plan.originalFen > plan.priceFen) {
            TextView original = text(card, "¥" + MembershipDisplay.money(plan.originalFen),
                    11, false);
            original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            original.setGravity(Gravity.CENTER);
            original.setTextColor(ui.muted);
            original.setContentDescription("原价 " + original.getText());
        } else if (!equivalent.isEmpty()) {
            TextView monthly = text(card, equivalent, 11, false);
            monthly.setGravity(Gravity.CENTER);
            monthly.setTextColor(ui.muted);
        }
        boolean paymentLocked = checkout.pending();
        card.setEnabled(!paymentLocked);
        card.setFocusable(!paymentLocked);
        card.setSelected(selected);
        // The spoken description is built from title, price and the extra line, then a selection
        // hint; for example title + "，" + price + "，原价 ¥…" + "，已选择" for the selected card.
        String original = plan.originalFen > plan.priceFen
                ? "，原价 ¥" + MembershipDisplay.money(plan.originalFen) : equivalent.isEmpty() ? "" : "，" + equivalent;
        card.setContentDescription(plan.title + "，" + plan.price() + original
                + (selected ? "，已选择" : paymentLocked ? "" : "，点击选择"));
        if (!paymentLocked) {
            card.setOnClickListener(view -> {
                // The flag is checked again at tap time, because the order could have become
                // pending after this card was built.
                if (!checkout.pending()) {
                    selectedPlan = index;
                    render();
                }
            });
        }
        return card;
    }

    private String productId(String plan) {
        return "pro_" + plan;
    }

    private String purchaseExpiry(String productId) {
        // Only time-limited products get an estimate; the lifetime product and any other id yield
        // an empty string, which showPurchaseExpiry treats as nothing to show.
        if (!productId.equals("pro_monthly") && !productId.equals("pro_annual")) return "";
        long now = System.currentTimeMillis();
        long currentEnd = 0;
        JSONObject entitlement = EntitlementManager.cached(activity);
        JSONArray grants = entitlement == null ? null : entitlement.optJSONArray("grants");
        if (grants != null) {
            for (int i = 0; i < grants.length(); i++) {
                JSONObject grant = grants.optJSONObject(i);
                if (grant == null) continue;
                String plan = grant.optString("plan_id");
                // An undated pro_lifetime grant means a time-limited purchase is pointless, so the
                // estimate is replaced by a message saying so.
                if (plan.equals("pro_lifetime") && grant.isNull("ends_at")) {
                    return "当前已是永久 Pro，无需再次开通限时会员";
                }
                // JSONObject.isNull is true for both a missing and a JSON-null ends_at, so only
                // dated pro_monthly grants add to currentEnd.
                if (!plan.equals("pro_monthly") || grant.isNull("ends_at")) continue;
                try {
                    currentEnd = Math.max(currentEnd,
                            Instant.parse(grant.getString("ends_at")).toEpochMilli());
                } catch (Exception ignored) {
                }
            }
        }
        long expiry = MembershipDisplay.estimatedPurchaseEnd(now, currentEnd, productId);
        // "Renew" wording is used when a current end is still in the future, "open" wording
        // otherwise.
        return (currentEnd > now ? "续费后预计有效至：" : "开通后预计有效至：")
                + MembershipDisplay.expiry(expiry);
    }

    private void showPurchaseExpiry(LinearLayout card, String productId) {
        String expiry = purchaseExpiry(productId);
        if (expiry.isEmpty()) return;
        text(card, expiry, 14, true).setTextColor(ui.accent);
        gap(card, 5);
        note(card, "按当前已验证权益预估，最终以实际开通时间为准。");
        gap(card, 12);
    }

    private TextView textButton(String label, Runnable action) {
        TextView button = ui.text(label, 13, true);
        button.setTextColor(ui.accent);
        // 48dp matches the minimum touch target used for the icon buttons on this page.
        button.setMinHeight(dp(48));
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        ui.clickable(button, Color.TRANSPARENT, 12);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * A primary button comes from ui.action and gets its click listener here, while textButton
     * wires the action itself; disabled buttons are dimmed to 0.55 alpha.
     */
    private void paymentAction(String label, boolean enabled, boolean primary, Runnable action) {
        TextView button = primary ? ui.action(label, true) : textButton(label, action);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.55f);
        if (primary) button.setOnClickListener(view -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    private void confirmPayment(String productId, int priceFen) {
        // && binds tighter than ||: the dialog is not opened on an invalid page, when one is
        // already showing, or when a pending order cannot be continued or belongs to a different
        // product.
        if (!valid() || paymentDialog != null && paymentDialog.isShowing()
                || checkout.pending() && (!checkout.canContinue()
                || !productId.equals(checkout.pendingProduct()))) return;
        // Any product id other than annual or lifetime is labelled as monthly.
        String title = productId.equals("pro_annual") ? "年度会员"
                : productId.equals("pro_lifetime") ? "永久会员" : "月度会员";
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before show so the dismiss listener's identity check below recognises this
        // dialog.
        paymentDialog = dialog;

        LinearLayout card = card();
        LinearLayout header = row();
        header.addView(ui.text("确认开通 " + title, 20, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(MembershipWidgets.button(activity, ui, "info", "会员须知",
                this::showNotice), new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header);
        text(card, "¥" + MembershipDisplay.money(priceFen), 28, true).setTextColor(ui.accent);
        gap(card, 8);
        note(card, productId.equals("pro_annual") ? "有效期：12 个自然月"
                : productId.equals("pro_lifetime") ? "有效期：永久"
                : "有效期：1 个自然月");
        gap(card, 6);
        showPurchaseExpiry(card, productId);
        note(card, "不自动续费。付款后返回阅记查看会员权益。");
        gap(card, 12);
        text(card, "选择支付方式", 15, true);
        gap(card, 6);

        LinearLayout paymentOptions = column();
        card.addView(paymentOptions);
        // Captures this dialog and its container; the checkout listener calls it so the options
        // redraw when checkout state changes while the dialog is open.
        updatePaymentOptions = () ->
                renderPaymentOptions(paymentOptions, dialog, productId, priceFen);
        updatePaymentOptions.run();

        card.addView(textButton("暂不付款", dialog::dismiss));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(card);
        dialog.setContentView(scroll);
        // The identity check stops a late dismiss of an older dialog from clearing the fields of a
        // newer one.
        dialog.setOnDismissListener(ignored -> {
            if (paymentDialog == dialog) {
                paymentDialog = null;
                updatePaymentOptions = null;
            }
        });
        dialog.show();
        // Sizing is applied after show(); the width is the screen width minus 32dp, capped at
        // 440dp. For example, a 360dp-wide screen gives 328dp.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels - dp(32),
                    dp(440)), -2);
        }
    }

    private void renderPaymentOptions(LinearLayout parent, Dialog dialog, String productId,
            int priceFen) {
        parent.removeAllViews();
        boolean expectedPending = checkout.pending();
        // With a pending order, paying is only possible by continuing that same product; otherwise
        // checkout.canPay decides for this product and price.
        boolean enabled = expectedPending
                ? checkout.canContinue() && productId.equals(checkout.pendingProduct())
                : checkout.canPay(productId, priceFen);
        TextView alipay = ui.action("支付宝支付 ¥" + MembershipDisplay.money(priceFen), enabled);
        alipay.setEnabled(enabled);
        alipay.setAlpha(enabled ? 1f : 0.55f);
        parent.addView(alipay);
        alipay.setOnClickListener(view -> {
            // Dismissing first clears updatePaymentOptions through the dismiss listener, so
            // checkout changes during payment redraw only the page.
            dialog.dismiss();
            checkout.pay(productId, priceFen);
        });
        if (checkout.sandbox()) {
            gap(parent, 4);
            note(parent, "沙箱测试，不涉及真实资金。");
        }
        if (!enabled) {
            // The first matching case wins: busy, then pending order, then the reason from
            // checkout for this product and price. An empty reason adds no line.
            String reason = checkout.busy() ? "正在读取支付状态…"
                    : expectedPending ? "请返回会员页查询原订单"
                    : checkout.unavailable(productId, priceFen);
            if (!reason.isEmpty()) {
                gap(parent, 4);
                note(parent, reason);
            }
            // Reloading payment state is offered only when no order is pending and no load is
            // running.
            if (!expectedPending && !checkout.busy()) {
                parent.addView(textButton("刷新支付状态", checkout::load));
            }
        }
        // The external store option goes to UserGroupDialog and is offered only for a new,
        // non-sandbox purchase.
        if (!expectedPending && !checkout.sandbox()) {
            gap(parent, 8);
            TextView xhs = ui.action("前往小红书主页", false);
            xhs.setOnClickListener(view -> UserGroupDialog.openXiaohongshuProfile(activity));
            parent.addView(xhs);
            gap(parent, 4);
            note(parent, "在主页选购对应套餐，支持微信支付。人工核销，最晚发货时效24h。");
        }
    }

    /**
     * Builds one collapsible group: a header row that toggles the table, and a table whose first
     * row holds column titles. Each later row takes the feature name at index 0 of a COMPARISON
     * row and the cells at the current and other tier's columns.
     */
    private void comparison(LinearLayout parent, int group, String current, String previous) {
        LinearLayout column = column();
        LinearLayout header = row();
        column.setPadding(dp(12), 0, dp(12), 0);
        TextView title = ui.text(MembershipDisplay.GROUPS[group], 15, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        View arrow = MembershipWidgets.icon(activity, "down", ui.muted);
        arrow.setRotation(expanded[group] ? 180f : 0f);
        header.addView(arrow, new LinearLayout.LayoutParams(dp(17), dp(17)));
        header.setMinimumHeight(dp(48));
        header.setFocusable(true);
        header.setContentDescription(title.getText()
                + "，" + (expanded[group] ? "已展开" : "已折叠"));
        column.addView(header);

        LinearLayout table = new LinearLayout(activity) {
            private final Paint paint = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                // Tint the band behind the current-tier column, which follows the
                // 1.55-weight feature column.
                paint.setColor(ui.soft);
                // With weights 1.55, 1 and 1 (total 3.55), the middle column spans about 43.7% to
                // 71.8% of the width; these fractions must stay in step with the weights in
                // compareRow.
                canvas.drawRect(getWidth() * (1.55f / 3.55f), 0,
                        getWidth() * (2.55f / 3.55f), getHeight(), paint);
                super.onDraw(canvas);
            }
        };
        table.setOrientation(LinearLayout.VERTICAL);
        // LinearLayout skips onDraw unless this is cleared, so the band would not be painted.
        table.setWillNotDraw(false);
        table.setTag("membership-comparison:" + group);
        table.setVisibility(expanded[group] ? View.VISIBLE : View.GONE);
        compareRow(table, new String[]{"功能", current + " · 当前", previous}, true);
        for (int row : MembershipDisplay.ROWS[group]) {
            String[] values = MembershipPolicy.COMPARISON[row];
            compareRow(table, new String[]{values[0], values[MembershipDisplay.column(current)],
                    values[MembershipDisplay.column(previous)]}, false);
        }
        column.addView(table);
        // Toggling updates the views in place without a full render, and the flag keeps the state
        // for the next rebuild.
        header.setOnClickListener(ignored -> {
            expanded[group] = !expanded[group];
            table.setVisibility(expanded[group] ? View.VISIBLE : View.GONE);
            arrow.setRotation(expanded[group] ? 180f : 0f);
            header.setContentDescription(title.getText()
                    + "，" + (expanded[group] ? "已展开" : "已折叠"));
        });
        parent.addView(column);
    }

    /**
     * Each row has exactly three cells weighted 1.55/1/1, with the middle (current tier) cell in
     * the accent colour; every row, the header row included, is followed by a divider.
     */
    private void compareRow(LinearLayout table, String[] cells, boolean header) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < 3; i++) {
            TextView text = ui.text(cells[i], header ? 12 : 13, header);
            text.setPadding(dp(6), dp(12), dp(6), dp(12));
            text.setGravity(i == 0 ? Gravity.START : Gravity.CENTER);
            if (i == 1) text.setTextColor(ui.accent);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, i == 0 ? 1.55f : 1));
        }
        table.addView(row);
        divider(table);
    }

    /**
     * Public and callable before view(), so it creates ui when it is missing; a second call while
     * the notice is showing does nothing.
     */
    public void showNotice() {
        if (!valid() || noticeDialog != null && noticeDialog.isShowing()) return;
        if (ui == null) ui = new AccountUi(activity, false);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noticeDialog = dialog;
        LinearLayout card = card();
        LinearLayout header = row();
        header.addView(ui.text("会员须知", 20, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(MembershipWidgets.button(activity, ui, "close", "关闭会员须知",
                dialog::dismiss), new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header);
        gap(card, 8);
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the list at 68% of the screen height; AT_MOST lets shorter content stay
                // short. For example, a 2000px screen gives a cap of 1360px, and an UNSPECIFIED
                // parent spec gets the cap itself.
                int cap = (int) (getResources().getDisplayMetrics().heightPixels * 0.68f);
                heightSpec = MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                                ? cap : Math.min(cap, MeasureSpec.getSize(heightSpec)),
                        MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        LinearLayout notes = column();
        String[] lines = {
                "月度、年度、永久 Pro 的功能权益相同，区别在于有效期，具体以已开放套餐为准。",
                "会员权益绑定阅记账号，换设备后登录同一账号即可使用。本地内容需手动备份和恢复，不会自动随账号迁移。",
                "未来如发布 iOS 版，Pro 会员资格跨平台通用，具体功能权益可能因平台有所调整。",
                "会员采用手动续费，不自动扣款。有效期内续费会顺延，具体到期时间以会员页面为准。",
                "Pro 提供 WebDAV 手动备份功能，备份保存在你的个人网盘，目前没有自动备份。作品、足迹、摘抄和本地书籍内容保存在设备及你手动保存的备份中，阅记服务器不保存这些内容，无法从服务器为你找回，请定期手动备份。",
                "请遵守账号防滥用原则。",
                "Pro 到期后恢复 Free 或仍有效的 Beta 权益，已有记录保留。超出数量限制时暂停新增，Pro 专属功能恢复受限。",
                "付款、权益或退款问题，请通过「帮助与反馈」提交订单信息，由人工核实处理。"
        };
        for (int i = 0; i < lines.length; i++) {
            TextView line = text(notes, "• " + lines[i], 14, false);
            line.setTextColor(ui.text);
            line.setLineSpacing(dp(4), 1f);
            gap(notes, 14);
        }
        scroll.addView(notes);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(card);
        // The identity check keeps a stale dismiss from clearing a newer notice dialog.
        dialog.setOnDismissListener(ignored -> {
            if (noticeDialog == dialog) noticeDialog = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The notice sits at the bottom, with the screen width minus 24dp capped at 480dp.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels - dp(24),
                    dp(480)), -2);
        }
    }

    /**
     * Reads everything the page shows in one pass. remote=true first asks EntitlementManager for
     * fresh data; a failure only sets an error line and the local data is still read.
     */
    private void refresh(boolean remote) {
        if (loading || !valid()) return;
        loading = true;
        refreshError = "";
        // Rendering before the task is queued disables the refresh buttons immediately.
        render();
        if (sheet != null) sheet.render();
        worker.execute(() -> {
            String error = "";
            if (remote) {
                try {
                    EntitlementManager.refresh(activity);
                } catch (Exception ignored) {
                    error = "刷新失败，正在显示已验证的本机权益；请重试";
                }
            }
            // When the page is no longer valid after the remote refresh, nothing is read and only
            // the loading flag is cleared.
            if (!valid()) {
                // loading is still cleared so the flag never stays stuck, but no results are
                // stored.
                activity.runOnUiThread(() -> loading = false);
                return;
            }
            long count = -1;
            // try-with-resources closes the store; any failure leaves the count at -1, which
            // renders as unread.
            try (Store store = new Store(activity)) {
                count = store.capacityCount("work.basic_crud");
            } catch (Exception ignored) {
            }
            final long finalCount = count;
            // The work count is posted ahead of the quota reads so it can appear before all quotas
            // are read.
            activity.runOnUiThread(() -> {
                if (valid()) {
                    works = finalCount;
                    render();
                }
            });
            Map<String, QuotaViews.Usage> result = new LinkedHashMap<>();
            for (String feature : MembershipDisplay.COUNTED) {
                // A switched account stops the loop with a partial map; the final step's valid()
                // check discards it unless the original user is active again.
                if (!owner.equals(AccountState.activeUser(activity))) break;
                result.put(feature, QuotaViews.read(activity, feature));
            }
            final String finalError = error;
            activity.runOnUiThread(() -> {
                loading = false;
                if (!valid()) return;
                loaded = true;
                // Recording the tier the data was read under keeps the next view() from treating
                // it as a tier change.
                shownTier = EntitlementManager.tier(activity);
                works = finalCount;
                refreshError = finalError;
                quotas.clear();
                quotas.putAll(result);
                render();
                if (sheet != null) sheet.render();
                QuotaViews.changed(null);
            });
        });
    }

    /**
     * Only one sheet at a time; opening it also starts a local refresh unless one is running.
     */
    private void showUsage() {
        if (sheet != null && sheet.isShowing()) return;
        sheet = new UsageSheet();
        sheet.show();
        if (!loading) refresh(false);
    }

    /**
     * A bottom sheet whose panel height moves between a compact height and a maximum height. Drag
     * state is shared by drag() and the scroll view's touch interception.
     */
    private final class UsageSheet extends Dialog {
        private final FrameLayout overlay;
        private final LinearLayout panel;
        private final ScrollView scroll;
        private final LinearLayout items;
        private final TextView identity;
        private View refresh;
        private final int compact;
        private final int maxHeight;
        private float startY;
        private int startHeight;
        private boolean dragging;

        UsageSheet() {
            super(MembershipPage.this.activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            float screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // For example, a 2000px screen gives 1240px compact and 1800px maximum; height()
            // additionally enforces a 180dp minimum.
            compact = (int) (screenHeight * 0.62f);
            maxHeight = (int) (screenHeight * 0.90f);

            overlay = new FrameLayout(activity);
            // Taps on the dimmed area dismiss the sheet; the panel is clickable so taps on it do
            // not fall through to the overlay.
            overlay.setOnClickListener(ignored -> dismiss());

            panel = column();
            panel.setClickable(true);
            panel.setPadding(dp(16), 0, dp(16), dp(12));
            GradientDrawable shape = ui.shape(ui.surface, 0);
            // Only the top corners are rounded.
            shape.setCornerRadii(new float[]{dp(22), dp(22),
                    dp(22), dp(22), 0, 0, 0, 0});
            panel.setBackground(shape);
            panel.setClipToOutline(true);

            LinearLayout dragArea = column();
            dragArea.setGravity(Gravity.CENTER);
            View indicator = new View(activity);
            indicator.setBackground(ui.shape(ui.border, 2));
            dragArea.addView(indicator, new LinearLayout.LayoutParams(dp(32), dp(4)));
            dragArea.setMinimumHeight(dp(24));
            dragArea.setContentDescription("上滑展开使用额度，下滑关闭");
            panel.addView(dragArea);
            dragArea.setFocusable(true);
            // Tapping the handle toggles: within 8dp of the maximum it shrinks to compact,
            // otherwise it expands to the maximum.
            dragArea.setOnClickListener(ignored -> height(panel.getHeight()
                    >= maxHeight - dp(8) ? compact : maxHeight));
            dragArea.setOnTouchListener(MembershipPage.UsageSheet.this::drag);

            LinearLayout header = row();
            LinearLayout copy = column();
            MembershipPage.this.text(copy, "使用额度", 19, true);
            identity = MembershipPage.this.text(copy, EntitlementManager.tier(activity), 12, false);
            identity.setTextColor(ui.muted);
            header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            refresh = MembershipWidgets.button(activity, ui, "refresh", "刷新会员与使用额度",
                    () -> refresh(true));
            header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
            header.addView(MembershipWidgets.button(activity, ui, "close", "关闭使用额度",
                    MembershipPage.UsageSheet.this::dismiss),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            // The header also starts drags, so the sheet can be moved from anywhere above the
            // list.
            header.setOnTouchListener(MembershipPage.UsageSheet.this::drag);
            panel.addView(header);

            scroll = new ScrollView(activity) {
                boolean pulled;
                float y;

                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    // Each gesture records its start and resets the hand-over flag.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        y = event.getRawY();
                        pulled = false;
                    }
                    float delta = event.getRawY() - y;
                    // The list hands the gesture to the sheet only when scrolled to the top and
                    // the finger has moved more than 12dp down, or more than 12dp up while the
                    // panel is not fully expanded.
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pulled
                            && getScrollY() == 0
                            && (delta > dp(12) || (panel.getHeight()
                            < maxHeight - dp(8) && delta < -dp(12)))) {
                        pulled = true;
                        // A cancel copy ends the list's own handling of the gesture before the
                        // sheet takes over.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        // startY is placed 12dp behind the finger so the drag resumes with the
                        // threshold distance already counted.
                        startY = event.getRawY() - (delta > 0 ? dp(12) : -dp(12));
                        startHeight = panel.getHeight();
                        dragging = true;
                    }
                    // Once handed over, every later event of the gesture, including UP, goes to
                    // drag(), which then snaps or dismisses.
                    return pulled ? drag(this, event) : super.dispatchTouchEvent(event);
                }
            };
            scroll.setFillViewport(false);
            items = column();
            items.setPadding(0, dp(14), 0, dp(16));
            scroll.addView(items);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

            // The panel starts at the compact height, anchored to the bottom of the full-screen
            // overlay.
            overlay.addView(panel, new FrameLayout.LayoutParams(-1, compact, Gravity.BOTTOM));
            setContentView(overlay);
            setCanceledOnTouchOutside(true);
            setOnDismissListener(ignored -> {
                // The identity check keeps a stale dismiss from clearing a newer sheet.
                if (MembershipPage.this.sheet == this) MembershipPage.this.sheet = null;
            });
            // The refresh button was assigned above, so render() can enable or disable it here.
            render();
        }

        @Override
        public void show() {
            // Window settings are applied after super.show(): a full-screen transparent window
            // dimmed to 30% with the navigation bar in the surface colour.
            super.show();
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(-1, -1);
                window.setGravity(Gravity.BOTTOM);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.30f;
                window.setAttributes(attributes);
                window.setNavigationBarColor(ui.surface);
            }
        }

        private void height(int value) {
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) panel.getLayoutParams();
            // Clamps to the range [180dp, maxHeight]; compact is a snap target, not a lower bound,
            // so dragging can shrink the panel below it.
            layout.height = Math.max(dp(180), Math.min(maxHeight, value));
            panel.setLayoutParams(layout);
        }

        /**
         * Handles both the drag handle and a gesture handed over by the list. MOVE sets the height
         * to startHeight minus the vertical travel, so dragging up grows the panel.
         */
        private boolean drag(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startY = event.getRawY();
                startHeight = panel.getHeight();
                dragging = true;
                return true;
            }
            // A second finger or a cancel ends the drag and snaps back to the height it started
            // from: the maximum if it began near it, otherwise compact.
            if (event.getPointerCount() > 1
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                height(startHeight >= maxHeight - dp(8) ? maxHeight : compact);
                return true;
            }
            // Events with no prior DOWN on this path are not consumed.
            if (!dragging) return false;
            float delta = event.getRawY() - startY;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                height(startHeight - Math.round(delta));
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dragging = false;
                // On release, under 8dp of travel counts as a tap, more than 80dp down dismisses,
                // and anything else snaps. For example, starting compact and moving up 40dp passes
                // -32dp and expands to the maximum.
                if (Math.abs(delta) < dp(8)) {
                    view.performClick();
                } else if (delta > dp(80)) {
                    dismiss();
                } else {
                    // Snap to full height when pulled up or when the drag started there,
                    // otherwise to the compact height.
                    height(delta < -dp(32) || startHeight >= maxHeight - dp(8)
                            ? maxHeight : compact);
                }
            }
            return true;
        }

        /**
         * Rebuilds the sheet content while keeping the scroll offset: the offset is read before
         * clearing and restored in a post so it applies after layout.
         */
        void render() {
            int scroll = UsageSheet.this.scroll.getScrollY();
            items.removeAllViews();
            identity.setText(EntitlementManager.tier(activity));
            refresh.setEnabled(!loading);
            refresh.setAlpha(loading ? 0.4f : 1f);
            renderWorks();
            // Quota sections are skipped for column 3, matching the hidden usage button on the
            // page card.
            if (MembershipDisplay.column(EntitlementManager.tier(activity)) != 3) {
                gap(items, 16);
                renderPeriod("累计额度", false);
                gap(items, 16);
                renderPeriod("每月额度", true);
            }
            // The same refresh error as the page card is repeated at the bottom of the sheet.
            if (!refreshError.isEmpty()) note(items, refreshError);
            UsageSheet.this.scroll.post(() -> UsageSheet.this.scroll.scrollTo(0, scroll));
        }

        private void renderWorks() {
            EntitlementRule rule = EntitlementManager.rule(activity, "work.basic_crud");
            LinearLayout row = row();
            row.setMinimumHeight(dp(48));
            row.addView(ui.text("作品数量", 15, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // A negative count shows a loading or tap-to-refresh placeholder instead of a number.
            String value = works < 0
                    ? (loading ? "正在读取…" : "点击刷新读取")
                    : MembershipDisplay.quantity(works, rule.limit);
            TextView count = ui.text(value, 15, true);
            count.setTextColor(ui.accent);
            row.addView(count);
            items.addView(row);
            // The progress bar needs both a known count and a non-null limit.
            if (rule.limit != null && works >= 0) {
                items.addView(MembershipWidgets.progress(activity, ui, works,
                        rule.limit.longValue()), new LinearLayout.LayoutParams(-1, dp(4)));
                gap(items, 8);
            }
            divider(items);
        }

        /**
         * Lists each counted feature in exactly one section: a period of "month" goes to the
         * monthly section and any other period to the cumulative one. The period comes from the
         * loaded usage when present, otherwise from the entitlement rule.
         */
        private void renderPeriod(String title, boolean monthly) {
            text(items, title, 15, true);
            gap(items, 8);
            for (String feature : MembershipDisplay.COUNTED) {
                QuotaViews.Usage item = quotas.get(feature);
                String period = item == null ? EntitlementManager.rule(activity, feature).period : item.period;
                if (period.equals("month") != monthly) continue;
                LinearLayout card = column();
                card.setPadding(0, dp(12), 0, dp(12));
                text(card, MembershipDisplay.label(feature), 14, true);
                gap(card, 6);
                if (item == null) {
                    note(card, loading ? "正在读取次数…" : "点击刷新读取次数");
                } else {
                    // Unlimited shows a fixed label, a null remaining falls back to the usage's
                    // short text, and otherwise it reads like "剩余 3 次 / 共 10 次" for 3 of 10 left.
                    text(card, item.unlimited() ? "不限" : item.remaining == null
                                    ? item.shortText()
                                    : "剩余 " + item.remaining + " 次 / 共 " + item.limit + " 次",
                            15, true).setTextColor(ui.accent);
                    // The bar counts reserved uses as consumed, e.g. 4 used plus 1 reserved of 10
                    // fills half.
                    if (!item.unlimited() && item.remaining != null && item.limit != null) {
                        gap(card, 8);
                        card.addView(MembershipWidgets.progress(activity, ui,
                                item.used + item.reserved, item.limit.longValue()),
                                new LinearLayout.LayoutParams(-1, dp(3)));
                    }
                    if (item.reserved > 0) {
                        gap(card, 5);
                        note(card, item.reserved + " 次操作待确认");
                    }
                }
                gap(card, 6);
                // Before the quotas are loaded, the reset rule is derived from the rule's period
                // instead of the usage's own text.
                note(card, item == null ? MembershipDisplay.resetRule(period)
                        : item.resetText());
                items.addView(card);
                divider(items);
            }
        }
    }
}
