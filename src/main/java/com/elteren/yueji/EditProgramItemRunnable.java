/*
 * Forwards the schedule list, the program item, its work, the editor holder and a save callback to
 * editProgramItemSave when run.
 */
package com.elteren.yueji;

import android.app.Dialog;

import java.util.List;
import java.util.function.Consumer;

public final class EditProgramItemRunnable implements Runnable {
    private final MainActivity activity;
    private final List schedule;
    private final ProgramSchedule.Item item;
    private final Store.Work work;
    /**
     * editor is a shared Dialog array, so the action sees whatever dialog the caller has placed in
     * it by then.
     */
    private final Dialog[] editor;
    private final Consumer save;
    public EditProgramItemRunnable(MainActivity activity, List schedule, ProgramSchedule.Item item, Store.Work work, Dialog[] editor, Consumer save) {
        this.activity = activity;
        this.schedule = schedule;
        this.item = item;
        this.work = work;
        this.editor = editor;
        this.save = save;
    }

    @Override
    public final void run() {
        activity.editProgramItemSave(schedule, item, work, editor, save);
    }
}
