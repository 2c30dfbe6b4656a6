/*
 * Forwards the overlay, the selection flags, a measured height, the hint label, the panel and the
 * option strings to multiChoicePanelAction when run.
 */
package com.elteren.yueji;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MultiChoicePanelRunnable implements Runnable {
    private final MainActivity activity;
    private final FrameLayout overlay;
    private final boolean[] selected;
    /**
     * measuredHeight is an int copied at construction and reflects the height taken then, while
     * selected and options are arrays shared with the caller and can change before run.
     */
    private final int measuredHeight;
    private final TextView hint;
    private final LinearLayout panel;
    private final String[] options;
    public MultiChoicePanelRunnable(MainActivity activity, FrameLayout overlay, boolean[] selected, int measuredHeight, TextView hint, LinearLayout panel, String[] options) {
        this.activity = activity;
        this.overlay = overlay;
        this.selected = selected;
        this.measuredHeight = measuredHeight;
        this.hint = hint;
        this.panel = panel;
        this.options = options;
    }

    @Override
    public final void run() {
        activity.multiChoicePanelAction(overlay, selected, measuredHeight, hint, panel, options);
    }
}
