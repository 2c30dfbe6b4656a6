/*
 * Builds the 外观 settings page and the custom-theme editor, storing every choice in the account's
 * "MainActivity" preferences and calling activity.restyle() after each change. open() lays out
 * rows whose actions pick a palette, switch auto dark and set its time window, download fonts or
 * change the launcher icon. The editor keeps the colours being edited in the draft field. editor()
 * seeds draft from the active palette, and fill() draws one row per colour slot plus save and
 * delete buttons. edit() handles the flag of a tapped button: it either changes one slot and
 * redraws, or saves or deletes the named theme in the JSON array under "theme_palettes_v3".
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings → 外观: the app palette, custom palettes and their editor, auto dark, the two
 * downloadable fonts and the launcher icon. The palette keys are the "MainActivity" preferences
 * that AccountUi.selectedPalette reads; every change draws the shell again.
 */
final class AppearancePage {
    /** The built-in palettes of AccountUi.selectedPalette, and their names. */
    private static final String[] IDS = {"blue_rose", "sea_dusk", "peach_sky_blue", "spring_peach",
            "blackberry_cream", "river_cloud", "city_rain", "monochrome"};
    private static final String[] NAMES = {"蓝调玫瑰", "海岸暮色", "蜜桃天蓝", "春日蜜桃",
            "黑莓奶油", "河畔云影", "城市雨天", "黑白"};
    /** The colours in ThemePalette.fromHex order; the editor's flags 0 to 6 pick one. */
    private static final String[] SLOTS = {"主色", "辅助色", "点缀色", "氛围色", "文字", "背景", "卡片"};
    /**
     * SAVE and DELETE come right after the seven slot indices 0 to 6, so one flag number passed to
     * edit() can name either a colour slot (any value below SLOTS.length) or one of the two
     * actions.
     */
    private static final int SAVE = 7;
    private static final int DELETE = 8;
    private final MainActivity activity;
    /** The colours being edited, #RRGGBB. */
    private String[] draft;

