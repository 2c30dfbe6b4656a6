/*
 * Drives a newly signed-up app through its settings screens with AppDriver taps and waits, then
 * checks what landed in the activity's Store. The first test creates two custom categories, meets
 * the free limit on a third, and merges tags in tag management. Three works are seeded first
 * through ListsTest.work so that the tag screen has counts to show. The second test calls
 * TagHierarchy.merge directly on an alias map.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Job 17, categories, fields and tags, from settings. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTagsTest {
    @Test
    public void aNewUserSavesTwoCategoriesWithTheirFieldsMeetsTheLimitAndMergesTags() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        Store store = activity.store;
        // The seeded tags set the counts checked later. Once 悬疑推理 becomes an alias of 悬疑, all
        // three works count under 悬疑. 古风 counts fog plus crane, whose 古装 is merged in, which gives
        // 2.
        long fog = ListsTest.work(store, "雾港来信", "书籍", "林岚", "", "悬疑，古风");
        ListsTest.work(store, "山海旧事", "书籍", "林岚", "", "悬疑");
        long crane = ListsTest.work(store, "纸鹤", "广播剧", "白露", "", "悬疑推理，古装");
        app.tap("设置");
        app.tap("作品类别");

        app.tap("新建类别");
        app.tap("动漫");
        app.waitFor("规则：电视剧");
        app.tap("导演");
        app.type("导演", "监督");
        app.tap("确定");
        app.tap("显示");
        app.tap("保存");
        // Saving is not finished when the tap returns, so the test polls until the store holds the
        // category; get(0) is then the only one.
        app.until(() -> !store.categories().isEmpty());
        Store.Category anime = store.categories().get(0);
        // The 导演 label renamed to 监督 is stored under the creator key, and tapping 显示 hid the tags
        // field.
        CategoryFields fields = new CategoryFields(anime.fields);
        assertEquals("监督", fields.label("creator", ""));
        assertFalse(fields.visible("tags"));
        assertEquals("tv-series", anime.icon);
        app.tap("动漫");
        // Picks 书籍 as the rule and then cancels every shown dialog instead of saving.
        app.tap("规则：电视剧");
        app.tap("书籍");
        // Closed without saving, the editor leaves the category's rule as stored.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.cancel();
        app.tap("动漫");
        app.waitFor("规则：电视剧");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.cancel();
        app.tap("新建类别");
        app.tap("游戏");
        app.waitFor("规则：现场类（电影/音乐剧/演出等）");
        app.tap("保存");
        app.waitFor("游戏");
        app.tap("新建类别");
        // A third custom category is refused with the limit prompt; 继续使用免费版 dismisses it, and the
        // store still holds two.
        app.waitFor("自定义作品类别已达到当前权益上限（2）");
        app.tap("继续使用免费版");
        assertEquals(2, store.categories().size());
        app.back();

        app.tap("标签管理");
        app.tap("悬疑推理 → 悬疑");
        app.tap("确定");
        app.waitFor("3 部作品 · 别名：悬疑推理");
        app.tap("古风");
        app.tap("合并…");
        // An empty merged name keeps the tapped tag, 古风, as the target that 古装 joins.
        app.type("合并后的名称", "");
        app.tap("古装");
        app.waitFor("古装 并入「古风」");
        app.tap("合并");
        app.waitFor("2 部作品 · 别名：古装");
        // The merge rewrites stored tags: crane's 悬疑推理，古装 becomes 悬疑，古风, while fog already read
        // that way.
        assertEquals("悬疑，古风", store.work(crane).tags);
        assertEquals(Map.of("古装", "古风", "悬疑推理", "悬疑"), store.tagAliases());
        assertEquals("悬疑，古风", store.work(fog).tags);

        // Advances the main looper one second, so delayed main-thread work runs before the next
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.tap("二级标签：已关闭");
        app.waitFor("二级标签为 Pro 专属功能");
        assertNotNull(app.find("继续使用免费版"));
    }

    /** A merge that leaves the target at the top takes a source's children under it. */
    @Test
    public void aTagWithChildrenMergesIntoAChildThatBecomesTopLevel() {
        // 古装 starts as a child of 古风 and takes in 悬疑. Afterwards 古装 has no parent, 悬疑 is gone, and
        // its child 悬疑推理 sits under 古装.
        TagHierarchy merged = new TagHierarchy(Map.of("古装", "古风", "悬疑推理", "悬疑"))
                .merge(List.of("悬疑"), "古装", false);
        assertEquals(Map.of("悬疑推理", "古装"), merged.parents);
    }
}
