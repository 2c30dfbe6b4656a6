package com.elteren.yueji;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The footprint editor and the built-in timer behind MainActivity.editFootprint. The full form
 * records status, progress, rating, time, thoughts and duration, and by type a film's watch mode
 * and place or a programme's viewings; the shelf's compact form records status, progress and
 * rating at the present time. The first-commit helpers call back through MainActivity's *Action
 * members into the methods here.
 */
final class FootprintEditor {
    /** The time panel's modes: a footprint may keep a year, a month, a day or a day and time. */
    static final String[] MODES = {"year", "month", "day", "datetime"};
    private static final String[] MODE_LABELS = {"年", "月", "日", "时刻"};
    /** Countdown targets in minutes that a tap on the countdown steps through; 0 counts up. */
    private static final int[] TARGETS = {0, 15, 25, 45, 60, 90};
    private final MainActivity activity;
    /** Duration of the open editor's footprint when it opened; a close without saving restores it. */
    private long openedDuration;
    /** Shows the open editor's duration line again. */
    private Runnable durationShown;
    /** The running timer's tick and finish; null while no timer runs. */
    private Runnable tick, finish;
    private Dialog timerDialog;

    FootprintEditor(MainActivity activity) {
        this.activity = activity;
    }

    void open(Store.Work work, Store.Footprint footprint, boolean compact, Runnable saved) {
        AccountUi ui = activity.ui;
        Store.Category category = activity.store.category(work.categoryId);
        boolean game = category != null && category.icon.equals("game");
        boolean film = work.type.equals("电影");
        Store.Footprint draft = footprint != null ? footprint : new Store.Footprint();
        draft.workId = work.id;
        openedDuration = draft.durationMs;
        Store.Session current = work.current;
        String[] words = words(work, game);
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
        column.addView(activity.text((footprint == null ? "记录足迹 · " : "编辑足迹 · ") + work.title, 18, ui.text, true));
        TextView statusRow = activity.text(footprint != null ? footprint.summary : current == null ? "还没有足迹"
                : "当前：" + (statusIndex(current.status) < 0 ? current.status : words[statusIndex(current.status)])
                + (current.progress > 0 ? " · " + current.progress + current.unit : ""), 13, ui.muted, false);
        column.addView(statusRow);
        String[] watching = {""};
        MainActivity.StatusPicker picker = new MainActivity.StatusPicker(activity, words,
                statusIndex(draft.status) < 0 ? "进行中" : draft.status, draft.rating, watching);
        column.addView(picker.row, spaced(activity, -1));
        LinearLayout preview = activity.vertical();
        column.addView(preview);
        // A new footprint goes on from the open round's progress.
        boolean open = footprint == null && current != null && !current.status.equals("已完成") && !current.status.equals("弃看");
        MainActivity.ProgressControl progress = film || work.programMode ? null : new MainActivity.ProgressControl(activity, work,
                open ? current.unit : draft.unit, open ? current.progress : draft.progress, open ? current.season : draft.season);
        TextView overview = activity.text("", 13, ui.muted, false);
        int[] fallback = {-1};
        MainActivity.ProgramViewingControl programs = null;
        if (work.programMode) {
            // The compact form records the first item not yet watched through.
            List<ProgramSchedule.Item> items = ProgramSchedule.items(work.programItems);
            Map<String, Integer> states = activity.store.programStates(work);
            for (int index = 0; index < items.size() && fallback[0] < 0; index++)
                if (states.get(items.get(index).id) != ProgramSchedule.COMPLETE) fallback[0] = index;
            programs = new MainActivity.ProgramViewingControl(activity, items, ProgramSchedule.viewings(draft.programViews), overview);
            if (compact && fallback[0] >= 0) overview.setText("记下这一期：" + items.get(fallback[0]).footprintLabel());
            if (!compact) column.addView(programs.view);
            column.addView(overview);
        }

        String[] timeMode = {"datetime"};
        int[] historyIndex = {0};
        EditText timeInput = input(activity, "时间", footprint == null || draft.day.isEmpty()
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())
                : draft.day + (draft.day.length() == 10 && TimelineData.validTime(draft.time) ? " " + draft.time : ""), false);
        TextView[] timeLabel = {activity.text("", 13, ui.muted, false)};
        Runnable refresh = new FootprintEditorRefreshRunnable(activity, work, timeMode, historyIndex, timeInput, timeLabel);
        LinearLayout modes = new LinearLayout(activity);
        for (int index = 0; index < MODES.length; index++) {
            String mode = MODES[index];
            modes.addView(chip(activity, MODE_LABELS[index], () -> {
                timeMode[0] = mode;
                refresh.run();
            }), spaced(activity, 1));
        }
        Runnable timeShown = () -> {
            String[] when = when(timeInput.getText().toString());
            if (when != null) timeMode[0] = mode(when);
            for (int index = 0; index < MODES.length; index++)
                mark(ui, (TextView) modes.getChildAt(index), MODES[index].equals(timeMode[0]));
            timeLabel[0].setText(describe(timeInput.getText().toString()));
        };
        watch(timeInput, timeShown);
        timeShown.run();
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(chip(activity, "‹", () -> {
            historyIndex[0] = -1;
            refresh.run();
        }), spaced(activity, 0));
        line.addView(timeInput, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
        line.addView(chip(activity, "›", () -> {
            historyIndex[0] = 1;
            refresh.run();
        }), spaced(activity, 0));
        View[] datePanel = {null};
        line.addView(chip(activity, "选日期", () -> datePanel[0] = pickDate(column, line, datePanel[0], timeInput, timeLabel[0])), spaced(activity, 0));

        TextView[] watchedLabel = {null};
        picker.changed = new FootprintEditorStepRunnable(picker, preview, progress, work, watchedLabel, refresh);
        picker.changed.run();
        EditText note = input(activity, "感想", draft.thoughts, false);
        note.setSingleLine(false);
        note.setMinLines(3);
        note.setGravity(Gravity.TOP);
        TextView duration = activity.text("", 13, ui.muted, false);
        durationShown = () -> duration.setText(durationText(film, draft.durationMs, note.getText().toString()));
        watch(note, durationShown);
        durationShown.run();
        note.setOnFocusChangeListener((view, focused) -> {
            if (focused) activity.guides.hint("guide_scene_duration", note, activity.palette, note::isShown);
        });
        MainActivity.MovieWatchFields movie = film && !game ? new MainActivity.MovieWatchFields(activity, draft.watchMode, draft.watchPlace) : null;
        LinearLayout timing = new LinearLayout(activity);
        timing.setGravity(Gravity.CENTER_VERTICAL);
        timing.addView(duration, new LinearLayout.LayoutParams(0, -2, 1));
        TextView timer = chip(activity, "计时", () -> {});
        timing.addView(timer, spaced(activity, 0));
        if (!compact) {
            column.addView(modes);
            column.addView(line);
            column.addView(timeLabel[0]);
            if (movie != null) column.addView(movie.view, spaced(activity, 0));
            column.addView(note, spaced(activity, -1));
            column.addView(timing);
        }

        LinearLayout buttons = new LinearLayout(activity);
        TextView delete = ui.action("删除", false);
        if (footprint != null && footprint.id != 0 && !compact) buttons.addView(delete, spaced(activity, 1));
        TextView cancel = ui.action("取消", false);
        buttons.addView(cancel, spaced(activity, 1));
        TextView save = ui.action("保存", true);
        buttons.addView(save, spaced(activity, 1));
        column.addView(buttons, spaced(activity, -1));
        Dialog editor = activity.sheet(column);
        Runnable updatePrompt = saved != null ? saved : () -> {};
        Runnable close = new FootprintEditorCloseRunnable(activity, timeMode, preview, updatePrompt, compact, draft, editor, timeInput, watchedLabel[0]);
        cancel.setOnClickListener(view -> close.run());
        editor.setOnCancelListener(dialog -> close.run());
        save.setOnClickListener(new FootprintEditorSaveClickListener(activity, picker, draft, work, timeInput, note, fallback,
                watching, programs, statusRow, overview, movie, progress == null ? null : progress.bar, updatePrompt, editor, compact));
        timer.setOnClickListener(view -> {
            if (Membership.gate(activity, "footprint.timer")) startTimer(draft, editor, work);
        });
        delete.setOnClickListener(view -> activity.confirm("删除足迹", "删除这条足迹？", () -> activity.background(() -> {
            activity.store.deleteFootprint(draft);
            return activity.store.isGuest();
        }, guest -> {
            if (guest) return;
            editor.dismiss();
            updatePrompt.run();
        })));
        activity.guides.hint("guide_footprint", picker.row, activity.palette, editor::isShowing);
    }

