package com.elteren.yueji;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Books for the TXT reader: the text of each book is kept as UTF-8 with "\n" line ends, either in
 * the account's txt folder as "<bookId>.utf8" or in a document the user chose, and the txt_books,
 * txt_chapters and txt_checkpoints rows describe it. Every offset is a byte offset into that text.
 */
final class TxtLibrary {
    /** Bytes read for one page of the reader's window. */
    private static final int PAGE = 16 * 1024;
    /** A checkpoint row is written at the first line start at least this many bytes after the last. */
    private static final int CHECKPOINT = 64 * 1024;
    private static final String NUMBER =
            "[0-9０-９零〇一二两三四五六七八九十百千万壹贰叁肆伍陆柒捌玖拾佰仟]+";
    /** 第N章/回/节 or "Chapter N"; the lookaheads keep 第三回合 and 第一节课 out. */
    private static final String CHAPTER = "(?:第[ 　]*" + NUMBER
            + "[ 　]*(?:章|回(?!合)|节(?!课))|(?i:chapter)[ 　]*[0-9]+)";
    /** 第N卷/部/篇, 卷N and 上卷/中卷/下卷. */
    private static final String VOLUME = "(?:第[ 　]*" + NUMBER + "[ 　]*(?:卷|部(?!分)|篇)|卷[ 　]*"
            + NUMBER + "|[上中下]卷)";
    private static final String FRONT = "(?:序章|序言|序幕|楔子|引子|引言|前言|序)";
    private static final String BACK = "(?:尾声|终章|后记|番外篇|番外|外传|完本感言)";
    /** A numbered chapter, alone or after its volume, as in "第一卷 第三章". */
    private static final Pattern COUNTED = Pattern.compile("(?:" + VOLUME + "[ 　]*)?" + CHAPTER);
    private static final Pattern VOLUME_TITLE = Pattern.compile(VOLUME);
    /** Unnumbered headings; they may carry a number ("番外二") but no text straight after. */
    private static final Pattern SPECIAL = Pattern.compile(
            "(?:" + FRONT + "|" + BACK + ")(?:" + NUMBER + ")?");
    private static final Pattern BACK_TITLE = Pattern.compile(BACK + "(?:" + NUMBER + ")?");
    private static final Pattern SEPARATOR = Pattern.compile("[\\s　:：、,，.．·\\-—_~～(（\\[【《「『]");
    /** Sentence punctuation, or a particle right after the number ("第一章的"), marks body text. */
    private static final Pattern SENTENCE = Pattern.compile("^[的了是里就也都和]|[。，；！？!?…：:“”\"]");
    private static final Pattern SENTENCE_END = Pattern.compile("[。，；,;、]$");
    private static final Pattern CHAPTER_MARKER = Pattern.compile("\\[\\[YUEJI_CHAPTER:(.*)]]");
    private static final Pattern IMAGE_MARKER = Pattern.compile("\\[\\[YUEJI_IMAGE:\\d{5}]]|\\[图片无法显示]");
    /** The same rule as the reader's CHAPTER_NUMBER_DISPLAY: "第007章" shows as "第7章". */
    private static final Pattern LEADING_ZEROS = Pattern.compile("^第0+([0-9]+)([章节回卷部篇])");

    private TxtLibrary() {}

    /** A txt_books row. */
    static final class Book {
        long workId;
        String bookId, name, documentUri, encoding, sha256;
        long fileSize, positionByte;
        int positionWords, maxWords, totalWords, totalChapters;
    }

    /** A txt_chapters row: index is 1-based and words is the word count before the title. */
    static final class Chapter {
        int index;
        String title;
        long byteOffset;
        int words;

        Chapter(int index, String title, long byteOffset, int words) {
            this.index = index;
            this.title = title;
            this.byteOffset = byteOffset;
            this.words = words;
        }
    }

    /** Decoded text of the bytes [start, end). */
    static final class Page {
        final String text;
        final long start, end;

