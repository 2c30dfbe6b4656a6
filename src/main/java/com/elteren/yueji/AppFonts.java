/*
 * Provides two built-in typefaces that live as downloaded files in app storage, caching each
 * loaded Typeface in a static field shared by all callers. available checks the cache, then an
 * exact file size, then tries a load; get falls back to the system serif face when that fails.
 * ensure is the UI path: it shows a progress dialog, runs the download on one shared background
 * thread, and reports success or failure to its callback at most once, on the UI thread. Ids that
 * are not built in count as always available.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class AppFonts {
    static final String WENKAI = "builtin:yueji-literary";
    static final String SONGTI = "builtin:yueji-serif";
    private static Typeface wenkai;
    private static Typeface songti;
    /**
     * A single thread, so concurrent ensure calls download one after another.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private AppFonts() {}

    /**
     * Any id other than SONGTI, including a non-built-in id, maps to the literary file.
     */
    private static java.io.File file(Context context, String id) {
        File directory = new File(context.getFilesDir(), "downloaded-fonts");
        return new java.io.File(directory, SONGTI.equals(id)
                ? "receipt-serif.otf" : "literary.ttf");
    }

    /**
     * Exact byte length a complete file must have. A file of any other length counts as not
     * downloaded, and the same value is passed to the download as the expected size.
     */
    private static int size(String id) {
        return SONGTI.equals(id) ? 24_543_080 : 13_949_472;
    }

    /**
     * Order matters: non-built-in ids pass outright, a cached typeface passes without touching
     * disk, and only a file of the exact size is loaded. A file that fails to load is deleted so
     * the next ensure downloads it again.
     */
    static synchronized boolean available(Context context, String id) {
        if (!builtIn(id)) return true;
        if (SONGTI.equals(id) ? songti != null : wenkai != null) return true;
        java.io.File target = file(context, id);
        if (!target.isFile() || target.length() != size(id)) return false;
        try {
            return load(context, id) != null;
        } catch (RuntimeException ignored) {
            target.delete();
            return false;
        }
    }

    /**
     * Expects a file already checked by available; a failure in Typeface.createFromFile propagates
     * to the caller.
     */
    private static synchronized Typeface load(Context context, String id) {
        Typeface cached = SONGTI.equals(id) ? songti : wenkai;
        if (cached != null) return cached;
        Typeface loaded = Typeface.createFromFile(file(context, id));
        if (SONGTI.equals(id)) songti = loaded;
        else wenkai = loaded;
        return loaded;
    }

    static synchronized Typeface wenkai(Context context) { return get(context, WENKAI); }
    static synchronized Typeface songti(Context context) { return get(context, SONGTI); }

    static synchronized Typeface get(Context context, String id) {
        // Falls back to the system serif face instead of returning null.
        if (!available(context, id)) return Typeface.create("serif", Typeface.NORMAL);
        return load(context, id);
    }

    static String name(String id) { return SONGTI.equals(id) ? "Noto 宋体" : "霞鹜文楷"; }
    static boolean builtIn(String id) { return WENKAI.equals(id) || SONGTI.equals(id); }

    /**
     * Tells the user whether the font is already on disk or, if not, its approximate download
     * size.
     */
    static String downloadLabel(Context context, String id) {
        return available(context, id) ? "已下载 · 可离线使用"
                : "首次使用需下载 · " + (SONGTI.equals(id) ? "24.5" : "13.9") + " MB";
    }

    static void ensure(Activity host, String id, Consumer<Boolean> callback) {
        if (!builtIn(id) || available(host, id)) {
            callback.accept(true);
            return;
        }
        // A finishing or destroyed host gets neither a dialog nor a callback.
        if (host.isFinishing() || host.isDestroyed()) return;
        Context app = host.getApplicationContext();
        AtomicBoolean canceled = new AtomicBoolean();
        AtomicBoolean finished = new AtomicBoolean();
        // Wraps the callback so it fires at most once, and never after the activity is finishing
        // or destroyed; once finished is set, the worker's UI posts also stand down.
        Consumer<Boolean> once = value -> {
            if (finished.compareAndSet(false, true) && !host.isFinishing() && !host.isDestroyed())
                callback.accept(value);
        };
        // A one-element array lets the lambdas below reach the dialog that the builder returns
        // afterwards.
        android.app.AlertDialog[] dialogs = new android.app.AlertDialog[1];
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(host)
                .setTitle("正在下载" + name(id))
                .setMessage("完整字体约 " + (SONGTI.equals(id) ? "24.5" : "13.9") + " MB，下载后可离线使用。\n0%")
                .setNegativeButton("使用系统字体", (d, w) -> {
                    canceled.set(true);
                    once.accept(false);
                })
                .create();
        dialogs[0] = dialog;
        dialog.setOnCancelListener(d -> {
            canceled.set(true);
            once.accept(false);
        });
        // Any dismissal sets the cancel flag; the dismiss that follows success comes after fetch
        // has returned, so it stops nothing.
        dialog.setOnDismissListener(d -> canceled.set(true));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        worker.execute(() -> {
            try {
                // Rechecked on the worker because an earlier queued task for the same id may
                // already have fetched the file.
                if (!available(app, id)) {
                    String[] endpoints = {FontDownload.serverAddress("https://api.font-host.example",
                            SONGTI.equals(id) ? "receipt-serif.otf" : "literary.ttf", false)};
                    String sha256 = SONGTI.equals(id)
                            ? "2a2eae2628df83556c54018c41e20fa532c1b862c5256ae8b3f23feb918d12ca"
                            : "f799a538a3355877e597a0ae04050e897932c9ae7689eb9227c2953c5dd549ea";
                    // fetch gets the target file, expected size and hash, plus canceled::get to
                    // see a user cancel. Progress is posted to the UI thread and only updates a
                    // dialog that is still showing.
                    FontDownload.fetch(file(app, id), endpoints, size(id),
                            sha256, false, canceled::get, percent -> host.runOnUiThread(() -> {
                                if (!finished.get() && !host.isFinishing() && !host.isDestroyed()
                                        && dialogs[0].isShowing())
                                    dialogs[0].setMessage("下载后可离线使用。\n" + percent + "%");
                            }));
                    // Loads into the static cache before reporting, so a file that fails to load
                    // ends in the error path instead of a success callback.
                    load(app, id);
                }
                host.runOnUiThread(() -> {
                    if (!finished.get() && !host.isFinishing() && !host.isDestroyed()) {
                        dialogs[0].dismiss();
                        once.accept(true);
                    }
                });
            } catch (Exception ignored) {
                // If the user has already picked the system font, finished is set and the failure
                // is dropped without a dialog.
                host.runOnUiThread(() -> {
                    if (finished.get() || host.isFinishing() || host.isDestroyed()) return;
                    dialogs[0].dismiss();
                    new android.app.AlertDialog.Builder(host)
                            .setTitle("字体下载未完成")
                            .setMessage("请检查网络后重试，也可以先用系统字体。阅读和分享仍可正常使用。")
                            .setPositiveButton("重试", (d, w) -> {
                                // Marking this attempt finished before a fresh ensure, which gets
                                // new flags and a new dialog, stops the old wrapper from also
                                // firing the callback.
                                finished.set(true);
                                ensure(host, id, callback);
                            })
                            .setNegativeButton("使用系统字体", (d, w) -> once.accept(false))
                            .setOnCancelListener(d -> once.accept(false)).show();
                });
            }
        });
    }
}
