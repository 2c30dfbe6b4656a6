/*
 * Bundles the library search UI and forwards it to showLibrarySearchAction on each run. That
 * covers a Handler, the keyword field, scope button, search row, the item list and map, the list
 * container, overlay and list scroll view. The shared pending-filter and close-button holders go
 * too.
 */
package com.elteren.yueji;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class ShowLibrarySearchRunnable implements Runnable {
    private final MainActivity activity;
    /**
     * pendingFilter and closeButton are arrays shared with the caller, so the action sees whatever has
     * been stored in them by the time this runs.
     */
    private final Runnable[] pendingFilter;
    /**
     * handler is held by reference, so any work posted through it runs on that Handler's Looper
     * thread.
     */
    private final Handler handler;
    private final EditText keyword;
    private final TextView scopeButton;
    private final LinearLayout searchRow;
    /**
     * items and itemMap are the caller's own collections stored without copying, so additions or
     * removals made before run are seen.
     */
    private final List items;
    private final Map itemMap;
    private final LinearLayout listContainer;
    private final FrameLayout overlay;
    private final View[] closeButton;
    private final View listScroll;
    public ShowLibrarySearchRunnable(MainActivity activity, Runnable[] pendingFilter, Handler handler, EditText keyword, TextView scopeButton, LinearLayout searchRow, List items, Map itemMap, LinearLayout listContainer, FrameLayout overlay, View[] closeButton, View listScroll) {
        this.activity = activity;
        this.pendingFilter = pendingFilter;
        this.handler = handler;
        this.keyword = keyword;
        this.scopeButton = scopeButton;
        this.searchRow = searchRow;
        this.items = items;
        this.itemMap = itemMap;
        this.listContainer = listContainer;
        this.overlay = overlay;
        this.closeButton = closeButton;
        this.listScroll = listScroll;
    }

    @Override
    public final void run() {
        activity.showLibrarySearchAction(pendingFilter, handler, keyword, scopeButton, searchRow, items, itemMap, listContainer, overlay, closeButton, listScroll);
    }
}
