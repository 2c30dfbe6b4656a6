/*
 * Passes the text input, the Quote being edited, a required flag, an origin value and the sheet
 * holder to editComicPlotAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

public final class EditComicPlotRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText textInput;
    private final Store.Quote item;
    private final boolean required;
    /**
     * required and origin are copied at construction, whereas sheet is an array shared with the
     * caller, so a Dialog stored in it later is visible.
     */
    private final long origin;
    private final Dialog[] sheet;
    public EditComicPlotRunnable(MainActivity activity, EditText textInput, Store.Quote item, boolean required, long origin, Dialog[] sheet) {
        this.activity = activity;
        this.textInput = textInput;
        this.item = item;
        this.required = required;
        this.origin = origin;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        activity.editComicPlotAction(textInput, item, required, origin, sheet);
    }
}
