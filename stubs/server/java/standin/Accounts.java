package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.num;
import static standin.Json.of;
import static standin.Json.str;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Server.Fail;
import standin.Server.Request;

/**
 * Stand-in for the account service at https://api.appmaker.example (ApiClient's base URL), part
 * of the stand-in server. Sign-in is a plain stand-in: phone+password accounts, SMS codes written
 * to the log ("SMS phone purpose code nnnnnn"), access and refresh tokens it issues and checks,
 * device sessions, profile, avatar, invitations, wishlist votes and counted quotas, all kept in
 * its store (memory, or the --store file), and feedback it keeps there. Quota limits, wishlist
 * items, community codes, product prices and releases come from data/account.json. Payment orders
 * are created at those prices and are never paid. Entitlements come from a licence server that
 * always refuses and redeem codes are always refused, so every user stays Free.
 */
final class Accounts {
    static final String HOST = "api.appmaker.example";
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final long DEVICE_LIMIT = 4, DAY = 86_400_000L;
    /** Quota operation moves: "action:state before" to state after. */
    private static final Map<String, String> MOVES = Map.of("reserve:", "reserved",
            "reserve:reserved", "reserved", "commit:reserved", "committed",
            "commit:committed", "committed", "cancel:", "cancelled", "cancel:reserved", "cancelled",
            "cancel:cancelled", "cancelled", "consume:", "consumed", "consume:consumed", "consumed");

    private final Map<String, Object> data;
    private final Map<String, Object> store;
    private final Path file;
    private final long tokenSeconds;
    private final SecureRandom random = new SecureRandom();

    Accounts(Path dataDir, String storeFile, long tokenSeconds) throws Exception {
        data = map(Server.load(dataDir.resolve("account.json")));
        file = storeFile == null ? null : Path.of(storeFile);
        store = file != null && Files.exists(file) ? map(Server.load(file)) : new LinkedHashMap<>();
        this.tokenSeconds = tokenSeconds;
    }

    void routes(Server s) {
        on(s, "POST", "/v1/auth/sms/send", this::sendSms);
        on(s, "POST", "/v1/auth/register", this::register);
        on(s, "POST", "/v1/auth/login", this::login);
        on(s, "POST", "/v1/auth/password/reset", this::reset);
        on(s, "POST", "/v1/auth/one-click", r -> { throw new Fail(503, "ONE_CLICK_UNAVAILABLE"); });
        on(s, "POST", "/v1/auth/refresh", this::refresh);
        on(s, "POST", "/v1/auth/logout", r -> ok(table("sessions").remove(str(session(r), "id"))));
        on(s, "GET", "/v1/me", r -> profile(user(r)));
        on(s, "PUT", "/v1/me/profile", this::saveProfile);
        on(s, "POST", "/v1/me/password", this::changePassword);
        on(s, "DELETE", "/v1/me", this::deleteAccount);
        on(s, "GET", "/v1/me/avatar", r -> of("image", user(r).get("avatar")));
        on(s, "PUT", "/v1/me/avatar", this::saveAvatar);
        on(s, "DELETE", "/v1/me/avatar", r -> ok(user(r).remove("avatar")));
        on(s, "GET", "/v1/me/sessions", r -> devices(session(r)));
        on(s, "DELETE", "/v1/me/sessions/([^/]+)", this::revoke);
        on(s, "GET", "/v1/me/invitations", r -> invitations(user(r)));
        on(s, "POST", "/v1/me/invitations/claim", this::claim);
        on(s, "POST", "/v1/me/invitations/withdrawals", this::withdraw);
        on(s, "GET", "/v1/entitlements", r -> { user(r); throw new Fail(403, "LICENSE_REFUSED"); });
        on(s, "POST", "/v1/codes/redeem", r -> { user(r); throw new Fail(400, "CODE_INVALID"); });
        on(s, "GET", "/v1/quotas/([a-z][a-z0-9_.]{0,79})", this::quota);
        on(s, "POST", "/v1/quotas/([a-z][a-z0-9_.]{0,79})/(reserve|commit|cancel|consume)", this::quota);
        on(s, "GET", "/v1/wishlist(/me)?", this::wishlist);
        on(s, "PUT", "/v1/wishlist/([^/]+)/vote", this::vote);
        on(s, "GET", "/v1/community", this::community);
        on(s, "GET", "/v1/releases/(latest|history)", this::releases);
        on(s, "GET", "/v1/payments/products", r -> of("sandbox", map(data.get("payments")).get("sandbox"),
                "products", map(data.get("payments")).get("products"), "order", openOrder(user(r))));
        on(s, "POST", "/v1/payments/orders", this::createOrder);
        on(s, "GET", "/v1/payments/orders/([^/]+)", r -> order(r));
        on(s, "POST", "/v1/payments/orders/([^/]+)/close", r -> { order(r).put("status", "closed"); return order(r); });
        on(s, "POST", "/v1/feedback", this::feedback);
    }

