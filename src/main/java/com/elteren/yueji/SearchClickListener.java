/*
 * Forwards a click to the activity's chooseBookSearch, passing the shared state array, editor, two
 * text views and callback, with the clicked view last.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class SearchClickListener implements View.OnClickListener {
    public final TxtReaderActivity activity;
    /**
     * Array reference, so flags changed inside chooseBookSearch stay visible to every other holder
     * of the same array.
     */
    public final boolean[] state;
    public final EditText editText;
    public final TextView firstView;
    public final TextView secondView;
    public final Runnable runnable;

    public SearchClickListener(TxtReaderActivity activity, boolean[] state, EditText editText, TextView firstView, TextView secondView, Runnable runnable) {
        this.activity = activity;
        this.state = state;
        this.editText = editText;
        this.firstView = firstView;
        this.secondView = secondView;
        this.runnable = runnable;
    }

    public final void onClick(View view) {
        this.activity.chooseBookSearch(this.state, this.editText, this.firstView, this.secondView, this.runnable, view);
    }
}
