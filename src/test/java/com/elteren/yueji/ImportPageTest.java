/*
 * Exercises the import page end to end for a new free user. Each test opens the page through
 * imports, supplies a file through the picker or text through a field, and confirms. It then
 * checks the summary line the page shows and the works, footprints and quotes stored in the
 * activity's Store. The fixtures are text constants in three export formats, and pick writes them
 * to the cache and hands over their file URI. The tests cover undo, matching on a repeated import,
 * the free-plan limits, the reading sync and the batch add.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 20, imports: a reading-app file, the AI JSON, the WeRead sync, the batch add, and undo. */
@RunWith(RobolectricTestRunner.class)
public class ImportPageTest {
    /**
     * Entries are separated by ==========. The 备注 on page 12 follows a 标注 on the same page and
     * becomes that quote's comment, so four entries give three books, three highlights and one
     * thought.
     */
    private static final String KINDLE = "灯塔看守人手记 (顾言)\n- 您在 12 页上的标注 | 添加于 Saturday, March 2, 2024 9:15:30 PM\n\n"
            + "灯亮着的时候，海就不那么大了。\n==========\n灯塔看守人手记 (顾言)\n- 您在 12 页上的备注 | 添加于 Saturday, March 2, 2024 9:16:02 PM\n\n"
            + "第一次读到这句就停了很久。\n==========\n山居七年 (白桦)\n- 您在 30 页上的标注 | 添加于 Monday, June 3, 2024 8:00:00 AM\n\n"
            + "山里的时间是按季节算的。\n==========\n雨夜书店 (林知)\n- 您在 5 页上的标注 | 添加于 Friday, July 12, 2024 10:20:00 PM\n\n"
            + "书店的灯总比雨先亮起来。\n==========\n";
    /**
     * A notes export ending in a 点评 review; the page asks the user to review it before saving it
     * as a footprint.
     */
    private static final String NOTES = "《雾港来信 by 沈舟》\n2个笔记\n\n第一章 雾港\n◆ 2024/05/01 发表想法\n写得真安静。\n"
            + "原文：雾从海上来，先到的是钟声。\n\n点评\n2024/05/20\n读完了，余味很长。\n";
    /**
     * A header and three rows; importing this text is expected to report two new works with a
     * footprint each.
     */
    private static final String CSV = "书名,作者,阅读状态,状态更新时间,阅读进度,我的评分\n"
            + "海边的图书馆,周遥,读完,2024/04/21,100%,9\n北方的河流,陈默,在读,2024-06-02,45%,\n纸上的城市,苏晚,想读,,,\n";

