/*
 * Builds a quotes page whose search field, year chips, summary and list are all refreshed by
 * load(), which reads a Batch in the background and applies it on the callback only if the search
 * hasn't changed meanwhile. show() appends rows, adds a year heading whenever the year changes,
 * and ends with a button that calls more() for the next page at the running offset. The selecting
 * flag and the chosen map are shared by the row click handlers, count(), share() and select().
 * view() must run first, since load() and select() write into the summary, years, list and bar
 * views it creates.
 */
package com.elteren.yueji;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The quotes page: the excerpts and comic plots of every work, newest first, in pages under year
 * headings. It searches body, thoughts, chapter and work title; a year jumps to its first quote;
 * batch selection shares the chosen excerpts as cards.
 */
final class QuotesPage {
    /**
     * The page size for both Batch and more(); show() treats a page shorter than this as the last
     * one.
     */
    private static final int PAGE = 20;
    private final MainActivity activity;
    /**
     * The trimmed query is kept across view() calls, so a rebuilt page reopens with the field
     * filled and visible when it isn't empty.
     */
    private String search = "";
    private boolean selecting;
    /** The chosen quotes by id, in the order chosen. */
    private final Map<Long, Store.Quote> chosen = new LinkedHashMap<>();
    private LinearLayout list;
    private TextView summary;
    private LinearLayout years;
    private TextView selection;
    private View bar;
    /** What the list shows: quotes from offset start on, under these year counts. */
    private int start;
    /**
     * Each load replaces these maps and lists; the code treats days as one entry per quote in list
     * order, so an index into it is a list offset for jump() and its size is the total for the
     * more button.
     */
    private Map<String, Integer> yearCounts = new LinkedHashMap<>();
    private List<String> days = new ArrayList<>();
    private Map<Long, String> slogans = new LinkedHashMap<>();
    /**
     * Year of the last heading added; load() resets it so a fresh list always begins with a
     * heading, while more() keeps it so a page continuing the same year adds none.
     */
    private String lastYear;

    QuotesPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        AccountUi ui = activity.ui;
        LinearLayout page = activity.page("摘抄");
        // The title row made by page() is moved into top, so the actions sit beside it.
        View title = page.getChildAt(0);
        page.removeView(title);
        LinearLayout top = new LinearLayout(activity);
        top.addView(title, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        EditText field = new EditText(activity);
        ui.field(field);
        field.setHint("搜索摘抄、想法、章节或作品");
        field.setText(search);
        field.setVisibility(search.isEmpty() ? View.GONE : View.VISIBLE);
        top.addView(action("批选", () -> select(!selecting)));
        top.addView(action("搜索", () -> field.setVisibility(field.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE)));
        top.addView(action("＋", this::add));
        page.addView(top, 0);
        page.addView(field, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            // Every edit reloads from offset 0; loads still running for an older query are then
            // dropped by the query check in load().
            @Override public void afterTextChanged(Editable text) {
                search = text.toString().trim();
                load(0);
            }
        });
        summary = activity.text("", 13, ui.muted, false);
        page.addView(summary, new LinearLayout.LayoutParams(-1, activity.dp(32)));
        years = new LinearLayout(activity);
        HorizontalScrollView yearScroll = new HorizontalScrollView(activity);
        yearScroll.setHorizontalScrollBarEnabled(false);
        yearScroll.addView(years);
        page.addView(yearScroll);
        LinearLayout actions = new LinearLayout(activity);
        selection = activity.text("", 14, ui.text, true);
        actions.addView(selection, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        actions.addView(action("分享", this::share));
        actions.addView(action("完成", () -> select(false)));
        actions.setVisibility(selecting ? View.VISIBLE : View.GONE);
        bar = actions;
        page.addView(bar);
        list = activity.vertical();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        load(0);
        activity.guide("guide_scene_quotes", new SpotlightGuide.Step(top,
                OnboardingCatalog.message("guide_scene_quotes"), false));
        return page;
    }

