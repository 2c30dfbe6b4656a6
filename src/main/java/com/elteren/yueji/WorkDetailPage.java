/*
 * Shows one work and lets the user edit what hangs off it. The constructor builds a fixed bar with
 * 返回 and ⋯ over a scrolling content column. `view` and every later `reload` read a `Data` snapshot
 * on a worker and then `render` rebuilds the column from it. That snapshot is kept in `shown`,
 * which the list and relation sheets later read. Edits are done in bottom sheets that save through
 * `activity.background` or `activity.write` and then call `reload`. Pages stack through `below`:
 * each page remembers the detail page under it and restores it as `activity.detail` when detached.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The detail page of one work: its fields, the local book and WeRead directory, the programme
 * schedule, footprints, comic plot, notes, movie tickets, relations and lists, with the ⋯ menu
 * for editing, lists, relations and deletion. Pushed by MainActivity.openWork.
 */
final class WorkDetailPage {
    /** The choices of a WeRead chapter, by index, and the Chapter.state each one sets. */
    private static final String[] CHAPTER_CHOICES = {"计入章节数", "保留，不计数", "不保存"};
    /**
     * `CHAPTER_STATES[i]` pairs with `CHAPTER_CHOICES[i]`: choice 0 sets state 1, choice 1 sets 2,
     * choice 2 sets 0. Both arrays must keep the same order.
     */
    private static final int[] CHAPTER_STATES = {1, 2, 0};
    /**
     * Tags the count line in the directory sheet, so `weReadChapterChoices` can find it again from
     * the sheet's window after a pick.
     */
    private static final String COUNT_TAG = "weread_count";

    private final MainActivity activity;
    final long workId;
    /** The detail page below this one, which MainActivity.detail returns to when this one closes. */
    private final WorkDetailPage below;
    private final FrameLayout root;
    private final LinearLayout content;
    private final TextView more;
    /**
     * The snapshot last drawn; `lists` and `relationMenu` read it, so they rely on at least one
     * completed `render`.
     */
    private Data shown;
    /**
     * Set on the first render, so the guide runs once per page although `render` runs on every
     * reload.
     */
    private boolean guided;

    /** What the page shows, read together on the worker. */
    private static final class Data {
        Store.Work work;
        Store.Category category;
        List<Store.Footprint> footprints;
        List<Store.Quote> notes;
        Store.Quote plot;
        List<Store.Work> related;
        /** Every list, with whether the work is in it. */
        Map<Store.ListItem, Boolean> lists;
        List<Store.MovieTicket> tickets;
        TxtLibrary.Book book;
        Map<String, Integer> programStates;
    }

    /** A picked ticket photo: the image for the full-size crop, its preview and found corners. */
    private static final class Ticket {
        OcrImage image;
        Bitmap preview;
        float[] bounds;
    }

