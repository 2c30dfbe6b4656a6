/*
 * Maps app data to locations owned by the signed-in account or, in guest mode, to a guest area.
 * Preference files get a user or guest suffix, and records, books and covers live under
 * files/accounts/<user> or files/guest. prepare must run before the folders are used; it finishes
 * a pending restore rollback, clears leftover backups and creates the folders. The
 * reader-preference copy, a restore.pending marker and a records.restore-previous folder under the
 * account root form the rollback state that prepare acts on. databaseContext sends SQLite files
 * into the records folder.
 */
package com.elteren.yueji;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.elteren.yueji.account.AccountState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

final class AppStorage {
    private AppStorage() {}

    /**
     * Throws when no user is signed in, so every account-scoped path fails fast.
     */
    static File accountRoot(Context context) {
        String user = AccountState.activeUser(context);
        if (user.isEmpty()) throw new IllegalStateException("请先登录阅记账号");
        return new File(new File(context.getFilesDir(), "accounts"), user);
    }

    /**
     * Guest mode takes precedence over a signed-in user; base MainActivity becomes
     * MainActivity_guest, or MainActivity_ followed by the user id.
     */
    static String prefName(Context context, String base) {
        if (GuestMode.active(context)) return base + "_guest";
        return base + "_" + AccountState.activeUser(context);
    }

    static SharedPreferences preferences(Context context, String base) {
        return context.getSharedPreferences(prefName(context, base), Context.MODE_PRIVATE);
    }

    /**
     * Guests get files/guest/records; otherwise the path goes through the account root, which
     * throws without a user.
     */
    static File records(Context context) {
        return new File(GuestMode.active(context)
                ? new File(context.getFilesDir(), "guest") : accountRoot(context), "records");
    }

    /**
     * Books exist only for accounts; guest mode throws.
     */
    static File books(Context context) {
        if (GuestMode.active(context)) throw new IllegalStateException("游客预览不包含 TXT 阅读器");
        return new File(accountRoot(context), "txt");
    }

    static File covers(Context context) {
        return new File(records(context), "covers");
    }

    /**
     * A separate preferences file that holds the reader settings from before a restore, named
     * after the reader's own file plus .restore-previous.
     */
    private static SharedPreferences readerRestoreCopy(Context context) {
        return context.getSharedPreferences(prefName(context, "TxtReaderActivity")
                + ".restore-previous", Context.MODE_PRIVATE);
    }

    private static void copyPreferences(SharedPreferences from,
                                        SharedPreferences to) throws IOException {
        // Clearing first makes the destination an exact copy that drops keys the source lacks;
        // only the six value types SharedPreferences can store are copied.
        SharedPreferences.Editor editor = to.edit().clear();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        }
        // commit writes synchronously and reports failure, which becomes an IOException here.
        if (!editor.commit()) throw new IOException("无法保存阅读设置");
    }

    static void backupReaderPreferences(Context context) throws IOException {
        copyPreferences(preferences(context, "TxtReaderActivity"), readerRestoreCopy(context));
    }

    private static void discardReaderRestoreCopy(Context context) {
        readerRestoreCopy(context).edit().clear().apply();
    }

    /**
     * Guests only need the covers folder, and mkdirs also creates the records and guest folders
     * above it.
     */
    static void prepare(Context context) throws IOException {
        if (GuestMode.active(context)) {
            File covers = covers(context);
            if (!covers.exists() && !covers.mkdirs()) throw new IOException("无法创建示例目录");
            return;
        }
        File root = accountRoot(context);
        File marker = new File(root, "restore.pending");
        File previousRecords = new File(root, "records.restore-previous");
        // A leftover marker means a restore did not complete, so reader settings are rolled back
        // from the copy and the previous records folder replaces the current one. The marker is
        // deleted last, so a crash partway through repeats the rollback on the next prepare.
        if (marker.exists()) {
            copyPreferences(readerRestoreCopy(context),
                    preferences(context, "TxtReaderActivity"));
            if (previousRecords.exists()) {
                removeTree(records(context));
                if (!previousRecords.renameTo(records(context)))
                    throw new IOException("无法恢复原有记录");
            }
            if (!marker.delete()) throw new IOException("无法清理恢复标记");
        }
        // Reached with or without a rollback, so the settings copy and the old records are
        // discarded either way; a failed delete of the old records is ignored and tried again on
        // the next prepare.
        discardReaderRestoreCopy(context);
        if (previousRecords.exists()) {
            try { removeTree(previousRecords); } catch (IOException ignored) {}
        }

        File records = records(context);
        // Only non-guest code reaches this, so books does not throw.
        File books = books(context);
        File covers = covers(context);
        if ((!records.exists() && !records.mkdirs())
                || (!books.exists() && !books.mkdirs())
                || (!covers.exists() && !covers.mkdirs())) {
            throw new IOException("无法创建应用数据目录");
        }
    }

    /**
     * Deletes depth-first; listFiles returns null for plain files, which are then deleted
     * directly. The first failed delete throws and leaves the remaining entries in place.
     */
    static void removeTree(File target) throws IOException {
        if (!target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) removeTree(child);
        if (!target.delete()) throw new IOException("无法清理临时文件：" + target.getName());
    }

    /**
     * Writes to a .tmp sibling, forces it to disk with sync, then renames it, so the destination
     * is never half-written; a failed rename deletes the temporary file.
     */
    private static void copy(File source, File destination) throws IOException {
        File temporary = new File(destination.getPath() + ".tmp");
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; )
                output.write(buffer, 0, read);
            output.getFD().sync();
        }
        if (!temporary.renameTo(destination)) {
            temporary.delete();
            throw new IOException("无法迁移 " + source.getName());
        }
    }

    /**
     * The records folder is resolved once here, so the wrapper keeps pointing at the account that
     * was active when it was built.
     */
    static Context databaseContext(Context base) {
        File records = records(base);
        return new ContextWrapper(base) {
            @Override public File getDatabasePath(String name) { return new File(records, name); }
            @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                                                  SQLiteDatabase.CursorFactory factory) {
                // The mode argument is ignored; the file opens through SQLiteDatabase directly at
                // the redirected path.
                return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
            }
            @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                    SQLiteDatabase.CursorFactory factory,
                    DatabaseErrorHandler errorHandler) {
                // CREATE_IF_NECESSARY keeps the create-on-open behavior, and the caller's error
                // handler is passed through.
                return SQLiteDatabase.openDatabase(getDatabasePath(name).getPath(), factory,
                        SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
            }
            @Override public boolean deleteDatabase(String name) {
                // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files.
                return SQLiteDatabase.deleteDatabase(getDatabasePath(name));
            }
        };
    }
}
