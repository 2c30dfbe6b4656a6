/*
 * Drives the app from a signed-up Free shelf through the TXT reader, acting as a user would with
 * taps, typing and touches on the reader's ScrollView. Each test saves its works straight into the
 * Store, writes book bytes to the cache directory and hands that file to the picker. It then
 * checks both what the screen shows and what Store and TxtLibrary keep. Helpers find the first
 * ScrollView in the top window, send short taps at a fraction of its width, and pick actions from
 * the selection menu. Each test builds its own app through ShelfTest.signedUp.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Job 21: book files imported into the TXT reader, and the reader's paging, search, quotes and place. */
@RunWith(RobolectricTestRunner.class)
public class TxtReaderTest {
    /** Five chapters of 60 lines, each line naming its chapter and number. */
    private static final String FIVE_CHAPTERS;

    static {
        // Builds five blocks of 61 lines: a heading and 60 indented lines numbered 0 to 59. A
        // search for 第四章的第5行 therefore matches one line only, because 第50行 puts a 0 before 行.
        StringBuilder text = new StringBuilder();
        for (String number : new String[]{"一", "二", "三", "四", "五"}) {
            text.append("第").append(number).append("章 风起\n");
            // Every body line starts with two full-width spaces, which the expected search hit
            // further down leaves out.
            for (int line = 0; line < 60; line++)
                text.append("　　这是第").append(number).append("章的第").append(line).append("行，山风吹过河岸。\n");
        }
        FIVE_CHAPTERS = text.toString();
    }

    /**
     * The animation clock keeps the last time the test before read; read once here, it follows
     * this test's clock, so the page's fling doesn't start in the future.
     */
    @Before
    public void resetAnimationClock() {
        AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Imports through settings, turns a page, searches, quotes the line after the hit, then checks
     * that leaving and reopening keep the hit's byte offset.
     */
    @Test
    public void importedBookPagesSearchesKeepsAQuoteAndReopensInPlace() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        MainActivity main = (MainActivity) app.top();
        Store.Work work = work(main, "五章书");
        app.tap("设置");
        app.tap("导入书籍文件");
        // The picker receives a file: Uri of the UTF-8 bytes written to the cache directory.
        app.pick(file("五章书.txt", FIVE_CHAPTERS.getBytes(StandardCharsets.UTF_8)));
        app.tap("五章书");
        // The reader opens behind a prompt with a 跳过 button, which must be dismissed before
        // touches reach the page.
        app.waitFor("跳过");
        app.tap("跳过");
        ScrollView scroll = reader(app);
        // Page mode: a tap on the right turns the page; the first tap closes the menu.
        touch(app, scroll, 0.5f);
        app.tap("设置");
        app.tap("翻页方式");
        app.tap("关闭");
        touch(app, scroll, 0.5f);
        // A tap at 0.9 of the width turns the page; since all pages sit in one ScrollView, a turn
        // shows as a scrollY above zero.
        touch(app, scroll, 0.9f);
        assertTrue(scroll.getScrollY() > 0);

        // A centre tap brings the menu back so that its 搜索 entry can be tapped.
        touch(app, scroll, 0.5f);
        app.tap("搜索");
        app.type("搜索正文", "第四章的第5行");
        app.tap("正文");
        // The hit row joins the chapter heading and the matched line with a newline, without the
        // line's indent.
        app.waitFor("第四章 风起\n这是第四章的第5行，山风吹过河岸。");
        app.tap("第四章 风起\n这是第四章的第5行，山风吹过河岸。");
        assertNotNull(app.find("第四章 风起"));
        select(scroll, "第四章的第6行", "加入摘抄");
        app.tap("保存摘抄");
        // The work had no quotes before, so index 0 is the one just saved.
        Store.Quote quote = main.store.quotes(work.id).get(0);
        assertEquals("第四章的第6行", quote.body);
        assertEquals("第四章 风起", quote.chapter);

        // Six minutes of reading make a reader footprint; back then asks whether to return to
        // where the search began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // 退出阅读 leaves without going back to where the search began, so the stored place stays at
        // the hit.
        app.back();
        app.tap("退出阅读");
        // The stored place is a UTF-8 byte count, not a char count. Each CJK character and each
        // full-width space takes 3 bytes and each ASCII digit, space or newline takes 1. The
        // heading 第一章 风起 plus its newline is therefore 5×3 + 2 = 17 bytes.
        long hit = FIVE_CHAPTERS.substring(0, FIVE_CHAPTERS.indexOf("　　这是第四章的第5行"))
                .getBytes(StandardCharsets.UTF_8).length;
        assertEquals(hit, TxtLibrary.get(main.store, work.id).positionByte);
        // The footprint made after six idle minutes is tagged with the origin reader.
        assertEquals("reader", main.store.footprints(work.id).get(0).origin);
        // Opened again from the work's detail page, the page starts at the same line.
        app.tap("书架");
        // The book is reached this time from the work's detail page, not from the settings import.
        app.tap("五章书");
        app.waitFor("关联作品");
        read(app);
        assertNotNull(app.find("第四章 风起"));
        app.back();
        assertTrue(app.top() instanceof MainActivity);
        // Leaving the reopened book without moving keeps the same byte offset.
        assertEquals(hit, TxtLibrary.get(main.store, work.id).positionByte);
    }

