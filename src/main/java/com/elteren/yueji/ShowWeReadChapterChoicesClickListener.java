/*
 * Passes the chapter list, the selected value, the editor holder and the clicked view to
 * showWeReadChapterChoicesAction on each click.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;

import java.util.List;

public final class ShowWeReadChapterChoicesClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final List chapters;
    /**
     * selected is a long copied at construction, so it does not follow later selections unless a
     * new listener is built.
     */
    private final long selected;
    private final Dialog[] editor;
    public ShowWeReadChapterChoicesClickListener(MainActivity activity, List chapters, long selected, Dialog[] editor) {
        this.activity = activity;
        this.chapters = chapters;
        this.selected = selected;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        activity.showWeReadChapterChoicesAction(chapters, selected, editor, view);
    }
}
