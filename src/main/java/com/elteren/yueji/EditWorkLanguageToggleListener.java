/*
 * On each checked-state change, forwards the extra-fields layout, the platform, release-date,
 * description and series-title inputs, the button and its new state to
 * editWorkLanguageToggleAction.
 */
package com.elteren.yueji;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class EditWorkLanguageToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;
    private final LinearLayout moreFields;
    /**
     * The four EditText fields share a type and are passed as platform, release date, description,
     * series title; keep that order when editing either this class or the action.
     */
    private final EditText platformInput;
    private final EditText releaseDateInput;
    private final EditText descriptionInput;
    private final EditText seriesTitleInput;
    public EditWorkLanguageToggleListener(MainActivity activity, LinearLayout moreFields, EditText platformInput, EditText releaseDateInput, EditText descriptionInput, EditText seriesTitleInput) {
        this.activity = activity;
        this.moreFields = moreFields;
        this.platformInput = platformInput;
        this.releaseDateInput = releaseDateInput;
        this.descriptionInput = descriptionInput;
        this.seriesTitleInput = seriesTitleInput;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        activity.editWorkLanguageToggleAction(moreFields, platformInput, releaseDateInput, descriptionInput, seriesTitleInput, buttonView, checked);
    }
}
