/*
 * Checks a release endpoint for a newer build of this app and offers it in a dialog. It downloads
 * the APK on a single background thread, checks its size, SHA-256, package name, version and
 * signer against the release record and the installed app, and installs it through a
 * PackageInstaller session that reports to InstallResultReceiver. After an update, automatic
 * checks show the installed version's changelog once, taken from the release JSON saved before
 * install or else from the latest or history endpoints. The "update_prompt" preferences hold
 * skipped_version, notes_seen_version and pending_release, and every dialog and toast is posted
 * back to the UI thread.
 */
package com.elteren.yueji.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elteren.yueji.account.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateManager {
    /**
     * A single thread means checks and downloads queue behind each other and never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Stays set while a check is in flight and is cleared from the check's finally block, so extra
     * requests are refused rather than queued.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * The cap is 300 MiB (314,572,800 bytes). It bounds both the declared apk_size and the bytes
     * actually read.
     */
    private static final long MAX_APK_BYTES = 300L * 1024 * 1024;
    /**
     * Fifteen minutes, that is 900,000 ms, between launch checks.
     */
    private static final long AUTO_CHECK_INTERVAL = 15 * 60 * 1000L;
    /**
     * Starting at minus the interval lets the first launch check through: with now at 0, 0 -
     * (-900000) is not below 900000. The field is static, so the throttle lasts only as long as
     * the process.
     */
    private static long lastAutoCheck = -AUTO_CHECK_INTERVAL;

    private UpdateManager() {}

    /**
     * The always-true supplier means the result is shown whenever the activity is still alive.
     */
    public static void check(Activity activity, boolean manual) {
        check(activity, manual, () -> true);
    }

    public static void checkOnLaunch(Activity activity, BooleanSupplier canStillShow) {
        // Launch checks run only for this exact package name; other builds check only when check
        // is called.
        if (!"example.appmaker.yueji".equals(activity.getPackageName())) return;
        long now = SystemClock.elapsedRealtime();
        // For example, a relaunch 600,000 ms after the last check is under 900,000 and returns
        // without a request.
        if (now - lastAutoCheck < AUTO_CHECK_INTERVAL) return;
        lastAutoCheck = now;
        check(activity, false, canStillShow);
    }

    /**
     * Work runs on the worker; the activity, manual flag and supplier decide whether anything is
     * shown and whether failures are reported.
     */
    private static void check(Activity activity, boolean manual, BooleanSupplier canStillShow) {
        // Builds whose package ends in ".alpha" never contact the server.
        if (activity.getPackageName().endsWith(".alpha")) {
            if (manual) toast(activity, "Alpha 测试版请通过 USB 更新");
            return;
        }
        // Only one check can be in flight at a time.
        if (!checking.compareAndSet(false, true)) {
            if (manual) toast(activity, "正在检查更新");
            return;
        }
        worker.execute(() -> {
            try {
                // A ".beta" package suffix selects the beta channel; anything else selects stable.
                String channel = activity.getPackageName().endsWith(".beta")
                        ? "beta" : "stable";
                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                int current = versionCode(installed);
                // Only automatic checks look for installed-version notes; manual checks go
                // straight to the version comparison.
                boolean needsInstalledNotes = !manual && needsInstalledNotes(activity, installed);
                // If this class downloaded the running APK, its release JSON is still in
                // pending_release, which saves the network requests below.
                JSONObject cached = cachedInstalledRelease(activity, current);
                if (needsInstalledNotes && cached != null) {
                    showInstalledNotes(activity, cached, current, canStillShow);
                    return;
                }
                JSONObject data = ApiClient.call(activity, "GET",
                        "/v1/releases/latest?channel=" + channel, null, false);
                // The release may be absent; a null latest is handled at the version comparison.
                JSONObject latest = data.optJSONObject("release");
                // The installed version's notes are searched first in the latest release and then
                // in history entries in order, stopping at the first match.
                if (needsInstalledNotes) {
                    JSONObject installedRelease = matchingInstalledRelease(activity, latest, current);
                    if (installedRelease == null) {
                        JSONObject history = ApiClient.call(activity, "GET",
                                "/v1/releases/history?channel=" + channel, null, false);
                        JSONArray releases = history.optJSONArray("releases");
                        if (releases != null) for (int i = 0; i < releases.length(); i++) {
                            installedRelease = matchingInstalledRelease(activity, releases.optJSONObject(i), current);
                            if (installedRelease != null) break;
                        }
                    }
                    // Showing notes ends this check, so no update prompt appears in the same run
                    // even if a newer release exists.
                    if (installedRelease != null) {
                        showInstalledNotes(activity, installedRelease, current, canStillShow);
                        return;
                    }
                }
                // getInt throws when version_code is missing, which lands in the catch below.
                if (latest == null || latest.getInt("version_code") <= current) {
                    if (manual) activity.runOnUiThread(() ->
                            toast(activity, "已是最新版本"));
                    return;
                }
                // The activity may have closed while the request ran, so its state and the
                // supplier are checked on the UI thread.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()
                            || !canStillShow.getAsBoolean()) return;
                    if (!manual) {
                        // Automatic prompts need the release's prompt_on_launch flag and skip a
                        // version the user chose to skip; manual checks ignore both.
                        if (!latest.optBoolean("prompt_on_launch")) return;
                        SharedPreferences prefs = activity.getSharedPreferences(
                                "update_prompt", Context.MODE_PRIVATE);
                        if (latest.optInt("version_code") == prefs.getInt("skipped_version", 0)) return;
                        showRelease(activity, latest, current);
                    } else showRelease(activity, latest, current);
                });
            } catch (Exception error) {
                // Failures of automatic checks are silent.
                if (manual) activity.runOnUiThread(() ->
                        toast(activity, "检查更新失败：" + error.getMessage()));
            } finally {
                // The reset is posted to the UI thread, so new checks are still refused until it
                // runs.
                activity.runOnUiThread(() -> checking.set(false));
            }
        });
    }

    /**
     * Returns true when the installed version's notes have not been marked seen. It returns false
     * for other package names and whenever notes_seen_version is at or above the installed code.
     */
    private static boolean needsInstalledNotes(Activity activity, PackageInfo installed) {
        if (!"example.appmaker.yueji".equals(activity.getPackageName())) return false;
        SharedPreferences prefs = activity.getSharedPreferences("update_prompt", Context.MODE_PRIVATE);
        int current = versionCode(installed);
        int seen = prefs.getInt("notes_seen_version", 0);
        if (seen >= current) return false;
        // 首次启用此功能时，无法判断陈旧安装文件属于哪个历史版本；
        // 未发生安装更新时记为已读，避免给所有现有用户补弹旧说明。
        if (seen == 0 && installed.lastUpdateTime <= installed.firstInstallTime) {
            prefs.edit().putInt("notes_seen_version", current).apply();
            return false;
        }
        // Reached when the seen version is below the installed one and either something was seen
        // before or the app has been updated since install.
        return true;
    }

    /**
     * Returns the release only when its version_code equals the installed code, its package_name
     * equals this app's package, and its changelog is not blank; otherwise, including for a null
     * release, it returns null.
     */
    private static JSONObject matchingInstalledRelease(Activity activity, JSONObject release,
            int versionCode) {
        return release != null && release.optInt("version_code") == versionCode
                && activity.getPackageName().equals(release.optString("package_name"))
                && !release.optString("changelog").trim().isEmpty() ? release : null;
    }

    /**
     * A missing or unparsable saved release is caught and treated as no cache.
     */
    private static JSONObject cachedInstalledRelease(Activity activity, int versionCode) {
        try {
            return matchingInstalledRelease(activity, new JSONObject(activity.getSharedPreferences(
                    "update_prompt", Context.MODE_PRIVATE).getString("pending_release", "")),
                    versionCode);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Runs on the UI thread so the dialog and the preference update happen together.
     */
    private static void showInstalledNotes(Activity activity, JSONObject release,
            int versionCode, BooleanSupplier canStillShow) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || !canStillShow.getAsBoolean()) return;
            SharedPreferences prefs = activity.getSharedPreferences("update_prompt", Context.MODE_PRIVATE);
            // Re-read here so a second queued check cannot show the same notes again.
            if (prefs.getInt("notes_seen_version", 0) >= versionCode) return;
            new android.app.AlertDialog.Builder(activity)
                    .setTitle("已更新至 v" + release.optString("version_name"))
                    .setMessage(release.optString("changelog").trim())
                    .setPositiveButton("知道了", null).show();
            // The version is marked seen as soon as the dialog opens, so the notes appear once
            // even if dismissed at once, and the saved release is dropped.
            prefs.edit().putInt("notes_seen_version", versionCode)
                    .remove("pending_release").apply();
        });
    }

    /**
     * A missing min_supported_code reads as 0 and adds no warning. With current 40 and a minimum
     * of 42, the offline-use warning is appended.
     */
    private static void showRelease(Activity activity, JSONObject release, int current) {
        String message = "v" + release.optString("version_name") + "\n\n"
                + release.optString("changelog");
        if (current < release.optInt("min_supported_code"))
            message += "\n\n当前版本需要更新才能继续使用在线服务；本地记录仍可离线使用。";
        // The skip button stores this version_code in skipped_version, which only automatic
        // prompts consult. The download button needs the install-unknown-apps permission first.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(message)
                .setNegativeButton("关闭", null)
                .setNeutralButton("不再提示本次更新", (d, w) -> activity
                        .getSharedPreferences("update_prompt", Context.MODE_PRIVATE)
                        .edit().putInt("skipped_version", release.optInt("version_code"))
                        .apply())
                .setPositiveButton("下载并安装", (d, w) -> {
                    // Without that permission, the button opens this package's settings screen and
                    // stops, so the user must tap download again after granting it.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        toast(activity, "请允许阅记安装更新后重试");
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        return;
                    }
                    download(activity, release);
                }).show();
    }

    /**
     * Shows a progress dialog, then on the worker streams the APK to a temporary file. Once the
     * size and hash match, it renames the file, verifies the package and installs it.
     */
    private static void download(Activity activity, JSONObject release) {
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setPadding(32, 20, 32, 20);
        // The flag is shared by the dialog buttons and the worker and is checked once per chunk
        // read, so a cancel takes effect at the next chunk.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("正在下载更新").setView(progress)
                .setNegativeButton("取消", (d, w) -> cancelled.set(true)).create();
        dialog.setOnCancelListener(d -> cancelled.set(true));
        dialog.show();
        worker.execute(() -> {
            // Fixed names in the cache directory mean each download replaces the last. The .tmp
            // name keeps a partial download apart from a finished APK.
            File temporary = new File(activity.getCacheDir(), "yueji-update.apk.tmp");
            File apk = new File(activity.getCacheDir(), "yueji-update.apk");
            try {
                String url = release.getString("apk_url");
                // Only https URLs are accepted, and the final URL is checked again after the
                // response because redirects may change it.
                if (!url.startsWith("https://")) throw new Exception("下载地址不是 HTTPS");
                long size = release.getLong("apk_size");
                // The declared size must be between 1 byte and MAX_APK_BYTES; the lower bound also
                // keeps the percent division below from dividing by zero.
                if (size < 1 || size > MAX_APK_BYTES) throw new Exception("更新文件大小无效");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    if (connection.getResponseCode() != 200
                            || !"https".equals(connection.getURL().getProtocol()))
                        throw new Exception("下载服务暂不可用");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long read = 0;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (cancelled.get()) throw new Exception("已取消下载");
                            read += count;
                            // The stream is stopped as soon as it passes the declared size, not
                            // after it ends.
                            if (read > size || read > MAX_APK_BYTES)
                                throw new Exception("下载文件大小不符");
                            digest.update(buffer, 0, count);
                            output.write(buffer, 0, count);
                            // For example, 33,554,432 bytes read of 134,217,728 gives 25. Each
                            // chunk posts one progress update.
                            int percent = (int) (read * 100 / size);
                            activity.runOnUiThread(() -> progress.setProgress(percent));
                        }
                    }
                    // Both the exact length and the hex digest must match; the sha256 comparison
                    // ignores case.
                    if (read != size || !hex(digest.digest())
                            .equalsIgnoreCase(release.getString("sha256")))
                        throw new Exception("下载文件校验失败");
                } finally { connection.disconnect(); }
                // Any previous APK is removed first, and a failed delete or rename aborts the
                // download.
                if (apk.exists() && !apk.delete()) throw new Exception("无法替换旧更新文件");
                if (!temporary.renameTo(apk)) throw new Exception("无法保存更新文件");
                // Verification runs on the file under its final name, before anything is saved or
                // installed.
                verifyApk(activity, apk, release);
                // Saved before install so that, once the new version runs, cachedInstalledRelease
                // can show its notes without a request.
                activity.getSharedPreferences("update_prompt", Context.MODE_PRIVATE).edit()
                        .putString("pending_release", release.toString()).apply();
                activity.runOnUiThread(dialog::dismiss);
                install(activity, apk);
            } catch (Exception error) {
                // Any failure deletes both files, including an APK that already passed
                // verification.
                temporary.delete();
                apk.delete();
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    toast(activity, error.getMessage());
                });
            }
        });
    }

    /**
     * On API 28 and later the long version code is cast to int; older releases use the deprecated
     * int field.
     */
    private static int versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Exactly one signer is required; none or several throw. On API 28 and later the APK content
     * signers from signingInfo are used when present, otherwise the legacy signatures array.
     */
    private static Signature signer(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length != 1) throw new Exception("APK 签名无效");
        return signatures[0];
    }

    /**
     * Lowercase hex with two characters per byte; the & 0xff turns byte -1 into "ff" instead of a
     * negative value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }

    /**
     * Rejects the archive unless it parses and its package name equals both this app's and the
     * release's package_name. Its version code must equal the release's and exceed the installed
     * one, and the SHA-256 of its signing certificate must match both the installed app's signer
     * and signer_sha256.
     */
    private static void verifyApk(Context context, File apk, JSONObject release) throws Exception {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        if (update == null || !context.getPackageName().equals(update.packageName)
                || !release.getString("package_name").equals(update.packageName)
                || versionCode(update) != release.getInt("version_code")
                || versionCode(update) <= versionCode(installed)) {
            throw new Exception("APK 包名或版本号不匹配");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // digest() resets the MessageDigest, so the same instance can hash the second certificate.
        String updateSigner = hex(digest.digest(signer(update).toByteArray()));
        String installedSigner = hex(digest.digest(signer(installed).toByteArray()));
        if (!updateSigner.equals(installedSigner)
                || !updateSigner.equalsIgnoreCase(release.getString("signer_sha256")))
            throw new Exception("APK 签名与当前应用不一致");
    }

    /**
     * Copies the APK into a full-install session limited to this package and commits it. The
     * system then reports the status to InstallResultReceiver through the broadcast PendingIntent.
     */
    private static void install(Activity activity, File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // Streams must be closed before the session is committed.
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                // fsync flushes the written bytes to disk before the stream closes and the session
                // is committed.
                session.fsync(output);
            }
            Intent result = new Intent(activity, InstallResultReceiver.class);
            // Using the session id as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE on Android 12 and later lets the installer add its status extras.
            PendingIntent callback = PendingIntent.getBroadcast(activity, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(callback.getIntentSender());
        } catch (Exception error) {
            // The session is abandoned, with errors from that ignored, and the original error is
            // rethrown to download's catch, which cleans up and shows a toast.
            try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            throw error;
        }
    }

    /**
     * Must run on the UI thread; worker code posts its calls through runOnUiThread.
     */
    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
