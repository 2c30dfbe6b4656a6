package com.elteren.yueji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the guest entry on the signed-out landing, its read-only sample shelf and the way out. */
@RunWith(RobolectricTestRunner.class)
public class GuestPreviewTest {
    @Test
    public void guestSeesTheSampleShelfAndAWriteShowsTheNotice() throws Exception {
        AppDriver app = AppDriver.guest();
        app.waitFor("雾港来信");
        app.tap("添加作品");
        app.type("作品名", "新作品");
        app.tap("保存");
        app.waitForToast("游客预览仅供浏览，登录后即可记录");
        assertEquals(10, ((MainActivity) app.top()).store.works().size());
        app.back();
        // The shelf's bulk delete is refused too: once the worker is through, no deletion is reported.
        app.hold("雾港来信");
        app.tap("删除");
        app.tap("确定");
        MainActivity activity = (MainActivity) app.top();
        activity.worker.submit(() -> { }).get();
        app.settle();
        assertEquals("游客预览仅供浏览，登录后即可记录", ShadowToast.getTextOfLatestToast());
        assertEquals(10, activity.store.works().size());
        app.tap("设置");
        app.tap("退出游客预览");
        app.waitFor("登录 / 注册");
    }
}
