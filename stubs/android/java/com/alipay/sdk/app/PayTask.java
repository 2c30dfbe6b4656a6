package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's payment SDK (billing, not rebuilt): only the members AlipayCheckout calls.
 * Every payment ends unpaid, as if the user cancelled in the cashier: resultStatus "6001". Only a
 * test may set resultStatus to another value, by code among the tests.
 */
public final class PayTask {
    static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** Blocks like the cashier does, so it must not run on the UI thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (orderInfo == null || orderInfo.isEmpty()) throw new IllegalArgumentException("orderInfo");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", resultStatus.equals("6001") ? "用户取消" : "");
        result.put("result", "");
        return result;
    }
}
