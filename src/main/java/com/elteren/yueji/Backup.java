/*
 * Saves the personal store's tables, cover images, reader preferences, photo backgrounds and a
 * custom reader font into one UTF-8 JSON document, and restores them from such a document.
 * exportTo builds the whole JSON in memory and then writes it. importFrom reads it through
 * readBackup and checks the format, a version from 1 to 20, entry names and sizes before touching
 * anything. It then replaces all table rows in one transaction and afterwards writes files and
 * preferences. preview uses the same reader to count records without changing anything.
 */
package com.elteren.yueji;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backup {
    /**
     * Shared by export, which skips a larger font, and import, which rejects one.
     */
    private static final long MAX_FONT_BACKUP_BYTES = 64_000_000L;
    /**
     * Case-insensitive; letters, digits, dot, underscore, space or hyphen, then a .ttf, .otf or
     * .ttc suffix, so a name cannot contain a path separator and a restored font stays inside the
     * fonts directory.
     */
    private static final String FONT_NAME = "(?i)[\\p{L}\\p{N}._ -]+\\.(ttf|otf|ttc)";

    /**
     * Writes version 20, the highest version importFrom and preview accept; table rows are dumped
     * in Store.TABLES order through rows.
     */
    static void exportTo(Context context, Store store, OutputStream outputStream) throws Exception {
        if (store.isGuest()) throw new IllegalStateException("游客示例不参与正式备份");
        store.requirePersonalScope();
        JSONObject root = new JSONObject()
                .put("format", "yueji-backup")
                .put("version", 20)
                .put("account_enabled", true);
        SQLiteDatabase db = store.getReadableDatabase();
        for (String table : Store.TABLES) root.put(table, rows(db, table));
        JSONObject covers = new JSONObject();
        // listFiles gives null when the directory is missing; covers of 3,000,000 bytes or more
        // are left out without notice.
        File[] coverFiles = AppStorage.covers(context).listFiles();
        if (coverFiles != null) for (File f : coverFiles)
            if (f.isFile() && f.length() < 3_000_000)
                covers.put(f.getName(), Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP));
        root.put("covers", covers);
        JSONObject readerSettings = new JSONObject();
        android.content.SharedPreferences readerPrefs = AppStorage.preferences(context, "TxtReaderActivity");
        for (var entry : readerPrefs.getAll().entrySet()) readerSettings.put(entry.getKey(), entry.getValue());
        root.put("reader_settings", readerSettings);
        JSONObject readerBackgrounds = new JSONObject();
        File readerBackgroundDir = new File(AppStorage.records(context), "reader-backgrounds");
        // The preference holds a comma-separated theme list; only ids of the form photo_ plus 36
        // hex or hyphen characters have their jpg saved, at most 8,000,000 bytes, the same limit
        // import enforces.
        for (String theme : readerPrefs.getString("reader_photo_themes", "").split(",")) {
            if (!theme.matches("photo_[a-f0-9-]{36}")) continue;
            File background = new File(readerBackgroundDir, theme + ".jpg");
            if (background.isFile() && background.length() <= 8_000_000)
                readerBackgrounds.put(background.getName(), Base64.encodeToString(Files.readAllBytes(background.toPath()), Base64.NO_WRAP));
        }
        root.put("reader_background_files", readerBackgrounds);
        String readerFont = readerPrefs.getString("reader_font", "");
        // The preference stores a file path for non-built-in fonts; only the file's bare name and
        // bytes are exported, so import can place it in its own fonts directory.
        if (!readerFont.isEmpty() && !AppFonts.builtIn(readerFont)) {
            File font = new File(readerFont);
            if (font.isFile() && font.length() <= MAX_FONT_BACKUP_BYTES && font.getName().matches(FONT_NAME))
                root.put("reader_font_file", new JSONObject()
                        .put("name", font.getName())
                        .put("data", Base64.encodeToString(Files.readAllBytes(font.toPath()), Base64.NO_WRAP)));
        }
        outputStream.write(root.toString().getBytes("UTF-8"));
        outputStream.flush();
    }

    /**
     * All parsing and validation happen before the transaction, so a rejected backup leaves the
     * database untouched; covers, backgrounds and preferences are written only after commit.
     */
    static void importFrom(Context context, Store store, InputStream inputStream) throws Exception {
        if (store.isGuest()) throw new IllegalStateException("游客模式不能恢复个人数据");
        store.requirePersonalScope();
        JSONObject root = readBackup(inputStream);
        int version = root.optInt("version");
        if (!"yueji-backup".equals(root.optString("format")) || version < 1 || version > 20)
            throw new Exception("不是兼容的阅记备份");
        // Backups from version 10 on must carry reader_settings; older ones leave the reader
        // preferences as they are.
        JSONObject readerSettings = version >= 10 ? root.optJSONObject("reader_settings") : null;
        if (version >= 10 && readerSettings == null) throw new Exception("备份缺少阅读设置");
        JSONObject fontEntry = root.optJSONObject("reader_font_file");
        String fontName = null;
        byte[] fontBytes = null;
        if (fontEntry != null) {
            fontName = fontEntry.getString("name");
            if (fontName.length() > 120 || !fontName.matches(FONT_NAME))
                throw new Exception("备份中的字体名称无效");
            fontBytes = Base64.decode(fontEntry.getString("data"), Base64.DEFAULT);
            if (fontBytes.length > MAX_FONT_BACKUP_BYTES) throw new Exception("备份中的字体过大");
        }
        JSONObject readerBackgrounds = root.optJSONObject("reader_background_files");
        Map<String, byte[]> backgroundFiles = new LinkedHashMap<>();
        if (readerBackgrounds != null) {
            JSONArray names = readerBackgrounds.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // Unlike covers, one bad background name aborts the whole import.
                if (!name.matches("photo_[a-f0-9-]{36}\\.jpg"))
                    throw new Exception("备份中的阅读背景名称无效");
                byte[] bytes = Base64.decode(readerBackgrounds.getString(name), Base64.DEFAULT);
                if (bytes.length > 8_000_000) throw new Exception("备份中的阅读背景过大");
                backgroundFiles.put(name, bytes);
            }
        }
        // Tables added in later backup versions may be missing from older backups.
        for (String table : Store.TABLES)
            if (root.optJSONArray(table) == null
                    && !(version == 1 && table.equals("quotes"))
                    && !(version < 5 && table.equals("tag_catalog"))
                    && !(version < 8 && table.equals("tag_aliases"))
                    && !(version < 9 && table.startsWith("txt_"))
                    && !(version < 14 && table.equals("work_categories"))
                    && !(version < 16 && table.equals("sync_entities"))
                    && !(version < 17 && table.equals("movie_tickets"))
                    && !(version < 20 && table.startsWith("import_"))
                    && !table.equals("tag_hierarchy"))
                throw new Exception("备份缺少 " + table);
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            // Tables are emptied from last to first, the reverse of the insert order below.
            for (int i = Store.TABLES.length - 1; i >= 0; i--)
                db.delete(Store.TABLES[i], null, null);
            // Set when any imported works row lacks reader_duration_ms, so the column can be
            // rebuilt from events after all inserts.
            boolean backfillReaderDurations = false;
            for (String table : Store.TABLES) {
                JSONArray rows = root.optJSONArray(table);
                if (rows == null) continue;
                // Backups older than version 18 count as account-enabled; newer ones default to
                // true when the flag is absent, and a false flag skips sync_entities rows
                // entirely.
                boolean accountEnabled = version < 18 || root.optBoolean("account_enabled", true);
                if (table.equals("sync_entities") && !accountEnabled) continue;
                if (table.equals("sync_entities")) db.delete("sync_entities", null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    android.content.ContentValues values = new android.content.ContentValues();
                    if (table.equals("works") && !row.has("reader_duration_ms")) backfillReaderDurations = true;
                    JSONArray keys = row.names();
                    if (keys == null) continue;
                    for (int j = 0; j < keys.length(); j++) {
                        String key = keys.getString(j);
                        Object value = row.get(key);
                        // document_uri is always blanked, and every other non-null value is
                        // inserted as its string form, matching how rows exported them.
                        if (table.equals("txt_books") && key.equals("document_uri")) values.put(key, "");
                        else if (value == JSONObject.NULL) values.putNull(key);
                        else values.put(key, String.valueOf(value));
                    }
                    if (table.equals("works")) {
                        // Older works typed 小说 are renamed to 书籍.
                        if ("小说".equals(values.getAsString("type"))) values.put("type", "书籍");
                        // Derives platform_rating when absent: with jinjiang_rating "4.5" and
                        // douban_rating "8.1", Jinjiang wins only if source_url contains
                        // jjwxc.net, otherwise Douban; with only "4.5" Jinjiang wins; with
                        // neither, rating and source are both empty.
                        if (!row.has("platform_rating")) {
                            String jinjiang = values.getAsString("jinjiang_rating");
                            String douban = values.getAsString("douban_rating");
                            String sourceUrl = values.getAsString("source_url");
                            boolean useJinjiang = jinjiang != null && !jinjiang.isEmpty()
                                    && (douban == null || douban.isEmpty() || (sourceUrl != null && sourceUrl.contains("jjwxc.net")));
                            values.put("platform_rating", useJinjiang ? jinjiang : douban == null ? "" : douban);
                            values.put("platform_rating_source", useJinjiang ? "晋江文学城" : (douban != null && !douban.isEmpty() ? "豆瓣" : ""));
                        }
                    }
                    // A constraint failure throws before setTransactionSuccessful, rolling back
                    // the deletes as well.
                    db.insertOrThrow(table, null, values);
                }
            }
            // Sums duration_ms of reader-origin events per work; a work without such events gets
            // 0.
            if (backfillReaderDurations) db.execSQL(
                    "UPDATE works SET reader_duration_ms=COALESCE((SELECT SUM(duration_ms) FROM events WHERE work_id=works.id AND origin='reader'),0)");
            // Rows with a non-empty deleted_at are dropped for pre-16 backups and for version 18+
            // backups with the account disabled.
            if (version < 16 || (version >= 18 && !root.optBoolean("account_enabled", true)))
                db.delete("sync_entities", "deleted_at<>''", null);
            // Migrations run on the imported rows; the last two apply only to backups older than
            // the version that introduced their data.
            Store.fillTagCatalog(db);
            Store.migrateComicWorks(db);
            Store.migrateGameCategories(db);
            if (version < 18) Store.migrateProgramCategories(db);
            if (version < 19) Store.migrateProgramRules(db);
            // Validation runs inside the transaction, so a failure here undoes the whole restore.
            store.tagHierarchy().validate(store.tags());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        JSONObject covers = root.optJSONObject("covers");
        File coverDir = AppStorage.covers(context);
        // The cover directory is created even when the backup has no covers.
        if (!coverDir.exists() && !coverDir.mkdirs()) throw new Exception("无法恢复封面目录");
        if (covers != null) {
            JSONArray names = covers.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // Names that do not match are skipped silently; uppercase hex is accepted here,
                // unlike background names.
                if (!name.matches("[a-fA-F0-9-]{36}\\.jpg")) continue;
                byte[] bytes = Base64.decode(covers.getString(name), Base64.DEFAULT);
                try (FileOutputStream output = new FileOutputStream(new File(coverDir, name))) {
                    output.write(bytes);
                }
            }
        }
        // Files with the same name are overwritten; other existing backgrounds are kept.
        if (!backgroundFiles.isEmpty()) {
            File readerBackgroundDir = new File(AppStorage.records(context), "reader-backgrounds");
            if (!readerBackgroundDir.isDirectory() && !readerBackgroundDir.mkdirs())
                throw new Exception("无法恢复阅读背景目录");
            for (var entry : backgroundFiles.entrySet())
                try (FileOutputStream output = new FileOutputStream(new File(readerBackgroundDir, entry.getKey()))) {
                    output.write(entry.getValue());
                }
        }
        if (version >= 10) {
            android.content.SharedPreferences.Editor editor
                    = AppStorage.preferences(context, "TxtReaderActivity").edit().clear();
            JSONArray keys = readerSettings.names();
            if (keys != null) for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                Object value = readerSettings.get(key);
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Number) editor.putInt(key, ((Number) value).intValue());
                else if (value instanceof String) editor.putString(key, (String) value);
            }
            if (fontBytes != null) {
                File fontDir = new File(AppStorage.records(context), "fonts");
                if (!fontDir.exists() && !fontDir.mkdirs()) throw new Exception("无法恢复字体目录");
                File font = new File(fontDir, fontName);
                try (FileOutputStream output = new FileOutputStream(font)) {
                    output.write(fontBytes);
                }
                // The preference is pointed at the restored file; a custom font absent from the
                // backup is removed, since its old path may not exist.
                editor.putString("reader_font", font.getAbsolutePath());
            } else if (AppFonts.builtIn(readerSettings.optString("reader_font", "")))
                editor.putString("reader_font", readerSettings.optString("reader_font", ""));
            else editor.remove("reader_font");
            editor.apply();
        }
    }

    /**
     * Buffers the whole stream and stops once the total would pass 150,000,000 bytes; empty input
     * and unparsable JSON get distinct messages.
     */
    private static JSONObject readBackup(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            if (bytes.size() + length > 150_000_000) throw new Exception("备份文件过大");
            bytes.write(buffer, 0, length);
        }
        if (bytes.size() == 0) throw new Exception("备份文件为空，请检查文件大小或重新导出备份");
        try {
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (JSONException error) {
            throw new Exception("无法读取备份内容：文件可能未传输完整、已损坏或格式不正确。请重新下载或选择阅记导出的 JSON 备份");
        }
    }

    /**
     * Applies the same format and version check as importFrom; works and events must be present,
     * while quotes count as 0 when absent, as in version 1 backups.
     */
    static String preview(InputStream inputStream) throws Exception {
        JSONObject root = readBackup(inputStream);
        int version = root.optInt("version");
        if (!"yueji-backup".equals(root.optString("format")) || version < 1 || version > 20)
            throw new Exception("不是兼容的阅记备份");
        JSONArray works = root.optJSONArray("works");
        JSONArray events = root.optJSONArray("events");
        JSONArray quotes = root.optJSONArray("quotes");
        if (works == null || events == null) throw new Exception("备份缺少主要记录");
        return works.length() + " 部作品、"
                + events.length() + " 条足迹、"
                + (quotes == null ? 0 : quotes.length()) + " 条摘抄";
    }

    /**
     * Every non-null column is read with getString, so numbers become strings; SQL null becomes
     * JSONObject.NULL, which importFrom maps back to putNull.
     */
    private static JSONArray rows(SQLiteDatabase db, String table) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
                result.put(row);
            }
        }
        return result;
    }
}
