/*
 * Opens one fixed chapter in the activity's editTocChapter on a long press, passing along the
 * layout, scroll view and dialog captured with it.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ChapterLongClickListener implements View.OnLongClickListener {
    public final TxtReaderActivity activity;
    /**
     * Bound once at construction, so the row always edits this same chapter object, even if the
     * table of contents is rebuilt later.
     */
    public final TxtLibrary.Chapter chapter;
    public final LinearLayout linearLayout;
    public final ScrollView scrollView;
    public final Dialog dialog;

    public ChapterLongClickListener(TxtReaderActivity activity, TxtLibrary.Chapter chapter, LinearLayout linearLayout, ScrollView scrollView, Dialog dialog) {
        this.activity = activity;
        this.chapter = chapter;
        this.linearLayout = linearLayout;
        this.scrollView = scrollView;
        this.dialog = dialog;
    }

    /** The chapter opens in the activity's chapter editor, and the long click is consumed. */
    public final boolean onLongClick(View view) {
        this.activity.editTocChapter(this.chapter, this.linearLayout, this.scrollView, this.dialog);
        return true;
    }
}
