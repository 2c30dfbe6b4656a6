package com.elteren.yueji;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calendar and timeline page. The calendar shows a month, a week or a year of footprints and
 * quotes with the covers or titles of each day's works; tapping a day lists its records below.
 * The timeline tab hosts FootprintTimeline with the activity as its host.
 */
final class CalendarPage {
    private static final String[] MODES = {"月", "周", "时间线"};
    private static final String[] DISPLAYS = {"封面", "作品名", "多封面"};
    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private final MainActivity activity;
    /** Kept between timeline instances, so a return finds the month and position it left. */
    private final FootprintTimeline.State timelineState = new FootprintTimeline.State();
    /** Every footprint and quote of the store, and the category choices, from the last load. */
    private List<TimelineData.Entry> entries = new ArrayList<>();
    private List<FootprintTimeline.Category> categories = new ArrayList<>();
    private FootprintTimeline timeline;
    /** Index into MODES; the year view is a state of the month mode. */
    private int mode;
    private boolean year;
    /** Index into DISPLAYS; 多封面 passes the calendar.multi_cover gate first. */
    private int display;
    private String category = "";
    /** Months from this month, and in the week mode a day of the shown week. */
    private int offset;
    private String week = "";
    /** The day whose records the panel lists; "" shows the month's totals. */
    private String selected = "";
    private long titleTapped;
    private FrameLayout body;
    private TextView control;
    private LinearLayout panel;

    CalendarPage(MainActivity activity) {
        this.activity = activity;
    }

    View view() {
        if (timeline != null) timeline.dispose();
        timeline = null;
        LinearLayout root = activity.vertical();
        LinearLayout head = head();
        root.addView(head);
        Store store = activity.store;
        // The timeline tab loads its own months; only the calendar reads every record.
        boolean calendar = mode < 2;
        activity.background(() -> {
            categories = categories(store);
            return calendar ? records(store, store.works()) : new ArrayList<TimelineData.Entry>();
        }, loaded -> {
            entries = loaded;
            if (calendar) {
                root.addView(calendar(), new LinearLayout.LayoutParams(-1, 0, 1));
                render();
                activity.guide("guide_calendar", new SpotlightGuide.Step(body, control,
                        OnboardingCatalog.message("guide_calendar"), SpotlightGuide.Gesture.PINCH, null));
                return;
            }
            // The timeline collapses the header as its list scrolls, so the header moves into it.
            root.removeView(head);
            timeline = new FootprintTimeline(activity, store, activity.worker, activity.palette,
                    activity, timelineState, categories, head);
            root.addView(timeline, new LinearLayout.LayoutParams(-1, 0, 1));
            activity.guide("guide_scene_timeline", new SpotlightGuide.Step(
                    timeline.guideTargets()[0], OnboardingCatalog.message("guide_scene_timeline"), false));
        });
        return root;
    }

