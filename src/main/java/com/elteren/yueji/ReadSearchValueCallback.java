package com.elteren.yueji;

import android.app.Dialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;

/**
 * Receives a WebView callback value and forwards it, with the captured search state, to
 * readSearchAction on the handler held in prefix.
 */
public final class ReadSearchValueCallback implements ValueCallback {
    private final SearchReadHandler prefix;
    private final Dialog progress;
    private final int resultId;
    private final int[] currentPage;
    private final boolean[] emitted;
    private final String[] encoded;
    private final Consumer onMetadata;
    private final String source;
    /**
     * generation and cursor are copies fixed when the callback is made, so later changes in the
     * caller do not alter them.
     */
    private final int generation;
    private final int cursor;
    private final WebView targetName;
    private final Consumer nextPage;
    public ReadSearchValueCallback(SearchReadHandler prefix, Dialog progress, int resultId, int[] currentPage, boolean[] emitted, String[] encoded, Consumer onMetadata, String source, int generation, int cursor, WebView targetName, Consumer nextPage) {
        this.prefix = prefix;
        this.progress = progress;
        this.resultId = resultId;
        this.currentPage = currentPage;
        this.emitted = emitted;
        this.encoded = encoded;
        this.onMetadata = onMetadata;
        this.source = source;
        this.generation = generation;
        this.cursor = cursor;
        this.targetName = targetName;
        this.nextPage = nextPage;
    }

    /**
     * The value is cast to String, so a non-string value throws ClassCastException, while null
     * passes through.
     */
    @Override
    public final void onReceiveValue(Object value) {
        prefix.readSearchAction(progress, resultId, currentPage, emitted, encoded, onMetadata, source, generation, cursor, targetName, nextPage, (String) value);
    }
}
