/*
 * Puts footprints and quotes into the signed-up user's Store, then steps through the calendar's
 * month, week and year views, the timeline and the statistics, checking the labels and content
 * descriptions each shows. All dates are relative to TODAY, so the expected text is worked out
 * from it and the same branches hold in any month. A second test taps each gated switch as a Free
 * user and closes each prompt. A third checks how a record on a month's last day shows in the
 * month grid and in the week view. Gestures are sent as raw touch events, and app.settle() runs
 * queued work between steps.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

/** Job 18: the calendar (month, week, year), the timeline and the statistics from Store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CalendarStatsTest {
    /**
     * Set once when the class loads; every expected label in these tests is built from this value.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Using day 10 keeps LAST_MONTH.plusDays(3), day 13, inside the same month whatever its
     * length, so last month shows 2 days with records.
     */
    private static final LocalDate LAST_MONTH = TODAY.minusMonths(1).withDayOfMonth(10);

    /** Two works with footprints and quotes on days of this month and the last, one with a cover. */
    private static void records(Store store, File covers) throws Exception {
        // The cover is stored under the covers directory, and the work refers to it only by the
        // name fog.png.
        covers.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(covers, "fog.png"))) {
            // A blank 60×80 PNG is enough for the calendar cell to get a drawable; PNG is
            // lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long fog = work(store, "雾港来信", "fog.png");
        long train = work(store, "晚班列车", "");
        // 30 × 60 000 ms is 1 800 000 ms, which is half an hour; it gives the 0.5 小时 totals in the
        // statistics.
        footprint(store, fog, LAST_MONTH, "进行中", 30 * 60_000L);
        // Today holds this footprint plus the quote saved below, which makes today's cell read 2
        // 条记录.
        footprint(store, fog, TODAY, "已完成", 0);
        footprint(store, train, LAST_MONTH.plusDays(3), "进行中", 0);
        Store.Quote quote = new Store.Quote();
        quote.workId = train;
        quote.body = "雨夜里的信比人先到。";
        quote.day = TODAY.toString();
        store.saveQuote(quote);
    }

    private static long work(Store store, String title, String cover) {
        Store.Work work = new Store.Work();
        work.title = title;
        work.cover = cover;
        return store.saveWork(work);
    }

    private static void footprint(Store store, long work, LocalDate day, String status, long duration) {
        Store.Footprint footprint = new Store.Footprint();
        footprint.workId = work;
        footprint.day = day.toString();
        footprint.status = status;
        footprint.durationMs = duration;
        store.saveFootprint(footprint);
    }

    private static void settle(AppDriver app) {
        // Ten settle rounds give a closing prompt and any posted work time to finish before the
        // next tap.
        for (int round = 0; round < 10; round++) app.settle();
    }

    @Test
    public void newUserSeesTheCalendarTimelineAndStatisticsOfTheRecords() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        records(activity.store, AppStorage.covers(activity));
        app.tap("日历");
        // A first visit to the calendar shows its guide; tapping 完成 closes it so the cells can be
        // reached.
        app.waitFor(OnboardingCatalog.message("guide_calendar"));
        app.tap("完成");
        // Today's cell shows the cover of its first work.
        ImageView cover = first(app.find(TODAY + "，2 条记录"), ImageView.class);
        assertNotNull(cover.getDrawable());
        app.tap(TODAY + "，2 条记录");
        assertNotNull(app.find("已完成"));
        assertNotNull(app.find("摘抄\n雨夜里的信比人先到。"));
        // A record opens its editor.
        app.tap("已完成");
        app.waitFor("编辑足迹 · 雾港来信");
        app.tap("取消");
        // A cover opens the work's detail page.
        app.tap("打开《雾港来信》");
        app.waitFor("关联作品");
        app.tap("返回");
        app.tap("上一页");
        app.waitFor(LAST_MONTH + "，1 条记录");
        assertNotNull(app.find(LAST_MONTH.plusDays(3) + "，1 条记录"));
        // Last month holds two footprints on two days (day 10 and day 13) and no quotes.
        assertNotNull(app.find("2 天有记录 · 2 条足迹 · 0 条摘抄"));
        // A pinch turns the month into its year; a month of the year opens it again.
        pinch(app, (View) app.find(LAST_MONTH + "，1 条记录").getParent().getParent().getParent());
        app.waitFor(LAST_MONTH.getYear() + "年");
        // YearMonth prints as year-month, which matches the label of that month in the year view.
        app.tap(YearMonth.from(LAST_MONTH) + "，2 天有记录");
        app.waitFor(LAST_MONTH + "，1 条记录");
        // A double tap on the title returns to this month.
        app.tap("年月标题，双击回到当月");
        app.tap("年月标题，双击回到当月");
        app.waitFor(TODAY + "，2 条记录");

        app.tap("周");
        // The last-month records fall on day 13 or earlier of the previous month, at least 16 days
        // before any today, so last week has none.
        app.waitFor("本周 2 条记录 · 1 条摘抄 · 上周 0 条");
        assertNotNull(app.find(TODAY + "，2 条记录"));

        app.tap("时间线");
        app.waitFor("1 条足迹 · 展开");
        assertNotNull(app.find("雾港来信"));
        assertNotNull(app.find("晚班列车"));

        app.tap("统计");
        // When last month falls in the same year, the year counts 3 footprints on 3 days; in
        // January it falls in the previous year, leaving only today's 1.
        app.waitFor("足迹 " + (TODAY.getYear() == LAST_MONTH.getYear() ? 3 : 1) + " 条 · 摘抄 1 条 · 活跃 "
                + (TODAY.getYear() == LAST_MONTH.getYear() ? 3 : 1) + " 天 · 完成 1 次");
        assertNotNull(app.find("累计时长 0.5 小时"));
        assertNotNull(app.find("雾港来信  0.5 小时"));
        // A month label of the heat map opens that month of the calendar.
        app.tap(TODAY.getMonthValue() + " 月，点击查看月视图");
        app.waitFor(TODAY + "，2 条记录");
        app.tap("统计");
        app.waitFor("生成报告");
        app.tap("生成报告");
        app.waitFor(TODAY.getYear() + " 年度统计");
        assertNotNull(activity.showcase);
    }

    @Test
    public void aFreeUserMeetsEachGatedSwitchsPrompt() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("统计");
        app.waitFor("生成报告");
        // Each pair is a gated control and the prompt it must raise; the prompt is closed and the
        // app settled before the next tap.
        for (String[] gate : new String[][]{{"下一年", "统计时间年份切换为 Pro 专属功能"},
                {"紧凑视图", "热力图紧凑视图为 Pro 专属功能"}, {"全部时间", "消费统计年月筛选为 Pro 专属功能"}}) {
            app.tap(gate[0]);
            app.waitFor(gate[1]);
            app.tap("关闭会员提示");
            settle(app);
        }
        // The compact view was refused, so its toggle never changes to 普通视图.
        assertNull(app.find("普通视图"));
        app.tap("日历");
        app.tap("封面");
        app.tap("多封面");
        app.waitFor("日历多封面为 Pro 专属功能");
        app.tap("关闭会员提示");
        settle(app);
        app.tap("时间线");
        app.tap("上个月");
        app.waitFor("查看其他月份时间线需要 Pro 权益");
    }

    /**
     * A record on the last day of a month counts in that month's grid only, not in the next
     * month's leading days; the week that holds it is reached by stepping back from this week.
     */
    @Test
    public void monthsKeepToTheirDaysWhileWeeksCrossTheEdge() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        // The day before the first of this month is the last day of the previous month.
        LocalDate edge = TODAY.withDayOfMonth(1).minusDays(1);
        footprint(activity.store, work(activity.store, "晚班列车", ""), edge, "进行中", 0);
        app.tap("日历");
        app.waitFor(TODAY.withDayOfMonth(1).toString());
        // This month's grid does not list the record in its leading days from the previous month.
        assertNull(app.find(edge + "，1 条记录"));
        app.tap("上一页");
        app.waitFor(edge + "，1 条记录");
        app.tap("周");
        // Counts whole weeks between the two week starts; for example, if today's week begins
        // three weeks after the edge's week, three taps back reach it.
        long weeks = ChronoUnit.WEEKS.between(LocalDate.parse(TimelineData.weekStart(edge.toString())),
                LocalDate.parse(TimelineData.weekStart(TODAY.toString())));
        for (int step = 0; step < weeks; step++) app.tap("上一页");
        app.waitFor(edge + "，1 条记录");
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match of the
     * type, or null.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = first(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Two fingers moving towards each other over view. */
    private static void pinch(AppDriver app, View view) {
        // Every event shares this down time, so they all form one gesture.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int index = 0; index < 2; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            coords[index] = new MotionEvent.PointerCoords();
            // Both fingers stay at y = 200, so only their x positions change.
            coords[index].y = 200;
        }
        // The second finger's down and up carry pointer index 1 in the action's index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // The spread is 300 at steps 0 and 1, then 220, 140 and 60, and stays at 60: the
            // fingers move from x 100 and 700 to x 340 and 460.
            float spread = 300 - 80 * Math.min(3, Math.max(0, step - 1));
            coords[0].x = 400 - spread;
            coords[1].x = 400 + spread;
            // Only the first down and the last up carry a single pointer; every event between them
            // reports two.
            int pointers = step == 0 || step == actions.length - 1 ? 1 : 2;
            // Each event is stamped 20 ms after the one before it.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, actions[step], pointers,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        app.settle();
    }
}
