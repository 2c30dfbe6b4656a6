package com.elteren.yueji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the guest entry on the signed-out landing, its read-only sample shelf and the way out. */
@RunWith(RobolectricTestRunner.class)
public class GuestPreviewTest {
    @Test
    public void guestSeesTheSampleShelfAndAWriteShowsTheNotice() {
        AppDriver app = AppDriver.guest();
        app.waitFor("雾港来信");
        app.tap("添加作品");
        app.type("作品名", "新作品");
        app.tap("保存");
        app.waitForToast("游客预览仅供浏览，登录后即可记录");
        assertEquals(10, ((MainActivity) app.top()).store.works().size());
        app.back();
        app.tap("设置");
        app.tap("退出游客预览");
        app.waitFor("登录 / 注册");
    }
}
