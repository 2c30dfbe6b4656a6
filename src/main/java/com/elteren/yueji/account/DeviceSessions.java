/*
 * Caches the signed-in user's device-session policy and routes screens to device management when
 * the number of sessions is over the limit. Values live in per-user preferences and are filled by
 * save from a /v1/me/sessions response. check uses the cached restriction when it is set,
 * otherwise fetches on one background thread and continues on the UI thread by opening sign-in,
 * opening device review, or running the caller's callback.
 */
package com.elteren.yueji.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 当前账号的设备策略和设备管理入口。 */
public final class DeviceSessions {
    /**
     * One thread runs all session fetches, so checks from several screens run one after another.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Weak keys let a destroyed activity be collected; the set blocks a second concurrent check
     * for the same activity.
     */
    private static final Set<Activity> checking = Collections.newSetFromMap(new WeakHashMap<>());

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("device_policy_" + AccountState.activeUser(context),
                Context.MODE_PRIVATE);
    }

    public static boolean restricted(Context context) {
        return prefs(context).getBoolean("restricted", false);
    }

    public static int limit(Context context) {
        return prefs(context).getInt("limit", 4);
    }

    public static int count(Context context) {
        return prefs(context).getInt("count", 0);
    }

    public static void save(Context context, JSONObject result) {
        JSONObject policy = result.optJSONObject("device_policy");
        JSONArray items = result.optJSONArray("items");
        if (policy == null && items == null) return;
        // The server policy is preferred; without it, the item count is used with a limit of 4.
        // For example, count 5 with limit 4 marks the account as restricted.
        int count = policy == null ? items.length() : policy.optInt("count");
        int limit = policy == null ? 4 : policy.optInt("limit", 4);
        prefs(context).edit().putInt("count", count).putInt("limit", limit)
                .putBoolean("restricted", count > limit).apply();
    }

    public static void review(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Intent intent = new Intent(activity, AccountActivity.class)
                .putExtra("device_review", true);
        // These flags bring an existing AccountActivity to the front and deliver the intent to it,
        // instead of adding another copy to the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /** 读取服务端设备数量；超出额度时打开设备管理，不执行回调。 */
    public static void check(Activity activity, Runnable ready) {
        // With no signed-in user there is no policy to enforce, so the callback runs immediately.
        if (AccountState.activeUser(activity).isEmpty()) {
            if (ready != null) ready.run();
            return;
        }
        // A cached restriction opens review without a network call.
        if (restricted(activity)) {
            review(activity);
            return;
        }
        if (!checking.add(activity)) return;
        String user = AccountState.activeUser(activity);
        worker.execute(() -> {
            Exception failure = null;
            try {
                JSONObject result = ApiClient.call(activity, "GET", "/v1/me/sessions", null, true);
                // The result is stored only if the same user is still active after the request.
                if (user.equals(AccountState.activeUser(activity))) save(activity, result);
            } catch (Exception ex) {
                failure = ex;
            }
            Exception error = failure;
            activity.runOnUiThread(() -> {
                // The activity is removed from the set before any early return, so it can check
                // again later.
                checking.remove(activity);
                if (activity.isFinishing() || activity.isDestroyed() || !user.equals(AccountState.activeUser(activity))) {
                    return;
                }
                // A failure that does not count as an expired session falls through to the cached
                // restriction, and the callback still runs when the account is not restricted.
                if (ApiClient.clearExpiredSession(activity, error)) {
                    activity.startActivity(new Intent(activity, AuthActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else if (restricted(activity)) {
                    review(activity);
                } else if (ready != null) {
                    ready.run();
                }
            });
        });
    }
}
