/*
 * Runs the settings screen's backup features end to end through AppDriver. Records are first put
 * straight into the activity's Store, files are handed to the app with pick(), and results are
 * read back from the store, the shelf or the written file. The tests cover a JSON backup and
 * restore, the readable text export, the zip of TXT books, moving an old single-database layout,
 * an import that fails, and a guest who is refused. A restore that succeeds swaps in a new Store
 * instance, so the tests compare references to tell whether a restore took effect.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 22: backups and their restore, and the readable export, from settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * JUnit makes a fresh temporary directory for each test and deletes it afterwards, so every
     * picked file starts out empty.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void backupOfThreeWorksRestoresThemAfterTheyAreDeleted() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        // The editors belong to other areas: the works are made through the activity's store.
        for (String title : new String[]{"雪国", "边城", "呼兰河传"}) {
            Store.Work work = new Store.Work();
            work.title = title;
            // saveWork returns the new row id, and the footprint and quote below use it to link to
            // their work.
            long id = activity.store.saveWork(work);
            Store.Footprint footprint = new Store.Footprint();
            footprint.workId = id;
            footprint.day = MainActivity.today();
            footprint.status = "进行中";
            activity.store.saveFootprint(footprint);
            Store.Quote quote = new Store.Quote();
            quote.workId = id;
            quote.body = title + "的一句摘抄";
            quote.day = MainActivity.today();
            activity.store.saveQuote(quote);
        }
        File json = files.newFile("yueji-backup.json");
        app.tap("设置");
        app.tap("备份与恢复");
        app.tap("导出 JSON 备份");
        // The file Uri is the answer to the document picker that the export tap opened, so the
        // backup is written to that file.
        app.pick(Uri.fromFile(json));
        app.waitForToast("备份已保存");
        // Removes every work so that any work seen later must come from the restore.
        for (Store.Work work : activity.store.works()) activity.store.deleteWork(work.id);
        // Keeps the current Store so the test can later prove the restore replaced it.
        Store old = activity.store;
        app.tap("从 JSON 备份恢复");
        app.pick(Uri.fromFile(json));
        // Each of the three loop rounds saved one work, one footprint and one quote, so the
        // preview counts 3, 3 and 3.
        app.waitFor("备份含 3 部作品、3 条足迹、3 条摘抄。恢复会替换当前全部记录，确定继续？");
        app.tap("确定");
        app.waitForToast("记录已恢复");
        assertTrue(activity.store != old);
        assertEquals(3, activity.store.works().size());
        assertEquals(3, activity.store.quotePage("", 10, 0).size());

        File text = files.newFile("阅记记录.txt");
        app.tap("导出可读文本");
        app.pick(Uri.fromFile(text));
        app.waitForToast("可读文本已导出");
        String readable = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
        // The readable export must begin with a byte-order mark, then its heading, and must hold
        // every restored quote, such as the one for 边城.
        assertTrue(readable, readable.startsWith("\uFEFF阅记记录") && readable.contains("作品共 3 部")
                && readable.contains("内容：边城的一句摘抄"));
        app.back();
        app.tap("书架");
        app.waitFor("呼兰河传");
    }

    @Test
    public void txtBooksAndOldSingleUserRecordsComeBack() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = new Store.Work();
        work.title = "雪国";
        // The id is written back because both importBook and the later deleteWork need it.
        work.id = activity.store.saveWork(work);
        TxtLibrary.Book book = TxtLibrary.importBook(activity, activity.store, work.id,
                new ByteArrayInputStream("第一章 国境\n穿过县界长长的隧道，便是雪国。\n".getBytes(StandardCharsets.UTF_8)), "雪国.txt");
        File zip = files.newFile("yueji-txt.zip");
        app.tap("设置");
        app.tap("备份与恢复");
        app.tap("导出 TXT 书籍");
        app.pick(Uri.fromFile(zip));
        app.waitForToast("TXT 书籍已导出");
        // Deleting the stored raw text means only the zip restore can make the book available
        // again.
        assertTrue(TxtLibrary.raw(activity, book.bookId).delete());
        app.tap("恢复 TXT 书籍");
        app.pick(Uri.fromFile(zip));
        app.waitForToast("已恢复 1 本 TXT 书籍");
        assertTrue(TxtLibrary.available(activity, book));

        // The old layout kept one database under files/records; it moves into an empty shelf.
        activity.store.deleteWork(work.id);
        // The old layout is rebuilt by hand: one SQLite file at files/records/yueji.db.
        File legacy = new File(activity.getFilesDir(), "records/yueji.db");
        assertTrue(legacy.getParentFile().mkdirs());
        // try-with-resources closes the database before the app opens the same file to migrate it.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null)) {
            db.execSQL("CREATE TABLE works(id INTEGER PRIMARY KEY, title TEXT, type TEXT, created TEXT, updated TEXT)");
            // One row, so the migration preview must report 1 部作品.
            db.execSQL("INSERT INTO works(title, type, created, updated) VALUES('边城', '小说', '2023-05-01', '2023-05-01')");
        }
        app.back();
        app.tap("备份与恢复");
        app.tap("迁移旧版记录");
        app.waitFor("旧版记录：1 部作品；原文件会完整保留。");
        app.tap("确定");
        app.waitForToast("记录已恢复");
        assertEquals("边城", activity.store.works().get(0).title);
        // Migration copies the records and leaves the old file where it was.
        assertTrue(legacy.isFile());
    }

    @Test
    public void aBackupThatFailsToImportKeepsTheOldStore() throws Exception {
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = new Store.Work();
        work.title = "雪国";
        activity.store.saveWork(work);
        Store old = activity.store;
        // The preview passes; the import refuses a version 20 backup without reader settings.
        File json = files.newFile("broken.json");
        // A version 20 backup with empty works and events and no reader settings gets through the
        // preview, but the import rejects it.
        Files.write(json.toPath(), "{\"format\":\"yueji-backup\",\"version\":20,\"works\":[],\"events\":[]}"
                .getBytes(StandardCharsets.UTF_8));
        app.tap("设置");
        app.tap("备份与恢复");
        app.tap("从 JSON 备份恢复");
        app.pick(Uri.fromFile(json));
        app.tap("确定");
        app.waitForToast("备份缺少阅读设置");
        // assertSame shows that the failed import kept the very same Store instance.
        assertSame(old, activity.store);
        assertEquals("雪国", activity.store.works().get(0).title);
    }

    @Test
    public void aGuestIsRefusedBeforeAnyFileIsChosen() {
        // A guest gets the refusal toast straight from the export tap, before any picker is
        // answered.
        AppDriver app = AppDriver.guest();
        app.tap("设置");
        app.tap("备份与恢复");
        app.tap("导出 JSON 备份");
        app.waitForToast("游客示例不能作为个人记录");
    }
}
