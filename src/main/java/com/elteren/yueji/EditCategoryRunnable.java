package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

/**
 * Save step of the category editor. parentId, category and editor are shared arrays, so values
 * stored in them after construction are seen. tagGroups is a raw Consumer.
 */
public final class EditCategoryRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText typeInput;
    private final String[] parentId;
    private final Store.Category item;
    private final String[] category;
    private final CategoryFields fields;
    private final LinkedHashSet oldTags;
    private final Dialog[] editor;
    private final Consumer tagGroups;
    public EditCategoryRunnable(MainActivity activity, EditText typeInput, String[] parentId, Store.Category item, String[] category, CategoryFields fields, LinkedHashSet oldTags, Dialog[] editor, Consumer tagGroups) {
        this.activity = activity;
        this.typeInput = typeInput;
        this.parentId = parentId;
        this.item = item;
        this.category = category;
        this.fields = fields;
        this.oldTags = oldTags;
        this.editor = editor;
        this.tagGroups = tagGroups;
    }

    @Override
    public final void run() {
        activity.editCategoryRunnableAction(typeInput, parentId, item, category, fields, oldTags, editor, tagGroups);
    }
}
