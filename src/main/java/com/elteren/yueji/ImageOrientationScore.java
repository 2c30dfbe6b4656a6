/*
 * Scores OCR text lines recognized from an image for how readable they look, then picks one of
 * four candidate results. evaluate drops lines whose boxes fall off the image, counts letters,
 * digits and other symbols, and combines line shape, neighbouring-line layout, character purity
 * and recognizer confidence into a score out of 100, plus the detail figures kept in a Quality.
 * choose compares four Quality values and returns index 0 unless another index wins by clear
 * margins.
 */
package com.elteren.yueji;

import java.util.ArrayList;
import java.util.List;

final class ImageOrientationScore {
    private ImageOrientationScore() {}

    /**
     * Folds the angle to its distance from zero in either direction, so -350 and 350 both become
     * 10 and pass, while 200 becomes 160 and fails; the tolerance is 20 degrees.
     */
    static boolean isUpright(float degrees) {
        double angle = Math.abs(degrees % 360f);
        if (angle > 180d) angle = 360d - angle;
        return angle <= 20d;
    }

    static Quality evaluate(List<Line> lines, int width, int height) {
        List<Line> usable = new ArrayList<>();
        List<Line> glyphLines = new ArrayList<>();
        double conf = 0;
        int letters = 0, symbols = 0, digits = 0, perfect = 0;
        int vertical = 0, letterLines = 0, confWeight = 0;
        for (Line line : lines) {
            int ls = 0, ld = 0, lt = 0;
            // Counts per line: ls for Han or ASCII letters, ld for ASCII digits, lt for every
            // non-whitespace code point; stepping by code point keeps characters outside the BMP
            // as one symbol.
            for (int i = 0; i < line.text.length(); ) {
                int c = line.text.codePointAt(i); i += Character.charCount(c);
                if (Character.isWhitespace(c)) continue;
                lt++;
                if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN
                        || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) ls++;
                else if (c >= '0' && c <= '9') ld++;
            }
            float w = line.right - line.left, h = line.bottom - line.top;
            // Lines with a degenerate box, or reaching more than 5% beyond any image edge, are
            // dropped before any totals change.
            if (w < 2f || h < 3f || line.left < -width * .05f || line.top < -height * .05f
                    || line.right > width * 1.05f || line.bottom > height * 1.05f) continue;
            // Per-line caps of 32 letters, 40 symbols and 12 digits stop one long line from
            // dominating the totals.
            int llen = Math.min(32, ls);
            letters += llen; symbols += Math.min(40, lt); digits += Math.min(12, ld);
            letterLines += llen;
            boolean uprightGlyphs = line.uprightGlyphRatio >= .75f
                    || (Float.isNaN(line.uprightGlyphRatio) && isUpright(line.angle));
            // A tall narrow line with at least three letters counts toward vertical text only when
            // its glyphs look upright; the line angle stands in when the glyph ratio is NaN.
            if (ls >= 3 && h > w * 1.7f && uprightGlyphs) vertical += llen;
            if (ls == 1 && ld == 0 && isUpright(line.angle)) glyphLines.add(line);
            float avg = w / Math.max(1, ld + ls);
            float slender = avg / h;
            if (ls >= 2 && isUpright(line.angle) && w >= h * 1.2f
                    && slender >= .15f && slender <= 2.5f) {
                usable.add(line);
                perfect += llen;
            }
            // Confidence is averaged, weighted by capped letter count, over values in (0, 1] only;
            // any other value leaves both sums unchanged.
            if (line.confidence > 0 && line.confidence <= 1 && !Float.isNaN(line.confidence)) {
                conf += llen * line.confidence; confWeight += llen;
            }
        }
        int stacked = 0;
        // Each single-glyph line counts at most once, when another in its block sits roughly
        // centred below it at 0.7 to 2.5 glyph sizes down, which is how a column of separately
        // recognized characters shows up.
        for (Line a : glyphLines) for (Line b : glyphLines) {
            if (a == b || a.block != b.block) continue;
            float size = Math.max(a.bottom - a.top, b.bottom - b.top);
            float span = Math.max(a.right - a.left, b.right - b.left);
            float center = Math.abs((a.left + a.right - b.left - b.right) / 2f);
            float gap = b.top - a.top;
            if (center < span * .6f && gap >= size * .7f && gap <= size * 2.5f) {
                stacked++; break;
            }
        }
        // Fewer than four stacked glyphs adds nothing to the vertical count.
        if (stacked >= 4) vertical += stacked;
        int colinear = 0;
        // A usable line counts once if any other usable line in its block lies 0.5 to 8 line
        // heights away vertically and is either left-aligned within two heights or overlaps more
        // than 40% of the narrower width.
        for (int i = 0; i < usable.size(); i++) {
            Line a = usable.get(i);
            for (int j = 0; j < usable.size(); j++) {
                if (i == j) continue;
                Line b = usable.get(j);
                float size = Math.max(a.bottom - a.top, b.bottom - b.top);
                float gap = Math.abs((a.top + a.bottom - b.top - b.bottom) / 2f);
                float overlap = Math.min(a.right, b.right) - Math.max(a.left, b.left);
                if (a.block == b.block && gap >= size * .5f && gap <= size * 8f
                        && (Math.abs(a.left - b.left) <= size * 2f
                        || overlap > Math.min(a.right - a.left, b.right - b.left) * .4f)) {
                    colinear++; break;
                }
            }
        }
        // Digits count only up to 40% of letters; e.g. 20 letters, 10 digits and 40 symbols give
        // (20 + 8) / 40 = 0.7.
        double purity = Math.min(1, (letters + Math.min(digits, letters * .4)) / Math.max(1, symbols));
        double vertRatio = (double) perfect / Math.max(1, letterLines);
        boolean hasConf = confWeight > 0;
        double confidence = hasConf ? conf / confWeight : .5;
        // Weights sum to 100: letters earn the full 30 at 120 letters, since log1p(120) equals
        // log(121); six usable lines earn the full 15; missing confidence scores a neutral 0.5,
        // worth 5 points.
        double score = Math.min(30, 30 * Math.min(1, Math.log1p(letters) / Math.log(121)))
                + 15 * Math.min(1, usable.size() / 6.0)
                + 20 * vertRatio
                + 15 * colinear / Math.max(1.0, usable.size())
                + 10 * purity
                + 10 * confidence;
        // Argument order differs from field order: vertRatio is stored as upright and the vertical
        // letter share as vertical.
        return new Quality(score, letters, usable.size(), vertRatio,
                vertical / (double) Math.max(1, letterLines), purity, confidence, hasConf);
    }

    /**
     * Strict > keeps the earlier index on ties. E.g. best 80 against a second of 65 passes the
     * 12-point and 1.18x margins (80 >= 76.7), yet without confidence still returns 0 because 15 <
     * 18.
     */
    static int choose(Quality[] q) {
        if (q.length != 4) throw new IllegalArgumentException("需要四个方向");
        for (Quality quality : q) if (quality == null) return 0;
        if (q[0].letters >= 6 && q[0].vertical >= .45) return 0;
        int best = 0;
        for (int i = 1; i < 4; i++) if (q[i].score > q[best].score) best = i;
        if (best == 0 || !q[best].readable()) return 0;
        double second = 0;
        for (int i = 0; i < 4; i++) if (i != best) second = Math.max(second, q[i].score);
        if (q[best].score - second < 12 || q[best].score < second * 1.18) return 0;
        // A readable index 0 is given up only for a lead of at least 20 points and at least 1.35
        // times its letter count.
        if (q[0].readable() && (q[best].score - q[0].score < 20 || q[best].letters < q[0].letters * 1.35)) return 0;
        if (!q[best].hasConfidence && q[best].score - second < 18) return 0;
        return best;
    }

    /**
     * Box coordinates share units with the width and height passed to evaluate; block groups lines
     * for the neighbour checks.
     */
    static final class Line {
        final String text; final float left, top, right, bottom, angle, confidence;
        final float uprightGlyphRatio; final int block;

        Line(String text, float left, float top, float right, float bottom,
             float angle, float confidence, int block) {
            // The glyph ratio defaults to NaN, which makes evaluate fall back to the line angle.
            this(text, left, top, right, bottom, angle, confidence, block, Float.NaN);
        }

        Line(String text, float left, float top, float right, float bottom,
             float angle, float confidence, int block, float uprightGlyphRatio) {
            this.text = text; this.left = left; this.top = top; this.right = right;
            this.bottom = bottom; this.angle = angle; this.confidence = confidence;
            this.block = block; this.uprightGlyphRatio = uprightGlyphRatio;
        }
    }

    static final class Quality {
        final double score, upright, vertical, purity, confidence; final boolean hasConfidence;
        final int letters, lines;

        Quality(double score, int letters, int lines, double upright, double vertical,
                double purity, double confidence, boolean hasConfidence) {
            this.score = score; this.letters = letters; this.lines = lines;
            this.upright = upright; this.vertical = vertical; this.purity = purity;
            this.confidence = confidence; this.hasConfidence = hasConfidence;
        }

        /**
         * Confidence is only required when the result had some.
         */
        boolean readable() {
            return letters >= 12 && lines >= 2 && upright >= .75 && purity >= .65 && score >= 55
                    && (!hasConfidence || confidence >= .55);
        }
    }
}
