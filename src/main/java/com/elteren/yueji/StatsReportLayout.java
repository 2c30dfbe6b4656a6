/*
 * Assembles a vertical statistics report. The constructor writes a title and caption on a light
 * report palette. Each section() call restyles a section the caller built, puts a two-digit number
 * and a divider before it, and appends it. finish() then appends a footer and sets an
 * accessibility description. Sections must be added in display order, and finish() must come after
 * the last one, because the numbering and the description both read the running sections counter.
 * label(), metric() and yearHeatmap() build child views for callers to place inside sections; they
 * share the report palette and a contrast-checked accent.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;
import java.util.Map;

final class StatsReportLayout extends LinearLayout {
    /**
     * Report variant of the caller's palette, with a near-white background and fixed dark text;
     * callers read it to color the views they build for sections.
     */
    final ThemePalette palette;
    /**
     * Primary color darkened toward the text color until it reaches 4.5:1 against the report
     * background; only highlighted metric values use it.
     */
    private final int accent;
    /**
     * Number of sections added so far; it drives the two-digit numbers, the per-section tags and
     * the footer's description.
     */
    private int sections;

    StatsReportLayout(Context context, ThemePalette palette, String title, String subtitle) {
        super(context);
        this.palette = ThemePalette.report(palette);
        int accentColor = this.palette.primary;
        // Each pass keeps 90% of the current color and blends in 10% of the dark report text, so
        // the accent keeps its hue while it darkens step by step; a primary that already reaches
        // 4.5:1 is used unchanged.
        while (ThemePalette.contrastRatio(accentColor, this.palette.background) < 4.5) {
            accentColor = ThemePalette.mix(accentColor, this.palette.text, 0.9f);
        }
        accent = accentColor;
        setOrientation(VERTICAL);
        setPadding(dp(24), dp(28), dp(24), dp(22));
        setBackgroundColor(this.palette.background);
        addView(label(title, 25, this.palette.text, true));
        TextView caption = label(subtitle, 11, this.palette.muted, false);
        caption.setPadding(0, dp(8), 0, dp(14));
        addView(caption);
    }

    int sectionCount() {
        return sections;
    }

    /**
     * Expects a section whose first child that is not a plain View is its title, so at least one
     * such child must exist; the section's own background and padding are cleared so it lies flat
     * on the report.
     */
    void section(LinearLayout section) {
        section.setBackground(null);
        section.setPadding(0, 0, 0, 0);
        // Drops leading children whose class is exactly View (not a subclass), so the child found
        // next is the first real content view.
        while (section.getChildCount() > 0 && section.getChildAt(0).getClass() == View.class) {
            section.removeViewAt(0);
        }
        View title = section.getChildAt(0);
        section.removeViewAt(0);
        normalizeHeading(title, true);
        LinearLayout heading = new LinearLayout(getContext());
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setBaselineAligned(false);
        // Pre-increment makes the first section 01 and the tenth 10; Locale.ROOT keeps the digits
        // ASCII whatever the device locale.
        TextView number = label(String.format(Locale.ROOT, "%02d", ++sections), 20,
                ThemePalette.mix(palette.primary, palette.background, 0.4f), true);
        // Callers can find a section's number and body later by index through these tags, e.g.
        // report-number:3 and report-section:3.
        number.setTag("report-number:" + sections);
        // The number gets a fixed 36dp column, and the title takes all remaining width through
        // weight 1.
        heading.addView(number, new LayoutParams(dp(36), LayoutParams.WRAP_CONTENT));
        heading.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        section.addView(heading, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The divider goes into this layout, not into the section, and is added just before the
        // section, so it sits between consecutive sections.
        View rule = new View(getContext());
        rule.setBackgroundColor(ThemePalette.mix(palette.primary, palette.background, .17f));
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        // The first divider has no top margin because the caption above already carries 14dp of
        // bottom padding; later dividers get 20dp to part them from the previous section.
        lineParams.topMargin = sections == 1 ? 0 : dp(20);
        lineParams.bottomMargin = dp(16);
        addView(rule, lineParams);
        section.setTag("report-section:" + sections);
        addView(section, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Strips chrome and sizing from a heading subtree. Only the views reached by following first
     * children from the top (first stays true while index is 0) get 16sp bold text; every other
     * TextView becomes 11sp muted. Example: a row holding two TextViews gives a bold title and a
     * muted subtitle.
     */
    private void normalizeHeading(View view, boolean first) {
        view.setBackground(null);
        view.setPadding(0, 0, 0, 0);
        view.setMinimumHeight(0);
        view.setClickable(false);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setMinHeight(0);
            text.setTextSize(first ? 16 : 11);
            text.setTextColor(first ? palette.text : palette.muted);
            text.setTypeface(Typeface.DEFAULT, first ? Typeface.BOLD : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                normalizeHeading(child, first && index == 0);
                // Leaf views that are neither text nor containers are normalized first and then
                // hidden, so they take no space in the heading.
                if (!(child instanceof TextView) && !(child instanceof ViewGroup)) {
                    child.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Appends the footer at the end and builds the description from the current count, e.g. three
     * sections read 阅记统计报告，3 个模块.
     */
    void finish() {
        LinearLayout footer = new LinearLayout(getContext());
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.addView(label("阅记", 11, palette.muted, false));
        View rule = new View(getContext());
        rule.setBackgroundColor(ThemePalette.mix(palette.primary, palette.background, .17f));
        // Zero width with weight 1 lets the rule fill whatever space the two labels leave.
        LayoutParams lineParams = new LayoutParams(0, dp(1), 1);
        lineParams.leftMargin = dp(14);
        lineParams.rightMargin = dp(14);
        footer.addView(rule, lineParams);
        footer.addView(label("Y U E J I", 10, palette.muted, false));
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(28);
        addView(footer, footerParams);
        setContentDescription("阅记统计报告，" + sections + " 个模块");
    }

    TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        // Without font padding the text box hugs the glyphs, which keeps number columns and metric
        // rows tightly aligned.
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Builds a row with the name on the left and the value right-aligned; weights 1 and 1.8 give
     * the value about 64% of the width (1.8 / 2.8).
     */
    LinearLayout metric(String name, String value, boolean highlight) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.addView(label(name, 11, palette.muted, false), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView number = label(value, highlight ? 26 : 18, highlight ? accent : palette.text, true);
        number.setMaxLines(1);
        // The value stays on one line and shrinks in 1sp steps from its normal size (26sp
        // highlighted, 18sp otherwise) down to 12sp when it does not fit.
        number.setAutoSizeTextTypeUniformWithConfiguration(12, highlight ? 26 : 18, 1,
                TypedValue.COMPLEX_UNIT_SP);
        row.addView(number, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.8f));
        number.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(0, dp(7), 0, dp(7));
        return row;
    }

    /**
     * Draws a calendar for the year with one row per month and 31 day columns. Days missing from
     * byDay count as level 0, and levels is indexed by level, so it needs an entry for every level
     * byDay can hold. Days after currentDay use futureColor.
     */
    View yearHeatmap(int year, LocalDate currentDay, Map<LocalDate, ActivityHeatmap.Day> byDay,
                     int[] levels, int futureColor) {
        return new View(getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Takes whatever width the parent offers and a fixed 282dp height, which holds the
                // 25dp axis band plus twelve 21dp rows ending at 269dp.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(282));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                float left = dp(31);
                // Every month shares the same 31 columns, so day N lines up vertically; e.g. a
                // width of 341px at density 1 gives 10px cells, and day 15 starts at x = 31 + 14 ×
                // 10 = 171.
                float cell = (getWidth() - left) / 31f;
                float top = dp(25);
                float row = dp(21);
                paint.setTextSize(dp(9));
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(palette.muted);
                // Axis labels are drawn only at these days, each left-aligned to its column.
                int[] days = {1, 5, 10, 15, 20, 25, 31};
                for (int day : days) {
                    canvas.drawText(String.valueOf(day), (day - 1) * cell + left, dp(13), paint);
                }
                for (int month = 1; month <= 12; month++) {
                    float y = top + (month - 1) * row;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(palette.muted);
                    canvas.drawText(MonthlyKeywords.MONTHS[month - 1], 0, y + dp(11), paint);

                    // Clips to a rounded strip exactly as long as the month, so short months end
                    // early with rounded corners and no cell spills past the last real day.
                    int length = YearMonth.of(year, month).lengthOfMonth();
                    canvas.save();
                    Path clip = new Path();
                    clip.addRoundRect(new RectF(left, y, left + length * cell, y + dp(13)),
                            dp(2), dp(2), Path.Direction.CW);
                    canvas.clipPath(clip);
                    for (int day = 1; day <= length; day++) {
                        LocalDate date = LocalDate.of(year, month, day);
                        ActivityHeatmap.Day hit = byDay.get(date);
                        int level = hit == null ? 0 : hit.level();
                        float x = left + (day - 1) * cell;
                        // Future dates override any recorded level; level 0 is an 8% tint of
                        // primary so that empty days still show as cells.
                        paint.setColor(date.isAfter(currentDay) ? futureColor : level == 0
                                ? ThemePalette.mix(palette.primary, palette.background, .08f)
                                : levels[level]);
                        // Each cell reaches half a pixel into the next, so antialiased edges leave
                        // no gaps between neighbouring days.
                        canvas.drawRect(x, y, day * cell + left + 0.5f, y + dp(13), paint);
                    }
                    // Restoring drops this month's clip before the next row is drawn.
                    canvas.restore();
                }
                paint.setStyle(Paint.Style.FILL);
            }
        };
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. 24dp at density 2.75 becomes 66px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
