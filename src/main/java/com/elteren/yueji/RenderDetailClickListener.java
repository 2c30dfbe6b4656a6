package com.elteren.yueji;

import android.view.View;

/**
 * Click handler on a detail entry. bookId is copied at construction and passed along with the txt
 * book and its associated work.
 */
public final class RenderDetailClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final TxtLibrary.Book txtBook;
    private final Store.Work associatedWork;
    private final long bookId;
    public RenderDetailClickListener(MainActivity activity, TxtLibrary.Book txtBook, Store.Work associatedWork, long bookId) {
        this.activity = activity;
        this.txtBook = txtBook;
        this.associatedWork = associatedWork;
        this.bookId = bookId;
    }

    @Override
    public final void onClick(View view) {
        activity.renderDetailAction(txtBook, associatedWork, bookId, view);
    }
}
