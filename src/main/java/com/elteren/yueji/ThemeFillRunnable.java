/*
 * Defers loading a photo theme preview: run() hands the stored file, id, default values, selected
 * name and option view to the activity's loadPhotoThemePreview.
 */
package com.elteren.yueji;

import android.widget.TextView;

import java.io.File;

public final class ThemeFillRunnable implements Runnable {
    public final TxtReaderActivity activity;
    public final File photo;
    public final String id;
    public final int[] defaults;
    public final String selected;
    public final TextView option;

    public ThemeFillRunnable(TxtReaderActivity activity, File photo, String id, int[] defaults, String selected, TextView option) {
        this.activity = activity;
        this.photo = photo;
        this.id = id;
        this.defaults = defaults;
        this.selected = selected;
        this.option = option;
    }

    public final void run() {
        this.activity.loadPhotoThemePreview(this.photo, this.id, this.defaults, this.selected, this.option);
    }
}
