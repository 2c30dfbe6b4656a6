package com.elteren.yueji;

/**
 * Renders one page of a list. listId is copied at construction, so each instance always renders
 * for the same value.
 */
public final class RenderListPageRunnable implements Runnable {
    private final MainActivity activity;
    private final Store.Work highlight;
    private final String name;
    private final long listId;
    public RenderListPageRunnable(MainActivity activity, Store.Work highlight, String name, long listId) {
        this.activity = activity;
        this.highlight = highlight;
        this.name = name;
        this.listId = listId;
    }

    @Override
    public final void run() {
        activity.renderListPageAction(highlight, name, listId);
    }
}
