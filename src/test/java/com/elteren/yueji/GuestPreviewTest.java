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
    public void guestSeesTheSampleShelfAndAWriteShowsTheNotice() {
        AppDriver app = AppDriver.guest();
        app.waitFor("雾港来信");
        // The shell offers no write yet, so the write goes through the store the activity holds.
        Store store = ((MainActivity) app.top()).store;
        assertEquals(0, store.saveWork(store.works().get(0)));
        app.settle();
        assertEquals("游客预览仅供浏览，登录后即可记录", ShadowToast.getTextOfLatestToast());
        app.tap("设置");
        app.tap("退出游客预览");
        app.waitFor("登录 / 注册");
    }
}
