package com.elteren.yueji;

import android.widget.TextView;

import java.io.File;

/**
 * Deferred task that fills the theme entries by calling the activity with the stored file, texts,
 * values and target text view. Each run repeats the same call with the same stored arguments.
 */
public final class ThemeFillRunnable implements Runnable {
    public final TxtReaderActivity activity;
    public final File file;
    public final String firstText;
    public final int[] values;
    public final String secondText;
    public final TextView textView;

    public ThemeFillRunnable(TxtReaderActivity activity, File file, String firstText, int[] values, String secondText, TextView textView) {
        this.activity = activity;
        this.file = file;
        this.firstText = firstText;
        this.values = values;
        this.secondText = secondText;
        this.textView = textView;
    }

    public final void run() {
        this.activity.loadPhotoThemePreview(this.file, this.firstText, this.values, this.secondText, this.textView);
    }
}
