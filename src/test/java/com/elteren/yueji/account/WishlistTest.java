/*
 * Goes from settings through the wishlist, the user group page and help and feedback for a new
 * user. Sent items are checked in the text of StandIn.log: a FEEDBACK line with the active user id
 * and the kind, feature or help.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elteren.yueji.AppDriver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Job 7: from settings, a wishlist vote, a suggestion, the user group's code, help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest {
    @Test
    public void voteSuggestAndOpenTheUserGroup() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("心愿单");
        app.waitFor("书架按系列折叠");
        // The first vote raises the count from 0 to 1 and switches the label to its selected
        // wording.
        app.tap("点赞 0");
        app.waitFor("已记录，谢谢你的反馈");
        assertNotNull(app.find("点赞 1，已选择，点击取消"));

        app.tap("新增心愿");
        app.type("你希望增加的功能", "希望支持按作者筛选");
        app.tap("发送");
        app.waitFor("反馈已发送，感谢你的建议");
        String log = new String(Files.readAllBytes(StandIn.log()), StandardCharsets.UTF_8);
        // The log line must name the active user and the kind "feature".
        assertTrue(log.contains(" FEEDBACK " + AccountState.activeUser(app.top()) + " feature"));

        app.back();
        app.tap("用户群");
        app.waitFor("阅记用户群二维码");

        app.back();
        app.back();
        app.tap("帮助与反馈");
        app.input("问题或建议");
        assertTrue(app.top() instanceof FeedbackActivity);
        assertNotNull(app.find("帮助与反馈"));
        // Sending with the field empty is refused with a prompt to write something first.
        app.tap("发送");
        app.waitFor("请先写下你的反馈");
        app.type("问题或建议", "付款后会员没有生效");
        app.tap("发送");
        app.waitFor("反馈已发送，感谢你的建议");
        log = new String(Files.readAllBytes(StandIn.log()), StandardCharsets.UTF_8);
        // The same log now holds a second line, of kind "help".
        assertTrue(log.contains(" FEEDBACK " + AccountState.activeUser(app.top()) + " help"));
    }
}