    WorkDetailPage(MainActivity activity, long workId) {
        this.activity = activity;
        this.workId = workId;
        // Whatever detail page the activity held when this one was built; it is restored when this
        // page leaves the window.
        below = activity.detail;
        root = new FrameLayout(activity);
        LinearLayout column = activity.vertical();
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        TextView back = activity.text("返回", 15, activity.ui.accent, false);
        back.setPadding(activity.dp(12), 0, 0, 0);
        back.setOnClickListener(view -> activity.back());
        // Weight 1 lets 返回 take the bar's free width, which pushes ⋯ to the right end.
        bar.addView(back, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
        more = activity.text("⋯", 22, activity.ui.text, true);
        more.setContentDescription("更多");
        more.setGravity(Gravity.CENTER);
        bar.addView(more, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        column.addView(bar);
        content = activity.vertical();
        content.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(32));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll fill the space under the bar.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Back removes the page: the one below becomes the detail page again.
            @Override public void onViewDetachedFromWindow(View view) {
                // Restored only while this page is still the detail page, so a page that already
                // took over is not overwritten.
                if (activity.detail == WorkDetailPage.this) activity.detail = below;
            }
        });
    }

    View view() {
        // Returns the root at once; its content is filled when the background load finishes and
        // `render` runs.
        reload();
        return root;
    }

    /** Reads the work and all that belongs to it again and redraws the page. */
    void reload() {
        Store store = activity.store;
        // The store is read on the calling thread and handed to the worker, which runs `load` and
        // passes its `Data` to `render`.
        activity.background(() -> load(store), this::render);
    }

    private Data load(Store store) {
        Data data = new Data();
        data.work = store.work(workId);
        // A missing work comes back with every other field null, and `render` checks for it before
        // touching the rest.
        if (data.work == null) return data;
        data.category = store.category(data.work.categoryId);
        data.footprints = store.footprints(workId);
        data.notes = store.workNotes(workId);
        data.plot = store.comicPlot(workId);
        data.related = new ArrayList<>();
        // The CASE picks the other end of each relation row, so a pair stored either way round
        // shows from both works. All three parameters are this work's id, and rows come sorted by
        // title.
        try (Cursor rows = store.getReadableDatabase().rawQuery("SELECT w.* FROM relations r JOIN works w "
                + "ON w.id=CASE WHEN r.a=? THEN r.b ELSE r.a END WHERE r.a=? OR r.b=? ORDER BY w.title",
                new String[]{String.valueOf(workId), String.valueOf(workId), String.valueOf(workId)})) {
            while (rows.moveToNext()) data.related.add(Store.Work.read(rows));
        }
        data.lists = new LinkedHashMap<>();
        // One `inList` lookup per list; the LinkedHashMap keeps the `listItems` order for the
        // sheet and the section.
        for (Store.ListItem list : store.listItems()) data.lists.put(list, store.inList(list.id, workId));
        data.tickets = store.movieTickets(workId);
        data.book = TxtLibrary.get(store, workId);
        // Only read in programme mode; `render` calls `schedule` only then, so `programStates` is
        // null otherwise.
        if (data.work.programMode) data.programStates = store.programStates(data.work);
        return data;
    }

    private void render(Data data) {
        if (data.work == null) {
            // The work was deleted elsewhere. The page backs out only when it is on top, so it
            // never closes a page shown above it.
            if (onTop()) activity.back();
            return;
        }
        shown = data;
        Store.Work work = data.work;
        AccountUi ui = activity.ui;
        content.removeAllViews();
        // Rebound on each render, so the menu always works on the latest work object.
        more.setOnClickListener(view -> menu(work));
        header(data);
        fields(data);
        if (data.book != null) {
            // Whole-percent integer arithmetic, e.g. position 2500 of 10000 words gives 25. A
            // total of 0 or less shows 0 instead of dividing by zero.
            int percent = data.book.totalWords <= 0 ? 0 : data.book.positionWords * 100 / data.book.totalWords;
            TextView read = ui.action("阅读《" + data.book.name + "》 " + percent + "%", false);
            read.setOnClickListener(new RenderDetailClickListener(activity, data.book, work, work.id));
            content.addView(read, spaced());
        } else if (work.type.equals(Store.TYPES[0]) && !activity.store.isGuest()) {
            TextView add = ui.action("导入本地书籍", false);
            add.setOnClickListener(new RenderDetailClickListener(activity, null, work, work.id));
            content.addView(add, spaced());
        }
        // The directory entry appears only when a WeRead book id can be taken from the source URL.
        if (!WeReadChapters.bookId(work.sourceUrl).isEmpty()) {
            // Counts the chapters in the stored directory, which decides whether the label shows
            // how many are saved.
            int saved = WeReadChapters.count(WeReadChapters.saved(work.weReadToc));
            TextView directory = ui.action(saved > 0 ? "微信读书目录 · 已保存 " + saved + " 章"
                    : "微信读书目录", false);
            directory.setOnClickListener(view -> weReadDirectory(work));
            content.addView(directory, spaced());
        }
        if (work.programMode) schedule(work, data.programStates);
        footprints(data);
        if (work.type.equals("漫画")) {
            section("剧情", "编辑剧情", () -> comicPlot(work, data.plot));
            line(data.plot == null ? "还没有剧情梗概" : data.plot.body, data.plot == null ? ui.muted : ui.text);
        }
        notes(data);
        if (work.type.equals("电影")) tickets(data);
        // Passes a fresh, empty dialog holder.
        section("关联作品", "管理关联", new RelationMenuRunnable(activity, new Dialog[1], work, work.id));
        if (data.related.isEmpty()) line("还没有关联作品", ui.muted);
        for (Store.Work other : data.related) {
            TextView row = line(other.title + " · " + other.type, ui.text);
            row.setOnClickListener(view -> activity.openWork(other.id));
        }
        section("所在清单", "管理清单", () -> lists(work));
        List<String> names = new ArrayList<>();
        // Keeps only the lists the work belongs to and joins their names with 、.
        for (Map.Entry<Store.ListItem, Boolean> list : data.lists.entrySet())
            if (list.getValue()) names.add(list.getKey().name);
        line(names.isEmpty() ? "未加入清单" : String.join("、", names), names.isEmpty() ? ui.muted : ui.text);
        // The guide gets `reload` as a callback, so the page is drawn again once the guide is
        // done.
        if (!guided) {
            guided = true;
            // Redrawn after the guide, so the 连载 mark's hint it held back can show.
            activity.guides.highlight("guide_detail", root, activity.palette, this::onTop, this::reload,
                    new SpotlightGuide.Step(more, OnboardingCatalog.message("guide_detail"), false));
        }
    }

    /** True while this page is the top view of the activity. */
    private boolean onTop() {
        ViewGroup parent = (ViewGroup) root.getParent();
        // This page is on top when it is the last child of its parent, which is drawn over its
        // siblings.
        return parent != null && parent.getChildAt(parent.getChildCount() - 1) == root;
    }

    /** Cover, title, category, the current round and the 连载 and 停更 marks. */
    private void header(Data data) {
        Store.Work work = data.work;
        AccountUi ui = activity.ui;
        LinearLayout head = new LinearLayout(activity);
        // A null bitmap means no cover to show, and the header starts with the text column.
        Bitmap bitmap = activity.coverBitmap(work.cover, activity.dp(90), activity.dp(126));
        if (bitmap != null) {
            ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setImageBitmap(bitmap);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(activity.dp(90), activity.dp(126));
            size.rightMargin = activity.dp(16);
            head.addView(cover, size);
        }
        LinearLayout text = activity.vertical();
        text.addView(activity.text(work.title, 22, ui.text, true));
        text.addView(activity.text(data.category == null ? work.type : data.category.name + " · " + work.type,
                14, ui.muted, false));
        Store.Session current = work.current;
        if (current != null) {
            String state = current.status;
            // E.g. status 在看, progress 12, total 24, unit 集 gives "在看 · 12/24集"; a total of 0
            // gives "在看 · 12集", and progress 0 adds nothing.
            if (current.progress > 0) state += " · " + current.progress
                    + (current.total > 0 ? "/" + current.total : "") + current.unit;
            if (current.rating > 0) state += " · " + Store.ratingText(current.rating) + "分";
            text.addView(activity.text(state, 14, ui.text, false));
        }
        LinearLayout marks = new LinearLayout(activity);
        if (work.serializing) {
            TextView serial = mark("连载中");
            // A long press asks first, then clears `serializing` and saves with no dialog to
            // close; the reload drops the mark.
            serial.setOnLongClickListener(view -> {
                activity.confirm("标记完结", "将《" + work.title + "》标记为已完结？", () -> {
                    work.serializing = false;
                    save(work, null);
                });
                return true;
            });
            marks.addView(serial);
            // The hint is shown only while this page is on top.
            activity.guides.hint("guide_scene_serial", serial, activity.palette, this::onTop);
        }
        if (work.stopped) marks.addView(mark("停更"));
        text.addView(marks);
        head.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(head);
    }

    private TextView mark(String label) {
        TextView mark = activity.text(label, 12, activity.ui.accent, true);
        mark.setBackground(activity.ui.shape(activity.ui.soft, 8));
        mark.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.topMargin = activity.dp(6);
        gap.rightMargin = activity.dp(6);
        mark.setLayoutParams(gap);
        return mark;
    }

    /** The type's fields under the category's labels, hidden ones left out, then the common ones. */
    private void fields(Data data) {
        Store.Work work = data.work;
        // Without a category an empty JSON object is used.
        CategoryFields fields = new CategoryFields(data.category == null ? "{}" : data.category.fields);
        List<String[]> rows = new ArrayList<>();
        // The type's catalog sets which fields appear and in what order. Any key not named in the
        // switch shows the tags.
        for (Map.Entry<String, String> field : CategoryFields.catalog(work.type).entrySet()) {
            if (!fields.visible(field.getKey())) continue;
            String value;
            switch (field.getKey()) {
                case "creator": value = work.creator; break;
                case "characters": value = work.characters; break;
                // The stored number gets 万 appended, e.g. 35 shows as 35万; an empty value stays
                // empty and is skipped below.
                case "word_count": value = work.wordCount.isEmpty() ? "" : work.wordCount + "万"; break;
                case "chapter_count": value = work.chapterCount; break;
                case "cast": value = work.cast; break;
                case "studio": value = work.studio; break;
                case "episode_count": value = work.episodeCount; break;
                default: value = work.tags;
            }
            rows.add(new String[]{fields.label(field.getKey(), field.getValue()), value});
        }
        rows.add(new String[]{"题材", work.genre});
        rows.add(new String[]{"平台", work.platform});
        rows.add(new String[]{"发布", work.releaseDate});
        // The season label is added after a space only when it is set.
        rows.add(new String[]{"系列", work.seriesTitle + (work.seasonLabel.isEmpty() ? "" : " " + work.seasonLabel)});
        rows.add(new String[]{"简介", work.description});
        LinearLayout box = activity.vertical();
        box.setPadding(0, activity.dp(12), 0, activity.dp(4));
        for (String[] row : rows) {
            // Rows that are blank after trimming are skipped, so unset fields take no line.
            if (row[1].trim().isEmpty()) continue;
            TextView field = activity.text(row[0] + "：" + row[1].trim(), 14, activity.ui.text, false);
            field.setPadding(0, activity.dp(3), 0, activity.dp(3));
            box.addView(field);
        }
        content.addView(box);
    }

    /** A tap edits a footprint in the footprint editor; a long press makes its check-in card. */
    private void footprints(Data data) {
        Store.Work work = data.work;
        // A null footprint asks the editor to add one; `reload` redraws the page after it saves.
        section("足迹", "添加足迹", () -> activity.editFootprint(work, null, false, this::reload));
        if (data.footprints.isEmpty()) line("还没有足迹", activity.ui.muted);
        for (Store.Footprint footprint : data.footprints) {
            // The time is added after a space only when it is set.
            View row = entry(footprint.day + (footprint.time.isEmpty() ? "" : " " + footprint.time)
                    + "  " + footprint.summary, footprint.thoughts);
            row.setOnClickListener(view -> activity.editFootprint(work, footprint, false, this::reload));
            row.setOnLongClickListener(view -> {
                activity.shareFootprint(work, footprint);
                return true;
            });
        }
    }

    /** Excerpts and accumulations (the comic plot has its own section); a tap edits one. */
    private void notes(Data data) {
        Store.Work work = data.work;
        section("摘抄与笔记", "添加摘抄", () -> activity.editQuote(work, null, this::reload));
        boolean none = true;
        for (Store.Quote quote : data.notes) {
            // Comic plots are skipped because they have their own section. If every note is a
            // plot, `none` stays true and the empty line shows.
            if (quote.kind.equals("comic_plot")) continue;
            none = false;
            entry(Store.displayQuoteBody(quote.body), quote.comment)
                    .setOnClickListener(new RenderWorkNotesClickListener(activity, quote, true, work, false));
        }
        if (none) line("还没有摘抄", activity.ui.muted);
    }

    private void tickets(Data data) {
        section("票根", "添加票根", () -> addTicket(data.work));
        if (data.tickets.isEmpty()) {
            line("还没有票根", activity.ui.muted);
            return;
        }
        LinearLayout strip = new LinearLayout(activity);
        for (Store.MovieTicket ticket : data.tickets) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(activity.ui.shape(activity.ui.soft, 6));
            // The ticket's image name is loaded through `coverBitmap` at the same 90×126 dp as the
            // header cover.
            image.setImageBitmap(activity.coverBitmap(ticket.image, activity.dp(90), activity.dp(126)));
            image.setContentDescription("票根");
            // A long press deletes the ticket, but only after a confirmation.
            image.setOnLongClickListener(view -> {
                activity.confirm("删除票根", "删除这张票根？", () -> deleteTicket(ticket));
                return true;
            });
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(activity.dp(90), activity.dp(126));
            size.rightMargin = activity.dp(8);
            strip.addView(image, size);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.addView(strip);
        content.addView(scroll);
    }

    /** The 综艺 schedule: each item with how far it was watched; a tap edits it. */
    private void schedule(Store.Work work, Map<String, Integer> states) {
        List<ProgramSchedule.Item> schedule = ProgramSchedule.items(work.programItems);
        section("节目单", "添加节目", () -> programItem(work, schedule, null));
        if (schedule.isEmpty()) line("还没有节目", activity.ui.muted);
        for (ProgramSchedule.Item item : schedule) {
            // Items with no recorded state count as unwatched and get no suffix.
            int state = states.getOrDefault(item.id, ProgramSchedule.UNWATCHED);
            TextView row = line(item.label() + (state == ProgramSchedule.COMPLETE ? " · 看完"
                    : state == ProgramSchedule.PARTIAL ? " · 看了部分" : ""), activity.ui.text);
            row.setOnClickListener(view -> programItem(work, schedule, item));
        }
    }

    /** A section title with an optional action at its end. */
    private void section(String name, String action, Runnable onAction) {
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, activity.dp(18), 0, activity.dp(4));
        head.addView(activity.text(name, 17, activity.ui.text, true), new LinearLayout.LayoutParams(0, -2, 1));
        // With no action text no button is added, so `onAction` is never run.
        if (action != null) {
            TextView button = activity.text(action, 14, activity.ui.accent, false);
            button.setOnClickListener(view -> onAction.run());
            head.addView(button);
        }
        content.addView(head);
    }

    private TextView line(String value, int color) {
        TextView line = activity.text(value, 14, color, false);
        line.setPadding(0, activity.dp(6), 0, activity.dp(6));
        content.addView(line);
        return line;
    }

    /** A tappable entry: its text, with a muted second line when there is one. */
    private View entry(String value, String note) {
        LinearLayout entry = activity.vertical();
        entry.setPadding(0, activity.dp(6), 0, activity.dp(6));
        entry.addView(activity.text(value, 14, activity.ui.text, false));
        // A null note would throw here; an empty one leaves the entry a single line.
        if (!note.isEmpty()) entry.addView(activity.text(note, 13, activity.ui.muted, false));
        content.addView(entry);
        return entry;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(10);
        return params;
    }

    /** A bottom sheet's column with its title. */
    private LinearLayout sheetColumn(String name) {
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(20));
        column.addView(activity.text(name, 18, activity.ui.text, true), new LinearLayout.LayoutParams(-1, activity.dp(44)));
        return column;
    }

    private TextView sheetRow(LinearLayout column, String label, Runnable action) {
        TextView row = activity.text(label, 16, activity.ui.text, false);
        row.setMinHeight(activity.dp(48));
        row.setOnClickListener(view -> action.run());
        column.addView(row);
        return row;
    }

    /** Saves the work, then closes done (when given) and redraws. */
    private void save(Store.Work work, Dialog done) {
        Store store = activity.store;
        // Saves on the worker; the given dialog is closed before the page reloads.
        activity.background(() -> store.saveWork(work), id -> {
            if (done != null) done.dismiss();
            reload();
        });
    }

    /** The ⋯ menu: the work editor, relations, lists and deletion. */
    private void menu(Store.Work work) {
        LinearLayout column = sheetColumn(work.title);
        // A holder filled only once the sheet exists, at the end of this method, so the rows built
        // first can dismiss it when tapped.
        Dialog[] menu = new Dialog[1];
        sheetRow(column, "编辑作品", () -> {
            menu[0].dismiss();
            activity.editWork(work);
        });
        sheetRow(column, "关联作品", new RelationMenuRunnable(activity, menu, work, work.id));
        sheetRow(column, "管理清单", () -> {
            menu[0].dismiss();
            lists(work);
        });
        TextView delete = sheetRow(column, "删除作品", () -> {
            menu[0].dismiss();
            // The menu closes before the confirmation, which then runs `delete`.
            activity.confirm("删除作品", "删除《" + work.title + "》及其足迹、摘抄和票根？", () -> delete(work));
        });
        delete.setTextColor(activity.ui.danger);
        menu[0] = activity.sheet(column);
    }

    /** Deletes the work as deleteWork does, then leaves the page. */
    private void delete(Store.Work work) {
        Store store = activity.store;
        activity.background(() -> deleteWork(activity, store, work), deleted -> {
            // False for a guest, whose page then stays open.
            if (!deleted) return;
            activity.back();
            activity.refresh();
        });
    }

    /**
     * Deletes the work with its ticket images, and its cover file when no other work shows it; for
     * the worker. False when the store refuses a guest, whose sample files stay.
     */
    static boolean deleteWork(MainActivity activity, Store store, Store.Work work) {
        // The tickets are read before the work is deleted, so their image names are still at hand.
        List<Store.MovieTicket> tickets = store.movieTickets(work.id);
        store.deleteWork(work.id);
        // A guest stops after the store call, so no files are removed.
        if (store.isGuest()) return false;
        File covers = AppStorage.covers(activity);
        for (Store.MovieTicket ticket : tickets) new File(covers, ticket.image).delete();
        // The cover file is removed only when it is set and `coverInUse` says it is no longer
        // used, checked after the work's own row is gone.
        if (!work.cover.isEmpty() && !store.coverInUse(work.cover)) new File(covers, work.cover).delete();
        return true;
    }

    /** Every list, checked where the work is in it; a tap adds or removes the work. */
    private void lists(Store.Work work) {
        Store store = activity.store;
        LinearLayout column = sheetColumn("加入清单");
        // Built from `shown`, i.e. the membership at the last render.
        for (Map.Entry<Store.ListItem, Boolean> entry : shown.lists.entrySet()) {
            long list = entry.getKey().id;
            // One-element arrays let the tap lambda update its own row; each tap flips the last
            // confirmed state.
            boolean[] member = {entry.getValue()};
            TextView[] row = new TextView[1];
            row[0] = sheetRow(column, (member[0] ? "☑ " : "☐ ") + entry.getKey().name, () -> {
                boolean included = !member[0];
                activity.background(() -> {
                    store.setListMember(list, work.id, included);
                    return store.inList(list, work.id);
                }, now -> {
                    member[0] = now;
                    row[0].setText((now ? "☑ " : "☐ ") + entry.getKey().name);
                });
            });
        }
        // Closing the sheet reloads the page, so 所在清单 catches up with the changes.
        activity.sheet(column).setOnDismissListener(dialog -> reload());
    }

    /** The relation menu: the related works, each can be let go, and a search to add one. */
    void relationMenu(Dialog[] editor, Store.Work work, long origin) {
        // Closes the sheet this was opened from, when there is one.
        if (editor[0] != null) editor[0].dismiss();
        Store store = activity.store;
        List<Store.Work> related = shown.related;
        activity.background(() -> {
            List<Store.Work> candidates = new ArrayList<>();
            List<Long> taken = new ArrayList<>();
            for (Store.Work other : related) taken.add(other.id);
            // Candidates leave out this work and every work already related to it.
            for (Store.Work other : store.works())
                if (other.id != work.id && !taken.contains(other.id)) candidates.add(other);
            return candidates;
        }, candidates -> {
            LinearLayout column = sheetColumn("关联作品");
            Dialog[] host = new Dialog[1];
            for (Store.Work other : related)
                sheetRow(column, "解除：" + other.title, () -> unrelate(work, other, host));
            EditText keyword = activity.field(column, "搜索作品", "");
            LinearLayout box = activity.vertical();
            column.addView(box);
            host[0] = activity.sheet(column);
            // The sheet's column sits directly in a ScrollView, which the picker scrolls back to
            // the top after each filter.
            ScrollView scroll = (ScrollView) column.getParent();
            PickRelationRunnable pick = new PickRelationRunnable(activity, box, keyword, candidates, work, origin, host, scroll);
            // The list follows the typing once it pauses.
            FootprintEditor.watch(keyword, () -> {
                // Each keystroke removes the pending run and posts a new one, so the list redraws
                // 250 ms after the last key.
                activity.handler.removeCallbacks(pick);
                activity.handler.postDelayed(pick, 250);
            });
            // The first run uses an empty keyword, which matches every candidate.
            pick.run();
        });
    }

    /**
     * Lets other go. When other belongs to a series, the user may let the whole series go, as
     * Store.relate and saveWork link a series at once.
     */
    private void unrelate(Store.Work work, Store.Work other, Dialog[] host) {
        Store store = activity.store;
        Runnable done = () -> {
            // Closes the sheet and redraws after either kind of unrelate.
            host[0].dismiss();
            reload();
        };
        if (other.seriesTitle.isEmpty()) {
            activity.write(() -> store.unrelate(work.id, other.id), done);
            return;
        }
        // -1 preselects neither choice; choice 0 removes one relation, any other removes the whole
        // series.
        activity.choose("解除关联", new String[]{"只解除《" + other.title + "》",
                "解除「" + other.seriesTitle + "」系列全部"}, -1, which -> activity.write(() -> {
                    if (which == 0) store.unrelate(work.id, other.id);
                    else store.unrelateSeries(work.id, other.type, other.seriesTitle, other.platform);
                }, done));
    }

    /** Fills box with the candidates whose title or creator holds the keyword; a tap relates. */
    void pickRelation(LinearLayout box, EditText keywordInput, List<Store.Work> candidates, Store.Work source,
                      long origin, Dialog[] host, ScrollView menu) {
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case whatever the
        // device locale is.
        String keyword = keywordInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        box.removeAllViews();
        Store store = activity.store;
        for (Store.Work candidate : candidates) {
            // At most 50 rows are shown.
            if (box.getChildCount() >= 50) break;
            if (!candidate.title.toLowerCase(Locale.ROOT).contains(keyword)
                    && !candidate.creator.toLowerCase(Locale.ROOT).contains(keyword)) continue;
            TextView row = activity.text(candidate.title + " · " + candidate.type, 15, activity.ui.text, false);
            row.setMinHeight(activity.dp(44));
            row.setOnClickListener(view -> activity.write(() -> store.relate(source.id, candidate.id), () -> {
                host[0].dismiss();
                // Redraws only when the menu was opened for this page's work.
                if (origin == workId) reload();
            }));
            box.addView(row);
        }
        if (box.getChildCount() == 0) box.addView(activity.text("没有可关联的作品", 14, activity.ui.muted, false));
        // Scrolls back up so the new results are in view after typing.
        menu.scrollTo(0, 0);
    }

    private void comicPlot(Store.Work work, Store.Quote plot) {
        Store.Quote item = plot;
        // With no plot yet, a new quote of kind `comic_plot` for this work is prepared for the
        // editor.
        if (item == null) {
            item = new Store.Quote();
            item.workId = work.id;
            item.kind = "comic_plot";
        }
        LinearLayout column = sheetColumn("剧情梗概");
        EditText input = activity.field(column, "剧情", item.body);
        input.setSingleLine(false);
        // The field was added by `activity.field`, so its layout params already exist; they are
        // resized to a 160 dp multi-line box written from the top.
        input.getLayoutParams().height = activity.dp(160);
        input.setGravity(Gravity.TOP);
        input.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        Dialog[] sheet = new Dialog[1];
        column.addView(activity.button("保存", new EditComicPlotRunnable(activity, input, item, false, work.id, sheet)));
        sheet[0] = activity.sheet(column);
    }

    /** Saves the plot, or deletes it when the text is emptied and a plot isn't required. */
    void editComicPlot(EditText textInput, Store.Quote item, boolean required, long origin, Dialog[] sheet) {
        String body = textInput.getText().toString().trim();
        // An empty text is refused only when a plot is required; otherwise it deletes a saved
        // plot, or does nothing if none was saved.
        if (body.isEmpty() && required) {
            activity.toast("请填写剧情");
            return;
        }
        Store store = activity.store;
        activity.write(() -> {
            if (!body.isEmpty()) {
                item.body = body;
                // The day is set only while empty, so a later edit keeps the first save's day.
                if (item.day.isEmpty()) item.day = MainActivity.today();
                store.saveQuote(item);
            } else if (item.id > 0) store.deleteQuote(item.id);
        }, () -> {
            sheet[0].dismiss();
            if (origin == workId) reload();
        });
    }

    /** Opens the quote editor on a note; the page redraws after a save. */
    void openNote(Store.Quote quote, Store.Work work) {
        activity.editQuote(work, quote, this::reload);
    }

    /**
     * Reads the directory of the work's public WeRead page. Each chapter's state can be chosen; a
     * saved directory gives back its choices, and chapters it left out start unsaved.
     */
    private void weReadDirectory(Store.Work work) {
        // Fetches the directory on the worker.
        activity.background(() -> WeReadChapters.fetch(work.sourceUrl), chapters -> {
            List<WeReadChapters.Chapter> saved = WeReadChapters.saved(work.weReadToc);
            // Restores saved choices by chapter key. Chapters missing from the saved directory get
            // state 0 (不保存); with nothing saved, the fetched states stay.
            if (!saved.isEmpty()) {
                Map<String, Integer> states = new HashMap<>();
                for (WeReadChapters.Chapter chapter : saved) states.put(key(chapter), chapter.state);
                for (WeReadChapters.Chapter chapter : chapters) chapter.state = states.getOrDefault(key(chapter), 0);
            }
            LinearLayout column = sheetColumn("微信读书目录");
            TextView count = activity.text("", 14, activity.ui.muted, false);
            count.setTag(COUNT_TAG);
            column.addView(count);
            count.setText(countText(chapters));
            Dialog[] editor = new Dialog[1];
            for (int index = 0; index < chapters.size(); index++) {
                WeReadChapters.Chapter chapter = chapters.get(index);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Indents 14 dp per level below the first; level 1 or less gets no indent.
                row.setPadding(activity.dp(14) * Math.max(0, chapter.level - 1), 0, 0, 0);
                row.setMinimumHeight(activity.dp(44));
                row.addView(activity.text(chapter.title, 15, activity.ui.text, false), new LinearLayout.LayoutParams(0, -2, 1));
                // The label sits second in the row, where `weReadChapterChoices` later finds it at
                // child index 1.
                row.addView(activity.text(CHAPTER_CHOICES[choice(chapter)], 13, activity.ui.muted, false));
                row.setOnClickListener(new ShowWeReadChapterChoicesClickListener(activity, chapters, index, editor));
                column.addView(row);
            }
            TextView confirm = activity.button("确认章节数", () -> {
                // 确认章节数 saves only the count, while 保存目录 sits behind the membership gate and also
                // stores the directory.
                work.chapterCount = String.valueOf(WeReadChapters.count(chapters));
                save(work, editor[0]);
            });
            column.addView(confirm, spaced());
            TextView keep = activity.ui.action("保存目录", false);
            keep.setOnClickListener(view -> {
                if (!Membership.gate(activity, "reading.weread_directory")) return;
                work.chapterCount = String.valueOf(WeReadChapters.count(chapters));
                work.weReadToc = WeReadChapters.save(chapters);
                save(work, editor[0]);
            });
            column.addView(keep, spaced());
            editor[0] = activity.sheet(column);
        });
    }

    private static String key(WeReadChapters.Chapter chapter) {
        return chapter.uid + "\u001f" + chapter.anchor + "\u001f" + chapter.title;
    }

    private static int choice(WeReadChapters.Chapter chapter) {
        for (int index = 0; index < CHAPTER_STATES.length; index++)
            if (CHAPTER_STATES[index] == chapter.state) return index;
        // A state not in `CHAPTER_STATES` falls back to index 0, the 计入章节数 label.
        return 0;
    }

    private static String countText(List<WeReadChapters.Chapter> chapters) {
        return "计入章节数 " + WeReadChapters.count(chapters) + " 章，点章节可更改";
    }

    /** Offers the choices of the chapter at selected; the pick updates its row and the count. */
    void weReadChapterChoices(List<WeReadChapters.Chapter> chapters, long selected, Dialog[] editor, View view) {
        // `selected` is the chapter's index in `chapters`.
        WeReadChapters.Chapter chapter = chapters.get((int) selected);
        activity.choose(chapter.title, CHAPTER_CHOICES, choice(chapter), which -> {
            // Updates the row's label at child 1 and the count line found by COUNT_TAG in the
            // sheet window, so both rely on the layout built in `weReadDirectory`.
            chapter.state = CHAPTER_STATES[which];
            ((TextView) ((ViewGroup) view).getChildAt(1)).setText(CHAPTER_CHOICES[which]);
            ((TextView) editor[0].getWindow().getDecorView().findViewWithTag(COUNT_TAG)).setText(countText(chapters));
        });
    }

    /** The editor of one programme item; existing null adds one. */
    private void programItem(Store.Work work, List<ProgramSchedule.Item> schedule, ProgramSchedule.Item existing) {
        ProgramSchedule.Item item = existing == null ? new ProgramSchedule.Item() : existing;
        LinearLayout column = sheetColumn(existing == null ? "添加节目" : "编辑节目");
        // A new item left without a number gets the next one.
        String prefill = existing == null ? "第" + (schedule.size() + 1) + "期" : "";
        EditText number = activity.field(column, "期号", item.number);
        if (existing == null) number.setHint(prefill);
        EditText theme = activity.field(column, "主题", item.theme);
        EditText day = activity.field(column, "播出日期", item.day);
        EditText guests = activity.field(column, "嘉宾", item.guests);
        Dialog[] editor = new Dialog[1];
        // Ignores the item it gets and just redraws the page.
        Consumer<ProgramSchedule.Item> saved = changed -> reload();
        column.addView(activity.button("保存", new EditProgramItemFieldsRunnable(activity, theme, number, item,
                guests, day, prefill, schedule, work, editor, saved)));
        if (existing != null) {
            // A copy of the schedule without this item, handed to the delete action.
            List<ProgramSchedule.Item> rest = new ArrayList<>(schedule);
            rest.remove(item);
            TextView delete = activity.ui.action("删除", false);
            delete.setTextColor(activity.ui.danger);
            delete.setOnClickListener(view -> activity.confirm("删除节目", item.label(),
                    new EditProgramItemRunnable(activity, rest, item, work, editor, saved)));
            column.addView(delete, spaced());
        }
        editor[0] = activity.sheet(column);
    }

    /** Reads the inputs into item, which joins the schedule when new, and saves the schedule. */
    void editProgramItemFields(EditText themeInput, EditText numberInput, ProgramSchedule.Item item, EditText guestsInput,
                               EditText dayInput, String prefill, List<ProgramSchedule.Item> schedule,
                               Store.Work work, Dialog[] editor, Consumer<ProgramSchedule.Item> save) {
        String theme = themeInput.getText().toString().trim();
        // `normalizeDay` gives null for a date it cannot read; the theme is checked before the
        // date.
        String day = ProgramSchedule.normalizeDay(dayInput.getText().toString());
        if (theme.isEmpty()) {
            activity.toast("请填写节目主题");
            return;
        }
        if (day == null) {
            activity.toast("播出日期格式不正确");
            return;
        }
        String number = numberInput.getText().toString().trim();
        item.theme = theme;
        item.number = number.isEmpty() ? prefill : number;
        item.day = day;
        item.guests = guestsInput.getText().toString().trim();
        // A new item is appended at the end; an existing one was changed in place and is already
        // in the list.
        if (!schedule.contains(item)) schedule.add(item);
        editProgramItemSave(schedule, item, work, editor, save);
    }

    /** Stores schedule as the work's programme, then closes the editor and hands item to save. */
    void editProgramItemSave(List<ProgramSchedule.Item> schedule, ProgramSchedule.Item item, Store.Work work,
                             Dialog[] editor, Consumer<ProgramSchedule.Item> save) {
        Store store = activity.store;
        activity.background(() -> {
            // The whole schedule is saved, not only the changed item.
            store.saveProgramItems(work.id, schedule);
            return item;
        }, done -> {
            editor[0].dismiss();
            save.accept(done);
        });
    }

    /** Asks for a ticket photo behind the Pro gate; its crop opens once it is read. */
    private void addTicket(Store.Work work) {
        if (!Membership.gate(activity, "footprint.ticket_stub")) return;
        ImagePicker.open(activity, activity.onResult((code, data) -> {
            // A cancelled pick, or one with no URI, does nothing.
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
            Uri uri = data.getData();
            activity.background(() -> {
                Ticket ticket = new Ticket();
                // The image is read, previewed and searched for corners on the worker; the found
                // bounds become the crop's first corners.
                ticket.image = OcrImage.read(activity.getContentResolver(), uri);
                ticket.preview = ticket.image.preview();
                ticket.bounds = MovieTicketCropView.detectBounds(ticket.preview);
                return ticket;
            }, ticket -> cropTicket(work, ticket));
        }), 1);
    }

    /** The full-screen crop: the corners and turns chosen here cut the full-size photo. */
    private void cropTicket(Store.Work work, Ticket ticket) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(activity);
        MovieTicketCropView crop = new MovieTicketCropView(activity, ticket.preview, activity.ui.accent, ticket.bounds);
        frame.addView(crop, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(activity);
        bar.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        Store store = activity.store;
        String[] labels = {"取消", "旋转", "完整显示", "保存"};
        Runnable[] actions = {dialog::dismiss, crop::rotateClockwise, crop::fitImage, () -> {
            // The corners and rotation chosen on the preview are applied to the full-size image.
            MovieTicketCropView.Crop cut = crop.snapshot(0);
            activity.background(() -> {
                Bitmap bitmap = ticket.image.crop(cut.corners, cut.rotation);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // JPEG at quality 90; the cut bitmap is recycled once compressed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                bitmap.recycle();
                // Stored as a file in the covers folder, and its name goes on the ticket row.
                String name = Metadata.saveCover(activity, new ByteArrayInputStream(jpeg.toByteArray()));
                store.addMovieTicket(work.id, name);
                // A guest's refused ticket leaves no image behind.
                if (store.isGuest()) new File(AppStorage.covers(activity), name).delete();
                return name;
            }, name -> {
                dialog.dismiss();
                reload();
            });
        }};
        // Each label pairs with the action at the same index, so both arrays must keep one order.
        for (int index = 0; index < labels.length; index++) {
            TextView button = activity.button(labels[index], actions[index]);
            LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1);
            weight.leftMargin = activity.dp(4);
            bar.addView(button, weight);
        }
        frame.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        dialog.setContentView(frame);
        // The crop view is released however the dialog closes.
        dialog.setOnDismissListener(closed -> crop.release());
        dialog.show();
        // The hint is shown only while the crop dialog is showing.
        activity.guides.hint("guide_scene_ticket", crop, activity.palette, dialog::isShowing);
    }

    /** Deletes a ticket with its image; a guest's sample image stays. */
    private void deleteTicket(Store.MovieTicket ticket) {
        Store store = activity.store;
        activity.write(() -> {
            store.deleteMovieTicket(ticket.id);
            // A guest's image file is kept after the store call.
            if (!store.isGuest()) new File(AppStorage.covers(activity), ticket.image).delete();
        }, this::reload);
    }
}
