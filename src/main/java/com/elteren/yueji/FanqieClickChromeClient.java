/*
 * Watches WebView console messages for the YUEJI_FANQIE_CLICK: prefix, parses the rest as a JSON
 * click event and records a one-line summary into the shared diagnosticEvents list; every message
 * still goes to the default handling.
 */
package com.elteren.yueji;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.util.List;

import org.json.JSONObject;

class FanqieClickChromeClient extends WebChromeClient {
    final List diagnosticEvents;
    final MainActivity activity;

    FanqieClickChromeClient(MainActivity activity, List diagnosticEvents) {
        super();
        this.activity = activity;
        this.diagnosticEvents = diagnosticEvents;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        String text = message.message();
        // For a payload {"title":"A\nB","tag":"DIV","className":"x","bookId":"7"} the line is 点击 A
        // B · DIV.x · 作品 ID 7; a missing or empty bookId gives · 无详情 ID, and parse or recording
        // exceptions are swallowed.
        if (text.startsWith("YUEJI_FANQIE_CLICK:")) {
            try {
                JSONObject event = new JSONObject(text.substring("YUEJI_FANQIE_CLICK:".length()));
                activity.addFanqieDiagnostic(diagnosticEvents, "点击 " + event.optString("title").replaceAll("[\\r\\n]", " ")
                        + " · " + event.optString("tag") + "." + event.optString("className")
                        + (event.optString("bookId").isEmpty() ? " · 无详情 ID" : " · 作品 ID " + event.optString("bookId")));
            } catch (Exception ignored) {
            }
        }
        return super.onConsoleMessage(message);
    }
}
