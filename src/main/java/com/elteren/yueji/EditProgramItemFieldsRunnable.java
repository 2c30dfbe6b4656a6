/*
 * Collects a program item form and hands it to editProgramItemFieldsAction on run: theme, number,
 * guests and day inputs, the item, a prefill string, the schedule list, the work, the editor
 * holder and a save callback. The inputs are held as views, not text, so nothing is read from them
 * before run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;
import java.util.function.Consumer;

public final class EditProgramItemFieldsRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText themeInput;
    private final EditText numberInput;
    private final ProgramSchedule.Item item;
    private final EditText guestsInput;
    private final EditText dayInput;
    private final String prefill;
    /**
     * schedule is the caller's List stored without copying, and save is a raw Consumer, so neither
     * element types nor the callback's argument type are checked here.
     */
    private final List schedule;
    private final Store.Work work;
    private final Dialog[] editor;
    private final Consumer save;
    public EditProgramItemFieldsRunnable(MainActivity activity, EditText themeInput, EditText numberInput, ProgramSchedule.Item item, EditText guestsInput, EditText dayInput, String prefill, List schedule, Store.Work work, Dialog[] editor, Consumer save) {
        this.activity = activity;
        this.themeInput = themeInput;
        this.numberInput = numberInput;
        this.item = item;
        this.guestsInput = guestsInput;
        this.dayInput = dayInput;
        this.prefill = prefill;
        this.schedule = schedule;
        this.work = work;
        this.editor = editor;
        this.save = save;
    }

    /**
     * item sits between the number and guests inputs. Four EditText arguments could be swapped
     * without a compile error, so keep this order matching the action.
     */
    @Override
    public final void run() {
        activity.editProgramItemFieldsAction(themeInput, numberInput, item, guestsInput, dayInput, prefill, schedule, work, editor, save);
    }
}
