/*
 * Defers a call to the activity's fillPanel, passing a fixed panel index together with the label,
 * layout, scroll view, dialog and follow-up runnable stored at construction.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class PanelRunnable implements Runnable {
    public final TxtReaderActivity activity;
    /**
     * Copied when the runnable is created, so runnables made in a loop each keep their own index
     * instead of the loop's final value.
     */
    public final int index;
    public final TextView textView;
    public final LinearLayout linearLayout;
    public final ScrollView scrollView;
    public final Dialog dialog;
    public final Runnable runnable;

    public PanelRunnable(TxtReaderActivity activity, int index, TextView textView, LinearLayout linearLayout, ScrollView scrollView, Dialog dialog, Runnable runnable) {
        this.activity = activity;
        this.index = index;
        this.textView = textView;
        this.linearLayout = linearLayout;
        this.scrollView = scrollView;
        this.dialog = dialog;
        this.runnable = runnable;
    }

    public final void run() {
        this.activity.fillPanel(this.index, this.textView, this.linearLayout, this.scrollView, this.dialog, this.runnable);
    }
}
