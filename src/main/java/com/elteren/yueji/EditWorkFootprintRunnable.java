/*
 * Passes a first-footprint form, the type picker and the title, creator, publication-year, rating
 * and content inputs to editWorkFootprintAction on each run.
 */
package com.elteren.yueji;

import android.widget.EditText;

public final class EditWorkFootprintRunnable implements Runnable {
    private final MainActivity activity;
    /**
     * footprint and typePicker are held by reference, so changes made to those objects between
     * construction and run are what the action sees.
     */
    private final MainActivity.FirstFootprintForm footprint;
    private final MainActivity.TypePicker typePicker;
    private final EditText titleInput;
    private final EditText creatorInput;
    private final EditText publicationYearInput;
    /**
     * ratingInput and contentInput are EditText like the title inputs, so a swapped order
     * still compiles. Keep the order matching editWorkFootprintAction.
     */
    private final EditText ratingInput;
    private final EditText contentInput;
    /**
     * All seven values are stored as given, with nothing validated or copied, so null arguments
     * pass straight through to the action.
     */
    public EditWorkFootprintRunnable(MainActivity activity, MainActivity.FirstFootprintForm footprint, MainActivity.TypePicker typePicker, EditText titleInput, EditText creatorInput, EditText publicationYearInput, EditText ratingInput, EditText contentInput) {
        this.activity = activity;
        this.footprint = footprint;
        this.typePicker = typePicker;
        this.titleInput = titleInput;
        this.creatorInput = creatorInput;
        this.publicationYearInput = publicationYearInput;
        this.ratingInput = ratingInput;
        this.contentInput = contentInput;
    }

    @Override
    public final void run() {
        activity.editWorkFootprintAction(footprint, typePicker, titleInput, creatorInput, publicationYearInput, ratingInput, contentInput);
    }
}
