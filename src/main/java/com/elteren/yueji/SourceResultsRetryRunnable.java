/*
 * Forwards a url, the source entry and group id, the encoded query, the results dialog, the source
 * index, the shared image-count and completion arrays, the search WebView, the next-source and
 * next-page callbacks and the shared current-value array to sourceResultsRetryAction on each run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.webkit.WebView;

import java.util.function.Consumer;

public final class SourceResultsRetryRunnable implements Runnable {
    private final MainActivity activity;
    private final String url;
    private final MainActivity.SourceEntry source;
    /**
     * groupId and encoded are adjacent String arguments, with url two places earlier; a reorder
     * among them compiles silently, so keep the order matching sourceResultsRetryAction.
     */
    private final String groupId;
    private final String encoded;
    private final Dialog resultsDialog;
    private final int index;
    private final int[] imagesSeen;
    private final boolean[] completed;
    private final WebView searchPage;
    private final Consumer nextSource;
    private final String[] currentValue;
    private final Consumer nextPage;
    public SourceResultsRetryRunnable(MainActivity activity, String url, MainActivity.SourceEntry source, String groupId, String encoded, Dialog resultsDialog, int index, int[] imagesSeen, boolean[] completed, WebView searchPage, Consumer nextSource, String[] currentValue, Consumer nextPage) {
        this.activity = activity;
        this.url = url;
        this.source = source;
        this.groupId = groupId;
        this.encoded = encoded;
        this.resultsDialog = resultsDialog;
        this.index = index;
        this.imagesSeen = imagesSeen;
        this.completed = completed;
        this.searchPage = searchPage;
        this.nextSource = nextSource;
        this.currentValue = currentValue;
        this.nextPage = nextPage;
    }

    @Override
    public final void run() {
        activity.sourceResultsRetryAction(url, source, groupId, encoded, resultsDialog, index, imagesSeen, completed, searchPage, nextSource, currentValue, nextPage);
    }
}
