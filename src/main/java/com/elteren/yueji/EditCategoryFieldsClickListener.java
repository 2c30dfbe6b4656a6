package com.elteren.yueji;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes two fixed strings, value and value2, along with the fields and the
 * action view.
 */
public final class EditCategoryFieldsClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final CategoryFields fields;
    private final String value;
    private final String value2;
    private final TextView actionView;
    public EditCategoryFieldsClickListener(MainActivity activity, CategoryFields fields, String value, String value2, TextView actionView) {
        this.activity = activity;
        this.fields = fields;
        this.value = value;
        this.value2 = value2;
        this.actionView = actionView;
    }

    @Override
    public final void onClick(View view) {
        activity.editCategoryFieldsAction(fields, value, value2, actionView, view);
    }
}
