/*
 * Sends JSON requests to the account service over HTTPS and turns error responses into ApiError
 * values, whose message is user-facing text chosen by the server's detail code. Callers go through
 * call or callForUser, which read the active user and access token under the AccountState class
 * lock, send the request, and on a 401 for an authenticated call refresh the token once and
 * resend. Refreshes are serialized on REFRESH_LOCK, which is taken before the AccountState lock,
 * so concurrent failures share one rotation. When the refresh itself is rejected, a SessionExpired
 * carries the owner and refresh token, so clearExpiredSession can clear the stored login only if
 * neither has changed since.
 */
package com.elteren.yueji.account;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * Held across the whole refresh, including the network request, so only one refresh is in
     * flight at a time; in this class it is always taken before the AccountState class lock.
     */
    private static final Object REFRESH_LOCK = new Object();

    /**
     * Carries the HTTP status, the detail code and the detail object; code is an empty string when
     * the response had no detail object, and that falls to the default message.
     */
    public static class ApiError extends Exception {
        public final int status;
        public final String code;
        public final JSONObject detail;
        ApiError(int status, String code, JSONObject detail) {
            super(message(code, status));
            this.status = status; this.code = code; this.detail = detail;
        }

        /**
         * Several payment codes share one text, and any unknown code yields a generic text that
         * embeds the status, so a status of 503 with an unlisted code shows 503 in the message.
         */
        private static String message(String code, int status) {
            switch (code) {
                case "PHONE_USED": return "此手机号已注册";
                case "CREDENTIALS_INVALID": return "手机号或密码不正确";
                case "CODE_LOCKED": return "验证码尝试过多，请重新获取";
                case "CODE_INVALID": return "验证码无效或已过期";
                case "PASSWORD_INCORRECT": return "原密码不正确";
                case "SMS_UNAVAILABLE": return "短信服务暂不可用";
                case "DEVICE_LIMIT_EXCEEDED": return "已登录设备超出限制，请在账号安全中撤销多余设备";
                case "SESSION_NOT_FOUND": return "设备记录已不存在，请刷新后重试";
                case "AUTH_EXPIRED": return "登录已过期，请重新登录";
                case "UPGRADE_REQUIRED": return "当前版本需要更新后才能使用在线服务，本地记录仍可使用";
                case "QUOTA_EXHAUSTED": return "当前权益不可用或额度已用完";
                case "FEATURE_PRO_REQUIRED": return "此功能需要 Pro 会员";
                case "WITHDRAWAL_BALANCE_CHANGED": return "已确认金额发生变化，请关闭后刷新邀请信息，再申请提现";
                case "WITHDRAWAL_REQUEST_CONFLICT": return "本次申请已提交，请关闭后刷新查看提现记录";
                case "INVITATION_SELF": return "不能填写自己的邀请码";
                case "INVITATION_ALREADY_FILLED": return "每个账号只能填写一次邀请码";
                case "INVITATION_INVALID": return "邀请码无效，请核对后重试";
                case "INVITATION_EXPIRED": return "注册已超过24小时，不能再填写邀请码";
                case "INVITATION_UNAVAILABLE": return "邀请码暂时不可用，请稍后重试";
                case "QUOTA_NOT_COUNTED": return "次数服务暂不可用，请刷新权益后重试";
                case "PAYMENT_CONFIG_INVALID": return "支付服务暂未准备好，请稍后重试";
                case "PAYMENT_NOTIFY_URL_REQUIRED": return "支付服务暂未准备好，请稍后重试";
                case "PAYMENT_NOTIFY_URL_INVALID": return "支付服务暂未准备好，请稍后重试";
                case "PAYMENT_PRODUCT_UNAVAILABLE": return "当前套餐暂未开放购买";
                case "PAYMENT_PREVIOUS_ORDER_UNRESOLVED": return "还有一笔订单待确认，请先查询付款结果";
                case "PAYMENT_ALREADY_PERMANENT": return "当前账号已有永久 Pro，无需再次购买";
                case "PAYMENT_REQUEST_CONFLICT": return "订单信息不一致，请查询原订单";
                case "PAYMENT_ORDER_NOT_FOUND": return "未找到当前账号的订单，请重新查询";
                case "PAYMENT_ORDER_EXPIRED": return "订单已过期，请先查询并关闭旧订单";
                case "PAYMENT_APPLICATION_MISMATCH": return "订单所属的支付应用已变更，请联系客服核对";
                case "PAYMENT_RESULT_UNKNOWN": case "PAYMENT_QUERY_UNAVAILABLE":
                case "PAYMENT_GATEWAY_UNAVAILABLE": case "PAYMENT_CLOSE_UNCONFIRMED":
                    return "付款结果暂未确认，请查询原订单，不要重复下单";
                case "PAYMENT_PRICE_CHANGED": return "套餐价格已更新，请刷新后重新确认";
                case "QUOTA_ACCOUNT_CHANGED": return "账号已切换，请重新发起操作";
                case "QUOTA_OPERATION_CONFLICT": return "操作信息已变化，请重新发起操作";
                case "PAYMENT_ALREADY_PURCHASED": return "当前账号已购买该套餐";
                case "PAYMENT_ALREADY_PAID": return "订单已经付款，正在确认会员权益";
                case "CODE_ALREADY_USED": return "兑换码已使用";
                case "ONE_CLICK_UNAVAILABLE": return "一键登录暂不可用，请使用密码登录";
                case "ONE_CLICK_INVALID": return "一键登录凭据无效或已使用，请重新授权";
                case "REGISTRATION_CONSENT_REQUIRED": return "请先同意协议及自动注册说明，再重新授权";
                case "RATE_LIMITED": return "操作太频繁，请稍后重试";
                case "ACCOUNT_UNAVAILABLE": return "该账号暂不可用，请联系客服";
                case "WEBDAV_BINDING_INVALID": return "WebDAV 绑定格式无效，请更新客户端后重试";
                case "WEBDAV_ALREADY_BOUND": return "该账号已绑定其他 WebDAV 账户，请先解绑";
                case "WEBDAV_NOT_BOUND": return "此账号尚未绑定 WebDAV";
                case "WEBDAV_FOLDER_UNAVAILABLE": return "无法准备 WebDAV 备份文件夹，请检查连接及文件夹权限";
                case "WEBDAV_AUTH_INVALID": return "WebDAV 应用密码无效或无权创建备份文件夹";
                default:
                    return "请求未完成（" + status + "）";
            }
        }
    }

    /**
     * Raised when the stored login can no longer be renewed; owner and refreshToken record the
     * state at that moment so clearExpiredSession can tell whether it is still current.
     */
    private static final class SessionExpired extends ApiError {
        private final String owner;
        private final String refreshToken;
        SessionExpired(ApiError error, String owner, String refreshToken) {
            super(error.status, error.code, error.detail);
            this.owner = owner;
            this.refreshToken = refreshToken;
        }
    }

    private ApiClient() {}

    public static String baseUrl() {
        // Trailing slashes are trimmed so paths that start with "/" join without a double slash.
        return "https://api.appmaker.example".replaceAll("/+$", "");
    }

    /**
     * Not bound to a user: it works for whichever user is active, and with auth false no token is
     * sent and a 401 is not retried.
     */
    public static JSONObject call(Context ctx, String method, String path,
                                  JSONObject body, boolean auth) throws Exception {
        return callOwned(ctx, null, method, path, body, auth);
    }

    /**
     * Fails before any network I/O if owner is null or empty, and callOwned rejects the call if a
     * different user is active.
     */
    public static JSONObject callForUser(Context ctx, String owner, String method,
                                         String path, JSONObject body) throws Exception {
        if (owner == null || owner.isEmpty()) {
            throw new Exception("请先登录后购买会员");
        }
        return callOwned(ctx, owner, method, path, body, true);
    }

    private static JSONObject callOwned(Context ctx, String expectedOwner, String method,
                                        String path, JSONObject body, boolean auth)
            throws Exception {
        String owner;
        String token;
        // Owner and token are read together under the lock so the token sent belongs to the owner
        // that is rechecked later.
        synchronized (AccountState.class) {
            owner = AccountState.activeUser(ctx);
            if (expectedOwner != null && !expectedOwner.equals(owner)) {
                throw new Exception("账号已切换，请回到原账号查询订单");
            }
            // An empty token tells send to omit the Authorization header.
            token = auth ? AccountState.accessToken(ctx) : "";
        }
        JSONObject response;
        try {
            response = send(method, path, body, token);
        } catch (ApiError e) {
            // The device policy from the error detail is stored only if the calling user is still
            // active; the error is then still rethrown or retried below.
            if (e.code.equals("DEVICE_LIMIT_EXCEEDED")
                    && owner.equals(AccountState.activeUser(ctx))) {
                DeviceSessions.save(ctx, new JSONObject().put("device_policy", e.detail));
            }
            // Only a 401 on an authenticated call gets one refresh and one resend; a 401 from the
            // resend propagates as a plain ApiError, not a SessionExpired.
            if (!auth || e.status != 401) throw e;
            token = refreshAccess(ctx, owner, token, e);
            response = send(method, path, body, token);
        }
        // Rechecked because the active user may switch during the network call, and the response
        // is then dropped rather than returned for the wrong account; unauthenticated calls skip
        // this check.
        if (auth && !owner.equals(AccountState.activeUser(ctx))) {
            throw new Exception("账号已切换，请回到原账号查询订单");
        }
        return response;
    }

    /**
     * Returns an access token for owner, and refreshes only if the stored token still equals
     * oldToken, the one that just failed.
     */
    private static String refreshAccess(Context ctx, String owner, String oldToken, ApiError source)
            throws Exception {
        synchronized (REFRESH_LOCK) {
            String refresh;
            synchronized (AccountState.class) {
                if (owner.isEmpty() || !owner.equals(AccountState.activeUser(ctx))) {
                    throw new Exception("账号已切换，请重新打开页面");
                }
                String current = AccountState.accessToken(ctx);
                // Another caller already rotated the pair while this one waited on REFRESH_LOCK,
                // so its token is reused and no refresh request is sent.
                if (!current.equals(oldToken)) return current;
                refresh = AccountState.refreshToken(ctx);
                // With no refresh token the session counts as expired; source keeps the original
                // 401's status and code.
                if (refresh.isEmpty()) throw new SessionExpired(source, owner, refresh);
            }
            JSONObject body = new JSONObject().put("refresh_token", refresh)
                    .put("device_id", AccountState.deviceId(ctx));
            JSONObject response;
            try {
                // Sent without a bearer token; the refresh token in the body authenticates it.
                response = send("POST", "/v1/auth/refresh", body, "");
            } catch (ApiError e) {
                // Only a 401 from the refresh endpoint ends the session; other failures, such as
                // network errors or 5xx statuses, leave the stored login intact and propagate.
                if (e.status == 401) throw new SessionExpired(e, owner, refresh);
                throw e;
            }
            synchronized (AccountState.class) {
                // The response is discarded if the active user changed during the request or if
                // the server's user id differs from owner.
                if (!owner.equals(AccountState.activeUser(ctx))
                        || !owner.equals(response.getJSONObject("user").getString("id"))) {
                    throw new Exception("账号已切换，请重新打开页面");
                }
                // A younger failed request must not re-authenticate over a
                // token pair rotated successfully by an older caller.
                if (!refresh.equals(AccountState.refreshToken(ctx))) {
                    return AccountState.accessToken(ctx);
                }
                // The new tokens are stored through AccountState and the access token is read back
                // from it, not parsed here.
                AccountState.saveAuth(ctx, response);
                return AccountState.accessToken(ctx);
            }
        }
    }

    /**
     * Returns true only when the stored login was cleared. If user A's refresh failed with token
     * r1 but r2 has since been stored, the tokens differ, so nothing is cleared and false is
     * returned.
     */
    public static boolean clearExpiredSession(Context ctx, Exception error) {
        if (!(error instanceof SessionExpired)) return false;
        SessionExpired expired = (SessionExpired) error;
        synchronized (AccountState.class) {
            if (expired.owner.equals(AccountState.activeUser(ctx))
                    && expired.refreshToken.equals(AccountState.refreshToken(ctx))) {
                AccountState.clear(ctx);
                return true;
            }
        }
        return false;
    }

    public static JSONObject send(String method, String path, JSONObject body,
                                  String token) throws Exception {
        String base = baseUrl();
        // A base URL that is not HTTPS is refused before any connection opens.
        if (!base.startsWith("https://")) {
            throw new Exception("账号服务地址尚未配置为 HTTPS");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        // These paths bypass HTTP caches both on the connection and through request headers, so
        // community, WebDAV, invitation, payment and wishlist data is fetched fresh each time.
        if (path.equals("/v1/community") || path.startsWith("/v1/community?")
                || path.equals("/v1/me/webdav") || path.startsWith("/v1/me/invitations")
                || path.startsWith("/v1/payments/") || path.startsWith("/v1/wishlist")) {
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-store, no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
        }
        if (path.startsWith("/v1/payments/")) {
            // Payment requests never follow redirects.
            conn.setInstanceFollowRedirects(false);
        }
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Yueji-Package", "example.appmaker.yueji");
        conn.setRequestProperty("X-Yueji-Version-Code",
                String.valueOf(2));
        if (!token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        // This sends the request and waits for the status; statuses of 400 and above are read from
        // the error stream instead.
        int status = conn.getResponseCode();
        try {
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                if (in != null) {
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        // The cap of 1,000,000 bytes is checked before each write: with 995,000
                        // bytes buffered, an 8,192-byte chunk would make 1,003,192, so the request
                        // throws and nothing over the cap is kept.
                        if (buffer.size() + n > 1_000_000) {
                            throw new Exception("服务器响应过大");
                        }
                        buffer.write(chunk, 0, n);
                    }
                }
                // Every body, whether success or error, must parse as a JSON object; if it does
                // not, a JSONException propagates instead of an ApiError.
                JSONObject payload = new JSONObject(buffer.toString("UTF-8"));
                if (status >= 400) {
                    String code = payload.optJSONObject("detail") == null ? ""
                        : payload.getJSONObject("detail").optString("code");
                    throw new ApiError(status, code, payload.optJSONObject("detail"));
                }
                return payload;
            }
        } finally {
            // The connection is released even when reading or parsing throws.
            conn.disconnect();
        }
    }
}
