/*
 * Turns a long press on a row that stands for a list of chapters into an edit of the list's first
 * chapter, handing the stored layout, scroll view and dialog to the activity's editTocChapter.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public final class ChapterListLongClickListener implements View.OnLongClickListener {
    public final TxtReaderActivity activity;
    /**
     * Raw list read only at index 0 and cast to TxtLibrary.Chapter, so it must be non-empty and
     * start with a Chapter, or the long press throws.
     */
    public final List list;
    public final LinearLayout linearLayout;
    public final ScrollView scrollView;
    public final Dialog dialog;

    public ChapterListLongClickListener(TxtReaderActivity activity, List list, LinearLayout linearLayout, ScrollView scrollView, Dialog dialog) {
        this.activity = activity;
        this.list = list;
        this.linearLayout = linearLayout;
        this.scrollView = scrollView;
        this.dialog = dialog;
    }

    /** The group's first chapter opens in the activity's chapter editor; the click is consumed. */
    public final boolean onLongClick(View view) {
        this.activity.editTocChapter((TxtLibrary.Chapter) this.list.get(0), this.linearLayout, this.scrollView, this.dialog);
        return true;
    }
}
