/*
 * Turns exported reading records (book lists, highlights, notes and reviews) into Book, Quote and
 * Review objects. parse is the entry point: it picks one parser from the file extension and
 * telltale content, and the first test that matches decides. It rejects input that yields no book.
 * Each parser fills a fresh Result and sets its source label. The CSV path first detects the
 * delimiter, splits quoted rows and maps header aliases to column indexes before reading cells.
 * Shared helpers normalize dates to yyyy-MM-dd, strip HTML and map status words onto the fixed
 * labels that matchesFilter tests, while normalizedTitle and matchScore compare titles loosely.
 */
package com.elteren.yueji;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExternalImport {
    /**
     * Group 1 is the class attribute value and group 2 the inner markup up to the first closing
     * div; DOTALL lets that markup span lines, and the lazy match stops one div from swallowing
     * the next.
     */
    private static final Pattern HTML_DIV = Pattern.compile(
            "<div\\b[^>]*class\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>(.*?)</div>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches any single tag, so htmlText can drop markup and keep the text between tags.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    /**
     * Matches a clipping header line: group 1 is the page number, group 2 the entry kind (标注
     * highlight, 备注 note, 书签 bookmark) and group 3 the metadata after the bar, where kindleTextDay
     * looks for the added time.
     */
    private static final Pattern KINDLE_TXT_ENTRY = Pattern.compile(
            "(?m)^-\\s*您在\\s*(\\d+)\\s*页上的(标注|备注|书签)\\s*\\|\\s*(.*)$");
    /**
     * Accepts only a whole line wrapped in 《》; because of the end anchor the lazy group still runs
     * to the final 》.
     */
    private static final Pattern WE_READ_TITLE = Pattern.compile(
            "^《(.+?)》$");
    /**
     * Finds a date with a year from 2000 to 2099 anywhere in a string, with /, . or - between
     * parts (mixed separators also match); month and day are one or two digits and are not
     * range-checked.
     */
    private static final Pattern DATE = Pattern.compile(
            "(20\\d{2})[/.-](\\d{1,2})[/.-](\\d{1,2})");
    /**
     * Recognizes numbered headings such as 第十二章 or Chapter 3 at the start of a line;
     * chapterHeading accepts a match whatever its length.
     */
    private static final Pattern CHAPTER = Pattern.compile(
            "^(?:第[零〇一二三四五六七八九十百千万两0-9]+[章节回卷篇]|Chapter\\s+\\d+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Outcome of one parse: a source label naming the detected format and the books in the order
     * the parser found them.
     */
    static final class Result {
        long batchId;
        String source = "";
        String fileFingerprint = "";
        final List<String> fileItemIds = new ArrayList<>();
        final List<String> skippedSourceIds = new ArrayList<>();
        final List<Book> books = new ArrayList<>();

        /**
         * Counts every quote across all books, with or without a comment.
         */
        int quoteCount() {
            int total = 0;
            for (Book book : books) total += book.quotes.size();
            return total;
        }

        /**
         * Counts only quotes that carry a comment, summed through Book.noteCount.
         */
        int noteCount() {
            int total = 0;
            for (Book book : books) total += book.noteCount();
            return total;
        }
    }

    /**
     * Mutable record filled field by field by the parsers; strings default to empty so callers
     * test isEmpty instead of null. type and bookKind keep their defaults unless a parser
     * overrides them, and the plain-text weRead parser never sets bookKind.
     */
    static final class Book {
        String title = "";
        String author = "";
        String cast = "";
        String type = "书籍";
        String platform = "";
        String bookKind = "网络小说";
        String tags = "";
        String group = "";
        String coverUrl = "";
        String description = "";
        String releaseDate = "";
        String sourceUrl = "";
        String chapterCount = "";
        String wordCount = "";
        String price = "";
        String status = "";
        String statusDay = "";
        String statusThoughts = "";
        String startedDay = "";
        String finishedDay = "";
        /**
         * progress is read against total in the unit progressUnit names: percentage paths fix
         * total at 100, page paths take total from a page-count column, and an empty unit means no
         * progress was recorded.
         */
        int progress;
        int total;
        double rating;
        String progressUnit = "";
        String sourceId = "";
        String chapterUid = "";
        long weReadDurationMs = -1;
        final List<Quote> quotes = new ArrayList<>();
        final List<Review> reviews = new ArrayList<>();
        int noteCount() {
            int total = 0;
            for (Quote quote : quotes) if (!quote.comment.isEmpty()) total++;
            return total;
        }
    }

    /**
     * One highlighted passage; comment holds the reader's own note on it, and day is yyyy-MM-dd
     * from the source or the caller's today when the source gives none.
     */
    static final class Quote {
        String body = "";
        String chapter = "";
        String comment = "";
        String day = "";
    }

    /**
     * Free-standing thoughts on a book; the parsers here set only day, thoughts and, for
     * paper-quote reviews, time, so status keeps 已完成.
     */
    static final class Review {
        boolean reviewed;
        String status = "已完成";
        double rating;
        String day = "";
        String time = "";
        String thoughts = "";
    }

    /**
     * Filter 1 keeps books in progress or finished, 2 keeps books with any quote or review, 3
     * keeps all, and any other value keeps a book that shows any sign of reading. A 想看 book with
     * no notes, zero progress and zero rating therefore passes only filter 3.
     */
    static boolean matchesFilter(Book book, int filter) {
        boolean hasNotes = !book.quotes.isEmpty() || !book.reviews.isEmpty();
        boolean isCurrentFinished = book.status.equals("进行中")
                || book.status.equals("已完成");
        if (filter == 1) return isCurrentFinished;
        if (filter == 2) return hasNotes;
        if (filter == 3) return true;
        return isCurrentFinished || hasNotes || book.progress > 0
                || book.rating > 0d || book.status.equals("暂停")
                || book.status.equals("弃看");
    }

    static Result parse(String text, String fileName, String today) {
        // The byte-order mark is removed wherever it occurs, before trimming, so a file saved with
        // one still matches the startsWith checks below.
        String content = text == null ? "" : text
                .replace("\uFEFF", "").trim();
        if (content.isEmpty()) throw new IllegalArgumentException("文件或粘贴内容为空");
        // Lowercasing with ROOT lets .JSON or .Html match without locale-specific case rules.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        Result result;
        // The tests run in a fixed order and the first hit wins: JSON, paper-quote Markdown,
        // Kindle text, Kindle HTML, CSV, then WeChat text. A .txt file without Kindle separators
        // therefore falls through to CSV sniffing and then to the 《》 check.
        if (name.endsWith(".json")
                || content.startsWith("{\"format\":\"yueji-weread-import\"")) {
            // Both JSON formats share the extension, so the export tool's name inside the file
            // selects doubanBooks; every other JSON goes to weReadApi, which refuses it unless its
            // format and version fields match.
            result = content.contains("\"Douban Media Export Tool\"")
                    ? doubanBooks(content) : weReadApi(content);
        } else if (name.endsWith(".md")
                || content.contains("<center><img")
                && content.contains("书籍简介")) {
            // && binds tighter than ||, so any .md file qualifies, while other input needs both
            // the centered image and the 书籍简介 marker.
            result = paperQuotes(content, name, today);
        } else if (name.endsWith(".txt") && content.contains("==========")
                && KINDLE_TXT_ENTRY.matcher(content).find()) {
            // Needs the .txt extension, the ten-equals separator and at least one clipping header;
            // a separator alone is not enough.
            result = kindleText(content, today);
        } else if (name.endsWith(".html") || name.endsWith(".htm")
                || content.contains("class=\"bookTitle\"")) {
            // HTML is tested before CSV, so a notebook page is never sniffed as a table.
            result = kindle(content, today);
        } else if (name.endsWith(".csv") || looksLikeCsv(content)) {
            result = csv(content);
        } else if (content.contains("《") && content.contains("》")) {
            // Last resort: any text containing both 《 and 》 is read as a WeChat Read notes export.
            result = weRead(content, today);
        } else {
            throw new IllegalArgumentException("暂不支持此格式；请选择书单 CSV、豆瓣读书 JSON、纸间书摘 MD、微信读书 TXT/JSON 或 Kindle HTML/TXT");
        }
        // A parser may return an empty Result (for example a paper-quote file without a title);
        // this check turns that into the user-facing error.
        if (result.books.isEmpty()) throw new IllegalArgumentException("没有识别到书籍，请检查导出文件或粘贴内容");
        return result;
    }

    private static Result doubanBooks(String text) {
        try {
            JSONObject root = new JSONObject(text);
            JSONObject meta = root.optJSONObject("meta");
            // The meta block must name the book category, a 读过 list and the export tool, so other
            // lists from the same tool are refused.
            if (meta == null || !meta.optString("category").equals("book")
                    || !meta.optString("category_name").contains("读过")
                    || !meta.optString("source").equals("Douban Media Export Tool")) {
                throw new IllegalArgumentException("请选择豆瓣读书“读过”的导出文件");
            }
            JSONArray items = root.getJSONArray("items");
            Result result = new Result();
            result.source = "豆瓣读书";
            // Items are all-or-nothing: one item without a title, subject id or yyyy-MM-dd mark
            // date aborts the import and reports its 1-based position.
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                Book book = new Book();
                book.title = item.optString("title").trim();
                book.sourceUrl = item.optString("douban_url").trim();
                // The id is the digit run in a path like /subject/12345/; a URL without the
                // trailing slash gives an empty id and fails the check below.
                book.sourceId = capture(book.sourceUrl, "/subject/(\\d+)/");
                book.statusDay = item.optString("mark_date").trim();
                if (book.title.isEmpty() || book.sourceId.isEmpty()
                        || !book.statusDay.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    throw new IllegalArgumentException("第 " + (index + 1) + " 条缺少有效的书名、豆瓣链接或标记日期");
                }
                // Every accepted item becomes a finished printed book, with the mark date kept as
                // the status day.
                book.bookKind = "出版读物";
                book.status = "已完成";
                book.statusThoughts = item.optString("comment").trim();
                JSONArray tags = item.optJSONArray("tags");
                if (tags != null) {
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < tags.length(); i++) {
                        String tag = tags.optString(i).trim();
                        if (!tag.isEmpty()) values.add(tag);
                    }
                    // Tags are joined with a full-width comma, the same separator the CSV paths
                    // produce.
                    book.tags = String.join("，", values);
                }
                String intro = item.optString("intro").trim();
                // The intro is a slash-separated line of author, publisher, date and price parts,
                // split on slashes with surrounding whitespace.
                String[] parts = intro.split("\\s+/\\s+");
                // The first part is taken as author unless it names a publisher, in which case
                // author stays empty.
                if (parts.length > 0 && !parts[0]
                        .matches(".*(?:出版社|出版公司|出版集团).*")) {
                    book.author = parts[0].trim();
                }
                // Keeps only the four-digit year of the first standalone 19xx or 20xx run, even
                // when month and day digits follow, so both yyyyMMdd and yyyy-M yield yyyy.
                book.releaseDate = capture(intro,
                        "(?<!\\d)((?:19|20)\\d{2})(?:\\d{2})?(?:\\d{2})?(?!\\d)");
                // The last part counts as a price only when it looks like an amount of up to four
                // digits and two decimals, is not a bare year, and either says 元 or follows a
                // found year in an intro of at least three parts. So 45.00元 gives 45.00, while a
                // lone 38 in a two-part intro is ignored.
                if (parts.length > 1) {
                    String price = parts[parts.length - 1].trim();
                    if (price.matches("(?:[¥￥]\\s*)?\\d{1,4}(?:\\.\\d{1,2})?\\s*元?")
                            && !price.matches("(?:19|20)\\d{2}")
                            && (price.contains("元")
                            || !book.releaseDate.isEmpty() && parts.length >= 3)) {
                        book.price = capture(price, "(\\d{1,4}(?:\\.\\d{1,2})?)");
                    }
                }
                result.books.add(book);
            }
            return result;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("豆瓣读书导出文件格式有误："
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Compiles the pattern on every call and returns group 1 of the first match, or empty when
     * nothing matches, so callers test isEmpty rather than null.
     */
    private static String capture(String value, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Result weReadApi(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // Only version 1 of this layout is accepted; a missing version reads as 0 and is
            // refused.
            if (!"yueji-weread-import".equals(root.optString("format"))
                    || root.optInt("version") != 1) {
                throw new IllegalArgumentException("不是兼容的微信读书导入文件");
            }
            JSONArray books = root.getJSONArray("books");
            Result result = new Result();
            result.source = "微信读书";
            for (int bookIndex = 0; bookIndex < books.length(); bookIndex++) {
                JSONObject item = books.getJSONObject(bookIndex);
                Book book = new Book();
                book.title = item.optString("title").trim();
                // optString yields empty for a missing key, so a book without a title stops the
                // whole import and reports its 1-based position.
                if (book.title.isEmpty()) {
                    throw new IllegalArgumentException("第 " + (bookIndex + 1) + " 本书缺少书名");
                }
                book.author = item.optString("author").trim();
                book.platform = "微信读书";
                book.sourceUrl = item.optString("sourceUrl").trim();
                book.chapterUid = item.optString("chapterUid");
                // Unlike the other fields, bookKind falls back to 出版读物 rather than to empty when
                // the key is absent.
                book.bookKind = item.optString("bookKind", "出版读物");
                book.coverUrl = item.optString("coverUrl");
                book.status = item.optString("status");
                book.statusDay = item.optString("statusDay");
                book.progress = item.optInt("progress");
                // A value outside 0..100 rejects the file. Progress here is always a percentage,
                // so a positive value gets unit % and a total of 100, while 0 leaves the unit
                // empty.
                if (book.progress < 0 || book.progress > 100) {
                    throw new IllegalArgumentException("阅读进度必须在 0 至 100% 之间");
                }
                if (book.progress > 0) {
                    book.progressUnit = "%";
                    book.total = 100;
                }
                JSONArray quotes = item.optJSONArray("quotes");
                // Quotes with an empty body are dropped; an empty comment is kept and makes a
                // plain highlight.
                if (quotes != null) for (int index = 0; index < quotes.length(); index++) {
                    JSONObject json = quotes.getJSONObject(index);
                    Quote quote = new Quote();
                    quote.body = json.optString("body").trim();
                    quote.comment = json.optString("comment").trim();
                    quote.chapter = json.optString("chapter").trim();
                    quote.day = json.optString("day").trim();
                    if (!quote.body.isEmpty()) book.quotes.add(quote);
                }
                JSONArray reviews = item.optJSONArray("reviews");
                if (reviews != null) for (int index = 0; index < reviews.length(); index++) {
                    JSONObject json = reviews.getJSONObject(index);
                    Review review = new Review();
                    review.thoughts = json.optString("thoughts").trim();
                    review.day = json.optString("day").trim();
                    // A review needs both text and a day; if either is missing it is dropped
                    // without an error.
                    if (!review.thoughts.isEmpty() && !review.day.isEmpty()) {
                        book.reviews.add(review);
                    }
                }
                result.books.add(book);
            }
            return result;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("微信读书导入文件格式有误："
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Reads a single-book Markdown export: an HTML-styled header with title, author and cover,
     * then sections separated by --- lines. Each section holds one quote or, when the file name
     * contains 书评, one review.
     */
    private static Result paperQuotes(String text, String fileName, String today) {
        Result result = new Result();
        result.source = "纸间书摘";
        Book book = new Book();
        book.platform = "纸间书摘";
        book.bookKind = "出版读物";
        // The title comes from the first <font> wrapping 《…》, the author text runs up to the next
        // tag, and the cover is the first https image source.
        Matcher title = Pattern.compile(
                "<font[^>]*>《([^》]+)》</font>", Pattern.CASE_INSENSITIVE).matcher(text);
        if (title.find()) book.title = htmlText(title.group(1));
        Matcher author = Pattern.compile("作者[:：]([^<]+)").matcher(text);
        if (author.find()) book.author = htmlText(author.group(1));
        Matcher cover = Pattern.compile(
                "<img[^>]+src=[\"'](https://[^\"']+)", Pattern.CASE_INSENSITIVE).matcher(text);
        if (cover.find()) book.coverUrl = cover.group(1);
        // Without a title the empty Result is returned, which parse reports as no book found.
        if (book.title.isEmpty()) return result;
        result.books.add(book);
        // Section 0 is the header block and is skipped by starting at 1; after CRLF is normalized,
        // the split honours only --- standing alone on a line.
        String[] sections = text.replace("\r\n", "\n").split("(?m)^---\\s*$");
        // chapter persists across sections, so a section without its own # or ## heading inherits
        // the last one seen.
        String chapter = "";
        for (int index = 1; index < sections.length; index++) {
            String section = sections[index].trim();
            if (section.isEmpty()) continue;
            Matcher heading = Pattern.compile(
                    "(?m)^##?\\s+(.+)$").matcher(section);
            if (heading.find()) chapter = heading.group(1).trim();
            // The date line is a <font> line with an optional 位置：…| prefix, a date and an optional
            // hh:mm:ss time; without it the section is dated today and has no time.
            Matcher day = Pattern.compile(
                    "(?m)^<font[^>]*>\\s*(?:位置：[^|<]*\\|\\s*)?(20\\d{2}[-/.]\\d{1,2}[-/.]\\d{1,2})(?:\\s+(\\d{2}:\\d{2}:\\d{2}))?\\s*</font>")
                    .matcher(section);
            boolean hasDay = day.find();
            String date = hasDay ? date(day.group(1)) : today;
            String time = hasDay && day.group(2) != null ? day.group(2) : "";
            // Removes heading and font lines, then turns <br> tags into line breaks, leaving only
            // the passage and its > comment lines.
            String body = section.replaceAll("(?m)^##?\\s+.+$", "")
                    .replaceAll("(?m)^<font[^>]*>.*?</font>\\s*$", "")
                    .trim().replaceAll("(?i)<br\\s*/?>", "\n").trim();
            if (body.isEmpty()) continue;
            if (fileName.contains("书评")) {
                Review review = new Review();
                review.day = date;
                review.time = time;
                review.thoughts = body;
                book.reviews.add(review);
            } else {
                StringBuilder quote = new StringBuilder();
                StringBuilder comment = new StringBuilder();
                // Trimmed lines starting with > are the reader's comment, joined with line breaks
                // and stripped of the marker; every other line, blanks included, stays in the
                // body, whose outer blank lines are trimmed afterwards. For 原句 followed by > 想法,
                // body is 原句 and comment is 想法.
                for (String line : body.split("\n", -1)) {
                    if (line.trim().startsWith(">")) comment.append(
                            comment.length() == 0 ? "" : "\n")
                            .append(line.trim().replaceFirst("^>\\s*", ""));
                    else quote.append(line).append('\n');
                }
                Quote entry = new Quote();
                entry.body = quote.toString().trim();
                entry.comment = comment.toString();
                entry.chapter = chapter;
                entry.day = date;
                // A section holding only > lines yields no quote, so its comment is dropped as
                // well.
                if (!entry.body.isEmpty()) book.quotes.add(entry);
            }
        }
        return result;
    }

    /**
     * Walks the notebook HTML div by div. State carried between divs (current chapter, last note
     * heading, pending highlight and its location) decides whether a note becomes a comment on the
     * preceding highlight or a quote of its own.
     */
    private static Result kindle(String text, String today) {
        Result result = new Result();
        result.source = "Kindle 笔记";
        Book book = new Book();
        book.bookKind = "出版读物";
        book.platform = "Kindle";
        Matcher matcher = HTML_DIV.matcher(text);
        String noteHeading = "";
        String chapter = "";
        Quote quote = null;
        int highlightLocation = -1;
        while (matcher.find()) {
            String className = matcher.group(1);
            String value = htmlText(matcher.group(2));
            if (className.equals("bookTitle")) book.title = value;
            else if (className.equals("authors")) book.author = value;
            else if (className.equals("sectionHeading")) {
                // A new section clears the pending highlight, so a note never attaches to a
                // highlight from the previous section.
                chapter = value;
                quote = null;
                highlightLocation = -1;
            } else if (className.equals("noteHeading")) noteHeading = value;
            else if (className.equals("noteText") && !value.isEmpty()
                    && !noteHeading.startsWith("书签")) {
                // Each noteText uses the heading read just before it; text under a 书签 heading and
                // empty text are skipped above. The number after 位置 is the location (-1 when
                // absent), and the label joins chapter and location with a middle dot, e.g. 第一章 ·
                // 位置 120.
                Matcher location = Pattern.compile("位置\\s*(\\d+)").matcher(noteHeading);
                int page = location.find() ? Integer.parseInt(location.group(1)) : -1;
                String pageText = page >= 0 ? "位置 " + page : "";
                String chapterLabel = chapter + (pageText.isEmpty() ? "" : (chapter.isEmpty() ? "" : " · ") + pageText);
                // A note belongs to the pending highlight when its location is the same or at most
                // 8 further on. With a highlight at 120, a note at 125 gives 5 and becomes the
                // comment; a note at 130 (difference 10) or at 110 becomes a quote of its own.
                boolean sameRange = quote != null && highlightLocation >= 0
                        && page >= highlightLocation && page - highlightLocation <= 8;
                if (noteHeading.startsWith("笔记") && quote != null && sameRange) {
                    quote.comment += (quote.comment.isEmpty() ? "" : "\n") + value;
                } else {
                    // Everything not attached as a comment becomes a quote, stray notes included;
                    // nothing here reads a date from the HTML, so each quote gets today.
                    quote = new Quote();
                    quote.body = value;
                    quote.chapter = chapterLabel;
                    quote.day = today;
                    book.quotes.add(quote);
                    // A highlight without a location stores -1, which keeps any following note
                    // from attaching because sameRange needs a non-negative location.
                    if (noteHeading.startsWith("标注")) highlightLocation = page;
                    else {
                        // Only highlights can receive the following note as a comment.
                        quote = null;
                        highlightLocation = -1;
                    }
                }
            }
        }
        // A notebook without a bookTitle div yields no book, and parse then reports nothing found.
        if (!book.title.isEmpty()) result.books.add(book);
        return result;
    }

    /**
     * Reads the clippings text, where entries from many books are separated by lines of ten =
     * signs; entries are grouped into books by their raw title line, in first-seen order.
     */
    private static Result kindleText(String text, String today) {
        Result result = new Result();
        result.source = "Kindle 笔记";
        Map<String, Book> books = new LinkedHashMap<>();
        // CR and CRLF are folded into LF first so the multiline separator regex sees one
        // line-ending style; spaces or tabs after the ten = signs are tolerated.
        String[] entries = text.replace("\r\n", "\n").replace('\r', '\n')
                .split("(?m)^={10}[ \\t]*$");
        String lastTitle = "";
        String lastPage = "";
        String lastDay = "";
        Quote lastQuote = null;
        for (String rawEntry : entries) {
            // A limit of three keeps a multi-line body whole in lines[2]. An entry without title,
            // header and body is skipped, and so is one whose header does not fully match the
            // clipping form.
            String[] lines = rawEntry.trim().split("\n", 3);
            if (lines.length < 3) continue;
            String title = lines[0].trim();
            Matcher header = KINDLE_TXT_ENTRY.matcher(lines[1].trim());
            if (title.isEmpty() || !header.matches()) continue;
            String body = lines[2].trim();
            // Bookmarks and empty bodies carry no passage and are skipped.
            if (body.isEmpty() || header.group(2).equals("书签")) continue;
            // The map key is the raw title line, while the stored title goes through
            // ImportedTitle.clean; the author is the text inside a trailing pair of parentheses,
            // so 书名 (作者) gives 作者.
            Book book = books.get(title);
            if (book == null) {
                book = new Book();
                book.title = ImportedTitle.clean(title);
                Matcher author = Pattern.compile("\\(([^()]*)\\)\\s*$").matcher(title);
                if (author.find()) book.author = author.group(1).trim();
                book.bookKind = "出版读物";
                book.platform = "Kindle";
                books.put(title, book);
            }
            String page = header.group(1);
            // The day is read from the metadata after the bar, falling back to today.
            String day = kindleTextDay(header.group(3), today);
            // A 备注 merges into the last highlight only when title, page and day all match: a note
            // on page 12 after a same-day highlight on page 12 of the same book becomes its
            // comment. Otherwise it is stored as a separate quote.
            if (header.group(2).equals("备注") && lastQuote != null
                    && lastTitle.equals(title) && lastPage.equals(page)
                    && lastDay.equals(day)) {
                lastQuote.comment += (lastQuote.comment.isEmpty() ? "" : "\n") + body;
            } else {
                Quote quote = new Quote();
                quote.body = body;
                quote.chapter = "第 " + page + " 页";
                quote.day = day;
                book.quotes.add(quote);
                // Only a highlight becomes the merge target. A note stored on its own clears the
                // target, while notes that merged leave it in place, so several notes can attach
                // to one highlight.
                if (header.group(2).equals("标注")) {
                    lastQuote = quote;
                    lastPage = page;
                    lastDay = day;
                    lastTitle = title;
                } else {
                    lastQuote = null;
                }
            }
        }
        // values() keeps insertion order, so books appear in the order of their first entry in the
        // file.
        result.books.addAll(books.values());
        return result;
    }

    private static String kindleTextDay(String metadata, String fallback) {
        // Takes everything after 添加于 or 添加到 and a space, and parses it as an English weekday,
        // month name, day, year, 12-hour time and AM/PM. Lenient mode is off, so an impossible
        // field such as hour 13 fails; text in any other form falls back to the given day.
        Matcher added = Pattern.compile("(?:添加于|添加到)\\s+(.+)$").matcher(metadata);
        if (!added.find()) return fallback;
        try {
            SimpleDateFormat parser = new SimpleDateFormat(
                    "EEEE, MMMM d, yyyy hh:mm:ss a", Locale.ENGLISH);
            parser.setLenient(false);
            // A fixed locale keeps the output as ASCII yyyy-MM-dd.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(parser.parse(added.group(1).trim()));
        } catch (ParseException ignored) {
            return fallback;
        }
    }

    /**
     * Turns an HTML fragment into plain text: <br> becomes a line break, other tags are removed,
     * then entity references are decoded.
     */
    private static String htmlText(String text) {
        text = text.replaceAll("(?i)<br\\s*/?>", "\n");
        text = TAG.matcher(text).replaceAll("");
        // Decimal and hex references become their code point, so &#65; and &#x41; both give A;
        // amp, lt, gt, quot and nbsp are mapped, and any other named entity stays as written.
        Matcher entity = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (entity.find()) {
            String code = entity.group(1);
            String replacement = "&" + code + ";";
            // A number that overflows int or is not a valid code point throws an
            // IllegalArgumentException subclass, and the reference is then kept as literal text.
            try {
                if (code.startsWith("#x")) {
                    replacement = new String(Character.toChars(
                            Integer.parseInt(code.substring(2), 16)));
                } else if (code.startsWith("#")) {
                    replacement = new String(Character.toChars(
                            Integer.parseInt(code.substring(1))));
                } else if (code.equals("amp")) {
                    replacement = "&";
                } else if (code.equals("lt")) {
                    replacement = "<";
                } else if (code.equals("gt")) {
                    replacement = ">";
                } else if (code.equals("quot")) {
                    replacement = "\"";
                } else if (code.equals("nbsp")) {
                    replacement = " ";
                }
            } catch (IllegalArgumentException ignored) {
            }
            // quoteReplacement is needed because decoded text may contain a dollar sign or
            // backslash, which appendReplacement would otherwise read as a group reference or
            // escape.
            entity.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(buffer);
        // Both &nbsp; and raw no-break spaces end up as ordinary spaces before trimming.
        return buffer.toString().replace('\u00A0', ' ').trim();
    }

    /**
     * Sniffs only the first line, trying comma, semicolon and tab in order. At the first delimiter
     * whose split holds a title header, it returns whether that split gave more than one cell. For
     * 书名<tab>作者 the comma and semicolon splits leave one cell normalized to 书名作者, so the tab split
     * decides and returns true; a first line of just 书名 returns false at the comma step.
     */
    private static boolean looksLikeCsv(String text) {
        String firstLine = text.split("[\r\n]", 2)[0];
        for (char delimiter : new char[]{',', ';', '\t'}) {
            String[] parts = firstLine.split(Pattern.quote(String.valueOf(delimiter)), -1);
            for (String part : parts) if (isTitleHeader(part)) return parts.length > 1;
        }
        return false;
    }

    /**
     * Compares the normalized header with the title aliases in normalized form, so Book Title,
     * book_title and BOOK-TITLE all match booktitle.
     */
    private static boolean isTitleHeader(String value) {
        String header = header(value);
        return header.equals("书名") || header.equals("书籍名称")
                || header.equals("作品名") || header.equals("标题")
                || header.equals("title") || header.equals("booktitle")
                || header.equals("bookname");
    }

    /**
     * Normalizes a header or alias: trims, drops one leading and one trailing double quote,
     * removes whitespace, underscores and hyphens (ASCII and full-width), and lowercases. Both
     * sides of every column lookup pass through it.
     */
    private static String header(String value) {
        return value.trim().replaceAll("^\"|\"$", "")
                .replaceAll("[\\s_－-]+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a book-list table: detects the delimiter, splits rows and maps the first row's headers
     * to column indexes. It then either hands off to erYouCsv or reads each row through lists of
     * header aliases.
     */
    private static Result csv(String text) {
        char delimiter = csvDelimiter(text);
        List<List<String>> rows = csvRows(text, delimiter);
        Result result = new Result();
        result.source = "书单 CSV";
        if (rows.isEmpty()) return result;
        // The first row is the header row; when two headers normalize to the same key, the
        // leftmost column wins.
        Map<String, Integer> columns = new HashMap<>();
        for (int index = 0; index < rows.get(0).size(); index++) {
            columns.putIfAbsent(header(rows.get(0).get(index)), index);
        }
        if (!hasColumn(columns, "书名", "书籍名称", "作品名", "标题", "title", "book title", "book name")) {
            throw new IllegalArgumentException("CSV 缺少书名列（如“书名”或“Title”）");
        }
        // A table with all four of these columns is routed to erYouCsv; the title check above has
        // already passed through its 标题 column.
        if (hasColumn(columns, "作者/演员/歌手") && hasColumn(columns, "开始时间")
                && hasColumn(columns, "结束时间") && hasColumn(columns, "类型")) {
            return erYouCsv(rows, columns);
        }
        for (int index = 1; index < rows.size(); index++) {
            List<String> row = rows.get(index);
            Book book = new Book();
            book.title = cell(row, columns, "书名", "书籍名称", "作品名", "标题", "title", "book title", "book name");
            // Rows without a title are skipped, including blank lines, which parse as a single
            // empty cell.
            if (book.title.isEmpty()) continue;
            book.author = cell(row, columns, "作者", "作者名", "author", "authors");
            book.platform = cell(row, columns, "来源", "平台", "source", "platform");
            book.coverUrl = cell(row, columns, "封面", "封面链接", "cover", "cover url", "coverurl");
            book.group = cell(row, columns, "分组", "书单", "书架", "group", "collection");
            // Tags may be written as #a #b or space-separated: # becomes a space and each run of
            // whitespace one full-width comma, so #科幻 #经典 gives 科幻，经典.
            book.tags = cell(row, columns, "标签", "tags", "bookshelves")
                    .replace('#', ' ').trim().replaceAll("\\s+", "，");
            // Only platforms containing 晋江 or 长佩 count as web novels; every other row, including
            // one with an empty platform, is marked printed.
            book.bookKind = book.platform.contains("晋江") || book.platform.contains("长佩")
                    ? "网络小说" : "出版读物";
            book.status = status(cell(row, columns, "阅读状态", "状态", "exclusive shelf", "status", "reading status", "shelf"));
            book.statusDay = date(cell(row, columns, "状态更新时间", "最后阅读", "完成日期", "读完日期", "date read", "last read", "updated at"));
            // Progress is the first digit run of the cell: 45% gives 45 of 100 with unit %, and
            // 120 with a 总页数 of 300 gives 120 of 300 pages. 37.5% reads as 37, and zero progress
            // leaves the unit empty.
            String progress = cell(row, columns, "阅读进度", "当前页", "进度", "progress", "current page", "pages read");
            book.progress = number(progress);
            book.total = progress.contains("%") ? 100 :
                    number(cell(row, columns, "总页数", "页数", "number of pages", "page count", "total pages"));
            book.progressUnit = book.progress > 0 ? (progress.contains("%") ? "%" : "页") : "";
            // Ratings outside 0..10 or unparseable read as 0, which matchesFilter treats as
            // unrated.
            book.rating = rating(cell(row, columns, "我的评分", "个人评分", "评分", "my rating", "rating"));
            result.books.add(book);
        }
        return result;
    }

    /**
     * Reads a layout that mixes books and screen titles, with rows mapped through fixed Chinese
     * headers rather than alias lists.
     */
    private static Result erYouCsv(List<List<String>> rows, Map<String, Integer> columns) {
        Result result = new Result();
        result.source = "二酉";
        Set<String> sourceIds = new HashSet<>();
        for (int index = 1; index < rows.size(); index++) {
            List<String> row = rows.get(index);
            Book book = new Book();
            book.title = cell(row, columns, "标题");
            if (book.title.isEmpty()) continue;
            book.sourceId = cell(row, columns, "ID");
            // The first row with a given ID wins and later duplicates are skipped; rows without an
            // ID are never deduplicated.
            if (!book.sourceId.isEmpty() && !sourceIds.add(book.sourceId)) continue;
            String type = cell(row, columns, "类型");
            // Only types 影视 and 图书 are imported: the shared person column becomes cast for screen
            // titles and author for books, and any other type skips the row.
            if (type.equals("影视")) {
                book.type = "影视";
                book.cast = cell(row, columns, "作者/演员/歌手");
            } else if (type.equals("图书")) {
                book.author = cell(row, columns, "作者/演员/歌手");
            } else {
                continue;
            }
            // Source codes map to platform names, with douban split by type; an unknown or empty
            // code leaves platform empty.
            switch (cell(row, columns, "来源")) {
                case "douban": book.platform = type.equals("图书") ? "豆瓣读书" : "豆瓣电影"; break;
                case "wx-read": book.platform = "微信读书"; break;
                case "changpei": book.platform = "长佩文学"; break;
                case "mtime": book.platform = "时光网"; break;
                case "jinjiang": book.platform = "晋江文学城"; break;
                case "fanqie": book.platform = "番茄小说"; break;
                case "maoyan": book.platform = "猫眼"; break;
                case "tmdb": book.platform = "TMDb"; break;
                default: break;
            }
            book.coverUrl = cell(row, columns, "封面链接");
            book.tags = cell(row, columns, "标签").replace('、', '，').trim();
            String cellSource = cell(row, columns, "来源");
            // The web-novel kind follows the source code; every other source, screen-title ones
            // included, is marked 出版读物.
            book.bookKind = cellSource.equals("changpei") || cellSource.equals("jinjiang")
                    || cellSource.equals("fanqie") ? "网络小说" : "出版读物";
            book.startedDay = date(cell(row, columns, "开始时间"));
            book.finishedDay = date(cell(row, columns, "结束时间"));
            // Unless the row says 放弃, status follows the dates: an end date means finished, only a
            // start date means in progress, and neither means want-to-read. The status day prefers
            // the end date.
            book.status = cell(row, columns, "状态").equals("放弃") ? "弃看" :
                    !book.finishedDay.isEmpty() ? "已完成" :
                            !book.startedDay.isEmpty() ? "进行中" : "想看";
            book.statusDay = !book.finishedDay.isEmpty() ? book.finishedDay : book.startedDay;
            // The rating cell is on a 0-to-5 scale and is doubled onto 10, so 4.5 becomes 9.0; 0,
            // anything above 5 and unparseable text all give 0.
            double source = rating(cell(row, columns, "评分"));
            book.rating = source > 0 && source <= 5 ? source * 2 : 0;
            result.books.add(book);
        }
        return result;
    }

    /**
     * Picks the delimiter. A sep= first line names it directly; otherwise it counts unquoted
     * commas, semicolons and tabs up to the first unquoted line break and takes the most frequent.
     * Ties go to the earlier candidate, and comma wins when none appear. For "a,b";c;d the comma
     * is inside quotes, so semicolon wins with 2.
     */
    private static char csvDelimiter(String text) {
        if (text.startsWith("sep=") && text.length() > 4) return text.charAt(4);
        char[] candidates = {',', ';', '\t'};
        int[] counts = new int[3];
        boolean quoted = false;
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current == '"') {
                // A doubled quote inside a quoted field is an escaped quote and does not end the
                // field.
                if (quoted && index + 1 < text.length() && text.charAt(index + 1) == '"') index++;
                else quoted = !quoted;
            } else if (!quoted && (current == '\r' || current == '\n')) break;
            else if (!quoted) for (int candidate = 0; candidate < 3; candidate++) {
                if (current == candidates[candidate]) counts[candidate]++;
            }
        }
        int best = 0;
        for (int index = 1; index < counts.length; index++) if (counts[index] > counts[best]) best = index;
        return candidates[best];
    }

    /**
     * Splits CSV text into rows of cells with a small state machine; quoted fields may contain the
     * delimiter, line breaks and doubled quotes.
     */
    private static List<List<String>> csvRows(String text, char delimiter) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // The sep= line and the line breaks after it are dropped so they do not become the header
        // row.
        if (text.startsWith("sep=")) {
            int cursor = 0;
            while (cursor < text.length() && text.charAt(cursor) != '\n'
                    && text.charAt(cursor) != '\r') cursor++;
            while (cursor < text.length() && (text.charAt(cursor) == '\n'
                    || text.charAt(cursor) == '\r')) cursor++;
            text = text.substring(cursor);
        }
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            // Apart from a doubled pair, any quote toggles quoting and is not copied, so a quote
            // in the middle of a field also switches mode.
            if (current == '"') {
                if (quoted && index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    cell.append('"');
                    index++;
                } else quoted = !quoted;
            } else if (current == delimiter && !quoted) {
                row.add(cell.toString());
                cell.setLength(0);
            } else if ((current == '\n' || current == '\r') && !quoted) {
                if (current == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') index++;
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                cell.append(current);
            }
        }
        // An unbalanced quote means the rest of the text went into one cell, so the whole import
        // is refused.
        if (quoted) throw new IllegalArgumentException("CSV 引号未闭合");
        // Text ending with a line break has already pushed its last row, so no trailing empty row
        // is added.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * True when any alias, normalized the same way as the headers, names a column.
     */
    private static boolean hasColumn(Map<String, Integer> columns, String... names) {
        for (String name : names) if (columns.containsKey(header(name))) return true;
        return false;
    }

    /**
     * Tries the aliases in order and returns the first non-empty trimmed value; a row shorter than
     * the header row yields empty for its missing columns.
     */
    private static String cell(List<String> row, Map<String, Integer> columns, String... names) {
        for (String name : names) {
            Integer index = columns.get(header(name));
            if (index != null && index < row.size()) {
                String value = row.get(index).trim();
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * Returns the first digit run as an int, 0 when there is none; signs and decimals are ignored,
     * so -5 reads as 5.
     */
    private static int number(String value) {
        Matcher matcher = Pattern.compile("\\d+").matcher(value);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    private static double rating(String value) {
        try {
            // Empty or non-numeric text throws and maps to 0; NaN fails both comparisons and also
            // gives 0.
            double rating = Double.parseDouble(value);
            return rating >= 0 && rating <= 10 ? rating : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Maps free-form status text onto the five fixed labels. Chinese words match as substrings and
     * English words only as whole values, so to-read gives 想看, not 已完成. Checks run in-progress,
     * finished, abandoned, paused, then wanted; unknown text gives empty.
     */
    private static String status(String status) {
        String lower = status.trim().toLowerCase(Locale.ROOT);
        if (status.contains("在读") || status.contains("阅读中") || status.contains("进行中")
                || lower.equals("currently-reading") || lower.equals("reading")) return "进行中";
        if (status.contains("读完") || status.contains("已读") || status.contains("已完成")
                || lower.equals("read") || lower.equals("finished")) return "已完成";
        if (status.contains("弃读") || status.contains("弃看")
                || lower.equals("dnf") || lower.equals("did-not-finish")) return "弃看";
        if (status.contains("暂停") || lower.equals("paused")) return "暂停";
        if (status.contains("想读") || status.contains("想看")
                || lower.equals("to-read") || lower.equals("want-to-read")) return "想看";
        return "";
    }

    /**
     * Normalizes the first 20yy date in the text to yyyy-MM-dd with zero-padded month and day, so
     * month 5 and day 1 print as 05 and 01; text without such a date gives empty.
     */
    private static String date(String value) {
        Matcher match = DATE.matcher(value);
        if (!match.find()) return "";
        return String.format(Locale.US, "%s-%02d-%02d",
                match.group(1), Integer.parseInt(match.group(2)),
                Integer.parseInt(match.group(3)));
    }

    /**
     * Reads a pasted or Markdown notes export line by line. Each 《title》 line starts a new book,
     * and later lines are read as chapter headings, reviews, thoughts with their original text, or
     * plain highlights. Branches advance index themselves, and each branch that scans ahead ends
     * with index-- so the loop's increment lands on the first unconsumed line.
     */
    private static Result weRead(String text, String today) {
        Result result = new Result();
        result.source = "微信读书";
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // Every line is stripped of Markdown and special spaces up front, so the checks below see
        // bare text.
        for (int index = 0; index < lines.length; index++) lines[index] = weReadLine(lines[index]);
        Book book = null;
        String chapter = "";
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            Matcher title = WE_READ_TITLE.matcher(line);
            if (title.matches()) {
                book = new Book();
                book.platform = "微信读书";
                String label = title.group(1).trim();
                // A label like 书名 by 作者 is split at the last " by ", so a title containing by
                // keeps it; requiring by > 0 keeps a label that starts with " by " whole.
                int by = label.lastIndexOf(" by ");
                if (by > 0) {
                    book.title = label.substring(0, by).trim();
                    book.author = label.substring(by + 4).trim();
                } else {
                    book.title = label;
                }
                result.books.add(book);
                // Lines between the title and the N个笔记 count line form a header, and the first
                // non-blank one not starting with 【 becomes the author if the title gave none. The
                // scan also stops at the next title, so a book without a count line does not
                // absorb the next book.
                while (++index < lines.length
                        && !lines[index].contains("个笔记")
                        && !WE_READ_TITLE.matcher(lines[index].trim()).matches()) {
                    line = lines[index].trim();
                    if (book.author.isEmpty() && !line.isEmpty()
                            && !line.startsWith("【")) book.author = line;
                }
                // The count line is consumed, the chapter reset, and index backed up one step for
                // the loop increment.
                if (index < lines.length && lines[index].contains("个笔记")) index++;
                chapter = "";
                index--;
                continue;
            }
            // Lines before the first title have no book and are ignored; blank lines, bracketed
            // marker lines and the 来自微信读书 footer are skipped.
            if (book == null) continue;
            if (line.isEmpty() || line.startsWith("【")
                    || line.contains("来自微信读书")) {
                continue;
            }
            // A 点评 line opens a review only when the next non-blank line holds a date; the review
            // text is the following run of non-blank lines up to a blank line. Without a date the
            // line falls through to the checks below.
            if (line.equals("点评")) {
                int next = nextContent(lines, index + 1);
                if (next < lines.length
                        && DATE.matcher(lines[next]).find()) {
                    Review review = new Review();
                    review.day = date(lines[next]);
                    index = nextContent(lines, next + 1);
                    StringBuilder body = new StringBuilder();
                    while (index < lines.length && !lines[index].trim().isEmpty()) {
                        if (body.length() > 0) body.append('\n');
                        body.append(lines[index++].trim());
                    }
                    review.thoughts = body.toString();
                    book.reviews.add(review);
                    continue;
                }
            }
            // A dated line containing 发表想法 or starting with ◆ opens a thought; the non-blank lines
            // after it, up to a blank line, a 原文： line or a title, become the comment.
            if (DATE.matcher(line).find() && (line.contains("发表想法") || line.startsWith("◆"))) {
                Quote quote = new Quote();
                quote.chapter = chapter;
                quote.day = date(line);
                index = nextContent(lines, index + 1);
                StringBuilder comment = new StringBuilder();
                while (index < lines.length) {
                    line = lines[index].trim();
                    if (line.startsWith("原文：")
                            || WE_READ_TITLE.matcher(line).matches()) break;
                    if (line.isEmpty() && comment.length() > 0) break;
                    if (!line.isEmpty()) {
                        if (comment.length() > 0) comment.append('\n');
                        comment.append(line);
                    }
                    index++;
                }
                quote.comment = comment.toString();
                // Lines between the comment and the 原文： line are skipped. The body is that line
                // without its prefix plus the non-blank lines after it, and a thought with no 原文：
                // before the next title or footer is dropped.
                while (index < lines.length && !lines[index].trim().startsWith("原文：")
                        && !WE_READ_TITLE.matcher(lines[index].trim()).matches()
                        && !lines[index].contains("来自微信读书")) index++;
                if (index < lines.length && lines[index].trim().startsWith("原文：")) {
                    StringBuilder body = new StringBuilder(lines[index].trim()
                            .substring(3).replaceFirst("^[:：]", ""));
                    while (++index < lines.length && !lines[index].trim().isEmpty()) {
                        body.append('\n').append(lines[index].trim());
                    }
                    quote.body = body.toString().trim();
                    if (!quote.body.isEmpty()) book.quotes.add(quote);
                }
                index--;
                continue;
            }
            // A heading sets the chapter and then reads the highlights under it, each a run of
            // non-blank lines ending at a blank line or a dated 发表想法 line and dated today. The
            // block ends at a 【 line, the footer, a title, another heading, 点评 or a thought line,
            // which is left for the outer loop.
            if (chapterHeading(line)) {
                chapter = line;
                while (++index < lines.length
                        && !WE_READ_TITLE.matcher(lines[index].trim()).matches()) {
                    line = lines[index].trim();
                    if (line.startsWith("【") || line.contains("来自微信读书")) break;
                    if (line.isEmpty()) continue;
                    if (chapterHeading(line) || line.equals("点评")
                            || DATE.matcher(line).find() && (line.contains("发表想法")
                            || line.startsWith("◆"))) {
                        break;
                    }
                    StringBuilder body = new StringBuilder(line);
                    while (++index < lines.length && !lines[index].trim().isEmpty()
                            && !(DATE.matcher(lines[index]).find()
                            && lines[index].contains("发表想法"))) {
                        body.append('\n').append(lines[index].trim());
                    }
                    Quote quote = new Quote();
                    quote.body = body.toString();
                    quote.chapter = chapter;
                    quote.day = today;
                    book.quotes.add(quote);
                    // Steps back so the while's ++index revisits the line that ended this
                    // highlight.
                    index--;
                }
                index--;
                continue;
            }
            // Any other line while a chapter is set becomes a highlight of that chapter, except a
            // stray 原文： line.
            if (!chapter.isEmpty() && !line.startsWith("原文：")) {
                StringBuilder body = new StringBuilder(line);
                while (++index < lines.length && !lines[index].trim().isEmpty()
                        && !(DATE.matcher(lines[index]).find()
                        && lines[index].contains("发表想法"))) {
                    body.append('\n').append(lines[index].trim());
                }
                Quote quote = new Quote();
                quote.body = body.toString();
                quote.chapter = chapter;
                quote.day = today;
                book.quotes.add(quote);
                index--;
            }
        }
        return result;
    }

    /**
     * Turns en, no-break and ideographic spaces, including their entity spellings, into plain
     * spaces. It then strips one Markdown heading, bullet and quote prefix, surrounding ** or __,
     * and a trailing backslash line break, so > **第一章** becomes 第一章.
     */
    private static String weReadLine(String line) {
        return line.replace('\u2002', ' ').replace('\u00A0', ' ').replace('\u3000', ' ')
                .replace("&#x2002;", " ").replace("&#8194;", " ").replace("&ensp;", " ")
                .trim()
                .replaceFirst("^#{1,6}\\s+", "").replaceFirst("^[-*+]\\s+", "")
                .replaceFirst("^>+\\s*", "").trim()
                .replaceFirst("^\\*\\*(.*)\\*\\*$", "$1")
                .replaceFirst("^__(.*)__$", "$1")
                .replaceFirst("\\\\$", "").trim();
    }

    /**
     * Returns the first non-blank line at or after index, or lines.length when only blanks remain;
     * callers check that bound before reading.
     */
    private static int nextContent(String[] lines, int index) {
        while (index < lines.length && lines[index].trim().isEmpty()) index++;
        return index;
    }

    /**
     * A numbered heading always counts. Otherwise a line counts when it is at most 28 chars, does
     * not end in sentence punctuation, has no full-width colon, does not start with 原文 and holds
     * no date. So 序言 is a heading, while 人生如逆旅。 is not because of its final 。.
     */
    private static boolean chapterHeading(String line) {
        if (CHAPTER.matcher(line).find()) return true;
        return line.length() <= 28 && !line.matches(".*[。！？；.!?]$")
                && !line.contains("：") && !line.startsWith("原文")
                && !DATE.matcher(line).find();
    }

    /**
     * Builds the comparison key for matchScore: the cleaned title lowercased, with all whitespace
     * and the listed Chinese and ASCII punctuation removed, so spacing and those marks never
     * affect a comparison.
     */
    static String normalizedTitle(String value) {
        return ImportedTitle.clean(value).toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "")
                .replaceAll("[《》〈〉·•—_.,，。:：!?！？（）()\\[\\]【】]", "");
    }
    /** Fuzzy title score: exact match, containment, or a small edit distance. */

    static int matchScore(String left, String right) {
        // Equal keys score 100, and keys whose shorter one has at least 4 chars and sits inside
        // the other score 75. Otherwise an edit distance of 1 or 2 scores 50 or 40, and keys
        // shorter than 3 or differing in length by more than 2 score 0 without computing a
        // distance.
        String a = normalizedTitle(left), b = normalizedTitle(right);
        if (a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 100;
        int min = Math.min(a.length(), b.length());
        if (min >= 4 && (a.contains(b) || b.contains(a))) return 75;
        if (min < 3 || Math.abs(a.length() - b.length()) > 2) return 0;
        // Edit distance with one reused row: previous holds the row for the first row-1 chars of
        // a, current carries the diagonal cell before it is overwritten, and old saves the cell
        // above for the next column.
        int[] previous = new int[b.length() + 1];
        for (int index = 0; index <= b.length(); index++) previous[index] = index;
        for (int row = 1; row <= a.length(); row++) {
            int current = previous[0];
            previous[0] = row;
            for (int column = 1; column <= b.length(); column++) {
                int old = previous[column];
                int cost = a.charAt(row - 1) == b.charAt(column - 1) ? 0 : 1;
                previous[column] = Math.min(Math.min(previous[column] + 1,
                        previous[column - 1] + 1), current + cost);
                current = old;
            }
        }
        int distance = previous[b.length()];
        // Three-character keys allow only one edit: abc against abcd is too short for containment,
        // needs one insertion and scores 50, while abc against xyz has distance 3 and scores 0.
        int limit = Math.min(a.length(), b.length()) == 3 ? 1 : 2;
        return distance <= limit ? 60 - distance * 10 : 0;
    }
}
