/*
 * Passes the result box, keyword input, candidate list, source work, an origin value, the host
 * dialog holder and the menu scroll view to pickRelationAction on each run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public final class PickRelationRunnable implements Runnable {
    private final MainActivity activity;
    private final LinearLayout box;
    private final EditText keywordInput;
    private final List candidates;
    private final Store.Work source;
    /**
     * origin is a long copied at construction, while host is a Dialog array shared with the
     * caller, so the dialog stored in it at run time is used.
     */
    private final long origin;
    private final Dialog[] host;
    private final ScrollView menu;
    public PickRelationRunnable(MainActivity activity, LinearLayout box, EditText keywordInput, List candidates, Store.Work source, long origin, Dialog[] host, ScrollView menu) {
        this.activity = activity;
        this.box = box;
        this.keywordInput = keywordInput;
        this.candidates = candidates;
        this.source = source;
        this.origin = origin;
        this.host = host;
        this.menu = menu;
    }

    @Override
    public final void run() {
        activity.pickRelationAction(box, keywordInput, candidates, source, origin, host, menu);
    }
}
