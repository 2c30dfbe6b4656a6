/*
 * Renders a share card for one footprint record as a tall bitmap. The constructor decodes the mark
 * asset, decodes the cover downsampled to about 1400 px on its long side, and makes a tiny copy of
 * it as a blurred backdrop. page() lays out the text and works out every vertical offset in a
 * 1080-unit-wide space, returning a Page. render() then scales a canvas and replays draw() from
 * that Page. The shared Paint and the current typeface are mutable state, so page() must load the
 * chosen font before the same Page is rendered, and close() recycles all three bitmaps.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the decoded mark, cover and blurred bitmaps until close(), which is why it is
 * AutoCloseable.
 */
final class FootprintShareCard implements AutoCloseable {
    /**
     * Logical canvas width. Every coordinate in page() and draw() is in these units, and render()
     * scales them to the output size.
     */
    static final int WIDTH = 1080;
    private final Context context;
    private final Record record;
    private final Bitmap mark;
    private final Bitmap cover;
    private final Bitmap blurred;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Cache key for face. It starts empty, matching the default serif face, so an empty font
     * option never triggers a reload.
     */
    private String fontPath = "";
    private Typeface face = Typeface.create("serif", Typeface.NORMAL);
    private final int accent;
    /**
     * Same hue as accent, with saturation capped at 0.32 and brightness fixed at 0.47. For
     * example, an accent with s 0.8 and v 0.9 yields s 0.32 and v 0.47. It colours the metric
     * numbers.
     */
    private final int highlightAccent;
    private final int detailAccent;

