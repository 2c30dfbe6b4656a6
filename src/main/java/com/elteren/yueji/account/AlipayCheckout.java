package com.elteren.yueji.account;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.elteren.yueji.entitlement.EntitlementManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alipay checkout of the membership page for the account active at construction: reads the
 * server's product prices and the account's unpaid order, creates orders, hands them to the Alipay
 * SDK and then asks the server for the result. Only the server's answer counts as paid, and the
 * entitlements are refreshed before Listener.paid(). State is read and changed on the UI thread;
 * requests and the SDK run on the worker, one at a time, and every request goes through
 * ApiClient.callForUser so it fails once another account is active.
 */
public final class AlipayCheckout {
    /** Both callbacks run on the UI thread, and none after close(). */
    public interface Listener {
        void changed();

        void paid();
    }

    /** Runs on the worker and returns what to apply on the UI thread. */
    private interface Step {
        Runnable call() throws Exception;
    }

    private final Activity activity;
    private final ExecutorService worker;
    private final Listener listener;
    private final String owner;
    /** Server prices in fen of the products on sale, by product id. */
    private final Map<String, Integer> prices = new HashMap<>();
    /** The account's unpaid order, null when none. */
    private JSONObject order;
    private String message = "";
    private boolean loaded, busy, closed, sandbox;

    public AlipayCheckout(Activity activity, ExecutorService worker, Listener listener) {
        this.activity = activity;
        this.worker = worker;
        this.listener = listener;
        owner = AccountState.activeUser(activity);
    }

    public boolean loaded() {
        return loaded;
    }

    public boolean busy() {
        return busy;
    }

    public boolean sandbox() {
        return sandbox;
    }

    public String message() {
        return message;
    }

    public boolean pending() {
        return order != null;
    }

    public String pendingProduct() {
        return order == null ? "" : order.optString("product_id");
    }

    public int pendingPrice() {
        return order == null ? 0 : order.optInt("price_fen");
    }

    public boolean canContinue() {
        return order != null && !order.optString("order_string").isEmpty();
    }

    public boolean canClose() {
        return order != null;
    }

    public boolean canPay(String productId, int priceFen) {
        return loaded && !busy && order == null && unavailable(productId, priceFen).isEmpty();
    }

    /** Why the product can't be bought at this price; "" when nothing stands against it. */
    public String unavailable(String productId, int priceFen) {
        if (!loaded) return message.isEmpty() ? "支付状态未读取，请刷新" : message;
        Integer price = prices.get(productId);
        if (price == null) return "当前套餐暂未开放购买";
        if (price != priceFen) return "套餐价格已更新，请刷新后重新确认";
        return "";
    }

    /** Reads the products on sale, their prices and the account's unpaid order. */
    public void load() {
        run(() -> {
            JSONObject result = ApiClient.callForUser(activity, owner, "GET",
                    "/v1/payments/products", null);
            return () -> {
                prices.clear();
                JSONArray products = result.optJSONArray("products");
                for (int i = 0; products != null && i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    if (product != null && product.optBoolean("available")) {
                        prices.put(product.optString("id"), product.optInt("price_fen"));
                    }
                }
                JSONObject open = result.optJSONObject("order");
                order = open != null && open.optString("status").equals("unpaid") ? open : null;
                sandbox = result.optBoolean("sandbox");
                loaded = true;
                message = "";
            };
        });
    }

    /** Back on the page, an unpaid order is asked for again, as it may have been paid meanwhile. */
    public void resume() {
        if (order != null && !busy) query();
    }

    public void close() {
        closed = true;
    }

    public void query() {
        if (order == null) return;
        String id = order.optString("id");
        run(() -> settle(ApiClient.callForUser(activity, owner, "GET",
                "/v1/payments/orders/" + id, null), "尚未收到付款，可继续原订单付款或关闭订单"));
    }

    public void closeOrder() {
        if (!canClose()) return;
        String id = order.optString("id");
        run(() -> settle(ApiClient.callForUser(activity, owner, "POST",
                "/v1/payments/orders/" + id + "/close", new JSONObject()), ""));
    }

    /**
     * Pays the unpaid order of this product, or creates an order at this price. The new order is
     * kept as pending before the cashier opens, so it stays queryable when a later step fails.
     */
    public void pay(String productId, int priceFen) {
        if (order != null ? !canContinue() || !productId.equals(pendingProduct())
                : !canPay(productId, priceFen)) return;
        JSONObject existing = order;
        run(() -> {
            JSONObject current = existing != null ? existing : ApiClient.callForUser(activity,
                    owner, "POST", "/v1/payments/orders", new JSONObject()
                            .put("product_id", productId).put("price_fen", priceFen));
            activity.runOnUiThread(() -> order = current);
            Map<String, String> result = new PayTask(activity)
                    .payV2(current.getString("order_string"), true);
            String text = "6001".equals(result.get("resultStatus"))
                    ? "已取消付款，订单尚未支付" : "付款结果暂未确认，请稍后查询付款结果";
            return settle(ApiClient.callForUser(activity, owner, "GET",
                    "/v1/payments/orders/" + current.getString("id"), null), text);
        });
    }

    /**
     * Runs on the worker with the server's order. A paid order refreshes the entitlements here,
     * before the page hears of it; a closed one is dropped; an unpaid one stays pending.
     */
    private Runnable settle(JSONObject found, String unpaidText) {
        String status = found.optString("status");
        if (status.equals("paid")) {
            String text = "付款成功，会员权益已更新";
            try {
                EntitlementManager.refresh(activity);
            } catch (Exception e) {
                text = "付款成功，会员权益刷新失败，请稍后刷新：" + e.getMessage();
            }
            String paidText = text;
            return () -> {
                order = null;
                message = paidText;
                listener.paid();
            };
        }
        if (!status.equals("unpaid")) {
            return () -> {
                order = null;
                message = "订单已关闭";
            };
        }
        return () -> {
            order = found;
            message = unpaidText;
        };
    }

    /** One step at a time: busy until its result is applied, then the listener hears of it. */
    private void run(Step step) {
        if (busy || closed) return;
        busy = true;
        listener.changed();
        worker.execute(() -> {
            Runnable done;
            try {
                done = step.call();
            } catch (Exception e) {
                String text = e.getMessage() == null ? "支付请求未完成，请重试" : e.getMessage();
                done = () -> message = text;
            }
            Runnable result = done;
            activity.runOnUiThread(() -> {
                if (closed) return;
                busy = false;
                result.run();
                listener.changed();
            });
        });
    }
}
