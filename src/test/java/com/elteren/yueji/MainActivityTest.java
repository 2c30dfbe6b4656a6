/*
 * Drives the app from a cold launch through AppDriver under Robolectric. Signed out, sign-in opens
 * over the main activity, and back reveals the guest preview. Signed up, the shelf shows with its
 * five bottom pages, its first-use guide appears only once, and back finishes the activity.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elteren.yueji.account.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, the start: through the launcher alias, signed out and signed in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void signedOutLaunchOpensSignInOverTheLanding() {
        AppDriver app = AppDriver.launch();
        assertTrue(app.top() instanceof AuthActivity);
        Intent pending = app.top().getIntent().getParcelableExtra("pending_open");
        // The pending intent reopens the main activity. CLEAR_TOP with SINGLE_TOP makes it reuse
        // the existing instance below sign-in rather than stack another one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, pending.getFlags());
        app.back();
        assertTrue(app.top() instanceof MainActivity);
        app.waitFor("游客预览");
    }

    @Test
    public void signedInLandsOnTheShelfWithTheBottomPages() throws Exception {
        AppDriver app = AppDriver.signUp();
        assertTrue(app.top() instanceof MainActivity);
        for (String page : new String[]{"书架", "日历", "摘抄", "统计", "设置"}) assertNotNull(page, app.find(page));
        app.waitFor("还没有作品");
        // The shelf's first-use guide shows once.
        String guide = OnboardingCatalog.message("guide_shelf");
        app.waitFor(guide);
        app.tap("完成");
        app.tap("设置");
        app.tap("书架");
        // Ten settle rounds let any queued work run, so a guide that was going to show again would
        // already be on screen when checked.
        for (int round = 0; round < 10; round++) app.settle();
        assertNull(app.find(guide));
        app.back();
        // Back from the shelf leaves the app instead of moving to another page.
        assertTrue(app.top().isFinishing());
    }
}
