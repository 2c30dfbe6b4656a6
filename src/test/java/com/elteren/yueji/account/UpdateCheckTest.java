package com.elteren.yueji.account;

import com.elteren.yueji.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the update check in settings finds no newer release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void manualCheckSaysLatest() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("检查更新");
        app.waitForToast("已是最新版本");
    }
}
