/*
 * Lists a WeRead shelf from the user's API key and imports the books ticked there. `open` builds
 * the page. `read` opens a session on a worker and checks each book against the import history. It
 * then builds one checkbox per shelf entry on the UI thread. `sync` walks the chosen books part by
 * part through one resumable `ImportHistory` batch, handing each part to `ImportPage.writeBooks`
 * and finishing with a summary. The worker reports back through `update` and polls `cancelled`,
 * and `busy` resets the stop flag and toggles the 取消 button around each run.
 */
package com.elteren.yueji;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WeRead sync page (导入与同步 → 微信读书同步): the user's API key opens the shelf, the books
 * ticked are read ten at a time and each part is written as the same import batch. It is the
 * sync's WeReadApi.Progress: messages show under the buttons, and 取消 stops it.
 */
final class WeReadSync implements WeReadApi.Progress {
    /**
     * The source name that `ImportHistory` checks in `read` and records under in `sync`, so both
     * look up the same history.
     */
    private static final String SOURCE = "微信读书";
    private final MainActivity activity;
    private final ImportPage imports;
    /**
     * Created by `open`; `update`, `busy` and the callbacks use them, so `open` must run before
     * `read` or `sync`.
     */
    private TextView status, cancel;
    /**
     * Volatile because the 取消 button sets it on the main thread while the worker reads it through
     * `cancelled()`.
     */
    private volatile boolean cancelled;

    WeReadSync(MainActivity activity, ImportPage imports) {
        this.activity = activity;
        this.imports = imports;
    }

