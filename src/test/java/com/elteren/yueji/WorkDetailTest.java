package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Job 11, the work detail: a new Free user's works of several types, opened from the launcher.
 * The works are set up through the activity's Store, as the shelf and its editor are another
 * issue's.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkDetailTest {
    private AppDriver app;
    private Store store;

    private long work(String title, String type, long category) {
        Store.Work work = new Store.Work();
        work.title = title;
        work.type = type;
        work.categoryId = category;
        work.creator = "顾言";
        work.sourceUrl = type.equals("书籍") ? "https://weread.qq.com/web/reader/3300060001" : "";
        return store.saveWork(work);
    }

    private void open(long id) {
        ((MainActivity) app.top()).openWork(id);
        app.waitFor("关联作品");
    }

    private int relations(long id) {
        try (Cursor rows = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM relations WHERE a=? OR b=?",
                new String[]{String.valueOf(id), String.valueOf(id)})) {
            rows.moveToFirst();
            return rows.getInt(0);
        }
    }

    private void start() throws Exception {
        app = AppDriver.signUp();
        store = ((MainActivity) app.top()).store;
    }

    @Test
    public void detailShowsTheWorkAndEditsRelationsPlotAndWeReadChapters() throws Exception {
        start();
        long book = work("灯塔看守人手记", "书籍", 0);
        long comic = work("雾港来信", "漫画", 0);
        Store.Footprint footprint = new Store.Footprint();
        footprint.workId = book;
        footprint.day = "2024-05-01";
        footprint.status = "进行中";
        footprint.thoughts = "读到第二章";
        store.saveFootprint(footprint);
        Store.Quote quote = new Store.Quote();
        quote.workId = book;
        quote.body = "灯亮着的时候，海就不那么大了。";
        quote.day = "2024-05-01";
        store.saveQuote(quote);

        MainActivity activity = (MainActivity) app.top();
        TxtLibrary.importBook(activity, store, book, new ByteArrayInputStream(
                "第一章 雾季\n灯亮着。\n".getBytes(StandardCharsets.UTF_8)), "灯塔.txt");

        open(book);
        for (String shown : new String[]{"作者：顾言", "读到第二章", quote.body}) app.waitFor(shown);
        app.tap("阅读《灯塔.txt》 0%");
        assertTrue(app.top() instanceof TxtReaderActivity);
        assertEquals(book, app.top().getIntent().getLongExtra(TxtReaderActivity.WORK_ID, 0));
        assertEquals(activity.ui.background, app.top().getIntent().getIntExtra("reader_background", 0));
        app.top().finish();
        app.settle();
        app.tap("管理清单");
        app.tap("☐ 2026年个人高分榜");
        app.waitFor("☑ 2026年个人高分榜");
        app.back();
        app.waitFor("2026年个人高分榜");
        assertTrue(store.inList(store.ensureList("2026年个人高分榜"), book));
        app.tap("管理关联");
        app.type("搜索作品", "雾港");
        app.waitFor("雾港来信 · 漫画");
        app.tap("雾港来信 · 漫画");
        for (int round = 0; round < 100 && app.find("搜索作品") != null; round++) app.settle();
        app.waitFor("雾港来信 · 漫画");
        assertEquals(1, relations(book));
        app.tap("管理关联");
        app.tap("解除：雾港来信");
        app.waitFor("还没有关联作品");
        assertEquals(0, relations(book));

        // WeRead's public directory over the stand-in: two chapters changed, then the count kept;
        // saving the directory itself is Pro.
        app.tap("微信读书目录");
        app.waitFor("计入章节数 6 章，点章节可更改");
        app.tap("序");
        app.tap("保留，不计数");
        app.tap("后记");
        app.tap("不保存");
        app.waitFor("计入章节数 4 章，点章节可更改");
        app.tap("保存目录");
        app.waitFor("微信读书目录保存与按标题选章为 Pro 专属功能");
        app.tap("继续使用免费版");
        app.tap("确认章节数");
        app.waitFor("章节数：4");
        assertEquals("4", store.work(book).chapterCount);
        assertEquals("[]", store.work(book).weReadToc);
        // A saved directory gives its choices back; chapters it lacks start unsaved.
        Store.Work saved = store.work(book);
        saved.weReadToc = "[{\"title\":\"第一章 雾季\",\"uid\":\"2\",\"anchor\":\"\",\"level\":1,\"counted\":true}]";
        store.saveWork(saved);
        app.back();
        open(book);
        app.tap("微信读书目录 · 已保存 1 章");
        app.waitFor("计入章节数 1 章，点章节可更改");
        app.back();

        app.back();
        open(comic);
        app.tap("编辑剧情");
        app.type("剧情", "少女在雾港收到一封来自未来的信。");
        app.tap("保存");
        app.waitFor("剧情：少女在雾港收到一封来自未来的信。");
        assertEquals("少女在雾港收到一封来自未来的信。", store.comicPlot(comic).body);
        app.tap("编辑剧情");
        app.type("剧情", "");
        app.tap("保存");
        app.waitFor("还没有剧情梗概");
        assertNull(store.comicPlot(comic));
    }

    @Test
    public void programmeItemsAreSavedAndTicketsMeetTheProGate() throws Exception {
        start();
        Store.Category variety = new Store.Category();
        variety.name = "综艺";
        variety.baseType = "综艺";
        long show = work("周末歌会", "电视剧", store.saveCategory(variety));
        long film = work("长夜灯塔", "电影", 0);

        open(show);
        app.tap("添加节目");
        app.type("主题", "   ");
        app.tap("保存");
        assertEquals("请填写节目主题", ShadowToast.getTextOfLatestToast());
        app.type("主题", "海边音乐会");
        app.type("播出日期", "2024.2.30");
        app.tap("保存");
        assertEquals("播出日期格式不正确", ShadowToast.getTextOfLatestToast());
        app.type("播出日期", "2024.5.3");
        app.type("嘉宾", "林夕");
        app.tap("保存");
        app.waitFor("第1期｜海边音乐会 · 2024-05-03 · 嘉宾：林夕");
        List<ProgramSchedule.Item> items = ProgramSchedule.items(store.work(show).programItems);
        assertEquals(1, items.size());
        assertEquals("2024-05-03", items.get(0).day);
        app.tap("第1期｜海边音乐会 · 2024-05-03 · 嘉宾：林夕");
        app.tap("删除");
        app.tap("确定");
        app.waitFor("还没有节目");
        assertEquals("[]", store.work(show).programItems);

        app.back();
        open(film);
        app.tap("添加票根");
        app.waitFor("票根保存为 Pro 专属功能");
        app.tap("继续使用免费版");
        assertTrue(store.movieTickets(film).isEmpty());
        app.tap("更多");
        app.tap("删除作品");
        app.tap("确定");
        app.waitFor("周末歌会");
        assertNull(app.find("还没有票根"));
        assertNull(store.work(film));
    }

    /** Store.relate links a book to a radio drama's whole series; the series can be let go at once. */
    @Test
    public void aSeriesRelationCanBeLetGoAsOneOrAsTheWholeSeries() throws Exception {
        start();
        long book = work("山居七年", "书籍", 0);
        long[] dramas = new long[3];
        for (int season = 0; season < 3; season++) {
            Store.Work drama = new Store.Work();
            drama.title = "山居七年 第" + (season + 1) + "季";
            drama.type = "广播剧";
            drama.seriesTitle = "山居七年";
            drama.platform = "猫耳FM";
            dramas[season] = store.saveWork(drama);
        }
        store.relate(book, dramas[0]);
        assertEquals(3, relations(book));

        open(book);
        app.tap("管理关联");
        app.tap("解除：山居七年 第1季");
        app.tap("只解除《山居七年 第1季》");
        app.waitFor("山居七年 第2季 · 广播剧");
        assertEquals(2, relations(book));
        app.tap("管理关联");
        app.tap("解除：山居七年 第2季");
        app.tap("解除「山居七年」系列全部");
        app.waitFor("还没有关联作品");
        assertEquals(0, relations(book));
    }
}
