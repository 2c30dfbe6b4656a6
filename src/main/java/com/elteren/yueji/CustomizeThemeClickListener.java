/*
 * Forwards a click to the activity's saveCustomTheme, handing over the fourteen captured values
 * and then the clicked view. The call keeps the constructor's argument order, with the two
 * booleans at positions three and eleven. Because most arguments share a type, swapping two
 * SeekBars or the flags at construction would silently feed the wrong slider or option into the
 * theme without any compile error.
 */
package com.elteren.yueji;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public final class CustomizeThemeClickListener implements View.OnClickListener {
    public final TxtReaderActivity activity;
    public final EditText editText;
    public final boolean firstFlag;
    /**
     * Held by reference like state, so any writes saveCustomTheme makes to these arrays reach the
     * code that created them.
     */
    public final int[] values;
    public final String text;
    public final SeekBar firstBar;
    public final SeekBar secondBar;
    public final SeekBar thirdBar;
    public final SeekBar fourthBar;
    public final SeekBar fifthBar;
    public final boolean secondFlag;
    public final SeekBar sixthBar;
    public final boolean[] state;
    public final AlertDialog alertDialog;

    public CustomizeThemeClickListener(TxtReaderActivity activity, EditText editText, boolean firstFlag, int[] values, String text, SeekBar firstBar, SeekBar secondBar, SeekBar thirdBar, SeekBar fourthBar, SeekBar fifthBar, boolean secondFlag, SeekBar sixthBar, boolean[] state, AlertDialog alertDialog) {
        this.activity = activity;
        this.editText = editText;
        this.firstFlag = firstFlag;
        this.values = values;
        this.text = text;
        this.firstBar = firstBar;
        this.secondBar = secondBar;
        this.thirdBar = thirdBar;
        this.fourthBar = fourthBar;
        this.fifthBar = fifthBar;
        this.secondFlag = secondFlag;
        this.sixthBar = sixthBar;
        this.state = state;
        this.alertDialog = alertDialog;
    }

    public final void onClick(View view) {
        this.activity.saveCustomTheme(this.editText, this.firstFlag, this.values, this.text, this.firstBar, this.secondBar, this.thirdBar, this.fourthBar, this.fifthBar, this.secondFlag, this.sixthBar, this.state, this.alertDialog, view);
    }
}
