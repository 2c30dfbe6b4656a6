/*
 * Builds the settings page that lists custom work categories, and the bottom-sheet editor for a
 * single category. open draws the page and its new-category action, then reload fetches
 * categories, work counts and add permission through activity.background and redraws the list;
 * tapping a row calls edit. The editor keeps its state in one-element arrays and a CategoryFields
 * object that it shares with the click-listener classes, and those listeners call back into row,
 * field and save. row depends on edit having set fieldRows, which redraws the field rows after a
 * rule change.
 */
package com.elteren.yueji;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Settings → 作品类别: the custom categories with their work counts, the editor of a category's
 * name, rule (CategoryRules), icon and data fields (CategoryFields), and a Free user's one-time
 * choice of the two categories that keep taking new works. The first-commit helpers call back
 * through MainActivity's *Action members into the methods here.
 */
final class CategoriesPage {
    /**
     * Parallel to ICON_LABELS by index: row and the icon line in edit translate between the two
     * arrays by position, so both must keep the same length and order.
     */
    private static final String[] ICONS = {"book", "tv-series", "headphones", "game", "theater", "web", "person"};
    private static final String[] ICON_LABELS = {"书本", "电视", "耳机", "游戏", "剧场", "网页", "人物"};
    private final MainActivity activity;
    /**
     * Set by open and filled by reload, so reload assumes open has already run.
     */
    private LinearLayout content;
    /** Draws the open editor's field rows again for its rule. */
    private Runnable fieldRows;

    CategoriesPage(MainActivity activity) {
        this.activity = activity;
    }

    void open() {
        content = activity.vertical();
        LinearLayout bar = ListsPage.page(activity, "作品类别", content);
        // A Free user past work.types_custom's capacity meets its prompt before the editor; saveCategory checks again.
        ListsPage.action(activity, bar, "新建类别", () -> activity.background(() -> activity.store.capacityCount("work.types_custom"), count -> {
            if (!Membership.capacity(activity, "work.types_custom", count, 1)) return;
            // The recommended names plus a final "其他". With three recommendations, picks 0–2
            // prefill the name, rule and icon, and pick 3 opens a blank category.
            String[] options = Arrays.copyOf(CategoryRules.RECOMMENDATIONS, CategoryRules.RECOMMENDATIONS.length + 1);
            options[options.length - 1] = "其他";
            activity.choose("新建类别", options, -1, which -> {
                Store.Category item = new Store.Category();
                if (which < CategoryRules.RECOMMENDATIONS.length) {
                    item.name = options[which];
                    item.baseType = CategoryRules.recommendedRule(item.name);
                    item.icon = CategoryRules.recommendedIcon(item.name);
                }
                edit(item);
            });
        }));
        reload();
    }

    private void reload() {
        Store store = activity.store;
        activity.background(() -> {
            Map<Store.Category, String> rows = new LinkedHashMap<>();
            for (Store.Category item : store.categories())
                rows.put(item, CategoryRules.ruleLabel(item.baseType) + " · " + store.categoryWorkCount(item.id) + " 部作品"
                        + (store.canAddToCategory(item.id) ? "" : " · 暂不能新增作品"));
            return rows;
        }, rows -> {
            content.removeAllViews();
            // The empty message only shows when no rows exist, and then the fix button cannot
            // appear, because blocked stays false.
            if (rows.isEmpty()) content.addView(activity.text("还没有自定义类别", 14, activity.ui.muted, false));
            boolean blocked = false;
            for (Map.Entry<Store.Category, String> row : rows.entrySet()) {
                Store.Category item = row.getKey();
                blocked |= row.getValue().endsWith("暂不能新增作品");
                LinearLayout line = ListsPage.row(activity, item.icon, item.name, row.getValue());
                line.setOnClickListener(view -> edit(item));
                content.addView(line);
            }
            // Passes every listed category to fix, not only the blocked ones, so the user picks
            // from the full list.
            if (blocked) content.addView(activity.button("选择两类继续新增作品", () -> fix(new ArrayList<>(rows.keySet()))),
                    new LinearLayout.LayoutParams(-1, -2));
        });
    }

