/*
 * Bundles one catalog search request and forwards it to catalogSearchAction when run: the query
 * and its encoded form, the dialog, a page limit, the paging state, the results adapter and the
 * progress, list and label views.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CatalogSearchRunnable implements Runnable {
    private final MainActivity activity;
    private final String query;
    /**
     * query and encoded are adjacent String arguments, so swapping them compiles without
     * complaint; keep their order matching catalogSearchAction.
     */
    private final String encoded;
    private final Dialog searchDialog;
    private final int limit;
    /**
     * start and moreAvailable are arrays shared with the caller, so paging values written into
     * them before or between runs carry over, while limit is copied once.
     */
    private final int[] start;
    private final boolean[] moreAvailable;
    private final MainActivity.SearchResultsAdapter adapter;
    private final ProgressBar progress;
    private final RecyclerView recycler;
    private final TextView loadingLabel;
    private final TextView scopeLabel;
    public CatalogSearchRunnable(MainActivity activity, String query, String encoded, Dialog searchDialog, int limit, int[] start, boolean[] moreAvailable, MainActivity.SearchResultsAdapter adapter, ProgressBar progress, RecyclerView recycler, TextView loadingLabel, TextView scopeLabel) {
        this.activity = activity;
        this.query = query;
        this.encoded = encoded;
        this.searchDialog = searchDialog;
        this.limit = limit;
        this.start = start;
        this.moreAvailable = moreAvailable;
        this.adapter = adapter;
        this.progress = progress;
        this.recycler = recycler;
        this.loadingLabel = loadingLabel;
        this.scopeLabel = scopeLabel;
    }

    @Override
    public final void run() {
        activity.catalogSearchAction(query, encoded, searchDialog, limit, start, moreAvailable, adapter, progress, recycler, loadingLabel, scopeLabel);
    }
}