    FootprintShareCard(Context context, File dataDir, Record record, int accent) throws Exception {
        this.context = context;
        this.record = record;
        this.accent = accent;
        float[] colorHsv = new float[3];
        Color.colorToHSV(accent, colorHsv);
        highlightAccent = Color.HSVToColor(new float[]{colorHsv[0],
                Math.min(0.32f, colorHsv[1]), 0.47f});
        // 细节色与主题色同色相，饱和度收进无彩区、明度压进中灰。
        detailAccent = Color.HSVToColor(new float[]{colorHsv[0],
                Math.min(0.18f, colorHsv[1] * 0.42f),
                Math.max(0.38f, Math.min(0.48f, colorHsv[2] * 0.80f))});
        // Try-with-resources closes the asset stream. decodeStream returns null for undecodable
        // data, hence the check that follows.
        try (InputStream asset = context.getAssets().open("share/yueji-mark.png")) {
            mark = BitmapFactory.decodeStream(asset);
        }
        if (mark == null) throw new IOException("分享图标无法读取");
        // An empty cover string means there is no cover. Otherwise the name is resolved against
        // dataDir.
        File coverFile = record.cover.isEmpty() ? null : new File(dataDir, record.cover);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels, so the sample size
        // can be chosen before the real decode.
        if (coverFile != null) BitmapFactory.decodeFile(coverFile.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Doubles inSampleSize until the long side divided by it is at most 1400. For example,
        // 4000×3000 tests 4000, then 2000, then 1000, so the sample is 4 and the decode is about
        // 1000×750. Dimensions at or below 1400 leave it at 1.
        for (options.inSampleSize = 1; Math.max(bounds.outWidth, bounds.outHeight)
                / options.inSampleSize > 1400; options.inSampleSize *= 2);
        // decodeFile can still yield null for an unreadable file. cover and blurred are then null,
        // and draw() falls back to the placeholder frame.
        cover = coverFile == null ? null
                : BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
        // 缩成极小图，拉伸绘制时即成模糊底。
        blurred = cover == null ? null : Bitmap.createScaledBitmap(cover, 12, 18, true);
    }

    /**
     * Copies the options so later edits by the caller cannot change a Page already built.
     */
    Page page(Options selectedOptions) {
        Options options = selectedOptions.copy();
        if (!fontPath.equals(options.font)) {
            // fontPath is updated before loading, so a font that fails is not retried on the next
            // call; it just keeps the serif fallback.
            fontPath = options.font;
            try {
                face = AppFonts.builtIn(fontPath) ? AppFonts.get(context, fontPath)
                        : fontPath.isEmpty() ? Typeface.create("serif", Typeface.NORMAL)
                        : Typeface.createFromFile(fontPath);
            } catch (RuntimeException ignored) {
                face = Typeface.create("serif", Typeface.NORMAL);
            }
        }
        // Line breaks become spaces so measureText below measures the title as one line.
        String safeTitle = record.title.replace('\n', ' ').replace('\r', ' ');
        paint.setTypeface(face);
        paint.setTextSize(50);
        float longestHeadingLine = Math.max(1, paint.measureText(safeTitle));
        // Scales the heading so the one-line title would fit 540 units, clamped to 34–50. A title
        // measuring 900 at size 50 gives 30, clamped to 34. One measuring 400 gives 67.5, clamped
        // to 50. The layout then wraps with no line limit.
        float headingSize = Math.max(34, Math.min(50, 540 * 50f / longestHeadingLine));
        StaticLayout title = text(safeTitle, 540, headingSize,
                0xFF302F2A, 1.18f, 0);
        // A resolved credit replaces the plain creator when present. Either way the line is capped
        // at two lines with an ellipsis.
        StaticLayout creator = text(record.credit == null ? record.creator
                : record.credit.resolve().value, 540, 27,
                0xFF68665F, 1.25f, 2);
        StaticLayout tags = text(record.tags, 540, 23, 0xFF68665F, 1.3f, 0);
        Header header = new Header(title, creator, tags);
        // The date caption height is computed exactly as draw() computes it, so the cover can be
        // pushed below it.
        DateParts dateParts = date(record.day);
        StaticLayout detail = dateDetail(dateParts);
        int dateAreaHeight = dateCaptionHeight(dateParts, detail);
        // The cover starts at whichever is lowest: 510, 28 below the header ink, or 465 plus the
        // date caption. A caption 60 high gives 525 when the header is short.
        int coverTop = Math.max(Math.max(510, header.bottom + 28),
                dateAreaHeight + 465);
        // With no cover the frame is 706 high. Otherwise the cover height is scaled to an 820
        // width, clamped to 400–1080, then multiplied by 0.83. A 1000×1500 cover gives 1230,
        // clamped to 1080, then 896. A square cover gives 820, then 681.
        int coverHeight = cover == null ? 706 : Math.round(
                Math.max(400, Math.min(1080,
                        Math.round(820f * cover.getHeight()
                                / cover.getWidth()))) * 0.83f);
        // Holds zero to three cells, one for each enabled metric that has a value.
        List<Metric> metrics = new ArrayList<>();
        if (options.duration && record.durationMs > 0)
            metrics.add(new Metric("本次用时", duration(record.durationMs)));
        if (options.progress && !record.progress.isEmpty())
            metrics.add(new Metric("进度（" + record.unit + "）", record.progress));
        if (options.rating && record.rating > 0)
            metrics.add(new Metric("本次评分", Store.ratingText(record.rating)));
        int metricsTop = coverTop + coverHeight + 32;
        // The metric row reserves 140 units only when at least one cell exists.
        int watchTop = metricsTop + (metrics.isEmpty() ? 0 : 140);
        StaticLayout watch = text(options.watch ? record.watch : "", 820,
                30, 0xFF68665F, 1.4f, 0);
        // The watch block and its 26-unit gap take space only when there is watch text.
        int thoughtsTop = watchTop + (watch.getText().length() == 0 ? 0 : watch.getHeight() + 26);
        String shownThoughts = options.thoughts ? record.thoughts : "";
        // Thoughts longer than 400 characters drop from size 32 to 29.
        StaticLayout thoughts = text(shownThoughts, 820,
                shownThoughts.length() > 400 ? 29 : 32, 0xFF55534E, 1.55f, 0);
        int y = thoughtsTop + (shownThoughts.isEmpty() ? 0 : thoughts.getHeight() + 30);
        int tearY = y + 38;
        // The tear line sits 38 below the content. The total height adds 208 plus 60 with the
        // brand or 40 without, so y = 1500 with the brand gives 1768.
        int height = y + 208 + (options.brand ? 60 : 40);
        return new Page(record, options, title, creator, tags, thoughts,
                watch, metrics, header, coverTop, coverHeight, metricsTop, thoughtsTop,
                watchTop, tearY, height, accent);
    }

    /**
     * Reports whole minutes, then hours plus leftover minutes. 59,999 ms gives the
     * under-one-minute text, 150,000 gives 2 minutes, 7,200,000 gives 2 hours with no minute part,
     * and 5,580,000 gives 1 hour 33 minutes.
     */
    static String duration(long milliseconds) {
        if (milliseconds < 60_000) return "<1分钟";
        long minutes = milliseconds / 60_000;
        if (minutes < 60) return minutes + "分钟";
        long remainder = minutes % 60;
        return (minutes / 60) + "小时" + (remainder == 0 ? "" : remainder + "分");
    }

    /**
     * The scale is the smallest of three limits: the requested width, a 16000-pixel height cap,
     * and a roughly 16-million-pixel area cap. For a page 2000 high the limits are 8 and about
     * 2.72, so a request of 2160 wins and gives 2160×4000.
     */
    Bitmap render(Page page, int requestedMaximumWidth) {
        double cappedScale = Math.min(requestedMaximumWidth / (double) WIDTH,
                Math.min(16000d / page.height,
                        Math.sqrt(16_000_000d / ((double) WIDTH * page.height))));
        int imageWidth = Math.max(1, (int) Math.floor(cappedScale * WIDTH));
        // The height is derived from the floored width so the aspect ratio follows the pixel width
        // actually used.
        int imageHeight = Math.max(1, (int) Math.ceil(page.height * imageWidth / (double) WIDTH));
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            float scale = imageWidth / (float) WIDTH;
            canvas.scale(scale, scale);
            draw(canvas, page);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError error) {
            bitmap.recycle();
            throw error;
        }
    }