    AppearancePage(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The row texts and the dark flag are read once, when the page is built; the toggle writes the
     * negation of that snapshot, not a fresh read.
     */
    void open() {
        SharedPreferences prefs = prefs();
        LinearLayout page = activity.page("外观");
        // availableId gets the stored id, or DEFAULT_ID when none is stored, and name() turns its
        // result into the label; an id that is neither built-in nor custom shows the first
        // built-in name.
        BackupPage.row(activity, page, "App 主题：" + name(ThemePalette.availableId(activity,
                prefs.getString("theme_palette", ThemePalette.DEFAULT_ID))),
                "各页面使用所选配色", this::choosePalette);
        // Both gates must pass, checked in order; when the first refuses, the second is never
        // asked.
        BackupPage.row(activity, page, "自定义主题", "调整七种颜色，保存为自己的主题", () -> {
            if (Membership.gate(activity, "appearance.custom_themes")
                    && Membership.gate(activity, "appearance.theme_editor")) editor();
        });
        boolean dark = prefs.getBoolean("auto_dark_enabled", false);
        // Times are minutes since midnight: the default 22 * 60 = 1320 shows as 22:00, and 7 * 60
        // = 420 shows as 07:00.
        int start = prefs.getInt("auto_dark_start", 22 * 60);
        int end = prefs.getInt("auto_dark_end", 7 * 60);
        BackupPage.row(activity, page, "自动深色：" + (dark ? "开启" : "关闭"), "时段内使用黑白主题", () -> {
            prefs.edit().putBoolean("auto_dark_enabled", !dark).apply();
            activity.restyle();
        });
        BackupPage.row(activity, page, "深色时段：" + clock(start) + "–" + clock(end), "开始晚于结束时到次日结束",
                () -> time(start, from -> time(end, to -> {
                    prefs.edit().putInt("auto_dark_start", from).putInt("auto_dark_end", to).apply();
                    activity.restyle();
                })));
        // One row per downloadable font; ensure reports through ready whether the font can now be
        // used, and the toast says which case happened.
        for (String font : new String[]{AppFonts.WENKAI, AppFonts.SONGTI})
            BackupPage.row(activity, page, AppFonts.name(font), AppFonts.downloadLabel(activity, font),
                    () -> AppFonts.ensure(activity, font, ready -> activity.toast(ready
                            ? AppFonts.name(font) + "已可离线使用" : "继续使用系统字体")));
        int icon = LauncherIcons.selected(activity);
        // A one-element array lets the lambda reach the label, which row() returns only after the
        // lambda has been built.
        TextView[] iconLabel = new TextView[1];
        iconLabel[0] = BackupPage.row(activity, page, "桌面图标：" + LauncherIcons.NAMES[icon], "桌面上的阅记图标",
                () -> activity.choose("桌面图标", LauncherIcons.NAMES, LauncherIcons.selected(activity),
                        which -> activity.background(() -> {
                            // select runs in the background task, and the chosen name is passed to
                            // the callback that updates the label.
                            LauncherIcons.select(activity, which);
                            return LauncherIcons.NAMES[which];
                        }, chosen -> iconLabel[0].setText("桌面图标：" + chosen))));
        activity.push(BackupPage.scroll(page));
    }

    /** A button of the theme editor (editThemeAction): a colour slot, save or delete. */
    void edit(EditText nameInput, Runnable rebuild, String[] note, int flag, View view) {
        // Flags below SLOTS.length open a sheet for that one colour; the rest of the method
        // handles save and delete.
        if (flag < SLOTS.length) {
            LinearLayout form = activity.vertical();
            form.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
            EditText hex = activity.field(form, SLOTS[flag], draft[flag]);
            Dialog[] sheet = new Dialog[1];
            form.addView(activity.button("确定", () -> {
                // The input is trimmed and upper-cased with Locale.ROOT, so " #a1b2c3" is stored
                // as "#A1B2C3"; anything other than # followed by exactly six hex digits is
                // refused and the sheet stays open.
                String value = hex.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!value.matches("#[0-9A-F]{6}")) {
                    activity.toast("请输入 #RRGGBB 格式的颜色");
                    return;
                }
                draft[flag] = value;
                // sheet[0] is assigned only after the form and this button exist, and the button
                // cannot be tapped before the sheet is shown.
                sheet[0].dismiss();
                rebuild.run();
            }));
            sheet[0] = activity.sheet(form);
            return;
        }
        // The theme id is the typed name with a "custom_" prefix; a blank name gives exactly
        // "custom_", which the next checks refuse.
        String id = "custom_" + nameInput.getText().toString().trim();
        JSONArray stored = stored();
        // Searches backwards for an entry with this id; entries that are not objects compare
        // against null and never match, and index ends at -1 when nothing matches.
        int index = stored.length() - 1;
        while (index >= 0 && !id.equals(stored.optJSONObject(index) == null ? null
                : stored.optJSONObject(index).optString("id"))) index--;
        ThemePalette palette = ThemePalette.fromHex(draft);
        if (id.equals("custom_")) note[0] = "请先填写主题名称";
        else if (flag == DELETE && index < 0) note[0] = "没有这个名称的主题";
        else if (flag == SAVE && (ThemePalette.contrastRatio(palette.text, palette.background) < 4.5
                || ThemePalette.contrastRatio(palette.text, palette.surface) < 4.5))
            note[0] = "文字与背景、卡片的对比度需达到 4.5:1";
        else {
            // Only a save that adds a new entry is checked against capacity, using the current
            // count; overwriting or deleting is not. When capacity refuses, the method returns
            // without redrawing.
            if (flag == SAVE && index < 0
                    && !Membership.capacity(activity, "appearance.custom_themes", stored.length(), 1)) return;
            // The old entry is removed first, so a save replaces it by appending the new one at
            // the end, and a delete simply drops it.
            if (index >= 0) stored.remove(index);
            SharedPreferences.Editor editor = prefs().edit();
            if (flag == SAVE) {
                stored.put(new JSONObject(Map.of("id", id, "colors", new JSONArray(Arrays.asList(draft)))));
                editor.putString("theme_palette", id);
            } else if (id.equals(prefs().getString("theme_palette", ""))) {
                editor.remove("theme_palette");
            }
            editor.putString("theme_palettes_v3", stored.toString()).apply();
            activity.restyle();
            return;
        }
        // Every refused case lands here, and the redraw shows the message stored in note[0] above
        // the colours.
        rebuild.run();
    }

