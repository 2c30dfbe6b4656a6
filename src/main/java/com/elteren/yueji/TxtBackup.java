/*
 * Backs up the TXT books recorded in the txt_books table to a zip stream and restores them from
 * one. Export checks each recorded book's file length and SHA-256 against its row before writing
 * anything. It then writes a manifest.json entry and streams each book's text and its numbered
 * image files. Import needs manifest.json as the first entry and stages every later entry in
 * temporary files, checking size and hash against the manifest. Only after every entry passes, and
 * every manifest book matches a txt_books row with the same hash, are the staged files moved into
 * place; a finally block deletes what staging files remain.
 */
package com.elteren.yueji;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设备外备份/恢复 TXT 书籍，哈希校验复用 TxtLibrary。 */
final class TxtBackup {
    /**
     * Cap on one restored text entry, 512 * 1024 * 1024 = 536,870,912 bytes, checked against the
     * running total so an oversized entry fails while it is still being written.
     */
    private static final long MAX_BOOK_BYTES = 512L * 1024 * 1024;

    /**
     * Not instantiable; both operations are static.
     */
    private TxtBackup() { }

    /**
     * All books are validated and the manifest is built before the zip is opened, so a missing or
     * changed file throws before any zip data is written; closing the ZipOutputStream also closes
     * rawOutput.
     */
    static void exportTo(Context context, Store store, OutputStream rawOutput) throws Exception {
        JSONArray books = new JSONArray();
        List<TxtLibrary.Book> library = new ArrayList<>();
        // Ordering by work_id makes the manifest and entry order repeatable between exports.
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT work_id FROM txt_books ORDER BY work_id", null)) {
            while (cursor.moveToNext()) {
                TxtLibrary.Book book = TxtLibrary.get(store, cursor.getLong(0));
                // Rows for which TxtLibrary.get returns null are skipped and appear neither in the
                // manifest nor in the zip.
                if (book == null) continue;
                if (!TxtLibrary.available(context, book)) throw new Exception("TXT 文件缺失：" + book.name);
                // The length test runs first and short-circuits, so a size change is caught
                // without hashing the whole file.
                if (TxtLibrary.length(context, book) != book.fileSize
                        || !TxtLibrary.sha256(context, book).equals(book.sha256)) {
                    throw new Exception("TXT 文件已改变：" + book.name);
                }
                library.add(book);
                JSONArray images = new JSONArray();
                File[] imageFiles = TxtLibrary.images(context, book.bookId).listFiles();
                if (imageFiles != null) {
                    // Names are five digits plus ".img", so name order is also numeric order, for
                    // example 00002.img before 00010.img.
                    Arrays.sort(imageFiles, (one, two) -> one.getName().compareTo(two.getName()));
                    for (File image : imageFiles) {
                        // Any other entry in the image folder, such as a subdirectory or a file
                        // over 16 MiB (16,777,216 bytes), fails the whole export; import applies
                        // the same name pattern and size limit.
                        if (!image.isFile() || !image.getName().matches("[0-9]{5}\\.img")
                                || image.length() > 16L * 1024 * 1024) {
                            throw new Exception("EPUB 图片无效：" + image.getName());
                        }
                        images.put(new JSONObject()
                                .put("name", image.getName()).put("size", image.length())
                                .put("sha256", TxtLibrary.sha256(image)));
                    }
                }
                // book_id also becomes the zip entry prefix, and import matches entries to this
                // record by it.
                books.put(new JSONObject()
                        .put("book_id", book.bookId).put("name", book.name)
                        .put("size", book.fileSize).put("sha256", book.sha256)
                        .put("images", images));
            }
        }
        try (ZipOutputStream output = new ZipOutputStream(rawOutput)) {
            output.putNextEntry(new ZipEntry("manifest.json"));
            // Version 2 is written; import accepts both 1 and 2.
            output.write(new JSONObject().put("format", "yueji-txt-backup")
                    .put("version", 2).put("books", books).toString()
                    .getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
            byte[] buffer = new byte[64 * 1024];
            // library holds the same books in the same order as the manifest, so each text entry
            // has a manifest record.
            for (TxtLibrary.Book book : library) {
                output.putNextEntry(new ZipEntry(book.bookId + ".txt"));
                try (InputStream input = TxtLibrary.openInput(context, book)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                output.closeEntry();
                // The folder is listed again here without sorting; import matches images by name,
                // not by position.
                File[] imageFiles = TxtLibrary.images(context, book.bookId).listFiles();
                if (imageFiles == null) continue;
                for (File image : imageFiles) {
                    // Entry name "<bookId>.images/<name>": a 36-character id plus the 8 characters
                    // of ".images/" puts the image name at offset 44, which import relies on.
                    output.putNextEntry(new ZipEntry(book.bookId + ".images/" + image.getName()));
                    try (FileInputStream input = new FileInputStream(image)) {
                        int count;
                        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    }
                    output.closeEntry();
                }
            }
            // finish writes the zip's central directory before the try block closes the stream.
            output.finish();
        }
    }

    /**
     * Returns the number of books restored, which on success equals the number of manifest
     * records. Nothing in the library is replaced until the whole archive has been read and
     * checked.
     */
    static int importFrom(Context context, Store store, InputStream rawInput) throws Exception {
        // Stays null until the first entry is parsed; still null after the loop means the archive
        // had no entries.
        JSONObject manifestFile = null;
        // Maps book_id to its manifest record; later entries are looked up here.
        Map<String, JSONObject> manifest = new HashMap<>();
        // Stays index-aligned with restored: entry i of temps holds the staged text of restored id
        // i.
        List<File> temps = new ArrayList<>();
        List<File> imageTemps = new ArrayList<>();
        List<String> restored = new ArrayList<>();
        // Set of image entry names already seen, used to reject duplicates and to count
        // completeness.
        Set<String> imagePaths = new HashSet<>();
        byte[] buffer = new byte[65536];
        try {
            try (ZipInputStream input = new ZipInputStream(rawInput)) {
                ZipEntry entry;
                // Requiring the manifest first lets each later entry be checked while it is
                // streamed instead of after buffering the archive.
                boolean first = true;
                while ((entry = input.getNextEntry()) != null) {
                    if (first) {
                        first = false;
                        if (!entry.getName().equals("manifest.json")) throw new Exception("TXT 备份缺少清单");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The limit is checked before writing, so the buffered manifest never
                            // exceeds 2,000,000 bytes.
                            if (bytes.size() + count > 2_000_000) throw new Exception("TXT 备份清单过大");
                            bytes.write(buffer, 0, count);
                        }
                        manifestFile = new JSONObject(bytes.toString("UTF-8"));
                        if (!manifestFile.optString("format").equals("yueji-txt-backup")
                                || (manifestFile.optInt("version") != 1 && manifestFile.optInt("version") != 2)) {
                            throw new Exception("不是兼容的 TXT 备份");
                        }
                        JSONArray array = manifestFile.getJSONArray("books");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject book = array.getJSONObject(i);
                            String id = book.getString("book_id");
                            // An id must be 36 characters of lowercase hex and hyphens; put
                            // returns the earlier record when an id repeats, which rejects
                            // duplicates.
                            if (!id.matches("[a-f0-9-]{36}") || manifest.put(id, book) != null) {
                                throw new Exception("TXT 备份清单无效");
                            }
                        }
                    } else if (entry.getName().matches("[a-f0-9-]{36}\\.images/[0-9]{5}\\.img")) {
                        String bookId = entry.getName().substring(0, 36);
                        // For "<36-char id>.images/00001.img" this yields "00001.img".
                        String imageName = entry.getName().substring(44);
                        JSONObject expected = null;
                        JSONObject value = manifest.get(bookId);
                        JSONArray expectedImages = value == null ? null : value.optJSONArray("images");
                        if (expectedImages != null) {
                            for (int i = 0; i < expectedImages.length(); i++) {
                                JSONObject image = expectedImages.getJSONObject(i);
                                if (imageName.equals(image.optString("name"))) {
                                    expected = image;
                                    break;
                                }
                            }
                        }
                        // The image must be listed under its own book and appear only once in the
                        // archive.
                        if (expected == null || !imagePaths.add(entry.getName())) {
                            throw new Exception("TXT 备份图片与清单不符");
                        }
                        File directory = new File(AppStorage.books(context),
                                bookId + ".images.restore.tmp");
                        // Only the first image of a book clears leftovers from an earlier failed
                        // restore and creates the directory; later images of that book reuse it.
                        if (!imageTemps.contains(directory)) {
                            File[] oldFiles = directory.listFiles();
                            if (oldFiles != null) for (File old : oldFiles) old.delete();
                            if (directory.exists() && !directory.delete()) {
                                throw new Exception("无法清理旧的 EPUB 图片缓存");
                            }
                            if (!directory.mkdir()) {
                                throw new Exception("无法暂存 EPUB 图片");
                            }
                            imageTemps.add(directory);
                        }
                        // Running byte count, capped at 16 MiB and compared with the manifest size
                        // afterwards.
                        long total = 0;
                        try (FileOutputStream output = new FileOutputStream(new File(directory, imageName))) {
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                total += count;
                                if (total > 16L * 1024 * 1024) throw new Exception("备份中的图片过大");
                                output.write(buffer, 0, count);
                            }
                            // Synced to disk before hashing and before the directory may later be
                            // renamed into place.
                            output.getFD().sync();
                        }
                        if (total != expected.getLong("size") || !TxtLibrary.sha256(
                                new File(directory, imageName)).equals(expected.getString("sha256"))) {
                            throw new Exception("EPUB 图片校验失败：" + imageName);
                        }
                    } else {
                        // Everything else must be a plain "<id>.txt" file; directories and unknown
                        // names end the import.
                        if (entry.isDirectory() || !entry.getName().matches("[a-f0-9-]{36}\\.txt")) {
                            throw new Exception("TXT 备份内有无效文件");
                        }
                        String id = entry.getName().substring(0, 36);
                        JSONObject expected = manifest.get(id);
                        // restored already holds ids written earlier, so a second entry for the
                        // same book is rejected.
                        if (expected == null || restored.contains(id)) throw new Exception("TXT 备份文件与清单不符");
                        File temp = new File(AppStorage.books(context), id + ".restore.tmp");
                        // Registered before writing so the finally block removes a partly written
                        // file.
                        temps.add(temp);
                        long total = 0;
                        try (FileOutputStream output = new FileOutputStream(temp)) {
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                total += count;
                                if (total > MAX_BOOK_BYTES) throw new Exception("备份中的 TXT 过大");
                                output.write(buffer, 0, count);
                            }
                            output.getFD().sync();
                        }
                        // Added before the hash check, keeping temps and restored the same length.
                        restored.add(id);
                        if (total != expected.getLong("size") || !TxtLibrary.sha256(temp)
                                .equals(expected.getString("sha256"))) {
                            throw new Exception("TXT 校验失败：" + expected.optString("name"));
                        }
                    }
                    input.closeEntry();
                }
                // Every restored id is unique and in the manifest, so equal counts mean every
                // manifest book had a text entry.
                if (manifestFile == null || restored.size() != manifest.size()) {
                    throw new Exception("TXT 备份不完整");
                }
                int imageCount = 0;
                for (JSONObject expected : manifest.values()) {
                    JSONArray images = expected.optJSONArray("images");
                    if (images != null) imageCount += images.length();
                }
                // imagePaths holds only matched, unique names, so equality with the manifest total
                // means no listed image is missing.
                if (imagePaths.size() != imageCount) throw new Exception("TXT 备份图片不完整");
                // Collects manifest ids whose txt_books row has the same hash, so the backup must
                // belong to the current records.
                Set<String> matched = new HashSet<>();
                try (Cursor cursor = store.getReadableDatabase().rawQuery(
                        "SELECT book_id,sha256 FROM txt_books", null)) {
                    while (cursor.moveToNext()) {
                        JSONObject expected = manifest.get(cursor.getString(0));
                        if (expected == null) continue;
                        if (!cursor.getString(1).equals(expected.getString("sha256"))) {
                            throw new Exception("TXT 与记录备份不匹配");
                        }
                        matched.add(cursor.getString(0));
                    }
                }
                // Gives a separate message when no manifest book exists in the current records at
                // all.
                if (matched.isEmpty() && !manifest.isEmpty()) {
                    throw new Exception("请先恢复对应的记录备份");
                }
                if (matched.size() != manifest.size()) {
                    throw new Exception("TXT 与当前记录不匹配，请先恢复对应的记录备份");
                }
                // Installs each staged text. If the record has a document URI that is available,
                // the document is overwritten and verified, and the internal copy is deleted;
                // otherwise the staged file is renamed to the internal path.
                for (int index = 0; index < restored.size(); index++) {
                    String id = restored.get(index);
                    File target = TxtLibrary.raw(context, id);
                    TxtLibrary.Book book;
                    try (Cursor cursor = store.getReadableDatabase().rawQuery(
                            "SELECT work_id FROM txt_books WHERE book_id=?", new String[]{id})) {
                        book = cursor.moveToFirst() ? TxtLibrary.get(store, cursor.getLong(0)) : null;
                    }
                    boolean documentWritten = false;
                    if (book != null && !book.documentUri.isEmpty() && TxtLibrary.available(context, book)) {
                        try (FileInputStream copy = new FileInputStream(temps.get(index));
                             OutputStream output = BookDocuments.openOutput(context, Uri.parse(book.documentUri))) {
                            int count;
                            while ((count = copy.read(buffer)) != -1) output.write(buffer, 0, count);
                        }
                        // Checked against the record's size and hash, which step 221 already
                        // required to equal the manifest hash.
                        if (TxtLibrary.length(context, book) != book.fileSize
                                || !TxtLibrary.sha256(context, book).equals(book.sha256)) {
                            throw new Exception("恢复后 TXT 校验失败：" + book.name);
                        }
                        if (target.exists() && !target.delete()) throw new Exception("无法清理旧 TXT");
                        documentWritten = true;
                    }
                    if (!documentWritten) {
                        if (target.exists() && !target.delete()) throw new Exception("无法替换旧 TXT");
                        if (!temps.get(index).renameTo(target)) throw new Exception("无法恢复 TXT");
                        // The text now lives only at the internal path, so the record's
                        // document_uri is cleared.
                        if (book != null && !book.documentUri.isEmpty()) {
                            ContentValues values = new ContentValues();
                            values.put("document_uri", "");
                            store.getWritableDatabase().update("txt_books", values, "work_id=?",
                                    new String[]{String.valueOf(book.workId)});
                        }
                    }
                }
                // Each staging directory name starts with the 36-character book id, which selects
                // the book's image folder to replace.
                for (File directory : imageTemps) {
                    File bookImages = TxtLibrary.images(context, directory.getName().substring(0, 36));
                    File[] oldImages = bookImages.listFiles();
                    if (oldImages != null) for (File old : oldImages) old.delete();
                    // The result is ignored here; if the old folder still exists, the rename below
                    // fails and throws.
                    bookImages.delete();
                    if (!directory.renameTo(bookImages)) {
                        throw new Exception("无法恢复 EPUB 图片");
                    }
                }
                return restored.size();
            }
        } finally {
            // 清理残留的临时文件（成功时它们已被移走）
            for (File temp : temps) temp.delete();
            // Only staging directories not renamed into place still exist and get emptied and
            // deleted.
            for (File directory : imageTemps) {
                File[] files = directory.listFiles();
                if (files != null) for (File file : files) file.delete();
                directory.delete();
            }
        }
    }
}
