/*
 * Forwards a quote's text, source and detail inputs, its day label, the Quote itself and the
 * editor holder to editQuoteAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

public final class EditQuoteRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText input;
    private final Store.Quote item;
    /**
     * input, source and detail are all EditText, passed as input, item, source, detail; swapping
     * any two of them still compiles, so keep the order matching editQuoteAction.
     */
    private final EditText source;
    private final EditText detail;
    private final TextView day;
    private final Dialog[] editor;
    public EditQuoteRunnable(MainActivity activity, EditText input, Store.Quote item, EditText source, EditText detail, TextView day, Dialog[] editor) {
        this.activity = activity;
        this.input = input;
        this.item = item;
        this.source = source;
        this.detail = detail;
        this.day = day;
        this.editor = editor;
    }

    @Override
    public final void run() {
        activity.editQuoteAction(input, item, source, detail, day, editor);
    }
}
