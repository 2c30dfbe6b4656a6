package com.elteren.yueji;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;

/**
 * Click handler for choosing tags to merge. chosen is the caller's LinkedHashSet, so its
 * insertion order and any changes made before the click reach the action.
 */
public final class ChooseTagsToMergeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final LinkedHashSet chosen;
    private final String target;
    private final TextView summary;
    private final TextView nameInput;
    private final LinearLayout mergeChoices;
    public ChooseTagsToMergeClickListener(MainActivity activity, LinkedHashSet chosen, String target, TextView summary, TextView nameInput, LinearLayout mergeChoices) {
        this.activity = activity;
        this.chosen = chosen;
        this.target = target;
        this.summary = summary;
        this.nameInput = nameInput;
        this.mergeChoices = mergeChoices;
    }

    @Override
    public final void onClick(View view) {
        activity.chooseTagsToMergeAction(chosen, target, summary, nameInput, mergeChoices, view);
    }
}
