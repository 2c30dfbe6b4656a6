/*
 * Records import batches and their items in SQLite, and keeps enough before-images to roll back
 * the newest completed batch. finish diffs a caller-supplied Snapshot against a fresh capture. It
 * stores one import_undo row for each inserted, updated or deleted row, plus a scope hash for each
 * saved work. Triggers installed by createTables delete those undo rows and set undo_eligible to
 * -1 when later writes touch an imported work or a logged shared row. canUndo re-checks the batch
 * against the live tables, and undo replays the stored rows in reverse inside one transaction,
 * while the resume helpers keep reusing the newest unfinished batch.
 */
package com.elteren.yueji;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ImportHistory {
    /**
     * Tables whose rows are snapshotted, diffed and restored. BASE_KEYS holds, at the same index,
     * the columns that identify a row; for example, list_works rows are keyed by list_id and
     * work_id.
     */
    private static final String[] BASE_TABLES = {"works", "sessions", "events", "quotes", "lists", "list_works", "relations", "tag_catalog", "tag_aliases", "work_categories", "tag_hierarchy", "txt_books", "txt_chapters", "txt_checkpoints"};
    private static final String[][] BASE_KEYS = {{"id"}, {"id"}, {"id"}, {"id"}, {"id"}, {"list_id", "work_id"}, {"a", "b"}, {"name"}, {"name"}, {"id"}, {"name"}, {"work_id"}, {"work_id", "chapter_index"}, {"work_id", "start_byte"}};
    /**
     * TABLES and KEYS are the base arrays with two extra slots. The static block fills them with
     * movie_tickets (keyed by id) and sync_entities (keyed by entity_uuid), and every loop over
     * TABLES relies on the two arrays staying aligned.
     */
    private static final String[] TABLES = Arrays.copyOf(BASE_TABLES, BASE_TABLES.length + 2);
    private static final String[][] KEYS = Arrays.copyOf(BASE_KEYS, BASE_KEYS.length + 2);
    static { TABLES[BASE_TABLES.length] = "movie_tickets"; TABLES[BASE_TABLES.length + 1] = "sync_entities"; KEYS[BASE_KEYS.length] = new String[]{"id"}; KEYS[BASE_KEYS.length + 1] = new String[]{"entity_uuid"}; }

    /**
     * Per-table maps from row key (see key) to the row as JSON, kept in query order.
     */
    static final class Snapshot { final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>(); }

    /**
     * Every statement uses IF NOT EXISTS, so calling this again is harmless, and an existing
     * trigger with the same name keeps its old body even if the SQL here changes.
     */
    static void createTables(SQLiteDatabase db) {
        // undo_eligible is 1 while the batch can be undone, 0 when it cannot, and -1 once a guard
        // trigger has seen a later change. file_fingerprint is '' for batches not tied to a file.
        db.execSQL("CREATE TABLE IF NOT EXISTS import_batch(id INTEGER PRIMARY KEY, source TEXT NOT NULL, started_at TEXT NOT NULL, ended_at TEXT NOT NULL DEFAULT '', status TEXT NOT NULL, file_fingerprint TEXT NOT NULL DEFAULT '', undo_eligible INTEGER NOT NULL DEFAULT 0)");
        // work_id and scope_hash stay 0 and '' until finish records the saved work. Because
        // scopeHash returns '' for work 0, canUndo treats items that never finished as matching.
        db.execSQL("CREATE TABLE IF NOT EXISTS import_item(id INTEGER PRIMARY KEY, batch_id INTEGER NOT NULL REFERENCES import_batch(id) ON DELETE CASCADE, source_item_id TEXT NOT NULL, source_title TEXT NOT NULL DEFAULT '', work_id INTEGER NOT NULL DEFAULT 0, stage TEXT NOT NULL, status TEXT NOT NULL, error TEXT NOT NULL DEFAULT '', scope_hash TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS import_item_batch ON import_item(batch_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS import_item_source ON import_item(source_item_id,status,batch_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS import_batch_source_file ON import_batch(source,file_fingerprint,status)");
        // One row per changed row of a batch. seq orders the changes, row_key uses the key format,
        // before_json is '' for inserts, and after_hash is '' for deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS import_undo(id INTEGER PRIMARY KEY, batch_id INTEGER NOT NULL REFERENCES import_batch(id) ON DELETE CASCADE, seq INTEGER NOT NULL, table_name TEXT NOT NULL, row_key TEXT NOT NULL, action TEXT NOT NULL, before_json TEXT NOT NULL DEFAULT '', after_hash TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS import_undo_batch ON import_undo(batch_id,seq)");
        // Work guard: a later write to a work-scoped table finds the batches whose items point at
        // an affected work. For those still undoable (1) or '进行中', it deletes their undo rows and
        // sets undo_eligible to -1, and batches in any other state are left alone.
        for (String table : new String[]{"works", "sessions", "events", "quotes", "lists", "list_works", "relations", "txt_books", "txt_chapters", "txt_checkpoints"}) {
            for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
                String affected = affectedWork(table, "NEW");
                String affectedOld = affectedWork(table, "OLD");
                // INSERT checks the new row, DELETE the old row, and UPDATE either one, so moving
                // a row from work 4 to work 9 hits batches holding either work.
                String predicate = op.equals("INSERT") ? affected : op.equals("DELETE") ? affectedOld : "(" + affectedOld + " OR " + affected + ")";
                String batches = "SELECT batch_id FROM import_item WHERE " + predicate;
                db.execSQL("CREATE TRIGGER IF NOT EXISTS import_guard_" + table + "_" + op.toLowerCase(Locale.US) + " AFTER " + op + " ON " + table + " BEGIN DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + ")); UPDATE import_batch SET undo_eligible=-1 WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + "); END");
            }
        }
        // work_categories rows reach works through works.category_id, so these triggers match
        // items whose work sits in the old or new category.
        for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
            String predicate = op.equals("INSERT") ? "work_id IN (SELECT id FROM works WHERE category_id=NEW.id)"
                    : op.equals("DELETE") ? "work_id IN (SELECT id FROM works WHERE category_id=OLD.id)"
                    : "(work_id IN (SELECT id FROM works WHERE category_id=OLD.id) OR work_id IN (SELECT id FROM works WHERE category_id=NEW.id))";
            String batches = "SELECT batch_id FROM import_item WHERE " + predicate;
            db.execSQL("CREATE TRIGGER IF NOT EXISTS import_guard_category_" + op.toLowerCase(Locale.US) + " AFTER " + op + " ON work_categories BEGIN DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + ")); UPDATE import_batch SET undo_eligible=-1 WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + "); END");
        }
        // movie_tickets falls to the default branch of affectedWork and is matched by its work_id
        // column.
        for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
            String predicate = op.equals("INSERT") ? affectedWork("movie_tickets", "NEW") : op.equals("DELETE") ? affectedWork("movie_tickets", "OLD") : "(" + affectedWork("movie_tickets", "OLD") + " OR " + affectedWork("movie_tickets", "NEW") + ")";
            String batches = "SELECT batch_id FROM import_item WHERE " + predicate;
            db.execSQL("CREATE TRIGGER IF NOT EXISTS import_guard_movie_tickets_" + op.toLowerCase(Locale.US) + " AFTER " + op + " ON movie_tickets BEGIN DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + ")); UPDATE import_batch SET undo_eligible=-1 WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + "); END");
        }
        // Changed-row guard for shared tables: these triggers match import_undo rows by table_name
        // and the row's key instead of matching items. Editing a list, tag or sync entry that some
        // batch logged marks that batch -1.
        for (String table : new String[]{"lists", "tag_catalog", "tag_aliases", "work_categories", "tag_hierarchy", "sync_entities"}) {
            // The table must be in TABLES, because its index selects the key columns.
            int index = java.util.Arrays.asList(TABLES).indexOf(table);
            for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
                String matches = sqlKey("OLD", KEYS[index]);
                String matchesNew = sqlKey("NEW", KEYS[index]);
                // The key is rebuilt in SQL from the old and new rows, so it compares equal to the
                // Java key stored in import_undo.row_key.
                String predicate = op.equals("INSERT") ? "row_key=" + matchesNew : op.equals("DELETE") ? "row_key=" + matches : "(row_key=" + matches + " OR row_key=" + matchesNew + ")";
                String batches = "SELECT batch_id FROM import_undo WHERE table_name='" + table + "' AND " + predicate;
                // Unlike the work guards, the DELETE here clears the undo rows of every batch at
                // -1, not only the batches just marked.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS import_guard_changed_" + table + "_" + op.toLowerCase(Locale.US) + " AFTER " + op + " ON " + table + " BEGIN UPDATE import_batch SET undo_eligible=-1 WHERE (undo_eligible=1 OR status='进行中') AND id IN (" + batches + "); DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE undo_eligible=-1); END");
            }
        }
    }

    private static String sqlKey(String prefix, String[] columns) {
        StringBuilder out = new StringBuilder();
        for (String column : columns) out.append("CAST(").append(prefix).append('.').append(column).append(" AS TEXT)||char(31)||");
        return out.append("''").toString();
    }

    /**
     * Returns an SQL predicate over import_item.work_id naming the works a row belongs to. For
     * works it is the row's own id plus every work linked to it through relations in either
     * direction; for lists, the works in that list; for relations, both ends; otherwise, the row's
     * work_id column.
     */
    private static String affectedWork(String table, String prefix) {
        if (table.equals("works")) return "(work_id=" + prefix + ".id OR work_id IN (SELECT CASE WHEN a=" + prefix + ".id THEN b ELSE a END FROM relations WHERE a=" + prefix + ".id OR b=" + prefix + ".id))";
        if (table.equals("lists")) return "work_id IN (SELECT work_id FROM list_works WHERE list_id=" + prefix + ".id)";
        if (table.equals("relations")) return "(work_id=" + prefix + ".a OR work_id=" + prefix + ".b)";
        return "work_id=" + prefix + ".work_id";
    }

    /**
     * Reads every row of every table in TABLES into a Snapshot. Integers become longs, reals
     * become doubles, NULL becomes JSONObject.NULL and anything else becomes a string. Rows that
     * share a key overwrite one another, so only the last is kept, and JSON failures are rethrown
     * unchecked.
     */
    static Snapshot capture(SQLiteDatabase db) {
        Snapshot snap = new Snapshot();
        for (int t = 0; t < TABLES.length; t++) {
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            try (Cursor c = db.rawQuery("SELECT * FROM " + TABLES[t], null)) {
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) try {
                        String name = c.getColumnName(i);
                        if (c.isNull(i)) row.put(name, JSONObject.NULL);
                        else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(name, c.getLong(i));
                        else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) row.put(name, c.getDouble(i));
                        else row.put(name, c.getString(i));
                    } catch (Exception e) { throw new IllegalStateException(e); }
                    rows.put(key(row, KEYS[t]), row);
                }
            }
            snap.tables.put(TABLES[t], rows);
        }
        return snap;
    }

    private static String key(JSONObject row, String[] columns) {
        StringBuilder out = new StringBuilder();
        for (String column : columns) out.append(row.optString(column)).append('\u001f');
        return out.toString();
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, 64 characters long, used to compare rows and
     * scopes without storing them.
     */
    private static String hash(String raw) {
        try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(bytes.length * 2); for (byte b : bytes) hex.append(String.format("%02x", b & 0xff)); return hex.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Same digest taken over raw file bytes; the hex result is what the file-based resume lookups
     * match on.
     */
    static String fingerprint(byte[] bytes) {
        try { byte[] bytesDigest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder hex = new StringBuilder(bytesDigest.length * 2); for (byte b : bytesDigest) hex.append(String.format("%02x", b & 0xff)); return hex.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Starts a batch not tied to a file, so its fingerprint stays ''.
     */
    static long beginPending(SQLiteDatabase db, String source, java.util.List<String> ids) { return beginPending(db, source, ids, ""); }
    /**
     * In one transaction, this first retires any currently undoable batch by deleting its undo
     * rows and dropping undo_eligible to 0, which ends the chance to undo it. It then inserts the
     * batch as '待处理' and returns its id. If any insert throws, nothing is committed.
     */
    private static long beginPending(SQLiteDatabase db, String source, java.util.List<String> ids, String fingerprint) {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE undo_eligible=1)");
            db.execSQL("UPDATE import_batch SET undo_eligible=0 WHERE undo_eligible=1");
            ContentValues v = new ContentValues(); v.put("source", source); v.put("started_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date())); v.put("status", "待处理"); v.put("file_fingerprint", fingerprint);
            long batch = db.insertOrThrow("import_batch", null, v);
            // One '待处理' item per id, in list order; a duplicated id gives duplicate item rows.
            for (String id : ids) { ContentValues item = new ContentValues(); item.put("batch_id", batch); item.put("source_item_id", id); item.put("stage", "待读取"); item.put("status", "待处理"); db.insertOrThrow("import_item", null, item); }
            db.setTransactionSuccessful(); return batch;
        } finally { db.endTransaction(); }
    }

    /**
     * Returns 0 without touching the database when no fingerprint is given. A batch is resumed
     * only if it is the newest batch of all, matches source and fingerprint, and is still '待处理',
     * '暂停' or '进行中'. Otherwise a new batch is started; a resumed batch keeps its items unchanged,
     * and ids is not used.
     */
    static long startOrResumeFile(SQLiteDatabase db, String source, String fingerprint, java.util.List<String> ids) {
        if (fingerprint.isEmpty()) return 0;
        try (Cursor c = db.rawQuery("SELECT id FROM import_batch WHERE source=? AND file_fingerprint=? AND status IN ('待处理','暂停','进行中') AND id=(SELECT MAX(id) FROM import_batch) LIMIT 1", new String[]{source, fingerprint})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        return beginPending(db, source, ids, fingerprint);
    }


    /**
     * Work id saved for sourceId by a completed item of an unfinished batch of this file, newest
     * batch first. Returns 0 when there is none or no fingerprint is given.
     */
    static long completedWorkInFile(SQLiteDatabase db, String source, String fingerprint, String sourceId) {
        if (fingerprint.isEmpty()) return 0;
        try (Cursor c = db.rawQuery("SELECT i.work_id FROM import_item i JOIN import_batch b ON b.id=i.batch_id WHERE b.source=? AND b.file_fingerprint=? AND b.status IN ('待处理','暂停','进行中') AND i.source_item_id=? AND i.status='完成' ORDER BY b.id DESC LIMIT 1", new String[]{source, fingerprint, sourceId})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Pending source ids across all unfinished batches of the source, newest batch first and in
     * item order within each batch. An id found in several batches appears once, at its first
     * position.
     */
    static java.util.List<String> pendingIds(SQLiteDatabase db, String source) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT i.source_item_id FROM import_item i JOIN import_batch b ON b.id=i.batch_id WHERE b.source=? AND b.status IN ('待处理','暂停','进行中') AND i.status='待处理' ORDER BY b.id DESC,i.id", new String[]{source})) { while (c.moveToNext()) if (!out.contains(c.getString(0))) out.add(c.getString(0)); }
        return out;
    }

    /**
     * Completed ids of the newest unfinished batch of the source; unlike startOrResume, this batch
     * need not be the newest batch overall.
     */
    static java.util.List<String> completedInActiveBatch(SQLiteDatabase db, String source) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT i.source_item_id FROM import_item i WHERE i.batch_id=(SELECT id FROM import_batch WHERE source=? AND status IN ('待处理','暂停','进行中') ORDER BY id DESC LIMIT 1) AND i.status='完成'", new String[]{source})) { while (c.moveToNext()) out.add(c.getString(0)); }
        return out;
    }

    /**
     * Only the newest batch of all is continued, and only when it belongs to this source and is
     * unfinished; every other case starts a fresh batch.
     */
    static long startOrResume(SQLiteDatabase db, String source, java.util.List<String> ids) {
        long batch = 0;
        try (Cursor c = db.rawQuery("SELECT id FROM import_batch WHERE source=? AND status IN ('待处理','暂停','进行中') AND id=(SELECT MAX(id) FROM import_batch) LIMIT 1", new String[]{source})) { if (c.moveToFirst()) batch = c.getLong(0); }
        if (batch == 0) return beginPending(db, source, ids);
        db.beginTransaction();
        try {
            // Items still pending are marked skipped; the submitted ids become pending again.
            db.execSQL("UPDATE import_item SET status='已跳过',stage='选择' WHERE batch_id=? AND status='待处理'", new Object[]{batch});
            // An existing item for id is reset whatever its status, including '完成', '失败' or '已跳过',
            // and an id not yet in the batch gets a new row. Example: pending {a, b} with ids [b,
            // c] ends with a '已跳过' and b and c '待处理'.
            for (String id : ids) {
                ContentValues v = new ContentValues(); v.put("status", "待处理"); v.put("stage", "待读取"); v.put("error", "");
                if (db.update("import_item", v, "batch_id=? AND source_item_id=?", new String[]{String.valueOf(batch), id}) == 0) { v.put("batch_id", batch); v.put("source_item_id", id); db.insertOrThrow("import_item", null, v); }
            }
            // Reopening clears the ended_at written by pause.
            db.execSQL("UPDATE import_batch SET status='进行中',ended_at='' WHERE id=?", new Object[]{batch});
            db.setTransactionSuccessful(); return batch;
        } finally { db.endTransaction(); }
    }

    /**
     * Marks the batch '暂停' with an end time and copies error onto the items still pending, leaving
     * finished items unchanged.
     */
    static void pause(SQLiteDatabase db, long batch, String error) { ContentValues v = new ContentValues(); v.put("status", "暂停"); v.put("ended_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date())); db.update("import_batch", v, "id=?", new String[]{String.valueOf(batch)}); db.execSQL("UPDATE import_item SET error=? WHERE batch_id=? AND status='待处理'", new Object[]{error, batch}); }
    /**
     * Batch ids of 0 or less are ignored. While the status is '写入中', the work guard triggers skip
     * the batch unless its undo_eligible is 1.
     */
    static void enterWrite(SQLiteDatabase db, long batch) { if (batch > 0) db.execSQL("UPDATE import_batch SET status='写入中' WHERE id=?", new Object[]{batch}); }

    /**
     * Updates only an existing item row; an id not in the batch changes nothing.
     */
    static void failItem(SQLiteDatabase db, long batch, String id, String title, String error) { ContentValues v = new ContentValues(); v.put("status", "失败"); v.put("stage", "读取"); v.put("error", error); v.put("source_title", title); db.update("import_item", v, "batch_id=? AND source_item_id=?", new String[]{String.valueOf(batch), id}); }

    /**
     * Pending items for ids become '已跳过'. When no pending row matched, a row of any other status
     * is kept unchanged, and only an id missing from the batch gets a new skipped row. The batch
     * is then re-evaluated through completeIfDone.
     */
    static void skipItems(SQLiteDatabase db, long batch, java.util.List<String> ids) {
        ContentValues v = new ContentValues(); v.put("status", "已跳过"); v.put("stage", "选择");
        for (String id : ids) if (db.update("import_item", v, "batch_id=? AND source_item_id=? AND status='待处理'", new String[]{String.valueOf(batch), id}) == 0) {
            try (Cursor c = db.rawQuery("SELECT 1 FROM import_item WHERE batch_id=? AND source_item_id=?", new String[]{String.valueOf(batch), id})) { if (c.moveToFirst()) continue; }
            ContentValues insert = new ContentValues(v); insert.put("batch_id", batch); insert.put("source_item_id", id); db.insertOrThrow("import_item", null, insert);
        }
        completeIfDone(db, batch);
    }

    /**
     * While any item is pending, the batch stays '进行中' with ended_at cleared; otherwise it becomes
     * '已完成' stamped with now. undo_eligible stays -1 if already negative, becomes 1 only when
     * nothing is pending and undo rows exist, and is 0 in every other case.
     */
    static void completeIfDone(SQLiteDatabase db, long batch) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        db.execSQL("UPDATE import_batch SET status=CASE WHEN EXISTS(SELECT 1 FROM import_item WHERE batch_id=? AND status='待处理') THEN '进行中' ELSE '已完成' END,ended_at=CASE WHEN EXISTS(SELECT 1 FROM import_item WHERE batch_id=? AND status='待处理') THEN '' ELSE ? END,undo_eligible=CASE WHEN undo_eligible<0 THEN -1 WHEN NOT EXISTS(SELECT 1 FROM import_item WHERE batch_id=? AND status='待处理') AND EXISTS(SELECT 1 FROM import_undo WHERE batch_id=?) THEN 1 ELSE 0 END WHERE id=?", new Object[]{batch, batch, now, batch, batch, batch});
    }

    /**
     * True if a batch of the source that has not been undone holds a completed item with this key;
     * unfinished batches count too.
     */
    static boolean previouslyImported(SQLiteDatabase db, String source, String key) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM import_item i JOIN import_batch b ON b.id=i.batch_id WHERE b.source=? AND i.source_item_id=? AND i.status='完成' AND b.status<>'已撤销' LIMIT 1", new String[]{source, key})) { return c.moveToFirst(); }
    }

    /**
     * Records a finished import. continueBatch is either 0, which inserts a new '已完成' batch, or an
     * existing batch id to extend. ids and works are parallel (works.get(i) is the work saved for
     * ids.get(i)), so works needs at least ids.size() entries. Every other undoable batch is
     * retired first.
     */
    static long finish(SQLiteDatabase db, long continueBatch, String source, String file, Snapshot before, java.util.List<String> ids, java.util.List<Long> works) {
        Snapshot after = capture(db); db.execSQL("DELETE FROM import_undo WHERE batch_id IN (SELECT id FROM import_batch WHERE undo_eligible=1 AND id<>?)", new Object[]{continueBatch}); db.execSQL("UPDATE import_batch SET undo_eligible=0 WHERE undo_eligible=1 AND id<>?", new Object[]{continueBatch});
        // prior is the continued batch's own undo_eligible. New batches start at 1, and continued
        // ones at 0, or at -1 if a trigger already marked them.
        ContentValues v = new ContentValues(); v.put("source", source); v.put("started_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date())); v.put("ended_at", v.getAsString("started_at")); v.put("status", "已完成"); int prior = 0; if (continueBatch > 0) { try (Cursor c = db.rawQuery("SELECT undo_eligible FROM import_batch WHERE id=?", new String[]{String.valueOf(continueBatch)})) { if (c.moveToFirst()) prior = c.getInt(0); } } v.put("file_fingerprint", file); v.put("undo_eligible", continueBatch == 0 ? 1 : (prior < 0 ? -1 : 0)); long batch;
        // A continued batch drops started_at from the values, so its original start time is kept.
        if (continueBatch > 0) { batch = continueBatch; v.remove("started_at"); db.update("import_batch", v, "id=?", new String[]{String.valueOf(batch)}); } else batch = db.insertOrThrow("import_batch", null, v);
        int seq = 0;
        // Continues seq after the batch's existing undo rows; with rows 0..4 already stored, this
        // pass starts at 5.
        if (continueBatch > 0) { try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(seq),-1)+1 FROM import_undo WHERE batch_id=?", new String[]{String.valueOf(batch)})) { if (c.moveToFirst()) seq = c.getInt(0); } }
        for (int t = 0; t < TABLES.length; t++) {
            String table = TABLES[t]; Map<String, JSONObject> oldRows = before.tables.get(table), newRows = after.tables.get(table);
            // Union of keys from both snapshots. A key only in before is a delete, a key only in
            // after is an insert, and a key in both with different JSON text is an update;
            // identical rows are skipped.
            java.util.Set<String> keys = new LinkedHashSet<>(oldRows.keySet()); keys.addAll(newRows.keySet());
            for (String key : keys) {
                JSONObject old = oldRows.get(key), now = newRows.get(key); if (old != null && now != null && old.toString().equals(now.toString())) continue;
                // before_json holds the full old row for restore, while after_hash lets canUndo
                // detect a later edit without keeping the new row.
                ContentValues u = new ContentValues(); u.put("batch_id", batch); u.put("seq", seq++); u.put("table_name", table); u.put("row_key", key); u.put("action", old == null ? "insert" : now == null ? "delete" : "update"); u.put("before_json", old == null ? "" : old.toString()); u.put("after_hash", now == null ? "" : hash(now.toString())); db.insertOrThrow("import_undo", null, u);
            }
        }
        // Each item is stored as '完成' with its work and the hash of that work's current scope.
        for (int i = 0; i < ids.size(); i++) { ContentValues item = new ContentValues(); item.put("batch_id", batch); item.put("source_item_id", ids.get(i)); item.put("work_id", works.get(i)); item.put("stage", "已保存"); item.put("status", "完成"); item.put("scope_hash", scopeHash(after, works.get(i)));
            // For a continued batch, the item row created at start is updated in place with its
            // error cleared, and a new row is inserted only when none exists.
            if (continueBatch > 0) { item.remove("batch_id"); item.remove("source_item_id"); item.put("error", ""); if (db.update("import_item", item, "batch_id=? AND source_item_id=?", new String[]{String.valueOf(batch), ids.get(i)}) == 0) { item.put("batch_id", batch); item.put("source_item_id", ids.get(i)); db.insertOrThrow("import_item", null, item); } } else db.insertOrThrow("import_item", null, item); }
        // A new batch that changed no rows (seq still 0) gets undo_eligible 0 in the else branch,
        // since there is nothing to undo.
        if (continueBatch > 0) {
            // Recompute scope hashes of every completed item in the batch against the new snapshot.
            try (Cursor c = db.rawQuery("SELECT id,work_id FROM import_item WHERE batch_id=? AND status='完成'", new String[]{String.valueOf(batch)})) { while (c.moveToNext()) { ContentValues item = new ContentValues(); item.put("scope_hash", scopeHash(after, c.getLong(1))); db.update("import_item", item, "id=?", new String[]{String.valueOf(c.getLong(0))}); } }
            // Same rule as completeIfDone, except that a completing batch keeps the ended_at
            // written from the values above.
            db.execSQL("UPDATE import_batch SET status=CASE WHEN EXISTS(SELECT 1 FROM import_item WHERE batch_id=? AND status='待处理') THEN '进行中' ELSE '已完成' END,undo_eligible=CASE WHEN undo_eligible<0 THEN -1 WHEN EXISTS(SELECT 1 FROM import_item WHERE batch_id=? AND status='待处理') THEN 0 WHEN EXISTS(SELECT 1 FROM import_undo WHERE batch_id=?) THEN 1 ELSE 0 END WHERE id=?", new Object[]{batch, batch, batch, batch});
            // A batch still pending is reopened with an empty end time.
            db.execSQL("UPDATE import_batch SET ended_at='' WHERE id=? AND status='进行中'", new Object[]{batch});
            // A batch already marked -1 keeps no undo rows, including the ones just written.
            if (prior < 0) db.execSQL("DELETE FROM import_undo WHERE batch_id=?", new Object[]{batch});
        } else if (seq == 0) db.execSQL("UPDATE import_batch SET undo_eligible=0 WHERE id=?", new Object[]{batch});
        return batch;
    }

    /**
     * Hashes everything tied to a work, one line per row with its table as prefix: its works row,
     * its rows in the work-scoped tables, the lists holding it, its category row, the works rows
     * of related works, and its movie tickets. Lines follow snapshot order. Work ids of 0 or less
     * give ''.
     */
    private static String scopeHash(Snapshot s, long work) {
        if (work <= 0) return ""; StringBuilder out = new StringBuilder(); java.util.Set<Long> lists = new HashSet<>(); long cat = 0; java.util.Set<Long> related = new HashSet<>();
        for (String table : new String[]{"works","sessions","events","quotes","list_works","relations","txt_books","txt_chapters","txt_checkpoints"}) for (JSONObject row : s.tables.get(table).values()) {
            boolean owned = table.equals("works") ? row.optLong("id") == work : table.equals("relations") ? row.optLong("a") == work || row.optLong("b") == work : row.optLong("work_id") == work;
            // The list ids, category and related ids collected here let the later loops add those
            // shared rows.
            if (owned) { out.append(table).append(':').append(row.toString()).append('\n'); if (table.equals("list_works")) lists.add(row.optLong("list_id")); if (table.equals("works")) cat = row.optLong("category_id"); if (table.equals("relations")) related.add(row.optLong(row.optLong("a") == work ? "b" : "a")); }
        }
        for (JSONObject row : s.tables.get("lists").values()) if (lists.contains(row.optLong("id"))) out.append("lists:").append(row.toString()).append('\n');
        // cat stays 0 when the work has no category_id, and then no category row is added.
        for (JSONObject row : s.tables.get("work_categories").values()) if (row.optLong("id") == cat && cat > 0) out.append("work_categories:").append(row.toString()).append('\n');
        for (JSONObject row : s.tables.get("works").values()) if (related.contains(row.optLong("id"))) out.append("related_work:").append(row.toString()).append('\n');
        for (JSONObject row : s.tables.get("movie_tickets").values()) if (row.optLong("work_id") == work) out.append("movie_tickets:").append(row.toString()).append('\n');
        return hash(out.toString());
    }

    static boolean canUndo(SQLiteDatabase db, long batch) {
        // Only the newest batch, still eligible and completed, can be undone, and only
        // while the rows it touched are unchanged.
        try (Cursor c = db.rawQuery("SELECT undo_eligible,status FROM import_batch WHERE id=? AND id=(SELECT MAX(id) FROM import_batch)", new String[]{String.valueOf(batch)})) { if (!c.moveToFirst() || c.getInt(0) != 1) return false; if (!"已完成".equals(c.getString(1))) return false; }
        Snapshot now = capture(db);
        // Each item's stored scope hash must equal a fresh one. Items that never finished have
        // work 0 and scope '', so they always match.
        try (Cursor c = db.rawQuery("SELECT work_id,scope_hash FROM import_item WHERE batch_id=?", new String[]{String.valueOf(batch)})) { while (c.moveToNext()) if (!c.getString(1).equals(scopeHash(now, c.getLong(0)))) return false; }
        try (Cursor u = db.rawQuery("SELECT table_name,row_key,action,after_hash FROM import_undo WHERE batch_id=?", new String[]{String.valueOf(batch)})) {
            // A logged delete must still be absent, while a logged insert or update must still
            // exist with the same hash it had right after the import.
            while (u.moveToNext()) { JSONObject row = now.tables.get(u.getString(0)).get(u.getString(1)); if (u.getString(2).equals("delete")) { if (row != null) return false; } else if (row == null || !u.getString(3).equals(hash(row.toString()))) return false; }
        }
        return true;
    }

    /**
     * Any canUndo failure, including the batch no longer being newest or complete, sets
     * undo_eligible to 0 and drops the batch's undo rows in one transaction.
     */
    static void invalidateIfChanged(SQLiteDatabase db, long batch) { if (canUndo(db, batch)) return; db.beginTransaction(); try { db.execSQL("UPDATE import_batch SET undo_eligible=0 WHERE id=?", new Object[]{batch}); db.execSQL("DELETE FROM import_undo WHERE batch_id=?", new Object[]{batch}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }

    private static void restore(SQLiteDatabase db, String table, String key, JSONObject row, boolean delete) throws Exception {
        int t = java.util.Arrays.asList(TABLES).indexOf(table); if (t < 0) throw new IllegalStateException("未知导入表：" + table);
        StringBuilder where = new StringBuilder(); String[] args = new String[KEYS[t].length]; String[] parts = key.split("\u001f", -1);
        for (int i = 0; i < args.length; i++) { if (i > 0) where.append(" AND "); where.append(KEYS[t][i]).append("=?"); args[i] = parts[i]; }
        if (delete) { db.delete(table, where.toString(), args); return; }
        ContentValues values = new ContentValues(); java.util.Iterator<String> it = row.keys();
        // Mirrors the type mapping of capture; any other value is written as text.
        while (it.hasNext()) { String k = it.next(); Object value = row.get(k); if (value == JSONObject.NULL) values.putNull(k); else if (value instanceof Integer) values.put(k, (Integer) value); else if (value instanceof Long) values.put(k, (Long) value); else if (value instanceof Double) values.put(k, (Double) value); else values.put(k, value.toString()); }
        if (db.update(table, values, where.toString(), args) == 0) db.insertOrThrow(table, null, values);
    }

    /**
     * Undoes a batch inside one transaction, so a canUndo failure or any exception commits
     * nothing. Returns the current cover values of touched works that are non-empty and differ
     * from their value before the import.
     */
    static java.util.List<String> undo(SQLiteDatabase db, long batch) throws Exception {
        db.beginTransaction(); try {
            if (!canUndo(db, batch)) throw new IllegalStateException("导入后关联记录发生变化，无法整批撤销");
            java.util.List<String> covers = new java.util.ArrayList<>();
            // sync_entities uuids present before any row is touched, used below to find entries
            // added while undoing.
            java.util.Set<String> beforeSync = new java.util.HashSet<>(); try (Cursor s = db.rawQuery("SELECT entity_uuid FROM sync_entities", null)) { while (s.moveToNext()) beforeSync.add(s.getString(0)); }
            // Undo rows, newest change first.
            java.util.List<String[]> rows = new java.util.ArrayList<>(); try (Cursor u = db.rawQuery("SELECT table_name,row_key,action,before_json FROM import_undo WHERE batch_id=? ORDER BY seq DESC", new String[]{String.valueOf(batch)})) { while (u.moveToNext()) rows.add(new String[]{u.getString(0), u.getString(1), u.getString(2), u.getString(3)}); }
            for (String[] row : rows) {
                // Collect current covers of touched works that differ from their pre-import value.
                if (!row[0].equals("works") || row[2].equals("delete")) continue;
                try (Cursor c = db.rawQuery("SELECT cover FROM works WHERE id=?", new String[]{row[1].split("\u001f", -1)[0]})) {
                    if (c.moveToFirst()) { String now = c.getString(0); String old = row[3].isEmpty() ? "" : new JSONObject(row[3]).optString("cover"); if (!now.isEmpty() && !now.equals(old)) covers.add(now); }
                }
            }
            // Inserted rows are removed in three passes: other tables first, then works and lists,
            // and sync_entities last.
            for (String[] row : rows) if (row[2].equals("insert") && !row[0].equals("works") && !row[0].equals("lists") && !row[0].equals("sync_entities")) restore(db, row[0], row[1], null, true);
            for (String[] row : rows) if (row[2].equals("insert") && (row[0].equals("works") || row[0].equals("lists"))) restore(db, row[0], row[1], null, true);
            // Updated and deleted rows get their before image back, table by table in TABLES
            // order, so works rows are rewritten before rows of the tables listed after them.
            for (int t = 0; t < TABLES.length; t++) for (String[] row : rows) if (!TABLES[t].equals("sync_entities") && row[0].equals(TABLES[t]) && !row[2].equals("insert")) restore(db, row[0], row[1], new JSONObject(row[3]), false);
            // Any sync_entities entry that did not exist before the deletes and restores above is
            // removed. The batch's own sync_entities changes are then reversed.
            try (Cursor s = db.rawQuery("SELECT entity_uuid FROM sync_entities", null)) { java.util.List<String> remove = new java.util.ArrayList<>(); while (s.moveToNext()) if (!beforeSync.contains(s.getString(0))) remove.add(s.getString(0)); for (String uuid : remove) db.delete("sync_entities", "entity_uuid=?", new String[]{uuid}); }
            for (String[] row : rows) if (row[0].equals("sync_entities") && row[2].equals("insert")) restore(db, row[0], row[1], null, true);
            for (String[] row : rows) if (row[0].equals("sync_entities") && !row[2].equals("insert")) restore(db, row[0], row[1], new JSONObject(row[3]), false);
            // Marking batch and items '已撤销' makes previouslyImported ignore them, and the used
            // undo rows are dropped.
            db.execSQL("UPDATE import_batch SET status='已撤销',undo_eligible=0 WHERE id=?", new Object[]{batch}); db.execSQL("UPDATE import_item SET status='已撤销' WHERE batch_id=?", new Object[]{batch}); db.execSQL("DELETE FROM import_undo WHERE batch_id=?", new Object[]{batch});
            db.setTransactionSuccessful(); return covers;
        } finally { db.endTransaction(); }
    }
}
