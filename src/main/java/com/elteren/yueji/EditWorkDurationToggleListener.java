package com.elteren.yueji;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Checkbox handler for the duration fields. It forwards the container and the five inputs,
 * followed by the button and its new state.
 */
public final class EditWorkDurationToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;
    private final LinearLayout durationFields;
    private final EditText episodesInput;
    private final EditText durationInput;
    private final EditText videoQualityInput;
    private final EditText dailyLengthInput;
    private final EditText studioInput;
    public EditWorkDurationToggleListener(MainActivity activity, LinearLayout durationFields, EditText episodesInput, EditText durationInput, EditText videoQualityInput, EditText dailyLengthInput, EditText studioInput) {
        this.activity = activity;
        this.durationFields = durationFields;
        this.episodesInput = episodesInput;
        this.durationInput = durationInput;
        this.videoQualityInput = videoQualityInput;
        this.dailyLengthInput = dailyLengthInput;
        this.studioInput = studioInput;
    }

    /**
     * Fires for programmatic setChecked as well as taps, and only when the state actually changes.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        activity.editWorkDurationToggleAction(durationFields, episodesInput, durationInput, videoQualityInput, dailyLengthInput, studioInput, buttonView, checked);
    }
}
