/*
 * Drives every import on the settings import page. Each path reads input on a background thread,
 * matches entries to existing works and shows a preview. Tapping a preview row re-targets an
 * entry, and 导入 writes everything on a background thread. writeBooks, writeUniversal and addTitles
 * each start or resume an ImportHistory batch, then hand their writes to record(), which runs them
 * in one transaction. finished() shows the counts and offers undo, and showUndo() re-queries which
 * batch can still be undone. The works and targets fields are shared by both previews and are
 * replaced on each read, so only the latest preview's choices are kept.
 */
package com.elteren.yueji;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elteren.yueji.entitlement.FeatureGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The import page (settings → 导入与同步): reading-app and note files (ExternalImport), AI JSON
 * (UniversalImport), the WeRead sync, the batch add of works and the undo of the latest import.
 * Every import runs between ImportHistory's start and finish, so the newest one can be undone.
 */
final class ImportPage {
    /** Labels of ExternalImport.matchesFilter's filters; the index is the filter value, 0 the default. */
    private static final String[] FILTERS = {"有记录的书", "进行中和已完成", "有划线或想法", "全部"};
    /**
     * Both strings are row labels and also the source names under which ImportHistory records
     * these batches.
     */
    private static final String UNIVERSAL = "AI 通用导入", BATCH = "批量新增";
    private final MainActivity activity;
    private final WeReadSync weRead;
    /** The works of the store when the shown preview was read; merge targets come from them. */
    private List<Store.Work> works = new ArrayList<>();
    /** The previewed file and each entry's target work (0 = a new work), by entry index. */
    private ExternalImport.Result external;
    /**
     * The last AI preview's result. It shares targets with the file preview, so reading one kind
     * of input discards the targets of the other.
     */
    private UniversalImport.Result universal;
    private long[] targets;
    /** The import page last opened, and its undo row while shown. */
    private LinearLayout hub;
    private View undoRow;

    ImportPage(MainActivity activity) {
        this.activity = activity;
        weRead = new WeReadSync(activity, this);
    }

    /**
     * Each open builds a new page. The old undo row belonged to the previous page, so it is
     * forgotten rather than removed.
     */
    void open() {
        hub = activity.page("导入与同步");
        undoRow = null;
        BackupPage.row(activity, hub, "导入读书笔记文件", "豆瓣读书、微信读书、纸间书摘、Kindle、书单 CSV、二酉",
                () -> pick(this::readExternal));
        BackupPage.row(activity, hub, "粘贴读书笔记", "微信读书笔记等复制出的文字",
                () -> paste("粘贴读书笔记", text -> readExternal("", text.getBytes(StandardCharsets.UTF_8))));
        BackupPage.row(activity, hub, UNIVERSAL, "复制提示词给 AI，再粘贴或选择它给出的 JSON", this::universalMenu);
        BackupPage.row(activity, hub, "微信读书同步", "用微信读书 API Key 读取书架、划线和想法", weRead::open);
        BackupPage.row(activity, hub, "批量新增作品", "每行一部作品", this::batch);
        // The undo row appears only after the background query returns, below the rows added
        // above.
        showUndo();
        activity.push(BackupPage.scroll(hub));
    }

    /** Shows 撤销上次导入 on the import page while the newest import can be undone. */
    private void showUndo() {
        // Before the first open() there is no page to add the row to.
        if (hub == null) return;
        Store store = activity.store;
        // The page is captured now, so the callback changes the page that was queried even if
        // open() has replaced hub meanwhile.
        LinearLayout page = hub;
        activity.background(() -> latest(store), batch -> {
            if (undoRow != null) page.removeView(undoRow);
            // BackupPage.row returns a view inside the row; its parent is kept so the whole row
            // can be removed next time. A batch {"7", "微信读书", ended} shows "微信读书 · " followed by
            // its end time and undoes batch 7.
            undoRow = batch == null ? null : (View) BackupPage.row(activity, page, "撤销上次导入",
                    batch[1] + " · " + batch[2], () -> undo(Long.parseLong(batch[0]))).getParent();
        });
    }

