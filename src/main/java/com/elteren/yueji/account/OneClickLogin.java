package com.elteren.yueji.account;

import android.app.Activity;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Asks the carrier one-click login SDK for a login token of this device's number. The token or
 * the failure text reaches its callback on the UI thread; a later start() or close() drops the
 * result of an earlier request.
 */
public final class OneClickLogin {
    private static final int TIMEOUT_MILLIS = 5000;

    private final Activity activity;
    private PhoneNumberAuthHelper helper;
    /** The listener of the request in flight, null when none. Read and written on the UI thread. */
    private TokenResultListener current;

    public OneClickLogin(Activity activity) {
        this.activity = activity;
    }

    public void start(Consumer<String> onToken, Consumer<String> onMessage) {
        close();
        TokenResultListener listener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                deliver(this, result, onToken, onMessage);
            }

            @Override
            public void onTokenFailed(String result) {
                deliver(this, result, onToken, onMessage);
            }
        };
        current = listener;
        helper = PhoneNumberAuthHelper.getInstance(activity, listener);
        helper.getLoginToken(activity, TIMEOUT_MILLIS);
    }

    /**
     * A result with a token goes to onToken. Any other result goes to onMessage with the SDK's
     * text, or a fallback when it has none.
     */
    private void deliver(TokenResultListener from, String result, Consumer<String> onToken,
            Consumer<String> onMessage) {
        JSONObject reply;
        try {
            reply = new JSONObject(result);
        } catch (Exception e) {
            reply = new JSONObject();
        }
        String token = reply.optString("token");
        String text = reply.optString("msg");
        String message = text.isEmpty() ? "本机号码一键登录暂不可用，请使用密码登录" : text;
        activity.runOnUiThread(() -> {
            if (current != from || activity.isFinishing() || activity.isDestroyed()) return;
            close();
            if (!token.isEmpty()) onToken.accept(token);
            else onMessage.accept(message);
        });
    }

    public void close() {
        current = null;
        if (helper != null) helper.quitLoginPage();
        helper = null;
    }
}
