package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elteren.yueji.entitlement.FeatureGate;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TxtReaderActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private TxtLibrary.Book book;
    private long workId;
    private ReaderScroll scroll;
    private TextView content;
    private boolean rebuilding;
    private long readSince;
    private long readerGeneration;
    private int statusHeight;
    private SharedPreferences prefs;
    private SharedPreferences appPrefs;
    private boolean horizontalMode;
    private boolean instantFlip;
    private boolean autoTurnEnabled;
    private int autoTurnSeconds;
    private int pendingTurn;
    private int horizontalPageY;
    private int appBackground;
    private int appAccent;
    private int background;
    private int ink;
    private int accent;
    private String previewThemeId;
    private int dayBackground;
    private int dayInk;
    private int dayAccent;
    private boolean destroyed;
    private boolean readerGuideActive;
    private Dialog readerGuidePanelDialog;
    private View readerGuidePanelTarget;

    private int menuSurface() {
        int paper = background;
        int ink = this.ink;
        // Dark backgrounds (high contrast against white) use 0.84 and light ones use 0.88.
        return ThemePalette.mix(paper, ink, ThemePalette.contrastRatio(paper, 0xFFFFFFFF) > 4.5 ? 0.84f : 0.88f);
    }

    private void applySystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) window.setStatusBarContrastEnforced(false);
        window.getDecorView().setSystemUiVisibility(systemBarFlags());
    }

    private int systemBarFlags() {
        // A background with contrast below 4.5 against white counts as light, so the status and
        // navigation icons switch to dark. The layout flags are always set so content draws under
        // the bars.
        return ThemePalette.contrastRatio(background, 0xFFFFFFFF) < 4.5
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    private int statusInset() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int measured = id > 0 ? getResources().getDimensionPixelSize(id) : dp(24);
        // Uses the larger of the recorded height and the system dimen. The dimen falls back to
        // 24dp when it can't be found.
        return Math.max(statusHeight, measured);
    }

    /**
     * Returns {background, ink, accent}. Night derives its colours from the app palette:
     * background saturation is clamped to 0.12–0.38 and brightness fixed at 0.11, while the accent
     * is capped at 0.55 saturation and raised to at least 0.83 brightness. Unknown ids fall back
     * to the day colours.
     */
    private int[] themeDefaults(String id) {
        if (id.equals("night")) {
            float[] background = new float[3], accent = new float[3];
            Color.colorToHSV(appBackground, background);
            Color.colorToHSV(appAccent, accent);
            background[1] = Math.max(0.12f, Math.min(0.38f, background[1]));
            background[2] = 0.11f;
            accent[1] = Math.min(accent[1], 0.55f);
            accent[2] = Math.max(accent[2], 0.83f);
            return new int[]{Color.HSVToColor(background), 0xffe3e5e8, Color.HSVToColor(accent)};
        }
        if (id.equals("paper")) return new int[]{0xfff0e9d8, 0xff40392f, 0xff8a6042};
        if (id.equals("warm")) return new int[]{0xfffff8f0, 0xff382f29, 0xffa3624c};
        if (id.equals("green")) return new int[]{0xffe9f1e8, 0xff283e34, 0xff477a62};
        return new int[]{dayBackground, dayInk, dayAccent};
    }
    private boolean autoNightActive() {
        if (appPrefs == null || !appPrefs.getBoolean("auto_dark_enabled", false)) return false;
        Calendar calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
        int start = appPrefs.getInt("auto_dark_start", 22 * 60);
        int end = appPrefs.getInt("auto_dark_end", 7 * 60);
        // When start > end the window wraps midnight. With 22:00–07:00, 23:30 (1410 ≥ 1320) and
        // 06:00 (360 < 420) are both night. If start == end the window is empty and this never
        // returns true.
        return start <= end ? minutes >= start && minutes < end
                : minutes >= start || minutes < end;
    }
    private String effectiveReaderThemeId() {
        if (previewThemeId != null) return previewThemeId;
        // A manual theme chosen during auto-night overrides it until the stored time. A value of 0
        // means no override.
        if (autoNightActive()
                && System.currentTimeMillis() >= prefs.getLong("reader_manual_night_until", 0L)) {
            return "night";
        }
        String saved = prefs.getString("reader_theme", "current");
        // A saved photo theme falls back to "current" when the feature isn't allowed or its file
        // is gone.
        return isPhotoTheme(saved)
                && (!FeatureGate.allowed(this, "reading.photo_background")
                || !photoThemeFile(saved).isFile())
                ? "current" : saved;
    }
    private void saveReaderTheme(SharedPreferences.Editor editor, String theme) {
        // Outside auto-night, 0 clears any earlier override.
        long manualUntil = 0L;
        if (autoNightActive()) {
            Calendar end = Calendar.getInstance();
            int endMinutes = appPrefs.getInt("auto_dark_end", 7 * 60);
            end.set(Calendar.HOUR_OF_DAY, endMinutes / 60);
            end.set(Calendar.MINUTE, endMinutes % 60);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            // The end time may already have passed today. For example, saving at 23:00 with end
            // 07:00 gives today's 07:00, so it rolls to tomorrow 07:00.
            if (end.getTimeInMillis() <= System.currentTimeMillis()) end.add(Calendar.DATE, 1);
            manualUntil = end.getTimeInMillis();
        }
        editor.putString("reader_theme", theme)
                .putLong("reader_manual_night_until", manualUntil).apply();
    }
    private void showSettings() {
        Dialog d = new Dialog(this);
        LinearLayout col = column();
        // One-element holders let each click lambda update a row label that only exists after
        // settingRow returns.
        final TextView[] flip = new TextView[1];
        flip[0] = settingRow(col, "翻页方式", flipModeLabel(), () -> {
            readerGeneration++; pendingTurn = 0;
            // Cycles through vertical scroll, then horizontal with animation, then horizontal
            // without animation, then back to vertical.
            if (!horizontalMode) { horizontalMode = true; instantFlip = false; }
            else if (!instantFlip) instantFlip = true;
            else { horizontalMode = false; instantFlip = false; }
            // Entering horizontal mode starts paging from the current scroll position.
            if (horizontalMode) horizontalPageY = scroll.getScrollY();
            prefs.edit().putBoolean("flip_horizontal", horizontalMode)
                    .putBoolean("flip_no_animation", instantFlip).apply();
            flip[0].setText(flipModeLabel());
        });
        final TextView[] autoTurn = new TextView[1];
        autoTurn[0] = settingFeatureRow(col, "自动翻页", autoTurnEnabled ? "已开启" : "已关闭",
                "reading.auto_turn", () -> {
            setAutoTurn(!autoTurnEnabled);
            autoTurn[0].setText(autoTurnEnabled ? "已开启" : "已关闭");
        });
        LinearLayout intervalRow = column();
        intervalRow.setPadding(0, dp(10), 0, dp(8));
        TextView intervalLabel = label("翻页间隔 · " + autoTurnSeconds + " 秒", 13, false);
        intervalRow.addView(intervalLabel);
        // Progress 0–57 is offset by 3, so the interval spans 3–60 s. For example, 0 gives 3 s and
        // 57 gives 60 s.
        SeekBar interval = readerSlider(57, autoTurnSeconds - 3);
        interval.setContentDescription("自动翻页间隔，3 到 60 秒");
        interval.setOnSeekBarChangeListener(seekListener(value -> {
            autoTurnSeconds = value + 3;
            prefs.edit().putInt("auto_turn_seconds", autoTurnSeconds).apply();
            intervalLabel.setText("翻页间隔 · " + autoTurnSeconds + " 秒");
            scheduleAutoTurn();
        }));
        intervalRow.addView(interval, new LinearLayout.LayoutParams(-1, dp(38)));
        col.addView(intervalRow);
        final TextView[] tapTurn = new TextView[1];
        tapTurn[0] = settingRow(col, "单击翻页",
                prefs.getBoolean("tap_turn_enabled", true) ? "已开启" : "已关闭", () -> {
            // Reads the stored value on each click instead of a captured one, so repeated taps
            // keep toggling correctly while the sheet is open.
            boolean enabled = prefs.getBoolean("tap_turn_enabled", true);
            prefs.edit().putBoolean("tap_turn_enabled", !enabled).apply();
            tapTurn[0].setText(!enabled ? "已开启" : "已关闭");
        });
        final TextView[] volumeTurn = new TextView[1];
        volumeTurn[0] = settingRow(col, "音量键翻页",
                prefs.getBoolean("volume_turn_enabled", false) ? "已开启" : "已关闭", () -> {
            boolean enabled = prefs.getBoolean("volume_turn_enabled", false);
            prefs.edit().putBoolean("volume_turn_enabled", !enabled).apply();
            volumeTurn[0].setText(!enabled ? "已开启" : "已关闭");
        });
        settingFeatureRow(col, "导入字体", "TTF / OTF / TTC", "reading.font_import", () -> {
            if (!gateFontImport()) return;
            d.dismiss();
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 21);
        });
        // An empty documentUri means the text exists only in private storage, so this row offers
        // export instead.
        if (book.documentUri.isEmpty()) {
            settingRow(col, "私有正文文件", book.name + " · 导出", () -> {
                d.dismiss();
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                save.putExtra(Intent.EXTRA_TITLE,
                        book.name.replaceFirst("(?i)\\.(?:txt|zip|rar|epub)$", "") + ".txt");
                startActivityForResult(save, 22);
            });
        } else settingRow(col, "正文文件", book.name, () -> {
            d.dismiss();
            try {
                Uri uri = Uri.parse(book.documentUri);
                if ("file".equals(uri.getScheme())) {
                    new AlertDialog.Builder(this).setTitle("正文文件位置")
                            .setMessage(uri.getPath())
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception e) { showError(new Exception("没有可打开 TXT 的文件应用")); }
        });
        settingRow(col, "章节显示优化",
                TxtLibrary.chapterOptimize(this, book.bookId) ? "已开启" : "已关闭", () -> {
            boolean enabled = TxtLibrary.chapterOptimize(this, book.bookId);
            d.dismiss();
            // The flag is flipped before the rebuild. The revert callback restores the old value
            // if the rebuild fails.
            TxtLibrary.setChapterOptimize(this, book.bookId, !enabled);
            rebuildImport(true, () -> TxtLibrary.setChapterOptimize(this, book.bookId, enabled));
        });
        String settingsTheme = effectiveReaderThemeId();
        boolean indent = indentEnabled(prefs.getInt("theme_" + settingsTheme + "_indent", 0));
        settingRow(col, "首行缩进", indent ? "已开启" : "已关闭",
                () -> { d.dismiss(); prefs.edit().putBoolean("indent_enabled", !indent).apply(); setWindowText(scroll.getScrollY(), 0); });
        boolean cleanBlank = prefs.getBoolean("reader_remove_blank_lines", false);
        settingRow(col, "去空行", cleanBlank ? "已开启" : "已关闭", () -> {
            // The offset is taken before the preference changes, so the reading position survives
            // the re-layout.
            long anchor = currentOffset(false);
            d.dismiss(); prefs.edit().putBoolean("reader_remove_blank_lines", !cleanBlank).apply();
            loadAt(anchor);
        });
        ScrollView sheet = new ScrollView(this);
        sheet.addView(col);
        // The sheet height is capped at 480dp or 68% of the screen height, whichever is smaller.
        sheet.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(dp(480),
                (int) (getResources().getDisplayMetrics().heightPixels * .68f))));
        showReaderSheet(d, "阅读设置", sheet);
        if (readerGuideActive) { readerGuidePanelDialog = d; readerGuidePanelTarget = sheet; }
    }
    private void rebuildImport(boolean opt, Runnable revert) {
        try {
        // Saves the position as a byte offset and word count before rebuilding, so it can be
        // restored afterwards.
        book.positionByte = currentOffset(false);
        book.positionWords = TxtLibrary.wordsAt(store, this, book, book.positionByte);
        long anchor = book.positionByte;
        // readSince = 0 stops reading-time counting while the rebuild runs. It resumes on either
        // outcome.
        rebuilding = true; readSince = 0; content.setText("正在重新排版…");
        TxtLibrary.Book task = book;
        worker.execute(() -> {
            try {
                TxtLibrary.rebuild(this, store, task, opt);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the worker ran. In that case the
                    // result is dropped.
                    if (destroyed) return;
                    // Reloads the book because the rebuild may have changed its stored layout.
                    book = TxtLibrary.get(store, workId);
                    rebuilding = false;
                    loadAt(book.positionByte);
                    prefs.edit().putInt("chapter_rule_version_" + book.bookId, 13).apply();
                    readSince = SystemClock.elapsedRealtime();
                    maybeWarnEncoding();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    revert.run();
                    rebuilding = false;
                    // On failure, returns to the offset captured before the rebuild.
                    loadAt(anchor);
                    readSince = SystemClock.elapsedRealtime();
                    showError(e);
                });
            }
        });
        } catch (Exception e) { revert.run(); showError(e); }
    }
    private void maybeWarnEncoding() {
        // The key includes both book and encoding, so the warning shows at most once per book per
        // encoding.
        String key = "encoding_warning_" + book.bookId + "_" + book.encoding;
        if (prefs.getBoolean(key, false)) return;
        try {
            if (!TxtLibrary.suspiciousEncoding(this, book)) return;
            // The flag is stored before showing the dialog, so it won't reappear even if the
            // dialog isn't dismissed normally.
            prefs.edit().putBoolean(key, true).apply();
            AlertDialog warning = readerAlert().setTitle("文字可能存在乱码")
                    .setMessage("检测到较多替换符或异常字符。请返回作品详情，使用原文件重新导入。")
                    .setPositiveButton("知道了", null).create();
            watchDialog(warning, null);
            warning.show();
        } catch (Exception e) { showError(e); }
    }
    private String flipModeLabel() {
        return !horizontalMode ? "上下滑动"
                : instantFlip ? "左右翻页 · 无动画" : "左右翻页";
    }
    private TextView settingRow(LinearLayout col, String title, String value, Runnable click) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = label(title, 15, true);
        row.addView(t, new LinearLayout.LayoutParams(0, dp(52), 1));
        t.setGravity(Gravity.CENTER_VERTICAL);
        TextView side = label(value, 13, false);
        side.setTextColor(accent);
        side.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(side, new LinearLayout.LayoutParams(-2, dp(52)));
        row.setOnClickListener(v -> click.run());
        col.addView(row);
        View line = new View(this);
        line.setBackgroundColor(ThemePalette.mix(background, ink, .9f));
        col.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        // Returns the value label so callers can update it after a toggle.
        return side;
    }
    private TextView settingFeatureRow(LinearLayout col, String title, String value,
            String featureId, Runnable click) {
        TextView side = settingRow(col, title, value, click);
        // Depends on settingRow's layout: child 0 is the title and the value label is last.
        LinearLayout row = (LinearLayout) side.getParent();
        // The title switches from weighted to wrap width so the icon can sit right next to it.
        row.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-2, dp(52)));
        boolean allowed = FeatureGate.allowed(this, featureId);
        FrameLayout icon = new FrameLayout(this);
        icon.setTag("membership-feature:" + featureId);
        icon.setFocusable(true);
        icon.setContentDescription("查看" + title + "权益，" + (allowed ? "当前可用" : "需要会员权益"));
        icon.addView(MembershipWidgets.icon(this, allowed ? "crown" : "lock", accent),
                new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
        icon.setOnClickListener(v -> Membership.describe(this, featureId));
        icon.setTooltipText("查看对应权益");
        // Inserting the icon at index 1 and a weighted spacer at index 2 keeps the icon beside the
        // title and pushes the value to the end.
        row.addView(icon, 1, new LinearLayout.LayoutParams(dp(40), dp(52)));
        row.addView(new View(this), 2, new LinearLayout.LayoutParams(0, 1, 1));
        return side;
    }
}
