/*
 * Forwards the editor holder, the work and an origin value to relationMenuAction when run; origin
 * is copied at construction, while editor is a shared Dialog array.
 */
package com.elteren.yueji;

import android.app.Dialog;

public final class RelationMenuRunnable implements Runnable {
    private final MainActivity activity;
    private final Dialog[] editor;
    private final Store.Work work;
    private final long origin;
    public RelationMenuRunnable(MainActivity activity, Dialog[] editor, Store.Work work, long origin) {
        this.activity = activity;
        this.editor = editor;
        this.work = work;
        this.origin = origin;
    }

    @Override
    public final void run() {
        activity.relationMenuAction(editor, work, origin);
    }
}
