/*
 * Passes a time value, the toggled work and the editor holder to searchListWorksAction on each
 * run; time is a long fixed at construction, while editor is a shared Dialog array.
 */
package com.elteren.yueji;

import android.app.Dialog;

public final class SearchListWorksRunnable implements Runnable {
    private final MainActivity activity;
    private final long time;
    private final Store.Work toggled;
    private final Dialog[] editor;
    public SearchListWorksRunnable(MainActivity activity, long time, Store.Work toggled, Dialog[] editor) {
        this.activity = activity;
        this.time = time;
        this.toggled = toggled;
        this.editor = editor;
    }

    @Override
    public final void run() {
        activity.searchListWorksAction(time, toggled, editor);
    }
}
