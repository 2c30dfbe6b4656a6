/*
 * Defers a call to the activity's runSearch, passing the state array, editor, result layout and
 * dialog captured at construction. The array is shared by reference, so run() sees its values at
 * the time it runs.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class SearchRunnable implements Runnable {
    public final TxtReaderActivity activity;
    public final boolean[] state;
    public final EditText editText;
    public final LinearLayout linearLayout;
    public final Dialog dialog;

    public SearchRunnable(TxtReaderActivity activity, boolean[] state, EditText editText, LinearLayout linearLayout, Dialog dialog) {
        this.activity = activity;
        this.state = state;
        this.editText = editText;
        this.linearLayout = linearLayout;
        this.dialog = dialog;
    }

    public final void run() {
        this.activity.runSearch(this.state, this.editText, this.linearLayout, this.dialog);
    }
}
