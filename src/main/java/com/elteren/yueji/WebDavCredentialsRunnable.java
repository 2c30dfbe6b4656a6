/*
 * Forwards the URL, user and password inputs, an app origin string, a JSON payload, the editor
 * holder and a finish callback to webDavCredentialsAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

import org.json.JSONObject;

public final class WebDavCredentialsRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText urlInput;
    private final EditText userInput;
    private final EditText passwordInput;
    private final String appOrigin;
    private final JSONObject resultPayload;
    private final Dialog[] editor;
    private final Runnable finish;
    public WebDavCredentialsRunnable(MainActivity activity, EditText urlInput, EditText userInput, EditText passwordInput, String appOrigin, JSONObject resultPayload, Dialog[] editor, Runnable finish) {
        this.activity = activity;
        this.urlInput = urlInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.appOrigin = appOrigin;
        // resultPayload is a JSONObject held by reference, so any entries put into it are visible
        // to the code that built this runnable; userInput and passwordInput are adjacent EditText
        // arguments and swapping them compiles.
        this.resultPayload = resultPayload;
        this.editor = editor;
        this.finish = finish;
    }

    @Override
    public final void run() {
        activity.webDavCredentialsAction(urlInput, userInput, passwordInput, appOrigin, resultPayload, editor, finish);
    }
}
