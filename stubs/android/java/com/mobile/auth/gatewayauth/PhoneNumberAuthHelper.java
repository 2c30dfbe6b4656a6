package com.mobile.auth.gatewayauth;

import android.content.Context;

/**
 * Stand-in for the carrier one-click phone login SDK (sign-in, not rebuilt): only the members
 * OneClickLogin calls. No carrier can confirm this device's number, so every token request fails
 * with a message that one-click login is not available on this device.
 */
public final class PhoneNumberAuthHelper {
    private volatile TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /** Answers on another thread, as a network SDK does. */
    public void getLoginToken(Context context, int timeoutMillis) {
        TokenResultListener target = listener;
        if (target == null) return;
        new Thread(() -> target.onTokenFailed("{\"code\":\"unavailable\","
                + "\"msg\":\"当前设备暂不支持本机号码一键登录，请使用密码或短信验证码\"}")).start();
    }

    public void quitLoginPage() {
        listener = null;
    }
}