    /**
     * Paints back to front: gradient, blurred cover, ticket, date, header, cover, metrics, text,
     * tear line, brand. Each temporary Paint setting (shader, alpha, shadow, dash, colour filter)
     * is cleared right after use, because later steps share the same Paint.
     */
    private void draw(Canvas canvas, Page page) {
        // 背景为主题色与纸色之间的斜向渐变。
        int backgroundTop = ThemePalette.mix(accent, 0xFFF5F2E9, .36f);
        paint.setShader(new LinearGradient(0, 0, WIDTH, page.height,
                backgroundTop, ThemePalette.mix(accent, 0xFFF5F2E9, .64f), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, WIDTH, page.height, paint); paint.setShader(null);
        if (blurred != null) {
            paint.setAlpha(160);
            canvas.drawBitmap(blurred, null, new RectF(0, 0, WIDTH, page.height), paint);
            paint.setAlpha(255);
        }
        // 取模糊封面顶部中点与底色的混合，再挑出其上可读的文字色。
        int inkColor = 0xFF302F2A;
        // 0.627451 equals 160/255, the alpha used for the blurred overlay drawn above.
        int highlightText = blurred == null ? backgroundTop
                : ThemePalette.mix(blurred.getPixel(blurred.getWidth() / 2, 0),
                backgroundTop, .627451f);
        highlightText = ThemePalette.onColor(highlightText, inkColor);
        drawCentered(canvas, record.action, 540, 176, 34, highlightText, Typeface.create("sans-serif", Typeface.NORMAL));
        Path ticket = new Path();
        // The ticket runs from y 235 to 130 below the tear line. The DIFFERENCE op cuts notches of
        // radius 25 on both side edges at the tear line. It also cuts a scalloped bottom of
        // fourteen radius-17 circles, at x 123 to 981 in steps of 66.
        ticket.addRoundRect(new RectF(90, 235, 990, page.tearY + 130), 28, 28, Path.Direction.CW);
        Path holes = new Path();
        holes.addCircle(90, page.tearY, 25, Path.Direction.CW);
        holes.addCircle(990, page.tearY, 25, Path.Direction.CW);
        for (int x = 123; x < 990; x += 66) holes.addCircle(x, page.tearY + 130, 17, Path.Direction.CW);
        ticket.op(holes, Path.Op.DIFFERENCE);
        // The shadow is set only for the ticket and cleared at once, so later text is not
        // shadowed.
        paint.setColor(0xFFFEFDF9); paint.setShadowLayer(20, 0, 10, 0x22000000);
        canvas.drawPath(ticket, paint); paint.clearShadowLayer();
        DateParts date = date(record.day);
        // One- or two-character mains, such as day numbers, use size 140. Longer ones, such as a
        // month with its suffix or a bare year, drop to 66.
        lettering(canvas, date.main, 145, 416,
                date.main.length() > 2 ? 66 : 140, 0xFF302F2A, AppFonts.songti(context));
        Typeface uiFont = Typeface.create("sans-serif", Typeface.NORMAL);
        StaticLayout detail = dateDetail(date);
        // Places the caption so it ends 30 units above the cover, using the same height page()
        // reserved.
        int dateCaptionTop = page.coverTop - 30 - dateCaptionHeight(date, detail);
        draw(canvas, detail, 150, dateCaptionTop);
        if (!date.weekday.isEmpty()) {
            Typeface weekdayFace = Typeface.create("monospace", Typeface.NORMAL);
            paint.setTypeface(weekdayFace);
            paint.setTextSize(24);
            Paint.FontMetrics weekdayMetrics = paint.getFontMetrics();
            // The ascent is negative, so subtracting it turns the line top, 12 below the detail
            // block, into a baseline.
            lettering(canvas, date.weekday, 150,
                    dateCaptionTop + detail.getHeight() + 12 - weekdayMetrics.ascent,
                    24, 0xFF68665F, weekdayFace);
        }
        paint.setColor(ThemePalette.mix(detailAccent, 0xFFFEFDF9, .28f)); paint.setStrokeWidth(1.5f);
        canvas.drawLine(355, 286, 355, page.coverTop - 30, paint);
        lettering(canvas, record.checkIn, 395, 322, 22, 0xFF68665F, uiFont);
        draw(canvas, page.title, 395, page.header.titleTop);
        // The title is always drawn. The creator and tags are drawn only when they have text,
        // matching how Header advanced its offsets.
        if (page.creator.getText().length() > 0) draw(canvas, page.creator, 395, page.header.creatorTop);
        if (!record.tags.isEmpty()) draw(canvas, page.tags, 395, page.header.tagsTop);

        RectF coverFrame = new RectF(200, page.coverTop, 880, page.coverTop + page.coverHeight);
        if (cover != null) {
            // Uses a fit-inside scale so the whole cover shows, centred at x 540. A square cover
            // in the 680×681 frame scales by 0.68 to 680×680.
            float scale = Math.min(coverFrame.width() / cover.getWidth(), coverFrame.height() / cover.getHeight());
            float drawWidth = cover.getWidth() * scale, drawHeight = cover.getHeight() * scale;
            RectF target = new RectF(540 - drawWidth / 2, coverFrame.centerY() - drawHeight / 2,
                    540 + drawWidth / 2, coverFrame.centerY() + drawHeight / 2);
            // Setting opaque white also restores alpha 255, which is the alpha drawBitmap uses.
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(cover, null, target, paint);
        } else {
            paint.setColor(ThemePalette.mix(detailAccent, 0xFFFFFFFF, .10f)); canvas.drawRect(coverFrame, paint);
            // The placeholder title may wrap to eight lines and is centred vertically in the
            // frame.
            StaticLayout placeholder = text(record.title, 560, 46, 0xFF302F2A, 1.4f, 8);
            draw(canvas, placeholder, 260, coverFrame.centerY() - placeholder.getHeight() / 2f);
        }

        int count = page.metrics.size();
        for (int i = 0; i < count; i++) {
            Metric metric = page.metrics.get(i);
            // Cells split the 820-unit width equally from x 150. Three metrics start at 150, about
            // 423 and about 697.
            float cellX = i * 820f / count + 150;
            lettering(canvas, metric.label, cellX, page.metricsTop + 30, 27,
                    0xFF79766D, Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTypeface(face); paint.setTextSize(46);
            // The value shrinks to fit its cell minus 30, within 25–46. In a 273-unit cell, a
            // value measuring 300 at size 46 gets about 37.
            float numberSize = Math.max(25, Math.min(46,
                    (820f / count - 30) * 46f / Math.max(1, paint.measureText(metric.value))));
            lettering(canvas, metric.value, cellX, page.metricsTop + 99,
                    numberSize, highlightAccent, face);
        }
        if (page.watch.getText().length() > 0) draw(canvas, page.watch, 150, page.watchTop);
        if (page.thoughts.getText().length() > 0) draw(canvas, page.thoughts, 150, page.thoughtsTop);

        paint.setColor(ThemePalette.mix(detailAccent, 0xFFFEFDF9, .32f)); paint.setStrokeWidth(2);
        // Uses 12-unit dashes with 12-unit gaps. The effect is removed right after the line is
        // drawn.
        paint.setPathEffect(new DashPathEffect(new float[]{12, 12}, 0));
        canvas.drawLine(145, page.tearY, 935, page.tearY, paint); paint.setPathEffect(null);
        String entry = record.category + " · " + record.status;
        // The time is appended only when the day is a full date of ten characters.
        if (!record.time.isEmpty() && record.day.length() == 10) entry += " · " + record.time;
        draw(canvas, text(entry, 760, 27, detailAccent, 1.4f, 2), 150, page.tearY + 34);

        if (page.options.brand) {
            // SRC_IN tints the mark's opaque pixels with the header text colour. The source
            // rectangle crops part of the asset into a 42×36 slot.
            paint.setColorFilter(new PorterDuffColorFilter(highlightText, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(mark, new Rect(140, 200, 1140, 1060), new RectF(451, page.height - 72, 493, page.height - 36), paint);
            paint.setColorFilter(null);
            lettering(canvas, "阅记", 510, page.height - 39, 32, highlightText, Typeface.create("sans-serif", Typeface.NORMAL));
        }
    }

    /**
     * "2024-03-05" gives main "5", detail "2024.03" and weekday "TUE". "2024-03" gives a month
     * main with a year detail. Four digits give the year alone. Anything else, or a parse failure,
     * falls to the dash.
     */
    static DateParts date(String day) {
        try {
            if (day.length() == 10) {
                LocalDate date = LocalDate.parse(day);
                String month = String.format(Locale.US, "%04d.%02d",
                        date.getYear(), date.getMonthValue());
                String weekday = date.getDayOfWeek()
                        .getDisplayName(TextStyle.SHORT, Locale.US)
                        .toUpperCase(Locale.US);
                return new DateParts(String.valueOf(date.getDayOfMonth()), month, weekday);
            }
            if (day.length() == 7) {
                YearMonth month = YearMonth.parse(day);
                return new DateParts(month.getMonthValue() + "月",
                        month.getYear() + "年 · 未记日期");
            }
            if (day.matches("[0-9]{4}")) return new DateParts(day, "未记月份与日期");
        } catch (DateTimeException ignored) {
        }
        return new DateParts("—", "未记日期");
    }

    /**
     * Unions each line's real glyph bounds shifted to its baseline, so Header can align visible
     * ink rather than layout boxes. Ellipsized lines are measured as the shown prefix plus "…",
     * because getEllipsisStart is relative to the line start.
     */
    private static Rect inkBounds(StaticLayout layout) {
        Rect result = new Rect();
        Rect line = new Rect();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String text = layout.getText().subSequence(layout.getLineStart(i),
                    layout.getLineEnd(i)).toString().trim();
            if (layout.getEllipsisCount(i) > 0) text = layout.getText().subSequence(
                    layout.getLineStart(i), layout.getEllipsisStart(i)
                            + layout.getLineStart(i)).toString() + "…";
            if (text.isEmpty()) continue;
            layout.getPaint().getTextBounds(text, 0, text.length(), line);
            line.offset(0, layout.getLineBaseline(i));
            result.union(line);
        }
        // Text without visible ink still reserves the layout's height.
        if (result.isEmpty()) result.set(0, 0, 1, layout.getHeight());
        return result;
    }

    /**
     * The 195-unit width and two-line limit must be the same in page() and draw(), or the cover
     * offset would not match the drawn caption.
     */
    private StaticLayout dateDetail(DateParts date) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(face);
        textPaint.setTextSize(25);
        textPaint.setColor(0xFF68665F);
        return StaticLayout.Builder.obtain(date.detail, 0, date.detail.length(), textPaint, 195)
                .setIncludePad(false).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    /**
     * The height adds a 12-unit gap and the monospace weekday line, whose height is descent minus
     * ascent, rounded up.
     */
    private int dateCaptionHeight(DateParts date, StaticLayout detail) {
        if (date.weekday.isEmpty()) return detail.getHeight();
        Paint weekdayPaint = new Paint();
        weekdayPaint.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        weekdayPaint.setTextSize(24);
        Paint.FontMetrics metrics = weekdayPaint.getFontMetrics();
        return detail.getHeight() + 12 + (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    private StaticLayout text(String value, int width, float size, int color, float space, int lines) {
        return text(value, width, size, color, space, lines, true);
    }

    /**
     * lines of 0 means no limit and no ellipsis. The six-argument overload always passes padding
     * as true.
     */
    private StaticLayout text(String value, int width, float size, int color, float space, int lines, boolean padding) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTypeface(face); textPaint.setTextSize(size); textPaint.setColor(color);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(value, 0, value.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(padding).setLineSpacing(0, space);
        if (lines > 0) builder.setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END);
        return builder.build();
    }

    /**
     * save/restore keeps the translation from leaking into later drawing.
     */
    private void draw(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore();
    }

    private void lettering(Canvas canvas, String text, float x, float y,
                           float size, int color, Typeface typeface) {
        paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(typeface); canvas.drawText(text, x, y, paint);
    }

    /**
     * Sets the size and typeface before measuring so the width matches what lettering draws.
     */
    private void drawCentered(Canvas canvas, String text, float centerX, float y, float size, int color, Typeface typeface) {
        paint.setTextSize(size); paint.setTypeface(typeface);
        lettering(canvas, text, centerX - paint.measureText(text) / 2f, y, size, color, typeface);
    }

    @Override public void close() {
        mark.recycle(); if (cover != null) cover.recycle(); if (blurred != null) blurred.recycle();
    }

    static final class Record {
        final String title, category, cover, creator, tags, day, time, progress, unit, watch;
        final ShareCredit credit;
        final long durationMs; final double rating;
        final String thoughts, action, checkIn, status;
        Record(Store.Work work, Store.Footprint footprint, String category, boolean game, String creator) {
            this(work, footprint, category, game, creator, null);
        }
        /**
         * Turns store objects into display strings once, so page() and draw() only read fields.
         */
        Record(Store.Work work, Store.Footprint footprint, String category,
               boolean game, String creator, ShareCredit credit) {
            this.credit = credit;
            title = work.title; this.category = category; cover = work.cover;
            this.creator = creator; tags = String.join(" / ", Store.splitTags(work.tags));
            day = footprint.day;
            time = footprint.time;
            durationMs = footprint.durationMs; rating = footprint.rating;
            thoughts = FootprintDuration.thoughtsOnly(footprint.thoughts);
            // 书籍与漫画共用阅读措辞。
            boolean bookVoice = work.type.equals("书籍") || work.type.equals("漫画");
            boolean listenVoice = work.type.equals("广播剧");
            // The game flag outranks everything else, and category is checked before work type.
            if (game) action = "游玩打卡";
            else if (category.equals("音乐剧")) action = "观演打卡";
            else if (bookVoice) action = "阅读打卡";
            else if (listenVoice) action = "收听打卡";
            else if (work.type.equals("电影")) action = "观影打卡";
            else action = "观看打卡";
            checkIn = bookVoice ? "READING CHECK-IN" : game ? "GAMING CHECK-IN"
                    : listenVoice ? "LISTENING CHECK-IN" : "VIEWING CHECK-IN";
            String recordedStatus = footprint.status;
            // Status words are reworded by medium. Unknown statuses pass through, and an empty one
            // gets the default label.
            if (recordedStatus.equals("想看")) recordedStatus = game ? "想玩"
                    : bookVoice ? "想读" : listenVoice ? "想听" : "想看";
            else if (recordedStatus.equals("进行中")) recordedStatus = game ? "在玩"
                    : bookVoice ? "在读" : listenVoice ? "在听" : "在看";
            else if (recordedStatus.equals("已完成")) recordedStatus = game ? "已通关"
                    : bookVoice ? "读完" : listenVoice ? "听完" : "看完";
            else if (recordedStatus.equals("弃看")) recordedStatus = game ? "弃玩"
                    : listenVoice || work.type.equals("电视剧")
                    ? "弃剧" : "弃看";
            status = recordedStatus.isEmpty() ? "已记录" : recordedStatus;
            boolean readerPosition = footprint.origin.equals("reader");
            // A reader-origin footprint with a positive chapter index shows that chapter and its
            // unit instead of the stored progress.
            int shownProgress = readerPosition && footprint.chapterIndex > 0
                    ? footprint.chapterIndex : footprint.progress;
            String shownUnit = readerPosition && footprint.chapterIndex > 0
                    ? "章" : footprint.unit;
            // An empty unit falls back by work type.
            unit = shownUnit.isEmpty() ? work.type.equals("书籍") ? "章"
                    : work.type.equals("漫画") ? "话" : "集" : shownUnit;
            // 季号并入进度栏；电影不显示进度。
            progress = work.type.equals("电影") || shownProgress <= 0 ? ""
                    : (footprint.season > 0 ? "S" + footprint.season + " · " : "")
                    + shownProgress;
            // Watch mode and place apply only to films that are not games.
            watch = work.type.equals("电影") && !game
                    ? join(footprint.watchMode, footprint.watchPlace) : "";
        }
        private static String join(String first, String second) {
            // ("A", "") gives "A", ("", "B") gives "B", and ("A", "B") gives "A · B".
            return first.isEmpty() ? second : second.isEmpty() ? first : first + " · " + second;
        }
    }
    static final class Options {
        /**
         * Every section is shown by default, and the empty font selects serif.
         */
        String font = ""; boolean thoughts = true, duration = true,
                progress = true, rating = true, watch = true, brand = true;
        Options copy() {
            Options result = new Options(); result.font = font;
            result.thoughts = thoughts; result.duration = duration;
            result.progress = progress; result.rating = rating;
            result.watch = watch; result.brand = brand; return result;
        }
    }
    static final class Metric { final String label, value; Metric(String first, String second) { label = first; value = second; } }
    static final class DateParts {
        final String main, detail, weekday;
        DateParts(String main, String detail) { this(main, detail, ""); }
        /**
         * weekday is empty unless the day was a full date, and both page() and draw() test that.
         */
        DateParts(String main, String detail, String weekday) {
            this.main = main; this.detail = detail; this.weekday = weekday;
        }
    }
    static final class Header {
        final int titleTop, creatorTop, tagsTop, bottom;
        /**
         * The title ink top sits at y 375. The creator ink starts 84 below the title ink, and the
         * tags 61 below the last shown line. bottom adds 22. An empty creator or tags still gets
         * an offset but does not advance lineBottom.
         */
        Header(StaticLayout title, StaticLayout creator, StaticLayout tags) {
            Rect t = inkBounds(title), c = inkBounds(creator), g = inkBounds(tags);
            titleTop = 375 - t.top;
            int lineBottom = titleTop + t.bottom;
            creatorTop = lineBottom + 84 - c.top;
            if (creator.getText().length() > 0) lineBottom = creatorTop + c.bottom;
            tagsTop = lineBottom + 61 - g.top;
            if (tags.getText().length() > 0) lineBottom = tagsTop + g.bottom;
            bottom = lineBottom + 22;
        }
    }
    /**
     * Carries the layouts and offsets from page() so draw() can paint without measuring the header
     * or body text again.
     */
    static final class Page {
        final Record record; final Options options; final StaticLayout title, creator, tags, thoughts, watch;
        final List<Metric> metrics; final Header header;
        final int coverTop, coverHeight, metricsTop, thoughtsTop, watchTop, tearY, height, accent;
        Page(Record record, Options options, StaticLayout title, StaticLayout creator, StaticLayout tags,
             StaticLayout thoughts, StaticLayout watch, List<Metric> metrics, Header header, int coverTop,
             int coverHeight, int metricsTop, int thoughtsTop, int watchTop, int tearY, int height, int accent) {
            this.record = record; this.options = options; this.title = title; this.creator = creator; this.tags = tags;
            this.thoughts = thoughts; this.watch = watch; this.metrics = metrics; this.header = header;
            this.coverTop = coverTop; this.coverHeight = coverHeight; this.metricsTop = metricsTop;
            this.thoughtsTop = thoughtsTop; this.watchTop = watchTop;
            this.tearY = tearY; this.height = height; this.accent = accent;
        }
    }
}
