/*
 * Builds the credit fields a work can show when shared (creator, cast, studio, characters),
 * remembers the user's pick per category or type in SharedPreferences, and resolves that pick to a
 * field. The constructor filters candidates, resolve and selectedLabel read the stored choice
 * through selected, and choose shows a bottom dialog whose buttons store a choice with select and
 * then run a callback. Stored choices are "auto", "none" or a field key. With a null context
 * nothing is stored and "auto" is always read.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ShareCredit {
    final List<Field> fields = new ArrayList<>();
    final String category;
    final String preferenceKey;
    final String preferred;
    private final SharedPreferences preferences;

    ShareCredit(Context context, Store.Work work, String category, CategoryFields categoryFields) {
        preferences = context == null ? null : AppStorage.preferences(context, "share_credit");
        this.category = category;
        // Works in the same positive category share one choice; others share by type.
        preferenceKey = work.categoryId > 0 ? "category_" + work.categoryId : "type_" + work.type;
        // Cast is preferred only for three listed types; every other type prefers creator.
        preferred = !work.type.equals("") && !work.type.equals("")
                && !work.type.equals("") ? "creator" : "cast";
        Map<String, String> built = CategoryFields.catalog(work.type);
        // Read first so the field the user already picked stays listed even when empty.
        String current = selected();
        for (String key : new String[]{"creator", "cast", "studio", "characters"}) {
            String value = "creator".equals(key) ? work.creator : "cast".equals(key) ? work.cast
                    : "studio".equals(key) ? work.studio : work.characters;
            // Hidden fields are always skipped; a visible one is dropped only when it is not in
            // the type's catalog, not renamed, empty, and not the current choice.
            if (!categoryFields.visible(key) || !built.containsKey(key) && !categoryFields.renamed(key)
                    && value.isEmpty() && !key.equals(current)) continue;
            fields.add(new Field(key, categoryFields.label(key, built.getOrDefault(key, key.equals("creator") ? "" : "")), value));
        }
    }

    String selected() {
        return preferences == null ? "auto" : preferences.getString(preferenceKey, "auto");
    }

    void select(String key) {
        if (preferences != null) preferences.edit().putString(preferenceKey, key).apply();
    }

    /**
     * Priority: "none"; the stored key if still listed; the non-empty preferred field; the first
     * non-empty creator or cast in list order; otherwise an empty "none" field. A stored key
     * filtered out of fields (say "studio") therefore acts like "auto".
     */
    Field resolve() {
        String choice = selected();
        if (choice.equals("none")) return new Field("none", "", "");
        for (Field field : fields) if (field.key.equals(choice)) return field;
        for (Field field : fields) if (field.key.equals(preferred) && !field.value.isEmpty()) return field;
        for (Field field : fields) {
            if ((field.key.equals("creator") || field.key.equals("cast")) && !field.value.isEmpty()) return field;
        }
        return new Field("none", "", "");
    }

    /**
     * Empty for "none", "auto" or a key no longer listed.
     */
    String selectedLabel() {
        String choice = selected();
        if (choice.equals("none")) return "";
        for (Field field : fields) if (field.key.equals(choice)) return field.label;
        return "";
    }

    Dialog choose(Activity activity, ThemePalette palette, Runnable afterSelection) {
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(20 * density);
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(palette.surface);
        panelBackground.setCornerRadius(16 * density);
        panel.setBackground(panelBackground);
        TextView title = new TextView(activity);
        title.setText("");
        title.setTextSize(18);
        title.setTextColor(palette.text);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        panel.addView(title);
        TextView hint = new TextView(activity);
        hint.setText("" + category + "」之后的作品回顾和足迹分享。");
        hint.setTextSize(12);
        hint.setTextColor(palette.muted);
        hint.setPadding(0, Math.round(8 * density), 0, Math.round(10 * density));
        panel.addView(hint);
        LinearLayout options = new LinearLayout(activity);
        options.setOrientation(LinearLayout.VERTICAL);
        // The list is "auto", the listed fields, then "none", so the stored value always matches
        // one button when it is valid.
        List<Field> choices = new ArrayList<>();
        choices.add(new Field("auto", "", ""));
        choices.addAll(fields);
        choices.add(new Field("none", "", ""));
        for (Field field : choices) {
            RadioButton option = new RadioButton(activity);
            // Field has no equals, so contains matches by reference; the new auto and none entries
            // never get the empty marker.
            option.setText(field.label + (fields.contains(field) && field.value.isEmpty() ? "（当前为空）" : ""));
            option.setTextSize(14);
            option.setTextColor(palette.text);
            option.setButtonTintList(ColorStateList.valueOf(palette.primary));
            option.setChecked(field.key.equals(selected()));
            option.setMinHeight(Math.round(48 * density));
            // The choice is saved before the callback runs, so the callback reads the new value
            // through selected.
            option.setOnClickListener(view -> {
                select(field.key);
                dialog.dismiss();
                afterSelection.run();
            });
            options.addView(option, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the list at the smaller of 380dp and half the screen; with density 2 and
                // 1600px height: min(760, 800) = 760px.
                int maxHeight = Math.min(Math.round(380 * density),
                        activity.getResources().getDisplayMetrics().heightPixels / 2);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(options);
        panel.addView(scroll);
        dialog.setContentView(panel);
        dialog.show();
        // The window is styled after show; -1 and -2 mean full width and wrap-content height.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.setDimAmount(0.22f);
            window.setNavigationBarColor(palette.surface);
            PageTransitions.dialog(window);
        }
        return dialog;
    }

    /**
     * Immutable key, display label and value; equality is by reference.
     */
    static final class Field {
        final String key;
        final String label;
        final String value;

        Field(String key, String label, String value) {
            this.key = key;
            this.label = label;
            this.value = value;
        }
    }
}
