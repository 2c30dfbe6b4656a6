package com.elteren.yueji;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TxtReaderActivity extends Activity {
    /**
     * Image markers carry a five-digit name that is also the file name, as "<name>.img" in the
     * book's image folder.
     */
    private static final Pattern EPUB_IMAGE = Pattern.compile("\\[\\[YUEJI_IMAGE:(\\d{5})\\]\\]");
    /**
     * Drops leading zeros from a chapter number: "第007章" shows as "第7章" and "第00章" as "第0章". "第0章"
     * does not match, because 0+ needs a zero before at least one more digit.
     */
    private static final Pattern CHAPTER_NUMBER_DISPLAY = Pattern.compile("^第0+([0-9]+)([章节回卷部篇])");
    private int accent;
    private boolean applyingPage;
    private int background;
    private TxtLibrary.Book book;
    private TextView content;
    private String highlightedText;
    private boolean horizontalMode;
    private boolean loadingWindow;
    private int pendingTurn;
    private SharedPreferences prefs;
    private long readerGeneration;
    private FrameLayout root;
    private ReaderScroll scroll;
    private BackgroundColorSpan searchHighlight;
    private Store store;
    private long textRevision;
    private long windowEnd;
    private long windowStart;
    private long workId;
    private final ArrayDeque<TxtLibrary.Page> chunks = new ArrayDeque<>();
    // Cache sized in kilobytes.
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(24576) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };
    private List<TxtLibrary.Chapter> chapterStyles = new ArrayList<>();
    private long highlightedByte = -1L;
    private int previewIndent = -1;
    private int previewParagraph = -1;

    /**
     * Adds space above the line holding first and below the line holding last, not to lines
     * inside.
     */
    private static final class ChapterSpacingSpan implements LineHeightSpan {
        final int first, last, above, below;
        ChapterSpacingSpan(int first, int last, int above, int below) { this.first = first; this.last = last; this.above = above; this.below = below; }
        @Override public void chooseHeight(CharSequence text, int start, int end, int top, int bottom, Paint.FontMetricsInt font) {
            if (start <= first && end > first) { font.ascent -= above; font.top -= above; }
            if (start < last && end >= last) { font.descent += below; font.bottom += below; }
        }
    }

    /**
     * Forces a line to exactly height px whatever the font, with no leading.
     */
    private static final class CollapsedBlankLineSpan implements LineHeightSpan {
        final int height;

        CollapsedBlankLineSpan(int height) {
            this.height = height;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int top,
                                 int bottom, Paint.FontMetricsInt font) {
            font.top = 0;
            font.ascent = 0;
            font.descent = height;
            font.bottom = height;
            font.leading = 0;
        }
    }

    /**
     * Draws display in place of the covered chars. getSize measures display, so layout width
     * matches what is drawn.
     */
    private static final class ChapterNumberSpan extends ReplacementSpan {
        final String display;

        ChapterNumberSpan(String display) {
            this.display = display;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt font) {
            return Math.round(paint.measureText(display));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            canvas.drawText(display, x, y, paint);
        }
    }

    private static final class QuoteMarkSpan extends UnderlineSpan {
        final long quoteId;
        QuoteMarkSpan(long id) { quoteId = id; }
    }

    private static final class ParagraphGapSpan implements LineHeightSpan {
        final int gap;
        ParagraphGapSpan(int gap) { this.gap = gap; }
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int top,
                                 int bottom, Paint.FontMetricsInt font) {
            // Only the line that ends a paragraph gets the gap. Wrapped lines inside a paragraph
            // keep normal height.
            if (end > 0 && text.charAt(end - 1) == '\n') {
                font.descent += gap;
                font.bottom += gap;
            }
        }
    }

    private boolean indentEnabled(int size) {
        String key = "indent_enabled_" + book.bookId;
        // Moves a per-book setting to the global key once, and only while no global value exists.
        if (!prefs.contains("indent_enabled") && prefs.contains(key))
            prefs.edit().putBoolean("indent_enabled", prefs.getBoolean(key, size > 0)).apply();
        // By default indent is on only when a positive indent size is set.
        return prefs.getBoolean("indent_enabled", size > 0);
    }
    private void setWindowText(final int scrollY, final int prefixChars) {
        // Every text set bumps both counters. The pre-draw check compares them to spot stale
        // layouts.
        final long revision = ++textRevision, generation = ++readerGeneration;
        final boolean mode = horizontalMode;
        StringBuilder value = new StringBuilder();
        for (TxtLibrary.Page chunk : chunks) value.append(chunk.text);
        applyingPage = true;
        content.clearFocus();
        root.requestFocus();
        String text = value.length() == 0 ? "（全文结束）" : value.toString();
        String theme = effectiveReaderThemeId();
        int pendingIndent = previewIndent;
        int indent = pendingIndent >= 0 ? pendingIndent
                : prefs.getInt("theme_" + theme + "_indent", 0);
        // An indent of 0 while enabled means two text-size widths, about two characters.
        int indentPx = indentEnabled(indent)
                ? (indent > 0 ? dp(indent) : Math.round(content.getTextSize() * 2f)) : 0;
        int pendingGap = previewParagraph;
        int paragraphGap = dp(pendingGap >= 0 ? pendingGap
                : prefs.getInt("theme_" + theme + "_paragraph", 0));
        final boolean removeBlankLines =
                prefs.getBoolean("reader_remove_blank_lines", false);
        // EPUB books never get chapter title styling.
        boolean styleChapters = !book.name.toLowerCase(Locale.ROOT).endsWith(".epub")
                && !chapterStyles.isEmpty();
        // Plain text is set when no span could apply.
        if (indentPx > 0 || paragraphGap > 0 || removeBlankLines || styleChapters || text.contains("[[YUEJI_IMAGE:")) {
            SpannableString string = new SpannableString(text);
            for (int cursor = 0; cursor < text.length(); ) {
                int newline = text.indexOf('\n', cursor);
                int next = newline < 0 ? text.length() : newline + 1;
                if (next <= cursor) {
                    break;
                }
                String line = text.substring(cursor, newline < 0 ? next : newline).trim();
                boolean blank = line.isEmpty();
                // Only blank lines ending in a newline collapse, to 1 dp.
                if (removeBlankLines && blank && newline >= 0) {
                    string.setSpan(new CollapsedBlankLineSpan(dp(1)),
                            cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (indentPx > 0 && !blank && !TxtLibrary.isChapterTitle(line)) {
                    string.setSpan(new LeadingMarginSpan.Standard(indentPx, 0), cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A collapsed blank line gets no paragraph gap, so it stays 1 dp tall.
                if (paragraphGap > 0 && newline >= 0 && (!removeBlankLines || !blank)) {
                    string.setSpan(new ParagraphGapSpan(paragraphGap), cursor, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                cursor = next;
            }
            if (styleChapters) styleChapterTitles(string, text);
            applyEpubImages(string, text);
            content.setText(string);
        } else {
            content.setText(text);
        }
        // Quote marks and search highlight read content.getText(), so they must come after
        // setText.
        applyQuoteMarks();
        applySearchHighlight();
        // The scroll target needs the new Layout, so it is computed just before the first draw.
        // The listener removes itself so it runs once.
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                // A newer setText, a generation change or a mode switch makes this layout pass
                // stale. Flags are cleared only when no newer text was set, so a pending load is
                // not marked finished early.
                if (revision != textRevision || generation != readerGeneration || mode != horizontalMode) {
                    if (revision == textRevision) {
                        applyingPage = false;
                        loadingWindow = false;
                        pendingTurn = 0;
                    }
                    return true;
                }
                int y = scrollY;
                // Text was prepended above the old view. Adding the height of that prefix keeps
                // the same words on screen. For example, a prefix that ends on a line whose top is
                // 1800 px shifts y = 40 to 1840.
                if (prefixChars > 0 && content.getLayout() != null) {
                    int line = content.getLayout().getLineForOffset(prefixChars);
                    y += content.getLayout().getLineTop(line);
                }
                moveReaderTo(horizontalMode ? alignPageTop(y)
                        : Math.max(0, y), "window layout");
                scroll.fling(0);
                applyingPage = false;
                loadingWindow = false;
                updateFooter();
                // A page turn asked for during loading is replayed after layout. It runs only if
                // nothing was reloaded and the user has not scrolled in between.
                if (pendingTurn != 0) {
                    boolean forward = pendingTurn > 0;
                    pendingTurn = 0;
                    int beforeScroll = scroll.getScrollY();
                    scroll.post(() -> {
                        if (revision == textRevision && generation == readerGeneration && mode == horizontalMode && scroll.getScrollY() == beforeScroll) turnPageNow(forward);
                    });
                }
                return true;
            }
        });
    }

    private void applyEpubImages(SpannableString string, String text) {
        Matcher matcher = EPUB_IMAGE.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            File file = new File(TxtLibrary.images(this, book.bookId), name + ".img");
            if (!file.isFile()) {
                continue;
            }
            Bitmap bitmap = imageCache.get(name);
            if (bitmap == null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                // Files whose bounds cannot be read are skipped and their marker stays as plain
                // text.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    continue;
                }
                int maxWidth = Math.max(dp(120), getResources().getDisplayMetrics().widthPixels - dp(44));
                int maxHeight = getResources().getDisplayMetrics().heightPixels;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves the decode size until the image is at most twice the display width and
                // four screen heights tall. With maxWidth 1000, a 5000 px wide image decodes at
                // sample size 4, giving 1250 px.
                while (bounds.outWidth / options.inSampleSize > maxWidth * 2
                        || bounds.outHeight / options.inSampleSize > maxHeight * 4) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap == null) {
                    continue;
                }
                imageCache.put(name, bitmap);
            }
                // The display scale never enlarges. It fits the width and twice the screen height.
                // A 2000×500 bitmap with maxWidth 1000 is drawn at 1000×250.
                int maxWidth = Math.max(dp(120), getResources().getDisplayMetrics().widthPixels - dp(44));
                int maxHeight = getResources().getDisplayMetrics().heightPixels * 2;
                float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                drawable.setBounds(0, 0, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
                string.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
    }
    private void applySearchHighlight() {
        searchHighlight = null;
        if (highlightedByte < windowStart || highlightedByte >= windowEnd || highlightedText == null)
            return;
        CharSequence current = content.getText();
        byte[] bytes = current.toString().getBytes(StandardCharsets.UTF_8);
        // highlightedByte is a file offset. The prefix bytes of the window are decoded to turn it
        // into a char index.
        int byteOffset = (int) (highlightedByte - windowStart);
        if (byteOffset < 0 || byteOffset > bytes.length) return;
        int start = new String(bytes, 0, byteOffset, StandardCharsets.UTF_8).length();
        int end = start + highlightedText.length();
        // The text there must match case-insensitively, or no highlight is added.
        if (end > current.length() || !current.toString().regionMatches(true, start, highlightedText, 0, highlightedText.length()))
            return;
        Spannable text = current instanceof Spannable ? (Spannable) current : new SpannableString(current);
        searchHighlight = new BackgroundColorSpan(ThemePalette.mix(accent, background, 0.38f));
        // The span is kept so clearSearchHighlight can remove exactly this one.
        text.setSpan(searchHighlight, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (text != current) content.setText(text);
    }

    private void clearSearchHighlight() {
        if (searchHighlight != null && content.getText() instanceof Spannable)
            ((Spannable) content.getText()).removeSpan(searchHighlight);
        searchHighlight = null;
        highlightedByte = -1;
        highlightedText = null;
    }

    private long quoteAt(float x, float y) {
        Layout layout = content.getLayout();
        CharSequence text = content.getText();
        if (layout == null || !(text instanceof Spanned)) return 0;
        // Touch coordinates are moved into layout space, taking in the current scroll. The result
        // 0 means no quote.
        float lx = x - content.getLeft() - content.getPaddingLeft();
        int ly = Math.round(y + scroll.getScrollY() - content.getTop()
                - content.getPaddingTop());
        if (lx < 0 || ly < 0 || ly > layout.getHeight()) return 0;
        int line = layout.getLineForVertical(ly);
        // Allows 4 dp of slack beyond the drawn ends of the line.
        if (lx < layout.getLineLeft(line) - dp(4)
                || lx > layout.getLineRight(line) + dp(4)) return 0;
        int offset = layout.getOffsetForHorizontal(line, lx);
        for (QuoteMarkSpan span : ((Spanned) text).getSpans(
                Math.max(0, offset - 1), Math.min(text.length(), offset + 1),
                QuoteMarkSpan.class))
            if (offset >= ((Spanned) text).getSpanStart(span)
                    && offset < ((Spanned) text).getSpanEnd(span)) return span.quoteId;
        return 0;
    }

    private void applyQuoteMarks() {
        CharSequence current = content.getText();
        Spannable text = current instanceof Spannable ? (Spannable) current
                : new SpannableString(current);
        // Old marks are removed first, so calling this again does not stack duplicate spans.
        for (QuoteMarkSpan span : text.getSpans(0, text.length(), QuoteMarkSpan.class))
            text.removeSpan(span);
        String whole = current.toString();
        byte[] bytes = null;
        for (Store.Quote quote : store.quotes(workId)) {
            if (!quote.kind.equals("quote")) continue;
            String quoted = quote.sourceText.isEmpty()
                    ? Store.displayQuoteBody(quote.body).trim() : quote.sourceText;
            if (quoted.isEmpty()) continue;
            int start = -1;
            // The saved byte position is tried first, and is used only if the quote text really
            // starts there.
            if (quote.sourceByte >= windowStart && quote.sourceByte < windowEnd) {
                if (bytes == null)
                    bytes = whole.getBytes(StandardCharsets.UTF_8);
                int byteOffset = (int) (quote.sourceByte - windowStart);
                if (byteOffset <= bytes.length) {
                    int candidate = new String(bytes, 0, byteOffset,
                            StandardCharsets.UTF_8).length();
                    if (whole.startsWith(quoted, candidate)) start = candidate;
                }
            }
            // Fall back to a unique text match for long enough quotes.
            if (start < 0 && quoted.length() >= 12) {
                int hit = whole.indexOf(quoted);
                if (hit >= 0 && whole.indexOf(quoted, hit + 1) < 0)
                    start = hit;
            }
            if (start >= 0)
                text.setSpan(new QuoteMarkSpan(quote.id), start,
                        start + quoted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text != current) content.setText(text);
    }
    private void styleChapterTitles(SpannableString string, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean optimizeNumbers =
                TxtLibrary.chapterOptimize(this, book.bookId);
        for (TxtLibrary.Chapter chapter : chapterStyles) {
            long offset = chapter.byteOffset - windowStart;
            if (offset < 0) continue;
            // Assumes chapterStyles ascends by byteOffset. The loop stops at the first chapter
            // past the window.
            if (offset >= bytes.length) break;
            int start = new String(bytes, 0, (int) offset, StandardCharsets.UTF_8).length();
            // A title must start a line. Otherwise the offset points inside text and is skipped.
            if (start > 0 && text.charAt(start - 1) != '\n') continue;
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            // The line must begin with the first word of the stored title, so stale offsets don't
            // style body text.
            if (end <= start || !text.substring(start, end).trim()
                    .startsWith(chapter.title.split(" ")[0])) continue;
            string.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new RelativeSizeSpan(1.10f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The spacing span runs through the title's newline, clamped to the text end, so the
            // gap below lands on the title's last line.
            string.setSpan(new ChapterSpacingSpan(start, Math.min(text.length(), end + 1), dp(5), dp(7)), start, Math.min(text.length(), end + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (optimizeNumbers) {
                int bodyStart = start;
                while (bodyStart < end
                        && Character.isWhitespace(text.charAt(bodyStart))) {
                    bodyStart++;
                }
                Matcher matcher = CHAPTER_NUMBER_DISPLAY
                        .matcher(text.substring(bodyStart, end));
                if (matcher.find())
                    string.setSpan(new ChapterNumberSpan("第"
                            + matcher.group(1) + matcher.group(2)),
                            bodyStart, bodyStart + matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    // Keeps a sliding window of at most five pages around the reading position.
    private boolean extendWindow(boolean allowBehind) {
        if (chunks.isEmpty() || loadingWindow || content.getLayout() == null) return false;
        int y = scroll.getScrollY(), height = scroll.getHeight();
        long size = book.fileSize;
        try {
            // Loading behind takes priority near the top when allowed. Otherwise the forward
            // branch may run first and the behind branch below catches the rest.
            if (allowBehind && y < height / 2 && windowStart > 0) {
                loadingWindow = true;
                long start = TxtLibrary.previousPage(this, book, windowStart);
                String text = TxtLibrary.readRange(this, book, start, windowStart);
                chunks.addFirst(new TxtLibrary.Page(text, start, windowStart));
                windowStart = start;
                // With more than five pages, the page farthest ahead is dropped and windowEnd
                // follows the new last page.
                if (chunks.size() > 5) { chunks.removeLast(); windowEnd = chunks.getLast().end; }
                setWindowText(y, text.length());
                return true;
            }
            // Loads ahead when less than two screen heights of content remain below the view.
            if (content.getHeight() - y < height * 2 && windowEnd < size) {
                loadingWindow = true;
                TxtLibrary.Page page = TxtLibrary.page(this, book, windowEnd);
                // An empty page means nothing more can be read, so the window stays as it is.
                if (page.end <= page.start) { loadingWindow = false; return false; }
                chunks.addLast(page);
                windowEnd = page.end;
                int offset = 0;
                // The oldest page is dropped only once the reader is past the first screen. The
                // scroll position then moves up by the top of the line where the dropped text
                // ended, so the visible text stays put.
                if (chunks.size() > 5 && y > height) {
                    TxtLibrary.Page old = chunks.removeFirst();
                    offset = content.getLayout().getLineTop(content.getLayout().getLineForOffset(old.text.length()));
                    windowStart = chunks.getFirst().start;
                }
                setWindowText(Math.max(0, y - offset), 0);
                return true;
            }
            if (y < height / 2 && windowStart > 0) {
                loadingWindow = true;
                long start = TxtLibrary.previousPage(this, book, windowStart);
                String text = TxtLibrary.readRange(this, book, start, windowStart);
                chunks.addFirst(new TxtLibrary.Page(text, start, windowStart));
                windowStart = start;
                if (chunks.size() > 5) { chunks.removeLast(); windowEnd = chunks.getLast().end; }
                setWindowText(y, text.length());
                return true;
            }
        } catch (Exception e) {
            loadingWindow = false;
            showError(e);
        }
        return false;
    }
}
