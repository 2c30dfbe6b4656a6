/*
 * Sends a footprint review click to showDetailFootprintReviewAction with the share dialog, the
 * footprints list, the position holder, the work, an IntConsumer render callback and the clicked
 * view.
 */
package com.elteren.yueji;

import android.view.View;

import java.util.List;
import java.util.function.IntConsumer;

public final class ShowDetailFootprintReviewClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final QuoteShareDialog shareDialog;
    private final List footprints;
    /**
     * position is an int array shared with the caller, so the index it holds at click time is what
     * the action receives.
     */
    private final int[] position;
    private final Store.Work work;
    private final IntConsumer render;
    public ShowDetailFootprintReviewClickListener(MainActivity activity, QuoteShareDialog shareDialog, List footprints, int[] position, Store.Work work, IntConsumer render) {
        this.activity = activity;
        this.shareDialog = shareDialog;
        this.footprints = footprints;
        this.position = position;
        this.work = work;
        this.render = render;
    }

    @Override
    public final void onClick(View view) {
        activity.showDetailFootprintReviewAction(shareDialog, footprints, position, work, render, view);
    }
}
