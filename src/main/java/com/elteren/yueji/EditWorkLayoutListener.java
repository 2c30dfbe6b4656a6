package com.elteren.yueji;

import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Global layout callback for the work editor header. ViewTreeObserver calls it after every layout
 * pass, not once, so the action repeats while this stays registered.
 */
public final class EditWorkLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MainActivity activity;
    private final LinearLayout headerRow;
    private final EditText typeHintInput;
    private final EditText titleColorInput;
    private final TextView typeHintPreview;
    private final TextView imagePromptView;
    private final TextView coverAddIcon;
    public EditWorkLayoutListener(MainActivity activity, LinearLayout headerRow, EditText typeHintInput, EditText titleColorInput, TextView typeHintPreview, TextView imagePromptView, TextView coverAddIcon) {
        this.activity = activity;
        this.headerRow = headerRow;
        this.typeHintInput = typeHintInput;
        this.titleColorInput = titleColorInput;
        this.typeHintPreview = typeHintPreview;
        this.imagePromptView = imagePromptView;
        this.coverAddIcon = coverAddIcon;
    }

    /**
     * Whatever runs here repeats on each pass. A change that triggers another layout causes
     * another call.
     */
    @Override
    public final void onGlobalLayout() {
        activity.editWorkLayoutAction(headerRow, typeHintInput, titleColorInput, typeHintPreview, imagePromptView, coverAddIcon);
    }
}
