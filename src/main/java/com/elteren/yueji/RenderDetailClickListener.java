package com.elteren.yueji;

import android.view.View;

/**
 * Click handler on a detail entry. workId is copied at construction and passed along with the txt
 * book and its associated work.
 */
public final class RenderDetailClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final TxtLibrary.Book txtBook;
    private final Store.Work associatedWork;
    private final long workId;
    public RenderDetailClickListener(MainActivity activity, TxtLibrary.Book txtBook, Store.Work associatedWork, long workId) {
        this.activity = activity;
        this.txtBook = txtBook;
        this.associatedWork = associatedWork;
        this.workId = workId;
    }

    @Override
    public final void onClick(View view) {
        activity.renderDetailAction(txtBook, associatedWork, workId, view);
    }
}
