/*
 * Forwards a click to the activity's fetchHaiciMeaning, passing the editor, two string arrays,
 * callback, label, web views and layout captured at construction, unchanged, with the clicked view
 * appended last. The listener keeps no state of its own, so every click reuses the same objects.
 */
package com.elteren.yueji;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AccumulationClickListener implements View.OnClickListener {
    public final TxtReaderActivity activity;
    public final EditText editText;
    /**
     * The three arrays are held by reference, so element changes the activity makes are seen by
     * later clicks.
     */
    public final String[] firstTexts;
    public final String[] secondTexts;
    public final Runnable runnable;
    public final TextView textView;
    public final WebView[] webViews;
    public final LinearLayout linearLayout;

    public AccumulationClickListener(TxtReaderActivity activity, EditText editText, String[] firstTexts, String[] secondTexts, Runnable runnable, TextView textView, WebView[] webViews, LinearLayout linearLayout) {
        this.activity = activity;
        this.editText = editText;
        this.firstTexts = firstTexts;
        this.secondTexts = secondTexts;
        this.runnable = runnable;
        this.textView = textView;
        this.webViews = webViews;
        this.linearLayout = linearLayout;
    }

    public final void onClick(View view) {
        this.activity.fetchHaiciMeaning(this.editText, this.firstTexts, this.secondTexts, this.runnable, this.textView, this.webViews, this.linearLayout, view);
    }
}
