/*
 * Forwards one reviewed external import entry to reviewExternalImportSave when run. It passes the
 * review, the author, comment, type, status and rating inputs, the rating label, the editor
 * holder, the import result, the shared creation-time array, the entry index and a completion
 * callback.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ReviewExternalImportRunnable implements Runnable {
    private final MainActivity activity;
    private final ExternalImport.Review review;
    private final TextView authorInput;
    private final EditText commentInput;
    private final MainActivity.GenrePicker selectedTypes;
    private final LinearLayout statusInput;
    private final SeekBar ratingInput;
    private final TextView ratingLabel;
    private final Dialog[] editor;
    private final ExternalImport.Result result;
    /**
     * createdAt is a long array shared with the caller and index an int copied per instance, so
     * several of these runnables can share one createdAt while each keeps its own index.
     */
    private final long[] createdAt;
    private final int index;
    /**
     * onComplete is passed through untouched; whether and when it runs depends on
     * reviewExternalImportSave.
     */
    private final Runnable onComplete;
    public ReviewExternalImportRunnable(MainActivity activity, ExternalImport.Review review, TextView authorInput, EditText commentInput, MainActivity.GenrePicker selectedTypes, LinearLayout statusInput, SeekBar ratingInput, TextView ratingLabel, Dialog[] editor, ExternalImport.Result result, long[] createdAt, int index, Runnable onComplete) {
        this.activity = activity;
        this.review = review;
        this.authorInput = authorInput;
        this.commentInput = commentInput;
        this.selectedTypes = selectedTypes;
        this.statusInput = statusInput;
        this.ratingInput = ratingInput;
        this.ratingLabel = ratingLabel;
        this.editor = editor;
        this.result = result;
        this.createdAt = createdAt;
        this.index = index;
        this.onComplete = onComplete;
    }

    @Override
    public final void run() {
        activity.reviewExternalImportSave(review, authorInput, commentInput, selectedTypes, statusInput, ratingInput, ratingLabel, editor, result, createdAt, index, onComplete);
    }
}
