/*
 * Reads how much of a per-feature usage quota is left and shows it in small text views that
 * refresh themselves. `read` checks the feature's entitlement rule first and asks for a live quota
 * only when the rule is limited or disallowed. If that call throws, it falls back to the rule's
 * values plus an error message. Each badge registers in a weak map while attached and runs its
 * reads on one shared worker thread, posting results back to the main thread. `changed` reloads
 * every badge for a feature, or all badges when given null, while a revision counter and
 * loading/dirty flags drop stale results and merge overlapping reloads.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.entitlement.EntitlementManager;
import com.elteren.yueji.entitlement.EntitlementRule;
import com.elteren.yueji.entitlement.MembershipDisplay;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class QuotaViews {
    private QuotaViews() {}
    /**
     * Results are applied and `changed` iterates badges on the main looper, so badge fields are
     * only touched from that thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means quota reads from all badges run one after another, never in parallel.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each attached badge to its feature; weak keys keep an entry from holding a badge alive.
     */
    private static final WeakHashMap<Badge, String> badges = new WeakHashMap<>();

    public static final class Usage {
        public final String feature, period, periodKey, error; public final boolean allowed;
        public final Long limit, remaining; public final long used, reserved;
        /**
         * With no quota object (q == null), every value comes from the rule: remaining is null,
         * used and reserved are 0, and periodKey is empty. A JSON null limit becomes a null limit,
         * which means unlimited.
         */
        private Usage(Context c, String f, JSONObject q, String e) { EntitlementRule ru = EntitlementManager.rule(c, f);
            feature = f; error = e; allowed = q == null ? ru.allowed : q.optBoolean("allowed");
            limit = q == null ? ru.limit : q.isNull("limit") ? null : q.optLong("limit"); remaining = q == null || q.isNull("remaining") ? null : q.optLong("remaining");
            used = q == null ? 0 : q.optLong("used"); reserved = q == null ? 0 : q.optLong("reserved");
            period = q == null ? ru.period : q.optString("period", ru.period);
            periodKey = q == null ? "" : q.optString("period_key", ""); }
        public boolean unlimited() { return allowed && limit == null; }
        /**
         * Checks run in order: not allowed, then unlimited, then a null remaining (the quota could
         * not be read), then the remaining count, e.g. 3.
         */
        public String shortText() { if (!allowed) return "当前权益不可用"; if (unlimited()) return "不限次数"; return remaining == null ? "次数暂不可用 · 点击重试" : "剩余 " + remaining + " 次"; }
        /**
         * A monthly period with a known period key gets a concrete next-reset text; anything else
         * gets the generic rule text.
         */
        public String resetText() { return period.equals("month") && !periodKey.isEmpty() ? MembershipDisplay.nextReset(periodKey) : MembershipDisplay.resetRule(period); }
    }
    /**
     * An allowed, unlimited rule returns at once without a quota call; a successful read carries
     * an empty error string.
     */
    public static Usage read(Context c, String f) { EntitlementRule ru = EntitlementManager.rule(c, f);
        if (ru.allowed && ru.limit == null) return new Usage(c, f, null, "");
        try { return new Usage(c, f, EntitlementManager.quota(c, f), ""); } catch (Exception e) { return new Usage(c, f, null, "次数服务暂不可用，请刷新重试"); } }

    public static TextView badge(Activity a, String f) { return new Badge(a, f); }
    /**
     * Iterates over a copy of the keys so the weak map may change during the loop.
     */
    public static void changed(String f) { main.post(() -> { for (Badge b : new ArrayList<>(badges.keySet())) if (b != null && (f == null || f.equals(badges.get(b)))) b.reload(); }); }
    /**
     * revision rises on every reload and on detach, and a result is applied only if it still
     * matches the revision taken when its read started.
     */
    private static final class Badge extends TextView { private final Activity activity; private final String feature; private int revision; private boolean loading, dirty;
        Badge(Activity a, String f) { super(a); activity = a; feature = f; AccountUi ui = new AccountUi(a, false);
            setTextSize(12); setTextColor(ui.muted); setPadding(ui.dp(4), ui.dp(6), ui.dp(4), ui.dp(6));
            // A hidden (GONE) badge makes `reload` return early, so in guest mode no quota reads
            // happen.
            setText("正在读取次数…"); setOnClickListener(v -> reload()); setMinHeight(ui.dp(32)); if (GuestMode.active(a)) setVisibility(GONE); }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); badges.put(this, feature); reload(); }
        /**
         * Bumping revision drops any read still in flight, and clearing the flags lets a later
         * re-attach start fresh.
         */
        @Override protected void onDetachedFromWindow() { revision++; loading = false; dirty = false; badges.remove(this); super.onDetachedFromWindow(); }
        @Override public void onWindowFocusChanged(boolean has) { super.onWindowFocusChanged(has); if (has) reload(); }
        /**
         * While a read is running, further requests only set dirty, which triggers exactly one
         * follow-up reload after the result lands.
         */
        void reload() { if (getVisibility() == GONE || !isAttachedToWindow()) return; if (loading) { dirty = true; return; } loading = true;
            // Captures the active user before the read so a result fetched for a different account
            // can be detected.
            int r = ++revision; String user = AccountState.activeUser(activity); worker.execute(() -> { Usage q = read(activity, feature); main.post(() -> {
                // A stale result returns without touching loading, because the newer reload or a
                // detach has already reset it.
                if (r != revision) return; loading = false; if (activity.isFinishing() || !isAttachedToWindow()) return;
                // After an account switch the badge shows a reopen message and drops any queued
                // reload.
                if (!user.equals(AccountState.activeUser(activity))) { dirty = false; setText("账号已切换，请重新打开"); return; }
                setText(q.shortText()); setContentDescription(MembershipDisplay.label(feature) + "，" + q.shortText() + "，" + q.resetText()); setTooltipText(q.resetText());
                if (dirty) { dirty = false; reload(); } }); }); } }
}
