/*
 * When run, passes the footprint timer, the footprint, the editor dialog and the work to
 * showFootprintTimerFinishAction.
 */
package com.elteren.yueji;

import android.app.Dialog;

public final class FootprintTimerFinishRunnable implements Runnable {
    private final MainActivity activity;
    private final FootprintTimer timer;
    private final Store.Footprint footprint;
    /**
     * editor is one Dialog captured at construction, so it must exist before this runnable is
     * built.
     */
    private final Dialog editor;
    private final Store.Work work;
    public FootprintTimerFinishRunnable(MainActivity activity, FootprintTimer timer, Store.Footprint footprint, Dialog editor, Store.Work work) {
        this.activity = activity;
        this.timer = timer;
        this.footprint = footprint;
        this.editor = editor;
        this.work = work;
    }

    @Override
    public final void run() {
        activity.showFootprintTimerFinishAction(timer, footprint, editor, work);
    }
}