    /**
     * The status step: the preview shows the progress control for any status but 想看 (films and
     * programmes have none), a finished status fills the progress up to the total, and a finished
     * or dropped status takes a rating.
     */
    static void step(MainActivity.StatusPicker picker, LinearLayout preview, MainActivity.ProgressControl progress,
                     Store.Work work, TextView[] watchedLabel, Runnable refreshTimePanel) {
        preview.removeAllViews();
        boolean shown = progress != null && !picker.status.equals("想看");
        picker.progress = shown ? progress : null;
        if (shown) {
            MainActivity activity = (MainActivity) preview.getContext();
            watchedLabel[0] = activity.text("进度 · " + picker.word[0], 14, activity.ui.muted, false);
            preview.addView(watchedLabel[0]);
            preview.addView(progress.view);
            if (picker.status.equals("已完成") && progress.value() < progress.total) progress.set(progress.total);
        }
        if (picker.rated()) {
            MainActivity activity = (MainActivity) preview.getContext();
            preview.addView(activity.text("评分", 14, activity.ui.muted, false));
            preview.addView(picker.rating, new LinearLayout.LayoutParams(activity.dp(120), activity.dp(46)));
        }
        refreshTimePanel.run();
    }

    void save(MainActivity.StatusPicker picker, Store.Footprint editing, Store.Work work, EditText timeInput,
              EditText noteInput, int[] programViewFallback, String[] watchingStatus,
              MainActivity.ProgramViewingControl programs, TextView statusRow, TextView programOverviewLabel,
              MainActivity.MovieWatchFields movie, SeekBar bar, Runnable updatePrompt, Dialog editor, boolean compact) {
        String[] when = when(timeInput.getText().toString());
        double rating = picker.rated() ? rating(picker.rating.getText().toString()) : 0;
        if (when == null || rating < 0) {
            statusRow.setText(when == null ? describe("") : "评分请填 0 到 10");
            statusRow.setTextColor(activity.ui.danger);
            return;
        }
        Store.Footprint footprint = editing == null ? new Store.Footprint() : editing;
        footprint.workId = work.id;
        footprint.status = picker.status;
        footprint.day = when[0];
        footprint.time = when[1];
        footprint.thoughts = noteInput.getText().toString().trim();
        footprint.progress = picker.progress == null ? 0 : bar.getProgress();
        footprint.unit = picker.progress == null ? "" : picker.progress.unit;
        footprint.season = picker.progress == null ? 0 : picker.progress.season();
        footprint.rating = rating;
        if (movie != null) {
            footprint.watchMode = movie.mode;
            footprint.watchPlace = movie.mode.isEmpty() ? "" : movie.place.getText().toString().trim();
        }
        if (programs != null) {
            List<ProgramSchedule.Viewing> viewings = programs.viewings();
            if (compact && viewings.isEmpty() && programViewFallback[0] >= 0 && !footprint.status.equals("想看")) {
                ProgramSchedule.Item item = ProgramSchedule.items(work.programItems).get(programViewFallback[0]);
                viewings.add(new ProgramSchedule.Viewing(item.id, item.footprintLabel(), ProgramSchedule.COMPLETE));
            }
            footprint.programViews = ProgramSchedule.viewingsJson(viewings);
        }
        activity.background(() -> {
            activity.store.saveFootprint(footprint);
            return activity.store.isGuest();
        }, guest -> {
            // A guest's save is refused with the guest notice and keeps the editor open.
            if (guest) return;
            editor.dismiss();
            activity.toast("足迹已保存 · " + watchingStatus[0]);
            updatePrompt.run();
        });
    }

