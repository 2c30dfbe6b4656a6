/*
 * Builds the lists page and the list pages it opens: the index of custom lists and rankings with
 * the tag counts below, a list's own page with its add, filter and long-image actions, and the
 * filter sheets of the rankings. Reads and writes go through activity.background or
 * activity.write, and their results are drawn on the UI thread. render records shownName and
 * shownId before loading, and show, arrange, applyAnnual and applyPeople read those fields back to
 * act on the open list. The add-works sheet and its search share searchKeyword, searchResults,
 * searchList and typed, and typed keeps only the newest search. Filter choices stay in fields
 * until a sheet's 应用 commits them, and the next render uses them.
 */
package com.elteren.yueji;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * The lists page behind MainActivity.openLists: the custom lists, the annual rankings (高分榜 and
 * 复刷榜 of a year) and the people rankings (PeopleRanking.LIST_NAMES), pinned ones first, with the
 * tags and their counts below. A list opens as its own page, refilled by RenderListPageRunnable;
 * the first-commit helpers call back through MainActivity's *Action members into the methods here.
 * The static helpers build the sub-pages of the categories and tags pages too.
 */
final class ListsPage {
    /**
     * The two annual ranking kinds; a list name ending in KINDS[1] is a 复刷榜 and any other default
     * list is a 高分榜, both here and in the index icons.
     */
    private static final String[] KINDS = {"高分榜", "复刷榜"};
    /**
     * Top counts an annual ranking can show; limit indexes this array and LIMIT_LABELS, which run
     * in the same order.
     */
    private static final int[] LIMITS = {10, 20, 50, 100};
    private static final String[] LIMIT_LABELS = {"前 10 名", "前 20 名", "前 50 名", "前 100 名"};
    /**
     * Month labels at indexes 0–11, so the month stored as m (1–12) shows as MONTHS[m - 1] through
     * choice's offset of 1.
     */
    private static final String[] MONTHS = {"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"};
    /** The people ranking filter's rows, in the field order its click listener passes. */
    private static final String[] PEOPLE_FILTERS = {"起始年份", "结束年份", "最低平均分", "至少作品数", "排序"};
    /**
     * Minimum average options for the people ranking; index 0, 不限, turns into a minimum of 0 when
     * applied.
     */
    private static final String[] RATINGS = {"不限", "6", "7", "8", "9"};
    private static final String[] WORKS = {"2", "3", "5"};
    private final MainActivity activity;
    /**
     * The index page's scrolling content; fill clears and refills it after each reload.
     */
    private LinearLayout index;
    /** The index's lists as shown, so a move knows its neighbours. */
    private List<Store.ListItem> shownLists = new ArrayList<>();
    /** The open list page's bar and content, refilled by each render; null before the first. */
    private LinearLayout listBar, listPage;
    /**
     * Name and row id of the list page that is open, set by render before its load starts and read
     * by show, arrange and the filter apply steps.
     */
    private String shownName = "";
    private long shownId;
    /** The add-works sheet: its keyword, results, list and the time of the latest keystroke. */
    private EditText searchKeyword;
    private LinearLayout searchResults;
    private long searchList, typed;
    /** Annual ranking filters: the count shown (index into LIMITS), types (empty: all), months, minimum rating. */
    private int limit = 1;
    private List<String> types = new ArrayList<>();
    private int[] months = {1, 12};
    /**
     * Minimum latest rating for the annual ranking; 0 lets every rating through, as no rating is
     * below 0.
     */
    private double minRating;
    /**
     * Summary of the applied annual filters, shown above the ranking and carried on its share
     * card.
     */
    private String annualLabel = "";
    /** People ranking filters: years ("" open), minimum average and works, sort, the dialog's choices. */
    private String[] peopleRange = {"", ""};
    private int peopleRating, peopleWorks = 2, peopleSort;
    /**
     * The people dialog's selected index for each PEOPLE_FILTERS row, restored when the sheet
     * opens again.
     */
    private int[] peopleSettings = {0, 0, 0, 0, 0};
    private String peopleLabel = "";

    /** What the index shows, read together on the worker. */
    private static final class Index {
        List<Store.ListItem> lists;
        List<Map.Entry<String, Integer>> tags;
        TagHierarchy hierarchy;
    }

    /** What a list page shows: the card its long image draws, each entry's work id (0 for a person), the years with completions (for a ranking). */
    private static final class Shown {
        final ListShareCard.Data card = new ListShareCard.Data();
        final List<Long> ids = new ArrayList<>();
        final Set<String> years = new TreeSet<>();
    }

