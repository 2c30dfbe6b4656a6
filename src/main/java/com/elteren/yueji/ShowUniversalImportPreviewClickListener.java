/*
 * Routes a click on a universal import preview to showUniversalImportPreviewAction with the works
 * list, the item, the nextTime holder, the index, the state label and the clicked view.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class ShowUniversalImportPreviewClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final List works;
    private final UniversalImport.Item item;
    /**
     * nextTime is shared with the caller, so a value stored in it between clicks carries over,
     * while index is fixed per listener.
     */
    private final long[] nextTime;
    private final int index;
    private final TextView state;
    public ShowUniversalImportPreviewClickListener(MainActivity activity, List works, UniversalImport.Item item, long[] nextTime, int index, TextView state) {
        this.activity = activity;
        this.works = works;
        this.item = item;
        this.nextTime = nextTime;
        this.index = index;
        this.state = state;
    }

    @Override
    public final void onClick(View view) {
        activity.showUniversalImportPreviewAction(works, item, nextTime, index, state, view);
    }
}
