/*
 * Carries an import picker's result box, keyword field, candidate books list, source work, host
 * dialog holder, file Uri and file name, and the menu scroll view, and forwards them in that order
 * to chooseExistingBookForImportAction on each run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public final class ChooseExistingBookForImportRunnable implements Runnable {
    private final MainActivity activity;
    private final LinearLayout box;
    private final EditText keywordInput;
    private final List books;
    private final Store.Work source;
    /**
     * host is a Dialog array shared with the caller, so a dialog stored into it after construction
     * is the one the action receives; books is the caller's own list, not a copy.
     */
    private final Dialog[] host;
    private final Uri fileUri;
    private final String fileName;
    private final ScrollView menu;
    public ChooseExistingBookForImportRunnable(MainActivity activity, LinearLayout box, EditText keywordInput, List books, Store.Work source, Dialog[] host, Uri fileUri, String fileName, ScrollView menu) {
        this.activity = activity;
        this.box = box;
        this.keywordInput = keywordInput;
        this.books = books;
        this.source = source;
        this.host = host;
        this.fileUri = fileUri;
        this.fileName = fileName;
        this.menu = menu;
    }

    @Override
    public final void run() {
        activity.chooseExistingBookForImportAction(box, keywordInput, books, source, host, fileUri, fileName, menu);
    }
}
