/*
 * Verifies server-signed entitlement snapshots, caches them per signed-in user, and derives tiers,
 * feature rules and remote quota calls from them. refresh fetches a snapshot, checks its ECDSA
 * signature and user, then stores the raw signed response with a wall-clock mark in that user's
 * preferences file. cached verifies the stored copy again on every read, and tier and rule build
 * on it, falling back to MembershipPolicy defaults when no valid snapshot exists or the clock
 * seems to have moved back. Quota methods all go through quotaCall, which checks login state and
 * the active user around each request.
 */
package com.elteren.yueji.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elteren.yueji.LauncherIcons;
import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.ApiClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EntitlementManager {
    /**
     * An X.509-encoded EC public key in base64; an empty value makes every verification throw.
     */
    private static final String ENTITLEMENT_PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2S6K7VqmOtBfN5o0cy2p5KWiT+NpaCghgRL1mvrArXXtBykrFiBd9aak7DV8cxSIWxpTwP2Tbp+XeN2HysIFcg==";

    private EntitlementManager() {
    }

    private static SharedPreferences cache(Context context) {
        return cache(context, AccountState.activeUser(context));
    }

    private static SharedPreferences cache(Context context, String userId) {
        return context.getSharedPreferences("entitlements_" + userId, Context.MODE_PRIVATE);
    }

    /**
     * Needs base64 payload and signature strings; the signature is checked with SHA256withECDSA
     * over the decoded payload bytes before the payload is parsed as UTF-8 JSON, so a missing
     * field, bad base64 or bad signature all end in an exception.
     */
    private static JSONObject verified(JSONObject signed) throws Exception {
        if (ENTITLEMENT_PUBLIC_KEY_BASE64.isEmpty()) {
            throw new Exception("权益验签密钥尚未配置");
        }
        byte[] publicKey = Base64.decode(ENTITLEMENT_PUBLIC_KEY_BASE64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKey));
        byte[] payload = Base64.decode(signed.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(signed.getString("signature"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new Exception("会员权益校验失败");
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * The active user is read before the network call and again after it, so a snapshot signed for
     * another user, or one arriving after an account switch, throws instead of being cached.
     */
    public static JSONObject refresh(Context context) throws Exception {
        String activeUser = AccountState.activeUser(context);
        JSONObject response = ApiClient.call(context, "GET", "/v1/entitlements", null, true);
        JSONObject snapshot = verified(response);
        if (!activeUser.equals(snapshot.getString("user_id"))
                || !activeUser.equals(AccountState.activeUser(context))) {
            throw new Exception("会员权益账号不匹配");
        }
        // Stores the whole signed response so cached can verify it again, and resets last_wall to
        // now, giving clockRolledBack a fresh baseline.
        cache(context, activeUser).edit()
                .putString("snapshot", response.toString())
                .putLong("last_wall", System.currentTimeMillis())
                .apply();
        LauncherIcons.reconcile(context);
        return snapshot;
    }

    /**
     * Null when nothing is stored, when verification or parsing fails, or when the snapshot
     * belongs to a user other than the one now active.
     */
    public static JSONObject cached(Context context) {
        String value = cache(context).getString("snapshot", "");
        if (value.isEmpty()) {
            return null;
        }
        try {
            JSONObject snapshot = verified(new JSONObject(value));
            return AccountState.activeUser(context).equals(snapshot.getString("user_id"))
                    ? snapshot : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the highest tier among unexpired grants, Cloud over Pro over Beta over Free, so order
     * does not matter: grants beta, pro_x and cloud_y give Cloud in any order.
     */
    public static String tier(Context context) {
        JSONObject snapshot = cached(context);
        if (snapshot == null || clockRolledBack(context)) {
            return "Free";
        }
        JSONArray grants = snapshot.optJSONArray("grants");
        if (grants == null) {
            return "Free";
        }
        String tier = "Free";
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.optJSONObject(i);
            if (grant == null) continue;
            try {
                String end = grant.optString("ends_at", "");
                // A missing, null or empty ends_at never expires, an end at or before now is
                // skipped, and an unparsable date throws into the catch so that grant is ignored.
                if (!grant.isNull("ends_at") && !end.isEmpty()
                        && !Instant.parse(end).isAfter(Instant.now())) {
                    continue;
                }
                String plan = grant.optString("plan_id", "");
                if (plan.startsWith("cloud_")) {
                    tier = "Cloud";
                } else if (plan.startsWith("pro_") && !tier.equals("Cloud")) {
                    tier = "Pro";
                } else if (plan.equals("beta") && tier.equals("Free")) {
                    tier = "Beta";
                }
            } catch (Exception ignored) {
            }
        }
        return tier;
    }

    /**
     * True when now is more than 300,000 ms behind the stored mark; otherwise the mark only moves
     * forward. Example: mark 1,000,000 and now 600,000 gives 900,000 < 1,000,000, true; now
     * 800,000 gives false and the mark stays. A missing mark reads as 0 and never triggers.
     */
    private static boolean clockRolledBack(Context context) {
        SharedPreferences prefs = cache(context);
        long now = System.currentTimeMillis();
        long previous = prefs.getLong("last_wall", 0);
        // 允许 5 分钟以内的时钟回拨误差
        if (now + 300_000L < previous) return true;
        if (now > previous) {
            prefs.edit().putLong("last_wall", now).apply();
        }
        return false;
    }

    /**
     * Checks in fixed order: three keys always take the Free defaults, custom themes are
     * unavailable on the Free tier, and a missing snapshot or rolled-back clock gives the Free
     * defaults.
     */
    public static EntitlementRule rule(Context context, String key) {
        if (key.equals(FeatureGate.IMPORT_EXTERNAL)
                || key.equals(FeatureGate.FIXED_TAGS)
                || key.equals(FeatureGate.STATS_IMAGE)) {
            return MembershipPolicy.defaults(key, "Free");
        }
        if (key.equals(FeatureGate.CUSTOM_THEMES) && tier(context).equals("Free")) {
            return EntitlementRule.unavailable();
        }
        JSONObject snapshot = cached(context);
        if (snapshot == null || clockRolledBack(context)) {
            return MembershipPolicy.defaults(key, "Free");
        }
        JSONObject features = snapshot.optJSONObject("features");
        JSONObject rule = features == null ? null : features.optJSONObject(key);
        // An absent entry, or one with configured false and an empty sources array, falls back to
        // the current tier's defaults; configured false with no sources array still reads the
        // entry itself.
        if (rule == null
                || (!rule.optBoolean("configured", true)
                    && rule.optJSONArray("sources") != null
                    && rule.optJSONArray("sources").length() == 0)) {
            return MembershipPolicy.defaults(key, tier(context));
        }
        List<EntitlementRule> rules = new ArrayList<>();
        JSONArray sources = rule.optJSONArray("sources");
        // Without sources the entry is one rule; otherwise each object element is a candidate. An
        // empty sources array with configured left true gives no candidates, which resolve turns
        // into unavailable.
        if (sources == null) {
            rules.add(readRule(rule));
        } else {
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source != null) rules.add(readRule(source));
            }
        }
        return EntitlementRule.resolve(rules, System.currentTimeMillis());
    }

    /**
     * A null or absent limit means unlimited, and a null or absent expires_at becomes -1, no
     * expiry. denied needs override true with allowed false, so an override never revokes an
     * allowing source. Any parse error yields an unavailable rule instead of failing the lookup.
     */
    private static EntitlementRule readRule(JSONObject rule) {
        try {
            Long limit = rule.isNull("limit") ? null : rule.getLong("limit");
            String expires = rule.optString("expires_at", "");
            long expiresAt = rule.isNull("expires_at") || expires.isEmpty()
                    ? -1 : Instant.parse(expires).toEpochMilli();
            boolean allowed = rule.optBoolean("allowed", false);
            boolean denied = rule.optBoolean("override", false) && !allowed;
            return new EntitlementRule(allowed, limit, rule.optString("period", ""), expiresAt, denied);
        } catch (Exception ignored) {
            return EntitlementRule.unavailable();
        }
    }

    public static boolean allowed(Context context, String key) {
        return rule(context, key).allowed;
    }

    private static JSONObject quotaCall(Context context, String method, String path,
                                        JSONObject body) throws Exception {
        return quotaCall(context, method, path, body, AccountState.activeUser(context));
    }

    /**
     * Throws before calling unless expectedUser is still active and user id and access token are
     * non-empty; afterwards the response's user_id and the active user must both still match, so a
     * result for another account is not returned.
     */
    private static JSONObject quotaCall(Context context, String method, String path,
                                        JSONObject body, String expectedUser) throws Exception {
        String activeUser = AccountState.activeUser(context);
        String accessToken = AccountState.accessToken(context);
        if (!expectedUser.equals(activeUser) || activeUser.isEmpty()
                || accessToken.isEmpty() || !activeUser.equals(AccountState.activeUser(context))) {
            throw new Exception("请登录后重试");
        }
        JSONObject response = ApiClient.callForUser(context, activeUser, method,
                path + "?account_id=" + activeUser, body);
        if (!activeUser.equals(response.optString("user_id"))
                || !activeUser.equals(AccountState.activeUser(context))) {
            throw new Exception("账号已切换，请重新查看额度");
        }
        return response;
    }

    /**
     * Accepts 1 to 80 characters: a lowercase letter, then lowercase letters, digits, underscores
     * or dots, so a name cannot add slashes or query text.
     */
    private static String quotaPath(String name) {
        if (name == null || !name.matches("[a-z][a-z0-9_.]{0,79}")) {
            throw new IllegalArgumentException("无效的权益名称");
        }
        return "/v1/quotas/" + name;
    }

    public static JSONObject quota(Context context, String name) throws Exception {
        return quotaCall(context, "GET", quotaPath(name), null);
    }

    /**
     * Units must be 1 to 1,000,000 and the key 1 to 80 letters, digits or . _ : -; the name is
     * validated too, all before any request.
     */
    public static JSONObject consumeQuota(Context context, String name, long units,
                                          String idempotencyKey) throws Exception {
        if (units <= 0 || units > 1000000
                || idempotencyKey == null
                || !idempotencyKey.matches("[A-Za-z0-9._:-]{1,80}")) {
            throw new IllegalArgumentException("无效的额度操作");
        }
        return quotaCall(context, "POST", quotaPath(name) + "/consume",
                new JSONObject().put("units", units).put("idempotency_key", idempotencyKey));
    }

    /**
     * Sends one unit per reserve, commit or cancel; passing the user captured at an earlier step
     * makes a later step throw if the account has changed since.
     */
    static JSONObject quotaOperation(Context context, String name, String action,
                                     String idempotencyKey, String expectedUser)
            throws Exception {
        if (!action.matches("reserve|commit|cancel")) {
            throw new IllegalArgumentException("无效操作");
        }
        return quotaCall(context, "POST", quotaPath(name) + "/" + action,
                new JSONObject().put("units", 1).put("idempotency_key", idempotencyKey),
                expectedUser);
    }

    /**
     * Each call uses a fresh random UUID, which fits the key pattern, so calls are never merged;
     * every exception, invalid arguments included, becomes false.
     */
    @Deprecated
    public static boolean consumeLocal(Context context, String key, long used) {
        try {
            consumeQuota(context, key, used, UUID.randomUUID().toString());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
