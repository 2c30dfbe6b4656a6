/*
 * Builds the 备份与恢复 settings page and carries out its exports, restores and WebDAV transfers. Each
 * action either asks the system for a document or uses the bound WebDAV folder, does the file work
 * in activity.background, and reports through a toast or a confirm dialog. The JSON and legacy
 * restores show a preview first, then run the real restore through swap(), which makes the
 * returned Store the activity's store. Document actions pass personal() and the backup.local gate
 * first. The WebDAV rows appear only once a folder is bound, and the folder, user name, password
 * and reminder state all live in the "MainActivity" preferences.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Settings → 备份与恢复: the JSON backup to a file the user picks and its restore, the TXT books
 * zip, the readable export, old single-user records, and the WebDAV page behind data.webdav. The
 * WebDAV credentials and the reminder are kept in the account's "MainActivity" preferences.
 */
final class BackupPage {
    /** Reminder intervals in days, 0 for off, and their labels. */
    private static final int[] INTERVALS = {0, 1, 3, 7, 10};
    /**
     * Index-aligned with INTERVALS, so a chooser index maps straight to a number of days.
     */
    private static final String[] INTERVAL_LABELS = {"关闭", "每天", "每 3 天", "每 7 天", "每 10 天"};
    private final MainActivity activity;

    BackupPage(MainActivity activity) {
        this.activity = activity;
    }

    /** Writes a picked document and returns the message to show. */
    private interface Export {
        String write(OutputStream out) throws Exception;
    }

    /** Opens the backup anew for each read: once for the preview, once for the restore. */
    private interface Source {
        InputStream open() throws Exception;
    }

