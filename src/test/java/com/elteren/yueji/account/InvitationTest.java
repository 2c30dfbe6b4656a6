package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elteren.yueji.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
        String code = app.texts().stream().filter(text -> text.matches("[A-Z0-9]{6}")).findFirst().get();

        app.tap("生成邀请海报");
        app.waitFor("保存邀请海报");
        for (int round = 0; round < 50 && !app.find("保存邀请海报").isEnabled(); round++) app.settle();
        app.tap("保存邀请海报");
        for (int round = 0; round < 50 && !"图片已保存".equals(ShadowToast.getTextOfLatestToast()); round++) app.settle();
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
        app.tap("分享邀请海报");
        Intent chooser = null;
        for (int round = 0; round < 50 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); round++) {
            app.settle();
            chooser = shadowOf(app.top()).getNextStartedActivity();
        }
        Uri poster = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("top.xiaostudio.yueji.ocrfiles", poster.getAuthority());
        File shared = new File(new File(app.top().getCacheDir(), "work-share"), poster.getLastPathSegment());
        assertEquals(1080, BitmapFactory.decodeFile(shared.getPath()).getWidth());

        app.back();
        app.tap("填写邀请码");
        app.type("输入6位邀请码", code);
        app.tap("领取14天 Pro");
        app.waitFor("不能填写自己的邀请码");
    }
}
