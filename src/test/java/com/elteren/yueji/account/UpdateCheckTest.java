package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;

import com.elteren.yueji.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the update check in settings finds no newer release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void manualCheckSaysLatest() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("检查更新");
        for (int round = 0; round < 50 && ShadowToast.getTextOfLatestToast() == null; round++) app.settle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