    void open() {
        LinearLayout page = activity.page("备份与恢复");
        row(activity, page, "导出 JSON 备份", "作品、足迹、摘抄、封面和阅读设置", () -> create(
                "application/json", WebDavBackup.FILE_NAME, out -> {
                    Backup.exportTo(activity, activity.store, out);
                    backedUp();
                    return "备份已保存";
                }));
        // restore receives a Source that opens the picked uri again on each call.
        row(activity, page, "从 JSON 备份恢复", "恢复会替换当前全部记录", () -> pick(uri ->
                restore(() -> activity.getContentResolver().openInputStream(uri))));
        row(activity, page, "导出 TXT 书籍", "本地书籍的原文和图片", () -> create(
                "application/zip", WebDavBackup.TXT_FILE_NAME, out -> {
                    TxtBackup.exportTo(activity, activity.store, out);
                    return "TXT 书籍已导出";
                }));
        row(activity, page, "恢复 TXT 书籍", "请先恢复对应的记录备份", () -> pick(uri ->
                activity.background(() -> {
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        return "已恢复 " + TxtBackup.importFrom(activity, activity.store, in) + " 本 TXT 书籍";
                    }
                }, activity::toast)));
        row(activity, page, "导出可读文本", "供直接阅读，不能用于恢复", () -> create(
                "text/plain", "阅记记录.txt", out -> {
                    ReadableExport.exportTo(activity.store, out);
                    return "可读文本已导出";
                }));
        // The migration row is added only when LegacyRecords reports old records, and only when
        // the page is built.
        if (LegacyRecords.available(activity))
            row(activity, page, "迁移旧版记录", "把旧版本的本机记录移入当前账号", this::legacy);
        row(activity, page, "WebDAV 备份", "上传到自己的网盘，或从网盘恢复", () -> {
            // webDav() also requires personal scope, after the gate.
            if (Membership.gate(activity, "data.webdav")) webDav();
        });
        activity.push(scroll(page));
    }

    /** The WebDAV page, past its gate. */
    void webDav() {
        if (!personal()) return;
        LinearLayout page = activity.page("WebDAV 备份");
        fillWebDav(page);
        activity.push(scroll(page));
    }

    /** The WebDAV bind dialog's submit (webDavCredentialsAction). */
    void bind(EditText urlInput, EditText userInput, EditText passwordInput, String origin,
              JSONObject result, Dialog[] editor, Runnable finish) {
        // The fields are read on the calling thread before the task starts, so the worker never
        // touches the views.
        String url = urlInput.getText().toString();
        String user = userInput.getText().toString();
        String password = passwordInput.getText().toString();
        activity.background(() -> {
            WebDavBackup.Credentials credentials = new WebDavBackup.Credentials(
                    AccountState.activeUser(activity), url, user, password);
            // verify is called in the background task, and nothing reaches the preferences until
            // the callback runs after the task returns.
            WebDavBackup.verify(credentials.folder, credentials.user, credentials.password, true);
            // result is the object the finish callback reads; bindDialog's callback shows result's
            // folder in its toast.
            result.put("origin", origin).put("folder", credentials.folder)
                    .put("user", credentials.user).put("binding_id", credentials.bindingId);
            return credentials;
        }, credentials -> {
            // The preferences are the account's; another account signed in meanwhile keeps its own.
            if (!credentials.owner.equals(AccountState.activeUser(activity))) return;
            // The stored folder is credentials.folder, derived from the typed address, not the raw
            // text.
            prefs().edit().putString("webdav_folder", credentials.folder)
                    .putString("webdav_user", credentials.user)
                    .putString("webdav_password", credentials.password).apply();
            editor[0].dismiss();
            finish.run();
        });
    }

    /** Offers the WebDAV upload once the reminder is due, at most once a day. */
    void remind() {
        // Returns early when no folder is bound, when data.webdav is not allowed, or when
        // BackupReminder.due says no.
        SharedPreferences prefs = prefs();
        String today = MainActivity.today();
        String last = prefs.getString("backup_last_day", "");
        if (prefs.getString("webdav_folder", "").isEmpty() || !FeatureGate.allowed(activity, "data.webdav")
                || !BackupReminder.due(today, last, prefs.getString("backup_prompt_day", ""),
                prefs.getInt("backup_reminder_days", 0))) return;
        // Today is recorded as the prompt day before the dialog appears, so declining still uses
        // up today's prompt.
        prefs.edit().putString("backup_prompt_day", today).apply();
        // Counts whole days from the last backup to today; a backup three days before today gives
        // 3.
        long days = ChronoUnit.DAYS.between(LocalDate.parse(last), LocalDate.parse(today));
        activity.confirm("备份提醒", "距上次备份已有 " + days + " 天，现在上传到 WebDAV？",
                () -> upload(WebDavBackup.FILE_NAME));
    }

    private void fillWebDav(LinearLayout page) {
        // Keeps the page's first child and removes everything after it, so a redraw does not
        // duplicate rows.
        page.removeViews(1, page.getChildCount() - 1);
        SharedPreferences prefs = prefs();
        String folder = prefs.getString("webdav_folder", "");
        page.addView(activity.text(folder.isEmpty() ? "尚未绑定 WebDAV"
                : prefs.getString("webdav_user", "") + " · " + folder, 13, activity.ui.muted, false));
        row(activity, page, folder.isEmpty() ? "绑定 WebDAV" : "更换 WebDAV", "坚果云等支持 WebDAV 的网盘",
                () -> bindDialog(page));
        // Without a bound folder, only the bind row is shown.
        if (folder.isEmpty()) return;
        row(activity, page, "上传备份", WebDavBackup.FILE_NAME, () -> upload(WebDavBackup.FILE_NAME));
        row(activity, page, "从 WebDAV 恢复", "恢复会替换当前全部记录", this::restoreWebDav);
        row(activity, page, "上传 TXT 书籍", WebDavBackup.TXT_FILE_NAME, () -> upload(WebDavBackup.TXT_FILE_NAME));
        row(activity, page, "从 WebDAV 恢复 TXT 书籍", "请先恢复对应的记录备份", this::restoreWebDavTxt);
        int interval = 0;
        // Finds the index of the stored interval; a value not in INTERVALS stops at the last
        // index, so 5 days shows "每 10 天".
        while (interval < INTERVALS.length - 1 && INTERVALS[interval] != prefs.getInt("backup_reminder_days", 0))
            interval++;
        // A final copy of the index for the lambda.
        int checked = interval;
        row(activity, page, "备份提醒：" + INTERVAL_LABELS[checked], "到期后打开阅记时提醒上传",
                () -> activity.choose("备份提醒", INTERVAL_LABELS, checked, which -> {
                    SharedPreferences.Editor editor = prefs.edit().putInt("backup_reminder_days", INTERVALS[which]);
                    // Without a backup yet, the interval counts from today.
                    if (prefs.getString("backup_last_day", "").isEmpty())
                        editor.putString("backup_last_day", MainActivity.today());
                    editor.apply();
                    // Redraws the rows so the reminder label shows the new choice.
                    fillWebDav(page);
                }));
    }

    private void bindDialog(LinearLayout page) {
        SharedPreferences prefs = prefs();
        LinearLayout form = activity.vertical();
        form.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        TextView title = activity.text("绑定 WebDAV", 18, activity.ui.text, true);
        title.setPadding(0, 0, 0, activity.dp(12));
        form.addView(title);
        EditText url = activity.field(form, "文件夹地址",
                prefs.getString("webdav_folder", "https://dav.jianguoyun.com/dav/"));
        EditText user = activity.field(form, "用户名", prefs.getString("webdav_user", ""));
        // The password field starts empty instead of showing the stored one, and is masked.
        EditText password = activity.field(form, "应用密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        JSONObject result = new JSONObject();
        Dialog[] editor = new Dialog[1];
        // The button carries the fields, the "backup" origin, result and editor; on success,
        // finish shows the folder recorded in result and redraws the WebDAV rows.
        form.addView(activity.button("验证并保存", new WebDavCredentialsRunnable(activity, url, user,
                password, "backup", result, editor, () -> {
                    activity.toast("已绑定 " + result.optString("folder"));
                    fillWebDav(page);
                })));
        // editor[0] is set once the sheet exists; bind dismisses it after a successful check.
        editor[0] = activity.sheet(form);
    }

    private void upload(String name) {
        // The credentials are read on the calling thread before the task starts.
        String[] account = account();
        activity.background(() -> {
            // The export is written to a temporary file in the cache, uploaded, and deleted in
            // finally, even when the upload throws.
            File file = File.createTempFile("webdav-backup-", null, activity.getCacheDir());
            try {
                try (OutputStream out = new FileOutputStream(file)) {
                    if (name.equals(WebDavBackup.FILE_NAME)) Backup.exportTo(activity, activity.store, out);
                    else TxtBackup.exportTo(activity, activity.store, out);
                }
                WebDavBackup.upload(account[0], account[1], account[2], file, name);
            } finally {
                file.delete();
            }
            // Only the JSON backup moves the last-backup day, and only after the upload returns.
            if (name.equals(WebDavBackup.FILE_NAME)) backedUp();
            return "已上传 " + name;
        }, activity::toast);
    }

    private void restoreWebDav() {
        String[] account = account();
        // Downloaded anew on each open, for the preview and for the restore; the copy goes once opened.
        restore(() -> {
            File file = WebDavBackup.download(account[0], account[1], account[2], activity.getCacheDir());
            try {
                return new FileInputStream(file);
            } finally {
                file.delete();
            }
        });
    }

    private void restoreWebDavTxt() {
        String[] account = account();
        // A one-element array so both tasks can set the file; the archive is downloaded twice,
        // once to count its books and again to import them, and each copy is deleted in finally.
        File[] file = new File[1];
        activity.background(() -> {
            file[0] = WebDavBackup.download(account[0], account[1], account[2], activity.getCacheDir(),
                    WebDavBackup.TXT_FILE_NAME);
            try {
                return WebDavBackup.previewTxt(file[0]);
            } finally {
                file[0].delete();
            }
        }, books -> activity.confirm("恢复 TXT 书籍", "备份含 " + books + " 本 TXT 书籍，确定恢复？",
                () -> activity.background(() -> {
                    file[0] = WebDavBackup.download(account[0], account[1], account[2], activity.getCacheDir(),
                            WebDavBackup.TXT_FILE_NAME);
                    try (InputStream in = new FileInputStream(file[0])) {
                        return "已恢复 " + TxtBackup.importFrom(activity, activity.store, in) + " 本 TXT 书籍";
                    } finally {
                        file[0].delete();
                    }
                }, activity::toast)));
    }

    /** Shows what the backup holds; on confirmation restores it and takes the store it gives. */
    private void restore(Source source) {
        // The preview reads the source once and closes it; on confirmation the source is opened a
        // second time for ProfileRestore.
        activity.background(() -> {
            try (InputStream in = source.open()) {
                return Backup.preview(in);
            }
        }, summary -> activity.confirm("恢复备份", "备份含 " + summary + "。恢复会替换当前全部记录，确定继续？",
                () -> swap(() -> {
                    try (InputStream in = source.open()) {
                        return ProfileRestore.restore(activity, activity.store, in);
                    }
                })));
    }

    private void legacy() {
        if (!personal()) return;
        // Preview and migration both run in the background; the migration goes through swap(), so
        // its returned store replaces the current one.
        activity.background(() -> LegacyRecords.preview(activity), summary -> activity.confirm("迁移旧版记录",
                "旧版记录：" + summary, () -> swap(() -> LegacyRecords.restore(activity, activity.store))));
    }

    /**
     * Runs a restore on the worker. ProfileRestore closes the old store once it swaps the
     * records, so the one it returns becomes the activity's; a refused restore keeps the old one.
     */
    private void swap(Callable<Store> restore) {
        // activity.store is replaced only in the success callback, then the views are refreshed
        // and a toast is shown.
        activity.background(restore, restored -> {
            activity.store = restored;
            activity.refresh();
            activity.toast("记录已恢复");
        });
    }

    /** Asks for a new document named name, then writes it on the worker. */
    private void create(String type, String name, Export export) {
        // Nothing is asked for in guest preview or when the backup.local gate refuses.
        if (!personal() || !Membership.gate(activity, "backup.local")) return;
        // onResult registers the handler and returns the request code used below; a cancelled
        // picker or a result without a uri does nothing.
        int request = activity.onResult((code, data) -> {
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
            activity.background(() -> {
                // Mode "wt" truncates an existing document, so a shorter export leaves no tail of
                // the old one; the string that export returns becomes the toast.
                try (OutputStream out = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
                    return export.write(out);
                }
            }, activity::toast);
        });
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, name), request);
    }

    /** Asks for a document to read. */
    private void pick(Consumer<Uri> picked) {
        // The document picker opens only in personal scope and when the backup.local gate allows
        // it.
        if (personal() && Membership.gate(activity, "backup.local")) activity.openDocument(picked);
    }

    /** False for the guest preview, with the store's reason shown. */
    private boolean personal() {
        try {
            // requirePersonalScope signals refusal with IllegalStateException, whose message
            // becomes the toast.
            activity.store.requirePersonalScope();
            return true;
        } catch (IllegalStateException refused) {
            activity.toast(refused.getMessage());
            return false;
        }
    }

    private void backedUp() {
        // Stores today's date string, which remind() passes to BackupReminder.due and the interval
        // chooser checks for emptiness.
        prefs().edit().putString("backup_last_day", MainActivity.today()).apply();
    }

    /** Folder, user and password as bound. */
    private String[] account() {
        SharedPreferences prefs = prefs();
        // The order folder, user, password matches indices 0, 1 and 2 as passed to WebDavBackup.
        return new String[]{prefs.getString("webdav_folder", ""), prefs.getString("webdav_user", ""),
                prefs.getString("webdav_password", "")};
    }

    private SharedPreferences prefs() {
        return AppStorage.preferences(activity, "MainActivity");
    }

    /** A tappable row: title over a muted note. Returns the title. */
    static TextView row(MainActivity activity, LinearLayout page, String title, String note, Runnable action) {
        // The whole row takes the tap, and the title uses size 16 over a size 13 muted note; the
        // returned label lets a caller change the title later.
        LinearLayout row = activity.vertical();
        row.setPadding(0, activity.dp(10), 0, activity.dp(10));
        TextView label = activity.text(title, 16, activity.ui.text, false);
        row.addView(label);
        row.addView(activity.text(note, 13, activity.ui.muted, false));
        row.setOnClickListener(view -> action.run());
        page.addView(row);
        return label;
    }

    static View scroll(View page) {
        // ScrollView takes a single child, and page must have no parent yet, because addView
        // throws for a view that already has one.
        ScrollView scroll = new ScrollView(page.getContext());
        scroll.addView(page);
        return scroll;
    }
}