    /**
     * The page keeps the activity for its store, handler, UI helpers and page stack.
     */
    ListsPage(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Pushes the index page with its 新建清单 action, then starts the first load; the index stays
     * empty until reload's results arrive.
     */
    void open() {
        index = activity.vertical();
        LinearLayout bar = page(activity, "清单", index);
        // A Free user past list.custom's capacity meets its prompt before naming a list; addList checks again.
        action(activity, bar, "新建清单", () -> activity.background(() -> activity.store.capacityCount("list.custom"), count -> {
            if (Membership.capacity(activity, "list.custom", count, 1)) ask(activity, "新建清单", "清单名称", "", name -> {
                if (!name.isEmpty()) change(() -> activity.store.addList(name));
            });
        }));
        reload();
    }

    /**
     * Reads the lists, tag counts and optional tag hierarchy together on the worker, so fill draws
     * one consistent snapshot.
     */
    private void reload() {
        Store store = activity.store;
        activity.background(() -> {
            Index data = new Index();
            data.lists = store.listItems();
            // Pinned first; within each group the order numbers rise, as addList and pinList append.
            data.lists.sort(Comparator.comparing((Store.ListItem item) -> !item.pinned())
                    .thenComparingLong(item -> item.customOrder).thenComparingLong(item -> item.id));
            data.tags = new ArrayList<>(store.tagCounts().entrySet());
            // Tags with the most works come first, and ties go alphabetically by name.
            data.tags.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
            // A null hierarchy means fill shows the raw tag names and offers the tags guide.
            data.hierarchy = store.tagHierarchyEnabled() ? store.tagHierarchy() : null;
            return data;
        }, this::fill);
    }

    /**
     * Redraws the whole index from the snapshot and remembers its list order in shownLists, which
     * manage uses to find a list's neighbours.
     */
    private void fill(Index data) {
        AccountUi ui = activity.ui;
        index.removeAllViews();
        shownLists = data.lists;
        for (Store.ListItem item : data.lists) {
            // A people ranking has a non-empty role, and its role picks its icon; other default
            // lists take the repeat or rating icon by their kind, and custom lists take the plain
            // list icon.
            String role = PeopleRanking.role(item.name);
            String icon = !role.isEmpty() ? (role.equals("主演") ? "rank_actor" : role.equals("主役") ? "rank_voice" : "rank_author")
                    : !Store.defaultList(item.name) ? "list" : item.name.endsWith(KINDS[1]) ? "rank_repeat" : "rank_rating";
            LinearLayout row = row(activity, icon, item.name, (item.pinned() ? "已置顶 · " : "")
                    + (Store.defaultList(item.name) ? "榜单" : item.count + " 部作品"));
            // Opening goes through the handler with the list's name and row id, and
            // RenderListPageRunnable leads back to render.
            row.setOnClickListener(view -> activity.handler.post(new RenderListPageRunnable(activity, null, item.name, item.id)));
            row.setOnLongClickListener(view -> {
                manage(item);
                return true;
            });
            index.addView(row);
        }
        TextView restore = activity.text("恢复默认榜单", 14, ui.accent, false);
        restore.setMinHeight(activity.dp(44));
        // Restoring runs on the worker; the count it returns picks the message, and the index is
        // read again to show the lists that came back.
        restore.setOnClickListener(view -> activity.background(activity.store::restoreDefaultLists, restored -> {
            activity.toast(restored == 0 ? "默认榜单都在" : "已恢复 " + restored + " 个榜单");
            reload();
        }));
        index.addView(restore);
        TextView tags = activity.text("标签", 18, ui.text, true);
        tags.setPadding(0, activity.dp(16), 0, activity.dp(4));
        index.addView(tags);
        if (data.tags.isEmpty()) index.addView(activity.text("还没有标签", 14, ui.muted, false));
        for (Map.Entry<String, Integer> tag : data.tags) {
            String label = data.hierarchy == null ? tag.getKey() : data.hierarchy.label(tag.getKey());
            LinearLayout row = row(activity, null, label, tag.getValue() + " 部作品");
            // Each tag opens a read-only page of its works, fetched on tap, whose rows open the
            // work.
            row.setOnClickListener(view -> activity.background(() -> activity.store.worksWithTag(tag.getKey()), works -> {
                LinearLayout content = activity.vertical();
                page(activity, label, content);
                for (Store.Work work : works) {
                    LinearLayout item = row(activity, null, work.title, describe(work));
                    item.setOnClickListener(clicked -> activity.openWork(work.id));
                    content.addView(item);
                }
            }));
            index.addView(row);
        }
        // The tags guide appears only when tags are not grouped, and only while the heading is on
        // screen.
        if (data.hierarchy == null) activity.guides.hint("guide_scene_tags", tags, activity.palette, tags::isShown);
    }

    /** The long-press menu of a list on the index; rankings keep their names. */
    private void manage(Store.ListItem item) {
        // The options array doubles as the dispatch key, so rankings lack 重命名 simply because their
        // array leaves it out.
        Store store = activity.store;
        String pin = item.pinned() ? "取消置顶" : "置顶";
        String[] options = Store.defaultList(item.name) ? new String[]{pin, "上移", "下移", "删除"}
                : new String[]{pin, "重命名", "上移", "下移", "删除"};
        activity.choose(item.name, options, -1, which -> {
            switch (options[which]) {
                // Renaming trims the input; an empty name does nothing.
                case "重命名" -> ask(activity, "重命名清单", "清单名称", item.name, name -> {
                    // A ranking's name would turn the list into that ranking and skip its gate.
                    if (Store.defaultList(name)) activity.toast("这是榜单的名称，请换一个");
                    else if (!name.isEmpty()) change(() -> store.renameList(item.id, name));
                });
                case "上移", "下移" -> {
                    // A move works on a copy of the shown order and is written only when the
                    // neighbour exists and shares the item's pinned state, so moves never cross
                    // the pinned boundary.
                    List<Store.ListItem> order = new ArrayList<>(shownLists);
                    int at = order.indexOf(item), to = at + (options[which].equals("上移") ? -1 : 1);
                    if (to < 0 || to >= order.size() || order.get(to).pinned() != item.pinned()) return;
                    Collections.swap(order, at, to);
                    // saveListOrder numbers the first id highest, and the lowest shows first.
                    List<Long> ids = new ArrayList<>();
                    // Inserting at the front reverses the list; for shown order [A, B, C], ids
                    // becomes [C, B, A], so C gets the highest number and A, numbered lowest,
                    // stays first.
                    for (Store.ListItem each : order) ids.add(0, each.id);
                    change(() -> store.saveListOrder(ids));
                }
                case "删除" -> activity.confirm("删除清单", "删除「" + item.name + "」？其中的作品不会删除。",
                        () -> change(() -> store.deleteList(item.id)));
                // The only option left is the pin toggle, whose label depends on the current
                // state.
                default -> change(() -> store.pinList(item.id, !item.pinned()));
            }
        });
    }

    /** Runs write on the worker, then reads the index again. */
    private void change(Runnable write) {
        // activity.write runs the write and then reload, so the index reflects each change.
        activity.write(write, this::reload);
    }

    /**
     * Shows the list name (row id listId) on the list page, pushing the page when none is open.
     * highlight, when given, is scrolled into view.
     */
    void render(Store.Work highlight, String name, long listId) {
        // One list page is reused while it is still on screen; once it has left the window, a
        // fresh page is pushed under the new name.
        if (listPage == null || !listPage.isAttachedToWindow()) {
            listPage = activity.vertical();
            listBar = page(activity, name, listPage);
        }
        shownName = name;
        shownId = listId;
        Store store = activity.store;
        // load runs on the worker and show on the UI thread; show reads shownName and shownId at
        // that point rather than the arguments.
        activity.background(() -> load(store, name, listId), shown -> show(shown, highlight));
    }

    /**
     * Builds a list page's entries: custom lists in their stored member order, and rankings
     * computed from completions by role or by annual kind.
     */
    private Shown load(Store store, String name, long listId) {
        Shown shown = new Shown();
        shown.card.title = name;
        PageData data = new PageData(store);
        Map<Long, Store.Work> works = new HashMap<>();
        // Works are indexed by id once, so entries look them up directly instead of scanning.
        for (Store.Work work : data.works()) works.put(work.id, work);
        if (!Store.defaultList(name)) {
            // A custom list's entry rank is its position, since each add raises ids.size() by one.
            for (long id : store.listWorkIds(listId)) add(shown, works.get(id), describe(works.get(id)), shown.ids.size());
            return shown;
        }
        // The rankings' years, for their filters.
        for (PeopleRanking.Completion done : data.completions())
            if (done.day.length() >= 4) shown.years.add(done.day.substring(0, 4));
        String role = PeopleRanking.role(name);
        // A non-empty role means a people ranking; otherwise the name is an annual ranking.
        if (!role.isEmpty()) people(shown, data, works, role);
        else annual(shown, data, works, name);
        return shown;
    }

    /**
     * Adds one work entry with its cover when it has one, and records its id at the same index as
     * the entry.
     */
    private static void add(Shown shown, Store.Work work, String subtitle, int rank) {
        shown.card.entries.add(new ListShareCard.Entry(work.title, subtitle,
                work.cover.isEmpty() ? Collections.emptyList() : Collections.singletonList(work.cover), rank));
        shown.ids.add(work.id);
    }

    /** The year's works by their latest rating (高分榜) or by their repeats (复刷榜), as filtered. */
    private void annual(Shown shown, PageData data, Map<Long, Store.Work> works, String name) {
        // The first four characters of the name are the year passed to PeopleRanking.scores, as in
        // "2024年个人复刷榜".
        boolean repeats = name.endsWith(KINDS[1]);
        shown.card.filter = annualLabel;
        List<PeopleRanking.WorkScore> ranked = new ArrayList<>();
        for (PeopleRanking.WorkScore score : PeopleRanking.scores(data.completions(), name.substring(0, 4)).values()) {
            Store.Work work = works.get(score.workId);
            String day = score.latest.day;
            // The month comes from day characters 5–7, so "2024-03-15" gives 3; a day shorter than
            // seven characters gives 0.
            int month = day.length() >= 7 ? Integer.parseInt(day.substring(5, 7)) : 0;
            // A completion known only by its year counts while all months are in.
            boolean inMonths = month == 0 ? months[0] == 1 && months[1] == 12 : month >= months[0] && month <= months[1];
            // A work must still exist, fall in the months, meet the minimum rating, match the
            // chosen types (empty means all) and, on a 复刷榜, have at least one repeat.
            if (work != null && inMonths && score.rating >= minRating && (!repeats || score.repeats > 0)
                    && (types.isEmpty() || types.contains(work.type))) ranked.add(score);
        }
        // Negating the key sorts highest first; a 复刷榜 ranks by repeats and then rating, a 高分榜 by
        // rating and then repeats, and the work id settles any remaining ties.
        Comparator<PeopleRanking.WorkScore> rating = Comparator.comparingDouble(score -> -score.rating);
        Comparator<PeopleRanking.WorkScore> repeated = Comparator.comparingInt(score -> -score.repeats);
        ranked.sort((repeats ? repeated.thenComparing(rating) : rating.thenComparing(repeated))
                .thenComparingLong(score -> score.workId));
        // Only the first LIMITS[limit] entries are kept; with the default limit of 1 that is 20.
        for (int rank = 0; rank < Math.min(ranked.size(), LIMITS[limit]); rank++) {
            PeopleRanking.WorkScore score = ranked.get(rank);
            add(shown, works.get(score.workId), (repeats ? "复刷 " + score.repeats + " 次 · " : "")
                    + Store.ratingText(score.rating) + " 分 · " + works.get(score.workId).type, rank);
        }
    }

    /** People of the role ranked over the works they made or played in, as filtered. */
    private void people(Shown shown, PageData data, Map<Long, Store.Work> works, String role) {
        // Marks the card as a people ranking, which show uses to choose the filter sheet and its
        // empty text.
        shown.card.people = true;
        shown.card.filter = peopleLabel;
        // Each role covers certain work types: 作者 takes 书籍 and 漫画, 主役 takes 广播剧, and any other
        // role takes 电视剧 and 电影.
        List<String> roleTypes = Arrays.asList(role.equals("作者") ? new String[]{"书籍", "漫画"}
                : role.equals("主役") ? new String[]{"广播剧"} : new String[]{"电视剧", "电影"});
        Map<Long, List<String>> names = new HashMap<>();
        for (Store.Work work : works.values())
            if (roleTypes.contains(work.type))
                names.put(work.id, Arrays.asList((role.equals("作者") ? work.creator : work.cast).split("[,，、/／]+")));
        List<PeopleRanking.Completion> done = data.completions();
        Map<Long, PeopleRanking.WorkScore> scores;
        // With both years open, one call covers all completions.
        if (peopleRange[0].isEmpty() && peopleRange[1].isEmpty()) scores = PeopleRanking.scores(done, "");
        else {
            // Year by year, so a repeat keeps counting the rounds before the range; the sums merge.
            scores = new LinkedHashMap<>();
            // shown.years is sorted and years are four-digit strings, so string comparison keeps
            // the inclusive range; for 2021–2022, 2020 and 2023 are skipped.
            for (String year : shown.years) {
                if (!peopleRange[0].isEmpty() && year.compareTo(peopleRange[0]) < 0
                        || !peopleRange[1].isEmpty() && year.compareTo(peopleRange[1]) > 0) continue;
                for (PeopleRanking.WorkScore score : PeopleRanking.scores(done, year).values()) {
                    PeopleRanking.WorkScore sum = scores.computeIfAbsent(score.workId, PeopleRanking.WorkScore::new);
                    sum.completed += score.completed;
                    sum.repeats += score.repeats;
                    // Completions and repeats add across years, while latest and rating come from
                    // the year with the newest completion day.
                    if (sum.latest == null || score.latest.day.compareTo(sum.latest.day) > 0) {
                        sum.latest = score.latest;
                        sum.rating = score.rating;
                    }
                }
            }
        }
        // People are built over the merged scores, then filtered by the minimum works and average,
        // and capped at 100.
        List<PeopleRanking.Person> ranked = PeopleRanking.filtered(PeopleRanking.people(scores, names, peopleSort),
                peopleWorks, peopleRating, peopleSort == 2 ? 1 : 0, 100);
        for (int rank = 0; rank < ranked.size(); rank++) {
            PeopleRanking.Person person = ranked.get(rank);
            List<String> titles = new ArrayList<>(), covers = new ArrayList<>();
            // Each person's subtitle lists preview titles and collects their covers for the share
            // card.
            for (PeopleRanking.WorkScore score : PeopleRanking.previews(person, peopleSort)) {
                titles.add(works.get(score.workId).title);
                if (!works.get(score.workId).cover.isEmpty()) covers.add(works.get(score.workId).cover);
            }
            shown.card.entries.add(new ListShareCard.Entry(person.name, "平均 " + Store.ratingText(person.average)
                    + " 分 · " + person.works.size() + " 部 · 复刷 " + person.repeats + " 次 · "
                    + String.join("、", titles), covers, rank));
            // A 0 id marks a person entry, which show leaves without a click action.
            shown.ids.add(0L);
        }
    }

    /**
     * Redraws the open list page for the name and id that render last set, rebuilding the bar
     * actions and rows from the loaded entries.
     */
    private void show(Shown shown, Store.Work highlight) {
        AccountUi ui = activity.ui;
        String name = shownName;
        long listId = shownId;
        boolean custom = !Store.defaultList(name);
        ((TextView) listBar.getChildAt(1)).setText(name);
        while (listBar.getChildCount() > 2) listBar.removeViewAt(2);
        if (custom) action(activity, listBar, "添加", () -> addWorks(name, listId));
        else action(activity, listBar, "筛选", () -> {
            // The filter sheet follows the loaded card, not the name, and both sheets get the
            // years found in completions.
            if (shown.card.people) peopleFilters(shown.years);
            else annualFilters(name, shown.years);
        });
        action(activity, listBar, "长图", () -> {
            if (shown.card.entries.isEmpty()) activity.toast("清单还没有内容");
            else activity.showcase = new WorkShowcaseDialog(activity, shown.card, activity.palette);
        });
        listPage.removeAllViews();
        if (!shown.card.filter.isEmpty()) listPage.addView(activity.text(shown.card.filter, 13, ui.muted, false));
        if (shown.card.entries.isEmpty()) {
            TextView empty = activity.text(custom ? "清单里还没有作品" : "还没有入榜的" + (shown.card.people ? "人物" : "作品"), 14, ui.muted, false);
            listPage.addView(empty);
            // The rankings guide appears only on an empty ranking page, not on an empty custom
            // list.
            if (!custom) activity.guides.hint("guide_scene_rankings", empty, activity.palette, empty::isShown);
        }
        for (int at = 0; at < shown.card.entries.size(); at++) {
            ListShareCard.Entry entry = shown.card.entries.get(at);
            long id = shown.ids.get(at);
            // Rows number from 1, while ranks are stored from 0.
            LinearLayout row = row(activity, null, (entry.rank + 1) + ". " + entry.title, entry.subtitle);
            if (id > 0) row.setOnClickListener(view -> activity.openWork(id));
            int position = at;
            // Only custom lists can be rearranged; ranking order is computed.
            if (custom) row.setOnLongClickListener(view -> {
                arrange(shown, position);
                return true;
            });
            listPage.addView(row);
            if (highlight != null && highlight.id == id)
                row.post(() -> row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight())));
        }
    }

    /** The long-press menu of a work in a custom list: move it up or down, or take it out. */
    private void arrange(Shown shown, int position) {
        // The name, id and work are captured now, so the choice acts on this list even if another
        // render changes the fields in the meantime.
        String name = shownName;
        long listId = shownId, workId = shown.ids.get(position);
        String[] options = {"上移", "下移", "移出清单"};
        activity.choose(shown.card.entries.get(position).title, options, -1, which -> {
            List<Long> ids = new ArrayList<>(shown.ids);
            // which is 0 for up, 1 for down and 2 for removal; up from position 0 gives -1, and
            // the bounds check drops that move.
            int to = position + (which == 0 ? -1 : 1);
            if (which < 2 && (to < 0 || to >= ids.size())) return;
            if (which < 2) Collections.swap(ids, position, to);
            Store store = activity.store;
            activity.background(() -> {
                if (which == 2) store.setListMember(listId, workId, false);
                else store.saveListWorkOrder(listId, ids);
                // The moved work is read back so the refreshed page can scroll to it; removal
                // passes null instead, as the work is gone.
                return store.work(workId);
            }, moved -> {
                activity.handler.post(new RenderListPageRunnable(activity, which == 2 ? null : moved, name, listId));
                // The index reloads too, since its member counts may have changed.
                reload();
            });
        });
    }

    /** The sheet that adds works to a custom list: a keyword, and the matching works to tap in or out. */
    private void addWorks(String name, long listId) {
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
        column.addView(activity.text("添加作品到「" + name + "」", 18, activity.ui.text, true));
        EditText keyword = new EditText(activity);
        activity.ui.field(keyword);
        keyword.setHint("搜索作品");
        column.addView(keyword, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        LinearLayout results = activity.vertical();
        column.addView(results);
        // The array lets the watcher and search runnables see the dialog created further down;
        // search ignores calls until it is set and showing.
        Dialog[] editor = {null};
        // search reads the sheet through these fields, so only the most recently opened sheet gets
        // results.
        searchKeyword = keyword;
        searchResults = results;
        searchList = listId;
        keyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                // Each keystroke stamps typed and schedules a search 250 ms later with that stamp;
                // search drops any stamp that no longer matches, so only the last keystroke of a
                // burst searches.
                typed = SystemClock.uptimeMillis();
                activity.handler.postDelayed(new SearchListWorksRunnable(activity, typed, null, editor), 250);
            }
        });
        editor[0] = activity.sheet(column);
        // Closing the sheet refreshes both the list page and the index with any works added or
        // removed.
        editor[0].setOnDismissListener(closed -> {
            activity.handler.post(new RenderListPageRunnable(activity, null, name, listId));
            reload();
        });
        typed = SystemClock.uptimeMillis();
        // The first search runs at once with the empty keyword, which every work matches, so the
        // sheet opens filled.
        new SearchListWorksRunnable(activity, typed, null, editor).run();
    }

    /**
     * Lists the works matching the add sheet's keyword, unless a later keystroke came after time;
     * toggled, when given, goes into the list or out of it first.
     */
    void search(long time, Store.Work toggled, Dialog[] editor) {
        // A stale stamp or a closed sheet ends the call, so late searches don't draw into a sheet
        // that is gone.
        if (time != typed || editor[0] == null || !editor[0].isShowing()) return;
        String key = searchKeyword.getText().toString().trim().toLowerCase(Locale.ROOT);
        long listId = searchList;
        LinearLayout results = searchResults;
        Store store = activity.store;
        activity.background(() -> {
            // The toggle flips membership on the worker before members are read, so the redrawn
            // rows show the new state.
            if (toggled != null) store.setListMember(listId, toggled.id, !store.inList(listId, toggled.id));
            Set<Long> members = new HashSet<>(store.listWorkIds(listId));
            Map<Store.Work, Boolean> found = new LinkedHashMap<>();
            for (Store.Work work : store.works())
                if (found.size() < 50 && (work.title + " " + work.creator + " " + work.tags).toLowerCase(Locale.ROOT).contains(key))
                    found.put(work, members.contains(work.id));
            return found;
        }, found -> {
            results.removeAllViews();
            if (found.isEmpty()) results.addView(activity.text("没有找到作品", 14, activity.ui.muted, false));
            for (Map.Entry<Store.Work, Boolean> entry : found.entrySet()) {
                LinearLayout row = row(activity, null, entry.getKey().title,
                        (entry.getValue() ? "已在清单 · " : "轻点加入 · ") + describe(entry.getKey()));
                // A tap reuses the current stamp so its search passes the check, unless a
                // keystroke is still pending.
                row.setOnClickListener(view -> new SearchListWorksRunnable(activity, typed, entry.getKey(), editor).run());
                results.addView(row);
            }
        });
    }

    private void annualFilters(String name, Set<String> years) {
        // Years run newest first and always include the list's own year and the current year, even
        // without completions in them.
        TreeSet<String> yearSet = new TreeSet<>(Collections.reverseOrder());
        yearSet.addAll(years);
        yearSet.add(name.substring(0, 4));
        yearSet.add(String.valueOf(LocalDate.now().getYear()));
        String[] yearLabels = new String[yearSet.size()];
        int[] yearValues = new int[yearSet.size()];
        int at = 0;
        for (String year : yearSet) {
            yearLabels[at] = year + "年";
            yearValues[at++] = Integer.parseInt(year);
        }
        // settings holds the year index, found by the name's first five characters such as
        // "2024年", the kind index and the limit index; each starts at the current list.
        int[] settings = {Arrays.asList(yearLabels).indexOf(name.substring(0, 5)), name.endsWith(KINDS[1]) ? 1 : 0, limit};
        int[][] allowed = {yearValues, {0, 1}, LIMITS};
        // The months and types are copies, so leaving the sheet without 应用 leaves the live filters
        // unchanged.
        int[] range = months.clone();
        List<String> chosen = new ArrayList<>(types);
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
        column.addView(activity.text("筛选年度榜", 18, activity.ui.text, true));
        choice(column, "年份", yearLabels, settings, 0, 0);
        choice(column, "榜单", KINDS, settings, 1, 0);
        choice(column, "显示", LIMIT_LABELS, settings, 2, 0);
        // Months are stored as 1–12, and offset 1 maps them onto MONTHS indexes.
        choice(column, "起始月份", MONTHS, range, 0, 1);
        choice(column, "结束月份", MONTHS, range, 1, 1);
        TextView typeRow = activity.text("类型：" + (chosen.isEmpty() ? "全部" : String.join("、", chosen)), 15, activity.ui.text, false);
        typeRow.setMinHeight(activity.dp(48));
        typeRow.setOnClickListener(view -> {
            // The checked array starts from the sheet's copy, and only 确定 writes it back into
            // chosen.
            boolean[] checked = new boolean[Store.TYPES.length];
            for (int type = 0; type < checked.length; type++) checked[type] = chosen.contains(Store.TYPES[type]);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("类型")
                    .setMultiChoiceItems(Store.TYPES, checked, (shown, which, on) -> checked[which] = on)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (shown, which) -> {
                        chosen.clear();
                        for (int type = 0; type < checked.length; type++) if (checked[type]) chosen.add(Store.TYPES[type]);
                        typeRow.setText("类型：" + (chosen.isEmpty() ? "全部" : String.join("、", chosen)));
                    }).create();
            PageTransitions.dialog(dialog.getWindow());
            dialog.show();
        });
        column.addView(typeRow);
        EditText rating = new EditText(activity);
        activity.ui.field(rating);
        rating.setHint("最低评分（0–10）");
        // An empty field means no minimum; a positive minimum shows in the store's rating format.
        rating.setText(minRating > 0 ? Store.ratingText(minRating) : "");
        column.addView(rating, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        Dialog[] holder = {null};
        column.addView(activity.button("应用", () -> {
            String min = rating.getText().toString().trim();
            List<String> parts = new ArrayList<>();
            if (!chosen.isEmpty()) parts.add(String.join("、", chosen));
            // The month part appears only when the range is narrower than the full year, and the
            // limit label is always last.
            if (range[0] > 1 || range[1] < 12) parts.add(range[0] + "–" + range[1] + "月");
            if (!min.isEmpty()) parts.add(min + " 分以上");
            parts.add(LIMIT_LABELS[settings[2]]);
            // Applying goes through AnnualRankingFiltersRunnable, which carries the sheet's values
            // and leads to applyAnnual.
            new AnnualRankingFiltersRunnable(activity, KINDS, name, yearLabels, allowed, settings, chosen, range,
                    min, String.join(" · ", parts), holder).run();
        }), new LinearLayout.LayoutParams(-1, -2));
        holder[0] = activity.sheet(column);
    }

    /** A row "label：option" that picks one of options into target[slot], stored as its index plus offset. */
    private void choice(LinearLayout column, String label, String[] options, int[] target, int slot, int offset) {
        // Example: target[slot] of 3 with offset 1 shows options[2], and picking index 4 stores 5.
        TextView row = activity.text(label + "：" + options[target[slot] - offset], 15, activity.ui.text, false);
        row.setMinHeight(activity.dp(48));
        row.setOnClickListener(view -> activity.choose(label, options, target[slot] - offset, which -> {
            target[slot] = which + offset;
            row.setText(label + "：" + options[which]);
        }));
        column.addView(row);
    }

    /**
     * Applies the annual filters and shows the ranking of the chosen year and kind; a list of
     * another year is made first, which Store allows only with list.rankings_other_years.
     */
    void applyAnnual(String[] kinds, String selectedList, String[] yearLabels, int[][] allowedValues, int[] settings, List chosenTypes, int[] timeRange, String minRatingText, String label, Dialog[] dialogHolder) {
        // The filter gate comes first; when it fails, nothing is validated or stored.
        if (!Membership.gate(activity, "list.rankings_filter")) return;
        double min;
        try {
            // An empty field means 0, and unreadable text becomes -1 so the range check below
            // rejects it.
            min = minRatingText.isEmpty() ? 0 : Double.parseDouble(minRatingText);
        } catch (NumberFormatException unreadable) {
            min = -1;
        }
        if (min < 0 || min > 10) {
            activity.toast("最低评分为 0 到 10 的数字");
            return;
        }
        if (timeRange[0] > timeRange[1]) {
            activity.toast("起始月份不能晚于结束月份");
            return;
        }
        // The year and kind make the ranking's name, as in 2024 + "年个人" + "高分榜".
        String name = allowedValues[0][settings[0]] + "年个人" + kinds[settings[1]];
        double chosenMin = min;
        // The filters are committed only once the target list's id is known, and then the sheet
        // closes and that list renders with them.
        Consumer<Long> shown = listId -> {
            limit = settings[2];
            types = new ArrayList<String>(chosenTypes);
            months = timeRange.clone();
            minRating = chosenMin;
            annualLabel = label;
            dialogHolder[0].dismiss();
            activity.handler.post(new RenderListPageRunnable(activity, null, name, listId));
        };
        // Staying on the same list reuses the open id without touching the store.
        if (name.equals(selectedList)) shown.accept(shownId);
        else {
            // A list already made is shown as it is; ensureList would be a write, which a guest can't make.
            for (Store.ListItem item : shownLists) if (item.name.equals(name)) {
                shown.accept(item.id);
                return;
            }
            // Only a ranking not yet on the index gets ensureList on the worker, whose result id
            // then feeds the same commit.
            activity.background(() -> activity.store.ensureList(name), shown);
        }
    }

    private void peopleFilters(Set<String> years) {
        List<String> yearValues = new ArrayList<>(years);
        // 不限 sits at index 0 ahead of the sorted years, which is why selectPeople maps index 0 to
        // "".
        yearValues.add(0, "不限");
        String[] yearOptions = yearValues.toArray(new String[0]);
        String[][] allowed = {yearOptions, yearOptions, RATINGS, WORKS, PeopleRanking.SORT_NAMES};
        String[] range = peopleRange.clone();
        int[] settings = peopleSettings.clone();
        // Year indexes are recomputed from the saved range; a year missing from the current years
        // gives -1, which becomes 0, 不限.
        for (int field = 0; field < 2; field++) settings[field] = Math.max(0, yearValues.indexOf(range[field]));
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
        column.addView(activity.text("筛选人物榜", 18, activity.ui.text, true));
        for (int field = 0; field < PEOPLE_FILTERS.length; field++) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(activity.text(PEOPLE_FILTERS[field], 15, activity.ui.text, false), new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            TextView value = activity.text(allowed[field][settings[field]], 15, activity.ui.accent, true);
            line.addView(value);
            // Each row's click goes through PeopleRankingFiltersClickListener, and its field index
            // picks the row.
            line.setOnClickListener(new PeopleRankingFiltersClickListener(activity, range, field, allowed, settings, value));
            column.addView(line);
        }
        Dialog[] holder = {null};
        // The rating becomes an int, 0 for 不限, and the works option is parsed from its label, so
        // "5" gives 5.
        column.addView(activity.button("应用", () -> new PeopleRankingFiltersRunnable(activity, range[0],
                new String[]{range[1]}, new int[][]{settings}, new int[]{settings[2] == 0 ? 0 : Integer.parseInt(RATINGS[settings[2]])},
                RATINGS[settings[2]], new int[]{Integer.parseInt(WORKS[settings[3]])},
                new String[]{PeopleRanking.SORT_NAMES[settings[4]]}, holder).run()), new LinearLayout.LayoutParams(-1, -2));
        holder[0] = activity.sheet(column);
    }

    /** Picks one of allowedValues[field] for the people filter's row; the years go into range too ("" for 不限). */
    void selectPeople(String[] range, int field, String[][] allowedValues, int[] settings, TextView valueLabel) {
        // The pick updates the sheet's copies only; the live filters change in applyPeople.
        activity.choose(PEOPLE_FILTERS[field], allowedValues[field], settings[field], which -> {
            settings[field] = which;
            valueLabel.setText(allowedValues[field][which]);
            if (field < 2) range[field] = which == 0 ? "" : allowedValues[field][which];
        });
    }

    /** Applies the people filters, which need list.creator_rankings_filter, and shows the ranking again. */
    void applyPeople(String startYear, String[] endYearInput, int[][] settings, int[] minimumRatingInput, String minimumRatingLabel, int[] minimumWorksInput, String[] sortInput, Dialog[] editor) {
        // The gate comes first, so a refused user changes no filter.
        if (!Membership.gate(activity, "list.creator_rankings_filter")) return;
        String end = endYearInput[0];
        // Years are four-digit strings, so string order matches numeric order, and an open end on
        // either side skips the check.
        if (!startYear.isEmpty() && !end.isEmpty() && startYear.compareTo(end) > 0) {
            activity.toast("起始年份不能晚于结束年份");
            return;
        }
        peopleRange = new String[]{startYear, end};
        peopleSettings = settings[0].clone();
        peopleRating = minimumRatingInput[0];
        peopleWorks = minimumWorksInput[0];
        // The sort is stored as its index in SORT_NAMES; people passes it on and checks it against
        // 2 for the filter.
        peopleSort = Arrays.asList(PeopleRanking.SORT_NAMES).indexOf(sortInput[0]);
        List<String> parts = new ArrayList<>();
        if (!startYear.isEmpty() || !end.isEmpty())
            parts.add((startYear.isEmpty() ? "最早" : startYear + "年") + "–" + (end.isEmpty() ? "至今" : end + "年"));
        if (peopleRating > 0) parts.add("平均 " + minimumRatingLabel + " 分以上");
        // At least 2 works is the default, so the summary mentions the minimum only above it.
        if (peopleWorks > 2) parts.add("至少 " + peopleWorks + " 部");
        parts.add("按" + sortInput[0]);
        peopleLabel = String.join(" · ", parts);
        editor[0].dismiss();
        // The page re-renders the open ranking, whose load reads the new filters.
        activity.handler.post(new RenderListPageRunnable(activity, null, shownName, shownId));
    }

    static String describe(Store.Work work) {
        // The creator is left out when empty, giving just the type, for example "小说" rather than "
        // · 小说".
        return work.creator.isEmpty() ? work.type : work.creator + " · " + work.type;
    }

    /** Pushes a sub-page: a bar with 返回 and title above content, which scrolls. Returns the bar, for actions. */
    static LinearLayout page(MainActivity activity, String title, LinearLayout content) {
        LinearLayout column = activity.vertical();
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        TextView back = activity.text("返回", 15, activity.ui.accent, false);
        back.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        back.setOnClickListener(view -> activity.back());
        bar.addView(back, new LinearLayout.LayoutParams(-2, activity.dp(52)));
        bar.addView(activity.text(title, 18, activity.ui.text, true), new LinearLayout.LayoutParams(0, -2, 1));
        column.addView(bar);
        content.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(32));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The scroll takes the remaining height under the bar, so a long list scrolls while the
        // bar stays put.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.push(column);
        return bar;
    }

    /**
     * Appends a labelled action to the right end of a page's bar.
     */
    static void action(MainActivity activity, LinearLayout bar, String label, Runnable run) {
        TextView action = activity.text(label, 15, activity.ui.accent, true);
        action.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        action.setOnClickListener(view -> run.run());
        bar.addView(action, new LinearLayout.LayoutParams(-2, activity.dp(52)));
    }

    /** A tappable row: icon (UiIcons' name, or none for null), a title and a muted detail below it. */
    static LinearLayout row(MainActivity activity, String icon, String title, String detail) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(60));
        if (icon != null) row.addView(activity.icon(icon, activity.ui.accent, 24), new LinearLayout.LayoutParams(activity.dp(36), activity.dp(24)));
        LinearLayout text = activity.vertical();
        text.addView(activity.text(title, 16, activity.ui.text, true));
        if (!detail.isEmpty()) text.addView(activity.text(detail, 13, activity.ui.muted, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /** Asks for one line of text; done gets it trimmed after 确定. */
    static void ask(MainActivity activity, String title, String hint, String value, Consumer<String> done) {
        EditText input = new EditText(activity);
        activity.ui.field(input);
        input.setHint(hint);
        input.setText(value);
        LinearLayout frame = activity.vertical();
        frame.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        frame.addView(input, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(frame)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (shown, which) -> done.accept(input.getText().toString().trim())).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
    }
}
