package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Click handler for the category editor. The clicked view is passed last, after the captured
 * state, to editCategoryAction.
 */
public final class EditCategoryClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Dialog[] editor;
    /**
     * icon and sourceSummary are shared arrays, so values stored in them after construction
     * reach the action. category is a fixed string.
     */
    private final String[] icon;
    private final String category;
    private final TextView ruleRow;
    private final TextView iconRow;
    private final CategoryFields fields;
    private final Store.Category item;
    /**
     * otherNames and sourceNames are the caller's own collections, passed without copying.
     */
    private final LinkedHashSet otherNames;
    private final List sourceNames;
    private final TextView[] sourceSummary;
    public EditCategoryClickListener(MainActivity activity, Dialog[] editor, String[] icon, String category, TextView ruleRow, TextView iconRow, CategoryFields fields, Store.Category item, LinkedHashSet otherNames, List sourceNames, TextView[] sourceSummary) {
        this.activity = activity;
        this.editor = editor;
        this.icon = icon;
        this.category = category;
        this.ruleRow = ruleRow;
        this.iconRow = iconRow;
        this.fields = fields;
        this.item = item;
        this.otherNames = otherNames;
        this.sourceNames = sourceNames;
        this.sourceSummary = sourceSummary;
    }

    @Override
    public final void onClick(View view) {
        activity.editCategoryAction(editor, icon, category, ruleRow, iconRow, fields, item, otherNames, sourceNames, sourceSummary, view);
    }
}
