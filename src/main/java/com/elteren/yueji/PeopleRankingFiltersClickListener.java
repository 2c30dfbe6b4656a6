/*
 * Routes a click on one people-ranking filter field to peopleRankingFiltersSelectAction, passing
 * the range array, the field number, the allowed-values table, the shared settings, the value
 * label and the clicked view.
 */
package com.elteren.yueji;

import android.view.View;
import android.widget.TextView;

public final class PeopleRankingFiltersClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String[] range;
    /**
     * field is copied per instance, so each listener stays bound to one field.
     */
    private final int field;
    private final String[][] allowedValues;
    private final int[] settings;
    private final TextView valueLabel;
    public PeopleRankingFiltersClickListener(MainActivity activity, String[] range, int field, String[][] allowedValues, int[] settings, TextView valueLabel) {
        this.activity = activity;
        this.range = range;
        this.field = field;
        this.allowedValues = allowedValues;
        this.settings = settings;
        this.valueLabel = valueLabel;
    }

    @Override
    public final void onClick(View view) {
        activity.peopleRankingFiltersSelectAction(range, field, allowedValues, settings, valueLabel, view);
    }
}
