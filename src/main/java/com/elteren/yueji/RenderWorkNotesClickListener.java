/*
 * Routes a click on a work's note to renderWorkNotesAction with the quote, the editing flag, the
 * work, the planned flag and the clicked view.
 */
package com.elteren.yueji;

import android.view.View;

public final class RenderWorkNotesClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Store.Quote quote;
    /**
     * editing and planned are booleans copied at construction; swapping them in the constructor
     * call compiles silently.
     */
    private final boolean editing;
    private final Store.Work work;
    private final boolean planned;
    public RenderWorkNotesClickListener(MainActivity activity, Store.Quote quote, boolean editing, Store.Work work, boolean planned) {
        this.activity = activity;
        this.quote = quote;
        this.editing = editing;
        this.work = work;
        this.planned = planned;
    }

    @Override
    public final void onClick(View view) {
        activity.renderWorkNotesAction(quote, editing, work, planned, view);
    }
}
