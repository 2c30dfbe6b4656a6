/*
 * Forwards a cover row, the selected-cover holder, the work, the editor dialog and a selection
 * mark to editWorkCoverAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EditWorkCoverRunnable implements Runnable {
    private final MainActivity activity;
    private final LinearLayout row;
    /**
     * selectedCover is an array shared with the caller, so a cover stored there after construction
     * reaches the action; editor, by contrast, is a single Dialog fixed at construction.
     */
    private final String[] selectedCover;
    private final Store.Work item;
    private final Dialog editor;
    private final TextView selectionMark;
    public EditWorkCoverRunnable(MainActivity activity, LinearLayout row, String[] selectedCover, Store.Work item, Dialog editor, TextView selectionMark) {
        this.activity = activity;
        this.row = row;
        this.selectedCover = selectedCover;
        this.item = item;
        this.editor = editor;
        this.selectionMark = selectionMark;
    }

    @Override
    public final void run() {
        activity.editWorkCoverAction(row, selectedCover, item, editor, selectionMark);
    }
}