        Page(String text, long start, long end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    static final class SearchHit {
        final String chapter, excerpt;
        final long byteOffset;

        SearchHit(String chapter, String excerpt, long byteOffset) {
            this.chapter = chapter;
            this.excerpt = excerpt;
            this.byteOffset = byteOffset;
        }
    }

    /** What one pass over a text found; seekByte is the first line start at seekWords words. */
    private static final class Index {
        long size, checkpoint, seekByte = -1;
        int words;
        final List<Chapter> chapters = new ArrayList<>();
        final List<long[]> checkpoints = new ArrayList<>();
    }

    /** Receives each line without its line end; ended tells whether a line end followed. */
    private interface LineSink {
        void line(String text, boolean ended) throws IOException;
    }

    static Book get(Store store, long workId) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT book_id,original_name,"
                        + "document_uri,encoding,file_size,sha256,position_byte,position_words,"
                        + "max_words,total_words,total_chapters FROM txt_books WHERE work_id=?",
                new String[]{String.valueOf(workId)})) {
            if (!cursor.moveToFirst()) return null;
            Book book = new Book();
            book.workId = workId;
            book.bookId = cursor.getString(0);
            book.name = cursor.getString(1);
            book.documentUri = cursor.getString(2);
            book.encoding = cursor.getString(3);
            book.fileSize = cursor.getLong(4);
            book.sha256 = cursor.getString(5);
            book.positionByte = cursor.getLong(6);
            book.positionWords = cursor.getInt(7);
            book.maxWords = cursor.getInt(8);
            book.totalWords = cursor.getInt(9);
            book.totalChapters = cursor.getInt(10);
            return book;
        }
    }

    /** The private UTF-8 text of a book. */
    static File raw(Context context, String bookId) {
        return new File(AppStorage.books(context), bookId + ".utf8");
    }

    /** EPUB images of a book, named NNNNN.img after their [[YUEJI_IMAGE:NNNNN]] markers. */
    static File images(Context context, String bookId) {
        return new File(AppStorage.books(context), bookId + ".images");
    }

    /** True when the chosen document can be opened, or the private text exists. */
    static boolean available(Context context, Book book) {
        if (book.documentUri.isEmpty()) return raw(context, book.bookId).isFile();
        try (InputStream input = context.getContentResolver()
                .openInputStream(Uri.parse(book.documentUri))) {
            return input != null;
        } catch (Exception e) {
            return false;
        }
    }

    static InputStream openInput(Context context, Book book) throws IOException {
        if (book.documentUri.isEmpty()) return new FileInputStream(raw(context, book.bookId));
        InputStream input = context.getContentResolver().openInputStream(Uri.parse(book.documentUri));
        if (input == null) throw new FileNotFoundException("无法打开所选 TXT 文件：" + book.name);
        return input;
    }

    static long length(Context context, Book book) throws IOException {
        if (book.documentUri.isEmpty()) return raw(context, book.bookId).length();
        long length = 0;
        try (InputStream input = openInput(context, book)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; ) length += count;
        }
        return length;
    }

    static String sha256(Context context, Book book) throws Exception {
        try (InputStream input = openInput(context, book)) {
            return sha256(input);
        }
    }

    static String sha256(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return sha256(input);
        }
    }

    private static String sha256(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        return String.format(Locale.ROOT, "%064x", new BigInteger(1, digest.digest()));
    }

    /**
     * A byte order mark names UTF-8 or UTF-16; otherwise a file that decodes as UTF-8 throughout is
     * UTF-8, and anything else is read as GB18030, which covers GBK and GB2312. BOMs are left in
     * place for the reader of the text to skip.
     */
    static String detect(File file) throws IOException {
        byte[] head = new byte[3];
        int length = 0;
        try (InputStream input = new FileInputStream(file)) {
            for (int count; length < 3 && (count = input.read(head, length, 3 - length)) != -1; )
                length += count;
        }
        if (length == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB
                && (head[2] & 0xFF) == 0xBF) return "UTF-8";
        if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) return "UTF-16LE";
        if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) return "UTF-16BE";
        try (Reader reader = new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT))) {
            char[] buffer = new char[65536];
            while (reader.read(buffer) != -1) {
                // Decoding to the end is the check.
            }
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GB18030";
        }
    }

    /** Any heading line: a chapter, a volume, or an unnumbered part such as 序章 or 番外. */
    static boolean isChapterTitle(String line) {
        return heading(line, COUNTED, true) || heading(line, VOLUME_TITLE, true)
                || heading(line, SPECIAL, false);
    }

    /** 第N卷/部/篇 style headings, unless a chapter number follows in the same line. */
    static boolean isVolumeTitle(String line) {
        return heading(line, VOLUME_TITLE, true) && !heading(line, COUNTED, true);
    }

    /** Numbered chapters only: no prefaces, extras or volumes. */
    static boolean isCountedChapterTitle(String line) {
        return heading(line, COUNTED, true);
    }

    /** 尾声, 后记, 番外 and the like, which open the back matter of a volume. */
    static boolean isBackMatterTitle(String line) {
        return heading(line, BACK_TITLE, false);
    }

    /**
     * A heading is a short line that starts with mark and then ends, goes on after a separator
     * ("第一章 风起") or, when direct is set, goes straight on with words that read as a title and
     * not as a sentence ("第一章风起" but not "第一章的内容让他很难过。").
     */
    private static boolean heading(String line, Pattern mark, boolean direct) {
        String text = strip(line);
        if (text.isEmpty() || text.length() > 50
                || "第序楔引前尾终后番外完卷上中下Cc".indexOf(text.charAt(0)) < 0) return false;
        Matcher matcher = mark.matcher(text);
        if (!matcher.lookingAt()) return false;
        String rest = text.substring(matcher.end());
        if (rest.isEmpty()) return true;
        if (SEPARATOR.matcher(rest).lookingAt()) return !SENTENCE_END.matcher(text).find();
        return direct && !SENTENCE.matcher(rest).find();
    }

    /** trim() that also drops the ideographic space used to indent Chinese text. */
    private static String strip(String text) {
        int start = 0, end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.substring(start, end);
    }

    /** True when the text holds nothing but EPUB image markers or their placeholders. */
    static boolean isEpubImagePage(String text) {
        return strip(IMAGE_MARKER.matcher(text).replaceAll("")).isEmpty();
    }

    static String displayChapterTitle(String title, boolean optimize) {
        return optimize ? LEADING_ZEROS.matcher(title).replaceFirst("第$1$2") : title;
    }

    /** The entries a contents group lists as rows: all but its volume headings. */
    static int countChapters(List<Chapter> chapters) {
        int count = 0;
        for (Chapter chapter : chapters) if (!isVolumeTitle(chapter.title)) count++;
        return count;
    }

    private static SharedPreferences settings(Context context) {
        return AppStorage.preferences(context, "TxtReaderActivity");
    }

    /** The optimisation starts on for every book. */
    static void initializeChapterOptimize(Context context, String bookId) {
        SharedPreferences prefs = settings(context);
        if (!prefs.contains("chapter_optimize_" + bookId))
            prefs.edit().putBoolean("chapter_optimize_" + bookId, true).apply();
    }

    /**
     * The chapter display optimisation: numbers show without leading zeros, and the index leaves
     * out headings with no text of their own, such as the lines of a table of contents or a title
     * repeated straight below itself.
     */
    static boolean chapterOptimize(Context context, String bookId) {
        return settings(context).getBoolean("chapter_optimize_" + bookId, true);
    }

    static void setChapterOptimize(Context context, String bookId, boolean enabled) {
        settings(context).edit().putBoolean("chapter_optimize_" + bookId, enabled).apply();
    }

    /** True when the chapters were last indexed with the book's current optimisation setting. */
    static boolean chapterOptimizeIndexed(Context context, String bookId) {
        SharedPreferences prefs = settings(context);
        String key = "chapter_optimize_indexed_" + bookId;
        return prefs.contains(key) && prefs.getBoolean(key, false) == chapterOptimize(context, bookId);
    }

    /** Plain TXT in any supported charset. */
    static Book importBook(Context context, Store store, long workId, InputStream text,
                           String name) throws Exception {
        return importBook(context, store, workId, text, name, null);
    }

    /**
     * Stores the text as a new book of the work, replacing any earlier one. An EPUB's chapters
     * come from its [[YUEJI_CHAPTER:title]] lines, which are left out of the text; its images are
     * copied from images. Other books get their chapters from the title rules.
     */
    static Book importBook(Context context, Store store, long workId, InputStream text,
                           String name, File images) throws Exception {
        File directory = AppStorage.books(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建 TXT 目录");
        String bookId = UUID.randomUUID().toString();
        File source = new File(directory, bookId + ".import.tmp");
        File target = raw(context, bookId);
        File imageTarget = images(context, bookId);
        Book old = get(store, workId);
        boolean saved = false;
        try {
            try (OutputStream output = new FileOutputStream(source)) {
                copy(text, output);
            }
            if (source.length() == 0) throw new Exception("文件为空");
            String encoding = detect(source);
            initializeChapterOptimize(context, bookId);
            boolean optimize = chapterOptimize(context, bookId);
            Index index;
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                index = index(input, Charset.forName(encoding), output,
                        name.toLowerCase(Locale.ROOT).endsWith(".epub"), null, optimize, 0);
            }
            File[] files = images == null ? null : images.listFiles();
            if (files != null && files.length > 0) {
                if (!imageTarget.mkdirs()) throw new IOException("无法保存 EPUB 图片");
                for (File file : files) {
                    if (!file.getName().matches("[0-9]{5}\\.img")) continue;
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = new FileOutputStream(new File(imageTarget, file.getName()))) {
                        copy(input, output);
                    }
                }
            }
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransaction();
            try {
                String[] work = {String.valueOf(workId)};
                db.delete("txt_books", "work_id=?", work);
                ContentValues values = new ContentValues();
                values.put("work_id", workId);
                values.put("book_id", bookId);
                values.put("original_name", name);
                values.put("encoding", encoding);
                values.put("file_size", index.size);
                values.put("sha256", sha256(target));
                values.put("total_words", index.words);
                db.insertOrThrow("txt_books", null, values);
                writeIndex(db, workId, index);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            saved = true;
            settings(context).edit().putBoolean("chapter_optimize_indexed_" + bookId, optimize).apply();
        } finally {
            source.delete();
            if (!saved) {
                target.delete();
                deleteImages(imageTarget);
            }
        }
        if (old != null) {
            raw(context, old.bookId).delete();
            deleteImages(images(context, old.bookId));
        }
        return get(store, workId);
    }

    private static void deleteImages(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }

    /**
     * Reads the text again from the document or private file, decoding it if it was changed to
     * another charset, and indexes it anew. Chapters edited by hand and an EPUB's chapters are
     * kept; others follow the current title rules. With keepPosition the reader's place stays: the
     * same byte while the text is unchanged, else the line at book.positionWords; without it the
     * book starts over.
     */
    static void rebuild(Context context, Store store, Book book, boolean keepPosition)
            throws Exception {
        if (!available(context, book)) throw new FileNotFoundException("TXT 文件缺失：" + book.name);
        File source = new File(AppStorage.books(context), book.bookId + ".rebuild.tmp");
        try {
            try (InputStream input = openInput(context, book);
                 OutputStream output = new FileOutputStream(source)) {
                copy(input, output);
            }
            reindex(context, store, book, source, fixedChapters(store, book, 0, 0, 0),
                    keepPosition ? -1 : 0);
        } finally {
            source.delete();
        }
    }

    /**
     * Puts text in place of the bytes [start, end), in the chosen document when there is one, and
     * indexes the book again. book.positionByte moves with the text after the edit, and a place
     * inside the edited part goes to its start.
     */
    static void replaceChapter(Context context, Store store, Book book, long start, long end,
                               String text) throws Exception {
        byte[] replacement = text.getBytes(StandardCharsets.UTF_8);
        long shift = replacement.length - (end - start);
        File source = new File(AppStorage.books(context), book.bookId + ".rebuild.tmp");
        try {
            try (InputStream input = openInput(context, book);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(source))) {
                byte[] buffer = new byte[65536];
                for (long left = start; left > 0; ) {
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (count < 0) throw new EOFException("TXT 文件已改变：" + book.name);
                    output.write(buffer, 0, count);
                    left -= count;
                }
                skip(input, end - start);
                output.write(replacement);
                copy(input, output);
            }
            long position = book.positionByte <= start ? book.positionByte
                    : book.positionByte >= end ? book.positionByte + shift : start;
            reindex(context, store, book, source, fixedChapters(store, book, start, end, shift),
                    position);
        } finally {
            source.delete();
        }
    }

    /**
     * The chapters a new index keeps, or null when the title rules should find them: a hand-edited
     * or EPUB contents survives, with entries inside [start, end) dropped and later ones moved by
     * shift.
     */
    private static List<Chapter> fixedChapters(Store store, Book book, long start, long end,
                                               long shift) {
        boolean customized;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT toc_customized FROM txt_books WHERE work_id=?",
                new String[]{String.valueOf(book.workId)})) {
            customized = cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
        if (!customized && !book.name.toLowerCase(Locale.ROOT).endsWith(".epub")) return null;
        List<Chapter> kept = new ArrayList<>();
        for (Chapter chapter : chapters(store, book.workId)) {
            if (chapter.byteOffset >= end) chapter.byteOffset += shift;
            else if (chapter.byteOffset > start) continue;
            kept.add(chapter);
        }
        return kept;
    }

    /**
     * Indexes source into the book's text and record. The UTF-8 result replaces the private file,
     * or goes into the document when it differs from what the document holds. A negative position
     * keeps the reader's place as rebuild describes.
     */
    private static void reindex(Context context, Store store, Book book, File source,
                                List<Chapter> fixed, long position) throws Exception {
        File output = new File(source.getPath() + ".utf8");
        try {
            String encoding = detect(source);
            boolean optimize = chapterOptimize(context, book.bookId);
            Index index;
            try (InputStream input = new FileInputStream(source);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                index = index(input, Charset.forName(encoding), out, false, fixed, optimize,
                        book.positionWords);
            }
            String sha = sha256(output);
            if (book.documentUri.isEmpty()) {
                if (!output.renameTo(raw(context, book.bookId))) throw new IOException("无法保存 TXT");
            } else if (!sha.equals(sha256(source))) {
                try (InputStream input = new FileInputStream(output);
                     OutputStream out = BookDocuments.openOutput(context, Uri.parse(book.documentUri))) {
                    copy(input, out);
                }
            }
            long start = position >= 0 ? position
                    : sha.equals(book.sha256) ? book.positionByte : index.seekByte;
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                if (!book.documentUri.isEmpty()) values.put("encoding", encoding);
                values.put("file_size", index.size);
                values.put("sha256", sha);
                values.put("total_words", index.words);
                values.put("position_byte", Math.max(0, Math.min(start, index.size)));
                values.put("position_words", Math.max(0, Math.min(book.positionWords, index.words)));
                db.update("txt_books", values, "work_id=?", new String[]{String.valueOf(book.workId)});
                writeIndex(db, book.workId, index);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            settings(context).edit()
                    .putBoolean("chapter_optimize_indexed_" + book.bookId, optimize).apply();
        } finally {
            output.delete();
        }
    }

    /**
     * Decodes input, skipping a byte order mark, and writes it to out as UTF-8 with "\n" line
     * ends, counting words and taking checkpoints. Chapters come from marker lines when markers is
     * set, from fixed (offsets into this text, words counted again) when given, else from the
     * title rules, where the optimisation leaves out headings with no words after them before the
     * next heading.
     */
    private static Index index(InputStream input, Charset charset, OutputStream out,
                               boolean markers, List<Chapter> fixed, boolean optimize,
                               int seekWords) throws IOException {
        Index index = new Index();
        int[] nextFixed = {0};
        lines(input, charset, (text, ended) -> {
            long at = index.size;
            if (index.checkpoints.isEmpty() || at - index.checkpoint >= CHECKPOINT) {
                index.checkpoints.add(new long[]{at, index.words});
                index.checkpoint = at;
            }
            if (index.seekByte < 0 && index.words >= seekWords) index.seekByte = at;
            Matcher marker = markers ? CHAPTER_MARKER.matcher(text) : null;
            if (marker != null && marker.matches()) {
                String title = strip(marker.group(1));
                index.chapters.add(new Chapter(0, title.substring(0, Math.min(120, title.length())),
                        at, index.words));
                return;
            }
            byte[] bytes = (ended ? text + "\n" : text).getBytes(StandardCharsets.UTF_8);
            if (fixed != null) {
                while (nextFixed[0] < fixed.size()
                        && fixed.get(nextFixed[0]).byteOffset < at + bytes.length) {
                    Chapter chapter = fixed.get(nextFixed[0]++);
                    index.chapters.add(new Chapter(0, chapter.title, chapter.byteOffset, index.words));
                }
            } else if (!markers && isChapterTitle(text)) {
                index.chapters.add(new Chapter(0, strip(text), at, index.words));
            }
            out.write(bytes);
            index.size += bytes.length;
            index.words += words(text);
        });
        if (index.seekByte < 0) index.seekByte = index.size;
        if (fixed == null && !markers && optimize) {
            List<Chapter> kept = new ArrayList<>();
            for (int i = 0; i < index.chapters.size(); i++) {
                Chapter chapter = index.chapters.get(i);
                int next = i + 1 < index.chapters.size() ? index.chapters.get(i + 1).words : index.words;
                if (isVolumeTitle(chapter.title) || next - chapter.words > words(chapter.title))
                    kept.add(chapter);
            }
            index.chapters.clear();
            index.chapters.addAll(kept);
        }
        for (int i = 0; i < index.chapters.size(); i++) index.chapters.get(i).index = i + 1;
        return index;
    }

    /** Splits at "\n", "\r\n" and "\r"; a BOM at the very start is dropped. */
    private static void lines(InputStream input, Charset charset, LineSink sink) throws IOException {
        Reader reader = new InputStreamReader(input, charset);
        char[] buffer = new char[65536];
        StringBuilder line = new StringBuilder();
        boolean first = true, returned = false;
        for (int count; (count = reader.read(buffer)) != -1; ) {
            for (int i = 0; i < count; i++) {
                char c = buffer[i];
                if (first) {
                    first = false;
                    if (c == '\uFEFF') continue;
                }
                if (returned && c == '\n') {
                    returned = false;
                    continue;
                }
                returned = c == '\r';
                if (c == '\n' || c == '\r') {
                    sink.line(line.toString(), true);
                    line.setLength(0);
                } else {
                    line.append(c);
                }
            }
        }
        if (line.length() > 0) sink.line(line.toString(), false);
    }

    /** Words (字) are the characters that are not white space; image markers count for none. */
    private static int words(String text) {
        if (text.contains("[[YUEJI_IMAGE:") || text.contains("[图片无法显示]"))
            text = IMAGE_MARKER.matcher(text).replaceAll("");
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int point = text.codePointAt(i);
            if (!Character.isWhitespace(point)) count++;
            i += Character.charCount(point);
        }
        return count;
    }

    private static void writeIndex(SQLiteDatabase db, long workId, Index index) {
        writeChapters(db, workId, index.chapters);
        String[] work = {String.valueOf(workId)};
        db.delete("txt_checkpoints", "work_id=?", work);
        for (long[] checkpoint : index.checkpoints) {
            ContentValues values = new ContentValues();
            values.put("work_id", workId);
            values.put("start_byte", checkpoint[0]);
            values.put("start_words", checkpoint[1]);
            db.insertOrThrow("txt_checkpoints", null, values);
        }
    }

    /** Replaces the chapter rows in list order and counts the numbered ones as total_chapters. */
    private static void writeChapters(SQLiteDatabase db, long workId, List<Chapter> chapters) {
        String[] work = {String.valueOf(workId)};
        db.delete("txt_chapters", "work_id=?", work);
        int counted = 0;
        for (Chapter chapter : chapters) {
            ContentValues values = new ContentValues();
            values.put("work_id", workId);
            values.put("chapter_index", chapter.index);
            values.put("title", chapter.title);
            values.put("start_byte", chapter.byteOffset);
            values.put("start_words", chapter.words);
            db.insertOrThrow("txt_chapters", null, values);
            if (isCountedChapterTitle(chapter.title)) counted++;
        }
        ContentValues total = new ContentValues();
        total.put("total_chapters", counted);
        db.update("txt_books", total, "work_id=?", work);
    }

    /** Saves a hand-edited contents: sorted by offset, numbered from 1, kept by later rebuilds. */
    static void saveChapters(Store store, Book book, List<Chapter> chapters) {
        List<Chapter> sorted = new ArrayList<>(chapters);
        sorted.sort(Comparator.comparingLong(chapter -> chapter.byteOffset));
        for (int i = 0; i < sorted.size(); i++) sorted.get(i).index = i + 1;
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            writeChapters(db, book.workId, sorted);
            ContentValues values = new ContentValues();
            values.put("toc_customized", 1);
            db.update("txt_books", values, "work_id=?", new String[]{String.valueOf(book.workId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The chapters in order; the list may be changed by the caller. */
    static List<Chapter> chapters(Store store, long workId) {
        List<Chapter> chapters = new ArrayList<>();
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT chapter_index,title,"
                        + "start_byte,start_words FROM txt_chapters WHERE work_id=? ORDER BY chapter_index",
                new String[]{String.valueOf(workId)})) {
            while (cursor.moveToNext()) chapters.add(new Chapter(cursor.getInt(0),
                    cursor.getString(1), cursor.getLong(2), cursor.getInt(3)));
        }
        return chapters;
    }

    /** The last chapter that starts at or before byteOffset, or null. */
    static Chapter chapterAt(Store store, long workId, long byteOffset) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT chapter_index,title,"
                        + "start_byte,start_words FROM txt_chapters WHERE work_id=? AND start_byte<=? "
                        + "ORDER BY start_byte DESC LIMIT 1",
                new String[]{String.valueOf(workId), String.valueOf(byteOffset)})) {
            return cursor.moveToFirst() ? new Chapter(cursor.getInt(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getInt(3)) : null;
        }
    }

    /** Where the next chapter after chapterStart begins, or the end of the text. */
    static long chapterEnd(Store store, long workId, long chapterStart, Context context,
                           Book book) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT MIN(start_byte) FROM txt_chapters WHERE work_id=? AND start_byte>?",
                new String[]{String.valueOf(workId), String.valueOf(chapterStart)})) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : book.fileSize;
        }
    }

    /** Words before byteOffset, counted on from the nearest checkpoint. */
    static int wordsAt(Store store, Context context, Book book, long byteOffset) throws IOException {
        long start = 0;
        int words = 0;
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT start_byte,start_words "
                        + "FROM txt_checkpoints WHERE work_id=? AND start_byte<=? "
                        + "ORDER BY start_byte DESC LIMIT 1",
                new String[]{String.valueOf(book.workId), String.valueOf(byteOffset)})) {
            if (cursor.moveToFirst()) {
                start = cursor.getLong(0);
                words = cursor.getInt(1);
            }
        }
        return words + words(readRange(context, book, start, Math.min(byteOffset, book.fileSize)));
    }

    /** True when a sample of the text has many replacement, control or private-use characters. */
    static boolean suspiciousEncoding(Context context, Book book) throws IOException {
        String text = page(context, book, 0).text;
        int odd = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFFFD' || c >= '\uE000' && c <= '\uF8FF'
                    || Character.isISOControl(c) && c != '\n' && c != '\t') odd++;
        }
        return odd >= 20 || odd > 0 && odd * 200 >= text.length();
    }

    static String readRange(Context context, Book book, long start, long end) throws IOException {
        return end <= start ? "" : new String(read(context, book, start, (int) (end - start)),
                StandardCharsets.UTF_8);
    }

    static String chapterText(Context context, Book book, long start, long end) throws IOException {
        return readRange(context, book, start, end);
    }

    /** About PAGE bytes from exactly offset, ending after a line where one is near. */
    static Page page(Context context, Book book, long offset) throws IOException {
        if (offset >= book.fileSize) return new Page("", offset, offset);
        byte[] bytes = read(context, book, offset, (int) Math.min(PAGE, book.fileSize - offset));
        int cut = bytes.length;
        if (offset + cut < book.fileSize) {
            int newline = cut - 1;
            while (newline >= cut / 4 && bytes[newline] != '\n') newline--;
            if (newline >= cut / 4) {
                cut = newline + 1;
            } else {
                // No line end near: cut before a character that the buffer holds only in part.
                int lead = cut - 1;
                while (lead > 0 && (bytes[lead] & 0xC0) == 0x80) lead--;
                int length = (bytes[lead] & 0xE0) == 0xC0 ? 2 : (bytes[lead] & 0xF0) == 0xE0 ? 3
                        : (bytes[lead] & 0xF8) == 0xF0 ? 4 : 1;
                if (lead + length > cut) cut = lead;
            }
        }
        return new Page(new String(bytes, 0, cut, StandardCharsets.UTF_8), offset, offset + cut);
    }

    /** Where the page that ends at offset starts: after a line end where one is near. */
    static long previousPage(Context context, Book book, long offset) throws IOException {
        long start = Math.max(0, offset - PAGE);
        if (start == 0) return 0;
        byte[] bytes = read(context, book, start, (int) (offset - start));
        for (int i = 0; i < bytes.length * 3 / 4; i++) if (bytes[i] == '\n') return start + i + 1;
        int lead = 0;
        while (lead < bytes.length - 1 && (bytes[lead] & 0xC0) == 0x80) lead++;
        return start + lead;
    }

    /**
     * Up to limit hits in text order, matched case-insensitively within a line, each with its
     * chapter title ("正文" before the first chapter) and a short excerpt around it.
     */
    static List<SearchHit> search(Context context, Store store, Book book, String needle,
                                  int limit) throws IOException {
        List<SearchHit> hits = new ArrayList<>();
        if (needle.isEmpty()) return hits;
        Pattern pattern = Pattern.compile(Pattern.quote(needle),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<Chapter> chapters = chapters(store, book.workId);
        long[] at = {0};
        int[] chapter = {0};
        try (InputStream input = openInput(context, book)) {
            lines(input, StandardCharsets.UTF_8, (text, ended) -> {
                long lineStart = at[0];
                at[0] += text.getBytes(StandardCharsets.UTF_8).length + (ended ? 1 : 0);
                Matcher matcher = pattern.matcher(text);
                while (hits.size() < limit && matcher.find()) {
                    long offset = lineStart + text.substring(0, matcher.start())
                            .getBytes(StandardCharsets.UTF_8).length;
                    while (chapter[0] < chapters.size()
                            && chapters.get(chapter[0]).byteOffset <= offset) chapter[0]++;
                    int from = Math.max(0, matcher.start() - 20);
                    int to = Math.min(text.length(), matcher.end() + 40);
                    hits.add(new SearchHit(chapter[0] == 0 ? "正文" : chapters.get(chapter[0] - 1).title,
                            (from > 0 ? "…" : "") + strip(text.substring(from, to))
                                    + (to < text.length() ? "…" : ""), offset));
                }
            });
        }
        return hits;
    }

    private static byte[] read(Context context, Book book, long start, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        try (InputStream input = openInput(context, book)) {
            skip(input, start);
            for (int count; read < length && (count = input.read(bytes, read, length - read)) != -1; )
                read += count;
        }
        if (read < length) throw new EOFException("TXT 文件已改变，请重新打开");
        return bytes;
    }

    private static void skip(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() < 0) throw new EOFException("TXT 文件已改变，请重新打开");
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** Neither stream is closed here. */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
    }
}
