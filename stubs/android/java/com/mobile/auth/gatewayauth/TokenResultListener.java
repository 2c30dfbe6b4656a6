package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the carrier one-click phone login SDK's result listener, as OneClickLogin calls it.
 * Each result is a JSON text: "token" on success, "code" and "msg" on failure.
 */
public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
