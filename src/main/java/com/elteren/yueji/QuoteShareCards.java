/*
 * Builds shareable quote-card images from notes in two stages. pages() measures each note into a
 * Page: text layouts, a total height and the y positions of each block, all in a fixed design
 * space WIDTH units wide. render() makes a bitmap, scales the canvas to that space and hands the
 * Page to the painter for its style. All painters share one Paint, so any helper that changes
 * stroke, typeface or path effect must reset what the next drawing needs. The instance owns the
 * background bitmaps, and close() recycles them, so it must come after the last render.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

final class QuoteShareCards implements AutoCloseable {
    /**
     * Design width: every coordinate in pages() and in the painters uses this space, and render()
     * scales it to the target width.
     */
    static final int WIDTH = 1080;
    /**
     * Position in this array is the value stored in Options.style; render() treats 0, 1 and 2
     * specially and sends any other value to blue().
     */
    static final String[] STYLES = {"札记", "封面书影", "留白影像", "复古语录"};
    /**
     * Entries line up with the rows of RETRO and are selected by Options.palette.
     */
    static final String[] PALETTES = {"蓝金", "墨绿米金", "酒红暖纸"};
    /**
     * Each row gives the background, text and accent colours used by retro(): blue() fills with
     * the first, and pages() uses the second for style 3 body text and the third as its accent.
     */
    private static final int[][] RETRO = {
        {0xFF303064, 0xFFFFFFFF, 0xFFD1BC8F},
        {0xFF283F36, 0xFFF5EFDC, 0xFFD4C398},
        {0xFF603A3D, 0xFFFAEFE1, 0xFFE0C29D}
    };
    private final Context context;
    private final File covers;
    private final Bitmap backgrounds;
    /**
     * Replaced through customBackground() and drawn only for background variant 2; the instance
     * owns it and recycles it.
     */
    private Bitmap custom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Typeface serif = Typeface.create("serif", Typeface.NORMAL);
    private Typeface importedFont;
    /**
     * Path of the font held in importedFont, so a file is read only when the requested path
     * changes.
     */
    private String loadedFont = "";
    /**
     * Caches detailThemeColor results per cover file name, so the callback runs once per cover for
     * the life of this instance.
     */
    private final Map<String, Integer> detailThemeColors = new HashMap<>();
    private final ToIntFunction<String> detailThemeColor;

    /**
     * Immutable measurement result; height and every y value are in WIDTH units, before render()
     * scales them.
     */
    static final class Page {
        final Note note; final Options options;
        final StaticLayout text, thoughts, heading, metadata, author; final int height, bodyY, thoughtsY, photoBottom, metadataY;
        final int[] coverColors;
        Page(Note note, Options options, StaticLayout text, StaticLayout thoughts, StaticLayout heading,
             StaticLayout metadata, int height, int bodyY, int thoughtsY, int photoBottom,
             int[] coverColors, StaticLayout author, int metadataY) {
            this.note = note; this.options = options; this.text = text; this.thoughts = thoughts;
            this.heading = heading; this.metadata = metadata; this.height = height; this.bodyY = bodyY;
            this.thoughtsY = thoughtsY; this.photoBottom = photoBottom; this.coverColors = coverColors;
            this.author = author; this.metadataY = metadataY;
        }
    }

    static final class Note {
        final String body, comment, title, author, chapter, day, cover;
        Note(String body, String comment, String title, String author, String chapter, String day, String cover) {
            this.body = body; this.comment = comment; this.title = title; this.author = author;
            this.chapter = chapter; this.day = day; this.cover = cover;
        }
    }

    static final class Options {
        /**
         * The background value picks a half of the stock sheet (1 for the lower half, any value
         * other than 1 or 2 for the upper half), or the custom image for 2. The palette value is
         * clamped in retro().
         */
        int style, background, palette; boolean comment = true, chapter = true, date = true, brand = true, darkNote;
        String font = "";
        Options copy() { Options o = new Options(); o.style = style; o.background = background; o.palette = palette;
            o.comment = comment; o.chapter = chapter; o.date = date; o.brand = brand; o.darkNote = darkNote;
            o.font = font; return o; }
    }

    /**
     * Decodes the stock background sheet eagerly, so a missing or undecodable asset fails here and
     * not during rendering.
     */
    QuoteShareCards(Context context, File covers, ToIntFunction<String> detailThemeColor) throws Exception {
        this.context = context; this.covers = covers; this.detailThemeColor = detailThemeColor;
        backgrounds = asset(context, "share/backgrounds.jpg");
    }

    private static Bitmap asset(Context c, String name) throws Exception {
        try (InputStream in = c.getAssets().open(name)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) throw new IOException("分享素材无法读取");
            return b;
        }
    }

    /**
     * Takes ownership of b and recycles the previous image. Passing null clears it, after which
     * variant 2 falls back to the upper half of the stock sheet.
     */
    void customBackground(Bitmap b) { if (custom != null) custom.recycle(); custom = b; }

    List<Page> pages(List<Note> notes, Options raw) {
        // All pages share one snapshot, so later changes to raw do not alter pages already built.
        // The local named style holds the style index, in STYLES order.
        Options o = raw.copy(); int style = o.style; Typeface type = font(o); List<Page> out = new ArrayList<>();
        for (Note n : notes) {
            // Body wrap width per style; style 1 is narrow because the book cover takes the left
            // column.
            int contentWidth = style == 1 ? 526 : style == 2 ? 868 : style == 3 ? 936 : 884;
            int[] tones = retro(o);
            // Only style 1 derives colours from the cover: index 0 is the panel, 1 the dots and
            // placeholder, and 2 the text.
            int[] cover = style == 1 ? softThemeColors(detailThemeColors.computeIfAbsent(
                    n.cover, detailThemeColor::applyAsInt)) : null;
            int textColor = style == 0 ? (o.darkNote ? 0xFFF8F5EF : 0xFF30352F)
                    : style == 1 ? cover[2]
                    : style == 3 ? tones[1] : 0xFF252824;
            int accent = style == 0 ? (o.darkNote ? 0xFFBEBBB3 : 0xFF656D63)
                    : style == 3 ? tones[2] : style == 1 ? cover[2] : 0xFF61665F;
            String comment = o.comment ? n.comment : ""; float size = style == 1 ? 34 : style == 3 ? 48 : 42;
            // Comments count for three quarters of a character when estimating how crowded the
            // card is.
            double weight = n.body.length() + comment.length() * 0.75;
            // Notes of up to 150 weighted characters keep the full size. Example: body 300 plus
            // comment 100 gives weight 375, so 42 × sqrt(150/375) ≈ 26.6, never below 24.
            float fitted = Math.max(24, (float) (size * Math.sqrt(150.0 / Math.max(150, weight))));
            // Line breaks in the title are flattened so it measures and lays out as a single line.
            String cleanTitle = n.title.replace('\r', ' ').replace('\n', ' ');
            String headingText = style == 3 || style == 2 ? "" : style == 1 ? "《" + cleanTitle + "》" : cleanTitle;
            int headingWidth = style == 1 ? 526 : 884;
            float headingSize = fit(headingText, headingWidth,
                    style == 1 ? 40 : 36, 24, type);
            int headingColor = style == 0 || style == 1 ? textColor : 0xFF263B3D;
            StaticLayout heading = layout(headingText, headingWidth, headingSize, headingColor, type,
                    style == 1 ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER, 1.22f, 0);
            StringBuilder meta = new StringBuilder();
            // Style 1 leaves the author out here because it draws the author separately, under the
            // cover.
            if (style != 1 && !n.author.isEmpty())
                meta.append(style == 0 ? "作者   " : "").append(n.author);
            if (style == 2 || style == 3) append(meta, "《" + cleanTitle + "》");
            if (o.chapter && !n.chapter.isEmpty()) append(meta, (style == 0 ? "章节   " : "") + n.chapter);
            if (o.date && !n.day.isEmpty()) append(meta, (style == 0 ? "日期   " : "") + n.day);
            int metadataWidth = style == 1 ? 526 : 884;
            // For styles 2 and 3 the size shrinks from 26 toward 20 until the bracketed title fits
            // on one metadata line.
            float metadataSize = style == 2 || style == 3 ? fit("《" + cleanTitle + "》",
                    metadataWidth, 26, 20, type) : style == 1 ? 24 : 26;
            StaticLayout metadata = layout(meta, metadataWidth, metadataSize,
                    accent, type, style == 2 ? Layout.Alignment.ALIGN_CENTER
                            : Layout.Alignment.ALIGN_NORMAL, 1.4f, 7);
            StaticLayout author = layout(style == 1 ? n.author : "", 320, 28, textColor,
                    type, Layout.Alignment.ALIGN_CENTER, 1.3f, 3);
            // Heavier notes start higher, and integer division applies after the cast. Example:
            // weight 300 gives 520 − 100 = 420, while weight 700 gives 220, which is clamped to
            // 260.
            int top = 520 - (int) Math.max(0, weight - 100) / 2; top = Math.max(260, top);
            int height;
            // Lower edge of the style 2 photo band; that style's body starts 90 units below it.
            int photoBottom = top + 30;
            // Styles 0 and 1 start the body below the measured heading, with a floor for short
            // headings.
            int bodyY = style == 0 ? Math.max(240, heading.getHeight() + 192)
                    : style == 1 ? Math.max(226, heading.getHeight() + 170)
                    : style == 2 ? top + 120 : 270;
            int marginBottom = style == 0 ? 240 : style == 1 ? 210 : style == 2 ? 260 : 220;
            StaticLayout text, thoughts; int thoughtsY; int metadataY = 0;
            // Shrink the body text until the card fits within the height limit.
            while (true) {
                text = layout(n.body, contentWidth, fitted, textColor, type,
                        Layout.Alignment.ALIGN_NORMAL, style == 1 ? 1.3f : style == 3 ? 1.4f : 1.5f, 0);
                thoughts = layout(comment, contentWidth,
                        Math.max(22, Math.min(30, fitted * (style == 3 ? 0.6f : 0.72f))),
                        accent, type, Layout.Alignment.ALIGN_NORMAL,
                        style == 1 ? 1.3f : 1.4f, 0);
                thoughtsY = bodyY + text.getHeight() + (style == 3 ? 190 : 44);
                // Without a comment, the content ends at the body, plus space for the closing
                // quote mark in style 3. Hiding the brand removes 52 units of footer.
                int end = comment.isEmpty() ? bodyY + text.getHeight() + (style == 3 ? 170 : 0)
                        : thoughtsY + thoughts.getHeight(); int bottom = end + marginBottom
                        - (o.brand ? 0 : 52) + (meta.length() == 0 ? 0 : metadata.getHeight());
                // Style 1 has two columns, so the card is as tall as the longer one. The author
                // column starts at y 500, or ends at the cover bottom, 456, when there is no
                // author. The right column ends with metadata and the stamp.
                if (style == 1) {
                    metadataY = end + (meta.length() == 0 ? 0 : 32);
                    int metadataHeight = meta.length() == 0 ? 0 : metadata.getHeight();
                    int authorBottom = n.author.isEmpty() ? 500 - 44 : 500 + author.getHeight();
                    int brandHeight = o.brand ? 166 : 94;
                    bottom = Math.max(authorBottom + 94,
                            metadataY + metadataHeight + brandHeight);
                }
                height = bottom;
                // Style 1 is capped at 1650 units and the other styles at 2150. At the 24 floor
                // the loop stops even if the card is still taller than that.
                if (height <= (style == 1 ? 1650 : 2150) || fitted <= 24) break;
                fitted = Math.max(24, fitted - 2);
            }
            // Short notes still get a minimum card size; style 1 needs none because its cover
            // column already sets one.
            int minimumHeight = (style == 1 ? 0 : style == 0 ? 850 : style == 2 ? 1000 : 900)
                    - (o.brand ? 0 : 52);
            height = Math.max(minimumHeight, height);
            // Other styles anchor metadata to the bottom. Example: style 0, height 850 with the
            // brand shown and metadata 80 tall, puts it at 850 − 80 − 166 = 604.
            if (style != 1) metadataY = height - metadata.getHeight()
                    - (style == 0 ? 166 : style == 2 ? 202 : 158) + (o.brand ? 0 : 52);
            out.add(new Page(n, o, text, thoughts, heading, metadata, height, bodyY, thoughtsY, photoBottom,
                    cover, author, metadataY));
        }
        return out;
    }

    private Typeface font(Options o) {
        // An empty font path means the style default: the wenkai face for style 1 and serif for
        // the others.
        if (o.font.isEmpty()) return o.style == 1 ? AppFonts.wenkai(context) : serif;
        if (AppFonts.builtIn(o.font)) return AppFonts.get(context, o.font);
        if (!o.font.equals(loadedFont)) {
            loadedFont = o.font;
            // A file that cannot be loaded falls back to serif, and that result is cached under
            // the same path, so it is not tried again until the path changes.
            try { importedFont = Typeface.createFromFile(new File(o.font)); }
            catch (RuntimeException ignored) { importedFont = serif; }
        }
        return importedFont;
    }

    private static float fit(String text, int width, float max, float min, Typeface type) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(type); p.setTextSize(max); float w = p.measureText(text.replace('\n', ' '));
        // Keeps a 4-unit margin and scales down linearly. Example: text measuring 1000 at 36 in
        // width 884 gives 36 × 880 / 1000 ≈ 31.7, floored at min.
        return w <= width - 4 ? max : Math.max(min, max * (width - 4) / w);
    }

    private static void append(StringBuilder b, String s) {
        // Joins metadata entries one per line with no leading separator.
        if (b.length() > 0) b.append('\n'); b.append(s);
    }

    private static StaticLayout layout(CharSequence s, int width, float size, int color,
                                       Typeface type, Layout.Alignment align,
                                       float multiplier, int maxLines) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(size); p.setColor(color); p.setTypeface(type);
        StaticLayout.Builder b = StaticLayout.Builder.obtain(s, 0, s.length(), p, width)
                .setAlignment(align).setIncludePad(true).setLineSpacing(0, multiplier)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        // A maxLines of 0 means no limit; otherwise overflow is cut off with an ellipsis at the
        // end.
        if (maxLines > 0) b.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        return b.build();
    }

    Bitmap render(Page page, int targetWidth) {
        // The scale is the smallest of three limits: the target width, 16000 px of height and 16
        // million pixels in all. Example: a 2150-unit page at target 4320 is bounded by sqrt(16e6
        // / (2150 × 1080)) ≈ 2.62, so it comes out about 2830 px wide.
        double widthScale = Math.min(targetWidth / (double) WIDTH,
                Math.min(16000.0 / page.height, Math.sqrt(16_000_000.0 / (page.height * (double) WIDTH))));
        int width = Math.max(1, (int) Math.floor(WIDTH * widthScale));
        // Height is derived from the rounded width, so the bitmap keeps the page's aspect ratio.
        int height = Math.max(1, (int) Math.ceil(page.height * width / (double) WIDTH));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            // After this scale the painters draw in WIDTH units regardless of the output size.
            Canvas canvas = new Canvas(bitmap); canvas.scale(width / (float) WIDTH, width / (float) WIDTH);
            int style = page.options.style;
            if (style == 0) journal(canvas, page);
            else if (style == 1) mint(canvas, page);
            else if (style == 2) photo(canvas, page);
            else blue(canvas, page);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) { bitmap.recycle(); throw e; }
    }

    private void journal(Canvas c, Page p) {
        c.drawColor(p.options.darkNote ? 0xFF292923 : 0xFFFFFFFF);
        int rule = p.options.darkNote ? 0xFF85867C : 0xFFC6CBC2;
        // The dashed rule sits 58 units above bodyY, in the gap that pages() left under the
        // heading.
        draw(c, p.heading, 98, 116); dash(c, 98, p.bodyY - 58, 982, rule);
        body(c, p, 98);
        if (p.metadata.getText().length() > 0) {
            dash(c, 98, p.metadataY - 34, 982, rule);
            draw(c, p.metadata, 98, p.metadataY);
        }
        brand(c, p, p.options.darkNote ? 0xFFD5D3C8 : 0xFF737B70);
    }

    private void mint(Canvas c, Page p) {
        // The cover is decoded for each render and recycled right after drawing; it is null when
        // there is no file or decoding fails.
        c.drawColor(0xFFFAFAF4); Bitmap art = cover(p.note.cover); int[] colors = p.coverColors;
        paint.setColor(colors[1]);
        // Dots every 25 units run along the top and bottom edges, and the next loop covers the
        // sides.
        for (int x = 16; x < WIDTH; x += 25) {
            c.drawCircle(x, 14, 3.5f, paint); c.drawCircle(x, p.height - 14, 3.5f, paint);
        }
        for (int y = 14; y < p.height; y += 25) {
            c.drawCircle(16, y, 3.5f, paint); c.drawCircle(WIDTH - 16, y, 3.5f, paint);
        }
        // The panel starts at y 104, so the cover, which begins at 32, overlaps its top edge.
        fill(c, new RectF(54, 104, 1026, p.height - 54), colors[0], 0);
        RectF book = new RectF(116, 32, 416, 456);
        if (art != null) { crop(c, art, new Rect(0, 0, art.getWidth(), art.getHeight()), book); art.recycle(); }
        else {
            fill(c, book, colors[1], 0);
            // Without cover art, the title is drawn on a plain block with the same bounds as the
            // cover.
            draw(c, layout(p.note.title, 236, 30, 0xFFFFFFFF, font(p.options),
                    Layout.Alignment.ALIGN_CENTER, 1.4f, 7), 148, 90);
        }
        // y 500 matches the author position that pages() used when sizing this style.
        if (!p.note.author.isEmpty()) draw(c, p.author, 106, 500);
        draw(c, p.heading, 470, 128); body(c, p, 470);
        if (p.metadata.getText().length() > 0) draw(c, p.metadata, 470, p.metadataY);
        brand(c, p, colors[2]);
    }

    private void photo(Canvas c, Page p) {
        // With the brand shown, the white card stops 100 units above the bottom, so the brand text
        // sits on the grey margin.
        c.drawColor(0xFFE9E8E4); fill(c, new RectF(30, 30, 1050, p.height - (p.options.brand ? 100 : 30)),
                0xFFFFFFFF, 7); background(c, p.options.background, new RectF(30, 30, 1050, p.photoBottom));
        body(c, p, 106);
        if (p.metadata.getText().length() > 0) {
            draw(c, p.metadata, 98, p.metadataY);
        }
        brand(c, p, 0xFF555C55);
    }

    private void blue(Canvas c, Page p) {
        int[] t = retro(p.options); c.drawColor(t[0]); paint.setStyle(Paint.Style.STROKE);
        // The accent colour with alpha 0x16 keeps the ovals faint.
        paint.setStrokeWidth(1); paint.setColor((t[2] & 0xFFFFFF) | 0x16000000);
        // 17 ovals, each growing by 16 horizontally and 10 vertically, centred on the left edge
        // near the bottom.
        for (int i = 0; i < 17; i++) { float x = 330 + i * 16, y = i * 10;
            c.drawOval(new RectF(-x, p.height - 500 - y, x, p.height + 220 + y), paint); }
        // Resets the shared paint to fill after the oval strokes, before the quote marks are
        // drawn.
        paint.setStyle(Paint.Style.FILL); lettering(c, "“", 48, 246, 236, t[2],
                Typeface.create("serif", Typeface.BOLD));
        // The closing mark follows the measured end of the body, inside the gap pages() reserved
        // for style 3.
        body(c, p, 72); lettering(c, "”", 910, p.bodyY + p.text.getHeight() + 156, 210,
                t[2], Typeface.create("serif", Typeface.BOLD));
        if (p.metadata.getText().length() > 0) draw(c, p.metadata, 72, p.metadataY);
        if (p.options.brand) {
            paint.setColor(t[2]); paint.setStrokeWidth(2);
            c.drawLine(72, p.height - 127, 1008, p.height - 127, paint);
        }
        brand(c, p, t[2]);
    }

    private static int[] retro(Options o) {
        // Out-of-range palette values clamp to the first or last row instead of throwing.
        return RETRO[Math.max(0, Math.min(RETRO.length - 1, o.palette))];
    }

    private static int[] softThemeColors(int source) {
        int[] colors = new int[3];
        float[] hsv = new float[3]; Color.colorToHSV(source, hsv);
        // Saturation is reduced to 30% within 0.03 to 0.20, and value is fixed, so the hue of any
        // source gives readable tones. Example: saturation 0.5 becomes 0.15, then 0.19 and then
        // 0.25 for the three entries.
        hsv[1] = Math.min(0.20f, Math.max(0.03f, hsv[1] * 0.30f)); hsv[2] = 0.94f;
        colors[0] = Color.HSVToColor(hsv);
        hsv[1] = Math.min(0.26f, hsv[1] + 0.04f); hsv[2] = 0.79f;
        colors[1] = Color.HSVToColor(hsv);
        hsv[1] = Math.min(0.55f, hsv[1] + 0.06f); hsv[2] = 0.22f;
        colors[2] = Color.HSVToColor(hsv);
        return colors;
    }

    private void body(Canvas c, Page p, int x) {
        // An empty comment layout is skipped, so thoughtsY is ignored when comments are off.
        draw(c, p.text, x, p.bodyY); if (p.thoughts.getText().length() > 0) draw(c, p.thoughts, x, p.thoughtsY);
    }

    private static void draw(Canvas c, StaticLayout l, float x, float y) {
        // save and restore keep the translation from affecting later drawing.
        c.save(); c.translate(x, y); l.draw(c); c.restore();
    }

    private void fill(Canvas c, RectF r, int color, int radius) {
        paint.setColor(color); paint.setStyle(Paint.Style.FILL); c.drawRoundRect(r, radius, radius, paint);
    }

    private void dash(Canvas c, int left, int y, int right, int color) {
        paint.setColor(color); paint.setStrokeWidth(2);
        // The dash effect is removed straight after, because the shared paint would otherwise dash
        // every later stroke.
        paint.setPathEffect(new DashPathEffect(new float[]{8, 10}, 0));
        c.drawLine(left, y, right, y, paint); paint.setPathEffect(null);
    }

    private void lettering(Canvas c, String s, float x, float y, float size, int color, Typeface f) {
        // Leaves typeface, size and colour set on the shared paint for the next caller.
        paint.setTypeface(f); paint.setTextSize(size); paint.setColor(color); c.drawText(s, x, y, paint);
    }

    private void brand(Canvas c, Page p, int color) {
        if (!p.options.brand) return; Typeface f = Typeface.create("sans-serif", Typeface.NORMAL);
        paint.setStyle(Paint.Style.FILL);
        if (p.options.style == 0) { lettering(c, "阅记", 98, p.height - 64, 27, color, f);
            // The letter-spaced mark is measured first so it can be right-aligned at 98 units from
            // the edge.
            paint.setTextSize(22); float tail = paint.measureText("Y U E J I");
            lettering(c, "Y U E J I", WIDTH - 98 - tail, p.height - 64, 22, color, f);
            paint.setColor((color & 0xFFFFFF) | 0x50000000); paint.setStrokeWidth(1.5f);
            // The faint rule runs from after the left mark to 24 units before the right mark.
            c.drawLine(178, p.height - 73, WIDTH - 122 - tail, p.height - 73, paint);
        } else if (p.options.style == 1) { float x = WIDTH - 86, y = p.height - 84;
            c.save(); c.rotate(-8, x, y); paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
            paint.setStrokeWidth(2.2f); c.drawCircle(x, y, 50, paint); paint.setStrokeWidth(1); c.drawCircle(x, y, 44, paint);
            paint.setStyle(Paint.Style.FILL); centered(c, "YUEJI", x, y - 13, 13, color, f);
            centered(c, "阅记", x, y + 19, 29, color, font(p.options)); c.restore();
        } else if (p.options.style == 2) { paint.setTypeface(f); paint.setTextSize(25);
            lettering(c, "阅记 · YUEJI", WIDTH - 98 - paint.measureText("阅记 · YUEJI"), p.height - 42,
                    25, color, f);
        } else { float top = p.height - 113; paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
            paint.setStrokeWidth(2); c.drawRoundRect(950, top, 1008, top + 80, 3, 3, paint);
            paint.setStrokeWidth(1); c.drawRect(955, top + 5, 1003, top + 75, paint);
            paint.setStyle(Paint.Style.FILL); centered(c, "阅", 979, top + 34, 27, color, font(p.options));
            centered(c, "记", 979, top + 65, 27, color, font(p.options)); }
    }

    private void centered(Canvas c, String s, float cx, float y, float size, int color, Typeface f) {
        // The typeface and size are set before measuring, because lettering() applies the same
        // values.
        paint.setTypeface(f); paint.setTextSize(size); lettering(c, s, cx - paint.measureText(s) / 2, y, size, color, f);
    }

    private void background(Canvas c, int variant, RectF dst) {
        if (variant == 2 && custom != null) { crop(c, custom, new Rect(0, 0, custom.getWidth(), custom.getHeight()), dst); return; }
        // The stock sheet is split into halves: variant 1 uses the lower half and the other
        // variants use the upper half.
        int y = backgrounds.getHeight() / 2;
        crop(c, backgrounds, new Rect(0, variant == 1 ? y : 0, backgrounds.getWidth(),
                variant == 1 ? backgrounds.getHeight() : y), dst);
    }

    private void crop(Canvas c, Bitmap b, Rect src, RectF dst) {
        float sa = src.width() / (float) src.height(), da = dst.width() / dst.height(); Rect r = new Rect(src);
        // Centre-crops the source to the target aspect ratio. Example: a 1000×800 source into a
        // 1020×450 box keeps height 441, starting 179 pixels down.
        if (sa > da) { int w = Math.round(src.height() * da); r.left += (src.width() - w) / 2; r.right = r.left + w; }
        else { int h = Math.round(src.width() / da); r.top += (src.height() - h) / 2; r.bottom = r.top + h; }
        // Opaque white resets the alpha left by earlier colour calls, which would otherwise fade
        // the bitmap.
        paint.setColor(0xFFFFFFFF); c.drawBitmap(b, r, dst, paint);
    }

    private Bitmap cover(String file) {
        if (file.isEmpty()) return null; File f = new File(covers, file);
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o); o.inSampleSize = 1;
        while (Math.max(o.outWidth / o.inSampleSize, o.outHeight / o.inSampleSize) > 900) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false; return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /**
     * Releases both owned bitmaps; calling render after this would draw recycled bitmaps.
     */
    @Override public void close() { backgrounds.recycle(); if (custom != null) custom.recycle(); }
}
