package com.elteren.yueji;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes two fixed strings, key and builtIn, along with the fields and the
 * action view.
 */
public final class EditCategoryFieldsClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final CategoryFields fields;
    private final String key;
    private final String builtIn;
    private final TextView actionView;
    public EditCategoryFieldsClickListener(MainActivity activity, CategoryFields fields, String key, String builtIn, TextView actionView) {
        this.activity = activity;
        this.fields = fields;
        this.key = key;
        this.builtIn = builtIn;
        this.actionView = actionView;
    }

    @Override
    public final void onClick(View view) {
        activity.editCategoryFieldsAction(fields, key, builtIn, actionView, view);
    }
}
