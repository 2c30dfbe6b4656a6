/*
 * Builds the tag management page and runs every tag edit from it. open lays out the page, then
 * reload reads tags, counts, aliases, merge suggestions and the hierarchy state on the worker and
 * hands them to fill, which rebuilds all rows. Each edit (add, delete, merge, set parent) goes
 * through change, so the write finishes before the page is read and drawn again. In the merge
 * sheet, one chosen set is shared by every choice's listener and by choose, which redraws marks
 * and summary after each tap.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings → 标签管理: every tag with its work count and aliases, TagMatcher's merge suggestions,
 * adding, deleting and merging tags, and with 二级标签 (tag.hierarchy_level2) a tag's parent. The
 * merge sheet's ChooseTagsToMergeClickListener calls back through MainActivity into choose.
 */
final class TagsPage {
    private final MainActivity activity;
    /**
     * Set by open before the first reload; fill empties it and adds every row again, so each
     * reload replaces the whole page.
     */
    private LinearLayout content;

    /** What the page shows, read together on the worker. */
    private static final class Data {
        List<String> tags;
        Map<String, Integer> counts;
        Map<String, String> aliases, suggestions;
        TagHierarchy hierarchy;
        boolean enabled;
    }

    TagsPage(MainActivity activity) {
        this.activity = activity;
    }

    void open() {
        content = activity.vertical();
        LinearLayout bar = ListsPage.page(activity, "标签管理", content);
        ListsPage.action(activity, bar, "新建标签", () -> ListsPage.ask(activity, "新建标签", "标签名称", "",
                name -> change(() -> activity.store.addTag(name, ""))));
        reload();
    }

    private void reload() {
        Store store = activity.store;
        activity.background(() -> {
            Data data = new Data();
            data.tags = store.tags();
            data.counts = store.tagCounts();
            data.aliases = store.tagAliases();
            // Tags are matched against themselves; each key is a tag to merge from and its value
            // the tag to merge into, as fill reads them.
            data.suggestions = TagMatcher.suggestions(data.tags, data.tags);
            data.enabled = store.tagHierarchyEnabled();
            data.hierarchy = store.tagHierarchy();
            return data;
        }, this::fill);
    }

    private void fill(Data data) {
        AccountUi ui = activity.ui;
        content.removeAllViews();
        LinearLayout level = ListsPage.row(activity, null, "二级标签：" + (data.enabled ? "已开启" : "已关闭"), "让标签按上下级整理");
        level.setOnClickListener(view -> {
            // Turning the hierarchy off is never gated; turning it on needs Membership.gate to
            // return true. data.enabled is the state when the row was drawn, so the preference is
            // set to its opposite.
            if (data.enabled || Membership.gate(activity, "tag.hierarchy_level2")) {
                AppStorage.preferences(activity, "MainActivity").edit()
                        .putBoolean(Store.TAG_HIERARCHY_PREF, !data.enabled).apply();
                reload();
            }
        });
        content.addView(level);
        boolean suggested = false;
        for (Map.Entry<String, String> pair : data.suggestions.entrySet()) {
            String from = pair.getKey(), into = pair.getValue();
            // A tag missing from counts counts as 0. Example: 旧 on 3 works and 新 on 5, each
            // suggested for the other: 旧 → 新 is kept and 新 → 旧 skipped, since 5 > 3; with equal
            // counts the pair whose from sorts later is skipped.
            int fromCount = data.counts.getOrDefault(from, 0), intoCount = data.counts.getOrDefault(into, 0);
            // A pair that suggests both ways shows once: the tag on fewer works goes into the other.
            if (from.equals(data.suggestions.get(into))
                    && (fromCount > intoCount || fromCount == intoCount && from.compareTo(into) > 0)) continue;
            // The header goes in only before the first pair that survives, so it is left out when
            // no pair survives.
            if (!suggested) header("合并建议");
            suggested = true;
            LinearLayout row = ListsPage.row(activity, null, from + " → " + into, "轻点合并");
            row.setOnClickListener(view -> activity.confirm("合并标签", "把「" + from + "」并入「" + into + "」？「" + from + "」会留作别名。",
                    () -> change(() -> activity.store.mergeTag(from, into))));
            content.addView(row);
        }
        header("全部标签");
        if (data.tags.isEmpty()) content.addView(activity.text("还没有标签", 14, ui.muted, false));
        // Inverts the alias → target map into target → alias names, so each tag row can list its
        // own aliases.
        Map<String, List<String>> aliases = new HashMap<>();
        for (Map.Entry<String, String> alias : data.aliases.entrySet())
            aliases.computeIfAbsent(alias.getValue(), target -> new ArrayList<>()).add(alias.getKey());
        for (String tag : data.tags) {
            List<String> names = aliases.getOrDefault(tag, Collections.emptyList());
            LinearLayout row = ListsPage.row(activity, null, data.enabled ? data.hierarchy.label(tag) : tag,
                    data.counts.getOrDefault(tag, 0) + " 部作品" + (names.isEmpty() ? "" : " · 别名：" + String.join("、", names)));
            row.setOnClickListener(view -> {
                // The switch below matches these same strings, so a renamed option must change in
                // both places; anything not matched there falls to merge.
                String[] options = data.enabled ? new String[]{"合并…", "设置上级", "删除"} : new String[]{"合并…", "删除"};
                activity.choose(tag, options, -1, which -> {
                    switch (options[which]) {
                        // Prefilled with the tag's current parent; the typed text goes to
                        // setTagParents for this one tag.
                        case "设置上级" -> ListsPage.ask(activity, "「" + tag + "」的上级", "上级标签（留空为一级）",
                                data.hierarchy.parent(tag), parent -> change(() -> activity.store.setTagParents(Collections.singletonList(tag), parent)));
                        case "删除" -> activity.confirm("删除标签", "从所有作品中删除「" + tag + "」？",
                                () -> change(() -> activity.store.deleteTag(tag)));
                        default -> merge(tag, data.tags);
                    }
                });
            });
            content.addView(row);
        }
    }

