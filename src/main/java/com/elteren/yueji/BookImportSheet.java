package com.elteren.yueji;

import android.app.Dialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Book files for the TXT reader: a file picked through the system's document picker becomes a
 * work's book through BookImport (TXT, EPUB, ZIP, RAR), and the reader opens on it. A file picked
 * without a work is attached to a book work chosen from a filtered list.
 */
final class BookImportSheet {
    private final MainActivity activity;

    BookImportSheet(MainActivity activity) {
        this.activity = activity;
    }

    /** Picks a file and makes it work's book. */
    void importBook(Store.Work work) {
        activity.openDocument(uri -> attach(work, uri, activity.documentName(uri)));
    }

    /** Picks a file, then the book work it belongs to; the works are read on the worker. */
    void importFile() {
        activity.openDocument(uri -> {
            String name = activity.documentName(uri);
            if (!BookImport.supports(name)) {
                activity.toast("请选择 TXT、ZIP、RAR 或 EPUB 文件");
                return;
            }
            Store store = activity.store;
            activity.background(store::works, works -> chooseBook(uri, name, works));
        });
    }

    /** The sheet of book works the file may go to; a work titled as the file comes first. */
    private void chooseBook(Uri uri, String name, List<Store.Work> works) {
        List<Store.Work> books = new ArrayList<>();
        Store.Work source = null;
        for (Store.Work work : works) {
            if (!work.type.equals(Store.TYPES[0])) continue;
            books.add(work);
            if (name.startsWith(work.title + ".")) source = work;
        }
        if (books.isEmpty()) {
            activity.toast("还没有书籍作品，请先添加作品");
            return;
        }
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        column.addView(activity.text("导入到哪本书", 18, activity.ui.text, true));
        EditText keyword = activity.field(column, "搜索书名", "");
        LinearLayout box = activity.vertical();
        column.addView(box);
        Dialog[] host = new Dialog[1];
        host[0] = activity.sheet(column);
        Runnable filter = new ChooseExistingBookForImportRunnable(activity, box, keyword, books, source, host,
                uri, name, (ScrollView) column.getParent());
        keyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                keyword.removeCallbacks(filter);
                keyword.post(filter);
            }
        });
        filter.run();
    }

    /** Lists the books matching the keyword in box; a tap imports the file into that work. */
    void chooseExisting(LinearLayout box, EditText keywordInput, List<Store.Work> books, Store.Work source,
                        Dialog[] host, Uri fileUri, String fileName, ScrollView menu) {
        box.removeAllViews();
        String keyword = keywordInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Store.Work> rows = new ArrayList<>(books);
        if (rows.remove(source)) rows.add(0, source);
        for (Store.Work work : rows) {
            if (!(work.title + " " + work.creator).toLowerCase(Locale.ROOT).contains(keyword)) continue;
            TextView row = activity.text(work.creator.isEmpty() ? work.title : work.title + " · " + work.creator,
                    16, activity.ui.text, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(activity.dp(48));
            row.setOnClickListener(view -> {
                host[0].dismiss();
                attach(work, fileUri, fileName);
            });
            box.addView(row);
        }
        if (box.getChildCount() == 0) box.addView(activity.text("没有匹配的书籍", 14, activity.ui.muted, false));
        menu.scrollTo(0, 0);
    }

    /** An archive with several TXT asks which one to read, or all of them in name order. */
    private void attach(Store.Work work, Uri uri, String name) {
        if (!BookImport.supports(name)) {
            activity.toast("请选择 TXT、ZIP、RAR 或 EPUB 文件");
            return;
        }
        String label = name.toLowerCase(Locale.ROOT);
        if (!label.endsWith(".zip") && !label.endsWith(".rar")) {
            save(work, uri, name, null);
            return;
        }
        activity.background(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                return BookImport.textEntries(activity, input, name);
            }
        }, entries -> {
            if (entries.size() == 1) {
                save(work, uri, name, null);
                return;
            }
            String[] options = entries.toArray(new String[entries.size() + 1]);
            options[entries.size()] = "全部 TXT，按文件名顺序合为一本";
            activity.choose("选择要阅读的 TXT", options, -1,
                    index -> save(work, uri, name, index < entries.size() ? entries.get(index) : "*"));
        });
    }

    /** Imports the file, or target of an archive ("*" for all), then opens the reader on it. */
    private void save(Store.Work work, Uri uri, String name, String target) {
        Store store = activity.store;
        activity.background(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (target == null) return BookImport.importBook(activity, store, work.id, input, name);
                File text = new File(activity.getCacheDir(), "book-" + UUID.randomUUID() + ".txt");
                try {
                    try (OutputStream output = new FileOutputStream(text)) {
                        BookImport.extractBook(activity, input, name, target, output, null);
                    }
                    try (InputStream body = new FileInputStream(text)) {
                        return TxtLibrary.importBook(activity, store, work.id, body, name);
                    }
                } finally {
                    text.delete();
                }
            }
        }, book -> {
            activity.toast("已导入《" + book.name + "》");
            activity.openReader(work.id);
        });
    }
}
