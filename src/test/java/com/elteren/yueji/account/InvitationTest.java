/*
 * Walks the invitation page of a new user. It reads the user's own code from the screen, renders
 * the poster, saves it and shares it. The shared Uri is followed back to its file under the cache
 * dir. Finally it tries to redeem the user's own code.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elteren.yueji.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: the invitation code and its poster, saved and shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationTest {
    @Test
    public void codePosterAndOwnCodeRefused() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("邀请码");
        app.waitFor("生成邀请海报");
        // The code is the first shown text of exactly six capital letters or digits. get() fails
        // the test when there is none.
        String code = app.texts().stream().filter(text -> text.matches("[A-Z0-9]{6}")).findFirst().get();

        app.tap("生成邀请海报");
        app.waitFor("保存邀请海报");
        // The save button appears before the poster is ready, so the test waits until it is
        // enabled.
        app.until(() -> app.find("保存邀请海报").isEnabled());
        app.tap("保存邀请海报");
        app.waitForToast("图片已保存");
        app.tap("分享邀请海报");
        app.until(() -> !app.sent().isEmpty());
        // The share goes out as a chooser, and the last sent intent is the one checked.
        Intent chooser = app.sent().get(app.sent().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri poster = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("top.xiaostudio.yueji.ocrfiles", poster.getAuthority());
        // The test expects the provider's Uri to end with the file name inside the cache dir's
        // work-share folder.
        File shared = new File(new File(app.top().getCacheDir(), "work-share"), poster.getLastPathSegment());
        // The poster is rendered 1080 px wide.
        assertEquals(1080, BitmapFactory.decodeFile(shared.getPath()).getWidth());

        app.back();
        app.tap("填写邀请码");
        // The code read above belongs to this same account, so redeeming it must be refused.
        app.type("输入6位邀请码", code);
        app.tap("领取14天 Pro");
        app.waitFor("不能填写自己的邀请码");
    }
}