    /** Writes the time in the panel's mode, moved by the step historyIndex holds. */
    void refresh(String[] timeMode, int[] historyIndex, EditText timeInput) {
        String shifted = shift(timeInput.getText().toString(), timeMode[0], historyIndex[0]);
        historyIndex[0] = 0;
        if (!shifted.contentEquals(timeInput.getText())) timeInput.setText(shifted);
    }

    /** Closing without a save drops the time the timer added. */
    void close(Store.Footprint editing, Dialog editor) {
        editing.durationMs = openedDuration;
        editor.dismiss();
    }

    /**
     * Opens the date panel below the time line, or closes the one open. The panel starts from the
     * time written; its button is the DateButtonClickListener.
     */
    private View pickDate(LinearLayout column, View line, View open, EditText timeInput, TextView timeLabel) {
        boolean shown = open != null && open.isShown();
        if (open != null) column.removeView(open);
        if (shown) return null;
        Calendar date = calendar(timeInput.getText().toString());
        String[] when = when(timeInput.getText().toString());
        boolean timed = when != null && !when[1].isEmpty();
        LinearLayout panel = activity.vertical();
        DatePicker picker = new DatePicker(activity);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        panel.addView(picker);
        LinearLayout clock = new LinearLayout(activity);
        EditText hour = input(activity, "时", timed ? when[1].substring(0, 2) : "", true);
        EditText minute = input(activity, "分", timed ? when[1].substring(3) : "", true);
        clock.addView(hour, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
        clock.addView(minute, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
        panel.addView(clock);
        TextView done = activity.ui.action("确定日期", true);
        done.setOnClickListener(new DateButtonClickListener(activity, picker, timeInput, date, hour, minute,
                new boolean[1], timeLabel, (ScrollView) column.getParent()));
        panel.addView(done, spaced(activity, 0));
        column.addView(panel, column.indexOfChild(line) + 1);
        return panel;
    }

    /**
     * The date panel's button: the picked day, with the hour and minute when either is written,
     * goes into the time; a time past 23:59 shows in the label instead.
     */
    void date(DatePicker picker, EditText timeInput, Calendar date, EditText hourInput, EditText minuteInput,
              boolean[] finished, TextView timeLabel, ScrollView parent, View button) {
        date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        String text = String.format(Locale.US, "%tF", date);
        String hour = hourInput.getText().toString().trim(), minute = minuteInput.getText().toString().trim();
        if (!hour.isEmpty() || !minute.isEmpty()) {
            String time = String.format(Locale.US, "%02d:%02d", number(hour), number(minute));
            if (!TimelineData.validTime(time)) {
                timeLabel.setText("时间为 00:00 到 23:59");
                timeLabel.setTextColor(activity.ui.danger);
                return;
            }
            date.set(Calendar.HOUR_OF_DAY, number(hour));
            date.set(Calendar.MINUTE, number(minute));
            text += " " + time;
        }
        finished[0] = true;
        timeLabel.setTextColor(activity.ui.muted);
        timeInput.setText(text);
        ((View) button.getParent()).setVisibility(View.GONE);
        parent.smoothScrollTo(0, 0);
    }

    /** Shows the timer over the editor and starts it; its time goes into footprint at the end. */
    private void startTimer(Store.Footprint footprint, Dialog editor, Store.Work work) {
        AccountUi ui = activity.ui;
        FootprintTimer timer = new FootprintTimer();
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(ThemePalette.alpha(ui.background, 0xF2));
        LinearLayout panel = activity.vertical();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(20));
        panel.setBackground(ui.outlined(ui.surface, 18));
        TextView title = activity.text("计时 · " + work.title, 16, ui.text, true);
        panel.addView(title);
        Runnable toggle = () -> {
            timer.toggle();
            if (tick != null) tick.run();
        };
        TimerHourglassView hourglass = new TimerHourglassView(activity, StartupScreen.dark(activity), toggle);
        panel.addView(hourglass, new LinearLayout.LayoutParams(activity.dp(120), activity.dp(128)));
        Chronometer clock = new Chronometer(activity);
        clock.setTextSize(34);
        clock.setTextColor(ui.text);
        panel.addView(clock);
        title.setGravity(Gravity.CENTER);
        TextView countdown = activity.text("", 14, ui.muted, false);
        countdown.setOnClickListener(view -> {
            int index = 0;
            while (TARGETS[index] * 60_000L != timer.targetMs) index++;
            // Only a target still ahead of the time measured.
            do index = (index + 1) % TARGETS.length;
            while (TARGETS[index] != 0 && TARGETS[index] * 60_000L <= timer.elapsed());
            timer.targetMs = TARGETS[index] * 60_000L;
            tick.run();
        });
        panel.addView(countdown);
        clock.setGravity(Gravity.CENTER);
        countdown.setGravity(Gravity.CENTER);
        panel.addView(activity.button("暂停 / 继续", toggle), spaced(activity, -1));
        panel.addView(activity.button("结束计时", () -> finish.run()), spaced(activity, -1));
        FrameLayout.LayoutParams centred = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        centred.setMargins(activity.dp(24), 0, activity.dp(24), 0);
        overlay.addView(panel, centred);
        timerDialog = new Dialog(activity);
        timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timerDialog.setContentView(overlay);
        timerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timerDialog.setOnCancelListener(dialog -> finish.run());
        timerDialog.setOnDismissListener(dialog -> hourglass.destroy());
        timerDialog.show();
        timerDialog.getWindow().setLayout(-1, -1);
        tick = new FootprintTimerTickRunnable(activity, clock, timer, overlay, countdown, panel, hourglass);
        finish = new FootprintTimerFinishRunnable(activity, timer, footprint, editor, work);
        timer.toggle();
        // The overlay attaches with the dialog's first layout; a tick before that wouldn't go on.
        overlay.post(tick);
        activity.guides.hint("guide_scene_timer", clock, activity.palette, timerDialog::isShowing);
    }

    /** One tick: the clock, the countdown and the hourglass follow the timer, then it ticks again. */
    void tick(Chronometer clock, FootprintTimer timer, FrameLayout overlay, TextView countdown, TimerHourglassView hourglass) {
        if (tick == null) return;
        activity.handler.removeCallbacks(tick);
        clock.setBase(SystemClock.elapsedRealtime() - timer.elapsed());
        hourglass.setRunning(timer.running());
        long left = timer.targetMs - timer.elapsed();
        countdown.setText(timer.targetMs == 0 ? "正计时 · 轻点设定倒计时"
                : "倒计时 " + timer.targetMs / 60_000 + " 分钟 · 还剩 " + (left + 59_999) / 60_000 + " 分钟");
        if (timer.ended()) activity.handler.post(finish);
        else if (overlay.isAttachedToWindow()) activity.handler.postDelayed(tick, 1000);
    }

    /** The timer's end: the time measured joins the footprint's duration, shown in the editor. */
    void finish(FootprintTimer timer, Store.Footprint footprint, Dialog editor) {
        if (finish == null) return;
        activity.handler.removeCallbacks(tick);
        tick = finish = null;
        long measured = timer.stop();
        // A film's default length is no measured time.
        footprint.durationMs = (footprint.origin.equals("movie_default") ? 0 : footprint.durationMs) + measured;
        timerDialog.dismiss();
        activity.toast("已计时 " + minutes(measured));
        if (editor.isShowing()) durationShown.run();
    }

    /** Store.STATUSES as the check-in card words them for the work's type. */
    static String[] words(Store.Work work, boolean game) {
        boolean book = work.type.equals("书籍") || work.type.equals("漫画");
        boolean listen = work.type.equals("广播剧");
        return new String[]{game ? "想玩" : book ? "想读" : listen ? "想听" : "想看",
                game ? "在玩" : book ? "在读" : listen ? "在听" : "在看",
                game ? "已通关" : book ? "读完" : listen ? "听完" : "看完",
                "暂停",
                game ? "弃玩" : listen || work.type.equals("电视剧") ? "弃剧" : "弃看"};
    }

    static int statusIndex(String status) {
        return Arrays.asList(Store.STATUSES).indexOf(status);
    }

    /** The progress units of a type, the unit already in use first: books count 章, 页 or %. */
    static String[] units(String type, String current) {
        List<String> units = new ArrayList<>(type.equals("书籍") ? Arrays.asList("章", "页", "%")
                : Arrays.asList(type.equals("漫画") ? "话" : "集"));
        if (!current.isEmpty()) {
            units.remove(current);
            units.add(0, current);
        }
        return units.toArray(new String[0]);
    }

    /**
     * The total a unit counts to: the round's own total in that unit, else 100 for %, the
     * chapter count for 章 and 话, the episode count for 集; 0 when there is none.
     */
    static int total(Store.Work work, String unit) {
        if (work.current != null && work.current.total > 0 && work.current.unit.equals(unit)) return work.current.total;
        return unit.equals("%") ? 100 : number(unit.equals("集") ? work.episodeCount
                : unit.equals("章") || unit.equals("话") ? work.chapterCount : "");
    }

    /** The first whole number in text, 0 when there is none. */
    static int number(String text) {
        Matcher digits = Pattern.compile("\\d{1,9}").matcher(text);
        return digits.find() ? Integer.parseInt(digits.group()) : 0;
    }

    /** A rating from 0 to 10, 0 when blank, -1 when it is no such number. */
    static double rating(String text) {
        if (text.trim().isEmpty()) return 0;
        try {
            double value = Double.parseDouble(text.trim());
            return value >= 0 && value <= 10 ? value : -1;
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    /**
     * Reads a footprint time as the panel takes it: a year, a month, a day, or a day and a 24-hour
     * time; the day may be written 2024-3-5, 2024.3.5, 2024/3/5 or 2024年3月5日. Gives {day, time}
     * as Store keeps them (time "" when none), or null when text is no such time.
     */
    static String[] when(String text) {
        String value = text.trim();
        if (value.matches("\\d{4}年?")) return new String[]{value.substring(0, 4), ""};
        Matcher month = Pattern.compile("(\\d{4})[-./年](\\d{1,2})月?").matcher(value);
        if (month.matches()) {
            int number = Integer.parseInt(month.group(2));
            return number < 1 || number > 12 ? null
                    : new String[]{String.format(Locale.US, "%s-%02d", month.group(1), number), ""};
        }
        Matcher full = Pattern.compile("(.+?)(?:\\s+(\\d{1,2}):(\\d{2}))?").matcher(value);
        String day = full.matches() ? ProgramSchedule.normalizeDay(full.group(1)) : null;
        if (day == null || day.isEmpty()) return null;
        if (full.group(2) == null) return new String[]{day, ""};
        String time = String.format(Locale.US, "%02d:%s", Integer.parseInt(full.group(2)), full.group(3));
        return TimelineData.validTime(time) ? new String[]{day, time} : null;
    }

    static String mode(String[] when) {
        return when[0].length() == 4 ? "year" : when[0].length() == 7 ? "month" : when[1].isEmpty() ? "day" : "datetime";
    }

    /** The time text reads as, the parts it leaves out taken from now. */
    static Calendar calendar(String text) {
        Calendar date = Calendar.getInstance();
        String[] when = when(text);
        if (when == null) return date;
        String[] parts = when[0].split("-");
        int day = parts.length > 2 ? Integer.parseInt(parts[2]) : date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.YEAR, Integer.parseInt(parts[0]));
        if (parts.length > 1) date.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (!when[1].isEmpty()) {
            date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(when[1].substring(0, 2)));
            date.set(Calendar.MINUTE, Integer.parseInt(when[1].substring(3)));
        }
        return date;
    }

    /**
     * text written in mode after steps years, months or days (as the mode counts); a text that
     * reads as no time stays as it is, unless it is stepped, which starts from now.
     */
    static String shift(String text, String mode, int steps) {
        if (steps == 0 && when(text) == null) return text;
        Calendar date = calendar(text);
        date.add(mode.equals("year") ? Calendar.YEAR : mode.equals("month") ? Calendar.MONTH : Calendar.DAY_OF_MONTH, steps);
        return new SimpleDateFormat(mode.equals("year") ? "yyyy" : mode.equals("month") ? "yyyy-MM"
                : mode.equals("day") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm", Locale.US).format(date.getTime());
    }

    /** The line under the time: what the time keeps, or how to write one. */
    static String describe(String text) {
        String[] when = when(text);
        if (when == null) return "时间可写 2024、2024-03、2024-03-05 或 2024-03-05 20:30";
        if (when[0].length() < 10) return when[0].length() == 4 ? "只记年份" : "只记月份";
        LocalDate day = LocalDate.parse(when[0]);
        String week = "周" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1);
        return day.equals(LocalDate.now()) ? "今天 · " + week : day.equals(LocalDate.now().minusDays(1)) ? "昨天 · " + week : week;
    }

    /**
     * The duration line: the time the footprint counts, as Store and the timeline take it. For
     * films a duration written in the thoughts comes first, for the others the time kept.
     */
    static String durationText(boolean film, long durationMs, String thoughts) {
        long written = FootprintDuration.parse(thoughts);
        long counted = film && written > 0 || durationMs == 0 ? written : durationMs;
        return counted == 0 ? "感想里写“计时：30分钟”可记时长" : "时长 " + minutes(counted);
    }

    static String minutes(long ms) {
        long minutes = ms / 60_000;
        return minutes >= 60 ? minutes / 60 + "小时" + minutes % 60 + "分钟" : minutes + "分钟";
    }

    static TextView chip(MainActivity activity, String label, Runnable tap) {
        TextView chip = activity.text(label, 14, activity.ui.text, false);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(activity.dp(40));
        chip.setPadding(activity.dp(10), 0, activity.dp(10), 0);
        mark(activity.ui, chip, false);
        chip.setOnClickListener(view -> tap.run());
        return chip;
    }

    static void mark(AccountUi ui, TextView chip, boolean on) {
        ui.clickable(chip, on ? ui.accent : ui.soft, 14);
        chip.setTextColor(on ? ThemePalette.onColor(ui.accent, ui.text) : ui.text);
    }

    /**
     * Layout with a small gap around: weight 0 wraps, -1 fills the width, another weight shares
     * the row.
     */
    static LinearLayout.LayoutParams spaced(MainActivity activity, int weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(weight == 0 ? -2 : weight < 0 ? -1 : 0, -2, Math.max(weight, 0));
        params.setMargins(0, activity.dp(4), weight < 0 ? 0 : activity.dp(6), activity.dp(4));
        return params;
    }

    static EditText input(MainActivity activity, String hint, String value, boolean number) {
        EditText input = new EditText(activity);
        activity.ui.field(input);
        input.setHint(hint);
        if (number) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value);
        return input;
    }

    /** Runs changed after every edit of input. */
    static void watch(EditText input, Runnable changed) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                changed.run();
            }
        });
    }

    /** A drag on bar writes its value into number. */
    static void follow(SeekBar bar, EditText number) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) number.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
