/*
 * Packages a call to the activity's requestNoteSheetClose with a fixed flag, text, layout, dialog
 * and follow-up runnable, so the request can be made later by whatever invokes run(). Every value
 * is final and set at construction.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.LinearLayout;

public final class NoteSheetRunnable implements Runnable {
    public final TxtReaderActivity activity;
    public final boolean flag;
    public final String text;
    public final LinearLayout linearLayout;
    public final Dialog dialog;
    public final Runnable runnable;

    public NoteSheetRunnable(TxtReaderActivity activity, boolean flag, String text, LinearLayout linearLayout, Dialog dialog, Runnable runnable) {
        this.activity = activity;
        this.flag = flag;
        this.text = text;
        this.linearLayout = linearLayout;
        this.dialog = dialog;
        this.runnable = runnable;
    }

    public final void run() {
        this.activity.requestNoteSheetClose(this.flag, this.text, this.linearLayout, this.dialog, this.runnable);
    }
}
