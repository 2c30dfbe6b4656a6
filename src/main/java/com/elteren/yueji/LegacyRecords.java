/*
 * Migrates records from an old SQLite database into the current personal shelf, opening the old
 * file read-only. restore exports the empty store as a backup JSON skeleton, replaces each table
 * array with rows read from the old database, and embeds cover images as Base64. It then feeds the
 * result to ProfileRestore through a temporary file. preview only counts works to build a
 * confirmation message.
 */
package com.elteren.yueji;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

// 以只读方式打开旧版 SQLite 数据库，导出为备份 JSON 后按备份恢复流程导入。
final class LegacyRecords {
    private LegacyRecords() {}

    static File database(Context context) {
        // A copy under files/records takes precedence over the file in the app's database
        // directory.
        File copy = new File(context.getFilesDir(), "records/yueji.db");
        return copy.isFile() ? copy : context.getDatabasePath("yueji.db");
    }

    static boolean available(Context context) { return database(context).isFile(); }

    static String preview(Context context) throws Exception {
        GuestMode.requirePersonal(context);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database(context).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM works", null)) {
            // An empty cursor reports zero works.
            return (cursor.moveToFirst() ? cursor.getInt(0) : 0) + " 部作品；原文件会完整保留。";
        }
    }

    static Store restore(Context context, Store store) throws Exception {
        GuestMode.requirePersonal(context);
        if (store.isGuest()) throw new Exception("游客模式不能迁移个人记录");
        if (!store.works().isEmpty()) throw new Exception("请在空的个人书架迁移旧记录，避免覆盖现有作品");
        ByteArrayOutputStream compatible = new ByteArrayOutputStream();
        Backup.exportTo(context, store, compatible);
        // The store's own export supplies the JSON layout that ProfileRestore reads, and the
        // version field is then forced to 15.
        JSONObject root = new JSONObject(compatible.toString("UTF-8")).put("version", 15);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database(context).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            for (String table : Store.TABLES) {
                if (table.equals("sync_entities")) {
                    // 同步实体表不从旧数据库迁移。
                    root.remove(table);
                    continue;
                }
                JSONArray rows = new JSONArray();
                root.put(table, rows);
                // Each table's array is replaced with a fresh one before the existence check, so a
                // table missing from the old database restores as empty instead of keeping
                // exported rows.
                try (Cursor exists = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] {table})) {
                    if (!exists.moveToFirst()) continue;
                }
                try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i),
                                cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
                        rows.put(row);
                    }
                }
            }
        }
        JSONObject covers = new JSONObject(); root.put("covers", covers);
        File[] folders = {new File(context.getFilesDir(), "covers"), new File(context.getFilesDir(), "records/covers")};
        for (File folder : folders) {
            File[] files = folder.listFiles(); if (files == null) continue;
            // Only files named as 36 hex-or-hyphen characters plus .jpg and under 3,000,000 bytes
            // are embedded; a name found in both folders keeps the records/covers copy, since it
            // is put last.
            for (File cover : files) if (cover.isFile() && cover.getName().matches("[a-fA-F0-9-]{36}\\.jpg")
                    && cover.length() < 3_000_000) covers.put(cover.getName(), Base64.encodeToString(
                    Files.readAllBytes(cover.toPath()), Base64.NO_WRAP));
        }
        // 先写入临时文件，再按普通备份恢复流程导入。
        File compatibleFile = File.createTempFile("legacy-records-", ".json", context.getCacheDir());
        // The temporary file is deleted in finally, whether the restore returns or throws.
        try {
            byte[] encoded = root.toString().getBytes(StandardCharsets.UTF_8);
            // Payloads over 150,000,000 encoded bytes are refused before anything is written to
            // disk.
            if (encoded.length > 150_000_000) throw new Exception("旧记录过大，请使用原有 JSON 备份恢复");
            try (FileOutputStream out = new FileOutputStream(compatibleFile)) { out.write(encoded); }
            try (FileInputStream in = new FileInputStream(compatibleFile)) { return ProfileRestore.restore(context, store, in); }
        } finally { compatibleFile.delete(); }
    }
}