    void open() {
        LinearLayout page = activity.page("微信读书同步");
        EditText key = activity.field(page, "微信读书 API Key", "");
        LinearLayout shelf = activity.vertical();
        page.addView(activity.button("读取书架", () -> read(key.getText().toString().trim(), shelf)));
        // Only raises the flag; the running work sees it through `cancelled()`.
        cancel = activity.button("取消", () -> cancelled = true);
        cancel.setVisibility(View.GONE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(8);
        page.addView(cancel, params);
        status = activity.text("", 13, activity.ui.muted, false);
        status.setPadding(0, activity.dp(8), 0, activity.dp(8));
        page.addView(status);
        // Height 0 with weight 1 gives the shelf whatever height is left below the status line.
        page.addView(BackupPage.scroll(shelf), new LinearLayout.LayoutParams(-1, 0, 1));
        activity.push(page);
    }

    @Override
    public void update(String message) {
        // Called from the worker, so the text is set through the handler on the main thread.
        activity.handler.post(() -> status.setText(message));
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }

    /**
     * The flag is cleared at both start and end, so a 取消 pressed during an earlier run cannot stop
     * the next one.
     */
    private void busy(boolean running) {
        cancelled = false;
        cancel.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /** Opens the shelf with key and lists it, the books read and not yet imported ticked. */
    private void read(String key, LinearLayout shelf) {
        Store store = activity.store;
        busy(true);
        // The worker returns the session and the imported flags together in an Object[] that the
        // UI callback unpacks in the same order.
        activity.background(() -> {
            try {
                WeReadApi.Session session = WeReadApi.open(key, this);
                List<String> ids = WeReadApi.ids(session);
                // The UI side matches `done[i]` by index to `shelfLabels` and `WeReadApi.read`, so
                // `ids` and those must list the shelf in the same order.
                boolean[] done = new boolean[ids.size()];
                for (int index = 0; index < done.length; index++)
                    done[index] = ImportHistory.previouslyImported(store.getReadableDatabase(), SOURCE, ids.get(index));
                return new Object[]{session, done};
            } finally {
                // Posted from `finally`, so the cancel button hides again even when opening the
                // shelf throws.
                activity.handler.post(() -> busy(false));
            }
        }, opened -> {
            WeReadApi.Session session = (WeReadApi.Session) opened[0];
            boolean[] done = (boolean[]) opened[1];
            String[] labels = WeReadApi.shelfLabels(session);
            boolean[] chosen = new boolean[labels.length];
            // Drops the rows of an earlier read, so pressing 读取书架 twice does not stack two lists.
            shelf.removeAllViews();
            status.setText("书架共 " + labels.length + " 本，勾选要同步的书");
            for (int index = 0; index < labels.length; index++) {
                int position = index;
                CheckBox box = new CheckBox(activity);
                box.setText(labels[index] + (done[index] ? " · 已导入" : ""));
                box.setTextColor(activity.ui.text);
                // Pre-ticked only when `WeReadApi.read` is true for the entry and it was not
                // imported before; a read but already imported book shows "· 已导入" and starts
                // unticked.
                chosen[index] = WeReadApi.read(session, index) && !done[index];
                box.setChecked(chosen[index]);
                // Each box writes straight into `chosen`; 同步所选 hands that array to `select` when
                // tapped, so the boxes count as they stand at that moment.
                box.setOnCheckedChangeListener((view, checked) -> chosen[position] = checked);
                shelf.addView(box);
            }
            shelf.addView(activity.button("同步所选", () -> sync(key, WeReadApi.select(session, chosen))));
        });
    }

    /**
     * Reads the chosen books part by part and writes each part into the batch; books that can't be
     * read are recorded as failed, and a stop pauses the batch so the next sync resumes it.
     */
    private void sync(String key, WeReadApi.Session chosen) {
        // Returns before `busy`, so an empty choice never shows the cancel button.
        if (chosen.size() == 0) {
            activity.toast("请勾选要同步的书");
            return;
        }
        Store store = activity.store;
        // Filled by `writeBooks` across every part and turned into the summary at the end; the
        // meaning of its three slots is set by `ImportPage`.
        int[] counts = new int[3];
        busy(true);
        activity.background(() -> {
            try {
                // Runs on the worker before anything is written; if it throws, the `finally` below
                // still resets the buttons.
                GuestMode.requirePersonal(activity);
                SQLiteDatabase db = store.getWritableDatabase();
                // The batch is started or resumed with all chosen ids, and its id is kept on the
                // session so every part and the summary use it.
                chosen.batchId = ImportHistory.startOrResume(db, SOURCE, WeReadApi.ids(chosen));
                // A one-element array so `writeBooks` can carry the value across parts; it starts
                // at the current time.
                long[] order = {System.currentTimeMillis()};
                // `next` is the index of the first chosen book not yet fetched. `failed` counts
                // the failures already written, so each one is recorded once even though
                // `chosen.failures` keeps growing.
                int next = 0, failed = 0;
                while (next < chosen.size()) {
                    WeReadApi.Batch part;
                    try {
                        part = WeReadApi.fetchBatch(key, chosen, next, 10, 500, this);
                    } catch (Exception stop) {
                        // The batch is paused with the message before rethrowing, so the summary
                        // callback does not run. A null message is stored as "null" by
                        // `String.valueOf`.
                        ImportHistory.pause(db, chosen.batchId, String.valueOf(stop.getMessage()));
                        throw stop;
                    }
                    for (; failed < chosen.failures.size(); failed++) {
                        WeReadApi.Failure failure = chosen.failures.get(failed);
                        ImportHistory.failItem(db, chosen.batchId, failure.id, failure.title, failure.reason);
                    }
                    // Every index of the part is listed, so each fetched book is written without a
                    // further choice.
                    List<Integer> all = new ArrayList<>();
                    for (int index = 0; index < part.result.books.size(); index++) all.add(index);
                    part.result.batchId = chosen.batchId;
                    imports.writeBooks(store, part.result, all, ImportPage.matches(store.works(), part.result),
                            order, counts);
                    // The loop ends once `nextIndex` reaches `chosen.size()`, so each part must
                    // move it forward.
                    next = part.nextIndex;
                }
                return chosen;
            } finally {
                activity.handler.post(() -> busy(false));
            }
        }, done -> {
            // The counts summary comes first, followed by one line for each book that could not be
            // read.
            StringBuilder summary = new StringBuilder(ImportPage.summary(counts));
            for (WeReadApi.Failure failure : done.failures)
                summary.append("\n未能读取《").append(failure.title).append("》：").append(failure.reason);
            imports.finished(done.batchId, summary.toString());
        });
    }
}
