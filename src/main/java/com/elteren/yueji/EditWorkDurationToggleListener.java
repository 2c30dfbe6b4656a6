/*
 * On each checked-state change, passes the size-fields layout, the episodes, chapters, words,
 * price and studio inputs, the toggled button and its new checked value to
 * editWorkDurationToggleAction.
 */
package com.elteren.yueji;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class EditWorkDurationToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;
    private final LinearLayout sizeFields;
    /**
     * The five EditText fields go to the action in the order episodes, chapters, words, price,
     * studio; all share a type, so a reordering compiles but feeds each input into the wrong slot.
     */
    private final EditText episodesInput;
    private final EditText chaptersInput;
    private final EditText wordsInput;
    private final EditText priceInput;
    private final EditText studioInput;
    public EditWorkDurationToggleListener(MainActivity activity, LinearLayout sizeFields, EditText episodesInput, EditText chaptersInput, EditText wordsInput, EditText priceInput, EditText studioInput) {
        this.activity = activity;
        this.sizeFields = sizeFields;
        this.episodesInput = episodesInput;
        this.chaptersInput = chaptersInput;
        this.wordsInput = wordsInput;
        this.priceInput = priceInput;
        this.studioInput = studioInput;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        activity.editWorkDurationToggleAction(sizeFields, episodesInput, chaptersInput, wordsInput, priceInput, studioInput, buttonView, checked);
    }
}
