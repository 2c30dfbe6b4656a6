/*
 * Renders a shareable list image: a header with a title, the filter text and an entry count, then
 * one fixed-height row per entry, then a signature footer. Positions are worked out in a logical
 * space 840 units wide, and the canvas is then scaled so the bitmap fits the requested width, a
 * height cap and a pixel budget. Rows take one of two forms: people rows show a crown or rank
 * number and up to four small covers on the right, and work rows show one large cover on the left.
 * Cover files in the photo directory are decoded as downsampled thumbnails each time they are
 * needed and recycled right after use. The same thumbnails feed the dominant-colour calculation
 * behind each row's marker. One Paint is shared by the drawing helpers, so each helper sets the
 * style and colour it needs before it draws.
 */
package com.elteren.yueji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ListShareCard {
    /**
     * All coordinates in render are in these logical units; canvas.scale maps them to output
     * pixels.
     */
    private static final int WIDTH = 840, MARGIN = 56, ROW_HEIGHT = 184;
    private static final int COVER_WIDTH = 114, COVER_HEIGHT = 152, TEXT_LEFT = 226;
    /**
     * Indexed directly by rank in crown and crownColor, so only ranks 0, 1 and 2 may reach them.
     */
    private static final int[] CROWNS = {0xFFF5CE6B, 0xFFCEDDEB, 0xFFF1B9C4};
    private static final int[] CROWN_TEXT = {0xFF896012, 0xFF506B83, 0xFF9A4561};

    private final Data data;
    private final File directory;
    private final ThemePalette theme;

    ListShareCard(Data d, File photos, ThemePalette p) { data = d; directory = photos; theme = p; }

    /**
     * maxSide caps the output width in pixels. Throws IllegalArgumentException when the list is so
     * long that the scaled width would fall below 240 pixels.
     */
    Bitmap render(int maxSide) {
        StaticLayout title = layout(data.title, 52, 548, 2, theme.text, true);
        StaticLayout criteria = layout(data.filter.isEmpty()
                ? (data.people ? "我的人物榜单" : "我的作品清单") : data.filter,
                26, WIDTH - MARGIN * 2, 2, theme.muted, false);
        // Example: if the title is 60 units tall, criteriaY = 110; with a 30-unit criteria block,
        // rowsY = max(180, 178) = 180, and 10 entries give a logicalHeight of 180 + 1840 + 108 =
        // 2128.
        int criteriaY = 38 + title.getHeight() + 12;
        int rowsY = Math.max(180, criteriaY + criteria.getHeight() + 38);
        int logicalHeight = rowsY + data.entries.size() * ROW_HEIGHT + 108;
        // Scale is bounded by the requested width, a maximum height and a total pixel budget.
        float widthLimit = maxSide / (float) WIDTH;
        // The factor 4 in pixelBudget is bytes per ARGB_8888 pixel, so the budget is about 28 MB.
        // For the 2128-unit example with maxSide 1080, the limits are 1.286, 7.52 and 1.98, so the
        // scale is 1.286 and the output is 1080 × 2736.
        float heightLimit = 16_000f / logicalHeight;
        float pixelBudget = (float) Math.sqrt(28_000_000d / ((double) logicalHeight * WIDTH * 4));
        float scale = Math.min(Math.min(widthLimit, heightLimit), pixelBudget);
        int outputWidth = Math.max(1, Math.round(WIDTH * scale));
        int outputHeight = Math.max(1, Math.round(logicalHeight * scale));
        // The scale falls below 240/840 ≈ 0.286 when the list is very long; the 16,000 height cap
        // alone gets there at a logical height of 56,000, about 300 rows.
        if (outputWidth < 240) throw new IllegalArgumentException("清单过长，请先筛选或减少分享内容");
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        // If drawing fails with a runtime error or runs out of memory, the bitmap is recycled
        // before the error is rethrown, so the large allocation is not held.
        try {
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // paperTop is the background colour; it is also passed to cover and mixed into the
        // separator colours.
        int paperTop = ThemePalette.mix(theme.surface, theme.background, 0.72f);
        canvas.drawColor(paperTop);

        drawText(canvas, title, MARGIN, 38);
        drawText(canvas, criteria, MARGIN, criteriaY);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(theme.muted);
        p.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        String count = String.format(Locale.ROOT, "%02d", data.entries.size());
        String unit = data.people ? "位" : "项";
        p.setTextSize(82);
        // The count is first measured at size 82. If it is wider than 130 units, the size shrinks
        // in proportion: a count measuring 180 gets size 82 × 130 / 180 ≈ 59.2. It is then
        // right-aligned at x = 742.
        p.setTextSize(Math.min(82, 130f / Math.max(1f, p.measureText(count)) * 82));
        canvas.drawText(count, 742 - p.measureText(count), 96, p);
        text(canvas, unit, 26, WIDTH - 84, 69, 32, 1, theme.muted, false);

        for (int i = 0; i < data.entries.size(); i++) {
            Entry entry = data.entries.get(i);
            // A negative rank means the entry is unranked, so it gets no rank column and no number
            // prefix.
            int rankWidth = entry.rank < 0 ? 0 : 64;
            // Ranked work rows get a prefix such as "03  Title" (rank + 1, two digits). People
            // rows show their rank as a crown or a number instead.
            String entryTitle = data.people || entry.rank < 0
                    ? entry.title
                    : String.format(Locale.ROOT, "%02d  %s", entry.rank + 1, entry.title);
            int coverCount = Math.min(4, entry.covers.size());
            // Covers are 64 wide and spaced 72 apart. Example with 3 covers: coversWidth = 208 and
            // coversLeft = 536. A ranked people row then has textX = 120 and a text width of 536 −
            // 120 − 28 = 388.
            int coversWidth = coverCount == 0 ? 0 : coverCount * 72 - 8;
            int coversLeft = 744 - coversWidth;
            int textX = data.people ? MARGIN + rankWidth : TEXT_LEFT;
            int textWidth = data.people ? coversLeft - textX - (coverCount == 0 ? 0 : 28) : 514;
            StaticLayout entryName = layout(entryTitle, 36, textWidth, 2, theme.text, true);
            StaticLayout entrySub = layout(entry.subtitle, 26, textWidth, 2, theme.muted, false);
            int lastSeparator = entry.subtitle.lastIndexOf(" · ");
            // A wrapped people subtitle is re-broken at its last " · ", so each part gets its own
            // line. lastSeparator > 0 keeps the first part non-empty, and + 3 skips the separator.
            if (data.people && entrySub.getLineCount() > 1 && lastSeparator > 0) {
                entrySub = layout(entry.subtitle.substring(0, lastSeparator) + "\n"
                                + entry.subtitle.substring(lastSeparator + 3),
                        26, textWidth, 2, theme.muted, false);
            }
            int blockHeight = entryName.getHeight() + 8 + entrySub.getHeight();
            // Centres the name-plus-subtitle block vertically within the 184-unit row.
            float rowTop = rowsY + (ROW_HEIGHT - blockHeight) / 2f;

            if (data.people) {
                if (entry.rank >= 0) {
                    if (entry.rank < 3) {
                        // Only the top three ranks get a crown; later ranks are drawn as a plain
                        // number.
                        crown(canvas, entry.rank, MARGIN, rowsY + 38, p);
                    } else {
                        text(canvas, String.valueOf(entry.rank + 1), 28,
                                MARGIN, rowsY + 38, 48, 1, theme.muted, true);
                    }
                }
                for (int j = 0; j < coverCount; j++) {
                    float left = coversLeft + j * 72;
                    RectF box = new RectF(left, rowsY + 46, left + 64, rowsY + 138);
                    cover(canvas, entry.covers.get(j), box, p, paperTop);
                }
            } else {
                RectF cover = new RectF(MARGIN, rowsY + 16, MARGIN + COVER_WIDTH, rowsY + 16 + COVER_HEIGHT);
                // Work rows always draw a cover box; with no cover name, cover draws the
                // placeholder.
                cover(canvas, entry.covers.isEmpty() ? "" : entry.covers.get(0), cover, p, paperTop);
            }

            drawText(canvas, entryName, textX, rowTop);
            drawText(canvas, entrySub, textX, rowTop + entryName.getHeight() + 8);
            p.setStyle(Paint.Style.FILL);
            p.setColor(markerColor(entry));
            // Draws the 12-unit marker bar at the right edge, tinted from the entry's covers.
            canvas.drawRoundRect(new RectF(WIDTH - MARGIN - 12, rowsY + 44, WIDTH - MARGIN, rowsY + 140), 6, 6, p);
            // No separator is drawn after the last row.
            if (i < data.entries.size() - 1) {
                p.setColor(ThemePalette.mix(theme.text, paperTop, 0.10f));
                p.setStrokeWidth(1.3f);
                canvas.drawLine(textX, rowsY + ROW_HEIGHT, WIDTH - MARGIN, rowsY + ROW_HEIGHT, p);
            }
            // rowsY advances by one row, so the row-relative offsets above always measure from the
            // current row's top.
            rowsY += ROW_HEIGHT;
        }

        // The footer sits in the 108-unit tail reserved in logicalHeight.
        int signatureY = rowsY + 66;
        text(canvas, "阅记", 24, MARGIN, signatureY - 24, 80, 1, theme.muted, false);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(22);
        p.setColor(theme.muted);
        String signature = "Y U E J I";
        float signatureX = WIDTH - MARGIN - p.measureText(signature);
        canvas.drawText(signature, signatureX, signatureY, p);
        p.setColor(ThemePalette.mix(theme.text, paperTop, 0.12f));
        p.setStrokeWidth(1.3f);
        // Draws the rule between the "阅记" label and the Latin signature, ending 38 units before
        // the signature.
        canvas.drawLine(MARGIN + 94, signatureY - 9, signatureX - 38, signatureY - 9, p);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError error) {
            bitmap.recycle();
            throw error;
        }
    }

    /**
     * Uses the dominant cover colour, or theme.primary when coverColor finds no usable pixels.
     * Saturation is scaled by 0.70 and clamped to 0.24–0.56, and value is scaled by 0.96 and
     * clamped to 0.70–0.88; for example, a saturation of 0.9 becomes 0.63 and is clamped to 0.56.
     */
    int markerColor(Entry entry) {
        int source = coverColor(entry);
        if (source == 0) source = theme.primary;
        float[] hsv = new float[3];
        Color.colorToHSV(source, hsv);
        hsv[1] = Math.max(0.24f, Math.min(0.56f, hsv[1] * 0.70f));
        hsv[2] = Math.max(0.70f, Math.min(0.88f, hsv[2] * 0.96f));
        return Color.HSVToColor(hsv);
    }

    /**
     * rank must be 0–2, or the CROWNS lookup throws.
     */
    static int crownColor(int rank, ThemePalette palette) {
        int pure = CROWNS[rank];
        return ThemePalette.mix(pure, palette.surface, 0.42f);
    }

    /**
     * The top three ranks reuse the crown tint. Other entries get a near-white tint: the
     * saturation is capped at 0.045 and the value is set to 0.995 before mixing with the paper
     * colour.
     */
    int rowColor(Entry entry) {
        int paper = 0xFFFAF9F6;
        if (entry.rank >= 0 && entry.rank < 3) return crownColor(entry.rank, theme);
        int source = coverColor(entry);
        if (source == 0) return ThemePalette.mix(theme.primary, paper, 0.035f);
        float[] hsv = new float[3];
        Color.colorToHSV(source, hsv);
        hsv[1] = Math.min(0.045f, hsv[1] * 0.08f);
        hsv[2] = 0.995f;
        return ThemePalette.mix(Color.HSVToColor(hsv), paper, 0.65f);
    }

    /**
     * Builds a 12-bin hue histogram (30° per bin) from up to four covers. Pixels that are mostly
     * transparent (alpha < 128), dark (value < 0.12) or grey (saturation < 0.08) are skipped. It
     * returns the weighted mean RGB of the heaviest bin, or 0 when no pixel counts. Color.rgb sets
     * full alpha, so a found colour is never 0.
     */
    private int coverColor(Entry entry) {
        double[] weights = new double[12];
        double[] red = new double[12], green = new double[12], blue = new double[12];
        float[] hsv = new float[3];
        for (int k = 0; k < Math.min(4, entry.covers.size()); k++) {
            String name = entry.covers.get(k);
            if (name.isEmpty()) continue;
            Bitmap b = thumbnail(name);
            if (b == null) continue;
            try {
                // Samples about 48 points along the long side. For a 256×192 thumbnail, step = 5
                // and total = 52 × 39 = 2028, which is exactly the number of sampled points.
                // Dividing by total lets each cover contribute on the same scale whatever its
                // size.
                int step = Math.max(1, Math.max(b.getWidth(), b.getHeight()) / 48);
                double total = Math.ceil(b.getWidth() / (double) step) * Math.ceil(b.getHeight() / (double) step);
                for (int y = 0; y < b.getHeight(); y += step) {
                    for (int x = 0; x < b.getWidth(); x += step) {
                        int c = b.getPixel(x, y);
                        if (Color.alpha(c) < 128) continue;
                        Color.colorToHSV(c, hsv);
                        if (hsv[2] < 0.12f || hsv[1] < 0.08f) continue;
                        // The min(11) clamp keeps the hue index inside the 12 bins.
                        int hue = Math.min(11, (int) (hsv[0] / 30f));
                        double weight = hsv[1] * hsv[2] / total;
                        weights[hue] += weight;
                        red[hue] += Color.red(c) * weight;
                        green[hue] += Color.green(c) * weight;
                        blue[hue] += Color.blue(c) * weight;
                    }
                }
            } finally {
                b.recycle();
            }
        }
        int best = 0;
        // On a tie, the lower hue bin wins.
        for (int i = 1; i < weights.length; i++) if (weights[i] > weights[best]) best = i;
        if (weights[best] == 0) return 0;
        return Color.rgb((int) (red[best] / weights[best]),
                (int) (green[best] / weights[best]),
                (int) (blue[best] / weights[best]));
    }

    /**
     * Draws a tinted rounded box. If the thumbnail is present it is centre-cropped into the box;
     * otherwise a stroked book outline is drawn.
     */
    private void cover(Canvas canvas, String name, RectF box, Paint p, int paper) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(ThemePalette.mix(theme.primary, paper, 0.07f));
        canvas.drawRoundRect(box, 10, 10, p);
        Bitmap b = name.isEmpty() ? null : thumbnail(name);
        if (b == null) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f);
            p.setColor(ThemePalette.mix(theme.primary, paper, 0.30f));
            RectF icon = new RectF(box.centerX() - 14, box.centerY() - 19,
                    box.centerX() + 14, box.centerY() + 19);
            canvas.drawRoundRect(icon, 3, 3, p);
            canvas.drawLine(icon.left + 6, icon.top, icon.left + 6, icon.bottom, p);
            // Resets the paint to FILL because the Paint is shared with the rest of render.
            p.setStyle(Paint.Style.FILL);
            return;
        }
        try {
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(box, 10, 10, Path.Direction.CW);
            canvas.clipPath(clip);
            // Taking the larger ratio fills the box and lets the clip trim the overflow. Example:
            // a 64×92 box and a 256×192 bitmap give ratios 0.25 and 0.479; with 0.479 the image is
            // drawn at 122.7×92.
            float ratio = Math.max(box.width() / b.getWidth(), box.height() / b.getHeight());
            float w = b.getWidth() * ratio, h = b.getHeight() * ratio;
            RectF destination = new RectF(box.centerX() - w / 2, box.centerY() - h / 2,
                    box.centerX() + w / 2, box.centerY() + h / 2);
            canvas.drawBitmap(b, null, destination, p);
            canvas.restore();
        } finally {
            b.recycle();
        }
    }

    /**
     * Returns null when the path is not a regular file. The bounds are read first, then
     * inSampleSize doubles until the long side divided by it is at most 256: for 1200×900, 1200/4
     * = 300 is too big, so the sample size is 8. The caller owns the bitmap and must recycle it.
     */
    private Bitmap thumbnail(String name) {
        File file = new File(directory, name);
        if (!file.isFile()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 256) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static void text(Canvas canvas, String text, int size, float x, float y,
                             int width, int lines, int color, boolean bold) {
        drawText(canvas, layout(text, size, width, lines, color, bold), x, y);
    }

    /**
     * The width is floored at 1 so zero or negative widths still build a layout. Text past the
     * maximum line count is ellipsized at the end, and padding is off so heights are tight.
     */
    private static StaticLayout layout(String text, int size, int width, int lines, int color, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return StaticLayout.Builder.obtain(text, 0, text.length(), p, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    /**
     * Draws the layout with its top-left corner at (x, y).
     */
    private static void drawText(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The crown path is 32×22 units, scaled by 1.5, with rank + 1 drawn inside. It changes the
     * shared paint's colour, style, size and typeface, so callers set these again before later
     * drawing.
     */
    private static void crown(Canvas c, int rank, float x, float y, Paint p) {
        c.save();
        c.translate(x, y);
        c.scale(1.5f, 1.5f);
        p.setColor(CROWNS[rank]);
        p.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(2, 4);
        path.lineTo(9, 10);
        path.lineTo(16, 1);
        path.lineTo(23, 10);
        path.lineTo(30, 4);
        path.lineTo(26, 22);
        path.lineTo(6, 22);
        path.close();
        c.drawPath(path, p);
        p.setColor(CROWN_TEXT[rank]);
        p.setTextSize(14);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        c.drawText(String.valueOf(rank + 1), 12, 20, p);
        c.restore();
    }

    /**
     * The caller fills this before calling render. An empty filter falls back to a default label,
     * and people selects the row form.
     */
    static final class Data {
        String title = "";
        String filter = "";
        boolean people;
        final List<Entry> entries = new ArrayList<>();
    }

    /**
     * covers is copied into the entry's own list. rank is zero-based, and a negative rank means
     * unranked.
     */
    static final class Entry {
        final String title, subtitle;
        final List<String> covers;
        final int rank;
        Entry(String title, String subtitle, List<String> covers, int rank) {
            this.title = title; this.subtitle = subtitle;
            this.covers = new ArrayList<>(covers); this.rank = rank;
        }
    }
}
