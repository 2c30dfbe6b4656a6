/*
 * Checks the work detail page by driving the app from a signed-up Free shelf. start() must run
 * first in each test to set app and store. add() creates works through the editor and returns
 * their Store ids, and open() taps a shelf title and waits for the detail page. relations() counts
 * rows in the relations table straight through SQLite. Each test checks both the screen and the
 * stored records.
 */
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
 * Job 11, the work detail: a new Free user's works of several types, made in the work editor and
 * opened from the shelf. What other areas' screens make first (a category, a book file, a series)
 * is set up through the activity's Store.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkDetailTest {
    private AppDriver app;
    private Store store;

    private void start() throws Exception {
        app = ShelfTest.signedUp();
        store = ((MainActivity) app.top()).store;
    }

    /** Adds a work in the editor: its type, title and hint/value pairs of other inputs. */
    private long add(String type, String title, String... inputs) {
        // Assumes the shelf is showing, since it begins by tapping 添加作品.
        app.tap("添加作品");
        app.tap(type);
        app.type("作品名", title);
        // inputs must be hint/value pairs of even length; an odd count would read past the array's
        // end.
        for (int index = 0; index < inputs.length; index += 2) app.type(inputs[index], inputs[index + 1]);
        app.tap("保存");
        // Waits for the editor to close so the Store holds the saved work before it is looked up.
        gone("作品名");
        // Returns the first stored work with that title, so duplicate titles give whichever
        // works() lists first.
        for (Store.Work work : store.works()) if (work.title.equals(title)) return work.id;
        throw new AssertionError(title + " was not saved");
    }

    /** Runs the app until label is no longer shown, at most 10 s. */
    private void gone(String label) {
        // The assert after until fails with the label as its message if it is still shown when the
        // wait ends.
        app.until(() -> app.find(label) == null);
        assertNull(label, app.find(label));
    }

    private void open(String title) {
        app.waitFor(title);
        app.tap(title);
        // 关联作品 appears on the detail page, so seeing it shows the page has loaded.
        app.waitFor("关联作品");
    }

    private int relations(long id) {
        // Counts rows where the id is on either side, so a link counts once whichever end it was
        // made from.
        try (Cursor rows = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM relations WHERE a=? OR b=?",
                new String[]{String.valueOf(id), String.valueOf(id)})) {
            rows.moveToFirst();
            return rows.getInt(0);
        }
    }

    @Test
    public void detailShowsTheWorkAndEditsRelationsListsPlotAndWeReadChapters() throws Exception {
        start();
        long book = add("书籍", "灯塔看守人手记", "作者", "顾言", "作品链接",
                "https://weread.qq.com/web/reader/3300060001");
        long comic = add("漫画", "雾港来信");
        MainActivity activity = (MainActivity) app.top();
        TxtLibrary.importBook(activity, store, book, new ByteArrayInputStream(
                "第一章 雾季\n灯亮着。\n".getBytes(StandardCharsets.UTF_8)), "灯塔.txt");

        open("灯塔看守人手记");
        app.waitFor("作者：顾言");
        app.tap("添加足迹");
        app.type("感想", "读到第二章");
        app.tap("保存");
        gone("保存");
        app.waitFor("读到第二章");
        app.tap("添加摘抄");
        app.type("摘抄内容", "灯亮着的时候，海就不那么大了。");
        app.tap("保存摘抄");
        gone("保存摘抄");
        app.waitFor("灯亮着的时候，海就不那么大了。");

        // An unopened book's entry shows 0% after its file name.
        app.tap("阅读《灯塔.txt》 0%");
        assertTrue(app.top() instanceof TxtReaderActivity);
        assertEquals(book, app.top().getIntent().getLongExtra(TxtReaderActivity.WORK_ID, 0));
        // The reader receives the main screen's background colour through the intent extra
        // reader_background.
        assertEquals(activity.ui.background, app.top().getIntent().getIntExtra("reader_background", 0));
        // The reader is closed by hand and settled so the detail page is on top again.
        app.top().finish();
        app.settle();

        app.tap("管理清单");
        app.tap("☐ 2026年个人高分榜");
        app.waitFor("☑ 2026年个人高分榜");
        app.back();
        app.waitFor("2026年个人高分榜");
        // ensureList returns the id of the list with that name, which must now hold the book.
        assertTrue(store.inList(store.ensureList("2026年个人高分榜"), book));

        app.tap("管理关联");
        app.type("搜索作品", "雾港");
        app.tap("雾港来信 · 漫画");
        gone("搜索作品");
        app.waitFor("雾港来信 · 漫画");
        // Linking the comic adds one row for the book.
        assertEquals(1, relations(book));
        app.tap("管理关联");
        app.tap("解除：雾港来信");
        app.waitFor("还没有关联作品");
        assertEquals(0, relations(book));

        // WeRead's public directory over the stand-in: two chapters changed, then the count kept;
        // saving the directory itself is Pro.
        app.tap("微信读书目录");
        // Six chapters start counted; keeping 序 uncounted and not saving 后记 leaves 6 − 2 = 4.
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
        // The count is stored as the string 4, while the directory stays [] because saving it was
        // refused.
        assertEquals("4", store.work(book).chapterCount);
        assertEquals("[]", store.work(book).weReadToc);
        // A saved directory gives its choices back; chapters it lacks start unsaved.
        Store.Work saved = store.work(book);
        // Writes a one-chapter directory JSON straight to the Store, which sidesteps the Pro gate.
        saved.weReadToc = "[{\"title\":\"第一章 雾季\",\"uid\":\"2\",\"anchor\":\"\",\"level\":1,\"counted\":true}]";
        store.saveWork(saved);
        app.back();
        open("灯塔看守人手记");
        app.tap("微信读书目录 · 已保存 1 章");
        app.waitFor("计入章节数 1 章，点章节可更改");
        app.back();

        // Back from the detail page to the shelf, where the comic is opened.
        app.back();
        open("雾港来信");
        app.tap("编辑剧情");
        app.type("剧情", "少女在雾港收到一封来自未来的信。");
        app.tap("保存");
        gone("保存");
        app.waitFor("少女在雾港收到一封来自未来的信。");
        assertEquals("少女在雾港收到一封来自未来的信。", store.comicPlot(comic).body);
        app.tap("编辑剧情");
        // Saving empty text deletes the plot record instead of storing an empty body.
        app.type("剧情", "");
        app.tap("保存");
        app.waitFor("还没有剧情梗概");
        assertNull(store.comicPlot(comic));
    }

    @Test
    public void programmeItemsAreSavedAndTicketsMeetTheProGate() throws Exception {
        start();
        // The 综艺 category is saved through the Store first, so that the editor's type 综艺 used
        // below exists.
        Store.Category variety = new Store.Category();
        variety.name = "综艺";
        variety.baseType = "综艺";
        store.saveCategory(variety);
        long show = add("综艺", "周末歌会");
        long film = add("电影", "长夜灯塔");

        open("周末歌会");
        app.tap("添加节目");
        // A topic of spaces only is refused with a toast.
        app.type("主题", "   ");
        app.tap("保存");
        assertEquals("请填写节目主题", ShadowToast.getTextOfLatestToast());
        app.type("主题", "海边音乐会");
        // A day that does not exist in its month is refused with a toast.
        app.type("播出日期", "2024.2.30");
        app.tap("保存");
        assertEquals("播出日期格式不正确", ShadowToast.getTextOfLatestToast());
        // Single-digit month and day are accepted and shown and stored zero-padded with dashes.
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
        // Deleting the only item leaves the stored list as [].
        assertEquals("[]", store.work(show).programItems);

        app.back();
        open("长夜灯塔");
        app.tap("添加票根");
        app.waitFor("票根保存为 Pro 专属功能");
        app.tap("继续使用免费版");
        // Dismissing the ticket prompt stores no ticket.
        assertTrue(store.movieTickets(film).isEmpty());
        app.tap("更多");
        app.tap("删除作品");
        app.tap("确定");
        // Deleting the work closes its page, so the empty-tickets notice disappears.
        gone("还没有票根");
        assertNull(store.work(film));
    }

    /** Store.relate links a book to a radio drama's whole series; the series can be let go at once. */
    @Test
    public void aSeriesRelationCanBeLetGoAsOneOrAsTheWholeSeries() throws Exception {
        start();
        Store.Work book = new Store.Work();
        book.title = "山居七年";
        book.id = store.saveWork(book);
        long[] dramas = new long[3];
        for (int season = 0; season < 3; season++) {
            Store.Work drama = new Store.Work();
            drama.title = "山居七年 第" + (season + 1) + "季";
            drama.type = "广播剧";
            drama.seriesTitle = "山居七年";
            drama.platform = "猫耳FM";
            dramas[season] = store.saveWork(drama);
        }
        // Relating the book to one season links all three seasons of the series, giving 3 rows.
        store.relate(book.id, dramas[0]);
        assertEquals(3, relations(book.id));
        app.tap("设置");
        app.tap("书架");

        open("山居七年");
        app.tap("管理关联");
        app.tap("解除：山居七年 第1季");
        // Removing only season 1 leaves the other two links in place.
        app.tap("只解除《山居七年 第1季》");
        app.until(() -> relations(book.id) == 2);
        assertEquals(2, relations(book.id));
        app.tap("管理关联");
        app.tap("解除：山居七年 第2季");
        // Removing the whole series drops the last two links together.
        app.tap("解除「山居七年」系列全部");
        app.waitFor("还没有关联作品");
        assertEquals(0, relations(book.id));
    }
}
