/*
 * Restores a backup in strict order. The backup is imported into a fresh staging directory through
 * a context wrapper. A sync'd pending marker is written, the current store is closed, and the live
 * records are renamed aside before the staged records are renamed into place. A new store is
 * opened and must pass an integrity check. Reader settings are then copied and the marker is
 * removed. Staging files and suffixed preferences are cleared on every exit.
 */
package com.elteren.yueji;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class ProfileRestore {
	private ProfileRestore(){}

	/**
	 * Imports the backup into a staging area, swaps it in as the active records,
	 * checks the result and returns a store opened on it.
	 */
	static Store restore(Context context, Store current, InputStream stream) throws Exception {
		GuestMode.requirePersonal(context);
		// One random token names both the staging directory and the preference suffix, and it is
		// the content of the pending marker, so each attempt stays separate.
		String token = UUID.randomUUID().toString();
		File stage = new File(context.getFilesDir(), ".restore-" + token);
		if (!stage.mkdirs()) throw new Exception("无法创建恢复暂存目录");
		String suffix = ".restore-" + token;
		// Code that asks the wrapper for its files directory or preferences gets the staging
		// directory and suffixed preference names, so the import never writes live files.
		Context staged = new ContextWrapper(context) {
			@Override public File getFilesDir() { return stage; }
			@Override public SharedPreferences getSharedPreferences(String name, int mode) {
				return context.getSharedPreferences(name + suffix, mode);
			}
		};
		File dir = AppStorage.accountRoot(context);
		File live = AppStorage.records(context);
		File previous = new File(dir, "records.restore-previous");
		File pending = new File(dir, "restore.pending");
		boolean closed = false;
		try {
			AppStorage.prepare(staged);
			// try-with-resources closes the validation store before the staged records file is
			// renamed.
			try (Store validation = new Store(staged)) {
				Backup.importFrom(staged, validation, stream);
			}
			// Live records are renamed to this path later, so a leftover copy aborts the restore
			// before anything live changes.
			if (previous.exists()) throw new Exception("存在未清理的旧恢复副本");
			AppStorage.backupReaderPreferences(context);
			// The marker is written and synced to disk before the current store closes, so it
			// exists through both renames.
			try (FileOutputStream out = new FileOutputStream(pending)) {
				out.write(token.getBytes(StandardCharsets.UTF_8));
				out.getFD().sync();
			}
			current.close();
			// closed tells the catch block whether live files may already have moved.
			closed = true;
			if (!live.renameTo(previous)) throw new Exception("无法暂存现有记录");
			if (!AppStorage.records(staged).renameTo(live)) throw new Exception("无法替换记录");
			Store committed = new Store(context);
			try {
				// The first result row must read ok; an empty result also counts as failure.
				try (Cursor c = committed.getReadableDatabase().rawQuery("PRAGMA integrity_check", null)) {
					if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0)))
						throw new Exception("恢复后的数据库校验失败");
				}
				copyReaderSettings(context, staged);
				// The marker is deleted only after the check and the settings copy succeed.
				if (!pending.delete()) throw new Exception("无法完成恢复标记");
				AppStorage.prepare(context);
			} catch (Exception e) {
				// On failure the new store is closed, so no open store escapes; the caller's store
				// was already closed.
				committed.close();
				throw e;
			}
			return committed;
		} catch (Exception first) {
			// Once the live store was closed, a remaining pending marker is
			// handed back to storage preparation.
			if (closed && pending.exists()) AppStorage.prepare(context);
			throw first;
		} finally {
			// Staging cleanup failures are ignored.
			try { AppStorage.removeTree(stage); } catch (Exception ignored) {}
			// Suffixed reader preferences are cleared whether the restore succeeds or fails.
			context.getSharedPreferences(AppStorage.prefName(context, "TxtReaderActivity") + suffix, Context.MODE_PRIVATE)
				.edit().clear().apply();
		}
	}

	/**
	 * Copies every boolean, int, long, float and string value. A reader_font path under the staged
	 * records root is rebased onto the live records root, for example stagedRoot/fonts/a.ttf
	 * becomes liveRoot/fonts/a.ttf. An empty source leaves the target untouched.
	 */
	private static void copyReaderSettings(Context target, Context source) throws Exception {
		SharedPreferences from = AppStorage.preferences(source, "TxtReaderActivity");
		if (from.getAll().isEmpty()) return;
		// Clearing first leaves the target with exactly the copied keys.
		SharedPreferences.Editor out = AppStorage.preferences(target, "TxtReaderActivity").edit().clear();
		String oldRoot = AppStorage.records(source).getAbsolutePath();
		String newRoot = AppStorage.records(target).getAbsolutePath();
		for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) out.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) out.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) out.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Float) out.putFloat(entry.getKey(), (Float) value);
			else if (value instanceof String) {
				String text = (String) value;
				if (entry.getKey().equals("reader_font") && text.startsWith(oldRoot + File.separator))
					text = newRoot + text.substring(oldRoot.length());
				out.putString(entry.getKey(), text);
			}
		}
		// commit writes synchronously, so a failed save surfaces before the pending marker is
		// deleted.
		if (!out.commit()) throw new Exception("无法保存阅读设置");
	}
}
