/*
 * Exercises the quotes page end to end. work saves a work straight into the MainActivity's store
 * and returns it with its new id. excerpt adds one quote through the editor and waits for its list
 * entry. The tests cover refusing an empty body, saving, searching and deleting, a guest's refused
 * edit, paging with year headings and year chips, and how a quote's kind picks its editor.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 13: the quotes page, its editors, search, years and paging. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    /** Works come from the activity's store: their editor is another area's. */
    static Store.Work work(AppDriver app, String title, String creator) {
        Store.Work work = new Store.Work();
        work.title = title;
        work.creator = creator;
        // The top activity must be MainActivity. The returned id is kept on the work so that
        // quotes can point at it through workId.
        work.id = ((MainActivity) app.top()).store.saveWork(work);
        return work;
    }

    static void excerpt(AppDriver app, String title, String body, String chapter) {
        app.tap("＋");
        app.waitFor(title);
        app.tap(title);
        app.type("摘抄内容", body);
        app.type("章节／位置（可选）", chapter);
        app.tap("保存摘抄");
        // The list shows the body as Store.displayQuoteBody renders it, so the wait uses that form
        // and not the raw text.
        app.waitFor(Store.displayQuoteBody(body));
    }

    @Test
    public void threeQuotesOnTwoWorksAnEmptyOneRefusedASearchAndADelete() throws Exception {
        AppDriver app = AppDriver.signUp();
        Store store = ((MainActivity) app.top()).store;
        work(app, "活着", "余华");
        work(app, "三体", "刘慈欣");
        app.tap("摘抄");
        app.waitFor("还没有摘抄，点“＋”选择作品添加");
        app.tap("＋");
        app.waitFor("活着");
        app.tap("活着");
        app.tap("保存摘抄");
        assertEquals("请填写摘抄内容", String.valueOf(app.input("摘抄内容").getError()));
        // An empty filter counts every quote, so 0 proves the refused save wrote nothing.
        assertEquals(0, store.quoteCount(""));
        app.type("我的想法（可选）", "朴素而有力");
        app.type("摘抄内容", "人是为活着本身而活着的。");
        app.tap("保存摘抄");
        app.waitFor("人是为活着本身而活着的。");
        app.waitFor("想法：朴素而有力");
        excerpt(app, "活着", "//少年去游荡，中年想掘藏", "第二章");
        excerpt(app, "三体", "给岁月以文明，而不是给文明以岁月。", "第三部");
        // All three quotes carry today's date, which gives one day.
        app.waitFor("共 3 条 · 1 天");
        app.waitFor("短句 · 《活着》 · 第二章 · " + MainActivity.today());
        // The body typed with a leading // is listed under 短句, and store.slogans() returns it
        // without that prefix.
        assertEquals("少年去游荡，中年想掘藏", store.slogans().values().iterator().next());

        app.tap("搜索");
        app.type("搜索摘抄、想法、章节或作品", "三体");
        // The query matches the work title, so only the single 三体 quote remains.
        app.waitFor("共 1 条 · 1 天");
        assertNull(app.find("人是为活着本身而活着的。"));
        assertNotNull(app.find("给岁月以文明，而不是给文明以岁月。"));

        app.tap("给岁月以文明，而不是给文明以岁月。");
        app.tap("删除");
        app.tap("确定");
        app.waitFor("没有找到相关摘抄");
        // Empty filter, at most 10 results, starting from offset 0: the two 活着 quotes are all that
        // is left.
        List<Store.Quote> left = store.quotePage("", 10, 0);
        assertEquals(2, left.size());
        assertTrue(left.stream().allMatch(quote -> quote.title.equals("活着")));
    }

    /** A guest's save of a sample excerpt shows the notice only; the editor stays open and the store keeps it. */
    @Test
    public void aGuestsEditIsRefusedAndTheEditorStaysOpen() {
        AppDriver app = AppDriver.guest();
        app.tap("摘抄");
        app.tap("末班车也会准时出发。");
        app.type("摘抄内容", "改过的摘抄");
        app.tap("保存摘抄");
        app.waitForToast("游客预览仅供浏览，登录后即可记录");
        assertNotNull(app.find("保存摘抄"));
        // Zero matches for the edited text shows the store did not take the change.
        assertEquals(0, ((MainActivity) app.top()).store.quoteCount("改过的摘抄"));
    }

    /** A year's heading shows once across the page break; a year chip jumps to its first quote. */
    @Test
    public void pagesKeepYearHeadingsAndYearsJump() throws Exception {
        AppDriver app = AppDriver.signUp();
        Store store = ((MainActivity) app.top()).store;
        Store.Work work = work(app, "活着", "余华");
        for (int index = 0; index < 24; index++) {
            Store.Quote quote = new Store.Quote();
            quote.workId = work.id;
            quote.body = "摘抄" + index;
            // Indexes 0 and 1 get 2024-03-01 and 2024-03-02; indexes 2 to 23 get 2025-03-03
            // through 2025-03-24.
            quote.day = String.format("%d-03-%02d", index < 2 ? 2024 : 2025, index + 1);
            store.saveQuote(quote);
        }
        app.tap("摘抄");
        // Twenty of the 24 quotes fit on the first page, leaving 4. 摘抄1, a 2024 quote, is not
        // among them.
        app.waitFor("加载更多（还有 4 条）");
        assertNull(app.find("摘抄1"));
        app.tap("加载更多（还有 4 条）");
        app.waitFor("摘抄0");
        List<String> texts = app.texts();
        // Only 20 quotes fit on page one and 22 are from 2025, so that year straddles the page
        // break. Even so, its heading appears once and counts all 22.
        assertEquals(1, texts.stream().filter("2025 · 22 条"::equals).count());
        assertEquals(1, texts.stream().filter("2024 · 2 条"::equals).count());
        // The chip jumps to the first quote of 2024, which is 摘抄1.
        app.tap("2024 · 2");
        app.waitFor("摘抄1");
        assertNull(app.find("摘抄2"));
    }

    /** An accumulation opens its own editor from the work's detail page; a comic plot its own from the quotes page. */
    @Test
    public void theQuoteKindDecidesTheEditor() throws Exception {
        // Every first-use guide is marked as seen, so none of them covers the detail page.
        AppDriver app = ShelfTest.signedUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = work(app, "活着", "余华");
        Store.Quote word = new Store.Quote();
        word.workId = work.id;
        word.kind = "accumulation";
        word.body = "掘藏";
        word.day = MainActivity.today();
        activity.store.saveQuote(word);
        ShelfTest.detail(app, "活着");
        app.tap("掘藏");
        app.waitFor("《活着》积累");
        // The accumulation editor offers no photo reading.
        assertNull(app.find("识别图片文字"));
        app.type("释义", "挖掘埋藏的财物");
        app.tap("保存积累");
        app.until(() -> app.find("保存积累") == null);
        Store.Quote stored = activity.store.workNotes(work.id).get(0);
        assertEquals("accumulation", stored.kind);
        assertEquals("挖掘埋藏的财物", stored.comment);
        app.back();
        // Accumulations stay off the quotes page; a comic plot shows there and refuses an empty body.
        stored.kind = "comic_plot";
        activity.store.saveQuote(stored);
        app.tap("摘抄");
        app.waitFor("剧情介绍 · 《活着》 · " + MainActivity.today());
        app.tap("掘藏");
        app.waitFor("《活着》剧情介绍");
        assertNull(app.find("章节／位置（可选）"));
        // A lone space is refused just like an empty body.
        app.type("剧情介绍", " ");
        app.tap("保存剧情介绍");
        assertEquals("请填写剧情介绍", String.valueOf(app.input("剧情介绍").getError()));
    }
}
