/*
 * Maps string keys to drawable resource ids and builds tinted drawables or image views from them.
 * Several keys share one icon, and any unknown key yields 0 from resource, which drawable and view
 * turn into null, so callers must handle a missing icon.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class UiIcons {
    private UiIcons() {
    }

    /**
     * Note that "check" maps to the save icon; only "tick" gives ic_ui_check. Example:
     * "fine_delete" and "trash" both return ic_ui_delete.
     */
    static int resource(String key) {
        return switch (key) {
            case "save", "check", "fine_save" -> R.drawable.ic_ui_save;
            case "tick" -> R.drawable.ic_ui_check;
            case "camera", "fine_camera" -> R.drawable.ic_ui_camera;
            case "image", "fine_gallery" -> R.drawable.ic_ui_gallery;
            case "trash", "fine_delete" -> R.drawable.ic_ui_delete;
            case "list" -> R.drawable.ic_ui_custom_list;
            case "share", "fine_share" -> R.drawable.ic_ui_share;
            case "app_icon" -> R.drawable.ic_ui_app_icon;
            case "onboarding" -> R.drawable.ic_ui_onboarding;
            case "rank_voice" -> R.drawable.ic_ui_favorite_lead_voice;
            case "rank_actor" -> R.drawable.ic_ui_favorite_actor;
            case "rank_author" -> R.drawable.ic_ui_favorite_author;
            case "rank_repeat" -> R.drawable.ic_ui_annual_rewatch;
            case "rank_rating" -> R.drawable.ic_ui_annual_high_score;
            case "feedback" -> R.drawable.ic_ui_feedback;
            case "update" -> R.drawable.ic_ui_update;
            // Category icon keys, and "film" for the built-in type 电影.
            case "book" -> R.drawable.ic_type_book;
            case "film" -> R.drawable.ic_type_film;
            case "tv-series" -> R.drawable.ic_type_tv_series;
            case "headphones" -> R.drawable.ic_type_headphones;
            case "game" -> R.drawable.ic_type_game;
            case "theater" -> R.drawable.ic_type_theater;
            case "web" -> R.drawable.ic_type_web;
            // Android never assigns 0 as a resource id, so it marks an unknown key.
            default -> 0;
        };
    }

    static Drawable drawable(Context context, String key, int colour) {
        int resource = resource(key);
        if (resource == 0) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable drawable = context.getDrawable(resource).mutate();
        drawable.setTint(colour);
        return drawable;
    }

    /**
     * For example, "film" yields an image of ic_type_film tinted with colour, while an unlisted
     * key such as "movie" yields null and no view is created.
     */
    static ImageView view(Context context, String key, int colour) {
        Drawable drawable = drawable(context, key, colour);
        if (drawable == null) {
            return null;
        }
        ImageView image = new ImageView(context);
        image.setImageDrawable(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }
}