    private void choosePalette() {
        SharedPreferences prefs = prefs();
        // Built-in palettes come first, then stored entries whose id starts with "custom_", in
        // stored order; ids and names are kept index-aligned so that which maps straight to an id.
        List<String> ids = new ArrayList<>(Arrays.asList(IDS));
        List<String> names = new ArrayList<>(Arrays.asList(NAMES));
        JSONArray stored = stored();
        for (int index = 0; index < stored.length(); index++) {
            String id = stored.optJSONObject(index) == null ? "" : stored.optJSONObject(index).optString("id");
            if (!id.startsWith("custom_")) continue;
            ids.add(id);
            names.add(name(id));
        }
        activity.choose("App 主题", names.toArray(new String[0]),
                ids.indexOf(prefs.getString("theme_palette", ThemePalette.DEFAULT_ID)), which -> {
                    String id = ids.get(which);
                    // Choosing a custom theme passes the gate again; if the gate refuses, nothing
                    // is written.
                    if (id.startsWith("custom_") && !Membership.gate(activity, "appearance.custom_themes")) return;
                    prefs.edit().putString("theme_palette", id).apply();
                    activity.restyle();
                });
    }

    /** The editor page, past its gates: a name, the seven colours and save or delete. */
    void editor() {
        // draft is replaced every time the editor opens, starting from the active palette's
        // colours; edits outlive the page only through a save.
        draft = activity.palette.sourceHex();
        String selected = prefs().getString("theme_palette", "");
        LinearLayout page = activity.page("自定义主题");
        // For a selected custom theme the name field starts with its name, so saving without
        // renaming overwrites it; for a built-in theme the field is empty.
        EditText name = activity.field(page, "主题名称", selected.startsWith("custom_") ? name(selected) : "");
        // note is a one-element array shared with edit(), so a message set there survives the
        // redraw.
        String[] note = {"点按颜色修改；文字与背景、卡片的对比度需达到 4.5:1"};
        LinearLayout body = activity.vertical();
        page.addView(body);
        fill(body, name, note);
        activity.push(BackupPage.scroll(page));
    }

    private void fill(LinearLayout body, EditText name, String[] note) {
        // Everything is rebuilt from draft; rebuild calls fill again with the same body, name and
        // note.
        body.removeAllViews();
        Runnable rebuild = () -> fill(body, name, note);
        body.addView(activity.text(note[0], 13, activity.ui.muted, false));
        int[] colors = ThemePalette.fromHex(draft).sourceColors();
        for (int slot = 0; slot < SLOTS.length; slot++) {
            LinearLayout row = new LinearLayout(activity);
            row.setPadding(0, activity.dp(8), 0, activity.dp(8));
            View swatch = new View(activity);
            swatch.setBackground(activity.ui.outlined(colors[slot], 8));
            row.addView(swatch, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32)));
            TextView label = activity.text(SLOTS[slot] + "  " + draft[slot], 15, activity.ui.text, false);
            label.setPadding(activity.dp(12), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(-1, activity.dp(32)));
            row.setOnClickListener(new EditThemeClickListener(activity, name, rebuild, note, slot));
            body.addView(row);
        }
        TextView save = activity.ui.action("保存并使用", true);
        save.setOnClickListener(new EditThemeClickListener(activity, name, rebuild, note, SAVE));
        body.addView(save);
        TextView delete = activity.ui.action("删除这个主题", false);
        delete.setOnClickListener(new EditThemeClickListener(activity, name, rebuild, note, DELETE));
        body.addView(delete);
    }

    /** The palette's name: a built-in's, or a custom one's without its prefix. */
    private static String name(String id) {
        int index = Arrays.asList(IDS).indexOf(id);
        // "custom_Night" gives "Night", because substring(7) drops the seven-character prefix; any
        // other unknown id falls back to NAMES[0].
        return index >= 0 ? NAMES[index] : id.startsWith("custom_") ? id.substring(7) : NAMES[0];
    }

    private JSONArray stored() {
        try {
            // A missing key reads as "[]", and unparsable JSON yields an empty array, so the next
            // save writes a list holding only that theme.
            return new JSONArray(prefs().getString("theme_palettes_v3", "[]"));
        } catch (Exception unreadable) {
            return new JSONArray();
        }
    }

    private void time(int minutes, IntConsumer picked) {
        // 1320 opens the picker at 22:00 in 24-hour mode; the chosen time goes back as hour * 60 +
        // minute.
        new TimePickerDialog(activity, (view, hour, minute) -> picked.accept(hour * 60 + minute),
                minutes / 60, minutes % 60, true).show();
    }

    private static String clock(int minutes) {
        // 420 gives "07:00"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private SharedPreferences prefs() {
        return AppStorage.preferences(activity, "MainActivity");
    }
}
