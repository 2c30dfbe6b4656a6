/*
 * Forwards a click on an external import preview, with the source book, the target list, the
 * shared creation-time array, the entry index and the chooser label, to
 * showExternalImportPreviewAction.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class ShowExternalImportPreviewClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final ExternalImport.Book source;
    private final List targets;
    private final long[] createdAt;
    /**
     * index is copied per listener, so each instance keeps its own value while createdAt stays
     * shared.
     */
    private final int index;
    private final TextView chooserLabel;
    public ShowExternalImportPreviewClickListener(MainActivity activity, ExternalImport.Book source, List targets, long[] createdAt, int index, TextView chooserLabel) {
        this.activity = activity;
        this.source = source;
        this.targets = targets;
        this.createdAt = createdAt;
        this.index = index;
        this.chooserLabel = chooserLabel;
    }

    @Override
    public final void onClick(View view) {
        activity.showExternalImportPreviewAction(source, targets, createdAt, index, chooserLabel, view);
    }
}
