/*
 * Adapts a Consumer so that each accepted search hit goes to sourceResultsItemAction. The hit is
 * passed with the encoded query, the shared offer count and used flags, progress and status views,
 * hint, results dialog and import fields. The search WebView, the current-url, page-two, next-page
 * and reset holders and a next-metadata callback go with it.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

public final class SourceResultsItemConsumer implements Consumer {
    private final MainActivity activity;
    private final String encoded;
    private final int[] offers;
    private final boolean[] used;
    private final ProgressBar progress;
    private final TextView statusText;
    private final TextView hint;
    private final Dialog resultsDialog;
    private final MainActivity.ImportFields fields;
    private final WebView searchPage;
    private final String[] currentUrl;
    /**
     * page2Requested, nextPage and resetWatcher are arrays shared with the caller, so a flag set
     * or a Runnable swapped in after construction is what every later accept call passes on.
     */
    private final boolean[] page2Requested;
    private final Runnable[] nextPage;
    private final Runnable[] resetWatcher;
    private final Consumer nextMetadata;
    public SourceResultsItemConsumer(MainActivity activity, String encoded, int[] offers, boolean[] used, ProgressBar progress, TextView statusText, TextView hint, Dialog resultsDialog, MainActivity.ImportFields fields, WebView searchPage, String[] currentUrl, boolean[] page2Requested, Runnable[] nextPage, Runnable[] resetWatcher, Consumer nextMetadata) {
        this.activity = activity;
        this.encoded = encoded;
        this.offers = offers;
        this.used = used;
        this.progress = progress;
        this.statusText = statusText;
        this.hint = hint;
        this.resultsDialog = resultsDialog;
        this.fields = fields;
        this.searchPage = searchPage;
        this.currentUrl = currentUrl;
        this.page2Requested = page2Requested;
        this.nextPage = nextPage;
        this.resetWatcher = resetWatcher;
        this.nextMetadata = nextMetadata;
    }

    @Override
    public final void accept(Object result) {
        // result is cast to Metadata.SearchHit, so null passes but any other type throws
        // ClassCastException before the action runs.
        activity.sourceResultsItemAction(encoded, offers, used, progress, statusText, hint, resultsDialog, fields, searchPage, currentUrl, page2Requested, nextPage, resetWatcher, nextMetadata, (Metadata.SearchHit) result);
    }
}
