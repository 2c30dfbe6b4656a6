package com.elteren.yueji;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;

/**
 * Click handler for choosing tags to merge. storedTags is the caller's LinkedHashSet, so its
 * insertion order and any changes made before the click reach the action.
 */
public final class ChooseTagsToMergeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final LinkedHashSet storedTags;
    private final String currentCategory;
    private final TextView tagsInput;
    private final TextView parentInput;
    private final LinearLayout mergeChoices;
    public ChooseTagsToMergeClickListener(MainActivity activity, LinkedHashSet storedTags, String currentCategory, TextView tagsInput, TextView parentInput, LinearLayout mergeChoices) {
        this.activity = activity;
        this.storedTags = storedTags;
        this.currentCategory = currentCategory;
        this.tagsInput = tagsInput;
        this.parentInput = parentInput;
        this.mergeChoices = mergeChoices;
    }

    @Override
    public final void onClick(View view) {
        activity.chooseTagsToMergeAction(storedTags, currentCategory, tagsInput, parentInput, mergeChoices, view);
    }
}
