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
     * parentId and relationSummary are shared arrays, so values stored in them after construction
     * reach the action. category is a fixed string.
     */
    private final String[] parentId;
    private final String category;
    private final TextView typeRow;
    private final TextView parentRow;
    private final CategoryFields fields;
    private final Store.Category item;
    /**
     * oldTags and relations are the caller's own collections, passed without copying.
     */
    private final LinkedHashSet oldTags;
    private final List relations;
    private final TextView[] relationSummary;
    public EditCategoryClickListener(MainActivity activity, Dialog[] editor, String[] parentId, String category, TextView typeRow, TextView parentRow, CategoryFields fields, Store.Category item, LinkedHashSet oldTags, List relations, TextView[] relationSummary) {
        this.activity = activity;
        this.editor = editor;
        this.parentId = parentId;
        this.category = category;
        this.typeRow = typeRow;
        this.parentRow = parentRow;
        this.fields = fields;
        this.item = item;
        this.oldTags = oldTags;
        this.relations = relations;
        this.relationSummary = relationSummary;
    }

    @Override
    public final void onClick(View view) {
        activity.editCategoryAction(editor, parentId, category, typeRow, parentRow, fields, item, oldTags, relations, relationSummary, view);
    }
}
