/*
 * Checks TxtLibrary and BookImport directly, without the UI. Each test signs in a user, opens a
 * fresh Store holding one work, and closes the store afterwards. Heading rules and charset
 * detection are checked on their own. The other tests import BOOK or a small EPUB, then compare
 * pages, ranges, word counts, search hits and contents entries against offsets worked out from the
 * source text. The GB18030 test shows the stored text is UTF-8 with LF line ends, and offsets
 * count its bytes.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elteren.yueji.account.AccountState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The TXT library's rules: titles, charsets, import, reading back, search, EPUB and edits. */
@RunWith(RobolectricTestRunner.class)
public class TxtLibraryTest {
    /** A contents block at the top, CRLF line ends, and a second chapter past a checkpoint. */
    private static final String BOOK;

    static {
        // The 目录 block repeats both headings with no text under them. Chapter one then has 300
        // lines and chapter two has 3000, enough for several pages.
        StringBuilder text = new StringBuilder("目录\r\n第一章 山\r\n第二章 水\r\n\r\n第一章 山\r\n");
        for (int i = 0; i < 300; i++) text.append("　　青山不改，绿水长流，Hello 世界。\r\n");
        text.append("第二章 水\r\n");
        // Numbering the lines makes 水流2999处 occur exactly once, on the last line.
        for (int i = 0; i < 3000; i++) text.append("　　水流").append(i).append("处，山高水长。\r\n");
        BOOK = text.toString();
    }

