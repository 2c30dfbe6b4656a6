package com.elteren.yueji;

/**
 * Renders one page of a list. target is copied at construction, so each instance always renders
 * for the same value.
 */
public final class RenderListPageRunnable implements Runnable {
    private final MainActivity activity;
    private final Store.Work list;
    private final String listId;
    private final long target;
    public RenderListPageRunnable(MainActivity activity, Store.Work list, String listId, long target) {
        this.activity = activity;
        this.list = list;
        this.listId = listId;
        this.target = target;
    }

    @Override
    public final void run() {
        activity.renderListPageAction(list, listId, target);
    }
}
