/*
 * Builds and runs a full-screen editor for one work. The constructor loads the categories through
 * activity.background, and build() then assembles the bar, the cover header, the link buttons, the
 * book pickers, the keyed inputs, two collapsible sections and, for a new work, a first-footprint
 * form. The inputs are gathered into one ImportFields, which link recognition, text import and
 * catalog search fill, and which the save listener reads together with the tag set and the chosen
 * cover. apply() re-runs on every type change to show, hide and relabel the keyed boxes. Cover
 * files saved during the session are tracked in picked, so discard() can delete those no work uses
 * once the dialog closes.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.entitlement.QuotaOperation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The full work editor: a full-screen dialog for a new work or an existing one, built from the
 * first-commit EditWork* helpers. MainActivity's editWork* actions hand their steps back here.
 */
final class WorkEditor {
    /** Book kinds, and the genres of each, as TextImport's prompt names them. */
    private static final String[] KINDS = {"网络小说", "出版读物"};
    /**
     * Genre options for any kind value other than KINDS[1], since build checks only for KINDS[1].
     */
    private static final String[] WEB_GENRES = {"言情", "耽美", "无cp", "其他"};
    /**
     * Genre options shown only while the kind picker's value equals KINDS[1].
     */
    private static final String[] PRINT_GENRES = {"文学艺术", "个人成长", "哲学社科", "历史", "科普", "其他"};
    /**
     * Quota key for autofill: every run begins a QuotaOperation under it and then either marks it
     * succeeded or cancels it.
     */
    private static final String SERIES = "work.series_autofill";
    private final MainActivity activity;
    /**
     * Never null, because the constructor substitutes a blank Store.Work; an id of 0 is what marks
     * the editor as creating a new work throughout build and save.
     */
    private final Store.Work work;
    /** The boxes of the fields CategoryFields may hide or rename, by its keys. */
    private final Map<String, LinearLayout> boxes = new LinkedHashMap<>();
    /**
     * One view of the form shared with catalog search, text import and link fetch, so their fill
     * calls land in these inputs; cover[0] holds the chosen cover name, with "" meaning no cover.
     */
    private final MainActivity.ImportFields fields = new MainActivity.ImportFields();
    /**
     * The work's tags in insertion order without duplicates; renderTags draws them and the save
     * listener receives this same set.
     */
    private final Set<String> tags = new LinkedHashSet<>();
    /** Covers saved while the editor is open; the unused ones are deleted when it closes. */
    private final Set<String> picked = new LinkedHashSet<>();
    /**
     * Created in build, so it is null until the categories have loaded; the cover runnable and the
     * save listener are handed it there.
     */
    private Dialog dialog;
    private MainActivity.TypePicker types;
    private MainActivity.GenrePicker kind;
    private LinearLayout bookBox;
    private ImageView preview;
    private TextView letter;
    /**
     * Re-run by tile clicks and by chosen(), which redraws the strip after the chosen cover
     * changes.
     */
    private Runnable coverStep;
    private Chips tagChips;
    /**
     * Kept as fields because autofill writes to them after its background lookup.
     */
    private EditText seriesUrl, seriesTotal;
    /**
     * Kept as fields so apply() can hide them by type and section() can anchor the purchase guide
     * on purchased.
     */
    private MainActivity.PurchaseMonthControl purchased, serializing, stopped;
    /**
     * Set only for a new work; it stays null otherwise, which the type-change path and the end of
     * build test before running its changed callback.
     */
    private MainActivity.FirstFootprintForm first;

    /**
     * Nothing is shown until the categories arrive, because build runs with the list from
     * activity.store.categories; every other method relies on fields that build sets.
     */
    WorkEditor(MainActivity activity, Store.Work work) {
        this.activity = activity;
        this.work = work == null ? new Store.Work() : work;
        activity.background(activity.store::categories, this::build);
    }

    /**
     * Trimmed text, so an input holding only spaces reads as empty to every caller.
     */
    static String value(EditText input) {
        return input.getText().toString().trim();
    }

    static TextView chip(MainActivity activity, String label) {
        TextView chip = new TextView(activity);
        style(activity, chip);
        chip.setText(label);
        return chip;
    }