    /** A new Free user on the import page. */
    private static AppDriver imports() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("导入与同步");
        return app;
    }

    private static Store store(AppDriver app) {
        return ((MainActivity) app.top()).store;
    }

    private static Store.Work work(Store store, String title) {
        // orElseThrow fails the test when no stored work has the title.
        return store.works().stream().filter(work -> work.title.equals(title)).findFirst().orElseThrow();
    }

    /** Picks a file holding text from the system picker the page opened. */
    private static void pick(AppDriver app, String name, String text) throws Exception {
        // Files.write truncates an existing file, so a name picked again, as notes.txt is, gets
        // the new text.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        app.pick(Uri.fromFile(file));
    }

    /**
     * Imports one file through the picker, waits for the summary text done, then closes the result
     * with 完成.
     */
    private static void importFile(AppDriver app, String name, String text, String done) throws Exception {
        app.tap("导入读书笔记文件");
        pick(app, name, text);
        app.waitFor("导入");
        app.tap("导入");
        app.waitFor(done);
        app.tap("完成");
    }

    @Test
    public void kindleClippingsLandAsWorksWithQuotesAndUndoRemovesThem() throws Exception {
        AppDriver app = imports();
        app.tap("导入读书笔记文件");
        pick(app, "My Clippings.txt", KINDLE);
        app.waitFor("Kindle 笔记 · 3 本书 · 3 条划线 · 1 条想法");
        app.tap("导入");
        app.waitFor("新增 3 部作品、0 条足迹、3 条摘抄");
        Store store = store(app);
        assertEquals(3, store.works().size());
        // The quote's day comes from the 添加于 stamp, written as yyyy-MM-dd.
        Store.Quote note = store.quotes(work(store, "灯塔看守人手记").id).get(0);
        assertEquals("灯亮着的时候，海就不那么大了。", note.body);
        assertEquals("第一次读到这句就停了很久。", note.comment);
        assertEquals("2024-03-02", note.day);
        app.tap("撤销导入");
        app.waitForToast("已撤销这次导入");
        assertTrue(store.works().isEmpty());
        assertTrue(store.quotes(0).isEmpty());
    }

    @Test
    public void notesAreReviewedBeforeTheImportAndASecondImportAddsNothing() throws Exception {
        AppDriver app = imports();
        app.tap("导入读书笔记文件");
        pick(app, "notes.txt", NOTES);
        app.waitFor("导入");
        app.tap("导入");
        app.waitFor("核对点评");
        app.tap("弃看");
        TextView label = (TextView) app.find("未评分");
        ViewGroup editor = (ViewGroup) label.getParent();
        ((SeekBar) editor.getChildAt(editor.indexOfChild(label) + 1)).setProgress(16);
        app.tap("保存");
        app.waitFor("新增 1 部作品、1 条足迹、1 条摘抄");
        Store.Work work = work(store(app), "雾港来信");
        assertEquals("弃看", work.current.status);
        assertEquals(8, work.current.rating, 0);
        app.tap("完成");
        app.tap("导入读书笔记文件");
        pick(app, "notes.txt", NOTES);
        // On the second pick the file is matched to the stored work, so the import adds nothing.
        app.waitFor("合并到《雾港来信》");
        app.tap("导入");
        app.tap("保存");
        app.waitFor("新增 0 部作品、0 条足迹、0 条摘抄");
    }

    @Test
    public void undoIsRefusedOnceAnImportedWorkIsEdited() throws Exception {
        AppDriver app = imports();
        importFile(app, "书单.csv", CSV, "新增 2 部作品、2 条足迹、0 条摘抄");
        Store store = store(app);
        Store.Work work = store.works().get(0);
        // Editing an imported work after the import makes the later undo refused, and both works
        // stay.
        work.title = "北方的河";
        store.saveWork(work);
        app.waitFor("撤销上次导入");
        app.tap("撤销上次导入");
        app.waitForToast("导入后关联记录发生变化，无法整批撤销");
        assertEquals(2, store.works().size());
    }

    @Test
    public void aiJsonWithABadWorkIsRefusedAndAGoodOneImportedOnceAListIsFree() throws Exception {
        AppDriver app = imports();
        app.tap("AI 通用导入");
        app.tap("粘贴 JSON");
        // 小说 is not accepted as a type, so the only work is dropped and the import is refused with
        // a toast.
        app.type("粘贴内容", "{\"format\":\"yueji-ai-import\",\"version\":1,\"works\":[{\"title\":\"夜航船\",\"type\":\"小说\"}]}");
        app.tap("导入");
        app.waitForToast("没有可导入的作品，请检查作品名和类型");
        app.tap("AI 通用导入");
        app.tap("选择 JSON 文件");
        pick(app, "ai.json", "{\"format\":\"yueji-ai-import\",\"version\":1,\"works\":[{\"title\":\"夜航船\",\"type\":\"书籍\","
                + "\"details\":{\"creator\":\"张岱\"},\"lists\":[\"枕边书\"],\"footprints\":[{\"day\":\"2024-05-20\",\"status\":\"已完成\","
                + "\"rating\":8.5}],\"quotes\":[{\"kind\":\"quote\",\"body\":\"天下学问，惟夜航船中最难对付。\"}]}]}");
        app.waitFor("书籍 · 1 条足迹 · 1 条摘抄");
        Store store = store(app);
        // Five lists fill the free limit, and the import's list 枕边书 would be a sixth. After one
        // list is deleted, the same import goes through.
        for (int list = 1; list <= 5; list++) store.ensureList("清单" + list);
        app.tap("导入");
        app.waitFor("自建清单已达到当前权益上限（5）");
        app.tap("继续使用免费版");
        store.deleteList(store.ensureList("清单1"));
        app.tap("导入");
        app.waitFor("新增 1 部作品、1 条足迹、1 条摘抄");
        Store.Work work = work(store, "夜航船");
        assertEquals("张岱", work.creator);
        assertEquals("已完成", work.current.status);
        assertEquals(1, store.listWorkIds(store.ensureList("枕边书")).size());
    }

    @Test
    public void weReadSyncImportsTheBooksReadOnTheShelf() throws Exception {
        AppDriver app = imports();
        app.tap("微信读书同步");
        // A rejected key ends in a toast carrying the HTTP 401 status, and the second key reads
        // the shelf.
        app.type("微信读书 API Key", "wrk-unknown-key");
        app.tap("读取书架");
        app.waitForToast("API Key 无效或已过期（HTTP 401）");
        app.type("微信读书 API Key", "wrk-standin-0001");
        app.tap("读取书架");
        app.waitFor("《星河客栈》 · 北辰");
        app.tap("同步所选");
        // Settles for up to 400 rounds until the sync reports it is done.
        for (int round = 0; round < 400 && app.find("导入完成") == null; round++) app.settle();
        app.waitFor("新增 2 部作品、2 条足迹、3 条摘抄");
        Store store = store(app);
        assertEquals(2, store.works().size());
        Store.Work finished = work(store, "灯塔看守人手记");
        assertEquals("已完成", finished.current.status);
        // 25,200,000 ms is seven hours of reading time, taken from the sync.
        assertEquals(25_200_000, finished.weReadDurationMs);
        assertNotNull(store.quotes(finished.id).stream().filter(quote -> quote.comment.equals("喜欢这一句。"))
                .findFirst().orElse(null));
        assertEquals(42, work(store, "山居七年").current.progress);
    }

    @Test
    public void batchAddStopsAFreeUserPastTenAndAddsTheTitles() throws Exception {
        AppDriver app = imports();
        app.tap("批量新增作品");
        // Eleven lines are one more than the free batch of ten, so the limit prompt appears.
        app.type("每行一部作品", "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk");
        app.tap("新增");
        app.waitFor("单次批量新增已达到当前权益上限（10）");
        app.tap("继续使用免费版");
        // The full-width ｜ separates a title from its platform, and a work given 微信读书 as its
        // platform is flagged autoImportPending.
        app.type("每行一部作品", "雾港来信｜微信读书\n山居七年");
        app.tap("新增");
        app.waitFor("新增 2 部作品、0 条足迹、0 条摘抄");
        Store.Work work = work(store(app), "雾港来信");
        assertEquals("微信读书", work.platform);
        assertTrue(work.autoImportPending);
    }
}
