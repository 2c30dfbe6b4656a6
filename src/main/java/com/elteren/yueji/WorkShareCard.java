/*
 * Collects one tracked work's details and activity statistics into a snapshot, then draws that
 * snapshot as a shareable image in one of two layouts. Data.load reads the work, its category
 * settings and its current record from Store. It then queries the events and quotes tables for
 * counts, dates, thoughts, up to four quotes and six weeks of daily totals. The constructor
 * decodes the mark asset and the cover, and render draws into a bitmap in a logical WIDTH-wide
 * space: template 1 is a fixed 1620-high dashboard, and any other value is a receipt whose height
 * comes from a measuring pass of receiptBody with a null canvas. All drawing helpers share one
 * Paint, and close recycles the decoded bitmaps, so rendering must come before it.
 */
package com.elteren.yueji;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements AutoCloseable because it owns the two bitmaps decoded in the constructor.
 */
final class WorkShareCard implements AutoCloseable {
    /**
     * Logical canvas width. Every coordinate in the drawing methods is in this space, and render
     * scales the canvas to the requested pixel width.
     */
    static final int WIDTH = 1080;
    static final int PREVIEW_WIDTH = 540;
    /**
     * Top of the receipt's cover box and info column. receiptBody starts its text 39 below this
     * and keeps the block at least 384 tall.
     */
    private static final int RECEIPT_INFO_TOP = 350;

    /**
     * Mutable snapshot filled by load. String fields start as empty strings, and the drawing code
     * decides what to show by testing isEmpty on them.
     */
    static final class Data {
        long id;
        String title = "";
        String cover = "";
        String creator = "";
        String creatorLabel = "作者";
        String tags = "";
        String category = "";
        String status = "";
        String verb = "阅读";
        String start = "";
        String end = "";
        String thoughts = "";
        String extentLabel = "";
        String extent = "";
        String unit = "";
        String exported = "";
        final List<Quote> quotes = new ArrayList<>();
        final List<Day> days = new ArrayList<>();
        double rating;
        int progress;
        int total;
        int count;
        int activeDays;
        long duration;
        /**
         * Stays at -1 when no positive total is known. Otherwise it is progress / total clamped to
         * [0, 1], and percent and both progress bars branch on the negative value.
         */
        float ratio = -1f;
        /**
         * Resolves which creator field is shown; updateCredit copies its label and value into
         * creatorLabel and creator.
         */
        ShareCredit credit;