    /**
     * Shows the quotes from offset on: the counts, years and days are read again, and the list
     * restarts there. A later page arrives through more().
     */
    private void load(int offset) {
        Store store = activity.store;
        String query = search;
        activity.background(() -> new Batch(store, query, offset), batch -> {
            // Stale guard: if a load for "春" is still running when the field reads "春天", its batch
            // is thrown away.
            if (!query.equals(search)) return;
            yearCounts = batch.years;
            days = batch.days;
            slogans = batch.slogans;
            start = offset;
            lastYear = null;
            // Days are counted distinct: days 2023-05-01, 2023-05-01, 2023-06-02 give 2 天 beside
            // the full count.
            summary.setText(batch.count == 0 ? (query.isEmpty() ? "还没有摘抄，点“＋”选择作品添加" : "没有找到相关摘抄")
                    : "共 " + batch.count + " 条 · " + new HashSet<>(days).size() + " 天");
            years.removeAllViews();
            for (Map.Entry<String, Integer> year : yearCounts.entrySet()) {
                TextView chip = action(year.getKey() + " · " + year.getValue(), () -> jump(year.getKey()));
                chip.setBackground(activity.ui.shape(activity.ui.soft, 14));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.rightMargin = activity.dp(8);
                years.addView(chip, params);
            }
            list.removeAllViews();
            show(batch.quotes, offset);
        });
    }

    /** Restarts the list at the first quote of year, as quoteDays orders them. */
    private void jump(String year) {
        // Linear search for the first day in that year: with days 2024-03-01, 2024-01-09,
        // 2023-12-30, jump("2023") loads offset 2; a year with no day does nothing.
        for (int index = 0; index < days.size(); index++)
            if (year(days.get(index)).equals(year)) {
                load(index);
                return;
            }
    }

    /** Adds quotes, read at offset, with a year heading wherever the year changes, then "more" when some are left. */
    private void show(List<Store.Quote> quotes, int offset) {
        AccountUi ui = activity.ui;
        for (Store.Quote quote : quotes) {
            String year = year(quote.day);
            if (!year.equals(lastYear)) {
                lastYear = year;
                // The heading shows the whole year's count from yearCounts, not just the rows
                // loaded so far.
                TextView heading = activity.text(year + " · " + yearCounts.getOrDefault(year, 0) + " 条", 15,
                        ui.text, true);
                heading.setPadding(0, activity.dp(12), 0, activity.dp(4));
                list.addView(heading);
            }
            list.addView(row(quote));
        }
        int next = offset + quotes.size();
        // With offset 0, 20 quotes and 45 days, next is 20 and the button says 25 are left; at
        // offset 40 a short page of 5 adds no button.
        if (quotes.size() < PAGE || next >= days.size()) return;
        // The array lets the button's own click remove it before the next page is appended.
        TextView[] more = {null};
        more[0] = activity.button("加载更多（还有 " + (days.size() - next) + " 条）", () -> {
            list.removeView(more[0]);
            more(next);
        });
        list.addView(more[0]);
    }

    private void more(int offset) {
        Store store = activity.store;
        String query = search;
        // Only the page is read here; counts, years and days stay as the last load() left them.
        activity.background(() -> store.quotePage(query, PAGE, offset), quotes -> {
            if (query.equals(search)) show(quotes, offset);
        });
    }

    /** Store's grouping: the first four characters, or 日期未知 for a shorter day. */
    private static String year(String day) {
        // For example "2023-05-01" gives "2023", while an empty day gives 日期未知.
        return day.length() >= 4 ? day.substring(0, 4) : "日期未知";
    }

