/*
 * Adapts a WebView ValueCallback into a readSearchAction call, passing eleven captured values in
 * field order with the received value appended last.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;

/**
 * Receives a WebView callback value and forwards it, with the captured search state, to
 * readSearchAction on handler.
 */
public final class ReadSearchValueCallback implements ValueCallback {
    private final SearchReadHandler handler;
    private final Dialog dialog;
    private final int index;
    private final int[] currentPage;
    private final boolean[] emitted;
    private final String[] encoded;
    private final Consumer onMetadata;
    private final String source;
    /**
     * generation and cursor are ints copied at construction, so a late callback still carries the
     * values from its creation, while currentPage, emitted and encoded are shared arrays that hold
     * whatever was last written.
     */
    private final int generation;
    private final int cursor;
    private final WebView page;
    private final Consumer nextPage;
    public ReadSearchValueCallback(SearchReadHandler handler, Dialog dialog, int index, int[] currentPage, boolean[] emitted, String[] encoded, Consumer onMetadata, String source, int generation, int cursor, WebView page, Consumer nextPage) {
        this.handler = handler;
        this.dialog = dialog;
        this.index = index;
        this.currentPage = currentPage;
        this.emitted = emitted;
        this.encoded = encoded;
        this.onMetadata = onMetadata;
        this.source = source;
        this.generation = generation;
        this.cursor = cursor;
        this.page = page;
        this.nextPage = nextPage;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // value is cast to String, so null passes through but any other type throws
        // ClassCastException before readSearchAction runs.
        handler.readSearchAction(dialog, index, currentPage, emitted, encoded, onMetadata, source, generation, cursor, page, nextPage, (String) value);
    }
}