    /** Registers a route; with a store file, every change is saved after the request. */
    private void on(Server s, String method, String path, Server.Handler handler) {
        s.on(HOST, method, path, method.equals("GET") || file == null ? handler : r -> {
            try {
                return handler.handle(r);
            } finally {
                Files.writeString(file, Json.write(store), StandardCharsets.UTF_8);
            }
        });
    }

    private static Map<String, Object> ok(Object ignored) { return of("ok", true); }

    private static long now() { return System.currentTimeMillis(); }

    private Map<String, Object> table(String name) {
        return map(store.computeIfAbsent(name, key -> new LinkedHashMap<String, Object>()));
    }

    private static Map<String, Object> sub(Map<String, Object> owner, String name) {
        return map(owner.computeIfAbsent(name, key -> new LinkedHashMap<String, Object>()));
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String hash(String salt, String password) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> byPhone(String phone) {
        for (Object user : table("users").values()) if (phone.equals(str(map(user), "phone"))) return map(user);
        return null;
    }

    /** The session of the bearer token; 401 when unknown or expired, 403 past the device limit. */
    private Map<String, Object> session(Request r) {
        String token = r.header("Authorization").replaceFirst("^Bearer ", "");
        for (Object value : table("sessions").values()) {
            Map<String, Object> session = map(value);
            if (token.isEmpty() || !token.equals(session.get("access")) || num(session, "expires") < now()) continue;
            long count = table("sessions").values().stream()
                    .filter(other -> session.get("user").equals(map(other).get("user"))).count();
            if (count > DEVICE_LIMIT && !r.path.startsWith("/v1/me/sessions") && !r.path.startsWith("/v1/auth/")) {
                throw new Fail(403, "DEVICE_LIMIT_EXCEEDED", "count", count, "limit", DEVICE_LIMIT,
                        "unknown_region", true);
            }
            return session;
        }
        throw new Fail(401, "AUTH_EXPIRED");
    }

    private Map<String, Object> user(Request r) {
        return map(table("users").get(str(session(r), "user")));
    }

    private Map<String, Object> profile(Map<String, Object> user) {
        return of("id", user.get("id"), "phone", user.get("phone"), "nickname", str(user, "nickname"),
                "public_id", user.get("public_id"), "has_password", true,
                "created_at", Instant.ofEpochMilli(num(user, "created")).toString());
    }

    /** Opens a session for the device (replacing its earlier one) and answers the token pair. */
    private Map<String, Object> signIn(Map<String, Object> user, Request r, String device) {
        table("sessions").values().removeIf(old -> user.get("id").equals(map(old).get("user"))
                && device.equals(map(old).get("device_id")));
        String id = token(8);
        table("sessions").put(id, of("id", id, "user", user.get("id"), "device_id", device,
                "login_at", Instant.now().toString(), "ip", r.remote));
        return rotate(map(table("sessions").get(id)));
    }

    private Map<String, Object> rotate(Map<String, Object> session) {
        session.put("access", token(24));
        session.put("refresh", token(24));
        session.put("expires", now() + tokenSeconds * 1000);
        return of("access_token", session.get("access"), "refresh_token", session.get("refresh"),
                "token_type", "Bearer", "expires_in", tokenSeconds,
                "user", profile(map(table("users").get(str(session, "user")))));
    }

    private void setPassword(Map<String, Object> user, String password) throws Exception {
        String salt = token(8);
        user.put("salt", salt);
        user.put("password", hash(salt, password));
        table("sessions").values().removeIf(session -> user.get("id").equals(map(session).get("user")));
    }

    private boolean passwordMatches(Map<String, Object> user, String password) throws Exception {
        return user != null && hash(str(user, "salt"), password).equals(user.get("password"));
    }

    private Object sendSms(Request r) {
        Map<String, Object> body = r.json();
        String phone = str(body, "phone"), purpose = str(body, "purpose");
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Fail(400, "PHONE_INVALID");
        if (!purpose.matches("register|reset|delete")) throw new Fail(400, "PURPOSE_INVALID");
        Map<String, Object> owner = byPhone(phone);
        if (purpose.equals("register") && owner != null) throw new Fail(409, "PHONE_USED");
        if (purpose.equals("reset") && owner == null) throw new Fail(404, "ACCOUNT_UNAVAILABLE");
        if (purpose.equals("delete") && user(r) != owner) throw new Fail(403, "CREDENTIALS_INVALID");
        String id = token(12), code = String.format("%06d", random.nextInt(1_000_000));
        table("challenges").put(id, of("phone", phone, "purpose", purpose, "code", code,
                "expires", now() + 600_000, "tries", 0L));
        Server.log("SMS " + phone + " " + purpose + " code " + code);
        return of("challenge_id", id, "expires_in", 600);
    }

    /** Checks a code once: five wrong tries lock the challenge, a right one uses it up. */
    private void verify(Map<String, Object> body, String phone, String purpose) {
        String id = str(body, "challenge_id");
        Map<String, Object> challenge = map(table("challenges").get(id));
        if (challenge == null || !phone.equals(challenge.get("phone"))
                || !purpose.equals(challenge.get("purpose")) || num(challenge, "expires") < now()) {
            throw new Fail(400, "CODE_INVALID");
        }
        if (num(challenge, "tries") >= 5) throw new Fail(400, "CODE_LOCKED");
        if (!str(body, "code").equals(challenge.get("code"))) {
            challenge.put("tries", num(challenge, "tries") + 1);
            throw new Fail(400, num(challenge, "tries") >= 5 ? "CODE_LOCKED" : "CODE_INVALID");
        }
        table("challenges").remove(id);
    }

    private Object register(Request r) throws Exception {
        Map<String, Object> body = r.json();
        String phone = str(body, "phone"), invitation = str(body, "invitation_code");
        if (byPhone(phone) != null) throw new Fail(409, "PHONE_USED");
        Map<String, Object> inviter = byCode(invitation);
        if (!invitation.isEmpty() && inviter == null) throw new Fail(400, "INVITATION_INVALID");
        verify(body, phone, "register");
        long number = num(store, "next_user") + 1001;
        store.put("next_user", number - 1000);
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 6; i++) letters.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            code = letters.toString();
        } while (byCode(code) != null);
        Map<String, Object> user = of("id", "u" + number, "phone", phone, "nickname", "",
                "public_id", String.valueOf(10_000_000 + number), "created", now(),
                "invitation_code", code, "invited_by", inviter == null ? "" : inviter.get("id"));
        table("users").put("u" + number, user);
        setPassword(user, str(body, "password"));
        return signIn(user, r, str(body, "device_id"));
    }

    private Map<String, Object> byCode(String code) {
        for (Object user : table("users").values()) {
            if (!code.isEmpty() && code.equals(str(map(user), "invitation_code"))) return map(user);
        }
        return null;
    }

    private Object login(Request r) throws Exception {
        Map<String, Object> body = r.json();
        Map<String, Object> user = byPhone(str(body, "phone"));
        if (!passwordMatches(user, str(body, "password"))) throw new Fail(401, "CREDENTIALS_INVALID");
        return signIn(user, r, str(body, "device_id"));
    }

    private Object reset(Request r) throws Exception {
        Map<String, Object> body = r.json();
        Map<String, Object> user = byPhone(str(body, "phone"));
        if (user == null) throw new Fail(404, "ACCOUNT_UNAVAILABLE");
        verify(body, str(user, "phone"), "reset");
        setPassword(user, str(body, "new_password"));
        return ok(user);
    }

    private Object refresh(Request r) {
        String refresh = str(r.json(), "refresh_token");
        for (Object session : table("sessions").values()) {
            if (!refresh.isEmpty() && refresh.equals(map(session).get("refresh"))) return rotate(map(session));
        }
        throw new Fail(401, "AUTH_EXPIRED");
    }

    private Object saveProfile(Request r) {
        Map<String, Object> user = user(r);
        user.put("nickname", str(r.json(), "nickname").trim());
        return profile(user);
    }

    /**
     * A changed password signs out the account's other devices: setPassword ends every session,
     * and the one that asked is kept, so this device stays signed in.
     */
    private Object changePassword(Request r) throws Exception {
        Map<String, Object> current = session(r), user = user(r), body = r.json();
        if (!passwordMatches(user, str(body, "old_password"))) throw new Fail(400, "PASSWORD_INCORRECT");
        setPassword(user, str(body, "new_password"));
        table("sessions").put(str(current, "id"), current);
        return of("requires_login", false);
    }

    private Object deleteAccount(Request r) {
        Map<String, Object> user = user(r);
        verify(r.json(), str(user, "phone"), "delete");
        table("sessions").values().removeIf(session -> user.get("id").equals(map(session).get("user")));
        return ok(table("users").remove(str(user, "id")));
    }

    private Object saveAvatar(Request r) {
        Map<String, Object> user = user(r);
        String image = str(r.json(), "image");
        if (image.isEmpty()) throw new Fail(400, "AVATAR_INVALID");
        return ok(user.put("avatar", image));
    }

    private Map<String, Object> devices(Map<String, Object> current) {
        List<Object> items = new ArrayList<>();
        for (Object value : table("sessions").values()) {
            Map<String, Object> session = map(value);
            if (!current.get("user").equals(session.get("user"))) continue;
            String device = str(session, "device_id");
            items.add(of("id", session.get("id"), "current", session == current,
                    "suffix", device.substring(Math.max(0, device.length() - 4)),
                    "login_at", session.get("login_at"), "ip", session.get("ip"), "province", ""));
        }
        // Loopback has no province, so the region is unknown and the same-province limit holds.
        return of("items", items, "device_policy",
                of("count", items.size(), "limit", DEVICE_LIMIT, "unknown_region", true));
    }

    private Object revoke(Request r) {
        Map<String, Object> current = session(r);
        Map<String, Object> target = map(table("sessions").get(r.group(1)));
        if (target == null || !current.get("user").equals(target.get("user"))) {
            throw new Fail(404, "SESSION_NOT_FOUND");
        }
        table("sessions").remove(r.group(1));
        Map<String, Object> result = devices(current);
        result.put("revoked_current", target == current);
        return result;
    }

    /**
     * Rewards and cashback come only from friends' paid orders, and no order is ever paid here,
     * so those counts stay 0 and nothing is available to withdraw.
     */
    private Map<String, Object> invitations(Map<String, Object> user) {
        long invited = table("users").values().stream()
                .filter(other -> user.get("id").equals(map(other).get("invited_by"))).count();
        long requested = 0, confirmed = 0, paid = 0;
        List<Object> withdrawals = list(user.get("withdrawals"));
        for (Object item : withdrawals) requested += num(map(item), "amount_fen");
        boolean filled = !str(user, "invited_by").isEmpty();
        return of("code", user.get("invitation_code"),
                "can_fill", !filled && now() - num(user, "created") < DAY, "filled", filled,
                "invited_count", invited, "qualified_count", 0, "review_reward_count", 0,
                "granted_reward_count", 0, "confirmed_cashback_fen", confirmed,
                "available_cashback_fen", confirmed - requested - paid,
                "withdrawal_cashback_fen", requested, "paid_cashback_fen", paid,
                "withdrawals", withdrawals);
    }

    /** The rules the invitation page shows: once, within 24 hours of registering, not one's own. */
    private Object claim(Request r) {
        Map<String, Object> user = user(r);
        Map<String, Object> inviter = byCode(str(r.json(), "code"));
        if (!str(user, "invited_by").isEmpty()) throw new Fail(409, "INVITATION_ALREADY_FILLED");
        if (now() - num(user, "created") >= DAY) throw new Fail(403, "INVITATION_EXPIRED");
        if (inviter == user) throw new Fail(400, "INVITATION_SELF");
        if (inviter == null) throw new Fail(404, "INVITATION_INVALID");
        user.put("invited_by", inviter.get("id"));
        return invitations(user);
    }

    private Object withdraw(Request r) {
        Map<String, Object> user = user(r), body = r.json();
        String key = str(body, "idempotency_key");
        for (Object item : list(user.get("withdrawals"))) if (key.equals(str(map(item), "key"))) return ok(item);
        if (num(body, "amount_fen") <= 0
                || num(body, "amount_fen") != num(invitations(user), "available_cashback_fen")) {
            throw new Fail(409, "WITHDRAWAL_BALANCE_CHANGED");
        }
        List<Object> withdrawals = list(user.get("withdrawals"));
        withdrawals.add(of("key", key, "status", "requested", "amount_fen", num(body, "amount_fen"),
                "phone", str(body, "phone"), "paid_at", null, "reference", null));
        return ok(user.put("withdrawals", withdrawals));
    }

    /** Counted per user at the Free limits of data/account.json; reservations hold units. */
    private Object quota(Request r) {
        Map<String, Object> user = user(r);
        if (!user.get("id").equals(r.query.get("account_id"))) throw new Fail(409, "QUOTA_ACCOUNT_CHANGED");
        String feature = r.group(1);
        Map<String, Object> state = quotaState(user, feature);
        if (r.method.equals("GET")) return state;
        Map<String, Object> body = r.json(), operations = sub(user, "operations");
        String key = str(body, "idempotency_key");
        long units = num(body, "units");
        if (!key.matches("[A-Za-z0-9._:-]{1,80}") || units < 1 || units > 1_000_000) {
            throw new Fail(400, "QUOTA_OPERATION_INVALID");
        }
        Map<String, Object> operation = map(operations.get(key));
        String before = operation == null ? "" : str(operation, "state");
        String after = MOVES.get(r.group(2) + ":" + before);
        if (after == null || operation != null
                && (!feature.equals(operation.get("feature")) || num(operation, "units") != units)) {
            throw new Fail(409, "QUOTA_OPERATION_CONFLICT");
        }
        if (after.equals(before)) return state;
        if (before.isEmpty() && !after.equals("cancelled") && num(state, "remaining") < units) {
            throw new Fail(403, "QUOTA_EXHAUSTED", "reserved", state.get("reserved"),
                    "remaining", state.get("remaining"), "limit", state.get("limit"));
        }
        String period = operation == null ? str(state, "period_key") : str(operation, "period_key");
        if (after.equals("committed") || after.equals("consumed")) {
            Map<String, Object> used = sub(user, "used");
            used.put(feature + "@" + period, num(used, feature + "@" + period) + units);
        }
        operations.put(key, of("feature", feature, "units", units, "state", after, "period_key", period));
        return quotaState(user, feature);
    }

    private Map<String, Object> quotaState(Map<String, Object> user, String feature) {
        Map<String, Object> rule = map(map(data.get("quotas")).get(feature));
        if (rule == null) throw new Fail(404, "QUOTA_NOT_COUNTED");
        String period = str(rule, "period");
        String key = period.equals("month") ? YearMonth.now(ZONE).toString() : "";
        long limit = num(rule, "limit"), used = num(sub(user, "used"), feature + "@" + key), reserved = 0;
        for (Object value : sub(user, "operations").values()) {
            Map<String, Object> operation = map(value);
            if (feature.equals(operation.get("feature")) && key.equals(operation.get("period_key"))
                    && "reserved".equals(operation.get("state"))) reserved += num(operation, "units");
        }
        return of("user_id", user.get("id"), "feature", feature, "allowed", true, "limit", limit,
                "remaining", Math.max(0, limit - used - reserved), "used", used, "reserved", reserved,
                "period", period, "period_key", key);
    }

    private Object wishlist(Request r) {
        Map<String, Object> user = r.group(1) == null ? null : user(r);
        List<Object> all = list(data.get("wishlist")), items = new ArrayList<>();
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        for (int i = offset; i < Math.min(all.size(), offset + 20); i++) items.add(wish(map(all.get(i)), user));
        return of("items", items, "total", all.size());
    }

    /** An item with its likes counted over all users and the asking user's own vote. */
    private Map<String, Object> wish(Map<String, Object> item, Map<String, Object> user) {
        String id = str(item, "id");
        long likes = table("users").values().stream().filter(other -> num(sub(map(other), "votes"), id) == 1).count();
        return of("id", id, "status", str(item, "status"), "title", str(item, "title"),
                "description", str(item, "description"), "likes", likes,
                "my_vote", user == null ? 0 : num(sub(user, "votes"), id));
    }

    private Object vote(Request r) {
        Map<String, Object> user = user(r);
        long value = num(r.json(), "value");
        if (value < -1 || value > 1) throw new Fail(400, "VOTE_INVALID");
        for (Object item : list(data.get("wishlist"))) {
            if (!r.group(1).equals(str(map(item), "id"))) continue;
            if (value == 0) sub(user, "votes").remove(r.group(1));
            else sub(user, "votes").put(r.group(1), value);
            return wish(map(item), user);
        }
        throw new Fail(404, "WISH_NOT_FOUND");
    }

    /** A platform with a colour in the data file answers a generated code image, else its status. */
    private Object community(Request r) throws Exception {
        String platform = r.query.getOrDefault("platform", "wechat");
        Map<String, Object> entry = map(map(data.get("community")).get(platform));
        if (entry == null) throw new Fail(404, "COMMUNITY_NOT_FOUND");
        String colour = str(entry, "colour");
        return of("platform", platform, "status", str(entry, "status"),
                "image", colour.isEmpty() ? null : Server.base64(Server.png(256, 256, colour)));
    }

    private Map<String, Object> openOrder(Map<String, Object> user) {
        for (Object order : sub(user, "orders").values()) if ("unpaid".equals(map(order).get("status"))) return map(order);
        return null;
    }

    /** An order at the server's price; one unpaid order per account at a time. */
    private Object createOrder(Request r) {
        Map<String, Object> user = user(r), body = r.json(), product = null;
        for (Object item : list(map(data.get("payments")).get("products"))) {
            if (str(body, "product_id").equals(str(map(item), "id"))) product = map(item);
        }
        if (product == null || !Boolean.TRUE.equals(product.get("available"))) throw new Fail(400, "PAYMENT_PRODUCT_UNAVAILABLE");
        if (num(body, "price_fen") != num(product, "price_fen")) throw new Fail(409, "PAYMENT_PRICE_CHANGED");
        if (openOrder(user) != null) throw new Fail(409, "PAYMENT_PREVIOUS_ORDER_UNRESOLVED");
        String id = "YJ" + token(10);
        Map<String, Object> order = of("id", id, "product_id", product.get("id"), "price_fen", product.get("price_fen"),
                "status", "unpaid", "order_string", "out_trade_no=" + id + "&total_fen=" + product.get("price_fen"),
                "created_at", Instant.now().toString());
        sub(user, "orders").put(id, order);
        Server.log("ORDER " + id + " " + product.get("id") + " " + product.get("price_fen"));
        return order;
    }

    private Map<String, Object> order(Request r) {
        Map<String, Object> order = map(sub(user(r), "orders").get(r.group(1)));
        if (order == null) throw new Fail(404, "PAYMENT_ORDER_NOT_FOUND");
        return order;
    }

    /** Kept in the store with the sender, "" when signed out. */
    private Object feedback(Request r) {
        Map<String, Object> body = r.json();
        String content = str(body, "content").trim();
        if (content.isEmpty() || content.length() > 2000) throw new Fail(400, "FEEDBACK_INVALID");
        String sender = r.header("Authorization").isEmpty() ? "" : str(user(r), "id");
        List<Object> all = list(store.get("feedback"));
        all.add(of("user", sender, "category", str(body, "category"), "content", content,
                "at", Instant.now().toString()));
        store.put("feedback", all);
        Server.log("FEEDBACK " + sender + " " + str(body, "category"));
        return ok(all);
    }

    /** Only releases up to the version the app reports (X-Yueji-Version-Code) are listed. */
    private Object releases(Request r) {
        long installed = r.header("X-Yueji-Version-Code").matches("[0-9]{1,9}")
                ? Long.parseLong(r.header("X-Yueji-Version-Code")) : 0;
        String channel = r.query.getOrDefault("channel", "stable");
        List<Object> releases = new ArrayList<>();
        for (Object item : list(data.get("releases"))) {
            Map<String, Object> release = map(item);
            if (channel.equals(release.get("channel")) && num(release, "version_code") <= installed) releases.add(release);
        }
        releases.sort((a, b) -> Long.compare(num(map(b), "version_code"), num(map(a), "version_code")));
        return r.group(1).equals("latest") ? of("release", releases.isEmpty() ? null : releases.get(0))
                : of("releases", releases);
    }
}
