/*
 * Picks a dark or light cold-launch look by measuring the app background's contrast against white,
 * then applies that choice to night mode, theme, window background and system bars. prepare calls
 * setTheme, so it belongs before the activity inflates its content. show then sets a plain view
 * carrying the same launch drawable as content and runs ready once, just before the first frame
 * would draw.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/** Shared cold-launch surface for day and night themes. */
final class StartupScreen {

    /** Dark when the app background contrasts strongly with white. */
    static boolean dark(Activity activity) {
        // Only the background colour is used; a contrast ratio above 7 against white counts as
        // dark.
        int background = new AccountUi(activity, false).background;
        return ThemePalette.contrastRatio(background, Color.WHITE) > 7;
    }

    /** Aligns the application night mode with the resolved theme. */
    static void syncNightMode(Activity activity, boolean dark) {
        // Per-app night mode through UiModeManager exists only from Android 12; earlier versions
        // skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager manager = (UiModeManager)
                    activity.getSystemService(Context.UI_MODE_SERVICE);
            if (manager != null) {
                manager.setApplicationNightMode(dark ? UiModeManager.MODE_NIGHT_YES
                        : UiModeManager.MODE_NIGHT_NO);
            }
        }
    }

    /** Applies the launch theme, window background and system bar colors. */
    static void prepare(Activity activity) {
        boolean dark = dark(activity);
        syncNightMode(activity, dark);
        activity.setTheme(dark ? R.style.YuejiLaunchThemeDark : R.style.YuejiLaunchTheme);
        activity.getWindow().setBackgroundDrawableResource(
                dark ? R.drawable.launch_background_dark : R.drawable.launch_background);
        int barColor = dark ? 0xff101010 : 0xfffafaf8;
        activity.getWindow().setStatusBarColor(barColor);
        activity.getWindow().setNavigationBarColor(barColor);
        // The light flags make bar icons dark on the pale bar colour; 0 clears them for the dark
        // look.
        activity.getWindow().getDecorView().setSystemUiVisibility(dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /** Shows the launch background and runs ready before its first draw. */
    static void show(Activity activity, Runnable ready) {
        View content = new View(activity);
        content.setBackgroundResource(dark(activity) ? R.drawable.launch_background_dark
                : R.drawable.launch_background);
        activity.setContentView(content);
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        // Removing the listener first makes ready run only once; returning false
                        // cancels this frame's draw.
                        content.getViewTreeObserver().removeOnPreDrawListener(this);
                        ready.run();
                        return false;
                    }
                });
    }
}
