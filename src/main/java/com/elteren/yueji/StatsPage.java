/*
 * Builds the statistics page in two phases. view() returns an empty scrolling column at once, then
 * builds a Data snapshot in the supplier it hands to activity.background and fills the column in
 * the callback. Data makes one pass over the shown year's calendar records. From that pass it
 * counts footprints, completions and quotes per month, fills the heat-map days, and gathers each
 * work's distinct active days, which feed MonthlyKeywords. The fields year, month, compact and
 * period outlive each rebuild: controls change them and call activity.refresh(), and several
 * controls do nothing unless Membership.gate returns true.
 */
package com.elteren.yueji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The statistics page: a year's time orbit, heat map and monthly word cloud, the works by
 * category, recorded durations and purchases, and the year's report image.
 */
final class StatsPage {
    /**
     * Takes the first run of digits with an optional fraction, so "约 12.5 元" yields 12.5; signs
     * and currency marks are ignored.
     */
    private static final Pattern PRICE = Pattern.compile("\\d+(?:\\.\\d+)?");
    private final MainActivity activity;
    private int year = LocalDate.now().getYear();
    /**
     * Zero-based month index (0..11), matching the per-month arrays in Data and the index used to
     * read data.words.
     */
    private int month = LocalDate.now().getMonthValue() - 1;
    /**
     * When set, the heat map is added directly instead of inside a horizontal scroller.
     */
    private boolean compact;
    /** A purchase year, or "" for every purchase. */
    private String period = "";

    StatsPage(MainActivity activity) {
        this.activity = activity;
    }

    /** What the page reads from the store, and the year's figures drawn from it. */
    private static final class Data {
        /**
         * Everything here is read or derived inside the constructor, so the callback in view()
         * only reads finished values.
         */
        final List<Store.Work> works;
        final List<FootprintTimeline.Category> categories;
        final Map<Long, Long> durations;
        /**
         * One entry per date that had a footprint or a quote in the year, so its size is the
         * year's active-day count.
         */
        final Map<LocalDate, ActivityHeatmap.Day> days = new HashMap<>();
        /**
         * Indexed by month minus one, like completed and active.
         */
        final int[] footprints = new int[12];
        final int[] completed = new int[12];
        final int[] active = new int[12];
        final List<List<MonthlyKeywords.Word>> words;
        int quotes;

        Data(Store store, int year) {
            works = store.works();
            categories = CalendarPage.categories(store);
            durations = store.totalDurations();
            // Days a work was active in, by month, for the keywords.
            Map<Long, Map<Integer, Set<String>>> activeDays = new HashMap<>();
            for (TimelineData.Entry entry : CalendarPage.records(store, works)) {
                // Entries are read as yyyy-MM-dd strings, with the year at characters 0..3 and the
                // month at 5..6; "2024-03-15" in year 2024 gives month index 2, and other years
                // are skipped.
                if (!TimelineData.validDay(entry.day) || Integer.parseInt(entry.day.substring(0, 4)) != year) continue;
                int month = Integer.parseInt(entry.day.substring(5, 7)) - 1;
                // Quotes add to the heat map and to the keyword activity but not to footprints or
                // completions.
                if (entry.quote) {
                    quotes++;
                    ActivityHeatmap.quote(days, entry.day, entry.workId, 1);
                } else {
                    footprints[month]++;
                    // Only records whose status is exactly "已完成" count as completions.
                    if (entry.status.equals("已完成")) completed[month]++;
                    ActivityHeatmap.footprint(days, entry.day, entry.workId, 1, entry.durationMs);
                }
                // Day strings go into a set, so several records of one work on the same day count
                // as one active day.
                activeDays.computeIfAbsent(entry.workId, id -> new HashMap<>())
                        .computeIfAbsent(month, key -> new HashSet<>()).add(entry.day);
            }
            // days holds only this year's dates, so the month of each key is enough to bucket it.
            for (LocalDate day : days.keySet()) active[day.getMonthValue() - 1]++;
            List<MonthlyKeywords.Work> terms = new ArrayList<>();
            // Each work's keyword terms are its tags, plus genre and creator joined with a comma
            // and split the same way.
            for (Store.Work work : works) terms.add(new MonthlyKeywords.Work(work.id, work.title,
                    Store.splitTags(work.tags), Store.splitTags(work.genre + "," + work.creator)));
            List<MonthlyKeywords.Activity> activities = new ArrayList<>();
            // One Activity per work and month, weighted by that work's number of distinct active
            // days in the month.
            activeDays.forEach((workId, months) -> months.forEach((month, dayset) ->
                    activities.add(new MonthlyKeywords.Activity(workId, month, dayset.size()))));
            // cloud() looks this list up by the zero-based month index.
            words = MonthlyKeywords.summarize(terms, activities);
        }

