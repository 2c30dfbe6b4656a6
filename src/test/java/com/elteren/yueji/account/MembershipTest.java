/*
 * Exercises the membership page of a new user. Payments go through PayTask, whose static
 * resultStatus decides what payV2 returns; the default is "6001", the cancelled answer. The first
 * test walks a cancelled purchase through querying and closing the order. The second makes PayTask
 * report another status and checks that the tier still stays Free and the open order is found
 * again.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alipay.sdk.app.PayTask;
import com.elteren.yueji.AppDriver;
import com.elteren.yueji.entitlement.EntitlementManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the membership page of a new user, and a purchase that ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * Opens settings, then the membership page, and waits for the Free tier's label.
     */
    private static AppDriver membership() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("会员权益");
        app.waitFor("Free 基础权益");
        return app;
    }

    /** Taps the shown text that starts with prefix (prices come from the plans) once enabled. */
    private static void tapStarting(AppDriver app, String prefix) {
        // It tries up to 200 rounds, settling the app between them, because the priced labels
        // appear only after the plans load.
        for (int round = 0; round < 200; round++) {
            for (String text : app.texts()) {
                // A matching text counts only when its view is enabled, so a button still waiting
                // on data is never tapped.
                if (text.startsWith(prefix) && app.find(text).isEnabled()) {
                    app.tap(text);
                    return;
                }
            }
            app.settle();
        }
        throw new AssertionError(prefix + " is not on screen: " + app.texts());
    }

    @Test
    public void payingEndsUnpaidAndTheTierStaysFree() throws Exception {
        AppDriver app = membership();
        tapStarting(app, "选择支付方式 · ");
        tapStarting(app, "支付宝支付 ¥");
        // PayTask answers with the cancelled status, so the order is left unpaid.
        app.waitFor("已取消付款，订单尚未支付");
        app.tap("查询付款结果");
        app.waitFor("尚未收到付款，可继续原订单付款或关闭订单");
        app.tap("关闭未支付订单");
        app.waitFor("订单已关闭");
        assertNotNull(app.find("Free 基础权益"));
        // Closing the unpaid order leaves the tier at Free.
        assertEquals("Free", EntitlementManager.tier(app.top()));
    }

    /** The SDK's word alone is no payment, and the open order is found again on a new page. */
    @Test
    public void onlyTheServerConfirmsAPayment() throws Exception {
        AppDriver app = membership();
        Field result = PayTask.class.getDeclaredField("resultStatus");
        result.setAccessible(true);
        // resultStatus is static and read on each payV2 call, so from here every payment in this
        // JVM reports "9000" until it is reset.
        result.set(null, "9000");
        try {
            tapStarting(app, "选择支付方式 · ");
            tapStarting(app, "支付宝支付 ¥");
            app.waitFor("付款结果暂未确认，请稍后查询付款结果");
        } finally {
            // The reset runs even when the steps fail, so later tests again see the cancelled
            // default.
            result.set(null, "6001");
        }
        assertEquals("Free", EntitlementManager.tier(app.top()));
        // The two back presses leave the membership page. Reopening it shows whether the unpaid
        // order is found again.
        app.back();
        app.back();
        app.tap("会员权益");
        app.waitFor("继续原订单付款");
        app.tap("继续原订单付款");
        // resultStatus is back to "6001" here, so resuming the order ends cancelled.
        tapStarting(app, "支付宝支付 ¥");
        app.waitFor("已取消付款，订单尚未支付");
    }
}
