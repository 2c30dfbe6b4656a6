/*
 * Runs on each global layout pass of the view tree it is registered with, handing the header row,
 * title and creator inputs, the letter view, image prompt and cover add icon to
 * editWorkLayoutAction.
 */
package com.elteren.yueji;

import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EditWorkLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MainActivity activity;
    private final LinearLayout headerRow;
    private final EditText titleInput;
    private final EditText creatorInput;
    /**
     * letter, imagePromptView and coverAddIcon are all TextView, so their position in the call is
     * the only thing that keeps them apart.
     */
    private final TextView letter;
    private final TextView imagePromptView;
    private final TextView coverAddIcon;
    public EditWorkLayoutListener(MainActivity activity, LinearLayout headerRow, EditText titleInput, EditText creatorInput, TextView letter, TextView imagePromptView, TextView coverAddIcon) {
        this.activity = activity;
        this.headerRow = headerRow;
        this.titleInput = titleInput;
        this.creatorInput = creatorInput;
        this.letter = letter;
        this.imagePromptView = imagePromptView;
        this.coverAddIcon = coverAddIcon;
    }

    @Override
    public final void onGlobalLayout() {
        activity.editWorkLayoutAction(headerRow, titleInput, creatorInput, letter, imagePromptView, coverAddIcon);
    }
}
