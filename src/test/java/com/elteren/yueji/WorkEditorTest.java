/*
 * Drives the work editor from a signed-up Free shelf and checks the stored Store.Work after each
 * save. The first test fills a work's fields by reflection and compares every declared field
 * before and after a title-only edit. Any field later added to Store.Work is therefore checked
 * too, unless it is named as allowed to change. The other tests cover link recognition, text
 * import, the repeated-link prompt, series autofill against the Free quota and the 500-work Free
 * limit.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Job 10: the work editor, opened from a work's detail page, keeps each field in place; its link rules and the Free capacity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkEditorTest {
    @Test
    public void editingAWorkKeepsEveryField() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = new Store.Work();
        String[] values = {"creator", "cast", "characters", "price", "releaseDate", "description", "platform",
                "sourceUrl", "cover", "studio", "doubanRating", "jinjiangRating", "platformRating",
                "platformRatingSource", "seriesTitle", "seriesSourceUrl", "seasonLabel", "purchaseMonth",
                "chapterCount", "episodeCount"};
        // Sets each named field to its own name as a String, so a value landing in the wrong field
        // after the edit shows as a mismatch; every listed field must be a public String.
        for (String name : values) Store.Work.class.getDeclaredField(name).set(work, name);
        work.title = "雾港来信";
        work.purchaseMonth = "2024-05";
        work.bookKind = "出版读物";
        work.genre = "言情";
        work.wordCount = "12.5";
        work.tags = "悬疑，成长";
        work.seriesTotal = 3;
        work.purchased = true;
        work.stopped = true;
        work.autoImportPending = true;
        long id = activity.store.saveWork(work);
        Store.Work before = activity.store.work(id);
        ShelfTest.detail(app, "雾港来信");
        app.tap("更多");
        app.tap("编辑作品");
        app.type("作品名", "雾港来信·修订");
        app.tap("保存");
        app.waitForToast("已保存");
        app.waitFor("雾港来信·修订");
        Store.Work after = activity.store.work(id);
        // Only these fields may differ after the edit: the renamed title and fields that follow
        // the save.
        List<String> changing = Arrays.asList("title", "updated", "activityAt", "current");
        // Walks every declared field, not just the ones set above, and names the field in any
        // failure message.
        for (Field field : Store.Work.class.getDeclaredFields())
            if (!changing.contains(field.getName()))
                assertEquals(field.getName(), field.get(before), field.get(after));
    }

    @Test
    public void linksFillTheFormAndARepeatedLinkAsks() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store store = ((MainActivity) app.top()).store;
        app.tap("添加作品");
        // The link sits inside other text with a trailing space, and only the bare URL is stored.
        app.type("作品链接", "看看这本 https://bangumi.tv/subject/900001 ");
        app.tap("识别链接");
        app.waitFor("林未央");
        assertNotNull(app.find("雾港来信"));
        // The cover comes down after the fields and is marked chosen.
        app.waitFor("✓");
        app.tap("保存");
        // The shelf row shows the recognised creator, the type and the status.
        app.waitFor("林未央 · 书籍 · 想看");
        assertEquals("https://bangumi.tv/subject/900001", store.works().get(0).sourceUrl);
        assertFalse(store.works().get(0).cover.isEmpty());

        app.tap("添加作品");
        app.tap("更多");
        app.tap("从文字导入资料");
        app.type("粘贴作品资料", "书名：夜航\n作者：沈舟\n简介：A pilot meets the author of a lost book."
                + "\n作品链接：https://bangumi.tv/subject/900001");
        app.tap("识别");
        assertNotNull(app.find("夜航"));
        // An English word such as "author" inside the synopsis is no label.
        assertEquals("沈舟", app.input("作者").getText().toString());
        app.tap("保存");
        // A second work with a link already on the shelf asks first, and cancelling stores
        // nothing.
        app.waitFor("书架上已有作品使用这个链接，仍要保存吗？");
        app.tap("取消");
        // A link from that site that isn't a game detail page is refused with a toast.
        app.type("作品链接", "https://www.xiaoheihe.cn/community/1");
        app.tap("保存");
        assertEquals("不是小黑盒游戏详情页", ShadowToast.getTextOfLatestToast());
        // Neither refused save added a work, so the shelf still holds only the first one.
        assertEquals(1, store.works().size());
    }

    /** A book's series from the stand-in's Douban pages, counted on the Free quota; a refusal gives its use back. */
    @Test
    public void seriesAutofillFillsABookSeriesAndCountsOneUse() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        app.tap("添加作品");
        // The trailing 2 in the title is read as the season, and the series is filled in from the
        // book's title.
        app.type("作品名", "潮汐之书 2");
        app.tap("更多资料");
        app.tap("自动补全系列");
        app.waitForToast("已补全系列：潮汐之书");
        assertEquals("https://book.douban.com/series/58200001", app.input("系列链接").getText().toString());
        assertEquals("2", app.input("季别").getText().toString());
        assertEquals("3", app.input("总季数").getText().toString());

        app.type("作品名", "夜航札记");
        app.type("系列链接", "");
        app.tap("自动补全系列");
        // The second lookup finds no series; as the method comment says, the failed use is given
        // back.
        app.waitForToast("这本书不在豆瓣丛书中");
        app.back();
        app.tap("设置");
        app.tap("会员权益");
        app.tap("使用额度，查看作品数量和剩余次数");
        // Only the first lookup counts, so 5 − 1 = 4 uses remain.
        app.waitFor("剩余 4 次 / 共 5 次");
    }

    @Test
    public void aFreeUserAtTheWorkLimitMeetsTheMembershipPrompt() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store store = ((MainActivity) app.top()).store;
        // 500 works are stored directly, reaching the Free limit without using the editor.
        for (int count = 0; count < 500; count++) {
            Store.Work work = new Store.Work();
            work.title = "作品" + count;
            store.saveWork(work);
        }
        app.tap("添加作品");
        app.type("作品名", "第五百零一部");
        app.tap("保存");
        app.waitFor("作品已达到当前权益上限（500）");
        // The refused save leaves the count at the limit.
        assertEquals(500, store.works().size());
    }
}
