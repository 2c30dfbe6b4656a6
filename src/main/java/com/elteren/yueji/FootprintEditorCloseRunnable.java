/*
 * Forwards the close step of a footprint editor to footprintEditorCloseAction on run: the
 * time-mode holder, preview layout, prompt-update callback, compact flag, edited footprint, editor
 * dialog, time input and watched label.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FootprintEditorCloseRunnable implements Runnable {
    private final MainActivity activity;
    /**
     * timeMode is an array shared with the caller, so the mode current at run time is passed,
     * while compact is a boolean copied once at construction.
     */
    private final String[] timeMode;
    private final LinearLayout preview;
    private final Runnable updatePrompt;
    private final boolean compact;
    private final Store.Footprint editingFootprint;
    private final Dialog editor;
    private final EditText timeInput;
    private final TextView watchedLabel;
    public FootprintEditorCloseRunnable(MainActivity activity, String[] timeMode, LinearLayout preview, Runnable updatePrompt, boolean compact, Store.Footprint editingFootprint, Dialog editor, EditText timeInput, TextView watchedLabel) {
        this.activity = activity;
        this.timeMode = timeMode;
        this.preview = preview;
        this.updatePrompt = updatePrompt;
        this.compact = compact;
        this.editingFootprint = editingFootprint;
        this.editor = editor;
        this.timeInput = timeInput;
        this.watchedLabel = watchedLabel;
    }

    @Override
    public final void run() {
        activity.footprintEditorCloseAction(timeMode, preview, updatePrompt, compact, editingFootprint, editor, timeInput, watchedLabel);
    }
}
