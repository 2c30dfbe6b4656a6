/*
 * Hands the work, the shared time-mode and history-index arrays, the time input and the time-label
 * holder to footprintEditorRefreshAction on each run.
 */
package com.elteren.yueji;

import android.widget.EditText;
import android.widget.TextView;

public final class FootprintEditorRefreshRunnable implements Runnable {
    private final MainActivity activity;
    private final Store.Work work;
    private final String[] timeMode;
    private final int[] historyIndex;
    private final EditText timeInput;
    /**
     * timeLabel is a TextView array rather than a single view, so a label placed into it after
     * construction is still reached.
     */
    private final TextView[] timeLabel;
    public FootprintEditorRefreshRunnable(MainActivity activity, Store.Work work, String[] timeMode, int[] historyIndex, EditText timeInput, TextView[] timeLabel) {
        this.activity = activity;
        this.work = work;
        this.timeMode = timeMode;
        this.historyIndex = historyIndex;
        this.timeInput = timeInput;
        this.timeLabel = timeLabel;
    }

    @Override
    public final void run() {
        activity.footprintEditorRefreshAction(work, timeMode, historyIndex, timeInput, timeLabel);
    }
}
