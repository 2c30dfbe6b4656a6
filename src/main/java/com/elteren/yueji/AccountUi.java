/*
 * Resolves the active color palette from per-account preferences, derives a fixed set of theme
 * colors from it, and supplies builders for density-scaled drawables, text views, buttons and
 * input fields that use those colors. The constructor does all the color work once: it picks the
 * palette, pushes the accent toward the text color until it reads clearly on both background and
 * surface, and can tint the system bars. Every helper afterwards only reads the final fields and
 * the stored context. selectedPalette can also be called on its own, without building the helper.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountUi {
    /**
     * Used for resources and for creating views; helpers read its display density on each call.
     */
    private final Context context;

    public final int background;
    public final int surface;
    public final int text;
    public final int muted;
    public final int soft;
    public final int border;
    public final int accent;
    public final int danger;

    public AccountUi(Activity activity) {
        this(activity, true);
    }

    public AccountUi(Activity activity, boolean applyStatusBars) {
        context = activity;
        ThemePalette palette = selectedPalette(activity);
        background = palette.background;
        surface = palette.surface;
        text = palette.text;
        muted = palette.muted;
        soft = palette.primarySoft;
        border = palette.border;
        int resolvedAccent = palette.primary;
        // Blends the accent toward the text color at most 12 times and stops as soon as it reaches
        // 4.5:1 contrast, the WCAG minimum for normal text, against both background and surface;
        // the cap ends the loop for a palette that never gets there.
        for (int step = 0; step < 12 && (ThemePalette.contrastRatio(resolvedAccent, background)
                < 4.5D || ThemePalette.contrastRatio(resolvedAccent, surface) < 4.5D); step++) {
            resolvedAccent = ThemePalette.mix(resolvedAccent, text, 0.92F);
        }
        // If twelve blends still fall short against surface, the plain text color becomes the
        // accent.
        if (ThemePalette.contrastRatio(resolvedAccent, surface) < 4.5D) {
            resolvedAccent = text;
        }
        accent = resolvedAccent;
        // More than 7:1 contrast with white means a dark background, which gets the first of the
        // two fixed danger colors; any other background gets the second.
        danger = ThemePalette.contrastRatio(background, Color.WHITE) > 7D ? 0xffffa4a4 : 0xff88434a;
        if (applyStatusBars) {
            activity.getWindow().setStatusBarColor(background);
            activity.getWindow().setNavigationBarColor(background);
            // The light-bar flags ask for dark system icons, so they are set only when the
            // background contrasts strongly with black, i.e. is light; the 0 branch also clears
            // any other visibility flags on the decor view.
            boolean lightBars = ThemePalette.contrastRatio(background, Color.BLACK) > 7D;
            activity.getWindow().getDecorView().setSystemUiVisibility(lightBars
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : 0);
        }
    }

    /**
     * Reads the per-account MainActivity preferences. The chosen id defaults to blue_rose, may be
     * forced to monochrome by the auto-dark schedule, and is passed through
     * ThemePalette.availableId; it then resolves first against stored custom palettes and
     * otherwise against the built-in constants.
     */
    static ThemePalette selectedPalette(Context context) {
        SharedPreferences preferences = AppStorage.preferences(context, "MainActivity");
        String selected = preferences.getString("theme_palette", "blue_rose");
        if (preferences.getBoolean("auto_dark_enabled", false)) {
            Calendar now = Calendar.getInstance();
            // Minutes since midnight; the schedule bounds use the same unit and default to 22:00
            // (1320) and 07:00 (420).
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int start = preferences.getInt("auto_dark_start", 22 * 60);
            int end = preferences.getInt("auto_dark_end", 7 * 60);
            // A start after the end wraps midnight: with the defaults, 23:30 (1410) and 06:00
            // (360) count as night while 12:00 (720) does not. Equal bounds give an empty window,
            // so the palette never switches.
            boolean night = start > end ? minute >= start || minute < end : minute >= start && minute < end;
            if (night) selected = "monochrome";
        }
        selected = ThemePalette.availableId(context, selected);
        String stored = preferences.getString("theme_palettes_v3", "");
        if (!stored.isEmpty()) {
            // Malformed JSON or a non-string color is swallowed, leaving the built-in switch as
            // the fallback.
            try {
                JSONArray array = new JSONArray(stored);
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    // Only the first entry whose id matches is considered; a match with a missing
                    // or wrong-length color list ends the search and falls through to the
                    // built-ins.
                    if (item == null || !selected.equals(item.optString("id"))) continue;
                    JSONArray colors = item.optJSONArray("colors");
                    if (colors != null && colors.length() == 7) {
                        String[] hex = new String[7];
                        for (int color = 0; color < hex.length; color++) hex[color] = colors.getString(color);
                        return ThemePalette.fromHex(hex);
                    }
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        // Any id not listed here, including a custom id without a usable stored entry, gets
        // BLUE_ROSE.
        switch (selected) {
            case "blackberry_cream": return ThemePalette.BLACKBERRY_CREAM;
            case "spring_peach": return ThemePalette.SPRING_PEACH;
            case "peach_sky_blue": return ThemePalette.PEACH_SKY_BLUE;
            case "sea_dusk": return ThemePalette.SEA_DUSK;
            case "city_rain": return ThemePalette.CITY_RAIN;
            case "river_cloud": return ThemePalette.RIVER_CLOUD;
            case "monochrome": return ThemePalette.MONOCHROME;
            default: return ThemePalette.BLUE_ROSE;
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 px.
     */
    public int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius argument is in dp and is scaled here, so callers pass design values such as 12 or
     * 14.
     */
    public GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public GradientDrawable outlined(int color, int radius) {
        GradientDrawable drawable = shape(color, radius);
        // Adds a 1 dp stroke in the border color; field overrides it for the focused state.
        drawable.setStroke(dp(1), border);
        return drawable;
    }

    public void clickable(View view, int color, int radius) {
        // The ripple uses the text color at alpha 0x20 (32 of 255, about 12.5%) over a rounded
        // fill of the given color; with no mask, the ripple is confined by that fill.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf((text & 0x00ffffff) | 0x20000000), shape(color, radius), null));
    }

    /**
     * Size is in sp, because TextView.setTextSize reads a bare number that way; all text starts in
     * the theme text color.
     */
    public TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(text);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * A primary action fills with the accent and picks its text color through
     * ThemePalette.onColor; a secondary one fills with the soft color and uses the accent for its
     * text. Both are at least 50 dp tall.
     */
    public TextView action(String label, boolean primary) {
        TextView view = text(label, 15, true);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(primary ? ThemePalette.onColor(accent, text) : accent);
        clickable(view, primary ? accent : soft, 14);
        view.setMinHeight(dp(50));
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    /**
     * Styles an existing EditText in place rather than creating one.
     */
    public void field(EditText view) {
        view.setTextSize(16);
        view.setTextColor(text);
        view.setHintTextColor(muted);
        view.setSingleLine(true);
        view.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable focused = outlined(surface, 12);
        focused.setStroke(dp(2), accent);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the focused entry must come before
        // the empty catch-all; in the other order the 2 dp accent outline would never show.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{}, outlined(surface, 12));
        view.setBackground(background);
        // Clips content to the rounded background's outline so nothing draws past the corners.
        view.setClipToOutline(true);
    }
}