    private Context context;
    private Store store;
    /**
     * The work that every import in these tests attaches its book to.
     */
    private long workId;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountState.saveAuth(context, new JSONObject().put("user", new JSONObject().put("id", "u1"))
                .put("access_token", "a").put("refresh_token", "r"));
        AppStorage.prepare(context);
        store = new Store(context);
        Store.Work work = new Store.Work();
        work.title = "山水";
        workId = store.saveWork(work);
    }

    @After
    public void close() {
        store.close();
    }

    /**
     * Encodes text in the given charset and imports it under a .txt name, whereas the EPUB test
     * passes a .epub name.
     */
    private TxtLibrary.Book importText(String text, Charset charset) throws Exception {
        return BookImport.importBook(context, store, workId,
                new ByteArrayInputStream(text.getBytes(charset)), "山水.txt");
    }

    /**
     * Offsets and sizes are measured in UTF-8 bytes; for example, 第二章 水 plus its newline is 14
     * bytes.
     */
    private static int bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    @Test
    public void titleRulesTellHeadingsFromBodyLines() {
        // Headings may carry a full-width indent, follow the number with no space, or be front or
        // back matter such as 序章 or 番外.
        for (String title : new String[]{"第一章 风起", "第12章", "　　第十二章　大雪", "第一章风起云涌",
                "第一卷 潜龙", "第二卷 第三章 入城", "序章", "楔子", "番外一 春日", "后记", "Chapter 3 End"})
            assertTrue(title, TxtLibrary.isChapterTitle(title));
        // Each of these lines starts like a heading yet must be read as body text.
        for (String line : new String[]{"第一章的内容让他很难过。", "第三回合他赢了", "第一节课开始了",
                "第二天，他去了学校。", "第一部分", "第一章，他说。", "序幕拉开了。", "番外的故事很多"})
            assertFalse(line, TxtLibrary.isChapterTitle(line));
        assertTrue(TxtLibrary.isVolumeTitle("第一卷 潜龙"));
        // A volume line that also names a chapter is not a volume title, but it does count as a
        // numbered chapter, while 序章 does not.
        assertFalse(TxtLibrary.isVolumeTitle("第二卷 第三章 入城"));
        assertTrue(TxtLibrary.isCountedChapterTitle("第二卷 第三章 入城"));
        assertFalse(TxtLibrary.isCountedChapterTitle("序章"));
        assertTrue(TxtLibrary.isBackMatterTitle("番外一 春日"));
        assertFalse(TxtLibrary.isBackMatterTitle("第一章 风起"));
        // With the flag set, leading zeros are dropped, so 007 shows as 7.
        assertEquals("第7章 归来", TxtLibrary.displayChapterTitle("第007章 归来", true));
        assertEquals("第007章 归来", TxtLibrary.displayChapterTitle("第007章 归来", false));
    }

    @Test
    public void detectNamesUtf8AndBomsAndFallsBackToGb18030() throws Exception {
        File file = new File(context.getCacheDir(), "charset.txt");
        String text = "第一章 你好\n正文";
        // The cases are BOM-less UTF-8, UTF-8 with a BOM, UTF-16LE with a BOM, and GB18030 bytes
        // with no BOM; each must be named correctly.
        Object[][] cases = {{text.getBytes(StandardCharsets.UTF_8), "UTF-8"},
                {("\uFEFF" + text).getBytes(StandardCharsets.UTF_8), "UTF-8"},
                {("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE), "UTF-16LE"},
                {text.getBytes("GB18030"), "GB18030"}};
        for (Object[] sample : cases) {
            Files.write(file.toPath(), (byte[]) sample[0]);
            assertEquals(sample[1], TxtLibrary.detect(file));
        }
    }

    @Test
    public void importedGbkBookReadsBackByPagesRangesAndWords() throws Exception {
        TxtLibrary.Book book = importText(BOOK, Charset.forName("GB18030"));
        // The stored copy uses LF line ends and UTF-8, so fileSize is the UTF-8 length of the LF
        // text, not the size of the GB18030 input.
        String text = BOOK.replace("\r\n", "\n");
        assertEquals("GB18030", book.encoding);
        assertEquals(bytes(text), book.fileSize);
        assertEquals(text, new String(Files.readAllBytes(TxtLibrary.raw(context, book.bookId).toPath()),
                StandardCharsets.UTF_8));
        // The contents lines at the top have no text of their own, so only the real headings count.
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        assertEquals(2, chapters.size());
        assertEquals(2, book.totalChapters);
        TxtLibrary.Chapter second = chapters.get(1);
        assertEquals("第二章 水", second.title);
        // Searching for the heading followed by its indented body skips the heading's copy in the
        // 目录 block.
        int secondAt = text.indexOf("第二章 水\n　　水流");
        assertEquals(bytes(text.substring(0, secondAt)), second.byteOffset);
        // words counts every character before the heading, including the 目录 lines, except
        // whitespace and full-width spaces.
        assertEquals(text.substring(0, secondAt).replaceAll("[\\s　]", "").length(), second.words);
        assertEquals(second.words, TxtLibrary.wordsAt(store, context, book, second.byteOffset));
        assertEquals(book.totalWords, TxtLibrary.wordsAt(store, context, book, book.fileSize));
        // The first chapter ends where the second begins.
        assertEquals(second.byteOffset, TxtLibrary.chapterEnd(store, workId, chapters.get(0).byteOffset,
                context, book));
        // Three bytes in is just past the heading's first character, still inside chapter two;
        // index is 1-based.
        assertEquals(2, TxtLibrary.chapterAt(store, workId, second.byteOffset + 3).index);

        StringBuilder pages = new StringBuilder();
        int count = 0;
        // Walks the book page by page. Each page starts at the requested offset, its byte span
        // matches its text, and every page but the last ends on a newline. previousPage from a
        // page's end lands on a line start, and the range from there to the end closes what has
        // been read so far.
        for (long offset = 0; offset < book.fileSize; count++) {
            TxtLibrary.Page page = TxtLibrary.page(context, book, offset);
            assertEquals(offset, page.start);
            assertEquals(page.end - page.start, bytes(page.text));
            if (page.end < book.fileSize) assertTrue(page.text.endsWith("\n"));
            pages.append(page.text);
            long back = TxtLibrary.previousPage(context, book, page.end);
            assertTrue(back < page.end);
            assertTrue(pages.toString().endsWith(TxtLibrary.readRange(context, book, back, page.end)));
            assertTrue(back == 0 || TxtLibrary.readRange(context, book, back - 1, back).equals("\n"));
            offset = page.end;
        }
        // More than two pages shows the book really was split.
        assertTrue(count > 2);
        assertEquals(text, pages.toString());

        // Without the optimisation the contents lines come back as entries.
        TxtLibrary.setChapterOptimize(context, book.bookId, false);
        assertFalse(TxtLibrary.chapterOptimizeIndexed(context, book.bookId));
        TxtLibrary.rebuild(context, store, book, true);
        assertEquals(4, TxtLibrary.chapters(store, workId).size());
        assertTrue(TxtLibrary.chapterOptimizeIndexed(context, book.bookId));
    }

    @Test
    public void searchFindsCaseInsensitiveHitsAtTheirBytes() throws Exception {
        TxtLibrary.Book book = importText(BOOK, StandardCharsets.UTF_8);
        // An upper-case query finds the mixed-case text. The body has 300 such lines, but the
        // limit of 80 caps the list.
        List<TxtLibrary.SearchHit> hits = TxtLibrary.search(context, store, book, "HELLO 世", 80);
        assertEquals(80, hits.size());
        for (TxtLibrary.SearchHit hit : hits) {
            assertEquals("第一章 山", hit.chapter);
            assertTrue(hit.excerpt.contains("Hello 世界"));
            // Each hit's byteOffset points at the match itself, which reads back in its original
            // case.
            assertEquals("Hello 世", TxtLibrary.readRange(context, book, hit.byteOffset,
                    hit.byteOffset + bytes("Hello 世")));
        }
        // The single hit on the last line is credited to chapter two.
        List<TxtLibrary.SearchHit> late = TxtLibrary.search(context, store, book, "水流2999处", 80);
        assertEquals(1, late.size());
        assertEquals("第二章 水", late.get(0).chapter);
        assertTrue(TxtLibrary.search(context, store, book, "不在书里", 80).isEmpty());
    }

    @Test
    public void epubMarkersBecomeContentsAndImagesStay() throws Exception {
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(epub)) {
            // A minimal EPUB: container.xml points at content.opf, whose spine puts a.xhtml before
            // b.xhtml, and a.xhtml shows p.png.
            String[][] entries = {{"mimetype", "application/epub+zip"},
                    {"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                    {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                            + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
                            + "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
                            + "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>"},
                    {"OEBPS/a.xhtml", "<html><body><h1>山</h1><p>青山在。</p><img src=\"p.png\"/></body></html>"},
                    {"OEBPS/b.xhtml", "<html><body><h1>水</h1><p>绿水流。</p></body></html>"},
                    {"OEBPS/p.png", "image bytes"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        TxtLibrary.Book book = BookImport.importBook(context, store, workId,
                new ByteArrayInputStream(epub.toByteArray()), "山水.epub");
        String text = TxtLibrary.readRange(context, book, 0, book.fileSize);
        // Chapter markers stay out of the readable text. The image becomes a numbered placeholder,
        // and its bytes are copied to 00001.img.
        assertFalse(text.contains("YUEJI_CHAPTER"));
        assertTrue(text.contains("[[YUEJI_IMAGE:00001]]"));
        assertEquals("image bytes", new String(Files.readAllBytes(
                new File(TxtLibrary.images(context, book.bookId), "00001.img").toPath()), StandardCharsets.UTF_8));
        // An image page holds only the placeholder and the fallback line; a caption on the same
        // line makes it ordinary text.
        assertTrue(TxtLibrary.isEpubImagePage("[[YUEJI_IMAGE:00001]]\n[图片无法显示]"));
        assertFalse(TxtLibrary.isEpubImagePage("[[YUEJI_IMAGE:00001]] 图注"));
        // The titles are no rule headings, so they survive a rebuild only as the book's own contents.
        TxtLibrary.rebuild(context, store, book, true);
        List<String> titles = new ArrayList<>();
        for (TxtLibrary.Chapter chapter : TxtLibrary.chapters(store, workId)) {
            titles.add(chapter.title);
            // Each entry's offset must land on its own title.
            assertTrue(TxtLibrary.readRange(context, book, chapter.byteOffset, book.fileSize)
                    .startsWith(chapter.title));
        }
        assertEquals(List.of("山", "水"), titles);
    }

    @Test
    public void editsMoveLaterChaptersAndPlaceAndRebuildsKeepHandMadeContents() throws Exception {
        TxtLibrary.Book book = importText(BOOK, StandardCharsets.UTF_8);
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        long first = chapters.get(0).byteOffset, second = chapters.get(1).byteOffset;
        // Set on the in-memory book only; the reloaded book is expected to show it moved past the
        // edit.
        book.positionByte = second + 100;
        String replacement = "第一章 山\n只剩一段。\n";
        TxtLibrary.replaceChapter(context, store, book, first, second, replacement);
        // The shift is the replacement's UTF-8 length minus the replaced span's. Here the
        // replacement is 30 bytes and the span includes 300 body lines of 52 bytes each, so the
        // shift is negative and everything after the edit moves up.
        long shift = bytes(replacement) - (second - first);
        TxtLibrary.Book edited = TxtLibrary.get(store, workId);
        assertEquals(book.fileSize + shift, edited.fileSize);
        assertEquals(second + 100 + shift, edited.positionByte);
        TxtLibrary.Chapter moved = TxtLibrary.chapters(store, workId).get(1);
        assertEquals(second + shift, moved.byteOffset);
        assertTrue(TxtLibrary.readRange(context, edited, moved.byteOffset, edited.fileSize)
                .startsWith("第二章 水\n"));

        List<TxtLibrary.Chapter> custom = TxtLibrary.chapters(store, workId);
        // The hand-made entry starts just after chapter two's heading line.
        long interlude = moved.byteOffset + bytes("第二章 水\n");
        // Index 0 is only a placeholder; the checks below expect the entry to come back third,
        // with index 3.
        custom.add(new TxtLibrary.Chapter(0, "插曲", interlude,
                TxtLibrary.wordsAt(store, context, edited, interlude)));
        TxtLibrary.saveChapters(store, edited, custom);
        // The rebuild keeps the hand-made entry instead of falling back to the two rule headings,
        // and it leaves the reading position where the edit put it.
        TxtLibrary.rebuild(context, store, edited, true);
        List<TxtLibrary.Chapter> kept = TxtLibrary.chapters(store, workId);
        assertEquals(3, kept.size());
        assertEquals("插曲", kept.get(2).title);
        assertEquals(3, kept.get(2).index);
        assertEquals(edited.positionByte, TxtLibrary.get(store, workId).positionByte);
    }
}