    /** Store.chooseEditableCategories: the two categories a Free user keeps adding works to, chosen once. */
    private void fix(List<Store.Category> categories) {
        String[] names = new String[categories.size()];
        boolean[] checked = new boolean[names.length];
        for (int at = 0; at < names.length; at++) names[at] = categories.get(at).name;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("选择两类（选定后不能更换）")
                .setMultiChoiceItems(names, checked, (shown, which, on) -> checked[which] = on)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (shown, which) -> {
                    Set<String> ids = new LinkedHashSet<>();
                    // Ids are collected as strings in list order. reload runs after the write so
                    // the row suffixes and the button reflect the new choice.
                    for (int at = 0; at < names.length; at++) if (checked[at]) ids.add(String.valueOf(categories.get(at).id));
                    activity.write(() -> activity.store.chooseEditableCategories(ids), this::reload);
                }).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
    }

    /**
     * The editor of listed (id 0: a new one): name, rule, icon, fields and sources, with save and
     * delete. A stored category is edited as the store holds it, so a rule picked in an editor
     * closed without saving doesn't stay.
     */
    private void edit(Store.Category listed) {
        AccountUi ui = activity.ui;
        List<String> others = new ArrayList<>();
        activity.background(() -> {
            // Defaults to listed, so a category the store doesn't hold yet is edited as given.
            // Names of all other categories go into others for the duplicate-name check in save.
            Store.Category stored = listed;
            for (Store.Category each : activity.store.categories()) {
                if (each.id != listed.id) others.add(each.name);
                else stored = each;
            }
            return stored;
        }, item -> {
            LinearLayout column = activity.vertical();
            column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
            column.addView(activity.text(item.id == 0 ? "新建类别" : "编辑类别", 18, ui.text, true));
            EditText nameInput = activity.field(column, "类别名称", item.name);
            // One-element arrays let lambdas and listener objects share values assigned later:
            // editor is filled only after the buttons are built, and icon is replaced by row.
            Dialog[] editor = {null};
            String[] icon = {item.icon};
            CategoryFields fields = new CategoryFields(item.fields);
            List<String> sourceNames = new ArrayList<>();
            try {
                JSONArray sources = new JSONArray(item.sources);
                for (int at = 0; at < sources.length(); at++) sourceNames.add(sources.getString(at));
            } catch (JSONException unreadable) {
                // Unreadable sources show as none; saving leaves them as they are.
            }
            TextView[] sourceSummary = {activity.text("", 13, ui.muted, false)};
            TextView ruleRow = activity.text("", 15, ui.text, false);
            TextView iconRow = activity.text("", 15, ui.text, false);
            LinkedHashSet<String> otherNames = new LinkedHashSet<>(others);
            for (TextView row : new TextView[]{ruleRow, iconRow}) {
                row.setMinHeight(activity.dp(48));
                // Each row gets its own listener with the same arguments; row tells the two apart
                // by comparing the tapped view with ruleRow. The title uses the name as opened,
                // not what is typed later.
                row.setOnClickListener(new EditCategoryClickListener(activity, editor, icon, item.name, ruleRow, iconRow,
                        fields, item, otherNames, sourceNames, sourceSummary));
                column.addView(row);
            }
            ruleRow.setText("规则：" + CategoryRules.ruleLabel(item.baseType));
            // An icon not in ICONS gives indexOf -1, which Math.max turns into 0, so an unknown
            // icon shows as "书本".
            iconRow.setText("图标：" + ICON_LABELS[Math.max(0, Arrays.asList(ICONS).indexOf(item.icon))]);
            TextView header = activity.text("资料字段", 15, ui.text, true);
            header.setPadding(0, activity.dp(8), 0, 0);
            column.addView(header);
            column.addView(activity.text("轻点名称改名，轻点右侧显示或隐藏", 12, ui.muted, false));
            LinearLayout rows = activity.vertical();
            column.addView(rows);
            // Rebuilds the rows from the catalog of the current item.baseType; labels and
            // visibility stay in fields keyed by field key, so they carry over when a rule change
            // brings the same key back.
            fieldRows = () -> {
                rows.removeAllViews();
                for (Map.Entry<String, String> field : CategoryFields.catalog(CategoryRules.workType(item.baseType)).entrySet()) {
                    LinearLayout line = new LinearLayout(activity);
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    TextView label = activity.text(fields.label(field.getKey(), field.getValue()), 15, ui.text, false);
                    TextView shown = activity.text(fields.visible(field.getKey()) ? "显示" : "隐藏", 14, ui.accent, true);
                    for (TextView view : new TextView[]{label, shown})
                        view.setOnClickListener(new EditCategoryFieldsClickListener(activity, fields, field.getKey(), field.getValue(), shown));
                    line.addView(label, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
                    line.addView(shown);
                    rows.addView(line);
                }
            };
            fieldRows.run();
            // Source names are joined with "、", and the unit-separator character inside a name is
            // shown as "·".
            sourceSummary[0].setText(sourceNames.isEmpty() ? "" : "资料来源：" + String.join("、", sourceNames).replace('\u001f', '·'));
            column.addView(sourceSummary[0]);
            LinearLayout buttons = new LinearLayout(activity);
            buttons.setPadding(0, activity.dp(12), 0, 0);
            // Only a stored category (nonzero id) can be deleted. After the write, the sheet is
            // dismissed and then the list is reloaded.
            if (item.id != 0) buttons.addView(activity.button("删除", () -> activity.confirm("删除类别",
                    "删除「" + item.name + "」？其中的作品会归为未分类。", () -> activity.write(
                    () -> activity.store.deleteCategory(item.id), () -> {
                        editor[0].dismiss();
                        reload();
                    }))), new LinearLayout.LayoutParams(0, -2, 1));
            // Ignores the saved category it receives and just redraws the list.
            Consumer<Store.Category> onSaved = saved -> reload();
            buttons.addView(activity.button("保存", new EditCategoryRunnable(activity, nameInput, icon, item,
                    new String[]{item.name}, fields, otherNames, editor, onSaved)), new LinearLayout.LayoutParams(0, -2, 1));
            column.addView(buttons);
            // Assigned only here; the delete and save callbacks read editor[0] later, once the
            // sheet is showing.
            editor[0] = activity.sheet(column);
            // The guide hint is tied to the header and stays relevant only while this sheet is
            // showing.
            activity.guides.hint("guide_scene_category", header, activity.palette, editor[0]::isShowing);
        });
    }

    /** A tap on the editor's rule row or icon row: picks the rule (and redraws the fields) or the icon. */
    void row(String category, TextView ruleRow, TextView iconRow, String[] icon, Store.Category item, View view) {
        // Empty name gives an untitled prefix, e.g. name "漫画" gives "「漫画」的规则".
        String title = category.isEmpty() ? "" : "「" + category + "」的";
        if (view == ruleRow) {
            String[] labels = new String[CategoryRules.RULES.length];
            for (int at = 0; at < labels.length; at++) labels[at] = CategoryRules.ruleLabel(CategoryRules.RULES[at]);
            // Preselects the current rule's index, which is -1 if baseType is not in RULES.
            activity.choose(title + "规则", labels, Arrays.asList(CategoryRules.RULES).indexOf(item.baseType), which -> {
                // Changes the editor's item in place; the store sees it only when save writes the
                // item.
                item.baseType = CategoryRules.RULES[which];
                ruleRow.setText("规则：" + labels[which]);
                fieldRows.run();
            });
        } else activity.choose(title + "图标", ICON_LABELS, Arrays.asList(ICONS).indexOf(icon[0]), which -> {
            icon[0] = ICONS[which];
            iconRow.setText("图标：" + ICON_LABELS[which]);
        });
    }

    /** Saves the editor's category; a new one past work.types_custom's capacity meets its prompt. */
    void save(EditText nameInput, String[] icon, Store.Category item, String[] originalName, CategoryFields fields, Set<?> otherNames, Dialog[] editor, Consumer onSaved) {
        // The name is trimmed first, so a blank or all-space name is refused.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            activity.toast("请输入类别名称");
            return;
        }
        // Keeping the name the editor opened with passes; any other exact match among the other
        // categories' names is refused.
        if (!name.equals(originalName[0]) && otherNames.contains(name)) {
            activity.toast("已有同名类别");
            return;
        }
        // Name, icon and fields are copied into item only after both checks pass; baseType was
        // already set by row.
        item.name = name;
        item.icon = icon[0];
        item.fields = fields.json();
        // onSaved receives the edited item rather than the id that saveCategory returns.
        activity.background(() -> activity.store.saveCategory(item), id -> {
            editor[0].dismiss();
            onSaved.accept(item);
        });
    }

    /** A tap on a field's name renames it, on its 显示/隐藏 shows or hides it. */
    void field(CategoryFields fields, String key, String builtIn, TextView actionView, View view) {
        // The gate covers both actions, renaming and showing or hiding.
        if (!Membership.gate(activity, "work.custom_field_visibility")) return;
        if (view == actionView) {
            // Flips visibility and keeps the field's current custom label; the empty fallback
            // leaves an unrenamed field without a custom name.
            fields.set(key, !fields.visible(key), fields.label(key, ""));
            actionView.setText(fields.visible(key) ? "显示" : "隐藏");
        } else ListsPage.ask(activity, "字段名称", builtIn, fields.label(key, builtIn), name -> {
            // The built-in name, or none, takes the field back to its built-in label.
            fields.set(key, fields.visible(key), name.equals(builtIn) ? "" : name);
            ((TextView) view).setText(fields.label(key, builtIn));
        });
    }
}
