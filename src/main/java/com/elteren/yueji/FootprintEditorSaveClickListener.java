/*
 * Turns a save click in the footprint editor into one call to footprintEditorSaveAction. It passes
 * the status picker, the edited footprint, its work, the time and note inputs and the program
 * viewing state. The movie and book progress controls, a prompt-update callback, the editor
 * dialog, a compact flag and finally the clicked view follow.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class FootprintEditorSaveClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final MainActivity.StatusPicker picker;
    private final Store.Footprint editingFootprint;
    private final Store.Work work;
    private final EditText timeInput;
    private final EditText noteInput;
    /**
     * programViewFallback and watchingStatus are arrays shared with the caller, so values stored
     * in them between construction and the click reach the action; compact and editor are fixed
     * once here.
     */
    private final int[] programViewFallback;
    private final String[] watchingStatus;
    private final MainActivity.ProgramViewingControl programViewingControl;
    /**
     * statusRow and programOverviewLabel are both TextView, and timeInput and noteInput are both
     * EditText; each pair has a fixed order in the call, and swapping either pair compiles
     * silently.
     */
    private final TextView statusRow;
    private final TextView programOverviewLabel;
    private final MainActivity.MovieWatchFields movieFields;
    private final SeekBar bookProgressControl;
    private final Runnable updatePrompt;
    private final Dialog editor;
    private final boolean compact;
    public FootprintEditorSaveClickListener(MainActivity activity, MainActivity.StatusPicker picker, Store.Footprint editingFootprint, Store.Work work, EditText timeInput, EditText noteInput, int[] programViewFallback, String[] watchingStatus, MainActivity.ProgramViewingControl programViewingControl, TextView statusRow, TextView programOverviewLabel, MainActivity.MovieWatchFields movieFields, SeekBar bookProgressControl, Runnable updatePrompt, Dialog editor, boolean compact) {
        this.activity = activity;
        this.picker = picker;
        this.editingFootprint = editingFootprint;
        this.work = work;
        this.timeInput = timeInput;
        this.noteInput = noteInput;
        this.programViewFallback = programViewFallback;
        this.watchingStatus = watchingStatus;
        this.programViewingControl = programViewingControl;
        this.statusRow = statusRow;
        this.programOverviewLabel = programOverviewLabel;
        this.movieFields = movieFields;
        this.bookProgressControl = bookProgressControl;
        this.updatePrompt = updatePrompt;
        this.editor = editor;
        this.compact = compact;
    }

    @Override
    public final void onClick(View view) {
        activity.footprintEditorSaveAction(picker, editingFootprint, work, timeInput, noteInput, programViewFallback, watchingStatus, programViewingControl, statusRow, programOverviewLabel, movieFields, bookProgressControl, updatePrompt, editor, compact, view);
    }
}