    private void header(String title) {
        TextView header = activity.text(title, 15, activity.ui.text, true);
        header.setPadding(0, activity.dp(16), 0, activity.dp(4));
        content.addView(header);
    }

    /** Runs write on the worker, then reads the page again. */
    private void change(Runnable write) {
        // reload is passed as the callback, so the page is read only after the write has run.
        activity.write(write, this::reload);
    }

    /**
     * The merge sheet: tags chosen among all (related ones first) go into target, under the name in
     * its field; the old names stay as aliases.
     */
    private void merge(String target, List<String> tags) {
        AccountUi ui = activity.ui;
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
        column.addView(activity.text("合并标签", 18, ui.text, true));
        EditText nameInput = activity.field(column, "合并后的名称", target);
        TextView summary = activity.text("", 14, ui.muted, false);
        column.addView(summary);
        LinearLayout mergeChoices = activity.vertical();
        // Related candidates come first, then the other tags in page order; target is never
        // offered, and the contains check keeps a related tag from appearing twice.
        List<String> related = TagMatcher.relatedCandidates(target, tags);
        List<String> order = new ArrayList<>(related);
        for (String tag : tags) if (!tag.equals(target) && !order.contains(tag)) order.add(tag);
        for (String tag : order) {
            // Related candidates get the last flag set, as headers do, which sets them apart.
            TextView choice = activity.text(tag, 15, ui.text, related.contains(tag));
            choice.setMinHeight(activity.dp(44));
            choice.setPadding(activity.dp(10), 0, activity.dp(10), 0);
            // Each choice gets its own listener, but all share chosen, so taps anywhere in the
            // list build one selection.
            choice.setOnClickListener(new ChooseTagsToMergeClickListener(activity, chosen, target, summary, nameInput, mergeChoices));
            mergeChoices.addView(choice);
        }
        column.addView(mergeChoices);
        // A null view toggles nothing; this only writes the first summary and clears all marks.
        choose(chosen, target, summary, nameInput, mergeChoices, null);
        // The button's action is made before the sheet exists, so the sheet is put in this array
        // afterwards and read from it when the merge is done.
        Dialog[] sheet = {null};
        column.addView(activity.button("合并", () -> {
            // An empty name merges into target, as the summary above says.
            String typed = nameInput.getText().toString().trim(), into = typed.isEmpty() ? target : typed;
            if (chosen.isEmpty()) {
                activity.toast("请选择要合并的标签");
                return;
            }
            // Renamed, the target is merged too; mergeTags drops a source equal to the new name.
            List<String> sources = new ArrayList<>(chosen);
            // Example: A and B chosen, target T renamed to U, merges A, B and T into U; with the
            // name left as T, T is dropped again by mergeTags.
            sources.add(target);
            activity.write(() -> activity.store.mergeTags(sources, into, true), () -> {
                sheet[0].dismiss();
                reload();
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        sheet[0] = activity.sheet(column);
    }

    /**
     * A tap on a tag of the merge sheet (view; null only redraws) adds it to chosen or takes
     * it out; the chosen tags are marked and summed up in summary.
     */
    void choose(Set<String> chosen, String target, TextView summary, TextView nameInput, LinearLayout mergeChoices, View view) {
        AccountUi ui = activity.ui;
        if (view != null) {
            String tag = ((TextView) view).getText().toString();
            // remove returns false when the tag was not chosen, so one tap adds it and the next
            // takes it out; LinkedHashSet keeps tap order for the summary.
            if (!chosen.remove(tag)) chosen.add(tag);
        }
        // Marks are found by each choice's text, so every child of mergeChoices must be a TextView
        // holding only its tag name.
        for (int at = 0; at < mergeChoices.getChildCount(); at++) {
            TextView choice = (TextView) mergeChoices.getChildAt(at);
            boolean on = chosen.contains(choice.getText().toString());
            choice.setTextColor(on ? ui.accent : ui.text);
            choice.setBackground(on ? ui.shape(ui.soft, 10) : null);
        }
        // The summary uses the field's text at the time of the tap, with target standing in for an
        // empty field, as the merge button does.
        String into = nameInput.getText().toString().trim();
        into = "「" + (into.isEmpty() ? target : into) + "」";
        summary.setText(chosen.isEmpty() ? "轻点下面的标签，把它们并入" + into : String.join("、", chosen) + " 并入" + into);
    }
}
