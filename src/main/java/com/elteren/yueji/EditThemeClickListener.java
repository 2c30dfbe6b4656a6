/*
 * Routes a theme click to editThemeAction with the name input, a rebuild callback, the shared note
 * array and an int flag, appending the clicked view.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.EditText;

public final class EditThemeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText nameInput;
    private final Runnable rebuild;
    private final String[] note;
    /**
     * flag is copied at construction, so each listener instance passes the same value on every
     * click.
     */
    private final int flag;
    public EditThemeClickListener(MainActivity activity, EditText nameInput, Runnable rebuild, String[] note, int flag) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.rebuild = rebuild;
        this.note = note;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        activity.editThemeAction(nameInput, rebuild, note, flag, view);
    }
}
