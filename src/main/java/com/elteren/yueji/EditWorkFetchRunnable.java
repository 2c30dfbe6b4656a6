/*
 * Forwards a lookup query input and the targets for fetched data, the title input, type picker,
 * creator, year and detail inputs and a cover preview, to editWorkFetchAction when run.
 */
package com.elteren.yueji;

import android.widget.EditText;
import android.widget.ImageView;

public final class EditWorkFetchRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText queryInput;
    /**
     * The fetched fields are EditText views held by reference, not strings, so any text set on
     * them lands in the live form; typePicker sits between fetchedTitle and fetchedCreator in the
     * call.
     */
    private final EditText fetchedTitle;
    private final MainActivity.TypePicker typePicker;
    private final EditText fetchedCreator;
    private final EditText fetchedYear;
    private final EditText fetchedDetail;
    /**
     * coverPreview is an ImageView, unlike the EditText targets before it.
     */
    private final ImageView coverPreview;
    public EditWorkFetchRunnable(MainActivity activity, EditText queryInput, EditText fetchedTitle, MainActivity.TypePicker typePicker, EditText fetchedCreator, EditText fetchedYear, EditText fetchedDetail, ImageView coverPreview) {
        this.activity = activity;
        this.queryInput = queryInput;
        this.fetchedTitle = fetchedTitle;
        this.typePicker = typePicker;
        this.fetchedCreator = fetchedCreator;
        this.fetchedYear = fetchedYear;
        this.fetchedDetail = fetchedDetail;
        this.coverPreview = coverPreview;
    }

    @Override
    public final void run() {
        activity.editWorkFetchAction(queryInput, fetchedTitle, typePicker, fetchedCreator, fetchedYear, fetchedDetail, coverPreview);
    }
}
