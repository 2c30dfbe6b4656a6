/*
 * Forwards a completed source search to sourceResultsDoneAction when run. It passes the results
 * dialog, a source index, the shared image-count and completion arrays, the search WebView and a
 * value string. The next list, the source entry and group id, the next-source and next-page
 * callbacks and the shared current-value array follow, in that order.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.webkit.WebView;

import java.util.List;
import java.util.function.Consumer;

public final class SourceResultsDoneRunnable implements Runnable {
    private final MainActivity activity;
    private final Dialog resultsDialog;
    private final int index;
    private final int[] imagesSeen;
    private final boolean[] completed;
    private final WebView searchPage;
    /**
     * value is a String fixed at construction, while currentValue is an array shared with the
     * caller, so the action receives both the value this runnable was built with and whatever
     * currentValue holds at run time.
     */
    private final String value;
    private final List next;
    private final MainActivity.SourceEntry source;
    private final String groupId;
    private final Consumer nextSource;
    private final String[] currentValue;
    private final Consumer nextPage;
    public SourceResultsDoneRunnable(MainActivity activity, Dialog resultsDialog, int index, int[] imagesSeen, boolean[] completed, WebView searchPage, String value, List next, MainActivity.SourceEntry source, String groupId, Consumer nextSource, String[] currentValue, Consumer nextPage) {
        this.activity = activity;
        this.resultsDialog = resultsDialog;
        this.index = index;
        this.imagesSeen = imagesSeen;
        this.completed = completed;
        this.searchPage = searchPage;
        this.value = value;
        this.next = next;
        this.source = source;
        this.groupId = groupId;
        this.nextSource = nextSource;
        this.currentValue = currentValue;
        this.nextPage = nextPage;
    }

    @Override
    public final void run() {
        activity.sourceResultsDoneAction(resultsDialog, index, imagesSeen, completed, searchPage, value, next, source, groupId, nextSource, currentValue, nextPage);
    }
}