    /** Chip padding and spacing for a TextView that mark() colours. */
    static void style(MainActivity activity, TextView view) {
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER);
        view.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        // Width wraps the label and height is fixed at 36dp; the margins leave 8dp after each chip
        // and 4dp above and below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(36));
        params.setMargins(0, activity.dp(4), activity.dp(8), activity.dp(4));
        view.setLayoutParams(params);
        mark(activity, view, false);
    }

    /**
     * On chips get the accent fill and white text, off chips an outlined surface with the theme's
     * text colour; both use the same corner radius of 18.
     */
    static void mark(MainActivity activity, TextView chip, boolean on) {
        AccountUi ui = activity.ui;
        chip.setBackground(on ? ui.shape(ui.accent, 18) : ui.outlined(ui.surface, 18));
        chip.setTextColor(on ? Color.WHITE : ui.text);
    }

    /** A sideways-scrolling row of chips; the base of the editor's pickers. */
    static class Chips extends HorizontalScrollView {
        final MainActivity activity;
        final LinearLayout row;
        /** Runs after the user picks a chip. */
        Runnable changed;

        Chips(MainActivity activity) {
            super(activity);
            this.activity = activity;
            setHorizontalScrollBarEnabled(false);
            // All chips go into this single row, which is the scroll view's only child.
            row = new LinearLayout(activity);
            addView(row);
        }

        TextView chip(String label, Runnable pick) {
            TextView chip = WorkEditor.chip(activity, label);
            // The chip's own action runs first, so changed sees the state that action left.
            chip.setOnClickListener(view -> {
                pick.run();
                if (changed != null) changed.run();
            });
            row.addView(chip);
            return chip;
        }

        /** Marks the chip labelled label as the picked one (also selected) and the others as not. */
        void select(String label) {
            // Matching is on the exact displayed text; a label absent from the row leaves every
            // chip unmarked.
            for (int index = 0; index < row.getChildCount(); index++) {
                TextView chip = (TextView) row.getChildAt(index);
                chip.setSelected(chip.getText().toString().equals(label));
                mark(activity, chip, chip.isSelected());
            }
        }
    }

    /**
     * Order matters here: the keyed boxes must exist before apply(), the ImportFields inputs must
     * be assigned before the fetch runnable and the save listener are built, and the section
     * toggles get their listeners before their initial setChecked.
     */
    private void build(List<Store.Category> categories) {
        AccountUi ui = activity.ui;
        // A light Material theme with no action bar; the custom bar built below serves as the
        // title row.
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = activity.vertical();
        root.setBackgroundColor(ui.background);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        TextView cancel = barButton(bar, "取消", ui.muted);
        // Dismissing also fires the dismiss listener set near the end of build, so cancelling
        // deletes any unused covers picked here.
        cancel.setOnClickListener(view -> dialog.dismiss());
        // The heading reads 新增作品 for id 0 and 编辑作品 otherwise.
        TextView heading = activity.text(work.id == 0 ? "新增作品" : "编辑作品", 17, ui.text, true);
        heading.setGravity(Gravity.CENTER);
        bar.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView more = barButton(bar, "⋯", ui.text);
        more.setContentDescription("更多");
        // Choice 0 opens text import; any other choice, which can only be index 1 here, copies the
        // prompt.
        more.setOnClickListener(view -> activity.choose("更多", new String[]{"从文字导入资料", "复制 AI 提示词"}, -1,
                which -> {
                    if (which == 0) textImport();
                    else copyPrompt();
                }));
        // Its click listener is attached later, once every input it reads exists.
        TextView save = barButton(bar, "保存", ui.accent);
        root.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout form = activity.vertical();
        form.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(40));
        scroll.addView(form);
        // Zero height with weight 1 lets the scroll area take all the space below the 52dp bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        types = new MainActivity.TypePicker(activity, categories, work.type, work.categoryId);
        form.addView(types);
        LinearLayout header = new LinearLayout(activity);
        header.setPadding(0, activity.dp(8), 0, 0);
        FrameLayout box = new FrameLayout(activity);
        box.setBackground(ui.shape(activity.palette.primarySoft, 8));
        box.setClipToOutline(true);
        box.setContentDescription("封面");
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // The initial letter shown over an empty cover; layout() sets its text, and showCover()
        // hides it whenever a bitmap loads.
        letter = activity.text("", 30, activity.palette.primary, true);
        box.addView(letter, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView addIcon = activity.text("＋", 18, ui.accent, true);
        addIcon.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        box.addView(addIcon, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        TextView prompt = activity.text("添加封面", 12, ui.muted, false);
        prompt.setPadding(0, 0, 0, activity.dp(6));
        box.addView(prompt, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // A starting width of 96dp; layout() resets it to three quarters of the header's height.
        header.addView(box, new LinearLayout.LayoutParams(activity.dp(96), -1));
        LinearLayout names = activity.vertical();
        names.setPadding(activity.dp(14), 0, 0, 0);
        EditText title = activity.field(names, "作品名", work.title);
        // Unlike the title, the creator is a keyed box, so its label and visibility come from
        // apply().
        EditText creator = keyed(names, "creator", work.creator);
        header.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        form.addView(header);
        // The listener is given the same views that layout() takes; the header is checked again on
        // global layout passes.
        header.getViewTreeObserver().addOnGlobalLayoutListener(new EditWorkLayoutListener(activity, header, title,
                creator, letter, prompt, addIcon));

        LinearLayout strip = new LinearLayout(activity);
        // Hidden until the cover step first runs and makes it visible.
        strip.setVisibility(View.GONE);
        HorizontalScrollView stripScroll = new HorizontalScrollView(activity);
        stripScroll.addView(strip);
        form.addView(stripScroll);
        // One check mark view shared by all tiles; cover() detaches it from its old tile before
        // attaching it to the chosen one, since a view can have only one parent.
        TextView selection = activity.text("✓", 13, Color.WHITE, true);
        selection.setGravity(Gravity.CENTER);
        selection.setBackground(ui.shape(ui.accent, 10));
        // Seeded with the stored cover, so the preview and the strip start from it.
        fields.cover[0] = work.cover;
        // dialog must already exist at this point, because the runnable is handed it.
        coverStep = new EditWorkCoverRunnable(activity, strip, fields.cover, work, dialog, selection);
        box.setOnClickListener(view -> coverStep.run());
        showCover();

        EditText url = activity.field(form, "作品链接", work.sourceUrl);
        LinearLayout links = new LinearLayout(activity);
        // Created with an empty action; its real listener is set once fetch is built, after fields
        // is complete.
        TextView recognise = activity.button("识别链接", () -> { });
        links.addView(recognise, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        LinearLayout.LayoutParams beside = new LinearLayout.LayoutParams(0, activity.dp(44), 1);
        beside.leftMargin = activity.dp(8);
        // The lambda reads fields and types when tapped, by which time build has assigned every
        // input.
        links.addView(activity.button("搜索资料", () -> activity.searchCatalog(fields, types)), beside);
        links.setPadding(0, 0, 0, activity.dp(12));
        form.addView(links);

        bookBox = activity.vertical();
        bookBox.addView(activity.text("分类", 14, ui.text, true));
        kind = new MainActivity.GenrePicker(activity, false);
        kind.options(KINDS);
        kind.select(work.bookKind);
        bookBox.addView(kind);
        bookBox.addView(activity.text("题材", 14, ui.text, true));
        MainActivity.GenrePicker genre = new MainActivity.GenrePicker(activity, false);
        // Switching kind swaps the genre options: KINDS[1] gives PRINT_GENRES, and any other value
        // gives WEB_GENRES.
        kind.changed = () -> genre.options(kind.value().equals(KINDS[1]) ? PRINT_GENRES : WEB_GENRES);
        // Run once by hand, so genre has its options before the stored genre is selected.
        kind.changed.run();
        genre.select(work.genre);
        bookBox.addView(genre);
        form.addView(bookBox);

        EditText characters = keyed(form, "characters", work.characters);
        EditText cast = keyed(form, "cast", work.cast);
        // Store.splitTags turns the stored tag string into the starting set.
        tags.addAll(Store.splitTags(work.tags));
        // New tags are typed here and the input starts empty; the save listener receives both this
        // input and the set.
        EditText newTags = keyed(form, "tags", "");
        tagChips = new Chips(activity);
        // keyed() has just registered the tags box, so get finds it; the chips sit below the label
        // and input that apply() expects as the box's first two children.
        boxes.get("tags").addView(tagChips);
        renderTags();

        // The toggle's tag keeps its bare label, which section() uses to rebuild the button text.
        CheckBox sizes = toggle(form, "篇幅与制作");
        LinearLayout sizeBox = activity.vertical();
        form.addView(sizeBox);
        EditText episodes = keyed(sizeBox, "episode_count", work.episodeCount);
        EditText chapters = keyed(sizeBox, "chapter_count", work.chapterCount);
        EditText words = keyed(sizeBox, "word_count", work.wordCount);
        // Price is a plain field rather than a keyed one, so apply() never hides or relabels it.
        EditText price = activity.field(sizeBox, "价格", work.price);
        EditText studio = keyed(sizeBox, "studio", work.studio);

        CheckBox moreData = toggle(form, "更多资料");
        LinearLayout moreBox = activity.vertical();
        form.addView(moreBox);
        LinearLayout marks = new LinearLayout(activity);
        // Only purchased is given a month (work.purchaseMonth) and true; the other two start with
        // an empty month and false.
        purchased = new MainActivity.PurchaseMonthControl(activity, "已购", work.purchased, work.purchaseMonth, true);
        serializing = new MainActivity.PurchaseMonthControl(activity, "连载", work.serializing, "", false);
        stopped = new MainActivity.PurchaseMonthControl(activity, "停更", work.stopped, "", false);
        marks.addView(purchased);
        marks.addView(serializing);
        marks.addView(stopped);
        moreBox.addView(marks);
        EditText platform = activity.field(moreBox, "平台", work.platform);
        EditText released = activity.field(moreBox, "发行日期", work.releaseDate);
        EditText description = activity.field(moreBox, "简介", work.description);
        // Height -2 (wrap content) lets the description grow beyond a single line, with at least
        // three lines shown.
        description.getLayoutParams().height = -2;
        description.setMinLines(3);
        description.setGravity(Gravity.TOP | Gravity.START);
        EditText douban = activity.field(moreBox, "豆瓣评分", work.doubanRating);
        EditText jinjiang = activity.field(moreBox, "晋江评分", work.jinjiangRating);
        EditText platformRating = activity.field(moreBox, "平台评分", work.platformRating);
        EditText ratingSource = activity.field(moreBox, "评分来源", work.platformRatingSource);
        EditText seriesTitle = activity.field(moreBox, "系列名", work.seriesTitle);
        seriesUrl = activity.field(moreBox, "系列链接", work.seriesSourceUrl);
        EditText season = activity.field(moreBox, "季别", work.seasonLabel);
        // A total of 0 or less shows as an empty field rather than a number.
        seriesTotal = activity.field(moreBox, "总季数", work.seriesTotal > 0 ? String.valueOf(work.seriesTotal) : "");
        moreBox.addView(activity.button("自动补全系列", this::autofill), new LinearLayout.LayoutParams(-1, activity.dp(44)));

        // Only a new work offers the first-footprint form.
        if (work.id == 0) {
            first = new MainActivity.FirstFootprintForm(activity);
            first.setPadding(0, activity.dp(16), 0, 0);
            form.addView(first);
            // first.changed refreshes the footprint form; it also runs after each type change and
            // once at the end of build.
            first.changed = new EditWorkFootprintRunnable(activity, first, types, title, creator, released,
                    first.rating, first.thoughts);
        }

        // The inputs are assigned to ImportFields here, before fetch and the save listener are
        // built, so any later fill reaches the real inputs.
        fields.title = title;
        fields.creator = creator;
        fields.cast = cast;
        fields.characters = characters;
        fields.studio = studio;
        fields.wordCount = words;
        fields.chapterCount = chapters;
        fields.episodeCount = episodes;
        fields.price = price;
        fields.releaseDate = released;
        fields.description = description;
        fields.platform = platform;
        fields.url = url;
        fields.doubanRating = douban;
        fields.jinjiangRating = jinjiang;
        fields.platformRating = platformRating;
        fields.ratingSource = ratingSource;
        fields.seriesTitle = seriesTitle;
        fields.seasonLabel = season;
        fields.bookKind = kind;
        fields.genre = genre;
        fields.tags = tags;
        // Fills that add tags call this to redraw the chips.
        fields.tagsChanged = this::renderTags;
        // A link handed over by a fill goes through the same https check and download as a typed
        // cover link.
        fields.coverLink = this::coverFrom;

        // Built only after fields is complete; the recognise button is wired to it just below.
        Runnable fetch = new EditWorkFetchRunnable(activity, url, title, types, creator, released, description,
                preview);
        recognise.setOnClickListener(view -> fetch.run());
        // Positions as MainActivity.editWorkClickAction reads them.
        save.setOnClickListener(new EditWorkClickListener(activity, null, work.id == 0 ? null : work, types, work,
                null, null, chapters, words, episodes, season, null, null, cast, null,
                kind, null, null, null, genre, null, characters, price, null, fields,
                url, creator, title, description, null, null, null, null, jinjiang, douban,
                platformRating, ratingSource, newTags, null, null, released, null, null, null, null,
                null, null, null, seriesUrl, null, null, null, null, platform, seriesTitle,
                studio, null, null, seriesTotal, null, null, work.title, work.sourceUrl, null, null,
                null, null, purchased, serializing, stopped, null, null, null, null, null,
                null, null, null, null, first, tags, work.creator, dialog, work.cover, work.genre,
                work.title, work.creator));
        // A type change first re-applies visibility and labels, then refreshes the footprint
        // form's status words.
        types.changed = () -> {
            apply();
            if (first != null) first.changed.run();
        };

        dialog.setContentView(root);
        // However the dialog closes, including after a save, this deletes covers picked here that
        // no work references.
        dialog.setOnDismissListener(closed -> discard());
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
        // setChecked(true) changes the state and so fires this listener, while setChecked(false)
        // on an unchecked box fires nothing and leaves the section as section() set it.
        sizes.setOnCheckedChangeListener(new EditWorkDurationToggleListener(activity, sizeBox, episodes, chapters,
                words, price, studio));
        // Collapses the section and sets its label first; the next line checks the box only when
        // one of its inputs already holds text.
        section(sizeBox, sizes, false, episodes, chapters, words, price, studio);
        sizes.setChecked(filled(episodes, chapters, words, price, studio));
        moreData.setOnCheckedChangeListener(new EditWorkLanguageToggleListener(activity, moreBox, platform, released,
                description, seriesTitle));
        section(moreBox, moreData, false, platform, released, description, seriesTitle);
        moreData.setChecked(filled(platform, released, description, seriesTitle));
        // A final apply now that every keyed box exists, then the footprint form is brought in
        // line with the starting type.
        apply();
        if (first != null) first.changed.run();
        // The guide is tied to dialog::isShowing, so it depends on whether the editor is still
        // open.
        activity.guides.hint("guide_work", more, activity.palette, dialog::isShowing);
    }

    /**
     * A full-height, wrap-width text button with 12dp side padding, appended in call order, which
     * fixes the left-to-right order of the bar.
     */
    private TextView barButton(LinearLayout bar, String label, int color) {
        TextView button = activity.text(label, 16, color, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        bar.addView(button, new LinearLayout.LayoutParams(-2, -1));
        return button;
    }

    /** An input for a CategoryFields key, in its own box; apply() gives it its label. */
    private EditText keyed(LinearLayout parent, String key, String value) {
        LinearLayout box = activity.vertical();
        parent.addView(box);
        boxes.put(key, box);
        return activity.field(box, key, value);
    }

    private CheckBox toggle(LinearLayout form, String label) {
        CheckBox toggle = new CheckBox(activity);
        toggle.setText(label);
        toggle.setTag(label);
        toggle.setTextColor(activity.ui.text);
        toggle.setTextSize(15);
        form.addView(toggle, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        return toggle;
    }

    /**
     * Returns true as soon as any input holds a character, counting whitespace because length is
     * not trimmed; with no inputs it returns false.
     */
    private static boolean filled(EditText... inputs) {
        for (EditText input : inputs) if (input.length() > 0) return true;
        return false;
    }

    /**
     * Shows the fields of the picked type with their labels, as its category's CategoryFields
     * keeps them; the book pickers and the 已购, 连载 and 停更 marks go with the types they fit.
     */
    private void apply() {
        // A box is visible only when the type's catalog has the key and the category's settings do
        // not hide it.
        String type = types.type();
        Store.Category category = types.category();
        Map<String, String> catalog = CategoryFields.catalog(type);
        // A missing category gives "{}", so CategoryFields starts from empty settings.
        CategoryFields shown = new CategoryFields(category == null ? "{}" : category.fields);
        for (Map.Entry<String, LinearLayout> entry : boxes.entrySet()) {
            String key = entry.getKey();
            LinearLayout box = entry.getValue();
            box.setVisibility(catalog.containsKey(key) && shown.visible(key) ? View.VISIBLE : View.GONE);
            // The catalog label, or the key itself when the catalog lacks it, is passed to
            // shown.label as the fallback.
            String label = shown.label(key, catalog.getOrDefault(key, key));
            ((TextView) box.getChildAt(0)).setText(key.equals("tags") ? label + "（新标签用逗号分隔）" : label);
            ((EditText) box.getChildAt(1)).setHint(label);
        }
        // The kind and genre pickers appear only for 书籍.
        bookBox.setVisibility(type.equals("书籍") ? View.VISIBLE : View.GONE);
        // Films hide all three marks; TV series hide 已购 and 停更 but keep 连载; every other type shows
        // all three.
        boolean screen = type.equals("电影") || type.equals("电视剧");
        purchased.setVisibility(screen ? View.GONE : View.VISIBLE);
        serializing.setVisibility(type.equals("电影") ? View.GONE : View.VISIBLE);
        stopped.setVisibility(screen ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the chip row from scratch: one highlighted removable chip per tag, then the picker
     * chip at the end.
     */
    private void renderTags() {
        tagChips.row.removeAllViews();
        for (String tag : new ArrayList<>(tags)) {
            // Each remove chip captures its own tag; tapping it drops that tag and redraws the
            // row.
            TextView chip = tagChips.chip(tag + " ×", () -> {
                tags.remove(tag);
                renderTags();
            });
            mark(activity, chip, true);
        }
        // Loads all stored tags through activity.background; when there are none, it only shows a
        // toast pointing to the typed-tags input.
        tagChips.chip("选择标签", () -> activity.background(activity.store::tags, all -> {
            if (all.isEmpty()) {
                activity.toast("还没有标签，可在上面输入新标签");
                return;
            }
            String[] names = all.toArray(new String[0]);
            boolean[] on = new boolean[names.length];
            // Pre-ticks the names that are already in the work's set.
            for (int index = 0; index < names.length; index++) on[index] = tags.contains(names[index]);
            AlertDialog choice = new AlertDialog.Builder(activity).setTitle("选择标签")
                    .setMultiChoiceItems(names, on, (shown, which, checked) -> on[which] = checked)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (shown, which) -> {
                        // Confirm syncs only the listed names: ticked ones are added, unticked
                        // ones removed, and tags missing from the store's list stay. Example: work
                        // tags {A, X}, store lists [A, B], the user ticks B and unticks A, and the
                        // set becomes {X, B}.
                        for (int index = 0; index < names.length; index++)
                            if (on[index]) tags.add(names[index]);
                            else tags.remove(names[index]);
                        renderTags();
                    }).create();
            PageTransitions.dialog(choice.getWindow());
            choice.show();
        }));
    }

    private void copyPrompt() {
        // An empty title is passed to TextImport.prompt as null; the prompt goes to the clipboard
        // as plain text labelled 阅记.
        String title = value(fields.title);
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("阅记",
                TextImport.prompt(types.type(), title.isEmpty() ? null : title)));
        activity.toast("已复制 AI 提示词");
    }

    private void textImport() {
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        EditText input = new EditText(activity);
        activity.ui.field(input);
        input.setHint("粘贴作品资料");
        input.setMinLines(5);
        input.setGravity(Gravity.TOP | Gravity.START);
        box.addView(input);
        AlertDialog pasted = new AlertDialog.Builder(activity).setTitle("从文字导入资料").setView(box)
                .setNegativeButton("取消", null)
                .setNeutralButton("复制 AI 提示词", (shown, which) -> copyPrompt())
                .setPositiveButton("识别", (shown, which) -> {
                    // A recognised book kind is selected first and its changed callback run, so
                    // the genre options match before fill selects a genre.
                    TextImport.Result result = TextImport.parse(input.getText().toString());
                    if (!result.bookKind.isEmpty()) {
                        kind.select(result.bookKind);
                        kind.changed.run();
                    }
                    // Platform, series title and rating source are set separately and only when
                    // non-empty, so blank results do not overwrite what is already there.
                    fields.fill(result.page);
                    if (!result.platform.isEmpty()) fields.platform.setText(result.platform);
                    if (!result.seriesTitle.isEmpty()) fields.seriesTitle.setText(result.seriesTitle);
                    if (!result.ratingSource.isEmpty()) fields.ratingSource.setText(result.ratingSource);
                    // result.fields counts the recognised items; 0 gives the failure toast.
                    activity.toast(result.fields == 0 ? "没有识别到资料"
                            : "已识别 " + result.fields + " 项资料，请核对");
                }).create();
        PageTransitions.dialog(pasted.getWindow());
        pasted.show();
    }

    /**
     * The save step: the link is checked (a 小黑盒 link must be a game page; a link another work
     * has asks first), then the work, the first footprint and the cover change are written.
     */
    void save(Store.Work work, String storedUrl, String storedCover, MainActivity.FirstFootprintForm first,
            Dialog editor) {
        // The checks read the link from the work being saved, not from the input.
        String url = work.sourceUrl;
        // A xiaoheihe.cn link that is not a detail page stops the save with a toast and leaves the
        // editor open.
        if (url.contains("xiaoheihe.cn") && !XiaoheiheUrl.isDetail(url)) {
            activity.toast("不是小黑盒游戏详情页");
            return;
        }
        // The footprint is read now, before any background step.
        Store.Footprint footprint = first == null ? null : first.footprint();
        // An empty link, or one equal to the stored link, skips the duplicate lookup.
        if (url.isEmpty() || url.equals(storedUrl)) {
            write(work, storedCover, footprint, editor);
            return;
        }
        // Otherwise the store is asked whether a work already uses this link; if one does, the
        // save goes ahead only after the user confirms.
        activity.background(() -> activity.store.hasSourceUrl(url), taken -> {
            if (!taken) write(work, storedCover, footprint, editor);
            else activity.confirm("链接重复", "书架上已有作品使用这个链接，仍要保存吗？",
                    () -> write(work, storedCover, footprint, editor));
        });
    }

    private void write(Store.Work work, String storedCover, Store.Footprint footprint, Dialog editor) {
        Store store = activity.store;
        activity.background(() -> {
            // saveWork returns the id, and 0 means nothing was saved, so the footprint and the
            // cover cleanup are both skipped.
            long id = store.saveWork(work);
            if (id != 0 && footprint != null) {
                // The footprint is tied to the returned id, which for a new work is its first id.
                footprint.workId = id;
                store.saveFootprint(footprint);
            }
            // The old cover file is deleted only after a successful save, when there was one, when
            // the work now has a different cover and when no work still uses it. Example: stored
            // a.jpg, new b.jpg, no other user, so a.jpg is deleted.
            if (id != 0 && !storedCover.isEmpty() && !storedCover.equals(work.cover)
                    && !store.coverInUse(storedCover)) new File(AppStorage.covers(activity), storedCover).delete();
            return id;
        }, id -> {
            // A guest's save is refused with the guest notice and keeps the editor open.
            if (id == 0) return;
            // Dismissing fires the dismiss listener, so discard() runs next and keeps any picked
            // cover that coverInUse reports in use.
            editor.dismiss();
            activity.toast("已保存");
            // The list is refreshed, and an open detail view reloads to show the saved work.
            activity.refresh();
            if (activity.detail != null) activity.detail.reload();
        });
    }

    /** Deletes the covers picked here that no work uses. */
    private void discard() {
        Store store = activity.store;
        // The worker walks this copy, not picked itself.
        List<String> names = new ArrayList<>(picked);
        // Nothing to do without a store or without picks.
        if (store == null || names.isEmpty()) return;
        // Runs on activity.worker; each name is checked with coverInUse before its file under
        // AppStorage.covers is deleted.
        activity.worker.execute(() -> {
            for (String name : names)
                if (!store.coverInUse(name)) new File(AppStorage.covers(activity), name).delete();
        });
    }

    /**
     * The cover step: the stored cover and those picked here as tiles in row, the chosen one
     * marked, then no cover, the gallery and a link.
     */
    void cover(LinearLayout row, String[] selectedCover, Store.Work item, Dialog editor, TextView selectionMark) {
        // Once the editor has closed, the step does nothing.
        if (!editor.isShowing()) return;
        row.setVisibility(View.VISIBLE);
        row.removeAllViews();
        // The shared check mark is detached first, so it can be added to whichever tile is chosen.
        if (selectionMark.getParent() != null) ((ViewGroup) selectionMark.getParent()).removeView(selectionMark);
        Set<String> names = new LinkedHashSet<>();
        // The stored cover comes first, then the session picks, with duplicates dropped by the
        // set; an empty stored cover is skipped.
        if (!item.cover.isEmpty()) names.add(item.cover);
        names.addAll(picked);
        // Only the tile whose name equals selectedCover[0] gets the mark; the 无封面 tile takes it
        // when the choice is empty.
        for (String name : names) tile(row, name, "", selectedCover[0].equals(name) ? selectionMark : null);
        tile(row, "", "无封面", selectedCover[0].isEmpty() ? selectionMark : null);
        // The gallery and link tiles pass a null name, so tile() sets no pick action and these
        // listeners apply instead; the gallery result reaches fromGallery through
        // activity.onResult.
        tile(row, null, "相册", null).setOnClickListener(view ->
                ImagePicker.open(activity, activity.onResult(this::fromGallery), 1));
        tile(row, null, "链接", null).setOnClickListener(view -> {
            LinearLayout box = activity.vertical();
            box.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
            EditText link = activity.field(box, "封面链接", "");
            AlertDialog ask = new AlertDialog.Builder(activity).setTitle("从链接添加封面").setView(box)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (shown, which) -> coverFrom(value(link))).create();
            PageTransitions.dialog(ask.getWindow());
            ask.show();
        });
        // The preview is refreshed to match the current choice.
        showCover();
    }

    /** A cover tile; name picks that cover ("" none), null leaves the tap to the caller. */
    private FrameLayout tile(LinearLayout row, String name, String label, TextView mark) {
        FrameLayout tile = new FrameLayout(activity);
        tile.setBackground(activity.ui.outlined(activity.ui.surface, 6));
        // A null name marks an action tile, so no bitmap is loaded; any tile without a bitmap
        // shows its text instead.
        Bitmap bitmap = name == null ? null : activity.coverBitmap(name, activity.dp(60), activity.dp(80));
        if (bitmap != null) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
            tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // An empty label on a cover tile falls back to 封面.
            TextView text = activity.text(label.isEmpty() ? "封面" : label, 13, activity.ui.muted, false);
            tile.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        if (mark != null) tile.addView(mark, new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20),
                Gravity.TOP | Gravity.END));
        // Picking a tile stores its name, "" for none, and re-runs the cover step, which redraws
        // the strip with the mark moved.
        if (name != null) tile.setOnClickListener(view -> {
            fields.cover[0] = name;
            coverStep.run();
        });
        // Tiles are 60dp by 80dp, the same 3:4 ratio as the header box.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(60), activity.dp(80));
        params.setMargins(0, activity.dp(8), activity.dp(8), activity.dp(4));
        row.addView(tile, params);
        return tile;
    }

    private void fromGallery(int result, Intent data) {
        // Cancelled or empty results are ignored.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        activity.background(() -> {
            // try-with-resources closes the stream once Metadata.saveCover returns the stored
            // name, which is passed to chosen().
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                return Metadata.saveCover(activity, input);
            }
        }, this::chosen);
    }

    private void coverFrom(String link) {
        if (!link.startsWith("https://")) {
            activity.toast("封面链接需以 https:// 开头");
            return;
        }
        activity.background(() -> Metadata.downloadCover(activity, link), this::chosen);
    }

    private void chosen(String name) {
        // Each saved cover is tracked in picked at once, so discard() can clean it up later.
        picked.add(name);
        fields.cover[0] = name;
        // If the editor closed while the file was being saved, the strip is not redrawn and
        // discard() runs at once, so the new file does not linger unused.
        if (dialog.isShowing()) coverStep.run();
        else discard();
    }

    private void showCover() {
        // Preview at 96dp by 128dp; when no bitmap loads, the initial letter shows instead.
        Bitmap bitmap = activity.coverBitmap(fields.cover[0], activity.dp(96), activity.dp(128));
        preview.setImageBitmap(bitmap);
        letter.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
    }

    /**
     * The link step: the first link in query is read from its site, and the page fills the form;
     * the title, creator, year and detail inputs and the cover preview are among fields.
     */
    void fetch(EditText query, EditText fetchedTitle, MainActivity.TypePicker typePicker, EditText fetchedCreator,
            EditText fetchedYear, EditText fetchedDetail, ImageView coverPreview) {
        // Takes the first http or https run and stops at whitespace or at a Chinese comma, full
        // stop or closing bracket, so the punctuation after a link in pasted share text is cut
        // off.
        Matcher link = Pattern.compile("https?://[^\\s，。】」]+").matcher(query.getText());
        if (!link.find()) {
            activity.toast("请先在作品链接中粘贴分享链接");
            return;
        }
        String address = link.group();
        // The type is read before the background step, so the lookup uses the type chosen at tap
        // time.
        String type = typePicker.type();
        activity.background(() -> page(address, type), page -> {
            // A page without its own url takes the link as it was found.
            if (page.url.isEmpty()) page.url = address;
            fields.fill(page);
            // The toast reads the title input after fill, so it shows the title as filled.
            activity.toast("已识别《" + value(fetchedTitle) + "》，请核对");
        });
    }

    private static PageImport page(String link, String type) throws Exception {
        // A positive Bangumi subject id is tried first and goes to bangumiSubject with the
        // editor's type.
        long subject = BangumiSource.subjectId(link);
        if (subject > 0) return Metadata.bangumiSubject(subject, type);
        // A xiaoheihe link that is not a detail page ends the lookup with an exception.
        if (link.contains("xiaoheihe.cn") && !XiaoheiheUrl.isDetail(link)) throw new Exception("不是小黑盒游戏详情页");
        // One alternation with one capturing group per site, so exactly one group is non-null
        // after find. Groups 1 to 5 are checked in order, and group 6 is what remains. Example: a
        // TapTap app path with id 123 sets group 1 to "123", which leads to taptapGame(123).
        Matcher id = Pattern.compile("taptap\\.cn/app/(\\d+)|jjwxc\\.net/onebook\\.php\\?novelid=(\\d+)"
                + "|gongzicp\\.com/novel-(\\d+)|missevan\\.com/(?:mdrama/)?drama/(\\d+)|ximalaya\\.com/album/(\\d+)"
                + "|manga\\.bilibili\\.com/detail/mc(\\d+)").matcher(link);
        if (!id.find()) throw new Exception("暂不能识别这个链接");
        if (id.group(1) != null) return Metadata.taptapGame(Long.parseLong(id.group(1)));
        // The two novel sites also receive the full link along with the id.
        if (id.group(2) != null) return Metadata.jjwxcNovel(Long.parseLong(id.group(2)), link);
        if (id.group(3) != null) return Metadata.gongzicpNovel(Long.parseLong(id.group(3)), link);
        if (id.group(4) != null) return Metadata.missevanDrama(Long.parseLong(id.group(4)));
        if (id.group(5) != null) return Metadata.ximalayaAlbum(Long.parseLong(id.group(5)));
        // Reached only when groups 1 to 5 are null, so group 6 holds the digits.
        return Metadata.bilibiliComic(Long.parseLong(id.group(6)));
    }

    /**
     * The series fields from Douban's series of a book (its link, or a search by title), or for
     * other types from the title; each run counts against work.series_autofill.
     */
    private void autofill() {
        // The inputs are read before the background step starts.
        String type = types.type();
        String title = value(fields.title);
        String url = value(fields.url);
        String series = value(seriesUrl);
        activity.background(() -> {
            QuotaOperation operation;
            try {
                // Begin can fail: quota errors are reported through QuotaOperation.failure and
                // give null, which the result handler ignores, while any other failure is
                // rethrown.
                operation = QuotaOperation.begin(activity, SERIES);
            } catch (Exception failure) {
                if (!QuotaOperation.quotaError(failure)) throw failure;
                QuotaOperation.failure(activity, SERIES, failure);
                return null;
            }
            // Once begun, the operation ends in exactly one call: succeeded after a lookup, or
            // cancel before the failure is rethrown.
            try {
                String[] found = series(type, title, url, series);
                operation.succeeded();
                return found;
            } catch (Exception failure) {
                operation.cancel();
                throw failure;
            }
        }, found -> {
            // null means the quota refusal has already been reported.
            if (found == null) return;
            // The series title is always set; the other three fields change only when their part
            // is non-empty, so unknown parts keep what the user typed.
            fields.seriesTitle.setText(found[0]);
            if (!found[1].isEmpty()) seriesUrl.setText(found[1]);
            if (!found[2].isEmpty()) fields.seasonLabel.setText(found[2]);
            if (!found[3].isEmpty()) seriesTotal.setText(found[3]);
            activity.toast("已补全系列：" + found[0]);
        });
    }

    /** {series title, series link, season or volume, total}, "" where unknown. */
    private static String[] series(String type, String title, String url, String seriesUrl) throws Exception {
        // Other types take the series from parsing the title alone; an empty series is an error,
        // and only the name and the label are returned.
        if (!type.equals("书籍")) {
            SeasonTitle.Result parsed = SeasonTitle.parse(title);
            if (parsed.series.isEmpty()) throw new Exception("没有从作品名识别出系列");
            return new String[]{parsed.series, "", parsed.label, ""};
        }
        // subject starts as the work link and may be replaced by the first search hit.
        String subject = url;
        // A Douban series link already in the series field skips the book lookup, and subject then
        // stays the work link.
        if (!seriesUrl.contains("book.douban.com/series/")) {
            if (!subject.contains("book.douban.com/subject/")) {
                // Without a Douban subject link, the first search result for the title is used.
                List<DoubanBooks.Candidate> found = DoubanBooks.search(title);
                if (found.isEmpty()) throw new Exception("豆瓣读书没有找到这本书");
                subject = found.get(0).url;
            }
            // The book page's series link, which is empty when the book belongs to no series.
            seriesUrl = DoubanBooks.seriesFromBook(subject);
            if (seriesUrl.isEmpty()) throw new Exception("这本书不在豆瓣丛书中");
        }
        DoubanBooks.SeriesInfo info = DoubanBooks.series(seriesUrl);
        // The volume is first guessed from the titles, then overridden by a url match in the
        // series list that ignores a trailing slash. Example: a subject ending /123/ matches a
        // listed /123, so that book's volume is used.
        int volume = DoubanBooks.volume(title, info.title);
        for (DoubanBooks.Candidate book : info.books)
            if (book.url.replaceAll("/$", "").equals(subject.replaceAll("/$", ""))) volume = book.volume;
        // A volume of 0 or less becomes ""; the total falls back to the number of listed books
        // when the series gives none. Example: info.total 0 with 7 books gives "7".
        return new String[]{info.title, info.url, volume > 0 ? String.valueOf(volume) : "",
                String.valueOf(info.total > 0 ? info.total : info.books.size())};
    }

    /**
     * The first footprint step: status words for the type (想读, 在听…), the rating only once
     * finished or dropped, the thoughts with any status.
     */
    void footprint(MainActivity.FirstFootprintForm form, MainActivity.TypePicker typePicker, EditText title,
            EditText creator, EditText year, EditText rating, EditText content) {
        String type = typePicker.type();
        // 读 for books and comics, 听 for radio drama and 看 otherwise; for 广播剧, STATUSES[0] becomes
        // 想听.
        String verb = type.equals("书籍") || type.equals("漫画") ? "读" : type.equals("广播剧") ? "听" : "看";
        for (int index = 0; index < form.statuses.getChildCount(); index++) {
            TextView chip = (TextView) form.statuses.getChildAt(index);
            // Each status chip keeps its status in its tag; only the first two statuses are
            // rewritten with the verb, and the others keep their own text.
            String status = (String) chip.getTag();
            chip.setText(status.equals(Store.STATUSES[0]) ? "想" + verb
                    : status.equals(Store.STATUSES[1]) ? "在" + verb : status);
        }
        ((View) rating.getParent()).setVisibility(form.status.equals("已完成") || form.status.equals("弃看")
                ? View.VISIBLE : View.GONE);
        ((View) content.getParent()).setVisibility(form.status.isEmpty() ? View.GONE : View.VISIBLE);
        // The heading adds the trimmed title in 《》 once there is one.
        String name = value(title);
        form.heading.setText(name.isEmpty() ? "首条足迹" : "首条足迹 · 《" + name + "》");
    }

    /**
     * The header after each layout: the cover box keeps 3:4 to the header's height; without a
     * cover it shows its prompt when there is room and the title's first character (or the
     * creator's). Each change is made only when needed, so the next pass settles.
     */
    void layout(LinearLayout headerRow, EditText titleInput, EditText creatorInput, TextView letter, TextView prompt,
            TextView addIcon) {
        // The height excludes the top padding; before the first layout it is 0 and nothing
        // changes.
        int height = headerRow.getHeight() - headerRow.getPaddingTop();
        if (height <= 0) return;
        View box = (View) addIcon.getParent();
        ViewGroup.LayoutParams params = box.getLayoutParams();
        // The width is set only when it differs, so the pass it triggers finds it equal and stops.
        // Example: a height of 160px gives a width of 120px.
        if (params.width != height * 3 / 4) {
            params.width = height * 3 / 4;
            box.setLayoutParams(params);
        }
        // The prompt shows only when the box is at least 64dp wide and the letter is visible,
        // which means no cover bitmap has loaded.
        int room = params.width >= activity.dp(64) && letter.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE;
        if (prompt.getVisibility() != room) prompt.setVisibility(room);
        String source = value(titleInput).isEmpty() ? value(creatorInput) : value(titleInput);
        // The first code point is taken, so a character made of a surrogate pair stays whole.
        String initial = source.isEmpty() ? "" : source.substring(0, source.offsetByCodePoints(0, 1));
        // The text is set only on change, which avoids triggering yet another layout pass.
        if (!initial.contentEquals(letter.getText())) letter.setText(initial);
    }

    /**
     * A section toggle: the group shows while checked; hidden, its button counts the inputs that
     * hold a value. Opening the more-data section may show the 已购 guide.
     */
    void section(LinearLayout group, CompoundButton button, boolean open, EditText... inputs) {
        group.setVisibility(open ? View.VISIBLE : View.GONE);
        int count = 0;
        for (EditText input : inputs) if (input.length() > 0) count++;
        // Example: closed with two of four inputs filled gives 更多资料（已填 2 项）; when open, or with
        // nothing filled, the button shows the bare tag label.
        button.setText(open || count == 0 ? button.getTag().toString()
                : button.getTag() + "（已填 " + count + " 项）");
        // The guide is shown only on opening, and its check is tied to the dialog still showing.
        if (open) activity.guides.hint("guide_scene_purchase", purchased, activity.palette, dialog::isShowing);
    }
}
