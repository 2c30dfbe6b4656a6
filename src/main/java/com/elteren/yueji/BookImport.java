/*
 * Turns an uploaded book (plain text, a ZIP or RAR of text files, or an EPUB) into one UTF-8 text
 * stream for TxtLibrary. Each entry point copies the input into a uniquely named cache file capped
 * at 512 MB, opens it as an archive, writes the extracted text through a size-limited stream, and
 * deletes its temporary files in a finally block. For ZIP and RAR, text entries are filtered, put
 * in natural order and decoded with the charset TxtLibrary.detect reports. A null target demands a
 * single text entry, a path selects that one entry, and "*" joins all of them under headings. For
 * EPUB, the container and OPF files decide the reading order, chapter titles come from nav or NCX
 * documents, and images are copied into a directory and replaced by markers in the text.
 */
package com.elteren.yueji;

import android.content.Context;
import android.text.Html;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class BookImport {
    /**
     * Counts every archive entry, directories included; entry number 10,001 makes the import fail.
     */
    private static final int MAX_ENTRIES = 10000;
    /**
     * 512 × 1048576 = 536,870,912 bytes, the cap applied both to the copied upload and to the
     * extracted text.
     */
    private static final long MAX_BYTES = 512L * 1048576;
    /**
     * Group 1 holds the attribute text of each img tag; (?is) makes the match case-insensitive and
     * lets a tag span lines.
     */
    private static final Pattern IMAGE = Pattern.compile(
            "(?is)<img\\b([^>]*)>");
    /**
     * The lazy body makes each match stop at the first closing anchor tag; group 1 is the
     * attributes and group 2 the link text.
     */
    private static final Pattern LINK = Pattern.compile(
            "(?is)<a\\b([^>]*)>(.*?)</a>");
    /**
     * A body ends at its closing tag or, through the non-consuming lookahead, at the next opening
     * navPoint. A parent's match therefore holds its own label and content before its first child,
     * and the next search still starts at that child.
     */
    private static final Pattern NAV_POINT = Pattern.compile(
            "(?is)<navPoint\\b[^>]*>(.*?)(?:</navPoint>|(?=<navPoint\\b))");

    private BookImport() {
    }

    /**
     * Decides by file extension alone, lower-cased with the root locale so that names like
     * "BOOK.TXT" match in any device locale.
     */
    static boolean supports(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        return label.endsWith(".txt") || label.endsWith(".zip")
                || label.endsWith(".rar") || label.endsWith(".epub");
    }

    /**
     * Plain text is streamed straight to TxtLibrary without a temporary copy. Every other format
     * is copied into the cache first, extracted into a sibling .txt file, and that file is then
     * imported together with the EPUB image directory. The image directory is empty unless an EPUB
     * saved images into it.
     */
    static TxtLibrary.Book importBook(Context context, Store store, long id,
                                      InputStream input, String name) throws Exception {
        String label = name.toLowerCase(Locale.ROOT);
        if (label.endsWith(".txt")) {
            return TxtLibrary.importBook(context, store, id, input, name);
        }
        if (!supports(name)) {
            throw new Exception("请选择 TXT、ZIP、RAR 或 EPUB 文件");
        }

        // The three paths share one random base name, so parallel imports never touch each other's
        // files.
        File source = new File(context.getCacheDir(), "book-" + UUID.randomUUID());
        File output = new File(source.getPath() + ".txt");
        File images = new File(source.getPath() + ".images");
        try {
            try (OutputStream out = new LimitedOutputStream(
                    new FileOutputStream(source), MAX_BYTES, "文件超过 512 MB")) {
                copy(input, out);
            }
            if (source.length() == 0) throw new Exception("文件为空");
            try (OutputStream text = new LimitedOutputStream(
                    new FileOutputStream(output), MAX_BYTES, "正文超过 512 MB")) {
                // RAR is read with a null target, so a RAR holding more than one text entry fails
                // here and needs extractBook with a chosen entry.
                if (label.endsWith(".rar")) {
                    rar(context, source, text, null);
                } else try (ZipFile zip = openZip(source)) {
                    if (label.endsWith(".epub")) {
                        // mkdir returns false if the directory already exists or cannot be made,
                        // and EpubImages needs a fresh, empty directory.
                        if (!images.mkdir()) throw new Exception("无法暂存 EPUB 图片");
                        epub(zip, text, images);
                    } else {
                        zipText(context, zip, text, null);
                    }
                }
            }
            // The writing stream is already closed here, so the length check sees everything that
            // was written.
            if (output.length() == 0) throw new Exception("未找到可阅读的正文");
            try (InputStream text = new FileInputStream(output)) {
                return TxtLibrary.importBook(context, store, id, text, name, images);
            }
        } finally {
            source.delete();
            output.delete();
            File[] local = images.listFiles();
            // One level of deletion is enough because EpubImages writes only flat files into this
            // directory.
            if (local != null) for (File item : local) item.delete();
            images.delete();
        }
    }

    /**
     * Lists the selectable text entries so a user can choose one. The names can be passed back as
     * extractBook's target. ZIP names are sorted with compareNames, while RAR names keep the
     * archive's header order.
     */
    static List<String> textEntries(Context context, InputStream input, String name)
            throws Exception {
        File source = new File(context.getCacheDir(), "book-list-" + UUID.randomUUID());
        try {
            try (OutputStream out = new LimitedOutputStream(
                    new FileOutputStream(source), MAX_BYTES, "文件超过 512 MB")) {
                copy(input, out);
            }
            List<String> result = new ArrayList<>();
            int entries = 0;
            if (name.toLowerCase(Locale.ROOT).endsWith(".rar")) {
                try (Archive archive = new Archive(source)) {
                    for (FileHeader item : archive.getFileHeaders()) {
                        if (++entries > MAX_ENTRIES)
                            throw new Exception("压缩包文件过多");
                        if (!item.isDirectory() && isText(item.getFileName()))
                            result.add(item.getFileName());
                    }
                }
            } else try (ZipFile zip = openZip(source)) {
                Enumeration<? extends ZipEntry> all = zip.entries();
                while (all.hasMoreElements()) {
                    ZipEntry item = all.nextElement();
                    if (++entries > MAX_ENTRIES) throw new Exception("压缩包文件过多");
                    if (!item.isDirectory() && isText(item.getName())) result.add(item.getName());
                }
                result.sort(BookImport::compareNames);
            }
            if (result.isEmpty()) throw new Exception("压缩包中没有 TXT 文件");
            // Selection is by exact path, so two entries with the same path could not be told
            // apart.
            if (new HashSet<>(result).size() != result.size())
                throw new Exception("压缩包中有同路径的 TXT，无法区分所选文件");
            return result;
        } finally {
            source.delete();
        }
    }

    /**
     * Writes the text into the caller's stream. NonClosingOutputStream lets the try block close
     * the limiter, which flushes the data, without closing the caller's stream. The target is
     * null, an entry path or "*", as in zipText. images is only used for EPUB and must not exist
     * yet.
     */
    static void extractBook(Context context, InputStream input, String name,
                            String target, OutputStream output, File images)
            throws Exception {
        File source = new File(context.getCacheDir(), "book-extract-" + UUID.randomUUID());
        try {
            try (OutputStream out = new LimitedOutputStream(
                    new FileOutputStream(source), MAX_BYTES, "文件超过 512 MB")) {
                copy(input, out);
            }
            try (OutputStream text = new LimitedOutputStream(
                    new NonClosingOutputStream(output), MAX_BYTES, "正文超过 512 MB")) {
                if (name.toLowerCase(Locale.ROOT).endsWith(".rar")) {
                    rar(context, source, text, target);
                    // Returning inside the try still closes and flushes the text stream first.
                    return;
                }
                try (ZipFile zip = openZip(source)) {
                    if (name.toLowerCase(Locale.ROOT).endsWith(".epub")) {
                        if (!images.mkdir()) throw new Exception("无法暂存 EPUB 图片");
                        epub(zip, text, images);
                    } else {
                        zipText(context, zip, text, target);
                    }
                }
            }
        } finally {
            source.delete();
        }
    }

    /**
     * Opens the ZIP with the default UTF-8 entry names and enumerates every name through
     * validateZip. A name that fails to decode therefore shows up here instead of during later
     * reads. Only decoding-style failures fall back to GB18030; any other error closes the file
     * and is rethrown. A failed GB18030 attempt is also closed before its exception propagates.
     */
    private static ZipFile openZip(File source) throws Exception {
        ZipFile zip = null;
        try {
            zip = new ZipFile(source);
            validateZip(zip);
            return zip;
        } catch (IllegalArgumentException | ZipException ignored) {
            // Entry names that are not valid UTF-8 are retried as GB18030.
            if (zip != null) zip.close();
            ZipFile legacy = new ZipFile(source, Charset.forName("GB18030"));
            try {
                validateZip(legacy);
                return legacy;
            } catch (Exception e) {
                legacy.close();
                throw e;
            }
        } catch (Exception e) {
            if (zip != null) zip.close();
            throw e;
        }
    }

    /**
     * Walks every entry once; calling getName forces each name to be decoded, and the walk also
     * enforces MAX_ENTRIES.
     */
    private static void validateZip(ZipFile zip) throws Exception {
        int entries = 0;
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            if (++entries > MAX_ENTRIES) throw new Exception("压缩包文件过多");
            all.nextElement().getName();
        }
    }

    /**
     * Collects the text entries and sorts them naturally, then copies each selected entry to its
     * own cache file. appendText needs a file because charset detection reads the bytes before
     * decoding them. A heading is written only when "*" selects more than one entry. The found
     * flag tells a missing target apart from an archive with no text.
     */
    private static void zipText(Context context, ZipFile zip, OutputStream out,
                                String target) throws Exception {
        List<ZipEntry> texts = new ArrayList<>();
        int entries = 0;
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            ZipEntry item = all.nextElement();
            if (++entries > MAX_ENTRIES) throw new Exception("压缩包文件过多");
            if (!item.isDirectory() && isText(item.getName())) texts.add(item);
        }
        if (texts.isEmpty()) throw new Exception("压缩包中没有 TXT 文件");
        // The sort is stable, so names that compareNames treats as equal keep their archive order.
        texts.sort((first, second) -> compareNames(first.getName(), second.getName()));
        if (target == null && texts.size() > 1)
            throw new Exception("请先选择压缩包中的一本 TXT");
        boolean found = false;
        for (ZipEntry item : texts) {
            // With "*" every entry passes this filter; with a path only the exact match does.
            if (target != null && !target.equals("*") && !item.getName().equals(target)) continue;
            File temp = entryFile(context);
            try {
                try (InputStream in = zip.getInputStream(item);
                     OutputStream body = new LimitedOutputStream(
                             new FileOutputStream(temp), MAX_BYTES, "TXT 超过 512 MB")) {
                    copy(in, body);
                }
                appendText(temp, out, item.getName(), "*".equals(target)
                        && texts.size() > 1);
            } finally {
                temp.delete();
            }
            found = true;
        }
        if (!found) throw new Exception("所选 TXT 不在压缩包中");
    }

    /**
     * Follows the same flow as zipText for RAR archives read with junrar. Encryption is checked
     * only on the entries actually selected, so an archive whose other entries are encrypted still
     * works.
     */
    private static void rar(Context context, File source, OutputStream out,
                            String target) throws Exception {
        try (Archive archive = new Archive(source)) {
            List<FileHeader> texts = new ArrayList<>();
            int entries = 0;
            for (FileHeader item : archive.getFileHeaders()) {
                if (++entries > MAX_ENTRIES) throw new Exception("压缩包文件过多");
                if (!item.isDirectory() && isText(item.getFileName())) texts.add(item);
            }
            if (texts.isEmpty()) throw new Exception("压缩包中没有 TXT 文件");
            texts.sort((first, second) -> compareNames(first.getFileName(),
                    second.getFileName()));
            if (target == null && texts.size() > 1)
                throw new Exception("请先选择压缩包中的一本 TXT");
            boolean found = false;
            for (FileHeader item : texts) {
                if (target != null && !target.equals("*") && !item.getFileName().equals(target))
                    continue;
                if (item.isEncrypted()) throw new Exception("暂不支持加密 RAR");
                File temp = entryFile(context);
                try {
                    try (OutputStream body = new LimitedOutputStream(
                            new FileOutputStream(temp), MAX_BYTES, "TXT 超过 512 MB")) {
                        // junrar writes the entry into the limiter, so an oversized entry stops at
                        // 512 MB instead of filling the cache.
                        archive.extractFile(item, body);
                    }
                    appendText(temp, out, item.getFileName(), "*".equals(target)
                            && texts.size() > 1);
                } finally {
                    temp.delete();
                }
                found = true;
            }
            if (!found) throw new Exception("所选 TXT 不在压缩包中");
        }
    }

    private static File entryFile(Context context) {
        return new File(context.getCacheDir(), "book-entry-" + UUID.randomUUID());
    }

    /**
     * Decodes one extracted entry with the charset named by TxtLibrary.detect and re-encodes it as
     * UTF-8 into out. With REPORT, undecodable bytes throw instead of being silently replaced.
     * Closing the writer flushes its buffer but leaves out open for the next entry, and the
     * trailing newline keeps entries from running together.
     */
    private static void appendText(File source, OutputStream out, String name,
                                   boolean heading) throws Exception {
        Charset charset = Charset.forName(TxtLibrary.detect(source));
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(source), charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT));
             OutputStreamWriter body = new OutputStreamWriter(
                     new NonClosingOutputStream(out), StandardCharsets.UTF_8)) {
            heading(body, name, heading);
            char[] buffer = new char[8192];
            int count;
            boolean first = true;
            while ((count = in.read(buffer)) != -1) {
                // Skip a byte order mark at the start of the text.
                int start = first && count > 0 && buffer[0] == '\uFEFF' ? 1 : 0;
                body.write(buffer, start, count - start);
                first = false;
            }
            body.write('\n');
        }
    }

    /**
     * Accepts .txt names after turning backslashes into slashes. It rejects the __macosx folder,
     * "._" files inside folders, and any file whose last path segment starts with a dot, which
     * also covers a top-level "._a.txt". For example "Book\\1.TXT" passes and "books/._1.txt" does
     * not.
     */
    private static boolean isText(String name) {
        String entry = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        return entry.endsWith(".txt")
                && !entry.startsWith("__macosx/")
                && !entry.contains("/._")
                && !entry.substring(entry.lastIndexOf('/') + 1).startsWith(".");
    }

    /**
     * Natural order: digit runs are compared as numbers and other characters are compared
     * case-insensitively. Leading zeros are stripped, then the shorter run is smaller, and equal
     * lengths compare as strings, so runs of any length work without overflow. For "ch2.txt" and
     * "ch10.txt", the runs "2" and "10" have lengths 1 and 2, so ch2 sorts first.
     */
    private static int compareNames(String first, String second) {
        int x = 0;
        int y = 0;
        while (x < first.length() && y < second.length()) {
            char a = first.charAt(x);
            char b = second.charAt(y);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int xStart = x;
                int yStart = y;
                while (x < first.length() && Character.isDigit(first.charAt(x))) x++;
                while (y < second.length() && Character.isDigit(second.charAt(y))) y++;
                // The lookahead keeps a lone zero, so "000" becomes "0" instead of an empty
                // string.
                String xNumber = first.substring(xStart, x).replaceFirst("^0+(?!$)", "");
                String yNumber = second.substring(yStart, y).replaceFirst("^0+(?!$)", "");
                if (xNumber.length() != yNumber.length())
                    return Integer.compare(xNumber.length(), yNumber.length());
                int number = xNumber.compareTo(yNumber);
                if (number != 0) return number;
            } else {
                int text = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (text != 0) return text;
                x++;
                y++;
            }
        }
        // When one name is a prefix of the other, the one with fewer characters left sorts first;
        // "a" comes before "ab".
        return Integer.compare(first.length() - x, second.length() - y);
    }

    /**
     * Writes a blank line, then the entry's last path segment without its .txt suffix. For example
     * "vol1\\Ch 3.TXT" gives "Ch 3".
     */
    private static void heading(OutputStreamWriter out, String name, boolean enabled)
            throws Exception {
        if (!enabled) return;
        String entry = name.replace('\\', '/');
        String title = entry.substring(entry.lastIndexOf('/') + 1)
                .replaceFirst("(?i)\\.txt$", "");
        out.write("\n" + title + "\n");
    }

    /**
     * Reads container.xml for the first rootfile's OPF path. The manifest then maps HTML item ids
     * to resolved paths and records nav documents and the NCX path. Titles are gathered from nav
     * documents first and then the NCX; because of putIfAbsent, the first title for a path wins.
     * Spine items in order are filtered, stripped, titled and converted to plain text with chapter
     * and image markers. The import fails if no chapter marker was written.
     */
    private static void epub(ZipFile zip, OutputStream output, File imageDir) throws Exception {
        ZipEntry container = zip.getEntry("META-INF/container.xml");
        if (container == null) throw new Exception("EPUB 缺少书籍目录");
        Document containerXml = xml(zip, container);
        NodeList files = containerXml.getElementsByTagNameNS("*", "rootfile");
        if (files.getLength() == 0) throw new Exception("EPUB 缺少内容清单");
        String opfPath = ((Element) files.item(0)).getAttribute("full-path");
        ZipEntry opfEntry = zip.getEntry(opfPath);
        if (opfEntry == null) throw new Exception("EPUB 内容清单缺失");
        Document opf = xml(zip, opfEntry);
        Map<String, String> items = new HashMap<>();
        Map<String, String> titles = new HashMap<>();
        List<String> tocDocuments = new ArrayList<>();
        NodeList manifest = opf.getElementsByTagNameNS("*", "item");
        String ncxPath = "";
        for (int i = 0; i < manifest.getLength(); i++) {
            Element item = (Element) manifest.item(i);
            String href = resolve(opfPath, item.getAttribute("href"));
            String mediaType = item.getAttribute("media-type");
            // contains("html") covers both application/xhtml+xml and text/html.
            if (mediaType.contains("html")) items.put(item.getAttribute("id"), href);
            // Padding with spaces makes "nav" match only as a whole token, so "nav scripted"
            // matches and "navigation" does not.
            if ((" " + item.getAttribute("properties") + " ").contains(" nav "))
                tocDocuments.add(href);
            if (mediaType.equals("application/x-dtbncx+xml")) ncxPath = href;
        }
        for (String tocDocument : tocDocuments) readNavTitles(zip, tocDocument, titles);
        if (!ncxPath.isEmpty()) readNcxTitles(zip, ncxPath, titles);

        NodeList spine = opf.getElementsByTagNameNS("*", "itemref");
        int chapters = 0;
        EpubImages images = new EpubImages(zip, imageDir);
        for (int i = 0; i < spine.getLength(); i++) {
            Element ref = (Element) spine.item(i);
            if ("no".equals(ref.getAttribute("linear"))) continue;
            String href = items.get(ref.getAttribute("idref"));
            // Skips unknown ids, nav documents and files whose names look like a table of
            // contents.
            if (href == null || tocDocuments.contains(href) || isTocPath(href)) continue;
            ZipEntry htmlEntry = zip.getEntry(href);
            if (htmlEntry == null) throw new Exception("EPUB 正文缺失：" + href);
            // Each chapter is capped at 16 × 1048576 bytes and always decoded as UTF-8.
            String html = new String(readLimited(zip.getInputStream(htmlEntry),
                    16 * 1048576), StandardCharsets.UTF_8);
            if (isTocDocument(html)) continue;
            // The backreference \1 ties each closing tag to its opening name, and the lazy body
            // removes each element up to its first matching close.
            html = html.replaceAll("(?is)<(script|style|svg|nav)\\b[^>]*>.*?</\\1>", "");
            String title = titles.get(href);
            // Falls back to the chapter's first h1 to h3 heading when the nav or NCX title is
            // missing, empty or a volume title.
            if (title == null || title.isEmpty() || TxtLibrary.isVolumeTitle(title))
                title = epubTitle(title, firstHeading(html));
            boolean untitled = title.isEmpty();
            // Numbers untitled chapters from the count written so far; with four chapters already
            // written, the next gets 5.
            if (untitled) title = "第" + (chapters + 1) + "章";
            // Removing "]]" keeps a title from ending the chapter marker early.
            title = title.replaceAll("[\\r\\n]+", " ").replace("]]", " ").trim();
            Matcher image = IMAGE.matcher(html);
            // appendReplacement takes a StringBuffer, and quoteReplacement makes "$" or "\" in a
            // replacement count as literal text.
            StringBuffer renamed = new StringBuffer();
            while (image.find()) {
                String replacement = images.save(href, attribute(image.group(1), "src"));
                image.appendReplacement(renamed, Matcher.quoteReplacement(replacement));
            }
            image.appendTail(renamed);
            String text = Html.fromHtml(renamed.toString(), Html.FROM_HTML_MODE_LEGACY)
                    .toString().trim();
            if (!text.isEmpty()) {
                // An untitled page that TxtLibrary.isEpubImagePage accepts gets no chapter marker,
                // so its text is added to the previous chapter without raising the count.
                if (!untitled || !TxtLibrary.isEpubImagePage(text)) {
                    output.write(("[[YUEJI_CHAPTER:" + title + "]]\n")
                            .getBytes(StandardCharsets.UTF_8));
                    chapters++;
                }
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.write("\n\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        if (chapters == 0) throw new Exception("EPUB 中没有可阅读的正文");
    }

    /**
     * Matches names such as "toc.xhtml", "nav.html", "contents-01.htm" or
     * "table_of_contents.xhtml"; the dots in "table.of" match any character. Only the last path
     * segment is checked.
     */
    private static boolean isTocPath(String href) {
        String file = href.substring(href.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return file.matches("(?:toc|nav|contents?|table.of.contents?)(?:[-_.0-9].*)?\\.(?:xhtml|html|htm)");
    }

    /**
     * A page counts as a table of contents if it has a nav tagged toc or doc-toc. It also counts
     * if it has at least three links plus either a toc class or a title or h1 to h3 starting with
     * a contents word. Link counting stops at three.
     */
    private static boolean isTocDocument(String html) {
        if (Pattern.compile("(?is)<nav\\b[^>]*(?:epub:type|role)\\s*=\\s*['\"][^'\"]*\\b(?:toc|doc-toc)\\b")
                .matcher(html).find()) return true;
        Matcher links = LINK.matcher(html);
        int count = 0;
        while (links.find() && count < 3) count++;
        return count >= 3 && Pattern.compile("(?is)(?:class\\s*=\\s*['\"][^'\"]*\\btoc\\b"
                + "|<(?:title|h[1-3])\\b[^>]*>\\s*(?:目录|contents|table of contents))")
                .matcher(html).find();
    }

    /**
     * Returns the plain text of the first h1 to h3 heading, or "" when there is none.
     */
    private static String firstHeading(String html) {
        Matcher heading = Pattern.compile("(?is)<h[1-3]\\b[^>]*>(.*?)</h[1-3]>").matcher(html);
        if (!heading.find()) return "";
        return Html.fromHtml(heading.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * opfTitle is the title from the nav or NCX map, and heading is the page's first heading. The
     * heading wins when opfTitle is absent. It also wins when TxtLibrary.isVolumeTitle accepts
     * opfTitle and isChapterTitle accepts the heading but isVolumeTitle does not. Otherwise
     * opfTitle is kept.
     */
    static String epubTitle(String opfTitle, String heading) {
        String clean = heading.replaceAll("[\\r\\n]+", " ").trim();
        if (opfTitle == null || opfTitle.isEmpty()) return clean;
        if (TxtLibrary.isVolumeTitle(opfTitle) && TxtLibrary.isChapterTitle(clean)
                && !TxtLibrary.isVolumeTitle(clean)) return clean;
        return opfTitle;
    }

    /**
     * Image state for one EPUB import. saved maps resolved archive paths to markers, so an image
     * used twice is copied once, and bytes is the running total of stored image sizes. Limits are
     * 500 images, 16 MB each and 128 MB in total. Anything refused becomes placeholder text
     * instead of an error.
     */
    private static final class EpubImages {
        private final ZipFile zip;
        private final File dir;
        private final Map<String, String> saved = new HashMap<>();
        private long bytes;

        EpubImages(ZipFile zip, File dir) {
            this.zip = zip;
            this.dir = dir;
        }

        String save(String document, String source) {
            if (source.isEmpty() || source.startsWith("data:")) {
                return "[图片无法显示]";
            }
            File temp = null;
            try {
                // Entities in src, such as "&amp;", are decoded before the path is resolved.
                String path = resolve(document, Html.fromHtml(source,
                        Html.FROM_HTML_MODE_LEGACY).toString());
                String existing = saved.get(path);
                if (existing != null) return existing;
                ZipEntry entry = zip.getEntry(path);
                if (entry == null || path.toLowerCase(Locale.ROOT).endsWith(".svg")
                        || saved.size() >= 500)
                    return "[图片无法显示]";
                // Ids are zero-padded from saved.size() + 1, so the first image is "00001.img". A
                // refused image never enters saved, and its file has been deleted, so the id can
                // be reused without a clash.
                String id = String.format(Locale.US, "%05d", saved.size() + 1);
                temp = new File(dir, id + ".img");
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new LimitedOutputStream(
                             new FileOutputStream(temp), 16L * 1048576, "图片过大")) {
                    copy(in, out);
                }
                // For example, with 120 MB already stored, a 10 MB image gives 130 MB, which is
                // over 128 MB, so it is dropped and does not count toward the total.
                if (temp.length() == 0 || bytes + temp.length() > 128L * 1048576) {
                    temp.delete();
                    return "[图片无法显示]";
                }
                bytes += temp.length();
                String marker = "[[YUEJI_IMAGE:" + id + "]]";
                saved.put(path, marker);
                return marker;
            } catch (Exception ignored) {
                if (temp != null) temp.delete();
                return "[图片无法显示]";
            }
        }
    }

    /**
     * The name must start the attribute text or follow whitespace, so looking up "src" does not
     * match "data-src". Double-quoted, single-quoted and unquoted values are read, and "" is
     * returned when the attribute is absent. name is used as regex text; callers pass only plain
     * words.
     */
    private static String attribute(String attrs, String name) {
        Matcher value = Pattern.compile("(?is)(?:^|\\s)" + name
                + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
        if (!value.find()) return "";
        return value.group(1) != null ? value.group(1)
                : value.group(2) != null ? value.group(2) : value.group(3);
    }

    /**
     * Scans anchors with a regex instead of an XML parser and skips a missing document. Each
     * document is capped at 2 MB. Entities in href are decoded before resolving, and a fragment
     * disappears during resolve, so "ch1.xhtml#s2" keys the title under ch1.
     */
    private static void readNavTitles(ZipFile zip, String document,
                                      Map<String, String> titles) throws Exception {
        ZipEntry entry = zip.getEntry(document);
        if (entry == null) return;
        String html = new String(readLimited(zip.getInputStream(entry), 2 * 1048576),
                StandardCharsets.UTF_8);
        Matcher link = LINK.matcher(html);
        while (link.find()) {
            String href = attribute(link.group(1), "href");
            if (href.isEmpty()) continue;
            String title = Html.fromHtml(link.group(2), Html.FROM_HTML_MODE_LEGACY)
                    .toString().trim();
            if (!title.isEmpty()) {
                String target = Html.fromHtml(href, Html.FROM_HTML_MODE_LEGACY).toString();
                titles.putIfAbsent(resolve(document, target), title);
            }
        }
    }

    /**
     * Same approach for an NCX file. A point without a label, a content tag or a src is skipped.
     * An empty label can still be stored, and epub treats an empty title the same as a missing
     * one.
     */
    private static void readNcxTitles(ZipFile zip, String document,
                                      Map<String, String> titles) throws Exception {
        ZipEntry entry = zip.getEntry(document);
        if (entry == null) return;
        String xml = new String(readLimited(zip.getInputStream(entry), 2 * 1048576),
                StandardCharsets.UTF_8);
        Matcher point = NAV_POINT.matcher(xml);
        while (point.find()) {
            Matcher text = Pattern.compile("(?is)<text\\b[^>]*>(.*?)</text>")
                    .matcher(point.group(1));
            Matcher content = Pattern.compile("(?is)<content\\b([^>]*)>")
                    .matcher(point.group(1));
            if (!text.find() || !content.find()) continue;
            String src = attribute(content.group(1), "src");
            if (src.isEmpty()) continue;
            String href = Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY).toString();
            titles.putIfAbsent(resolve(document, href),
                    Html.fromHtml(text.group(1), Html.FROM_HTML_MODE_LEGACY)
                            .toString().trim());
        }
    }

    /**
     * Resolves href against the document's folder as if the archive root were "/". For example,
     * "OEBPS/text/ch1.xhtml" with "../img/a.jpg" gives "OEBPS/img/a.jpg". getPath decodes percent
     * escapes, and spaces are pre-encoded because resolve parses href as a URI; other illegal
     * characters make it throw. Fragments are dropped, and an opaque href such as "mailto:x" has a
     * null path.
     */
    private static String resolve(String document, String href) throws Exception {
        String result = new URI(null, null, "/" + document, null)
                .resolve(href.replace(" ", "%20")).normalize().getPath();
        // Reject paths that escape the archive root.
        if (result == null || !result.startsWith("/") || result.startsWith("/../"))
            throw new Exception("EPUB 路径无效");
        return result.substring(1);
    }

    /**
     * Each XML file is capped at 1 MB. The DOCTYPE search runs on UTF-8, UTF-16LE and UTF-16BE
     * decodings, so a declaration is found in any of those encodings before parsing. The entity
     * resolver refuses external entities. Namespace awareness is needed for the
     * getElementsByTagNameNS("*", ...) lookups.
     */
    private static Document xml(ZipFile zip, ZipEntry entry) throws Exception {
        byte[] bytes = readLimited(zip.getInputStream(entry), 1048576);
        for (Charset charset : new Charset[]{
                StandardCharsets.UTF_8, StandardCharsets.UTF_16LE,
                StandardCharsets.UTF_16BE}) {
            if (new String(bytes, charset).toUpperCase(Locale.ROOT).contains("<!DOCTYPE"))
                throw new Exception("EPUB 不支持文档类型声明");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("EPUB 不支持外部实体");
        });
        return builder.parse(new ByteArrayInputStream(bytes));
    }

    /**
     * Closes the given stream. The limit is checked before each write, so the buffer never exceeds
     * it; with 1048576 and full 65536-byte reads, sixteen reads fit and any further byte throws.
     */
    private static byte[] readLimited(InputStream in, int limit) throws Exception {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (out.size() + count > limit) throw new Exception("EPUB 单章超过 16 MB");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Neither stream is closed here; callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    }

    /**
     * Caps the bytes passed to the wrapped stream. The bulk write is overridden so data passes
     * through in one call instead of FilterOutputStream's byte-by-byte default. A write that would
     * cross the limit is refused whole; with limit 10, size 8 and count 3, nothing is written.
     * Comparing against limit - size avoids overflow in size + count.
     */
    private static final class LimitedOutputStream extends FilterOutputStream {
        private final long limit;
        private final String message;
        private long size;

        LimitedOutputStream(OutputStream out, long limit, String message) {
            super(out);
            this.limit = limit;
            this.message = message;
        }

        @Override
        public void write(int value) throws IOException {
            if (size >= limit) throw new IOException(message);
            out.write(value);
            size++;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (count > limit - size) throw new IOException(message);
            out.write(buffer, offset, count);
            size += count;
        }
    }

    /**
     * Closing only flushes, so wrapping writers and limiters can be closed without closing the
     * shared stream underneath.
     */
    private static final class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
