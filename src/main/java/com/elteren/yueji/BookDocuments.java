package com.elteren.yueji;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/** The TXT documents a user chose for a book, opened through the ContentResolver. */
final class BookDocuments {
    private BookDocuments() {}

    /**
     * Opens a content: or file: document for writing from its start. Mode "wt" truncates, so a
     * shorter text leaves no tail of the old one behind.
     */
    static OutputStream openOutput(Context context, Uri uri) throws IOException {
        OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
        if (output == null) throw new FileNotFoundException("无法写入所选 TXT 文件");
        return output;
    }
}
