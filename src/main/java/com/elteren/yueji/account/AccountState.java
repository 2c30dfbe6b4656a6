package com.elteren.yueji.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 本机登录状态：当前用户、令牌对与资料。 */
public final class AccountState {
    private AccountState() {}

    /**
     * Always read through the application context, so a wrapper that re-roots preferences (a
     * restore stage, for example) still sees the signed-in user. Values are never null.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("yueji_account", Context.MODE_PRIVATE);
    }

    private static JSONObject profile(Context context) {
        try {
            return new JSONObject(prefs(context).getString("profile", "{}"));
        } catch (JSONException broken) {
            return new JSONObject();
        }
    }

    /** Id of the signed-in user, "" when signed out. */
    public static String activeUser(Context context) {
        return prefs(context).getString("user_id", "");
    }

    public static String accessToken(Context context) {
        return prefs(context).getString("access_token", "");
    }

    public static String refreshToken(Context context) {
        return prefs(context).getString("refresh_token", "");
    }

    /**
     * Made once per install and kept through sign-out, so the server sees one device.
     */
    public static synchronized String deviceId(Context context) {
        String id = prefs(context).getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device_id", id).commit();
        }
        return id;
    }

    /**
     * Stores an auth response: user.id becomes the active user and the token pair is replaced.
     * The user object also refreshes the profile; a different user starts from an empty one.
     */
    public static synchronized void saveAuth(Context context, JSONObject auth) throws JSONException {
        JSONObject user = auth.getJSONObject("user");
        String id = user.getString("id");
        JSONObject profile = id.equals(activeUser(context)) ? profile(context) : new JSONObject();
        merge(profile, user);
        prefs(context).edit().putString("user_id", id)
                .putString("access_token", auth.getString("access_token"))
                .putString("refresh_token", auth.getString("refresh_token"))
                .putString("profile", profile.toString()).commit();
    }

    /** Merges the given keys into the stored profile; keys not sent are kept. */
    public static synchronized void saveProfile(Context context, JSONObject changes) throws JSONException {
        JSONObject profile = profile(context);
        merge(profile, changes);
        prefs(context).edit().putString("profile", profile.toString()).commit();
    }

    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    /** Signs out on this device; the device id stays. */
    public static synchronized void clear(Context context) {
        prefs(context).edit().remove("user_id").remove("access_token")
                .remove("refresh_token").remove("profile").commit();
    }

    /** A profile string, "" when absent or JSON null. */
    private static String text(Context context, String key) {
        JSONObject profile = profile(context);
        return profile.isNull(key) ? "" : profile.optString(key, "");
    }

    public static String phone(Context context) {
        return text(context, "phone");
    }

    public static boolean hasPassword(Context context) {
        return profile(context).optBoolean("has_password", false);
    }

    public static String nickname(Context context) {
        return text(context, "nickname");
    }

    /** The 阅记 ID shown to the user. */
    public static String publicId(Context context) {
        return text(context, "public_id");
    }

    /**
     * Days since registration, counting the first day, from the profile's created_at (an ISO
     * date or date-time); "" when unknown.
     */
    public static String usageLabel(Context context) {
        String created = text(context, "created_at");
        if (created.length() < 10) return "";
        try {
            LocalDate since = LocalDate.parse(created.substring(0, 10));
            return "已使用 " + (ChronoUnit.DAYS.between(since, LocalDate.now()) + 1) + " 天";
        } catch (RuntimeException unreadable) {
            return "";
        }
    }
}
