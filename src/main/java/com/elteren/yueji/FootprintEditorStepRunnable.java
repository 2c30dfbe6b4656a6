/*
 * Calls the static MainActivity.footprintEditorStepAction with the status picker, preview layout,
 * progress control, work, watched-label holder and a refresh callback; no activity reference is
 * captured.
 */
package com.elteren.yueji;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class FootprintEditorStepRunnable implements Runnable {
    private final MainActivity.StatusPicker picker;
    private final LinearLayout preview;
    private final MainActivity.ProgressControl progress;
    private final Store.Work work;
    /**
     * watchedLabel is an array shared with the caller, so a label stored in it after construction
     * is the one the step receives.
     */
    private final TextView[] watchedLabel;
    private final Runnable refreshTimePanel;
    public FootprintEditorStepRunnable(MainActivity.StatusPicker picker, LinearLayout preview, MainActivity.ProgressControl progress, Store.Work work, TextView[] watchedLabel, Runnable refreshTimePanel) {
        this.picker = picker;
        this.preview = preview;
        this.progress = progress;
        this.work = work;
        this.watchedLabel = watchedLabel;
        this.refreshTimePanel = refreshTimePanel;
    }

    @Override
    public final void run() {
        MainActivity.footprintEditorStepAction(picker, preview, progress, work, watchedLabel, refreshTimePanel);
    }
}
