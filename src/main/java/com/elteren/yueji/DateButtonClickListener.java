/*
 * Forwards a date-button click to dateButtonAction, passing the date picker, the time, hour and
 * minute inputs, the shared Calendar and completion flag, the time label and the enclosing scroll
 * view, with the clicked view appended last.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Date button handler. date is a Calendar held by reference, so changes to it are shared with
 * the caller. finished is a shared array flag.
 */
public final class DateButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final DatePicker datePicker;
    /**
     * timeInput, hourInput and minuteInput are all EditText, and the call passes them as
     * timeInput, date, hourInput, minuteInput; a reordered constructor argument would still
     * compile but send text from the wrong field to the action.
     */
    private final EditText timeInput;
    private final Calendar date;
    private final EditText hourInput;
    private final EditText minuteInput;
    private final boolean[] finished;
    private final TextView timeLabel;
    private final ScrollView parent;
    public DateButtonClickListener(MainActivity activity, DatePicker datePicker, EditText timeInput, Calendar date, EditText hourInput, EditText minuteInput, boolean[] finished, TextView timeLabel, ScrollView parent) {
        this.activity = activity;
        this.datePicker = datePicker;
        this.timeInput = timeInput;
        this.date = date;
        this.hourInput = hourInput;
        this.minuteInput = minuteInput;
        this.finished = finished;
        this.timeLabel = timeLabel;
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        activity.dateButtonAction(datePicker, timeInput, date, hourInput, minuteInput, finished, timeLabel, parent, view);
    }
}
