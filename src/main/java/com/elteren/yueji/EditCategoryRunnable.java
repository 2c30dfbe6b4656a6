package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

/**
 * Save step of the category editor. icon, originalName and editor are shared arrays, so values
 * stored in them after construction are seen. onSaved is a raw Consumer.
 */
public final class EditCategoryRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText nameInput;
    private final String[] icon;
    private final Store.Category item;
    private final String[] originalName;
    private final CategoryFields fields;
    private final LinkedHashSet otherNames;
    private final Dialog[] editor;
    private final Consumer onSaved;
    public EditCategoryRunnable(MainActivity activity, EditText nameInput, String[] icon, Store.Category item, String[] originalName, CategoryFields fields, LinkedHashSet otherNames, Dialog[] editor, Consumer onSaved) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.icon = icon;
        this.item = item;
        this.originalName = originalName;
        this.fields = fields;
        this.otherNames = otherNames;
        this.editor = editor;
        this.onSaved = onSaved;
    }

    @Override
    public final void run() {
        activity.editCategoryRunnableAction(nameInput, icon, item, originalName, fields, otherNames, editor, onSaved);
    }
}
