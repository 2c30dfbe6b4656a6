package com.elteren.yueji;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Checkbox handler for the language section. It forwards the row and the four inputs, followed by
 * the toggled button and its new state.
 */
public final class EditWorkLanguageToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;
    private final LinearLayout languageRow;
    private final EditText originCountryInput;
    private final EditText publicationYearInput;
    private final EditText authorTimeInput;
    private final EditText climateInput;
    public EditWorkLanguageToggleListener(MainActivity activity, LinearLayout languageRow, EditText originCountryInput, EditText publicationYearInput, EditText authorTimeInput, EditText climateInput) {
        this.activity = activity;
        this.languageRow = languageRow;
        this.originCountryInput = originCountryInput;
        this.publicationYearInput = publicationYearInput;
        this.authorTimeInput = authorTimeInput;
        this.climateInput = climateInput;
    }

    /**
     * Called on every checked-state change, including setChecked from code, but not when the state
     * is set to the value it already has.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        activity.editWorkLanguageToggleAction(languageRow, originCountryInput, publicationYearInput, authorTimeInput, climateInput, buttonView, checked);
    }
}