        int sum(int[] values) {
            int sum = 0;
            for (int value : values) sum += value;
            return sum;
        }
    }

    View view() {
        AccountUi ui = activity.ui;
        LinearLayout page = activity.page("统计");
        LinearLayout column = activity.vertical();
        column.setPadding(0, 0, 0, activity.dp(24));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Store store = activity.store;
        // Copies the year into a local so the snapshot is computed for the year shown when view()
        // ran.
        int shown = year;
        activity.background(() -> new Data(store, shown), data -> {
            LinearLayout switcher = row();
            switcher.addView(arrow("‹", "上一年", -1));
            TextView title = activity.text(year + " 年", 18, ui.text, true);
            title.setGravity(Gravity.CENTER);
            switcher.addView(title, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
            switcher.addView(arrow("›", "下一年", 1));
            // The report uses this same snapshot rather than reading the store again.
            switcher.addView(chip("生成报告", () -> report(data)));
            column.addView(switcher);
            column.addView(activity.text("足迹 " + data.sum(data.footprints) + " 条 · 摘抄 " + data.quotes
                    + " 条 · 活跃 " + data.days.size() + " 天 · 完成 " + data.sum(data.completed) + " 次",
                    13, ui.muted, false));

            LinearLayout cloud = activity.vertical();
            column.addView(section("时光轨道", null));
            // Picking a month only updates the month field and redraws the keyword box; the rest
            // of the page stays as it is.
            column.addView(new TimeOrbitView(activity, activity.palette, year, month, data.footprints,
                    data.completed, data.active, chosen -> {
                        month = chosen;
                        cloud(cloud, data);
                    }), new LinearLayout.LayoutParams(-1, -2));
            column.addView(cloud);
            // Fills the box once for the month chosen before the orbit is touched.
            cloud(cloud, data);

            // The chip names the view it switches to. Toggling it rebuilds the whole page because
            // the heat map's container depends on compact.
            column.addView(section("热力图", chip(compact ? "普通视图" : "紧凑视图", () -> {
                if (!Membership.gate(activity, "stats.heatmap_compact_view")) return;
                compact = !compact;
                activity.refresh();
            })));
            HeatmapYearView heatmap = new HeatmapYearView(activity, year, LocalDate.now(), data.days,
                    levels(), ui.muted, ui.border, ThemePalette.alpha(ui.border, 96),
                    chosen -> activity.openCalendar(year, chosen + 1));
            if (compact) column.addView(heatmap);
            else {
                HorizontalScrollView wide = new HorizontalScrollView(activity);
                wide.setHorizontalScrollBarEnabled(false);
                wide.addView(heatmap);
                column.addView(wide);
                // This year opens on today's weeks.
                if (year == LocalDate.now().getYear()) wide.post(() -> wide.scrollTo(heatmap.getWidth()
                        * LocalDate.now().getDayOfYear() / 366 - wide.getWidth() / 2, 0));
            }
            // The onboarding spotlight points at the heat map whichever container holds it.
            activity.guide("guide_scene_stats", new SpotlightGuide.Step(heatmap,
                    OnboardingCatalog.message("guide_scene_stats"), false));

            column.addView(section("作品构成", null));
            column.addView(composition(data));
            column.addView(section("时长", null));
            durations(column, data);
            // The chip shows "全部时间" while period is empty; choosing another period needs the gate
            // to pass.
            column.addView(section("消费", chip(period.isEmpty() ? "全部时间" : period + " 年", () -> {
                if (Membership.gate(activity, "stats.purchase_period_switch")) choosePeriod(data);
            })));
            purchases(column, data);
        });
        return page;
    }

    /** The selected month's keywords. */
    private void cloud(LinearLayout box, Data data) {
        // Clearing first lets repeated calls from the orbit replace the old cloud instead of
        // stacking.
        box.removeAllViews();
        List<MonthlyKeywords.Word> words = data.words.get(month);
        box.addView(activity.text((month + 1) + " 月关键词", 15, activity.ui.text, true));
        // An empty month shows a note instead of an empty cloud.
        if (words.isEmpty()) box.addView(activity.text("这个月还没有记录", 13, activity.ui.muted, false));
        else box.addView(new MonthlyWordCloud(activity, words, colors()));
    }

    private View composition(Data data) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Work work : data.works) {
            // Works are counted by the same category key that openCategory filters on, so a slice
            // and its sub-page agree.
            counts.merge(TimelineData.categoryKey(work.categoryId, work.type), 1, Integer::sum);
        }
        List<WorkCompositionView.Entry> entries = new ArrayList<>();
        int[] colors = colors();
        // Entries follow the order of data.categories, and categories with no works are skipped.
        // Colours go by entry position, not by category, so the fifth entry shown wraps back to
        // colors[0].
        for (FootprintTimeline.Category category : data.categories) {
            Integer count = counts.get(category.key);
            if (count != null) entries.add(new WorkCompositionView.Entry(category.key, category.name,
                    count, colors[entries.size() % colors.length]));
        }
        AccountUi ui = activity.ui;
        // The total is every work. A work whose key matches no category still counts in it but has
        // no slice.
        return new WorkCompositionView(activity, entries, data.works.size(), ui.surface, ui.text,
                ui.muted, ui.accent, ui.border, entry -> openCategory(entry, data));
    }

    /** A sub-page listing the works of one category; a work opens its detail page. */
    private void openCategory(WorkCompositionView.Entry entry, Data data) {
        // Rows are built from the snapshot, so the list reflects the data as of the last page
        // build.
        LinearLayout page = activity.page(entry.name);
        for (Store.Work work : data.works) {
            if (!entry.key.equals(TimelineData.categoryKey(work.categoryId, work.type))) continue;
            TextView row = activity.text(work.title, 16, activity.ui.text, false);
            row.setPadding(0, activity.dp(10), 0, activity.dp(10));
            row.setOnClickListener(view -> activity.openWork(work.id));
            page.addView(row);
        }
        activity.push(page);
    }

    /** The total recorded time, and the works with the most of it. */
    private void durations(LinearLayout column, Data data) {
        long total = 0;
        // The map comes from store.totalDurations() and is not filtered by the shown year here.
        for (long value : data.durations.values()) total += value;
        column.addView(activity.text("累计时长 " + hours(total), 14, activity.ui.text, false));
        List<Store.Work> ranked = new ArrayList<>();
        // Only works with a recorded duration are ranked. Sorting is descending, and the get calls
        // below always find a value because of this containsKey check.
        for (Store.Work work : data.works) if (data.durations.containsKey(work.id)) ranked.add(work);
        ranked.sort((left, right) -> Long.compare(data.durations.get(right.id), data.durations.get(left.id)));
        // At most five works are listed; fewer if fewer have durations.
        for (Store.Work work : ranked.subList(0, Math.min(5, ranked.size()))) {
            column.addView(activity.text(work.title + "  " + hours(data.durations.get(work.id)), 13,
                    activity.ui.muted, false));
        }
    }

    /** Purchased works of the period and the sum of their prices. */
    private void purchases(LinearLayout column, Data data) {
        int count = 0;
        double spent = 0;
        for (Store.Work work : data.works) {
            // Period is a prefix test on purchaseMonth, so "" matches every purchased work and
            // "2024" matches any month of that year.
            if (!work.purchased || !work.purchaseMonth.startsWith(period)) continue;
            count++;
            Matcher price = PRICE.matcher(work.price);
            // A purchase whose price has no number still counts toward the total count but adds
            // nothing to the sum.
            if (price.find()) spent += Double.parseDouble(price.group());
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        column.addView(activity.text("已购 " + count + " 部 · 合计 ¥" + String.format(Locale.US, "%.2f", spent),
                14, activity.ui.text, false));
    }

    private void choosePeriod(Data data) {
        // The TreeSet drops duplicate years and sorts them. Months shorter than four characters
        // are left out.
        TreeSet<String> years = new TreeSet<>();
        for (Store.Work work : data.works) {
            if (work.purchased && work.purchaseMonth.length() >= 4) years.add(work.purchaseMonth.substring(0, 4));
        }
        List<String> options = new ArrayList<>(years.descendingSet());
        // The empty option means all time and always comes first; {"2023","2024"} gives ["",
        // "2024", "2023"].
        options.add(0, "");
        String[] labels = new String[options.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = options.get(index).isEmpty() ? "全部时间" : options.get(index) + " 年";
        }
        // The current period is preselected by its position in options, and choosing one rebuilds
        // the page.
        activity.choose("消费统计范围", labels, options.indexOf(period), choice -> {
            period = options.get(choice);
            activity.refresh();
        });
    }

    /**
     * The year's report: its figures and the heat map on the report palette, drawn to a bitmap
     * for the showcase dialog.
     */
    private void report(Data data) {
        StatsReportLayout report = new StatsReportLayout(activity, activity.palette, year + " 年度统计",
                "阅记 · " + MainActivity.today());
        LinearLayout overview = activity.vertical();
        overview.addView(report.label("年度概览", 16, report.palette.text, true));
        overview.addView(report.metric("足迹", data.sum(data.footprints) + " 条", true));
        overview.addView(report.metric("摘抄", data.quotes + " 条", false));
        overview.addView(report.metric("活跃天数", data.days.size() + " 天", false));
        overview.addView(report.metric("完成", data.sum(data.completed) + " 次", false));
        report.section(overview);
        LinearLayout heat = activity.vertical();
        heat.addView(report.label("记录热力图", 16, report.palette.text, true));
        heat.addView(report.yearHeatmap(year, LocalDate.now(), data.days, levels(),
                ThemePalette.alpha(report.palette.muted, 40)));
        report.section(heat);
        report.finish();
        // The report is never attached to a window. It is measured at a fixed 390dp width with
        // unbounded height, then laid out by hand before drawing, or it would have no size.
        int width = activity.dp(390);
        report.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        report.layout(0, 0, width, report.getMeasuredHeight());
        // The bitmap is exactly the measured report height, so it holds the whole report with
        // nothing cut off.
        Bitmap bitmap = Bitmap.createBitmap(width, report.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        report.draw(new Canvas(bitmap));
        activity.showcase = new WorkShowcaseDialog(activity,
                new WorkShowcaseDialog.ImageData(bitmap, year + " 年度统计"), activity.palette);
    }

    /** A step to another year: a Pro feature, so a Free user meets its prompt. */
    private View arrow(String label, String description, int step) {
        // After the gate passes, the year moves by step. The month resets to the current month for
        // this year, or to January for any other year, before the page rebuilds.
        return CalendarPage.arrow(activity, label, description, () -> {
            if (!Membership.gate(activity, "stats.year_switch")) return;
            year += step;
            month = year == LocalDate.now().getYear() ? LocalDate.now().getMonthValue() - 1 : 0;
            activity.refresh();
        });
    }

    /** A section title with an optional action at its right. */
    private View section(String title, View action) {
        LinearLayout line = row();
        line.setPadding(0, activity.dp(20), 0, activity.dp(8));
        line.addView(activity.text(title, 17, activity.ui.text, true), new LinearLayout.LayoutParams(0, -2, 1));
        // A null action leaves the title alone on the row, taking its full width.
        if (action != null) line.addView(action);
        return line;
    }

    private TextView chip(String label, Runnable action) {
        return CalendarPage.chip(activity, label, false, action);
    }

    private LinearLayout row() {
        return CalendarPage.row(activity);
    }

    /** Heat map colours by level 1..4, from a light to the full primary; 0 is drawn as a border. */
    private int[] levels() {
        ThemePalette palette = activity.palette;
        // Five colours for levels 0 to 4, with level 0 the plain surface.
        return new int[]{palette.surface, ThemePalette.mix(palette.primary, palette.surface, .3f),
                ThemePalette.mix(palette.primary, palette.surface, .55f),
                ThemePalette.mix(palette.primary, palette.surface, .8f), palette.primary};
    }

    /** The palette's four hues, darkened towards the text colour so that words stay readable. */
    private int[] colors() {
        ThemePalette palette = activity.palette;
        int[] colors = {palette.primary, palette.secondary, palette.accent, palette.atmosphere};
        // Each hue is mixed with the text colour at weight .7 before use in the cloud and
        // composition.
        for (int index = 0; index < colors.length; index++) colors[index] = ThemePalette.mix(colors[index], palette.text, .7f);
        return colors;
    }

    private static String hours(long milliseconds) {
        // Milliseconds to hours with one decimal: 5_400_000 ms becomes "1.5 小时".
        return String.format(Locale.US, "%.1f 小时", milliseconds / 3_600_000.0);
    }
}
