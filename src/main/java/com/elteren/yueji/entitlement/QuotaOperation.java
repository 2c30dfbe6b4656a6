/*
 * Reserves one use of a counted feature on the server before an action runs, then commits it when
 * the action succeeds or cancels it when the action fails. Each step is first written to a
 * per-account journal in SharedPreferences, keyed by a random operation id, so a settlement that
 * never reached the server can be replayed by retry. Callers use begin, then succeeded or cancel,
 * or share, whose chooser callback commits and whose abandonment is cancelled by resumed. Server
 * settlement runs on one background thread, so settlements are sent one at a time. In-flight
 * operations sit in the active map, which keeps retry from settling them early.
 */
package com.elteren.yueji.entitlement;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.elteren.yueji.Membership;
import com.elteren.yueji.QuotaViews;
import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.ApiClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuotaOperation {
    /**
     * A single thread, so the settlement and retry tasks queued on it never run at the same time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Operations that are started but not finished, keyed by operation id. retry skips these ids,
     * and chosen looks them up.
     */
    private static final ConcurrentHashMap<String, QuotaOperation> active = new ConcurrentHashMap<>();
    private final Context context;
    final String owner;
    final String key;
    final String feature;
    private final boolean bypass;
    private volatile boolean finished;
    private volatile boolean sharing;

    private QuotaOperation(@NonNull Context context, String feature, boolean bypass) {
        // The application context is kept because settlement runs later on the worker thread,
        // after the calling screen may be gone.
        this.context = context.getApplicationContext();
        this.feature = feature == null ? "" : feature;
        // The owner is captured once, so settlement stays tied to the account that made the
        // reservation even if the account switches later.
        this.owner = AccountState.activeUser(context);
        this.key = UUID.randomUUID().toString();
        this.bypass = bypass;
    }

    private static SharedPreferences journal(Context context, String owner) {
        // One preferences file per account keeps each account's pending operations apart.
        return context.getSharedPreferences("membership_outbox_" + owner, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the entry for this id, so the journal holds only the latest action. commit() is
     * used so that a failed write surfaces as an exception before the server is contacted.
     */
    private void record(String action) {
        try {
            JSONObject operation = new JSONObject().put("feature", feature).put("action", action);
            if (!journal(context, owner).edit().putString(key, operation.toString()).commit()) {
                throw new IllegalStateException("无法保存次数操作，请释放存储空间后重试");
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public static QuotaOperation begin(@NonNull Context context, String feature) throws Exception {
        // Uses the current user as the expected owner, so the owner check only fails if the
        // account switches during construction.
        return begin(context, feature, AccountState.activeUser(context));
    }

    public static QuotaOperation begin(@NonNull Context context, String feature, @NonNull String expectedOwner) throws Exception {
        // Bypassed operations record nothing and never reach the server: those with no feature,
        // guest sessions, and features that are allowed with no limit.
        boolean bypass = feature == null || Membership.isGuest(context)
                || (EntitlementManager.rule(context, feature).allowed && EntitlementManager.rule(context, feature).limit == null);
        QuotaOperation operation = new QuotaOperation(context, feature, bypass);
        // The owner check runs even for bypassed operations, so a screen opened under another
        // account is rejected either way.
        if (!expectedOwner.equals(operation.owner)) {
            throw new IllegalStateException("账号已切换，请重新打开操作页面");
        }
        if (bypass) return operation;
        if (operation.owner.isEmpty()) throw new IllegalStateException("请登录后重试");
        // The operation is registered in active before anything is journaled, so a concurrent
        // retry cannot see its "reserved" entry and cancel it mid-flight.
        active.put(operation.key, operation);
        try {
            // The journal is written before the server reserve. If the process dies between the
            // two, retry later finds "reserved" and sends a cancel, which releases the server
            // hold.
            operation.record("reserved");
            EntitlementManager.quotaOperation(operation.context, feature, "reserve", operation.key, operation.owner);
            QuotaViews.changed(feature);
            return operation;
        } catch (Exception error) {
            // Releases any reservation the server did record, then rethrows so the caller still
            // sees the original error.
            operation.cancel();
            throw error;
        }
    }

    /**
     * Idempotent through finished. If the journal write throws, finished stays false and the
     * exception propagates.
     */
    public synchronized void succeeded() {
        if (finished) return;
        if (!bypass) record("commit");
        finished = true;
        active.remove(key);
        if (!bypass) {
            worker.execute(() -> settle(context, owner, key, "commit", feature));
        }
    }

    public synchronized void cancel() {
        if (finished) return;
        try {
            // A failed journal write is ignored, so the server cancel is still sent. A leftover
            // "reserved" entry would also be replayed as a cancel.
            if (!bypass) record("cancel");
        } catch (RuntimeException ignored) {
        }
        finished = true;
        active.remove(key);
        if (!bypass) {
            worker.execute(() -> settle(context, owner, key, "cancel", feature));
        }
    }

    private static void settle(Context context, String owner, String key, String action, String feature) {
        // After an account switch this does nothing. The journal entry stays in the old owner's
        // file until that owner is active again and retry runs.
        if (!owner.equals(AccountState.activeUser(context))) return;
        try {
            EntitlementManager.quotaOperation(context, feature, action, key, owner);
            // The entry is removed only after the server call returns. Any exception leaves it for
            // the next retry.
            journal(context, owner).edit().remove(key).apply();
            QuotaViews.changed(feature);
        } catch (Exception ignored) {
        }
    }

    public static void retry(@NonNull Context context) {
        Context app = context.getApplicationContext();
        String owner = AccountState.activeUser(app);
        if (owner.isEmpty()) return;
        // Runs on the worker after any already-queued settlements. The owner is re-checked per
        // entry in case the account switches while looping.
        worker.execute(() -> {
            for (Map.Entry<String, ?> entry : journal(app, owner).getAll().entrySet()) {
                if (active.containsKey(entry.getKey()) || !owner.equals(AccountState.activeUser(app))) continue;
                try {
                    JSONObject operation = new JSONObject(String.valueOf(entry.getValue()));
                    String action = operation.optString("action");
                    // Only an explicit "commit" commits. "reserved" and "cancel" both cancel, so
                    // an interrupted action never consumes a use.
                    settle(app, owner, entry.getKey(), action.equals("commit") ? "commit" : "cancel",
                            operation.getString("feature"));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public boolean share(@NonNull Activity activity, @NonNull Intent target, @NonNull String title) {
        try {
            Intent chooser;
            if (bypass) {
                chooser = Intent.createChooser(target, title);
            } else {
                // Marks the operation so resumed can cancel it if no chooser callback arrives.
                sharing = true;
                Intent event = new Intent(activity, ShareChoiceReceiver.class)
                        .setAction("com.elteren.yueji.SHARE_CHOSEN")
                        .putExtra("owner", owner).putExtra("feature", feature).putExtra("operation", key);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // The request code comes from the operation id, so concurrent shares get separate
                // PendingIntents rather than updating one another's extras.
                PendingIntent callback = PendingIntent.getBroadcast(activity, key.hashCode(), event, flags);
                chooser = Intent.createChooser(target, title, callback.getIntentSender());
            }
            activity.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException error) {
            // With no activity to handle the chooser, the reservation is released and false tells
            // the caller nothing was shown.
            cancel();
            return false;
        }
    }

    static void chosen(Context context, String owner, String feature, String key) {
        QuotaOperation operation = active.get(key);
        // The fast path is for an operation still held in memory whose owner and feature match the
        // broadcast.
        if (operation != null && operation.owner.equals(owner) && operation.feature.equals(feature)) {
            try {
                operation.succeeded();
            } catch (RuntimeException ignored) {
                // When succeeded failed on the journal write, the operation is still closed out,
                // and commit is sent anyway because a target was chosen.
                operation.finished = true;
                active.remove(key);
                worker.execute(() -> settle(context.getApplicationContext(), owner, key, "commit", feature));
            }
            return;
        }
        try {
            SharedPreferences preferences = journal(context, owner);
            // When no entry exists, parsing throws and the exception is swallowed.
            JSONObject stored = new JSONObject(preferences.getString(key, ""));
            // Only a matching "reserved" entry is upgraded. An entry already marked cancel or
            // commit is left as it is.
            if (stored.optString("feature").equals(feature) && stored.optString("action").equals("reserved")) {
                stored.put("action", "commit");
                // If the commit marker cannot be saved, nothing is sent. The entry stays
                // "reserved" and is later replayed as a cancel.
                if (!preferences.edit().putString(key, stored.toString()).commit()) return;
                worker.execute(() -> settle(context.getApplicationContext(), owner, key, "commit", feature));
            }
        } catch (Exception ignored) {
        }
    }

    public static void resumed(@NonNull Activity activity) {
        retry(activity);
        // Waits a second after resume to let the chooser callback arrive. Any share operation
        // still unfinished after that is treated as abandoned and cancelled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (QuotaOperation operation : active.values()) {
                if (operation.sharing && !operation.finished) operation.cancel();
            }
        }, 1000);
    }

    public static void failure(@NonNull Activity activity, @NonNull String feature, @NonNull Throwable error) {
        activity.runOnUiThread(() -> {
            if (error instanceof ApiClient.ApiError
                    && ((ApiClient.ApiError) error).code.equals("QUOTA_EXHAUSTED")) {
                // The "reserved" count in the error detail is read here. When it is positive, the
                // exhaustion may only be temporary while pending operations settle, so a retry
                // hint is shown instead of the upgrade prompt.
                JSONObject response = error instanceof ApiClient.ApiError ? ((ApiClient.ApiError) error).detail : null;
                long reserved = response == null ? 0 : response.optLong("reserved");
                if (reserved > 0) {
                    Toast.makeText(activity, "有操作正在同步次数，请稍后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                EntitlementRule rule = EntitlementManager.rule(activity, feature);
                // A "month" period gets monthly wording, and every other period gets cumulative
                // wording. Both are followed by the reset rule for that period.
                Membership.show(activity, feature, (rule.period.equals("month") ? "本月额度已用完。"
                        : "当前累计额度已用完。") + MembershipDisplay.resetRule(rule.period) + "。");
                return;
            }
            // Other errors show their own message, or a generic "service unavailable" text when
            // the message is null.
            Toast.makeText(activity, error.getMessage() == null ? "次数服务暂不可用，请稍后重试"
                    : error.getMessage(), Toast.LENGTH_LONG).show();
        });
    }

    public static boolean quotaError(Throwable error) {
        // True for any API error, not only QUOTA_EXHAUSTED.
        return error instanceof ApiClient.ApiError;
    }
}
