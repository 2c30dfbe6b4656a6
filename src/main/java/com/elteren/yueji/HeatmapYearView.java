/*
 * Draws one calendar year as a grid of rounded squares, one column per Monday-based week and one
 * row per weekday, with twelve tappable month labels above it. The constructor builds the labels
 * and an inner View whose onDraw hands off to drawDays. onMeasure derives the column pitch `step`
 * and square size `cell` from the width it is given, so it has to run before any drawing. onLayout
 * puts each label over the column holding its month's first day and places the grid under a 48dp
 * label band.
 */
package com.elteren.yueji;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.function.IntConsumer;

final class HeatmapYearView extends FrameLayout {
	private final LocalDate first;
	private final LocalDate last;
	private final LocalDate start;
	private final LocalDate today;
	private final Map<LocalDate, ActivityHeatmap.Day> days;
	private final TextView[] months = new TextView[12];
	private final View grid;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] colors;
	private final int ink;
	private final int border;
	private final int future;
	private final int weeks;
	private final float density;
	private final float scaledDensity;
	private float cell;
	private float step;

	HeatmapYearView(Context context, int year, LocalDate today,
			Map<LocalDate, ActivityHeatmap.Day> days, int[] colors, int ink, int border, int future,
			IntConsumer monthOpener) {
		super(context);
		first = LocalDate.of(year, 1, 1);
		last = LocalDate.of(year, 12, 31);
		// Backs up to the Monday on or before 1 January, since getValue is 1 for Monday through 7
		// for Sunday; a Wednesday new year starts two days earlier.
		start = first.minusDays(first.getDayOfWeek().getValue() - 1);
		this.today = today;
		this.days = days;
		this.colors = colors;
		this.ink = ink;
		this.border = border;
		this.future = future;
		// Counts columns from start's week through the week of 31 December; for 2025, start is 30
		// December 2024, 366 days before the last day, so 366 / 7 + 1 = 53 weeks.
		weeks = (int) ChronoUnit.DAYS.between(start, last) / 7 + 1;
		density = getResources().getDisplayMetrics().density;
		scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		for (int m = 0; m < 12; m++) {
			final int month = m;
			TextView label = new TextView(context);
			label.setText(MonthlyKeywords.MONTHS[month]);
			label.setTextSize(11);
			label.setTextColor(ink);
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			label.setContentDescription((month + 1) + " 月，点击查看月视图");
			label.setBackground(new RippleDrawable(
					ColorStateList.valueOf(ThemePalette.alpha(ink, 24)), null,
					new ColorDrawable(0xFFFFFFFF)));
			// The captured month is zero-based, so monthOpener receives 0 to 11.
			label.setOnClickListener(v -> monthOpener.accept(month));
			months[m] = label;
			addView(label, new LayoutParams(
					LayoutParams.WRAP_CONTENT, Math.round(48 * density)));
		}
		grid = new View(context) {
			@Override protected void onDraw(Canvas canvas) {
				drawDays(canvas);
			}
		};
		grid.setContentDescription(year + " 年记录热力图，横向按周排列，纵向为周一至周日；点击顶部月份查看每日明细");
		grid.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Takes a one-based month for withMonth and returns the column of that month's first day,
	 * which is why callers pass month + 1.
	 */
	private int monthColumn(int month) {
		return (int) ChronoUnit.DAYS.between(start, first.withMonth(month)) / 7;
	}

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		// The preferred width is 13dp per week plus a 28dp gutter for the weekday letters; step
		// then stretches or shrinks to fill the resolved width, and cell leaves a 3dp gap.
		int width = resolveSize(Math.round((weeks * 13 + 28) * density), widthSpec);
		step = (width - 28 * density) / weeks;
		cell = step - 3 * density;
		// The height is the 48dp label band, seven rows, and 3dp of spare room.
		int height = resolveSize(Math.round(48 * density + step * 7 + 3 * density), heightSpec);
		setMeasuredDimension(width, height);
		for (int month = 0; month < 12; month++) {
			int first = monthColumn(month + 1);
			// Each label spans from its month's first column to the next month's first column, and
			// December runs to the last column.
			int last = month == 11 ? weeks : monthColumn(month + 2);
			months[month].measure(
					MeasureSpec.makeMeasureSpec(Math.round((last - first) * step), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.round(48 * density), MeasureSpec.EXACTLY));
		}
		grid.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.round(step * 7 + 3 * density), MeasureSpec.EXACTLY));
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int month = 0; month < 12; month++) {
			int x = Math.round(28 * density + monthColumn(month + 1) * step);
			months[month].layout(x, 0, x + months[month].getMeasuredWidth(), months[month].getMeasuredHeight());
		}
		int topOffset = Math.round(48 * density);
		grid.layout(0, topOffset, grid.getMeasuredWidth(), topOffset + grid.getMeasuredHeight());
	}

	private void drawDays(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(10 * scaledDensity);
		paint.setColor(ink);
		String[] weekdays = {"一", "二", "三", "四", "五", "六", "日"};
		// Draws weekday letters in the left gutter; subtracting half of ascent plus descent
		// centres each glyph on its row.
		for (int row = 0; row < 7; row++) {
			canvas.drawText(weekdays[row], 0, row * step + cell / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
		}
		// Only dates inside the year are painted, so the padding days before 1 January in the
		// first column stay blank.
		for (LocalDate date = first; !date.isAfter(last); date = date.plusDays(1)) {
			int index = (int) ChronoUnit.DAYS.between(start, date);
			int column = index / 7;
			int row = index % 7;
			ActivityHeatmap.Day day = days.get(date);
			// A date with no entry counts as level 0, and colors must hold an entry for every
			// level that a day reports.
			int level = day == null ? 0 : day.level();
			boolean afterToday = date.isAfter(today);
			// Future dates are filled with the future color, past or current days with no activity
			// are drawn as outlines in the border color, and active days are filled from colors.
			paint.setStyle(afterToday || level != 0 ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(afterToday ? future : level == 0 ? border : colors[level]);
			paint.setStrokeWidth(density * .7f);
			// Outlines are inset by half the stroke width so the stroke stays inside the same
			// bounds as a filled square.
			float inset = !afterToday && level == 0 ? paint.getStrokeWidth() / 2f : 0f;
			float x = 28 * density + column * step;
			float y = row * step;
			canvas.drawRoundRect(x + inset, y + inset, x + cell - inset, y + cell - inset,
					density * 2, density * 2, paint);
		}
	}
}
