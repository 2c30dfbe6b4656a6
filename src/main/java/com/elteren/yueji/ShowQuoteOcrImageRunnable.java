/*
 * Forwards the OCR selection view, the content input, the loading and image dialogs and a
 * QuotaOperation to showQuoteOcrImageAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.widget.EditText;

import com.elteren.yueji.entitlement.QuotaOperation;

public final class ShowQuoteOcrImageRunnable implements Runnable {
    private final MainActivity activity;
    private final QuoteOcrSelectionView selectionView;
    private final EditText contentInput;
    /**
     * loadingDialog and imageDialog share the Dialog type and sit next to each other in the call,
     * so swapping them compiles; both are captured at construction, so both dialogs must exist
     * first.
     */
    private final Dialog loadingDialog;
    private final Dialog imageDialog;
    private final QuotaOperation operation;
    public ShowQuoteOcrImageRunnable(MainActivity activity, QuoteOcrSelectionView selectionView, EditText contentInput, Dialog loadingDialog, Dialog imageDialog, QuotaOperation operation) {
        this.activity = activity;
        this.selectionView = selectionView;
        this.contentInput = contentInput;
        this.loadingDialog = loadingDialog;
        this.imageDialog = imageDialog;
        this.operation = operation;
    }

    @Override
    public final void run() {
        activity.showQuoteOcrImageAction(selectionView, contentInput, loadingDialog, imageDialog, operation);
    }
}
