/*
 * Follows sign-in end to end for an account made by AppDriver.signUp. It logs out, then finds
 * one-click login reported as unsupported, and sees a weak password rejected on the register form.
 * It then logs in with a wrong password and then the right one, ending on MainActivity.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elteren.yueji.AppDriver;
import com.elteren.yueji.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: register, log out, one-click, the password policy, a wrong and a right password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        AppDriver app = AppDriver.signUp();
        // The phone is read while still signed in, since logging out clears the active account.
        String phone = AccountState.phone(app.top());
        app.tap("设置");
        app.tap("账号管理");
        app.tap("退出登录");
        app.waitFor("登录阅记  →");
        app.tap("本机号码一键登录 / 注册");
        app.tap("同意并继续");
        app.waitFor("当前设备暂不支持本机号码一键登录，请使用密码或短信验证码");
        app.tap("注册");
        app.type("手机号", "13912345678");
        app.type("设置密码", "password");
        app.type("再次输入密码", "password");
        app.tap("同意用户协议和隐私政策");
        app.tap("注册并登录  →");
        // The weak password keeps the form open with the policy hint shown, so no waiting is
        // needed.
        assertNotNull(app.find("至少 8 位，含大写、小写、数字、符号中的至少三种"));
        app.tap("登录");
        app.type("请输入中国大陆手机号", phone);
        app.type("请输入密码", "Wrong-2024");
        app.tap("同意用户协议和隐私政策");
        app.tap("登录阅记  →");
        app.waitFor("手机号或密码不正确");
        // The agreement was ticked on the first attempt and is not tapped again.
        app.type("请输入密码", "Yueji-2024");
        app.tap("登录阅记  →");
        app.waitFor("设置");
        assertTrue(app.top() instanceof MainActivity);
    }
}