    @Test
    public void archiveEntriesInGb18030AndEpubImagesReachTheReader() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        MainActivity main = (MainActivity) app.top();
        work(main, "千字文");
        work(main, "山水");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // This entry is GB18030 bytes and the next one is UTF-8, so the decoded start checked
            // below shows the encoding was detected per entry.
            entry(out, "甲.txt", "第一章 开始\n　　天地玄黄，宇宙洪荒。\n".getBytes(Charset.forName("GB18030")));
            entry(out, "乙.txt", "第一章 乙\n乙的正文。\n".getBytes(StandardCharsets.UTF_8));
        }
        importBook(app, "千字文");
        app.pick(file("合集.zip", zip.toByteArray()));
        // An archive with several .txt entries lists them by entry name for the user to choose.
        app.waitFor("甲.txt");
        app.tap("甲.txt");
        app.waitFor("跳过");
        assertTrue(text(app).startsWith("第一章 开始\n　　天地玄黄，宇宙洪荒。"));
        app.tap("跳过");
        // Two backs leave the reader before the second import begins.
        app.back();
        app.back();

        // A blank 40×30 RGB image encoded as PNG, the only image in the EPUB.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(epub)) {
            // container.xml points to OEBPS/content.opf, whose spine orders a.xhtml before
            // b.xhtml.
            entry(out, "META-INF/container.xml", ("<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            entry(out, "OEBPS/content.opf", ("<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                    + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
            // The img src is relative to a.xhtml's folder, so it resolves to OEBPS/p.png.
            entry(out, "OEBPS/a.xhtml", "<html><body><h1>山</h1><p>青山在。</p><img src=\"p.png\"/></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
            entry(out, "OEBPS/b.xhtml", "<html><body><h1>水</h1><p>绿水流。</p></body></html>".getBytes(StandardCharsets.UTF_8));
            entry(out, "OEBPS/p.png", png.toByteArray());
        }
        importBook(app, "山水");
        app.pick(file("山水.epub", epub.toByteArray()));
        // 山 is the first chapter's heading, so waiting for it waits for the EPUB to be shown.
        app.waitFor("山");
        Spanned shown = (Spanned) ((TextView) reader(app).getChildAt(0)).getText();
        // Exactly one ImageSpan must appear, one per img in the book.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // The string YUEJI_CHAPTER must not show in the page text.
        assertFalse(shown.toString().contains("YUEJI_CHAPTER"));
    }

    @Test
    public void garbledTextWarnsOnceAndContentsEditsOutliveARebuild() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        MainActivity main = (MainActivity) app.top();
        // Takes the first 200 chars of the chapters, encoded in GB18030 where most CJK characters
        // take 2 bytes.
        byte[] garbled = (FIVE_CHAPTERS.substring(0, 200) + "\n").getBytes(Charset.forName("GB18030"));
        // Sets every second byte from 40 to 118 to 0xFF, 40 bytes in all, so the decoded text goes
        // bad.
        for (int index = 40; index < 120; index += 2) garbled[index] = (byte) 0xFF;
        Store.Work work = work(main, "五章书");
        importBook(app, "五章书");
        app.pick(file("五章书.txt", garbled));
        // The garbled-text warning appears on the first open and must be acknowledged before the
        // reader is usable.
        app.waitFor("文字可能存在乱码");
        app.tap("知道了");
        app.waitFor("跳过");
        app.tap("跳过");
        app.back();
        // Opening the same book again must not warn a second time.
        read(app);
        assertTrue(app.top() instanceof TxtReaderActivity);
        assertNull(app.find("文字可能存在乱码"));
        app.back();

        // A book of the work is replaced from settings' import.
        app.back();
        // Re-importing the same title from settings replaces the garbled book with the clean UTF-8
        // text.
        app.tap("设置");
        app.tap("导入书籍文件");
        app.pick(file("五章书.txt", FIVE_CHAPTERS.getBytes(StandardCharsets.UTF_8)));
        app.tap("五章书");
        app.waitFor("第一章 风起");
        touch(app, reader(app), 0.5f);
        app.tap("目录");
        // A long press on a contents row opens its menu, here used to rename chapter 2.
        app.hold("第二章 风起");
        app.tap("修改名称");
        app.type("目录名称", "第二章 雨落");
        app.tap("保存");
        // Chapter 3 is removed from the contents through a confirmed 移除.
        app.hold("第三章 风起");
        app.tap("从目录移除");
        app.tap("移除");
        app.tap("第一章 风起");
        touch(app, reader(app), 0.5f);
        // Turning the chapter display optimisation off indexes the book again.
        app.tap("设置");
        app.tap("章节显示优化");
        // Runs the app until the relayout notice is gone, meaning the rebuilt index is stored.
        app.until(() -> app.find("正在重新排版…") == null);
        app.tap("目录");
        List<String> titles = new ArrayList<>();
        // The rename and the removal must survive the rebuild, leaving four titles in order.
        for (TxtLibrary.Chapter chapter : TxtLibrary.chapters(main.store, work.id)) titles.add(chapter.title);
        assertEquals(List.of("第一章 风起", "第二章 雨落", "第四章 风起", "第五章 风起"), titles);
        assertNotNull(app.find("第二章 雨落"));
    }

    @Test
    public void freeUserMeetsTheReaderGatesAndTheFontCheck() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        work((MainActivity) app.top(), "五章书");
        importBook(app, "五章书");
        app.pick(file("五章书.txt", FIVE_CHAPTERS.getBytes(StandardCharsets.UTF_8)));
        app.waitFor("跳过");
        app.tap("跳过");
        touch(app, reader(app), 0.5f);
        app.tap("设置");
        // Each of the two Pro rows shows the membership prompt, which is closed by staying on the
        // Free plan.
        for (String row : new String[]{"自动翻页", "导入字体"}) {
            app.tap(row);
            app.tap("继续使用免费版");
            // A prompt closed less than 800 ms ago keeps the next one away.
            for (int round = 0; round < 8; round++) app.settle();
        }
        app.tap("关闭");
        app.tap("主题");
        // The gallery background is Pro too, so the same prompt is closed before the font row is
        // used.
        app.tap("从图库新建阅读背景（Pro）");
        app.tap("继续使用免费版");
        // The stand-in font host's file fails the fixed size and SHA-256 check.
        app.tap(app.texts().stream().filter(text -> text.startsWith("阅读字体")).findFirst().get());
        // The font row's label is the font name, a newline, then the label AppFonts gives for its
        // download.
        app.tap("霞鹜文楷\n" + AppFonts.downloadLabel(app.top(), AppFonts.WENKAI));
        app.waitFor("字体下载未完成");
        // After the failed download the font must still be unavailable.
        assertFalse(AppFonts.available(app.top(), AppFonts.WENKAI));
    }

    /**
     * Saves a work with only a title and keeps the id saveWork returns, so tests can read that
     * work's records later.
     */
    private static Store.Work work(MainActivity main, String title) {
        Store.Work work = new Store.Work();
        work.title = title;
        work.id = main.store.saveWork(work);
        return work;
    }

    /** Opens the work's detail page from the shelf and asks to import its local book: the picker opens. */
    private static void importBook(AppDriver app, String title) {
        // Starts from ShelfTest.detail, which opens the titled work's detail page.
        ShelfTest.detail(app, title);
        app.tap("导入本地书籍");
    }

    /** Taps the detail page's entry that opens 五章书.txt in the reader. */
    private static void read(AppDriver app) {
        // Matches by prefix, since the label goes on with a reading percentage that changes as the
        // book is read.
        app.until(() -> app.texts().stream().anyMatch(text -> text.startsWith("阅读《五章书.txt》")));
        app.tap(app.texts().stream().filter(text -> text.startsWith("阅读《五章书.txt》")).findFirst().get());
    }

    /**
     * Files.write truncates an existing file, so a later import under the same name replaces the
     * earlier bytes.
     */
    private static Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /**
     * Leaves the entry open; the next putNextEntry or the stream's close ends it.
     */
    private static void entry(ZipOutputStream out, String name, byte[] bytes) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
    }

    /** The reader's scrolling page; its child is the text. */
    private static ScrollView reader(AppDriver app) {
        // Breadth-first walk from the decor view that returns the first ScrollView found, which is
        // the one nearest the root.
        List<View> views = new ArrayList<>(List.of(app.top().getWindow().getDecorView()));
        for (int index = 0; index < views.size(); index++) {
            if (views.get(index) instanceof ScrollView) return (ScrollView) views.get(index);
            if (views.get(index) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(index);
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
            }
        }
        // Reached only when no ScrollView is in the top window.
        throw new AssertionError("no reader page");
    }

    private static String text(AppDriver app) {
        return ((TextView) reader(app).getChildAt(0)).getText().toString();
    }

    /** A short tap at half the page's height and at across its width: 0.5 the menu, 0.9 the next page. */
    private static void touch(AppDriver app, ScrollView page, float at) {
        // Down and up share one down time and are 40 ms apart, which keeps the gesture a short tap
        // rather than a long press. The coordinates are relative to the page.
        long now = SystemClock.uptimeMillis();
        float x = page.getWidth() * at, y = page.getHeight() * 0.5f;
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Five settle rounds let the tap's handlers and any menu they open run before the caller
        // goes on.
        for (int round = 0; round < 5; round++) app.settle();
    }

    /** Selects text and picks action from the selection menu, as a long press on the text does. */
    private static void select(ScrollView page, String text, String action) {
        // The selection starts at the first place the text occurs in the page.
        TextView content = (TextView) page.getChildAt(0);
        int start = content.getText().toString().indexOf(text);
        Selection.setSelection((Spannable) content.getText(), start, start + text.length());
        // Passing the text view's own custom callback makes the floating menu hold the app's
        // actions.
        ActionMode mode = content.startActionMode(content.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        // Performs every item whose title equals the action.
        for (int index = 0; index < menu.size(); index++)
            if (action.contentEquals(menu.getItem(index).getTitle()))
                menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        // Clears the selection so that later taps don't act on it.
        Selection.removeSelection((Spannable) content.getText());
    }
}