        /**
         * Convenience overload that hands a null Context to ShareCredit.
         */
        static Data load(Store s, long id) { return load(null, s, id); }
        /**
         * Throws IllegalArgumentException when the work no longer exists. The current record seeds
         * the fields, fallbacks fill in a missing total, and event aggregates then override the
         * start and end dates when present.
         */
        static Data load(Context c, Store s, long id) {
            Store.Work w = s.work(id);
            if (w == null) throw new IllegalArgumentException("作品已不存在");
            Data data = new Data();
            data.id = id;
            data.title = w.title;
            data.cover = w.cover;
            // ISO yyyy-MM-dd date of the build, shown in the dashboard header.
            data.exported = LocalDate.now().toString();
            Store.Category category = s.category(w.categoryId);
            // Without a category, a default CategoryFields decides which optional fields are
            // visible.
            CategoryFields fields = category == null ? new CategoryFields() : new CategoryFields(category.fields);
            // A category whose icon is game overrides the type-based verb. For example, type 书籍
            // gives 阅读, type 广播剧 gives 收听, and a category named 音乐剧 gives 观演.
            boolean game = category != null && category.icon.equals("game");
            boolean reading = w.type.equals("书籍") || w.type.equals("漫画");
            boolean audio = w.type.equals("广播剧");
            data.category = category == null ? w.type : category.name;
            data.verb = game ? "游玩" : data.category.equals("音乐剧") ? "观演" :
                reading ? "阅读" : audio ? "收听" : "观看";
            data.credit = new ShareCredit(c, w, data.category, fields);
            // Must run after credit is assigned, because it reads credit.resolve().
            data.updateCredit();
            // Tags are joined with " / " only when the category marks them visible; otherwise the
            // field stays empty and its block renders no text.
            data.tags = fields.visible("tags") ? String.join(" / ", Store.splitTags(w.tags)) : "";
            if (w.current != null) {
                data.progress = w.current.progress;
                data.total = w.current.total;
                data.unit = w.current.unit;
                data.rating = w.current.rating;
                data.start = w.current.started;
                data.end = w.current.finished;
                data.thoughts = FootprintDuration.thoughtsOnly(w.current.review);
                String status = w.current.status;
                // Stored statuses are reworded for the medium, and any other status is kept as
                // stored. For example, 已完成 on a game becomes 已通关, and on a book it becomes 已读完.
                if (status.equals("进行中")) status = game ? "在玩" : reading ? "在读" : audio ? "在听" : "在看";
                else if (status.equals("已完成")) status = game ? "已通关" : reading ? "已读完" : audio ? "已听完" : "已看完";
                else if (status.equals("想看")) status = game ? "想玩" : reading ? "想读" : audio ? "想听" : "想看";
                data.status = status;
            }
            // Fallback totals apply only when the record has no positive total. A % unit means
            // 100, a 字 unit uses the imported text's word count, and other non-movie types take
            // the leading integer of the chapter or episode count string.
            if (data.total <= 0) {
                if (data.unit.equals("%")) data.total = 100;
                else if (data.unit.equals("字")) {
                    TxtLibrary.Book book = TxtLibrary.get(s, id);
                    if (book != null) data.total = book.totalWords;
                } else if (!w.type.equals("电影"))
                    data.total = number(reading ? w.chapterCount : w.episodeCount);
            }
            // Second chance for reading types measured in chapters, using the imported text's
            // chapter count.
            if (data.total <= 0 && reading && data.unit.equals("章")) {
                TxtLibrary.Book book = TxtLibrary.get(s, id);
                if (book != null) data.total = book.totalChapters;
            }
            // Example: progress 30 of total 120 gives 0.25, and progress 130 of 120 clamps to 1.
            if (data.total > 0) data.ratio = Math.max(0, Math.min(1, (float) data.progress / data.total));
            // The first matching rule sets the extent. Books use their word count, as in 35
            // becoming 35万字. Non-reading types use the episode count, with movies shown in
            // minutes. Otherwise the chapter count is used, in 话 for comics and 章 for the rest.
            if (w.type.equals("书籍") && fields.visible("word_count") && !w.wordCount.isEmpty()) {
                data.extentLabel = "作品字数";
                data.extent = w.wordCount + "万字";
            } else if (!reading && fields.visible("episode_count") && !w.episodeCount.isEmpty()) {
                data.extentLabel = w.type.equals("电影") ? "作品时长" : "作品集数";
                data.extent = w.episodeCount + (w.type.equals("电影") ? "分钟" : "集");
            } else if (fields.visible("chapter_count") && !w.chapterCount.isEmpty()) {
                data.extentLabel = w.type.equals("漫画") ? "作品话数" : "作品章数";
                data.extent = w.chapterCount + (w.type.equals("漫画") ? "话" : "章");
            }
            String wid = String.valueOf(id);
            // One pass returns the total event count, the number of distinct 10-character days,
            // the earliest non-empty day and the latest day. NULLIF keeps empty day strings from
            // winning the MIN.
            try (Cursor cursor = s.getReadableDatabase().rawQuery("SELECT COUNT(*),COUNT(DISTINCT CASE WHEN LENGTH(day)=10 THEN day END),MIN(NULLIF(day,'')),MAX(day) FROM events WHERE work_id=?",
                    new String[]{wid})) {
                if (cursor.moveToFirst()) {
                    data.count = cursor.getInt(0);
                    data.activeDays = cursor.getInt(1);
                    String first = clean(cursor.getString(2));
                    String last = clean(cursor.getString(3));
                    // Event dates replace the record's started and finished dates only when they
                    // exist.
                    if (!first.isEmpty()) data.start = first;
                    if (!last.isEmpty()) data.end = last;
                }
            }
            data.duration = s.totalDuration(id);
            // The imported duration is used only when the events total exactly zero.
            if (data.duration == 0) data.duration = w.weReadDurationMs;
            // When the record holds no thoughts, the newest event with thoughts supplies them,
            // truncated to 3000 characters by the query.
            if (data.thoughts.isEmpty()) {
                try (Cursor cursor = s.getReadableDatabase().rawQuery("SELECT SUBSTR(thoughts,1,3000) FROM events WHERE work_id=? AND thoughts!='' ORDER BY day DESC,time DESC,id DESC LIMIT 1",
                        new String[]{wid})) {
                    if (cursor.moveToFirst()) data.thoughts = FootprintDuration.thoughtsOnly(cursor.getString(0));
                }
            }
            // Keeps at most four quotes, with whitespace-normalised bodies unique and body plus
            // chapter lengths summing to at most 100. The query feeds up to 64 recent quotes whose
            // trimmed bodies are 1 to 44 characters long.
            Set<String> seen = new HashSet<>();
            int length = 0;
            try (Cursor cursor = s.getReadableDatabase().rawQuery("SELECT body,SUBSTR(chapter,1,32) FROM quotes WHERE work_id=? AND kind='quote' AND LENGTH(TRIM(body)) BETWEEN 1 AND 44 ORDER BY day DESC,id DESC LIMIT 64",
                    new String[]{wid})) {
                while (cursor.moveToNext() && data.quotes.size() < 4) {
                    String body = cursor.getString(0).replaceAll("\\s+", " ").trim();
                    String chapter = cursor.getString(1).trim();
                    // seen.add runs before the length test, so a body skipped for length still
                    // blocks later duplicates. continue rather than break lets a shorter later
                    // quote fill leftover room: with 90 used, a 20-character quote is skipped but
                    // a 10-character one fits.
                    if (!seen.add(body) || length + body.length() + chapter.length() > 100) continue;
                    length += body.length() + chapter.length();
                    data.quotes.add(new Quote(body, chapter));
                }
            }
            String latest = "";
            // Only date-shaped days anchor the heat-map window.
            try (Cursor cursor = s.getReadableDatabase().rawQuery("SELECT MAX(day) FROM events WHERE work_id=? AND LENGTH(day)=10", new String[]{wid})) {
                if (cursor.moveToFirst()) latest = clean(cursor.getString(0));
            }
            LocalDate end = date(latest);
            if (end != null) {
                // Monday of the latest day's week, moved back five more weeks, gives a six-week
                // window. A latest day on a Wednesday goes back 2 days and then 35.
                LocalDate start = end.minusDays(end.getDayOfWeek().getValue() - 1).minusWeeks(5);
                try (Cursor cursor = s.getReadableDatabase().rawQuery(
                        "SELECT day,SUM(MAX(duration_ms,0)),COUNT(*) FROM events WHERE work_id=? AND day>=? AND day<=? AND LENGTH(day)=10 GROUP BY day ORDER BY day",
                        new String[]{wid, start.toString(), end.toString()})) {
                    while (cursor.moveToNext()) {
                        LocalDate date = date(cursor.getString(0));
                        // Days that do not parse as ISO dates are dropped.
                        if (date != null) data.days.add(new Day(date, cursor.getLong(1), cursor.getInt(2)));
                    }
                }
            }
            return data;
        }

        /**
         * Can be called again after the credit choice changes to refresh the creator label and
         * value.
         */
        void updateCredit() {
            ShareCredit.Field field = credit.resolve();
            creator = field.value;
            creatorLabel = field.label;
        }
    }

    static final class Quote { final String body, chapter; Quote(String b, String c) { body = b; chapter = c; } }
    /**
     * One day's summed duration in milliseconds and its event count, grouped by the load query.
     */
    static final class Day { final LocalDate date; final long millis; final int count;
        Day(LocalDate d, long m, int c) { date = d; millis = m; count = c; }
    }

    /**
     * A row of the receipt's statistics table. progress selects a bar plus a small right-aligned
     * value instead of a large value.
     */
    static final class ReceiptLine {
        final String label, value, icon;
        final boolean progress;
        ReceiptLine(String label, String value, String icon, boolean progress) {
            this.label = label;
            this.value = value;
            this.icon = icon;
            this.progress = progress;
        }
    }

    /**
     * Both strings use Locale.ROOT so the digits stay ASCII. number is the yyyyMMdd digits printed
     * after NO. and encoded as the barcode.
     */
    static final class ReceiptHeader {
        final String number;
        final String timestamp;