    /** The newest batch when it is finished and not yet out of undo: {id, source, ended}, or null. */
    private static String[] latest(Store store) {
        // Only the newest batch id is considered. If batch 6 is paused and batch 5 finished,
        // nothing is offered, even though batch 5 may be eligible.
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id,source,ended_at FROM import_batch "
                + "WHERE id=(SELECT MAX(id) FROM import_batch) AND status='已完成' AND undo_eligible<>0", null)) {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1),
                    cursor.getString(2)} : null;
        }
    }

    /** The system file picker; read gets the file's name and bytes on the UI thread. */
    private void pick(BiConsumer<String, byte[]> read) {
        // The name is filled in on the background thread and read in the UI callback. A
        // one-element array carries it because the lambda cannot assign a local.
        activity.openDocument(uri -> {
            String[] name = {""};
            activity.background(() -> {
                name[0] = activity.documentName(uri);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    byte[] chunk = new byte[8192];
                    // Reads the whole document into memory in 8 KiB chunks until read returns -1.
                    for (int length; (length = input.read(chunk)) != -1; ) bytes.write(chunk, 0, length);
                }
                return bytes.toByteArray();
            }, bytes -> read.accept(name[0], bytes));
        });
    }

    /** A dialog to paste text into; pasted gets it after 导入. */
    private void paste(String title, Consumer<String> pasted) {
        EditText input = new EditText(activity);
        input.setHint("粘贴内容");
        input.setMinLines(6);
        input.setGravity(Gravity.TOP);
        // 导入 passes the text as it stands, empty included; the readers decide what it yields.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", (shown, which) -> pasted.accept(input.getText().toString())).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
    }

    // ExternalImport: a file or pasted notes, previewed book by book.

    /** Parses a file (name empty for pasted text) and shows its preview. */
    private void readExternal(String name, byte[] bytes) {
        Store store = activity.store;
        activity.background(() -> {
            // Bytes are always decoded as UTF-8. The name is passed so ExternalImport can tell
            // formats apart, and pasted text passes an empty name.
            ExternalImport.Result result = ExternalImport.parse(new String(bytes, StandardCharsets.UTF_8),
                    name, MainActivity.today());
            // Only files get a fingerprint. Later it picks startOrResumeFile over startOrResume in
            // writeBooks.
            if (!name.isEmpty()) result.fileFingerprint = ImportHistory.fingerprint(bytes);
            // Every book's key is collected, not just the chosen ones, so writeBooks can record
            // the books left out as skipped.
            for (ExternalImport.Book book : result.books) result.fileItemIds.add(key(book));
            // Both fields are set on the background thread before the preview callback reads them.
            works = store.works();
            targets = matches(works, result);
            return result;
        }, this::previewExternal);
    }

    /** The key a book is recorded under in ImportHistory: its id at the source, or its title. */
    private static String key(ExternalImport.Book book) {
        // A book with a source id is keyed by it; otherwise by its normalised title, so the same
        // title seen again maps to the same item.
        return book.sourceId.isEmpty() ? ExternalImport.normalizedTitle(book.title) : book.sourceId;
    }

    /** Store has no 影视 type: such entries are saved as films. */
    private static String type(ExternalImport.Book book) {
        // Any type outside Store.TYPES becomes 电影. For example 影视 turns into 电影, and a listed type
        // stays as it is.
        return Arrays.asList(Store.TYPES).contains(book.type) ? book.type : "电影";
    }

    /** The first work of type whose title is the same once normalised, or 0. */
    static long match(List<Store.Work> works, String title, String type) {
        // Only a full score of 100 counts, and the first such work in list order wins. A result of
        // 0 means a new work will be created.
        for (Store.Work work : works)
            if (work.type.equals(type) && ExternalImport.matchScore(work.title, title) == 100) return work.id;
        return 0;
    }

    /** Each book's matching work, by book index. */
    static long[] matches(List<Store.Work> works, ExternalImport.Result result) {
        long[] found = new long[result.books.size()];
        for (int index = 0; index < found.length; index++) {
            ExternalImport.Book book = result.books.get(index);
            found[index] = match(works, book.title, type(book));
        }
        return found;
    }

    private void previewExternal(ExternalImport.Result result) {
        external = result;
        // This counter starts at the current time in milliseconds. writeBook passes it as order
        // and takes order[0]++ for each quote, so the quotes of one import get increasing numbers.
        long[] createdAt = {System.currentTimeMillis()};
        // Holds the chosen range index for the lambdas. 0 is the first FILTERS label.
        int[] filter = {0};
        LinearLayout page = activity.page("导入预览");
        page.addView(activity.text(result.source + " · " + result.books.size() + " 本书 · "
                + result.quoteCount() + " 条划线 · " + result.noteCount() + " 条想法", 13, activity.ui.muted, false));
        TextView range = activity.text("范围：" + FILTERS[0], 14, activity.ui.accent, false);
        range.setMinHeight(activity.dp(40));
        page.addView(range);
        LinearLayout list = activity.vertical();
        // Rebuilds the rows from the current range, each time with the current targets, and shows
        // a placeholder when no book passes.
        Runnable render = () -> {
            list.removeAllViews();
            for (int index : filtered(filter[0])) bookRow(list, index, createdAt);
            if (list.getChildCount() == 0) list.addView(activity.text("没有符合范围的书", 14, activity.ui.muted, false));
        };
        render.run();
        range.setOnClickListener(view -> activity.choose("导入范围", FILTERS, filter[0], which -> {
            filter[0] = which;
            range.setText("范围：" + FILTERS[which]);
            render.run();
        }));
        // Height 0 with weight 1 gives the list all the space left, keeping the 导入 button below
        // it.
        page.addView(BackupPage.scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, activity.dp(8), 0, activity.dp(16));
        // filtered() runs when the button is tapped, so the range shown at that moment decides
        // which books are imported.
        page.addView(activity.button("导入", () -> saveExternal(filtered(filter[0]), createdAt)), params);
        activity.push(page);
    }

    private List<Integer> filtered(int filter) {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < external.books.size(); index++)
            if (ExternalImport.matchesFilter(external.books.get(index), filter)) indexes.add(index);
        return indexes;
    }

    private void bookRow(LinearLayout list, int index, long[] createdAt) {
        ExternalImport.Book book = external.books.get(index);
        LinearLayout row = activity.vertical();
        row.setPadding(0, activity.dp(10), 0, activity.dp(10));
        row.addView(activity.text(book.title, 16, activity.ui.text, true));
        StringBuilder detail = new StringBuilder(book.author.isEmpty() ? type(book) : book.author);
        if (!book.status.isEmpty()) detail.append(" · ").append(book.status);
        if (book.progress > 0) detail.append(' ').append(book.progress).append(book.progressUnit);
        if (!book.quotes.isEmpty()) detail.append(" · ").append(book.quotes.size()).append(" 条划线");
        if (!book.reviews.isEmpty()) detail.append(" · ").append(book.reviews.size()).append(" 条点评");
        row.addView(activity.text(detail.toString(), 13, activity.ui.muted, false));
        // Shows the current target. chooseTarget later rewrites this label when the choice
        // changes.
        TextView chooser = activity.text(targetLabel(targets[index]), 13, activity.ui.accent, false);
        row.addView(chooser);
        row.setOnClickListener(new ShowExternalImportPreviewClickListener(activity, book, works, createdAt, index, chooser));
        list.addView(row);
    }

    private String targetLabel(long target) {
        // A target of 0, or an id no longer among the loaded works, both show 新建作品.
        for (Store.Work work : works) if (work.id == target) return "合并到《" + work.title + "》";
        return "新建作品";
    }

    /** Works of type that a title may mean, the closest first. */
    private static List<Store.Work> candidates(List<Store.Work> works, String title, String type) {
        List<Store.Work> found = new ArrayList<>();
        for (Store.Work work : works)
            if (work.type.equals(type) && ExternalImport.matchScore(work.title, title) > 0) found.add(work);
        // Sorts by negated score, so the highest score comes first. List.sort is stable, so works
        // with equal scores keep the store's order.
        found.sort(Comparator.comparingInt(work -> -ExternalImport.matchScore(work.title, title)));
        return found;
    }

    /** A preview row's tap: a new work or one of the works whose title matches. */
    void chooseTarget(ExternalImport.Book book, List<Store.Work> works, int index, TextView label) {
        List<Store.Work> found = candidates(works, book.title, type(book));
        // Option 0 is always a new work, and option k+1 is candidate k. checked stays 0 when the
        // current target is not among the candidates.
        String[] options = new String[found.size() + 1];
        options[0] = "新建作品";
        int checked = 0;
        for (int position = 0; position < found.size(); position++) {
            options[position + 1] = "合并到《" + found.get(position).title + "》";
            if (found.get(position).id == targets[index]) checked = position + 1;
        }
        activity.choose("《" + book.title + "》导入到", options, checked, which -> {
            // which 0 clears the target; otherwise which-1 is the index of the picked candidate.
            targets[index] = which == 0 ? 0 : found.get(which - 1).id;
            label.setText(targetLabel(targets[index]));
        });
    }

    private void saveExternal(List<Integer> chosen, long[] createdAt) {
        if (chosen.isEmpty()) {
            activity.toast("没有要导入的书");
            return;
        }
        // Each pass finds the first chosen book's review not yet checked and opens its editor,
        // with this method as the next step. The walk therefore re-enters until every review of
        // the chosen books is checked. Books outside the range are never edited.
        for (int index : chosen)
            for (ExternalImport.Review review : external.books.get(index).reviews)
                if (!review.reviewed) {
                    review(review, index, createdAt, () -> saveExternal(chosen, createdAt));
                    return;
                }
        // The current preview state is copied into locals, so a new preview read during the write
        // cannot change what is written.
        Store store = activity.store;
        ExternalImport.Result result = external;
        long[] chosenTargets = targets;
        // The three counters are new works, footprints and quotes, in that order, as summary()
        // expects.
        activity.background(() -> writeBooks(store, result, chosen, chosenTargets, createdAt, new int[3]),
                counts -> finished(result.batchId, summary(counts)));
    }

    /**
     * The editor of a review the file holds, shown for each before the import: its thoughts,
     * status and rating, and the type of the book's work; next runs after 保存.
     */
    private void review(ExternalImport.Review review, int index, long[] createdAt, Runnable next) {
        ExternalImport.Book book = external.books.get(index);
        AccountUi ui = activity.ui;
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        box.addView(activity.text("核对点评", 18, ui.text, true));
        TextView author = activity.text("《" + book.title + "》" + (book.author.isEmpty() ? "" : " · " + book.author)
                + (review.day.isEmpty() ? "" : " · " + review.day), 13, ui.muted, false);
        author.setPadding(0, 0, 0, activity.dp(12));
        box.addView(author);
        EditText comment = activity.field(box, "点评", review.thoughts);
        comment.setSingleLine(false);
        comment.getLayoutParams().height = -2;
        comment.setMinHeight(activity.dp(50));
        box.addView(activity.text("作品类型", 14, ui.text, true));
        MainActivity.GenrePicker types = new MainActivity.GenrePicker(activity, false);
        types.options(Store.TYPES);
        types.select(type(book));
        box.addView(types);
        box.addView(activity.text("状态", 14, ui.text, true));
        WorkEditor.Chips statuses = new WorkEditor.Chips(activity);
        for (String status : Store.STATUSES) statuses.chip(status, () -> statuses.select(status));
        statuses.select(review.status);
        box.addView(statuses);
        TextView ratingLabel = activity.text(ratingText(review.rating), 14, ui.text, true);
        box.addView(ratingLabel);
        // The bar holds half points from 0 to 20. A rating of 8.5 starts at 17, and progress 17
        // shows 8.5.
        SeekBar rating = new SeekBar(activity);
        rating.setMax(20);
        rating.setProgress((int) Math.round(review.rating * 2));
        rating.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                ratingLabel.setText(ratingText(progress / 2.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        box.addView(rating);
        // The save button is built before the sheet exists. It gets the array, and the sheet is
        // stored into it afterwards.
        Dialog[] editor = new Dialog[1];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(12);
        box.addView(activity.button("保存", new ReviewExternalImportRunnable(activity, review, author, comment, types,
                statuses.row, rating, ratingLabel, editor, external, createdAt, index, next)), params);
        editor[0] = activity.sheet(box);
    }

    private static String ratingText(double rating) {
        return rating > 0 ? "评分 " + Store.ratingText(rating) + " 分" : "未评分";
    }

    /** Marks the chip of status as the one picked. */
    /** The review editor's 保存: the review takes what it shows, then the walk goes on. */
    void saveReview(ExternalImport.Review review, EditText comment, MainActivity.GenrePicker types,
                    LinearLayout statuses, SeekBar rating, Dialog[] editor, ExternalImport.Result result, int index,
                    Runnable next) {
        // The text of the selected chip becomes the status. With no chip selected, the status
        // stays as it was.
        for (int position = 0; position < statuses.getChildCount(); position++)
            if (statuses.getChildAt(position).isSelected())
                review.status = ((TextView) statuses.getChildAt(position)).getText().toString();
        review.thoughts = comment.getText().toString().trim();
        review.rating = rating.getProgress() / 2.0;
        // An empty picker value keeps the book's type. A new type also changes what type() returns
        // for the book when it is written.
        if (!types.value().isEmpty()) result.books.get(index).type = types.value();
        // Marking it reviewed is what lets the walk in saveExternal move past this review.
        review.reviewed = true;
        editor[0].dismiss();
        next.run();
    }

    /**
     * Writes the chosen books of result into their targets (0 = a new work), starting the import
     * batch unless result.batchId names one; books left out of a file are recorded as skipped.
     * Adds the new works, footprints and quotes to counts and returns it.
     */
    int[] writeBooks(Store store, ExternalImport.Result result, List<Integer> chosen, long[] targets,
                     long[] order, int[] counts) throws Exception {
        // This runs on the background thread, so during the guest preview the task fails here
        // before the database is opened for writing.
        GuestMode.requirePersonal(activity);
        SQLiteDatabase db = store.getWritableDatabase();
        List<String> ids = new ArrayList<>();
        for (int index : chosen) ids.add(key(result.books.get(index)));
        // A retry after a failed write keeps result.batchId and reuses that batch. The start and
        // the skip records are therefore made only on the first try.
        if (result.batchId == 0) {
            boolean file = !result.fileFingerprint.isEmpty();
            result.batchId = file ? ImportHistory.startOrResumeFile(db, result.source, result.fileFingerprint,
                    result.fileItemIds) : ImportHistory.startOrResume(db, result.source, ids);
            // For a file whose keys are A, B and C with A and C chosen, B is recorded as skipped.
            // Pasted text records no skips.
            for (String id : result.fileItemIds) if (file && !ids.contains(id)) result.skippedSourceIds.add(id);
            if (!result.skippedSourceIds.isEmpty()) ImportHistory.skipItems(db, result.batchId, result.skippedSourceIds);
        }
        record(db, result.batchId, result.source, result.fileFingerprint, ids, () -> {
            List<Long> saved = new ArrayList<>();
            for (int index : chosen)
                saved.add(writeBook(store, result.books.get(index), targets[index], result.source, order, counts));
            return saved;
        });
        return counts;
    }

    /**
     * Runs writes, which gives the work saved for each of ids, in one transaction between
     * ImportHistory's capture and finish of batch; a failure rolls it back and pauses the batch.
     */
    static void record(SQLiteDatabase db, long batch, String source, String file, List<String> ids,
                       Callable<List<Long>> writes) throws Exception {
        // The snapshot is taken before the transaction opens. On any failure the batch is paused
        // with the message, which is the text "null" when there is none, and the exception is
        // rethrown so the background task reports it.
        ImportHistory.Snapshot before = ImportHistory.capture(db);
        try {
            db.beginTransaction();
            try {
                ImportHistory.enterWrite(db, batch);
                // The writes run inside the transaction, and their saved ids go straight to
                // finish(). A throw here leaves the transaction unsuccessful, so it rolls back.
                ImportHistory.finish(db, batch, source, file, before, ids, writes.call());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception failure) {
            ImportHistory.pause(db, batch, String.valueOf(failure.getMessage()));
            throw failure;
        }
    }

    /**
     * Saves one book as a new work, or fills the blanks of target, then its status and reviews as
     * footprints in day order and its quotes, each unless the same was imported before. A review on
     * the status's day with the same status joins that footprint, so it opens no second round.
     */
    private long writeBook(Store store, ExternalImport.Book book, long target, String source, long[] order,
                           int[] counts) throws Exception {
        Store.Work incoming = new Store.Work();
        incoming.title = book.title;
        incoming.type = type(book);
        incoming.creator = book.author;
        incoming.cast = book.cast;
        incoming.bookKind = book.bookKind;
        incoming.platform = book.platform;
        incoming.tags = book.tags;
        incoming.description = book.description;
        incoming.releaseDate = book.releaseDate;
        incoming.sourceUrl = book.sourceUrl;
        incoming.chapterCount = book.chapterCount;
        incoming.wordCount = book.wordCount;
        incoming.price = book.price;
        // A target that no longer exists in the store also falls through to creating a new work.
        Store.Work work = target > 0 ? store.work(target) : null;
        if (work == null) {
            work = incoming;
            work.importSource = source;
            // The pending mark and the import source are set only on works this import creates.
            work.autoImportPending = true;
            work.weReadChapterUid = book.chapterUid;
            // A negative source duration is stored as 0.
            work.weReadDurationMs = Math.max(0, book.weReadDurationMs);
            work.cover = cover(book.coverUrl);
            store.saveWork(work);
            counts[0]++;
        } else {
            boolean changed = UniversalImport.fillEmpty(work, incoming);
            // On an existing work, only a longer WeRead duration replaces the stored one.
            if (book.weReadDurationMs > work.weReadDurationMs) {
                work.weReadDurationMs = book.weReadDurationMs;
                changed = true;
            }
            if (changed) store.saveWork(work);
        }
        if (!book.group.isEmpty()) store.setListMember(store.ensureList(book.group), work.id, true);
        String day = book.statusDay.isEmpty() ? MainActivity.today() : book.statusDay;
        List<Store.Footprint> steps = new ArrayList<>(), reviews = new ArrayList<>();
        Store.Footprint status = null;
        // The start becomes its own 进行中 footprint only when it falls on a different day than the
        // status.
        if (!book.startedDay.isEmpty() && !book.startedDay.equals(day))
            steps.add(footprint(work.id, book.startedDay, "", "进行中", 0, "", "", 0));
        if (!book.status.isEmpty()) steps.add(status = footprint(work.id, day, "", book.status, book.progress,
                book.progressUnit, book.statusThoughts, book.rating));
        for (ExternalImport.Review review : book.reviews) {
            // If the status is 已完成 on day D and a review is also 已完成 on D, the review's thoughts
            // join the status footprint after a blank line, and a non-zero rating replaces its
            // rating.
            if (status != null && review.day.equals(day) && review.status.equals(status.status)) {
                status.thoughts += (status.thoughts.isEmpty() ? "" : "\n\n") + review.thoughts;
                if (review.rating > 0) status.rating = review.rating;
                continue;
            }
            Store.Footprint step = footprint(work.id, review.day.isEmpty() ? day : review.day,
                    review.time.length() > 5 ? review.time.substring(0, 5) : review.time, review.status, 0, "",
                    review.thoughts, review.rating);
            steps.add(step);
            reviews.add(step);
        }
        // Steps are sorted by the day string. The sort is stable, so steps on one day keep their
        // added order: start, status, then reviews.
        steps.sort(Comparator.comparing(step -> step.day));
        for (Store.Footprint step : steps) {
            // Reviews count as already imported by day and thoughts; other steps are checked by
            // hasImportedFootprint.
            if (reviews.contains(step) ? store.hasImportedReview(work.id, step.day, step.thoughts)
                    : store.hasImportedFootprint(work.id, step)) continue;
            store.saveFootprint(step);
            counts[1]++;
        }
        for (ExternalImport.Quote quote : book.quotes) {
            // The order number is taken before the duplicate checks, so every quote advances the
            // counter, saved or not.
            long next = order[0]++;
            if (store.hasImportedQuote(work.id, quote, next)
                    || store.completeImportedKindleNote(work.id, quote, next)) continue;
            Store.Quote saved = new Store.Quote();
            saved.workId = work.id;
            saved.body = quote.body;
            saved.comment = quote.comment;
            saved.chapter = quote.chapter;
            saved.day = quote.day.isEmpty() ? MainActivity.today() : quote.day;
            saved.importOrder = next;
            store.saveQuote(saved);
            counts[2]++;
        }
        return work.id;
    }

    private static Store.Footprint footprint(long workId, String day, String time, String status, int progress,
                                             String unit, String thoughts, double rating) {
        Store.Footprint footprint = new Store.Footprint();
        footprint.workId = workId;
        footprint.day = day;
        footprint.time = time;
        footprint.status = status;
        footprint.progress = progress;
        footprint.unit = unit;
        footprint.thoughts = thoughts;
        footprint.rating = rating;
        footprint.origin = "external_import";
        return footprint;
    }

    /** The downloaded cover's file name, or "" without one or when it can't be had. */
    private String cover(String url) {
        // Without a URL, or when the download throws, the work is saved without a cover instead of
        // failing the import.
        if (url.isEmpty()) return "";
        try {
            return Metadata.downloadCover(activity, url);
        } catch (Exception unavailable) {
            return "";
        }
    }

    static String summary(int[] counts) {
        // Counts {2, 5, 9} read "新增 2 部作品、5 条足迹、9 条摘抄".
        return "新增 " + counts[0] + " 部作品、" + counts[1] + " 条足迹、" + counts[2] + " 条摘抄";
    }

    /** After an import: closes its page and offers to undo the batch. */
    void finished(long batch, String summary) {
        // Closes the preview or batch page before the result dialog, then refreshes the other
        // views.
        activity.back();
        activity.refresh();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("导入完成").setMessage(summary)
                .setNegativeButton("撤销导入", (shown, which) -> undo(batch))
                .setPositiveButton("完成", null).create();
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
        showUndo();
    }

    /** Undoes batch whole, or shows why it can't be; covers no work uses any more are deleted. */
    private void undo(long batch) {
        Store store = activity.store;
        activity.background(() -> {
            // ImportHistory.undo returns the cover files of what it removed. Each file is deleted
            // only if no remaining work still uses it.
            for (String cover : ImportHistory.undo(store.getWritableDatabase(), batch))
                if (!store.coverInUse(cover)) new File(AppStorage.covers(activity), cover).delete();
            return batch;
        }, undone -> {
            activity.toast("已撤销这次导入");
            activity.refresh();
            showUndo();
        });
    }

    // UniversalImport: the AI JSON.

    private void universalMenu() {
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        // The array lets the rows dismiss a sheet that is created after them. Copying the prompt
        // leaves the sheet open.
        Dialog[] sheet = new Dialog[1];
        BackupPage.row(activity, box, "复制 AI 提示词", "把提示词和你的记录一起发给 AI", () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("阅记 AI 提示词", UniversalImport.prompt()));
            activity.toast("已复制 AI 提示词");
        });
        BackupPage.row(activity, box, "粘贴 JSON", "粘贴 AI 给出的内容", () -> {
            sheet[0].dismiss();
            paste("粘贴 JSON", text -> readUniversal("", text.getBytes(StandardCharsets.UTF_8)));
        });
        BackupPage.row(activity, box, "选择 JSON 文件", "AI 给出的 .json 文件", () -> {
            sheet[0].dismiss();
            pick(this::readUniversal);
        });
        sheet[0] = activity.sheet(box);
    }

    private void readUniversal(String name, byte[] bytes) {
        Store store = activity.store;
        activity.background(() -> {
            UniversalImport.Result result = UniversalImport.parse(new String(bytes, StandardCharsets.UTF_8));
            if (!name.isEmpty()) result.fileFingerprint = ImportHistory.fingerprint(bytes);
            works = store.works();
            // Each item gets the first exact match of its title and type, or 0 for a new work.
            targets = new long[result.items.size()];
            for (int index = 0; index < targets.length; index++)
                targets[index] = match(works, result.items.get(index).work.title, result.items.get(index).work.type);
            return result;
        }, this::previewUniversal);
    }

    private void previewUniversal(UniversalImport.Result result) {
        universal = result;
        // Works like createdAt in the file preview: each saved quote takes the next number as its
        // import order.
        long[] nextTime = {System.currentTimeMillis()};
        LinearLayout page = activity.page("AI 导入预览");
        // The skip note appears only when the parser skipped at least one work, footprint or
        // quote.
        String skipped = result.skippedWorks + result.skippedFootprints + result.skippedQuotes == 0 ? ""
                : " · 已跳过 " + result.skippedWorks + " 部作品、" + result.skippedFootprints + " 条足迹、"
                + result.skippedQuotes + " 条摘抄";
        page.addView(activity.text(result.items.size() + " 部作品" + skipped, 13, activity.ui.muted, false));
        LinearLayout list = activity.vertical();
        for (int index = 0; index < result.items.size(); index++) {
            UniversalImport.Item item = result.items.get(index);
            LinearLayout row = activity.vertical();
            row.setPadding(0, activity.dp(10), 0, activity.dp(10));
            row.addView(activity.text(item.work.title, 16, activity.ui.text, true));
            row.addView(activity.text(item.work.type + " · " + item.footprints.size() + " 条足迹 · "
                    + item.quotes.size() + " 条摘抄", 13, activity.ui.muted, false));
            TextView state = activity.text(targetLabel(targets[index]), 13, activity.ui.accent, false);
            row.addView(state);
            row.setOnClickListener(new ShowUniversalImportPreviewClickListener(activity, works, item, nextTime, index, state));
            list.addView(row);
        }
        page.addView(BackupPage.scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, activity.dp(8), 0, activity.dp(16));
        page.addView(activity.button("导入", () -> saveUniversal(nextTime)), params);
        activity.push(page);
    }

    /** A preview row's tap: all the entry holds, and the choice of a new work or one to fill in. */
    void showUniversal(List<Store.Work> works, UniversalImport.Item item, int index, TextView state) {
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        box.addView(activity.text(UniversalImport.describe(item), 14, activity.ui.text, false));
        Dialog[] sheet = new Dialog[1];
        List<Store.Work> found = candidates(works, item.work.title, item.work.type);
        // The null entry at the front stands for creating a new work.
        found.add(0, null);
        for (Store.Work work : found) {
            TextView option = activity.button(work == null ? "新建作品" : "补充到《" + work.title + "》", () -> {
                targets[index] = work == null ? 0 : work.id;
                state.setText(targetLabel(targets[index]));
                sheet[0].dismiss();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = activity.dp(10);
            box.addView(option, params);
        }
        sheet[0] = activity.sheet(box);
    }

    private void saveUniversal(long[] nextTime) {
        Store store = activity.store;
        UniversalImport.Result result = universal;
        long[] chosenTargets = targets;
        activity.background(() -> writeUniversal(store, result, chosenTargets, nextTime),
                counts -> finished(result.batchId, summary(counts)));
    }

    /**
     * Saves each entry as a new work, or fills the blanks of its target, with its lists,
     * footprints and quotes unless the same exist, then links the related works it names.
     */
    private int[] writeUniversal(Store store, UniversalImport.Result result, long[] targets, long[] nextTime)
            throws Exception {
        GuestMode.requirePersonal(activity);
        SQLiteDatabase db = store.getWritableDatabase();
        List<String> ids = new ArrayList<>();
        for (UniversalImport.Item item : result.items)
            ids.add(item.work.type + "·" + ExternalImport.normalizedTitle(item.work.title));
        result.batchId = result.fileFingerprint.isEmpty() ? ImportHistory.startOrResume(db, UNIVERSAL, ids)
                : ImportHistory.startOrResumeFile(db, UNIVERSAL, result.fileFingerprint, ids);
        int[] counts = new int[3];
        record(db, result.batchId, UNIVERSAL, result.fileFingerprint, ids, () -> {
            List<Store.Category> categories = store.categories();
            for (int index = 0; index < result.items.size(); index++) {
                UniversalImport.Item item = result.items.get(index);
                Store.Work work = targets[index] > 0 ? store.work(targets[index]) : null;
                if (work == null) {
                    work = item.work;
                    // An earlier try that failed midway was rolled back: the ids it gave don't stand.
                    work.id = 0;
                    // The category must match by name and by base type. If several match, the last
                    // one in the list wins.
                    for (Store.Category category : categories)
                        if (category.name.equals(item.category) && category.baseType.equals(work.type))
                            work.categoryId = category.id;
                    work.importSource = UNIVERSAL;
                    work.autoImportPending = true;
                    work.cover = cover(item.coverUrl);
                    store.saveWork(work);
                    counts[0]++;
                } else if (UniversalImport.fillEmpty(work, item.work)) store.saveWork(work);
                for (String list : item.lists) store.setListMember(store.ensureList(list), work.id, true);
                for (Store.Footprint footprint : item.footprints) {
                    footprint.workId = work.id;
                    // The id is cleared for the same reason as the work id above, so a retry
                    // inserts the footprint anew.
                    footprint.id = 0;
                    if (UniversalImport.hasFootprint(db, work.id, footprint)) continue;
                    store.saveFootprint(footprint);
                    counts[1]++;
                }
                for (Store.Quote quote : item.quotes) {
                    quote.workId = work.id;
                    quote.id = 0;
                    if (UniversalImport.hasQuote(db, work.id, quote)) continue;
                    // Unlike writeBook, the counter advances only for quotes that are actually
                    // saved.
                    quote.importOrder = nextTime[0]++;
                    store.saveQuote(quote);
                    counts[2]++;
                }
                // savedIds keeps the work for each item by index, so linkRelated can resolve
                // related entries once every item exists.
                result.savedIds[index] = work.id;
            }
            UniversalImport.linkRelated(store, result, result.savedIds);
            List<Long> saved = new ArrayList<>();
            for (long id : result.savedIds) saved.add(id);
            return saved;
        });
        return counts;
    }

    // The batch add of works (import.batch_works): one title a line, a Free user up to the limit.

    void batch() {
        // The page is wrapped in a frame so the spotlight guide can draw over it.
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout page = activity.page("批量新增作品");
        String[] type = {Store.TYPES[0]};
        TextView typeRow = activity.text("类型：" + type[0], 14, activity.ui.accent, false);
        typeRow.setMinHeight(activity.dp(40));
        typeRow.setOnClickListener(view -> activity.choose("作品类型", Store.TYPES,
                Arrays.asList(Store.TYPES).indexOf(type[0]), which -> {
                    type[0] = Store.TYPES[which];
                    typeRow.setText("类型：" + type[0]);
                }));
        page.addView(typeRow);
        EditText titles = activity.field(page, "每行一部作品", "");
        titles.setSingleLine(false);
        titles.setGravity(Gravity.TOP);
        titles.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        titles.getLayoutParams().height = activity.dp(220);
        TextView help = activity.text("说明：可写成“作品名｜平台”", 13, activity.ui.muted, false);
        // The help text is shown through a confirm dialog whose action does nothing.
        help.setOnClickListener(view -> activity.confirm("示例", "三体\n雾港来信｜微信读书\n山居七年｜豆瓣读书", () -> { }));
        page.addView(help);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(16);
        page.addView(activity.button("新增", () -> addTitles(type[0], titles.getText().toString())), params);
        frame.addView(page);
        activity.push(frame);
        activity.guides.highlight("guide_scene_batch", frame, activity.palette, frame::isShown, null,
                new SpotlightGuide.Step(titles, OnboardingCatalog.message("guide_scene_batch"), false));
    }

    private void addTitles(String type, String text) {
        List<String[]> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            // "雾港来信｜微信读书" splits into a title and a platform. The ASCII or full-width bar and the
            // spaces around it are removed, and a limit of 2 leaves any later bar inside the
            // platform.
            String[] parts = line.trim().split("\\s*[|｜]\\s*", 2);
            // Lines whose cleaned title is empty are dropped.
            String title = ImportedTitle.clean(parts[0]);
            if (!title.isEmpty()) lines.add(new String[]{title, parts.length > 1 ? parts[1] : ""});
        }
        if (lines.isEmpty()) {
            activity.toast("请每行填写一部作品");
            return;
        }
        // The membership check counts every line, including titles that will match existing works,
        // before anything runs in the background.
        if (!Membership.capacity(activity, FeatureGate.BATCH_WORKS, 0, lines.size())) return;
        Store store = activity.store;
        long[] batch = new long[1];
        int[] counts = new int[3];
        List<Long> added = new ArrayList<>();
        activity.background(() -> {
            GuestMode.requirePersonal(activity);
            SQLiteDatabase db = store.getWritableDatabase();
            List<String> ids = new ArrayList<>();
            for (String[] line : lines) ids.add(type + "·" + ExternalImport.normalizedTitle(line[0]));
            batch[0] = ImportHistory.startOrResume(db, BATCH, ids);
            record(db, batch[0], BATCH, "", ids, () -> {
                List<Store.Work> existing = store.works();
                List<Long> saved = new ArrayList<>();
                for (String[] line : lines) {
                    // Matching runs against existing, to which each new work is added below, so
                    // later lines are checked against works added earlier in this batch too.
                    long id = match(existing, line[0], type);
                    if (id == 0) {
                        Store.Work work = new Store.Work();
                        work.title = line[0];
                        work.type = type;
                        work.platform = line[1];
                        work.importSource = BATCH;
                        work.autoImportPending = true;
                        id = store.saveWork(work);
                        existing.add(work);
                        added.add(id);
                        counts[0]++;
                    }
                    // Matched and new works both go into saved, one id per line, for ImportHistory
                    // to record.
                    saved.add(id);
                }
                return saved;
            });
            return counts;
        }, done -> {
            // Only the works this batch created are passed on for lookup.
            finished(batch[0], summary(done));
            // The new works' empty fields are looked up on their sites, one after another.
            if (!added.isEmpty()) activity.lookUpWorks(added);
        });
    }
}
