/*
 * Shows up to 24 keywords as a word cloud whose text size follows each word's weight relative to
 * the first word. onMeasure lays out the words at a preferred height that grows with the word
 * count. It then shifts the placed labels up to sit 8dp below the top and sets the measured height
 * to their vertical span. layoutWords walks each word outward from the centre until it finds a
 * free spot, and drops words that find none. onDraw paints only the labels left by the last
 * measure, reusing the same paint.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MonthlyWordCloud extends View {
    private final List<MonthlyKeywords.Word> words;
    private final int[] colors;
    private final List<Label> labels = new ArrayList<>();
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float scaledDensity;

    MonthlyWordCloud(Context context, List<MonthlyKeywords.Word> source, int[] colors) {
        super(context);
        // subList is a view of source, capped at 24 entries; the first entry's weight is the
        // reference for every other word's size.
        words = source.subList(0, Math.min(24, source.size()));
        this.colors = colors;
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height steps with the word count: up to 8 words gives 128dp, up to 16 gives
        // 160dp, and more gives 188dp.
        int preferredDp = words.size() <= 8 ? 128 : (words.size() <= 16 ? 160 : 188);
        int width = resolveSize(Math.round(300 * density), widthMeasureSpec);
        // Uses the larger of density and scaledDensity, so a raised font scale also enlarges the
        // area the spiral can use.
        int preferredHeight = Math.round(preferredDp * Math.max(density, scaledDensity));
        layoutWords(width, preferredHeight);
        // Starting top at MAX_VALUE lets the first label set it; with no labels the offset and
        // height both stay 0.
        float top = Float.MAX_VALUE;
        float bottom = 0f;
        for (Label label : labels) {
            top = Math.min(top, label.bounds.top);
            bottom = Math.max(bottom, label.bounds.bottom);
        }
        // Shift the placed words so the cloud starts just below the top padding.
        float offset = labels.isEmpty() ? 0f : 8 * density - top;
        for (Label label : labels) {
            label.baseline += offset;
            label.bounds.offset(0f, offset);
        }
        // Adds 8dp above and 8dp below the span; at density 1, labels spanning 40..140 shift by
        // -32 and give a height of 116.
        int height = labels.isEmpty() ? 0 : (int) Math.ceil(bottom - top + 16 * density);
        // resolveSize may return less than this height, and the labels are not laid out again to
        // fit it.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private void layoutWords(int width, int height) {
        labels.clear();
        if (words.isEmpty()) return;
        float margin = 8 * density;
        float gap = 4 * density;
        for (int i = 0; i < words.size(); i++) {
            MonthlyKeywords.Word word = words.get(i);
            // floorMod keeps the hash in 0..12, so the jitter is a fixed per-text offset between
            // -2 and +2 dp.
            float jitter = (Math.floorMod(word.text.hashCode(), 13) - 6) / 3f;
            // The first word is always 30dp; the others get 10 + 18 × weight ratio + jitter,
            // clamped to 10..29. For example, half the first weight with jitter 1 gives 20dp.
            float dp = i == 0 ? 30 : Math.max(10, Math.min(29, 10
                    + 18f * word.weight / words.get(0).weight + jitter));
            float size = dp * scaledDensity;
            paint.setTextSize(size);
            // Ellipsizes to the width left after margin and gap on both sides, so the padded
            // bounds can fit horizontally; the floor of 1 keeps the limit positive on tiny widths.
            CharSequence text = TextUtils.ellipsize(word.text, paint,
                    Math.max(1, width - 2 * (margin + gap)), TextUtils.TruncateAt.END);
            String value = text.toString();
            float textWidth = paint.measureText(value);
            float textHeight = paint.descent() - paint.ascent();
            // Walk outward along an elliptical spiral until a free, in-bounds spot is found.
            for (int step = 0; step < 320; step++) {
                double angle = step * 0.55d;
                // The radius is 4dp × √step, so step 0 is the exact centre and step 100 is 40dp
                // out; x is stretched by 1.6 to spread along the wider axis.
                float radius = 2 * density * (float) Math.sqrt(step) * 2;
                float left = width / 2f + (float) Math.cos(angle) * radius * 1.6f - textWidth / 2f;
                float top = height / 2f + (float) Math.sin(angle) * radius - textHeight / 2f;
                // The bounds are padded by gap on every side; RectF.intersects ignores touching
                // edges, so placed texts stay at least 2 × gap apart.
                RectF bounds = new RectF(left - gap, top - gap, left + textWidth + gap,
                        top + textHeight + gap);
                if (bounds.left < margin || bounds.right > width - margin
                        || bounds.top < margin || bounds.bottom > height - margin) continue;
                boolean crowded = false;
                for (Label label : labels) {
                    if (RectF.intersects(label.bounds, bounds)) {
                        crowded = true;
                        break;
                    }
                }
                if (crowded) continue;
                Label label = new Label();
                label.text = value;
                label.size = size;
                label.x = left;
                // ascent is negative, so subtracting it puts the glyph tops at top.
                label.baseline = top - paint.ascent();
                // Colours cycle by word index, so colors must not be empty.
                label.color = colors[i % colors.length];
                label.bounds = bounds;
                labels.add(label);
                // Stops at the first fitting spot; a word with no fit after 320 steps gets no
                // label and is never drawn.
                break;
            }
        }
        // The description lists only the placed words, in their possibly ellipsized form.
        List<String> visible = new ArrayList<>();
        for (Label label : labels) visible.add(label.text);
        setContentDescription("月度词云，" + TextUtils.join("、", visible));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Label label : labels) {
            // The paint is shared with the layout code, so its size and colour are set again for
            // every label.
            paint.setTextSize(label.size);
            paint.setColor(label.color);
            canvas.drawText(label.text, label.x, label.baseline, paint);
        }
    }

    private static final class Label {
        String text; float size; float x; float baseline; int color; RectF bounds;
    }
}