    /** Turns to the month view of month (1..12) of year, as the heat map's month labels ask. */
    void open(int year, int month) {
        mode = 0;
        this.year = false;
        selected = "";
        offset = (int) ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.of(year, month));
    }

    /** The title with the display and filter choices at its right, then the mode tabs. */
    private LinearLayout head() {
        AccountUi ui = activity.ui;
        LinearLayout head = activity.page("日历");
        View title = head.getChildAt(0);
        head.removeView(title);
        LinearLayout top = row();
        top.addView(title, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        if (mode < 2) {
            top.addView(chip(DISPLAYS[display], false, this::chooseDisplay));
            top.addView(chip(category.isEmpty() ? "全部类别" : name(category), false, this::chooseCategory));
        }
        head.addView(top);
        LinearLayout tabs = row();
        tabs.setPadding(0, 0, 0, activity.dp(8));
        for (int index = 0; index < MODES.length; index++) {
            int target = index;
            tabs.addView(chip(MODES[index], index == mode, () -> {
                if (target == 1) week = LocalDate.now().toString();
                mode = target;
                year = false;
                activity.refresh();
            }));
        }
        head.setBackgroundColor(ui.background);
        head.addView(tabs);
        return head;
    }

    /** The arrows and the title control, the pinchable body and the day panel. */
    private View calendar() {
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(16));
        LinearLayout bar = row();
        control = activity.text("", 17, activity.ui.text, true);
        control.setGravity(Gravity.CENTER);
        control.setContentDescription("年月标题，双击回到当月");
        // Two taps within the double-tap timeout return to this month (or this week).
        control.setOnClickListener(view -> {
            long now = SystemClock.uptimeMillis();
            boolean twice = now - titleTapped <= ViewConfiguration.getDoubleTapTimeout();
            titleTapped = twice ? 0 : now;
            if (!twice) return;
            week = LocalDate.now().toString();
            offset = 0;
            year = false;
            render();
        });
        bar.addView(arrow("‹", "上一页", -1));
        bar.addView(control, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        bar.addView(arrow("›", "下一页", 1));
        column.addView(bar);
        ScaleGestureDetector pinch = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    private float scale;

                    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                        scale = 1;
                        return true;
                    }

                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        scale *= detector.getScaleFactor();
                        return true;
                    }

                    /** Pinching in shows the year, spreading out the month again. */
                    @Override public void onScaleEnd(ScaleGestureDetector detector) {
                        if (mode != 0 || (year ? scale <= 1.25f : scale >= 0.8f)) return;
                        year = !year;
                        render();
                    }
                });
        body = new FrameLayout(activity) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                pinch.onTouchEvent(event);
                if (event.getPointerCount() > 1) getParent().requestDisallowInterceptTouchEvent(true);
                super.dispatchTouchEvent(event);
                return true;
            }
        };
        LinearLayout content = activity.vertical();
        content.addView(body);
        panel = activity.vertical();
        panel.setPadding(0, activity.dp(12), 0, 0);
        content.addView(panel);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    /** Posts the rebuild of what the state names: the month, its year, or the week. */
    private void render() {
        if (mode == 1) body.post(new CalendarTitleWeekRunnable(activity, week, body, offset, control));
        else showMonth(offset, false);
    }

    /**
     * Posts the rebuild of the month target months from this one (or its year), sliding in from
     * above when growDown.
     */
    private void showMonth(int target, boolean growDown) {
        body.post(new CalendarRunnable(activity, title(target), body, target, control, growDown, panel));
    }

    /** Steps the shown month, year or week by step. */
    private View arrow(String label, String description, int step) {
        return arrow(activity, label, description, () -> {
            if (mode == 1) {
                body.post(new CalendarTitleWeekRunnable(activity, TimelineData.plusDays(week, 7 * step),
                        body, offset, control));
            } else {
                showMonth(offset + (year ? 12 * step : step), step < 0);
            }
        });
    }

    private String title(int offset) {
        YearMonth month = YearMonth.now().plusMonths(offset);
        return year ? month.getYear() + "年" : month.getYear() + "年" + month.getMonthValue() + "月";
    }

    /**
     * calendarAction's work: the month offset months from this one (or its year) in body, sliding
     * in from above when growDown, with title in yearMonthControl and panel listing the selected
     * day or the month's totals.
     */
    void month(String title, FrameLayout body, int offset, TextView yearMonthControl,
               boolean growDown, View panel) {
        this.offset = offset;
        yearMonthControl.setText(title);
        YearMonth month = YearMonth.now().plusMonths(offset);
        Map<String, List<TimelineData.Group>> byDay = byDay(year ? String.valueOf(month.getYear()) : month.toString());
        LinearLayout grid = activity.vertical();
        if (year) {
            for (int quarter = 0; quarter < 4; quarter++) {
                LinearLayout line = row();
                for (int index = 1; index <= 3; index++) {
                    line.addView(monthCell(month.withMonth(quarter * 3 + index), byDay),
                            new LinearLayout.LayoutParams(0, activity.dp(72), 1));
                }
                grid.addView(line);
            }
        } else {
            LinearLayout names = row();
            for (String name : WEEKDAYS) names.addView(centered(name, 12, activity.ui.muted),
                    new LinearLayout.LayoutParams(0, activity.dp(28), 1));
            grid.addView(names);
            String last = month.atEndOfMonth().toString();
            for (String start = TimelineData.weekStart(month.atDay(1).toString());
                 start.compareTo(last) <= 0; start = TimelineData.plusDays(start, 7)) {
                LinearLayout line = row();
                for (int index = 0; index < 7; index++) {
                    String day = TimelineData.plusDays(start, index);
                    line.addView(dayCell(day, day.startsWith(month.toString()), byDay),
                            new LinearLayout.LayoutParams(0, activity.dp(display == 1 ? 70 : 64), 1));
                }
                grid.addView(line);
            }
        }
        if (!selected.startsWith(month.toString())) selected = "";
        swap(body, grid, growDown);
        details((LinearLayout) panel, month.toString());
    }

    /**
     * calendarTitleWeekAction's work: the week that holds cell, one row a day with its works, and
     * the week's totals against the week before.
     */
    void week(String cell, FrameLayout body, int offset, TextView yearMonthControl) {
        this.offset = offset;
        week = cell;
        String start = TimelineData.weekStart(cell);
        yearMonthControl.setText(FootprintTimeline.shortDay(start) + "—"
                + FootprintTimeline.shortDay(TimelineData.plusDays(start, 6)));
        TimelineData.Week totals = TimelineData.week(entries, cell, category);
        LinearLayout list = activity.vertical();
        list.addView(activity.text("本周 " + totals.records + " 条记录 · " + totals.quotes
                + " 条摘抄 · 上周 " + totals.previousRecords + " 条", 13, activity.ui.muted, false));
        for (int index = 0; index < 7; index++) {
            String day = TimelineData.plusDays(start, index);
            List<TimelineData.Group> groups = TimelineData.groups(entries, day, category);
            LinearLayout line = row();
            line.setPadding(0, activity.dp(8), 0, activity.dp(8));
            line.addView(activity.text("周" + WEEKDAYS[index] + "\n" + FootprintTimeline.shortDay(day), 13,
                    activity.ui.text, true),
                    new LinearLayout.LayoutParams(activity.dp(64), -2));
            LinearLayout works = row();
            StringBuilder titles = new StringBuilder(groups.isEmpty() ? "无记录" : "");
            for (TimelineData.Group group : groups) {
                works.addView(thumbnail(group.lead(), 32, 44, true));
                titles.append(titles.length() == 0 ? "" : "、").append(group.lead().title);
            }
            LinearLayout side = activity.vertical();
            side.addView(works);
            if (display != 1 || groups.isEmpty()) side.addView(activity.text(titles.toString(), 12, activity.ui.muted, false));
            line.addView(side, new LinearLayout.LayoutParams(0, -2, 1));
            line.setContentDescription(day + "，" + count(groups) + " 条记录");
            line.setOnClickListener(view -> select(day));
            list.addView(line);
        }
        swap(body, list, false);
        details(panel, "");
    }

    private void select(String day) {
        selected = day;
        details(panel, day.substring(0, 7));
    }

    /**
     * The groups of the records whose day starts with prefix (a month or a year), by day: one pass
     * over the records for a whole grid.
     */
    private Map<String, List<TimelineData.Group>> byDay(String prefix) {
        Map<String, List<TimelineData.Group>> byDay = new HashMap<>();
        for (TimelineData.Group group : TimelineData.groups(entries, prefix, category)) {
            byDay.computeIfAbsent(group.day, day -> new ArrayList<>()).add(group);
        }
        return byDay;
    }

    /** A day of the month grid: its number, then a cover, a few covers or titles of its works. */
    private View dayCell(String day, boolean inMonth, Map<String, List<TimelineData.Group>> byDay) {
        AccountUi ui = activity.ui;
        LinearLayout cell = activity.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
        boolean today = day.equals(LocalDate.now().toString());
        cell.addView(centered(String.valueOf(Integer.parseInt(day.substring(8))), 12,
                !inMonth ? ui.border : today ? ui.accent : ui.text));
        if (!inMonth) return cell;
        List<TimelineData.Group> groups = byDay.getOrDefault(day, new ArrayList<>());
        if (!groups.isEmpty()) {
            cell.setBackground(ui.outlined(ui.surface, 8));
            // Works with a cover go first, so a day shows a cover while one of its works has one.
            groups = new ArrayList<>(groups);
            if (display != 1) groups.sort((left, right) -> Boolean.compare(left.lead().cover.isEmpty(),
                    right.lead().cover.isEmpty()));
            LinearLayout works = row();
            works.setGravity(Gravity.CENTER);
            int shown = display == 2 ? Math.min(3, groups.size()) : display == 1 ? Math.min(2, groups.size()) : 1;
            if (display == 1) works.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < shown; index++) {
                works.addView(thumbnail(groups.get(index).lead(), display == 2 ? 14 : 28, display == 2 ? 20 : 40, false));
            }
            cell.addView(works);
        }
        cell.setContentDescription(day + (groups.isEmpty() ? "" : "，" + count(groups) + " 条记录"));
        cell.setOnClickListener(view -> select(day));
        return cell;
    }

    /** A month of the year view, tinted by how many of its days have records. */
    private View monthCell(YearMonth month, Map<String, List<TimelineData.Group>> byDay) {
        AccountUi ui = activity.ui;
        int days = 0;
        int records = 0;
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            int count = count(byDay.getOrDefault(month.atDay(day).toString(), new ArrayList<>()));
            records += count;
            if (count > 0) days++;
        }
        LinearLayout cell = activity.vertical();
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(ui.shape(ThemePalette.mix(activity.palette.primary, ui.surface,
                Math.min(0.6f, days / 31f * 2)), 10));
        cell.addView(centered(month.getMonthValue() + "月", 15, ui.text));
        cell.addView(centered(days + " 天 · " + records + " 条", 11, ui.muted));
        cell.setContentDescription(month + "，" + days + " 天有记录");
        int target = (int) ChronoUnit.MONTHS.between(YearMonth.now(), month);
        cell.setOnClickListener(view -> {
            year = false;
            showMonth(target, false);
        });
        return cell;
    }

    /**
     * A cover at width × height dp, or the title where the display asks for titles; a cover opens
     * the work when open.
     */
    private View thumbnail(TimelineData.Entry lead, int width, int height, boolean open) {
        View view;
        if (display == 1) {
            TextView title = activity.text(lead.title, 9, activity.ui.text, false);
            title.setSingleLine(true);
            title.setGravity(Gravity.CENTER);
            view = title;
        } else view = activity.cover(lead, width, height);
        LinearLayout.LayoutParams params = display == 1 ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(activity.dp(width), activity.dp(height));
        params.rightMargin = activity.dp(2);
        view.setLayoutParams(params);
        if (open) view.setOnClickListener(clicked -> activity.openWork(lead.workId));
        return view;
    }

    /**
     * The selected day's works with each record: a record opens its editor, a long press on a
     * footprint its check-in card. Without a selected day, the month's totals.
     */
    private void details(LinearLayout panel, String month) {
        AccountUi ui = activity.ui;
        panel.removeAllViews();
        if (selected.isEmpty()) {
            if (month.isEmpty()) return;
            Set<String> days = new HashSet<>();
            int footprints = 0;
            int quotes = 0;
            for (TimelineData.Group group : TimelineData.groups(entries, month, category)) {
                days.add(group.day);
                quotes += group.quoteCount();
                footprints += group.entries.size() - group.quoteCount();
            }
            panel.addView(activity.text(days.size() + " 天有记录 · " + footprints + " 条足迹 · "
                    + quotes + " 条摘抄", 14, ui.muted, false));
            return;
        }
        panel.addView(activity.text(FootprintTimeline.shortDay(selected) + " 周" + WEEKDAYS[
                LocalDate.parse(selected).getDayOfWeek().getValue() - 1], 16, ui.text, true));
        List<TimelineData.Group> groups = TimelineData.groups(entries, selected, category);
        if (groups.isEmpty()) panel.addView(activity.text("这一天没有记录", 14, ui.muted, false));
        for (TimelineData.Group group : groups) {
            LinearLayout card = row();
            card.setGravity(Gravity.TOP);
            card.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
            activity.decorate(card, group.lead().cover);
            View cover = activity.cover(group.lead(), 36, 50);
            cover.setContentDescription("打开《" + group.lead().title + "》");
            cover.setOnClickListener(view -> activity.openWork(group.workId));
            card.addView(cover, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(50)));
            LinearLayout lines = activity.vertical();
            lines.setPadding(activity.dp(8), 0, 0, 0);
            lines.addView(activity.text(group.lead().title, 15, ui.text, true));
            for (TimelineData.Entry entry : group.entries) {
                String head = entry.quote || entry.summary.isEmpty() ? entry.status : entry.summary;
                TextView line = activity.text((entry.time.isEmpty() ? "" : entry.time + "  ") + head
                        + (entry.body.isEmpty() ? "" : "\n" + entry.body), 13, ui.muted, false);
                line.setPadding(0, activity.dp(4), 0, activity.dp(4));
                line.setOnClickListener(view -> activity.edit(entry));
                if (!entry.quote) line.setOnLongClickListener(view -> {
                    activity.share(entry.id);
                    return true;
                });
                lines.addView(line);
            }
            card.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = activity.dp(8);
            panel.addView(card, params);
        }
    }

    private void chooseDisplay() {
        activity.choose("日历显示", DISPLAYS, display, choice -> {
            if (choice == 2 && !Membership.gate(activity, "calendar.multi_cover")) return;
            display = choice;
            activity.refresh();
        });
    }

    private void chooseCategory() {
        String[] labels = new String[categories.size() + 1];
        labels[0] = "全部类别";
        int checked = 0;
        for (int index = 0; index < categories.size(); index++) {
            labels[index + 1] = categories.get(index).name;
            if (categories.get(index).key.equals(category)) checked = index + 1;
        }
        activity.choose("筛选作品类别", labels, checked, choice -> {
            category = choice == 0 ? "" : categories.get(choice - 1).key;
            activity.refresh();
        });
    }

    private String name(String key) {
        for (FootprintTimeline.Category item : categories) if (item.key.equals(key)) return item.name;
        return key;
    }

    /** Replaces body's content, sliding the new one in from above when growDown, else below. */
    private void swap(FrameLayout body, View content, boolean growDown) {
        body.removeAllViews();
        body.addView(content);
        content.setAlpha(0);
        content.setTranslationY(activity.dp(growDown ? -24 : 24));
        content.animate().alpha(1).translationY(0).setDuration(180);
    }

    private LinearLayout row() {
        return row(activity);
    }

    private TextView chip(String label, boolean on, Runnable action) {
        return chip(activity, label, on, action);
    }

    private TextView centered(String value, int sizeSp, int color) {
        TextView view = activity.text(value, sizeSp, color, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /** A row of views centred on its height; also the statistics page's. */
    static LinearLayout row(MainActivity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /** A rounded choice: filled with the accent when on. */
    static TextView chip(MainActivity activity, String label, boolean on, Runnable action) {
        AccountUi ui = activity.ui;
        TextView chip = activity.text(label, 13, on ? ThemePalette.onColor(ui.accent, ui.text) : ui.accent, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        ui.clickable(chip, on ? ui.accent : ui.soft, 14);
        chip.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(32));
        params.leftMargin = activity.dp(6);
        chip.setLayoutParams(params);
        return chip;
    }

    /** A ‹ or › step, described for readers. */
    static TextView arrow(MainActivity activity, String label, String description, Runnable action) {
        TextView view = activity.text(label, 22, activity.ui.muted, false);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setMinWidth(activity.dp(44));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    private static int count(List<TimelineData.Group> groups) {
        int count = 0;
        for (TimelineData.Group group : groups) count += group.entries.size();
        return count;
    }

    /** The built-in types, then the store's categories, keyed as TimelineData.Entry.categoryKey. */
    static List<FootprintTimeline.Category> categories(Store store) {
        List<FootprintTimeline.Category> list = new ArrayList<>();
        String[] icons = {"book", "tv-series", "headphones", "book", "film"}; // one per Store.TYPES
        for (int i = 0; i < icons.length; i++) {
            list.add(new FootprintTimeline.Category(Store.TYPES[i], Store.TYPES[i], "category_" + icons[i]));
        }
        for (Store.Category category : store.categories()) {
            list.add(new FootprintTimeline.Category("#" + category.id, category.name,
                    "category_" + category.icon));
        }
        return list;
    }

    /**
     * Every footprint and quote of works as timeline entries, of any month: unlike
     * Store.timeline, whose other months are the footprint.timeline feature, the calendar and the
     * statistics read all of them.
     */
    static List<TimelineData.Entry> records(Store store, List<Store.Work> works) {
        List<TimelineData.Entry> records = new ArrayList<>();
        Map<Long, Store.Work> byId = new HashMap<>();
        for (Store.Work work : works) {
            byId.put(work.id, work);
            for (Store.Footprint footprint : store.footprints(work.id)) {
                TimelineData.Entry entry = entry(work, footprint.id, footprint.day);
                entry.time = TimelineData.validTime(footprint.time) ? footprint.time : "";
                entry.status = footprint.status;
                entry.summary = footprint.summary;
                entry.body = FootprintDuration.thoughtsOnly(footprint.thoughts);
                entry.durationMs = footprint.durationMs > 0 ? footprint.durationMs
                        : FootprintDuration.parse(footprint.thoughts);
                records.add(entry);
            }
        }
        for (Store.Quote quote : store.quotes(0)) {
            TimelineData.Entry entry = entry(byId.get(quote.workId), quote.id, quote.day);
            entry.quote = true;
            entry.status = quote.kind.equals("comic_plot") ? "剧情介绍" : "摘抄";
            entry.body = Store.displayQuoteBody(quote.body);
            entry.comment = quote.comment;
            entry.chapter = quote.chapter;
            records.add(entry);
        }
        return records;
    }

    private static TimelineData.Entry entry(Store.Work work, long id, String day) {
        TimelineData.Entry entry = new TimelineData.Entry();
        entry.id = id;
        entry.day = day;
        entry.workId = work.id;
        entry.title = work.title;
        entry.type = work.type;
        entry.cover = work.cover;
        entry.categoryId = work.categoryId;
        return entry;
    }
}
