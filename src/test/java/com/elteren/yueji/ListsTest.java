/*
 * Tests custom lists and the rankings from the shelf's 清单 tab, driven through AppDriver for a new
 * user, with works and completed footprints seeded straight into the Store. The first test builds
 * two lists, reorders, renames, pins and deletes them, then meets the five-list limit. The second
 * checks which works each ranking filter keeps, the long image, and the Pro prompts for other
 * years and for creator filters. work and until are also called by other test classes.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Job 16, lists and rankings, from the shelf's 清单: custom lists, then the rankings and their filters. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Saves a work with only the given fields set and returns the id from saveWork.
     */
    static long work(Store store, String title, String type, String creator, String cast, String tags) {
        Store.Work work = new Store.Work();
        work.title = title;
        work.type = type;
        work.creator = creator;
        work.cast = cast;
        work.tags = tags;
        return store.saveWork(work);
    }

    /**
     * Saves a completed footprint with a day and rating, which is what the rankings count.
     */
    private static void finish(Store store, long workId, String day, double rating) {
        Store.Footprint footprint = new Store.Footprint();
        footprint.workId = workId;
        footprint.day = day;
        footprint.status = "已完成";
        footprint.rating = rating;
        store.saveFootprint(footprint);
    }

    /** Runs the app until condition holds, at most 10 s. */
    static void until(AppDriver app, BooleanSupplier condition) {
        app.until(condition);
        // Fails the test if app.until returns while the condition is still false.
        assertTrue(condition.getAsBoolean());
    }

    private static Store.ListItem list(Store store, String name) {
        // Returns null when no list has the name, so tests can assert that a list was deleted or
        // refused.
        return store.listItems().stream().filter(item -> item.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    public void aNewUserKeepsTwoListsOfTwoWorksAndMeetsTheListLimit() throws Exception {
        AppDriver app = AppDriver.signUp();
        Store store = ((MainActivity) app.top()).store;
        long fog = work(store, "雾港来信", "书籍", "林岚", "", "");
        long hills = work(store, "山海旧事", "书籍", "林岚", "", "");
        long train = work(store, "晚班列车", "电影", "", "郑一", "");
        long tide = work(store, "潮汐站", "电视剧", "", "郑一", "");
        app.tap("清单");

        app.tap("新建清单");
        app.waitFor("确定");
        app.type("清单名称", "夏日书单");
        app.tap("确定");
        app.waitFor("夏日书单");
        app.tap("夏日书单");
        app.waitFor("清单里还没有作品");
        app.tap("添加");
        // Each row reads 轻点加入 with the creator and type; tapping the row adds the work and
        // switches it to 已在清单.
        app.waitFor("轻点加入 · 林岚 · 书籍");
        app.tap("雾港来信");
        app.waitFor("已在清单 · 林岚 · 书籍");
        app.tap("山海旧事");
        app.back();
        app.waitFor("2. 雾港来信");
        long summer = list(store, "夏日书单").id;
        // Members added to an unordered list read by title; a move numbers them all.
        assertEquals(Arrays.asList(hills, fog), store.listWorkIds(summer));
        // Holding a row opens its menu, and 上移 moves it up one place.
        app.hold("2. 雾港来信");
        app.tap("上移");
        app.waitFor("2. 山海旧事");
        assertEquals(Arrays.asList(fog, hills), store.listWorkIds(summer));
        app.tap("1. 雾港来信");
        app.waitFor("作者：林岚");
        app.back();
        app.back();

        app.tap("新建清单");
        app.waitFor("确定");
        app.type("清单名称", "重温");
        app.tap("确定");
        app.waitFor("重温");
        app.tap("重温");
        app.waitFor("清单里还没有作品");
        app.tap("添加");
        app.type("搜索作品", "潮汐");
        // The search waits for typing to pause, then lists only 潮汐站.
        until(app, () -> app.find("轻点加入 · 电影") == null);
        assertNotNull(app.find("轻点加入 · 电视剧"));
        app.tap("潮汐站");
        app.waitFor("已在清单 · 电视剧");
        app.type("搜索作品", "");
        app.waitFor("轻点加入 · 电影");
        app.tap("晚班列车");
        app.waitFor("已在清单 · 电影");
        app.back();
        app.back();
        // Waits until no list row reads 0 部作品, that is, until the new list shows its members.
        until(app, () -> app.find("0 部作品") == null);

        // A ranking's name would make the list that ranking, past its gate.
        app.hold("重温");
        app.tap("重命名");
        // A name shaped like a ranking is refused with a toast, and no list of that name is
        // created.
        app.type("清单名称", "2025年个人高分榜");
        app.tap("确定");
        app.waitForToast("这是榜单的名称，请换一个");
        assertNull(list(store, "2025年个人高分榜"));
        app.hold("重温");
        app.tap("重命名");
        app.type("清单名称", "重温片单");
        app.tap("确定");
        app.waitFor("重温片单");
        app.hold("重温片单");
        // Pinning puts the list first and marks it 已置顶.
        app.tap("置顶");
        app.waitFor("已置顶 · 2 部作品");
        assertTrue(list(store, "重温片单").pinned());
        // The pinned list leads; 夏日书单, the last unpinned one, moves above the people ranking before it.
        app.hold("夏日书单");
        app.tap("上移");
        until(app, () -> app.texts().indexOf("夏日书单") < app.texts().indexOf("最喜欢的作者"));
        // The pinned list also sits above the year ranking.
        assertTrue(app.texts().indexOf("重温片单") < app.texts().indexOf("2026年个人高分榜"));
        app.hold("夏日书单");
        app.tap("删除");
        app.tap("确定");
        until(app, () -> app.find("夏日书单") == null);
        assertNull(list(store, "夏日书单"));
        // Deleting a list keeps its works and leaves the other list's members; they come back as
        // train before tide, although tide was added first.
        assertEquals(Arrays.asList(train, tide), store.listWorkIds(list(store, "重温片单").id));
        assertTrue(store.work(fog) != null && store.work(hills) != null);

        // Free keeps five lists of its own; rankings don't count.
        for (String name : new String[]{"一", "二", "三", "四"}) store.addList(name);
        app.tap("新建清单");
        app.waitFor("自建清单已达到当前权益上限（5）");
        // The limit prompt appears in place of the name dialog.
        assertNull(app.find("确定"));
    }

    @Test
    public void rankingsFollowTheirFiltersAndTheProFiltersShowTheirPrompts() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        Store store = activity.store;
        long fog = work(store, "雾港来信", "书籍", "林岚", "", "");
        long hills = work(store, "山海旧事", "书籍", "林岚", "", "");
        long train = work(store, "晚班列车", "电影", "", "郑一、周眠", "");
        long tide = work(store, "潮汐站", "电视剧", "", "郑一", "");
        // Fog is completed twice in 2026, which makes its 复刷 count one, and tide is completed only
        // in 2025.
        finish(store, fog, "2026-03-01", 9);
        finish(store, fog, "2026-05-01", 9.5);
        finish(store, hills, "2026-04-02", 8);
        finish(store, train, "2026-06-01", 7);
        finish(store, tide, "2025-08-01", 8.5);
        app.tap("清单");

        app.tap("2026年个人高分榜");
        // The 2026 ranking orders the works by rating: fog at 9.5, then hills at 8, then train at
        // 7; tide is left out.
        app.waitFor("1. 雾港来信");
        assertNotNull(app.find("2. 山海旧事"));
        assertNotNull(app.find("3. 晚班列车"));
        app.tap("筛选");
        app.tap("榜单：高分榜");
        app.tap("复刷榜");
        app.tap("应用");
        // The re-read ranking keeps only works completed more than once, so fog alone remains.
        app.waitFor("复刷 1 次 · 9.5 分 · 书籍");
        assertNotNull(app.find("1. 雾港来信"));
        assertNull(app.find("2. 山海旧事"));
        app.tap("筛选");
        app.tap("榜单：复刷榜");
        app.tap("高分榜");
        // A minimum of 8 and an end month of April together keep hills alone.
        app.type("最低评分（0–10）", "8");
        app.tap("结束月份：12月");
        app.tap("4月");
        app.tap("应用");
        app.waitFor("1–4月 · 8 分以上 · 前 20 名");
        // 雾港来信's latest completion is in May, 晚班列车 is rated 7.
        assertNotNull(app.find("1. 山海旧事"));
        assertNull(app.find("2. 雾港来信"));
        assertNull(app.find("2. 晚班列车"));
        // The long image is set on activity.showcase and gets its own close button.
        app.tap("长图");
        assertNotNull(activity.showcase);
        assertNotNull(app.find("关闭清单长图"));
        app.tap("关闭清单长图");

        // Another year's ranking is a Pro list.
        app.tap("筛选");
        app.tap("年份：2026年");
        app.tap("2025年");
        app.tap("应用");
        // Another year shows the Pro prompt, and no list for that year is created.
        app.waitFor("其他年份作品榜单为 Pro 专属功能");
        app.tap("继续使用免费版");
        assertNull(list(store, "2025年个人高分榜"));
        app.tap("年份：2025年");
        app.tap("2026年");
        app.tap("应用");
        app.back();

        app.tap("最喜欢的作者");
        app.waitFor("1. 林岚");
        // The row counts two works by the creator and one repeat completion, which is fog's.
        assertNotNull(app.find("平均 8.8 分 · 2 部 · 复刷 1 次 · 雾港来信、山海旧事"));
        app.back();
        app.tap("最喜欢的演员");
        app.waitFor("1. 郑一");
        // The cast text is split on 、, so 郑一 ranks from both screen works, and 周眠 is not shown in
        // second place.
        assertNull(app.find("2. 周眠"));
        // Advances the main looper one second before the filter is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.tap("筛选");
        app.tap("起始年份");
        app.tap("2026");
        app.tap("应用");
        // Filters on the creator rankings show the Pro prompt.
        app.waitFor("创作者榜单筛选为 Pro 专属功能");
    }
}
