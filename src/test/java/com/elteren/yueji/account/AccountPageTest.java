/*
 * Drives a freshly signed-up app through the account page and checks both what the screens show
 * and what is stored for the session. Each test starts from AppDriver.signUp and acts by tapping
 * and typing the labels on screen. Results are checked through AccountState, AvatarStorage and
 * DeviceSessions, and through ApiClient calls to the login and session endpoints. Logins sent
 * through ApiClient under other device ids add the extra sessions that the device count and limit
 * texts react to.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.elteren.yueji.AppDriver;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/** Job 4: the account page from settings, and the session rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPageTest {
    /**
     * Opens settings, then account management, and waits for the log-out label so that callers
     * start on a loaded account page.
     */
    private static AppDriver accountPage() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("账号管理");
        app.waitFor("退出登录");
        return app;
    }

    @Test
    public void nicknameAvatarDevicesAndDeletion() throws Exception {
        AppDriver app = accountPage();
        app.tap("编辑资料");
        app.type("昵称", "读书人");
        app.tap("保存");
        app.waitFor("资料已保存");
        assertNotNull(app.find("读书人"));

        app.tap("编辑资料");
        app.tap("从相册选择头像");
        // The 900×600 source is wider than the 512 px checked below, so that check shows the
        // avatar is resized on saving rather than kept as picked.
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 90, 60));
        // The PNG goes into the app's cache dir so that a file Uri to it can be handed to the
        // picker.
        File file = new File(app.top().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.pick(Uri.fromFile(file));
        app.waitFor("使用头像");
        app.tap("使用头像");
        app.waitFor("头像已保存到账号");
        assertEquals(512, AvatarStorage.load(app.top()).getWidth());

        app.tap("账号安全");
        app.tap("已登录设备");
        // Only this device is signed in at this point, against a limit of 4.
        app.waitFor("已登录 1 台 · 当前上限 4 台");
        app.back();
        app.tap("注销账号");
        app.tap("我已备份");
        // Deletion asks for an SMS code, so the code from StandIn.lastSmsCode for the account's
        // phone is typed here.
        app.type("短信验证码", StandIn.lastSmsCode(AccountState.phone(app.top())));
        app.tap("下一步");
        app.tap("永久注销");
        app.waitFor("登录阅记  →");
        // After permanent deletion the login screen is back and no user is active, which
        // AccountState reports as an empty string.
        assertEquals("", AccountState.activeUser(app.top()));
    }

    /** The device that changes the password stays signed in; the account's others are signed out. */
    @Test
    public void passwordChangeWantsTheOldPasswordAndKeepsThisDevice() throws Exception {
        AppDriver app = accountPage();
        // This is a second session for the same account under the device id "other", using the
        // password the signed-up account logs in with. After the change it must be signed out.
        JSONObject login = new JSONObject().put("phone", AccountState.phone(app.top()))
                .put("password", "Yueji-2024").put("device_id", "other");
        ApiClient.send("POST", "/v1/auth/login", login, "");
        app.tap("账号安全");
        app.tap("修改登录密码");
        // The new password is valid and typed twice, so the wrong old password is the only check
        // that can fail.
        app.type("原密码", "Wrong-2024");
        app.type("新密码", "Better-2025");
        app.type("再次输入新密码", "Better-2025");
        app.tap("确认修改");
        EditText old = (EditText) app.find("原密码");
        // The field error appears only after the server answers, so the test polls until it is
        // set.
        app.until(() -> old.getError() != null);
        assertEquals("原密码不正确", String.valueOf(old.getError()));
        app.type("原密码", "Yueji-2024");
        app.tap("确认修改");
        app.waitFor("登录密码已修改");
        assertTrue(app.top() instanceof AccountActivity);
        app.tap("账号安全");
        app.tap("已登录设备");
        // The count drops back to 1 because the "other" session was signed out by the change.
        app.waitFor("已登录 1 台 · 当前上限 4 台");
        JSONObject devices = ApiClient.send("GET", "/v1/me/sessions", null,
                AccountState.accessToken(app.top()));
        assertEquals(1, devices.getJSONArray("items").length());
        // The same request with the old password must now fail. ApiClient.send reports the failure
        // by throwing.
        assertThrows(Exception.class, () -> ApiClient.send("POST", "/v1/auth/login", login, ""));
        login.put("password", "Better-2025");
        // The same body with the new password yields a non-empty access token.
        assertFalse(ApiClient.send("POST", "/v1/auth/login", login, "").optString("access_token").isEmpty());
    }

    /** A fifth device holds the account on the devices page until one is revoked. */
    @Test
    public void pastTheDeviceLimitOnlyTheDevicesPageIsOpen() throws Exception {
        AppDriver app = AppDriver.signUp();
        // Devices 2 to 5 add four sessions, so with the app's own device there are five, one over
        // the limit of 4.
        for (int device = 2; device <= 5; device++) {
            ApiClient.send("POST", "/v1/auth/login", new JSONObject()
                    .put("phone", AccountState.phone(app.top())).put("password", "Yueji-2024")
                    .put("device_id", "other-" + device), "");
        }
        app.tap("设置");
        app.tap("账号管理");
        app.waitFor("当前设备数超出限制，请保留至 4 台以内。");
        app.waitFor("刷新设备列表");
        // Going back does not leave the page while the account is over the limit; a reminder shows
        // instead.
        app.back();
        app.waitFor("请先撤销多余设备，保留至 4 台以内");
        // After these two taps the page must show 4 devices, one fewer than the five signed in
        // above.
        app.tap("撤销登录");
        app.tap("撤销登录");
        app.waitFor("已登录 4 台 · 当前上限 4 台");
        assertFalse(DeviceSessions.restricted(app.top()));
    }

    /** A rejected access token is refreshed once; a rejected refresh token signs out. */
    @Test
    public void aStaleTokenIsRefreshedAndARejectedRefreshSignsOut() throws Exception {
        AppDriver app = accountPage();
        Context context = app.top();
        // Only the id is carried over, so saveAuth keeps the same user while its tokens are
        // swapped.
        JSONObject user = new JSONObject().put("id", AccountState.activeUser(context));
        // The access token is made unusable while the real refresh token is kept, so the next
        // request must refresh.
        AccountState.saveAuth(context, new JSONObject().put("user", user)
                .put("access_token", "stale").put("refresh_token", AccountState.refreshToken(context)));
        app.tap("账号安全");
        app.tap("已登录设备");
        app.waitFor("刷新设备列表");
        // Loading the device list refreshed the token and stored the new one in place of "stale".
        assertNotEquals("stale", AccountState.accessToken(context));
        // With both tokens unusable, the refresh itself is rejected and the app has to sign out.
        AccountState.saveAuth(context, new JSONObject().put("user", user)
                .put("access_token", "stale").put("refresh_token", "stale"));
        app.tap("刷新设备列表");
        app.waitFor("登录阅记  →");
        assertEquals("", AccountState.activeUser(context));
    }
}
