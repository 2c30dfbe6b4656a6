package com.elteren.yueji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 12, footprints and the timer, from a work's detail page: 添加足迹 and a footprint's row open
 * the editor; then the editor's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FootprintEditorTest {
    /** Saves the open editor and waits for the detail page to show the newest footprint's row. */
    private static Store.Footprint save(AppDriver app, Store store, long workId) {
        app.tap("保存");
        app.until(() -> !store.footprints(workId).isEmpty());
        Store.Footprint saved = store.footprints(workId).get(0);
        app.waitFor(saved.day + (saved.time.isEmpty() ? "" : " " + saved.time) + "  " + saved.summary);
        return saved;
    }

    @Test
    public void aFreeUserRecordsABookAndAFilmDeletesOneAndMeetsTheTimersGate() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store store = ((MainActivity) app.top()).store;
        Store.Work book = new Store.Work();
        book.title = "雾港来信";
        book.chapterCount = "100";
        book.id = store.saveWork(book);
        Store.Work film = new Store.Work();
        film.title = "晚班列车";
        film.type = "电影";
        film.episodeCount = "112";
        film.id = store.saveWork(film);

        ShelfTest.detail(app, "雾港来信");
        app.tap("添加足迹");
        app.waitFor("/ 100 章 ⇄");
        // Past the total: the slider stretches and the number is kept as written.
        app.type("进度", "120");
        app.type("时间", "2024年3月5日 9:05");
        app.type("感想", "雨夜里的信。计时：30分钟");
        Store.Footprint reading = save(app, store, book.id);
        assertEquals("进行中 · 120章", reading.summary);
        assertEquals("2024-03-05 09:05", reading.day + " " + reading.time);
        assertEquals(120, store.work(book.id).current.progress);
        app.back();

        ShelfTest.detail(app, "晚班列车");
        app.tap("添加足迹");
        app.tap("看完");
        assertFalse(app.texts().contains("[进度]"));
        app.type("评分（0–10）", "8.5");
        app.tap("影院");
        app.type("影院名称", "江边影城");
        Store.Footprint watched = save(app, store, film.id);
        assertEquals("已完成 · 8.5分 · 影院 江边影城", watched.summary);
        // Store gives a completed film its length when no time was written or measured.
        assertEquals(112 * 60_000, watched.durationMs);
        app.back();

        ShelfTest.detail(app, "雾港来信");
        app.tap("2024-03-05 09:05  进行中 · 120章");
        app.tap("计时");
        app.waitFor("内置计时器为 Pro 专属功能");
        app.tap("继续使用免费版");
        app.tap("删除");
        app.tap("确定");
        app.waitFor("还没有足迹");
        assertTrue(store.footprints(book.id).isEmpty());
        assertNull(store.work(book.id).current);
    }

    @Test
    public void statusesStepTheProgressAndTheTimerEndsOnItsCountdown() {
        AppDriver app = AppDriver.guest();
        ShelfTest.detail(app, "雾港来信");
        app.tap("添加足迹");
        // A new footprint goes on from the open round, against the round's total.
        app.waitFor("/ 40 章 ⇄");
        assertFalse(app.texts().contains("[评分（0–10）]"));
        app.tap("/ 40 章 ⇄");
        app.tap("页 ⇄");
        app.tap("/ 100 % ⇄");
        app.tap("读完");
        assertNotNull(app.find("40"));
        assertTrue(app.texts().contains("[评分（0–10）]"));
        app.tap("想读");
        assertNull(app.find("/ 40 章 ⇄"));
        assertNull(app.find("40"));
        // The date panel's button closes the panel it opened.
        app.tap("选日期");
        app.tap("选日期");
        assertNull(app.find("确定日期"));

        // Guests pass the timer's gate; a 15-minute countdown ends by itself.
        app.tap("计时");
        app.waitFor("00:02");
        app.tap("正计时 · 轻点设定倒计时");
        app.waitFor("倒计时 15 分钟 · 还剩 15 分钟");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        app.settle();
        assertNull(app.find("结束计时"));
        app.waitFor("时长 15分钟");
        // A guest's save is refused with the notice; the editor stays open.
        app.tap("保存");
        app.waitForToast("游客预览仅供浏览，登录后即可记录");
        assertNotNull(app.find("记录足迹 · 雾港来信"));
    }

    @Test
    public void timesReadAsYearMonthDayOrDayAndTime() {
        assertArrayEquals(new String[]{"2024", ""}, FootprintEditor.when("2024"));
        assertArrayEquals(new String[]{"2024-03", ""}, FootprintEditor.when("2024.3"));
        assertArrayEquals(new String[]{"2024-03-05", ""}, FootprintEditor.when("2024/3/5"));
        assertArrayEquals(new String[]{"2024-03-05", "20:30"}, FootprintEditor.when(" 2024-03-05 20:30 "));
        for (String wrong : new String[]{"", "24", "2024-13", "2023-02-29", "2024-03-05 24:00", "2024-03-05 9:5"})
            assertNull(wrong, FootprintEditor.when(wrong));
        // Stepping moves by the mode's unit and keeps within the month.
        assertEquals("2023", FootprintEditor.shift("2024-03-05", "year", -1));
        assertEquals("2024-02-29 23:10", FootprintEditor.shift("2024-03-01 23:10", "datetime", -1));
        assertEquals("2024-03", FootprintEditor.shift("2024-03-05 20:30", "month", 0));
        assertEquals("三月", FootprintEditor.shift("三月", "day", 0));
    }

    @Test
    public void statusesAndUnitsFollowTheWorksType() {
        Store.Work drama = new Store.Work();
        drama.type = "广播剧";
        assertArrayEquals(new String[]{"想听", "在听", "听完", "暂停", "弃剧"}, FootprintEditor.words(drama, false));
        drama.type = "漫画";
        assertArrayEquals(new String[]{"想读", "在读", "读完", "暂停", "弃看"}, FootprintEditor.words(drama, false));
        assertArrayEquals(new String[]{"想玩", "在玩", "已通关", "暂停", "弃玩"}, FootprintEditor.words(drama, true));
        assertArrayEquals(new String[]{"话"}, FootprintEditor.units("漫画", ""));
        assertArrayEquals(new String[]{"%", "章", "页"}, FootprintEditor.units("书籍", "%"));
        drama.chapterCount = "约 60 话";
        drama.episodeCount = "12集";
        assertEquals(60, FootprintEditor.total(drama, "话"));
        assertEquals(12, FootprintEditor.total(drama, "集"));
        assertEquals(0, FootprintEditor.total(drama, "页"));
        assertEquals(-1, FootprintEditor.rating("11"), 0);
    }
}