        ReceiptHeader(LocalDateTime now) {
            number = now.format(DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT));
            timestamp = now.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.ROOT));
        }
    }

    private static String clean(String s) { return s == null ? "" : s; }
    /**
     * Returns null for null or non-ISO input instead of throwing, so callers can simply skip bad
     * dates.
     */
    static LocalDate date(String s) { try { return LocalDate.parse(s); } catch (DateTimeParseException | NullPointerException e) { return null; } }
    /**
     * Reads an optional leading 共 or 全, then digits, so 共120章 gives 120 and 约100 gives 0. Null
     * input or digits that overflow int are caught and also give 0.
     */
    private static int number(String s) {
        try {
            Matcher matcher = Pattern.compile("^(?:共|全)?\\s*(\\d+)").matcher(s);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (RuntimeException e) { return 0; }
    }

    private static final int ink = 0xff302c27;
    private static final int muted = 0xff655e54;
    private final Data data;
    private final int accent;
    private final Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface mono = Typeface.create("monospace", Typeface.BOLD);
    /**
     * The four-argument Typeface.create that takes a weight requires API 28; older devices fall
     * back to the normal monospace face.
     */
    private final Typeface receiptMono = Build.VERSION.SDK_INT >= 28 ?
        Typeface.create(Typeface.create("monospace", Typeface.NORMAL), 500, false) :
        Typeface.create("monospace", Typeface.NORMAL);
    private final Typeface receipt;
    private final Bitmap mark;
    private final Bitmap cover;
    /**
     * Shared by the drawing helpers. Each helper sets the colour, size or typeface it needs before
     * drawing, and helpers that set a path effect, colour filter, shader, shadow or stroke style
     * clear it afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Throws IllegalStateException when the mark asset cannot be opened or read.
     */
    WorkShareCard(Context context, File coverDir, Data data, int accent) {
        this.data = data;
        this.accent = accent;
        receipt = AppFonts.songti(context);
        BitmapFactory.Options lowMemory = new BitmapFactory.Options();
        // The mark is decoded at a quarter of its size, and mark() rescales its source rectangle
        // from the decoded width.
        lowMemory.inSampleSize = 4;
        Bitmap decoded;
        try (InputStream input = open(context, "share/yueji-mark.png")) {
            decoded = BitmapFactory.decodeStream(input, null, lowMemory);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mark = decoded;
        File source = new File(coverDir, data.cover);
        // Downsample the cover by powers of two until its longer edge is at most 1200 px.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds are read only for a named cover, so an empty name leaves the sample size at 1 and
        // skips the decode below.
        if (!data.cover.isEmpty()) BitmapFactory.decodeFile(source.getPath(), bounds);
        BitmapFactory.Options shared = new BitmapFactory.Options();
        shared.inSampleSize = 1;
        int edge = Math.max(bounds.outWidth, bounds.outHeight);
        final int coverBudget = 1200;
        while (edge / shared.inSampleSize > coverBudget) shared.inSampleSize *= 2;
        cover = data.cover.isEmpty() ? null : BitmapFactory.decodeFile(source.getPath(), shared);
    }

    /**
     * Turns the checked IOException into an IllegalStateException so it can be called inside the
     * try-with-resources header.
     */
    private static InputStream open(Context context, String name) {
        try { return context.getAssets().open(name); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * A positive maxLines limits the text and ellipsizes its end, while 0 lets it wrap without
     * limit. line is a spacing multiplier, and with padding excluded the height is just the lines.
     */
    private StaticLayout layout(String text, int width, float size, int color, Typeface face, int maxLines, float line) {
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(size);
        textPaint.setTypeface(face);
        textPaint.setColor(color);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
            .setIncludePad(false)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0, line);
        if (maxLines > 0) builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        return builder.build();
    }

    /**
     * Returns the laid-out height whether or not it draws. A null canvas therefore turns the call
     * into a pure measurement, which is how height() sizes the receipt.
     */
    private int block(Canvas canvas, String text, float x, float y, int width, float size, int color,
                      Typeface face, int lines, float line) {
        StaticLayout layout = layout(text, width, size, color, face, lines, line);
        if (canvas != null) {
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
        return layout.getHeight();
    }

    /**
     * top is treated as the top of the text. The baseline goes one font size lower, so a 24-unit
     * label at top 100 has its baseline at 124.
     */
    private void text(Canvas canvas, String s, float x, float top, float size, int color, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setColor(color);
        canvas.drawText(s, x, top + size, paint);
    }

    /**
     * Measures with the same face and size as the draw, then starts the text so that it ends at
     * right.
     */
    private void right(Canvas canvas, String s, float right, float top, float size, int color, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        text(canvas, s, right - paint.measureText(s), top, size, color, face);
    }

    private void center(Canvas canvas, String s, float middle, float top, float size, int color, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        text(canvas, s, middle - paint.measureText(s) / 2, top, size, color, face);
    }

    /**
     * Adds tracking between characters only, not after the last. The 24-character header gets 23
     * gaps of 2.8, which widens it by 64.4 units before centring.
     */
    private void trackedCenter(Canvas canvas, String s, float middle, float top, float size,
            float tracking, int color, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        float width = paint.measureText(s) + Math.max(0, s.length() - 1) * tracking;
        float x = middle - width / 2f;
        for (int i = 0; i < s.length();) {
            String glyph = s.substring(i, i + 1);
            text(canvas, glyph, x, top, size, color, face);
            x += paint.measureText(glyph) + tracking;
            i++;
        }
    }

    /**
     * Fills or strokes according to the Paint's current style, so callers rely on helpers
     * restoring FILL.
     */
    private void rect(Canvas canvas, float left, float top, float right, float bottom, int color, float round) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, round, round, paint);
    }

    /**
     * Spans x 130 to 950. Both variants use a dash effect: dashed gives thin, light dots, and the
     * other gives 2-unit, darker dashes. The effect is cleared afterwards so later text and fills
     * are unaffected.
     */
    private void rule(Canvas canvas, float y, boolean dashed) {
        paint.setColor(dashed ? 0xffb8b0a3 : 0xff897f70);
        paint.setStrokeWidth(dashed ? 1f : 2f);
        paint.setPathEffect(new DashPathEffect(dashed ? new float[]{3, 8} : new float[]{10, 9}, 0));
        canvas.drawLine(130, y, 950, y, paint);
        paint.setPathEffect(null);
    }

    /**
     * Draws a 34-unit icon with its top-left corner at (x, y). star, book, clock and progress have
     * their own shapes, and any other name, such as note, draws a lined page. The style returns to
     * FILL at the end.
     */
    private void glyph(Canvas canvas, String name, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        paint.setColor(ink);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        if (name.equals("star")) {
            paint.setStyle(Paint.Style.FILL);
            // Ten vertices alternate between radius 17 and 8 around (17, 17), starting straight
            // up, which makes a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float length = i % 2 == 0 ? 17f : 8f;
                float px = 17 + (float) Math.cos(angle) * length;
                float py = 17 + (float) Math.sin(angle) * length;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            path.close();
            canvas.drawPath(path, paint);
        } else if (name.equals("book")) {
            path.moveTo(17, 6); path.lineTo(7, 2); path.lineTo(1, 4); path.lineTo(1, 29);
            path.lineTo(8, 28); path.lineTo(17, 32); path.lineTo(26, 28); path.lineTo(33, 29);
            path.lineTo(33, 4); path.lineTo(27, 2); path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(17, 6, 17, 32, paint);
        } else if (name.equals("clock")) {
            canvas.drawCircle(17, 17, 16, paint);
            canvas.drawLine(17, 7, 17, 18, paint);
            canvas.drawLine(17, 18, 25, 22, paint);
        } else if (name.equals("progress")) {
            canvas.drawArc(1, 1, 33, 33, 5, 265, false, paint);
            canvas.drawLine(18, 0, 18, 17, paint);
            canvas.drawLine(18, 17, 34, 17, paint);
        } else {
            canvas.drawRoundRect(3, 0, 31, 35, 2, 2, paint);
            canvas.drawLine(9, 10, 24, 10, paint);
            canvas.drawLine(9, 17, 24, 17, paint);
            canvas.drawLine(9, 24, 19, 24, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Forwards to ThemePalette.mix with the first two colours swapped.
     */
    private static int mix(int from, int to, float amount) {
        return ThemePalette.mix(to, from, amount);
    }

    /**
     * Scales the preferred size by width over the measured width, clamped to [minimum, preferred].
     * A title measuring 700 at 48 in a 518 box gives 35.5. Math.max(1, ...) avoids division by
     * zero on empty text.
     */
    private float fit(String s, float width, float preferred, float minimum, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(preferred);
        return Math.max(minimum, Math.min(preferred, preferred * width / Math.max(1, paint.measureText(s))));
    }

    /**
     * 0.25 formats as 25.0% and becomes 25%, while 0.333 stays 33.3%.
     */
    private String percent() {
        if (data.ratio < 0) return "未记录";
        return String.format(Locale.ROOT, "%.1f%%", data.ratio * 100).replace(".0%", "%");
    }

    /**
     * The extent takes precedence; otherwise the text looks like 30 / 120章. It is empty when there
     * is no extent and progress is not positive, and is mostly used as an emptiness test.
     */
    private String amount() {
        if (!data.extent.isEmpty()) return data.extent;
        if (data.progress <= 0) return "";
        return data.progress + (data.total > 0 ? " / " + data.total : "") + data.unit;
    }

    /**
     * Rows are added in a fixed order, and each appears only when its value exists. The progress
     * row can appear with 未记录 when only amount() is non-empty.
     */
    List<ReceiptLine> receiptLines() {
        List<ReceiptLine> lines = new ArrayList<>();
        if (data.rating > 0) lines.add(new ReceiptLine("个人评分", Store.ratingText(data.rating) + " / 10", "star", false));
        if (!data.extent.isEmpty()) lines.add(new ReceiptLine(data.extentLabel, data.extent, "book", false));
        if (data.duration > 0)
            lines.add(new ReceiptLine("累计用时", FootprintShareCard.duration(data.duration), "clock", false));
        if (!amount().isEmpty() || data.ratio >= 0)
            lines.add(new ReceiptLine(data.verb + "进度", percent(), "progress", true));
        return lines;
    }

    /**
     * Keeps quotes whose body wraps to at most two lines. The width, size, face and spacing match
     * the body block in receiptBody, so the filter agrees with what is drawn.
     */
    private List<Quote> visibleQuotes() {
        List<Quote> accepted = new ArrayList<>();
        for (Quote candidate : data.quotes)
            if (layout(candidate.body, 808, 34f, ink, receipt, 0, 1.3f).getLineCount() <= 2)
                accepted.add(candidate);
        return accepted;
    }

    /**
     * Every y advance happens outside the canvas checks, so the measuring pass used by height()
     * and the drawing pass in receipt() end at the same y. Returns the y where the footer starts.
     */
    private int receiptBody(Canvas canvas) {
        int y = RECEIPT_INFO_TOP + 39;
        y += block(canvas, data.title, 422, y, 518, fit(data.title, 518, 48, 34, receipt), ink, receipt, 0, 1.2f) + 28;
        if (canvas != null) text(canvas, data.creatorLabel, 422, y, 24, muted, receipt);
        y += 40;
        y += block(canvas, data.creator, 422, y, 518, 34, ink, receipt, 2, 1.3f) + 25;
        if (canvas != null) text(canvas, "标签", 422, y, 24, muted, receipt);
        y += 40;
        y += block(canvas, data.tags, 422, y, 518, 29, ink, receipt, 2, 1.3f);
        // 384 below the info top puts the first rule at 734 or lower, clear of the cover box,
        // which ends at 688.
        y = Math.max(RECEIPT_INFO_TOP + 384, y + 36);
        if (canvas != null) rule(canvas, y, false);
        y += 28;
        List<ReceiptLine> lines = receiptLines();
        for (int i = 0; i < lines.size(); i++) {
            ReceiptLine line = lines.get(i);
            if (canvas != null) {
                glyph(canvas, line.icon, 133, y + 15);
                text(canvas, line.label, 195, y + 10, 32, ink, receipt);
                paint.setColor(0xffb5ac9e);
                paint.setStrokeWidth(1);
                canvas.drawLine(424, y + 11, 424, y + 59, paint);
                if (line.progress) {
                    rect(canvas, 466, y + 28, 816, y + 40, 0xffded6c8, 3);
                    // The bar spans 350 units, so a ratio of 0.25 fills 87.5 of them.
                    if (data.ratio > 0) rect(canvas, 466, y + 28, 466 + data.ratio * 350, y + 40, ink, 3);
                    right(canvas, line.value, 950, y + 12, 25, ink, receipt);
                } else {
                    right(canvas, line.value, 950, y + 8,
                            fit(line.value, 470, 34, 24, receipt), ink, receipt);
                }
                // Dashed separators go between rows only, not after the last one.
                if (i < lines.size() - 1) rule(canvas, y + 75, true);
            }
            // Each statistics row takes a fixed 85 units whether or not it is drawn.
            y += 85;
        }
        if (canvas != null) rule(canvas, y + 8, false);
        y += 44;
        List<Quote> quotes = visibleQuotes();
        if (!quotes.isEmpty()) {
            if (canvas != null) {
                text(canvas, "精选摘抄", 133, y, 33, ink, receipt);
                right(canvas, quotes.size() + " 条", 950, y + 5, 24, muted, receipt);
            }
            y += 57;
            for (Quote quote : quotes) {
                y += block(canvas, quote.body, 133, y, 808, 34, ink, receipt, 0, 1.3f);
                if (!quote.chapter.isEmpty())
                    y += 8 + block(canvas, quote.chapter, 155, y + 8, 780, 24, muted, receipt, 1, 1.2f);
                y += 21;
            }
            if (canvas != null) rule(canvas, y, false);
            y += 29;
        }
        if (!data.thoughts.isEmpty()) {
            if (canvas != null) {
                glyph(canvas, "note", 133, y + 3);
                text(canvas, "个人感想", 195, y, 33, ink, receipt);
            }
            y += 62;
            y += block(canvas, data.thoughts, 133, y, 808, 35, ink, receipt, 0, 1.35f) + 36;
        }
        return y;
    }

    /**
     * 465 units below the body's end cover the footer text, barcode and stamp, the dark band
     * starting 277 below it, and the paper's bottom margin.
     */
    int height(int template) { return template == 1 ? 1620 : receiptBody(null) + 465; }

    /**
     * The overloads default the issue time to now and grayscale covers to true.
     */
    Bitmap render(int template, int requestedWidth) {
        return render(template, requestedWidth, LocalDateTime.now(), true);
    }

    Bitmap render(int template, int requestedWidth, boolean grayscaleCover) {
        return render(template, requestedWidth, LocalDateTime.now(), grayscaleCover);
    }

    Bitmap render(int template, int requestedWidth, LocalDateTime issuedAt) {
        return render(template, requestedWidth, issuedAt, true);
    }

    /**
     * Example: a 540 width request with logical height 2400 takes min(0.5, 6.67, 2.15) = 0.5 and
     * gives 540 × 1200. A request wider than WIDTH scales up until a cap applies. The height is
     * derived from the floored width so the aspect ratio holds.
     */
    Bitmap render(int template, int requestedWidth, LocalDateTime issuedAt, boolean grayscaleCover) {
        final int viewportWidth = WIDTH;
        final int logicalHeight = height(template);
        // Scale down so the bitmap stays within 16000 px of height and about 12 million pixels.
        final long pixelBudget = 12_000_000;
        final int maxHeight = 16_000;
        double widthScale = Math.min(
                Math.min((double) requestedWidth / viewportWidth, (double) maxHeight / logicalHeight),
                Math.sqrt((double) pixelBudget / ((double) logicalHeight * viewportWidth)));
        int pixelWidth = Math.max(1, (int) Math.floor(viewportWidth * widthScale));
        int pixelHeight = Math.max(1, (int) Math.ceil(logicalHeight * pixelWidth / (double) viewportWidth));
        Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            float scale = pixelWidth / (float) viewportWidth;
            // This scale maps the 1080 logical units exactly onto pixelWidth.
            canvas.scale(scale, scale);
            if (template == 1) dashboard(canvas);
            else receipt(canvas, logicalHeight, new ReceiptHeader(issuedAt), grayscaleCover);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            // On failure the half-drawn bitmap is recycled before rethrowing. On success the
            // caller owns the returned bitmap.
            bitmap.recycle();
            throw e;
        }
    }

    /** Draws the downsampled cover centred in the box, or a titled placeholder when there is none. */
    private void cover(Canvas canvas, RectF box, boolean grayscale) {
        if (cover == null) { rect(canvas, box.left, box.top, box.right, box.bottom, 0xffe8e5de, 0); block(canvas, data.title, (int) box.left + 20, (int) box.centerY() - 70, (int) box.width() - 40, 30, ink, receipt, 3, 1.2f); return; }
        // Fits inside the box and keeps the aspect ratio. A 600 × 900 cover in a 238 × 338 box
        // scales by 0.3756 to about 225 × 338.
        float scale = Math.min(box.width() / cover.getWidth(), box.height() / cover.getHeight());
        float drawWidth = cover.getWidth() * scale;
        float drawHeight = cover.getHeight() * scale;
        // Desaturate through a colour filter rather than a converted copy of the bitmap.
        if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(cover, null, new RectF(box.centerX() - drawWidth / 2,
                box.centerY() - drawHeight / 2, box.centerX() + drawWidth / 2,
                box.centerY() + drawHeight / 2), paint);
        // Cleared so the shared Paint does not tint later drawing.
        paint.setColorFilter(null);
    }

    private void mark(Canvas canvas, float x, float y, float size, int color) {
        if (mark == null) return;
        // SRC_IN keeps the mark's alpha and paints it in the given colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        final float sourceW = 1254f;
        float scale = mark.getWidth() / sourceW;
        // The crop is given in coordinates relative to a 1254-wide source and multiplied by the
        // decoded width over 1254, which keeps it correct at any sample size. The destination
        // height is 0.86 of size.
        Rect source = new Rect(Math.round(140 * scale), Math.round(200 * scale),
                Math.round(1140 * scale), Math.round(1060 * scale));
        canvas.drawBitmap(mark, source, new RectF(x, y, x + size, y + size * 0.86f), paint);
        paint.setColorFilter(null);
    }

    /**
     * Builds a paper outline with a zigzag top edge, teeth every 26 units, and a bottom edge
     * notched by circles. It then draws the header, cover, body and footer. The dark band is
     * clipped to the paper so its lower edge follows the notches.
     */
    private void receipt(Canvas canvas, int height, ReceiptHeader header, boolean grayscale) {
        canvas.drawColor(0xffe4e2da);
        Path paper = new Path();
        paper.moveTo(70, 46);
        for (int i = 70; i < 1010; i += 26) {
            paper.lineTo(i + 13, 57);
            paper.lineTo(Math.min(1010, i + 26), 46);
        }
        paper.lineTo(1010, height - 47);
        paper.lineTo(70, height - 47);
        paper.close();
        Path punch = new Path();
        for (int i = 74; i < 1010; i += 26)
            punch.addCircle(i + 9, height - 47, 9, Path.Direction.CW);
        // Each hole is centred on the bottom edge, so the difference cuts half-circle notches into
        // it.
        paper.op(punch, Path.Op.DIFFERENCE);
        paint.setColor(0xfffaf7ef);
        // The shadow is cleared right after the paper so no later drawing gets one.
        paint.setShadowLayer(20, 0, 9, 0x25000000);
        canvas.drawPath(paper, paint);
        paint.clearShadowLayer();
        center(canvas, "MEDIA LOG", 540, 102, 52, 0xff292929, receiptMono);
        trackedCenter(canvas, "YUEJI / PERSONAL ARCHIVE", 540, 180, 20, 2.8f, 0xff707070, receiptMono);
        rule(canvas, 234, false);
        text(canvas, "NO. " + header.number, 130, 255, 23, 0xff444444, receiptMono);
        right(canvas, header.timestamp, 950, 255, 23, 0xff444444, receiptMono);
        rule(canvas, 309, false);
        cover(canvas, new RectF(130, RECEIPT_INFO_TOP, 368, 688), grayscale);
        text(canvas, "作品", 422, 347, 24, muted, receipt);
        // Produces the same end as the measuring pass in height(), so the footer lands inside the
        // bitmap.
        int end = receiptBody(canvas);
        rule(canvas, end, false);
        text(canvas, data.count + " 条足迹 · " + data.activeDays + " 个" + data.verb + "日",
             130, end + 34, 27, ink, receipt);
        barcode(canvas, header.number, 130, end + 105);
        text(canvas, "NO. " + header.number, 130, end + 176, 19, muted, receiptMono);
        stamp(canvas, 751, end + 137);
        canvas.save();
        canvas.clipPath(paper);
        // The band runs to the bitmap bottom, but the clip to the paper stops it at the notched
        // edge.
        rect(canvas, 70, end + 277, 1010, height, ink, 0);
        center(canvas, data.status + (data.duration > 0 ? " · " + FootprintShareCard.duration(data.duration) : ""),
               540, end + 306, 34, 0xfff5f0e6, receipt);
        center(canvas, data.start + (data.end.isEmpty() ? "" : " — " + data.end),
               540, end + 363, 21, 0xffddd3c4, mono);
        canvas.restore();
    }

    /**
     * Wraps one 9-element symbol per digit of value in the same start and stop symbol, skipping
     * non-digits, so eight digits give ten symbols. w is 5 units wide and n is 2. Even positions
     * are drawn as bars and odd positions are left as gaps, with 2 units between symbols.
     */
    private void barcode(Canvas canvas, String value, int x, int y) {
        final String[] patterns = {"nnnwwnwnn", "wnnwnnnnw", "nnwwnnnnw", "wnwwnnnnn",
            "nnnwwnnnw", "wnnwwnnnn", "nnwwwnnnn", "nnnwnnwnw", "wnnwnnwnn", "nnwwnnwnn"};
        List<String> symbols = new ArrayList<>();
        symbols.add("nwnnwnwnn");
        for (char ch : value.toCharArray()) if (ch >= '0' && ch <= '9') symbols.add(patterns[ch - '0']);
        symbols.add("nwnnwnwnn");
        float cursor = x;
        for (String symbol : symbols) {
            for (int i = 0; i < 9; i++) {
                int width = symbol.charAt(i) == 'w' ? 5 : 2;
                if (i % 2 == 0) rect(canvas, cursor, y, cursor + width, y + 57, ink, 0);
                cursor += width;
            }
            cursor += 2;
        }
    }

    /**
     * Draws in a frame rotated 7 degrees about the centre, using its own Paint for the ring,
     * lettering and waves. The mark still goes through the shared Paint.
     */
    private void stamp(Canvas canvas, float cx, float cy) {
        canvas.save();
        canvas.rotate(7, cx, cy);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(ink);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawCircle(cx, cy, 101, ring);
        Typeface seal = Typeface.create("monospace", Typeface.NORMAL);
        ring.setTypeface(seal);
        ring.setTextSize(16f);
        ring.setStyle(Paint.Style.FILL_AND_STROKE);
        ring.setStrokeWidth(0.6f);
        ring.setFakeBoldText(true);
        // With y pointing down, 204 to 336 degrees is the upper arc, read left to right. 138 down
        // to 42 degrees is the lower arc, also read left to right.
        stampLetters(canvas, ring, "YUEJI · WORK RECORD", cx, cy, 81, 204, 336, false);
        stampLetters(canvas, ring, "Y U E J I", cx, cy, 79, 138, 42, true);
        ring.setFakeBoldText(false);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3);
        mark(canvas, cx - 56f, cy - 49f, 112f, ink);
        // Three wavy lines run from cx+108 to cx+220, spaced 27 apart, each a sine of amplitude 5
        // that repeats about every 138 units.
        for (int line = 0; line < 3; line++) {
            Path path = new Path();
            for (int x = 0; x < 113; x++) {
                float y = cy - 23 + line * 27 + (float) Math.sin(x / 22f) * 5;
                if (x == 0) path.moveTo(cx + 108 + x, y); else path.lineTo(cx + 108 + x, y);
            }
            canvas.drawPath(path, ring);
        }
        canvas.restore();
    }

    private void stampLetters(Canvas canvas, Paint p, String value, float cx, float cy, int radius,
                              int start, int end, boolean outward) {
        for (int i = 0; i < value.length(); i++) {
            float angle = start + (end - start) * (float) i / Math.max(1, value.length() - 1);
            double radians = Math.toRadians(angle);
            float x = cx + (float) Math.cos(radians) * radius;
            float y = cy + (float) Math.sin(radians) * radius;
            String glyph = value.substring(i, i + 1);
            canvas.save();
            canvas.rotate(outward ? angle - 90 : angle + 90, x, y);
            canvas.drawText(glyph, x - p.measureText(glyph) / 2, y + 5, p);
            canvas.restore();
        }
    }

    private void dashboard(Canvas canvas) {
        float[] tint = new float[3]; Color.colorToHSV(accent, tint);
        // The card tint keeps the accent's hue, with saturation at 30% capped at 0.085 and
        // brightness 0.985. The page tint uses 40% of that saturation and brightness 0.997.
        tint[1] = Math.min(0.085f, tint[1] * 0.30f); tint[2] = 0.985f;
        int softCard = Color.HSVToColor(tint); tint[1] *= 0.40f; tint[2] = 0.997f;
        int softPage = Color.HSVToColor(tint);
        paint.setShader(new LinearGradient(0, 0, 0, 1620, softCard, softPage, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 1080, 1620, paint);
        paint.setShader(null);
        int chip = mix(accent, Color.WHITE, 0.40f), line = mix(softCard, Color.WHITE, 0.84f), panel = mix(accent, Color.WHITE, 0.94f);
        mark(canvas, 60, 52, 38, ink);
        text(canvas, "阅记·作品记录", 118, 49, 30, ink, sans);
        right(canvas, data.exported, 1020, 52, 24, muted, sans);
        paint.setColor(mix(accent, Color.WHITE, 0.80f)); paint.setStrokeWidth(1);
        canvas.drawLine(60, 112, 1020, 112, paint);
        cover(canvas, new RectF(60, 148, 208, 359), false);
        // The title takes up to two lines, and its height shifts the creator and tags lines below
        // it.
        int y = block(canvas, data.title, 244, 151, 560, fit(data.title, 560, 52, 32, sans), ink, sans, 2, 1.2f);
        block(canvas, data.creator, 246, y + 166, 560, 29, muted, sans, 1, 1.2f);
        block(canvas, data.tags, 246, y + 220, 560, 24, muted, sans, 1, 1.2f);
        if (data.rating > 0) {
            right(canvas, Store.ratingText(data.rating), 1020, 142, 66, accent, Typeface.DEFAULT_BOLD);
            right(canvas, "个人评分 / 10", 1020, 233, 22, muted, sans);
        }
        right(canvas, data.status, 1020, 318, 25, accent, sans);
        List<String[]> tiles = new ArrayList<>();
        if (data.duration > 0) {
            // 125 minutes shows 2 with 小时 5分, 120 shows 2 with 小时, and 45 shows 45 with 分钟.
            long minutes = data.duration / 60000;
            tiles.add(new String[]{"累计" + data.verb, minutes >= 60 ? String.valueOf(minutes / 60) : String.valueOf(minutes),
                    minutes >= 60 ? "小时" + (minutes % 60 > 0 ? " " + (minutes % 60) + "分" : "") : "分钟"});
        }
        if (data.activeDays > 0) tiles.add(new String[]{data.verb + "天数", String.valueOf(data.activeDays), "天"});
        if (data.count > 0) tiles.add(new String[]{"足迹记录", String.valueOf(data.count), "条"});
        y = 394;
        if (!tiles.isEmpty()) {
            // The tiles split 960 units with 18-unit gaps, so three tiles are 308 wide each. The
            // first tile gets the panel colour and accent-coloured value.
            float width = (960f - 18f * (tiles.size() - 1)) / tiles.size();
            for (int i = 0; i < tiles.size(); i++) {
                float x = 60 + i * (width + 18);
                rect(canvas, x, y, x + width, y + 168, i == 0 ? panel : line, 15);
                text(canvas, tiles.get(i)[0], x + 26, y + 19, 25, muted, sans);
                String value = tiles.get(i)[1];
                // The unit is measured at 24 here, because fit and text leave other sizes on the
                // shared Paint.
                paint.setTypeface(sans);
                paint.setTextSize(24);
                float valueSize = fit(value, width - 68 - paint.measureText(tiles.get(i)[2]), 70, 30, sans);
                text(canvas, value, x + 24, 451, valueSize, i == 0 ? accent : ink, sans);
                // Re-applies the value size so the unit is placed just after the value's measured
                // width.
                paint.setTextSize(valueSize);
                text(canvas, tiles.get(i)[2], x + 37 + paint.measureText(value), 497, 24, muted, sans);
            }
            y += 192;
        }
        if (!amount().isEmpty() || data.ratio >= 0) {
            rect(canvas, 60, y, 1020, y + 124, line, 15);
            text(canvas, data.verb + "进度", 86, y + 18, 27, ink, sans);
            // Shows the percentage when a ratio is known, else the amount text.
            right(canvas, data.ratio >= 0 ? percent() : amount(), 994, y + 16, 31, accent, sans);
            rect(canvas, 86, y + 79, 994, y + 93, panel, 7);
            if (data.ratio > 0) rect(canvas, 86, y + 79, 86 + data.ratio * 908, y + 93, chip, 7);
            y += 148;
        }
        if (!data.start.isEmpty()) {
            text(canvas, data.verb + "时间线", 62, y, 27, ink, sans);
            paint.setColor(mix(chip, Color.WHITE, 0.60f)); paint.setStrokeWidth(3);
            canvas.drawLine(78, y + 68, 1002, y + 68, paint); paint.setColor(chip);
            canvas.drawCircle(78, y + 68, 7, paint); canvas.drawCircle(1002, y + 68, 7, paint);
            text(canvas, "开始", 62, y + 39, 20, muted, sans);
            // The right-hand label reads 完成 only for the four completed statuses, and 最近记录
            // otherwise.
            right(canvas, data.status.equals("已读完") || data.status.equals("已看完") || data.status.equals("已听完") || data.status.equals("已通关") ? "完成" : "最近记录",
                    1018, y + 12, 23, muted, sans);
            text(canvas, data.start, 62, y + 84, 25, ink, sans);
            right(canvas, data.end, 1018, y + 84, 25, ink, sans);
            y += 154;
        }
        // The chart block takes a fixed 396 units.
        if (!data.days.isEmpty()) { charts(canvas, y, chip, line); y += 396; }
        if (!data.thoughts.isEmpty()) {
            // Thoughts start no higher than 1306 and get one 48-unit line per step down to 1466.
            // Starting at 1306 gives three lines, and there is always at least one.
            y = Math.max(y + 8, 1306);
            text(canvas, "个人感想", 62, y, 25, muted, sans);
            int remaining = Math.max(1, (1466 - y) / 48);
            block(canvas, data.thoughts, 62, y + 54, 956, 33, ink, sans, remaining, 1.35f);
        }
        paint.setColor(mix(accent, Color.WHITE, 0.80f)); canvas.drawLine(60, 1544, 1020, 1544, paint);
        text(canvas, "阅记", 62, 1561, 22, muted, sans);
        right(canvas, "统计来自足迹记录", 1020, 1561, 22, muted, sans);
    }

    private void charts(Canvas canvas, int y, int chip, int line) {
        // With three or more days and some recorded time, the heat map shrinks to the left half
        // and a trend chart fills the right. Otherwise the heat map spans the full width.
        boolean heat = data.days.size() >= 3 && data.days.stream().anyMatch(day -> day.millis > 0);
        rect(canvas, 60, y, heat ? 480 : 1020, y + 372, line, 15);
        text(canvas, "足迹热力图", 86, y + 18, 27, ink, sans);
        // Cells are shaded by duration when any day has time, else by event count.
        boolean duration = data.days.stream().anyMatch(day -> day.millis > 0);
        text(canvas, duration ? "近 6 周 · 记录用时" : "近 6 周 · 足迹次数", 86, y + 63, 20, muted, sans);
        LocalDate end = data.days.get(data.days.size() - 1).date;
        // Same Monday-based six-week window as the load query, so the columns match the data that
        // was fetched.
        LocalDate start = end.minusDays(end.getDayOfWeek().getValue() - 1).minusWeeks(5);
        Map<LocalDate, Day> byDay = new HashMap<>();
        // Starts at 1 so the level division below never divides by zero.
        long maximum = 1;
        for (Day day : data.days) {
            byDay.put(day.date, day);
            maximum = Math.max(maximum, duration ? day.millis : day.count);
        }
        float w = heat ? 49 : 142, h = 20, gap = 12;
        for (int week = 0; week < 6; week++) {
            LocalDate first = start.plusWeeks(week);
            // Labels the first column and any week whose Monday falls in a different month than
            // the previous Monday.
            if (week == 0 || first.getMonth() != first.minusWeeks(1).getMonth())
                text(canvas, first.getMonthValue() + "月", 132 + week * w, y + 98, 18, muted, sans);
            for (int weekday = 0; weekday < 7; weekday++) {
                LocalDate date = start.plusWeeks(week).plusDays(weekday);
                Day value = byDay.get(date);
                // Missing days get 0.07, and recorded days range from 0.25 to 0.90. With a
                // 120-minute maximum, a 60-minute day gives 0.575.
                float level = value == null ? 0.07f :
                    (duration ? value.millis : value.count) * 0.65f / maximum + 0.25f;
                int color = mix(Color.WHITE, chip, level);
                rect(canvas, 132 + week * w, y + 129 + weekday * 26, 132 + week * w + w - gap,
                        y + 129 + weekday * 26 + h, color, 3);
            }
        }
        // Row labels sit on rows 0, 3 and 6, 78 units apart, matching the 26-unit row pitch.
        text(canvas, "一", 89, y + 127, 17, muted, sans); text(canvas, "四", 89, y + 205, 17, muted, sans);
        text(canvas, "日", 89, y + 283, 17, muted, sans);
        text(canvas, "少", 227, y + 334, 18, muted, sans);
        // Legend swatches use levels 0.20, 0.44, 0.68 and 0.92.
        for (int i = 0; i < 4; i++) rect(canvas, 258 + i * 30, y + 335, 280 + i * 30, y + 351,
                mix(Color.WHITE, chip, 0.20f + 0.24f * i), 2);
        text(canvas, "多", 386, y + 334, 18, muted, sans);
        if (!heat) return;
        rect(canvas, 500, y, 1020, y + 372, line, 15);
        text(canvas, "记录用时趋势", 526, y + 18, 27, ink, sans);
        text(canvas, "每日记录 / 分钟", 526, y + 63, 20, muted, sans);
        // The trend spans from the earliest fetched day to the latest and groups days so there are
        // at most 30 bars. 42 days give buckets of (42 + 29) / 30 = 2 days and 21 bars.
        LocalDate originalStart = data.days.get(0).date;
        int calendarDays = (int) ChronoUnit.DAYS.between(originalStart, end) + 1;
        int bucketDays = Math.max(1, (calendarDays + 29) / 30);
        List<Long> buckets = new ArrayList<>();
        // Starting at 30 keeps the axis at least 30 minutes tall.
        long largest = 30;
        for (int bucketStart = 0; bucketStart < calendarDays; bucketStart += bucketDays) {
            long total = 0;
            for (int i = bucketStart; i < Math.min(calendarDays, bucketStart + bucketDays); i++) {
                Day day = byDay.get(originalStart.plusDays(i));
                if (day != null) total += day.millis;
            }
            long minutes = total / 60000;
            buckets.add(minutes);
            largest = Math.max(largest, minutes);
        }
        // Rounds up to a multiple of 30, so a peak of 75 minutes gives ticks 0, 45 and 90 at
        // y+303, y+216 and y+129.
        long axisTop = ((largest + 29) / 30) * 30;
        for (int tick = 0; tick < 3; tick++) {
            int value = (int) (tick * axisTop / 2), tickY = y + 303 - tick * 174 / 2;
            paint.setColor(0xffe5e2de); paint.setStrokeWidth(1);
            canvas.drawLine(559, tickY, 992, tickY, paint);
            right(canvas, String.valueOf(value), 547, tickY - 11, 16, muted, sans);
        }
        // All bars share 433 units; each is inset 2 on the left and 3 on the right.
        float barW = 433f / buckets.size();
        for (int i = 0; i < buckets.size(); i++) {
            if (buckets.get(i) > 0) {
                float height = (float) (buckets.get(i) * 174) / axisTop;
                rect(canvas, 559 + i * barW + 2, y + 303 - height, 559 + (i + 1) * barW - 3,
                        y + 303, chip, 3);
            }
        }
        // substring(5) drops the yyyy- prefix, leaving MM-dd.
        text(canvas, originalStart.toString().substring(5), 554, y + 321, 19, muted, sans);
        right(canvas, end.toString().substring(5), 992, y + 321, 19, muted, sans);
    }

    /**
     * The isRecycled checks make repeated close calls harmless.
     */
    @Override public void close() {
        if (cover != null && !cover.isRecycled()) cover.recycle();
        if (mark != null && !mark.isRecycled()) mark.recycle();
    }
}