    private View row(Store.Quote quote) {
        AccountUi ui = activity.ui;
        LinearLayout row = activity.vertical();
        row.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        // Rows read chosen when built, so a reload keeps the highlight of quotes still chosen.
        row.setBackground(ui.outlined(chosen.containsKey(quote.id) ? ui.soft : ui.surface, 14));
        TextView body = activity.text(Store.displayQuoteBody(quote.body), 15, ui.text, false);
        body.setMaxLines(8);
        row.addView(body);
        String meta = (quote.kind.equals("comic_plot") ? "剧情介绍 · " : "")
                + (Store.sloganText(quote.body).equals(slogans.get(quote.workId)) ? "短句 · " : "")
                + "《" + quote.title + "》" + (quote.chapter.isEmpty() ? "" : " · " + quote.chapter)
                + (quote.day.isEmpty() ? "" : " · " + quote.day);
        row.addView(activity.text(meta, 12, ui.muted, false));
        if (!quote.comment.isEmpty()) row.addView(activity.text("想法：" + quote.comment, 13, ui.muted, false));
        row.setOnClickListener(view -> {
            if (!selecting) {
                edit(quote);
                return;
            }
            // remove() returns null when the quote wasn't chosen, so one click toggles; the
            // LinkedHashMap keeps the order of choosing for share().
            if (chosen.remove(quote.id) == null) chosen.put(quote.id, quote);
            row.setBackground(ui.outlined(chosen.containsKey(quote.id) ? ui.soft : ui.surface, 14));
            count();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = activity.dp(10);
        row.setLayoutParams(params);
        return row;
    }

    private void edit(Store.Quote quote) {
        Store store = activity.store;
        // After a save or delete the list reloads at start, so the user stays at the same place.
        activity.background(() -> store.work(quote.workId), work -> activity.editQuote(work, quote, () -> load(start)));
    }

    /** A new excerpt: the user picks its work first. */
    private void add() {
        Store store = activity.store;
        activity.background(store::works, works -> {
            if (works.isEmpty()) {
                activity.toast("请先在书架添加作品");
                return;
            }
            String[] titles = new String[works.size()];
            for (int index = 0; index < titles.length; index++) titles[index] = works.get(index).title;
            activity.choose("选择作品", titles, -1, index -> activity.editQuote(works.get(index), null, () -> {
                // The search is cleared so a filter can't hide the new excerpt once the page is
                // refreshed.
                search = "";
                activity.refresh();
            }));
        });
    }

    private void select(boolean on) {
        selecting = on;
        // Chosen is cleared both on entering and leaving, and the reload at start redraws every
        // row without its highlight.
        chosen.clear();
        bar.setVisibility(on ? View.VISIBLE : View.GONE);
        count();
        load(start);
        // The hint's condition reads selecting, so it can tell whether selection is still on.
        if (on) activity.guides.hint("guide_scene_quote_share", selection, activity.palette, () -> selecting);
    }

    private void count() {
        selection.setText("已选 " + chosen.size() + " 条");
    }

    private void share() {
        if (chosen.isEmpty()) activity.toast("请先选择摘抄");
        else activity.shareImages.shareQuotes(new ArrayList<>(chosen.values()));
    }

    private TextView action(String label, Runnable action) {
        TextView view = activity.text(label, 14, activity.ui.accent, true);
        view.setPadding(activity.dp(10), 0, activity.dp(10), 0);
        view.setMinHeight(activity.dp(40));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    /** One read for load: the counts, years, days and short lines of the search, and the page at offset. */
    private static final class Batch {
        final int count;
        final Map<String, Integer> years;
        final List<String> days;
        final Map<Long, String> slogans;
        final List<Store.Quote> quotes;

        /**
         * Five separate store reads with the same search on the background thread; a change made
         * between them could leave the counts and the page out of step.
         */
        Batch(Store store, String search, int offset) {
            count = store.quoteCount(search);
            years = store.quoteYearCounts(search);
            days = store.quoteDays(search);
            slogans = store.slogans();
            quotes = store.quotePage(search, PAGE, offset);
        }
    }
}
