/*
 * Tracks which in-app guides are finished, in one preference store tied to a single signed-in
 * owner. prepare claims the store for the first signed-in user and copies older guide flags from
 * the activity preference stores; complete, finish and prepareScenes call it first. For guests,
 * signed-out users and anyone other than the owner, complete reports true. resetAlpha151 clears
 * personal lessons once on one alpha build and can leave the store for the next sign-in to claim.
 */
package com.elteren.yueji;

import android.content.Context;
import android.content.SharedPreferences;

import com.elteren.yueji.account.AccountState;

import java.util.Map;

final class InstallGuides {
    private static final String ALPHA_RESET = "alpha_151_reset";
    private static final String ALPHA_LOGIN_PENDING = "alpha_151_login_pending";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("yueji_install_guides", Context.MODE_PRIVATE);
    }

    private static String user(Context context) {
        return AccountState.activeUser(context);
    }

    private static String key(String guideKey) {
        // Strips a trailing version such as '_v2', so 'guide_shelf_v2' and 'guide_shelf' share one
        // flag.
        return guideKey.replaceAll("_v[0-9]+$", "");
    }

    private static boolean personalLesson(String guideKey) {
        String base = key(guideKey);
        return base.equals("guide_shelf") || base.equals("guide_work") || base.equals("guide_detail")
                || base.equals("guide_footprint") || base.equals("guide_calendar")
                || base.startsWith("guide_scene_");
    }

    private static void resetPersonalPrompts(Context context) {
        AppStorage.preferences(context, "MainActivity").edit()
                .remove("starter_dismissed").remove("invitation_hint_dismissed").apply();
    }

    /**
     * Runs at most once, only on the alpha build named 1.5.1; ALPHA_RESET is written in the same
     * apply as the other edits.
     */
    static void resetAlpha151(Context context) {
        if (!BuildConfig.APPLICATION_ID.equals("com.elteren.yueji.alpha")
                || !BuildConfig.VERSION_NAME.equals("1.5.1") || prefs(context).getBoolean(ALPHA_RESET, false)) return;
        boolean loggedLegacy = !GuestMode.active(context) && !user(context).isEmpty();
        // prepare runs before the editor is built, so any personal flags it copies in are already
        // in the store for the loop below to remove.
        if (loggedLegacy) prepare(context);
        context.getSharedPreferences("MainActivity_guest", Context.MODE_PRIVATE).edit()
                .remove("guest_tour_asked").remove("guest_quick_guide_v1").apply();
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String guide : prefs(context).getAll().keySet()) if (personalLesson(guide)) editor.remove(guide);
        // Setting scene_split_v1 keeps prepareScenes from re-marking scene guides afterwards; with
        // nobody signed in, the pending flag hands ownership to the next sign-in.
        editor.putBoolean("scene_split_v1", true).putBoolean(ALPHA_LOGIN_PENDING, !loggedLegacy)
                .putBoolean(ALPHA_RESET, true);
        if (loggedLegacy) {
            editor.putString("owner", user(context));
            resetPersonalPrompts(context);
        }
        editor.apply();
    }

    static void prepare(Context context) {
        if (GuestMode.active(context) || user(context).isEmpty()) return;
        // After the alpha reset, the next signed-in user becomes owner and guide flags are copied
        // from TxtReaderActivity only, not from MainActivity.
        if (prefs(context).getBoolean(ALPHA_LOGIN_PENDING, false)) {
            SharedPreferences.Editor editor = prefs(context).edit()
                    .putString("owner", user(context)).putBoolean(ALPHA_LOGIN_PENDING, false);
            for (Map.Entry<String, ?> item : AppStorage.preferences(context, "TxtReaderActivity")
                    .getAll().entrySet()) {
                if (item.getKey().startsWith("guide_") && Boolean.TRUE.equals(item.getValue())) {
                    editor.putBoolean(key(item.getKey()), true);
                }
            }
            resetPersonalPrompts(context);
            editor.apply();
            return;
        }
        // An existing owner means migration already ran; a different user who signs in later never
        // takes over.
        if (prefs(context).contains("owner")) return;
        SharedPreferences.Editor editor = prefs(context).edit().putString("owner", user(context));
        for (String name : new String[]{"MainActivity", "TxtReaderActivity"}) {
            for (Map.Entry<String, ?> item : AppStorage.preferences(context, name).getAll().entrySet()) {
                // Only true flags are copied, under their unversioned key; false or non-boolean
                // entries are skipped.
                if (item.getKey().startsWith("guide_") && Boolean.TRUE.equals(item.getValue())) {
                    editor.putBoolean(key(item.getKey()), true);
                }
            }
        }
        editor.apply();
    }

    static void prepareScenes(Context context) {
        prepare(context);
        SharedPreferences store = prefs(context);
        // Inheritance runs once per store and only for the owner; the marker is set even when no
        // parent guide is finished.
        if (GuestMode.active(context) || user(context).isEmpty()
                || !user(context).equals(store.getString("owner", ""))
                || store.getBoolean("scene_split_v1", false)) return;
        SharedPreferences.Editor editor = store.edit().putBoolean("scene_split_v1", true);
        String[][] inherited = {
                {"guide_shelf", "guide_scene_density", "guide_scene_search", "guide_scene_filter",
                        "guide_scene_bulk", "guide_scene_batch"},
                {"guide_work", "guide_scene_purchase"},
                {"guide_detail", "guide_scene_serial"}
        };
        for (String[] group : inherited) {
            // A finished first entry marks every scene guide listed after it as finished.
            if (!store.getBoolean(group[0], false)) continue;
            for (int i = 1; i < group.length; i++) editor.putBoolean(group[i], true);
        }
        editor.apply();
    }

    static boolean complete(Context context, String guideKey) {
        prepare(context);
        // Returning true hides the guide for guests, signed-out users and non-owners.
        if (GuestMode.active(context) || user(context).isEmpty()
                || !user(context).equals(prefs(context).getString("owner", ""))) return true;
        return prefs(context).getBoolean(key(guideKey), false);
    }

    static void finish(Context context, String guideKey) {
        prepare(context);
        // Writes with no owner check; for non-owners complete returns true either way.
        prefs(context).edit().putBoolean(key(guideKey), true).apply();
    }
}
