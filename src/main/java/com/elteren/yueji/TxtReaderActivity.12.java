package com.elteren.yueji;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TxtReaderActivity extends Activity {
    private Store store;
    private TxtLibrary.Book book;
    private long workId;
    private SharedPreferences prefs;
    private TextView content;
    private int background;
    private int ink;
    private int accent;
    private int fontSize;
    private boolean destroyed;
    private long readSince;
    private long readerSessionDurationMs;

    /** Caps the editor height and sizes the preview to a third of it. */
    private LinearLayout photoThemeEditor(TextView preview, ScrollView controls) {
        LinearLayout body = new LinearLayout(this) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = Math.min(dp(540f),
                        Math.round(getResources().getDisplayMetrics().heightPixels * .62f));
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
                }
                // The preview takes a third of the capped height, clamped to 96–176dp. On a 2000px
                // screen at density 3, the cap is min(1620, 1240) = 1240px, and 1240 / 3 = 413px
                // lies inside 288–528px.
                preview.getLayoutParams().height = Math.min(dp(176f),
                        Math.max(dp(96f), maxHeight / 3));
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20f), dp(6f), dp(20f), 0);
        preview.setTag("reader-photo-preview");
        controls.setTag("reader-photo-controls");
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(-1, dp(160f));
        previewParams.bottomMargin = dp(12f);
        body.addView(preview, previewParams);
        // A zero height with weight 1 gives the controls only the space left under the preview.
        body.addView(controls, new LinearLayout.LayoutParams(-1, 0, 1f));
        controls.setFillViewport(false);
        return body;
    }

    /**
     * The slider runs from 0 and is offset by minimum, so the label shows progress + minimum.
     * Callers may replace this listener.
     */
    private SeekBar spacingSlider(LinearLayout group, String title,
                                  int max, int value, int minimum) {
        TextView numeric = label(title + " · " + value, 13, false);
        group.addView(numeric);
        SeekBar slider = readerSlider(max, value - minimum);
        slider.setOnSeekBarChangeListener(seekListener(progress ->
                numeric.setText(title + " · " + (progress + minimum))));
        group.addView(slider);
        return slider;
    }

    /** Inline hue, saturation and value sliders that report each change. */
    private LinearLayout photoColorControls(int color, ColorSelected selected) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        LinearLayout body = column();
        body.setPadding(dp(6f), 0, dp(6f), dp(6f));
        String[] titles = {"色相", "浓淡", "明暗"};
        int[] values = {Math.round(hsv[0]), Math.round(hsv[1] * 100f),
                Math.round(hsv[2] * 100f)};
        SeekBar[] bars = {
                spacingSlider(body, titles[0], 360, values[0], 0),
                spacingSlider(body, titles[1], 100, values[1], 0),
                spacingSlider(body, titles[2], 100, values[2], 0)
        };
        for (int index = 0; index < bars.length; index++) {
            int current = index;
            // This replaces the listener set by spacingSlider. The label is found as the child
            // just before the slider, which holds only because spacingSlider adds the label
            // directly ahead of it.
            bars[index].setOnSeekBarChangeListener(seekListener(progress -> {
                TextView numeric = (TextView) body.getChildAt(
                        body.indexOfChild(bars[current]) - 1);
                numeric.setText(titles[current] + " · " + progress);
                selected.selected(Color.HSVToColor(new float[]{
                        bars[0].getProgress(), bars[1].getProgress() / 100f,
                        bars[2].getProgress() / 100f
                }));
            }));
        }
        return body;
    }

    /** HSV color dialog; the chosen color is reported only on confirm. */
    private void pickColor(String title, int initial, ColorSelected selected) {
        float[] hsv = new float[3];
        Color.colorToHSV(initial, hsv);
        LinearLayout body = column();
        body.setPadding(dp(22f), dp(6f), dp(22f), dp(6f));
        View preview = new View(this);
        preview.setBackgroundColor(initial);
        body.addView(preview, new LinearLayout.LayoutParams(-1, dp(60f)));
        SeekBar hue = readerSlider(360, Math.round(hsv[0]));
        SeekBar saturation = readerSlider(100, Math.round(hsv[1] * 100f));
        SeekBar value = readerSlider(100, Math.round(hsv[2] * 100f));
        SeekBar[] bars = {hue, saturation, value};
        String[] names = {"色相", "浓淡", "明暗"};
        Runnable update = () -> preview.setBackgroundColor(Color.HSVToColor(new float[]{
                hue.getProgress(), saturation.getProgress() / 100f,
                value.getProgress() / 100f
        }));
        for (int index = 0; index < bars.length; index++) {
            body.addView(label(names[index], 13, false));
            body.addView(bars[index]);
            bars[index].setOnSeekBarChangeListener(seekListener(progress -> update.run()));
        }
        AlertDialog editor = readerAlert().setTitle(title).setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> selected.selected(
                        Color.HSVToColor(new float[]{hue.getProgress(),
                                saturation.getProgress() / 100f,
                                value.getProgress() / 100f})))
                .create();
        watchDialog(editor, null);
        editor.show();
    }

    private void fillTypography(LinearLayout group) {
        TextView size = label("字号 · " + fontSize, 15, true);
        size.setPadding(0, dp(6f), 0, 0);
        group.addView(size);
        // The font size ranges from 14 to 36. The slider stores size − 14.
        SeekBar slider = readerSlider(22, fontSize - 14);
        slider.setOnSeekBarChangeListener(seekListener(progress -> {
            fontSize = progress + 14;
            size.setText("字号 · " + fontSize);
            content.setTextSize(fontSize);
            prefs.edit().putInt("reader_text_size", fontSize).apply();
        }));
        group.addView(slider, new LinearLayout.LayoutParams(-1, dp(42f)));
        String font = effectiveReaderFont();
        // A one-slot array lets the click handler refer to the button it is being passed to while
        // that button is built.
        final TextView[] fontButton = new TextView[1];
        fontButton[0] = button("阅读字体 · " + fontName(font),
                () -> showFontChoices(fontButton[0]));
        fontButton[0].setTypeface(readerTypeface(font));
        fontButton[0].setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        group.addView(fontButton[0], new LinearLayout.LayoutParams(-1, dp(48f)));
    }

    private String fontName(String font) {
        if (font.isEmpty()) {
            return "默认";
        }
        // Imported fonts show the file name with its last extension removed, so "/x/My.Font.ttf"
        // becomes "My.Font".
        return AppFonts.builtIn(font) ? AppFonts.name(font)
                : new File(font).getName().replaceFirst("\\.[^.]+$", "");
    }

    /**
     * Returns the default typeface for an empty path, a gated imported font, or a file that fails
     * to load.
     */
    private Typeface readerTypeface(String font) {
        if (font.isEmpty() || !readerFontAllowed(font)) return Typeface.DEFAULT;
        try {
            return AppFonts.builtIn(font) ? AppFonts.get(this, font)
                    : Typeface.createFromFile(new File(font));
        } catch (Exception invalidFont) {
            return Typeface.DEFAULT;
        }
    }

    private boolean readerFontAllowed(String font) {
        // The default and built-in fonts are always allowed. Imported files need the font-import
        // feature.
        return font.isEmpty() || AppFonts.builtIn(font)
                || FeatureGate.allowed(this, "reading.font_import");
    }

    /**
     * A saved imported font is ignored while the feature is not allowed, but the preference itself
     * is kept.
     */
    private String effectiveReaderFont() {
        String font = prefs == null ? "" : prefs.getString("reader_font", "");
        return readerFontAllowed(font) ? font : "";
    }

    private boolean gateFontImport() {
        if (FeatureGate.allowed(this, "reading.font_import")) {
            return true;
        }
        Membership.show(this, "reading.font_import",
                "导入字体适用于 Beta 和 Pro。");
        return false;
    }

    private void showFontChoices(TextView fontButton) {
        File[] recordedFonts = new File(AppStorage.records(this), "fonts").listFiles(file ->
                file.isFile() && file.getName().toLowerCase(Locale.ROOT)
                        .matches(".*\\.(ttf|otf|ttc)"));
        // listFiles gives null when the fonts folder is missing, which counts as no imported
        // fonts.
        int importedCount = recordedFonts == null ? 0 : recordedFonts.length;
        if (recordedFonts != null) {
            Arrays.sort(recordedFonts, (left, right) ->
                    left.getName().compareToIgnoreCase(right.getName()));
        }
        Dialog picker = new Dialog(this);
        LinearLayout choices = column();
        int totalChoices = importedCount + 3;
        // Indices −3 to −1 are the fixed entries: the default font and the two built-ins. Indices
        // from 0 onward are the sorted imported files.
        for (int index = -3; index < importedCount; index++) {
            File importedFont = index < 0 ? null : recordedFonts[index];
            String fontPath = index == -3 ? ""
                    : index == -2 ? "builtin:yueji-literary"
                    : index == -1 ? "builtin:yueji-serif"
                    : importedFont.getAbsolutePath();
            LinearLayout choice = row();
            choice.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = label(fontPath.isEmpty() ? "默认字体" : fontName(fontPath),
                    16, fontPath.equals(effectiveReaderFont()));
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(dp(10f), 0, dp(10f), 0);
            name.setTypeface(readerTypeface(fontPath));
            if (AppFonts.builtIn(fontPath)) {
                String displayName = AppFonts.name(fontPath);
                SpannableString styledName = new SpannableString(displayName
                        + "\n" + AppFonts.downloadLabel(this, fontPath));
                // The span starts after the newline, so only the download line is shrunk to 72%.
                styledName.setSpan(new RelativeSizeSpan(.72f),
                        displayName.length() + 1, styledName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(styledName);
            }
            name.setOnClickListener(view -> {
                // Tapping a gated font shows the membership prompt and leaves the picker open.
                if (!readerFontAllowed(fontPath) && !gateFontImport()) return;
                picker.dismiss();
                AppFonts.ensure(this, fontPath, ready -> {
                    // The check runs again because the callback can arrive after the activity is
                    // gone or after access has changed.
                    if (destroyed || !readerFontAllowed(fontPath)) return;
                    // The visible offset is read before the theme is reapplied, so the reader
                    // reopens at the same text after the new font reflows it.
                    long visible = currentOffset(false);
                    prefs.edit().putString("reader_font", fontPath).apply();
                    applyTheme();
                    loadAt(visible);
                    fontButton.setText("阅读字体 · " + fontName(fontPath));
                    fontButton.setTypeface(readerTypeface(fontPath));
                });
            });
            choice.addView(name, new LinearLayout.LayoutParams(0, dp(52f), 1f));
            if (importedFont != null) {
                choice.addView(button("删除", () -> readerAlert()
                        .setMessage("删除已导入字体「" + fontName(fontPath) + "」？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (dialog, which) -> {
                            if (!importedFont.delete()) {
                                Toast.makeText(this, "字体删除失败",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // This compares against the raw preference, not the effective font, so
                            // deleting a saved but gated font still clears it.
                            if (fontPath.equals(prefs.getString("reader_font", ""))) {
                                long visible = currentOffset(false);
                                prefs.edit().putString("reader_font", "").apply();
                                applyTheme();
                                loadAt(visible);
                                fontButton.setText("阅读字体 · 默认");
                                fontButton.setTypeface(Typeface.DEFAULT);
                            }
                            picker.dismiss();
                            // The picker is rebuilt so the deleted file drops out of the list.
                            showFontChoices(fontButton);
                        })
                        .show()), new LinearLayout.LayoutParams(dp(52f), dp(52f)));
            }
            choices.addView(choice, new LinearLayout.LayoutParams(-1, dp(52f)));
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(choices);
        LinearLayout body = column();
        // Each row is 52dp and the list is capped at 350dp. Up to 6 rows fit, and a 7th row
        // (364dp) makes it scroll.
        body.addView(scroller, new LinearLayout.LayoutParams(-1,
                Math.min(dp(350f), dp(52f) * totalChoices)));
        showReaderSheet(picker, "选择阅读字体", body);
    }

    private void fillBrightness(LinearLayout group, Dialog panel) {
        LinearLayout heading = row();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = label("阅读亮度 · " + prefs.getInt("reader_brightness", 70)
                + "%", 15, false);
        heading.addView(value, new LinearLayout.LayoutParams(0, dp(44f), 1f));
        value.setGravity(Gravity.CENTER_VERTICAL);
        Switch system = new Switch(this);
        system.setText("跟随系统");
        system.setTextColor(ink);
        system.setTextSize(13f);
        system.setChecked(prefs.getBoolean("system_brightness", true));
        heading.addView(system, new LinearLayout.LayoutParams(-2, dp(44f)));
        group.addView(heading);
        // Brightness is 1–100% with a default of 70. The slider stores percent − 1, so it never
        // reaches 0.
        SeekBar slider = readerSlider(99, prefs.getInt("reader_brightness", 70) - 1);
        slider.setEnabled(!system.isChecked());
        group.addView(slider, new LinearLayout.LayoutParams(-1, dp(42f)));
        system.setOnCheckedChangeListener((view, checked) -> {
            prefs.edit().putBoolean("system_brightness", checked).apply();
            slider.setEnabled(!checked);
            applyWindowSettings();
            // Both the window and the open panel are refreshed so the change shows while the panel
            // is still up.
            applyReaderDialogBrightness(panel);
        });
        slider.setOnSeekBarChangeListener(seekListener(progress -> {
            int percent = progress + 1;
            value.setText("阅读亮度 · " + percent + "%");
            prefs.edit().putInt("reader_brightness", percent).apply();
            applyWindowSettings();
            applyReaderDialogBrightness(panel);
        }));
    }

    private void fillReading(LinearLayout group, Dialog panel) {
        // A failure while building the stats is shown to the user, but the chapter controls below
        // are still built.
        try {
            int currentWords = TxtLibrary.wordsAt(store, this, book, currentOffset(false));
            int excerptCount = store.workNotes(workId).size();
            // A readSince of 0 means no timed stretch is running, so nothing extra is added.
            long activeMs = readSince == 0L ? 0L : Math.max(0L,
                    SystemClock.elapsedRealtime() - readSince);
            // A book with zero words shows 0.0% instead of dividing by zero.
            String progress = book.totalWords == 0 ? "0.0%"
                    : String.format(Locale.CHINA, "%.1f%%",
                    currentWords * 100d / book.totalWords);
            String book = excerptCount + " 条";
            String totalRead = readingDuration(store.readerDuration(workId) + activeMs);
            String sessionRead = readingDuration(readerSessionDurationMs + activeMs);
            String[] values = {progress, book, totalRead, sessionRead};
            String[] names = {"全书进度", "摘抄与积累", "本书总阅读时长", "本次阅读时长"};
            LinearLayout statRow = null;
            for (int index = 0; index < values.length; index++) {
                // The four stats are laid out two per row. A new row starts at each even index.
                if (index % 2 == 0) {
                    statRow = row();
                    statRow.setGravity(Gravity.CENTER);
                    group.addView(statRow);
                }
                LinearLayout stat = column();
                stat.setGravity(Gravity.CENTER);
                TextView value = label(values[index], 18, true);
                value.setGravity(Gravity.CENTER);
                stat.addView(value);
                TextView name = label(names[index], 11, false);
                name.setGravity(Gravity.CENTER);
                stat.addView(name);
                statRow.addView(stat, new LinearLayout.LayoutParams(0, dp(56f), 1f));
            }
        } catch (Exception error) {
            showError(error);
        }
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        // Volume headings are left out of chapter navigation.
        chapters.removeIf(chapter -> TxtLibrary.isVolumeTitle(chapter.title));
        if (chapters.isEmpty()) return;
        long visibleOffset = currentOffset(false);
        int current = 0;
        // This picks the last chapter starting at or before the visible offset, and it assumes
        // chapters are in offset order. Text before the first chapter still maps to chapter 0.
        for (int index = 1; index < chapters.size(); index++) {
            if (chapters.get(index).byteOffset <= visibleOffset) current = index;
            else break;
        }
        TextView chapterName = label(chapterDisplay(chapters.get(current).title), 15, true);
        chapterName.setPadding(0, dp(12f), 0, dp(4f));
        group.addView(chapterName);
        int[] pending = {current};
        SeekBar chapterProgress = readerSlider(chapters.size() - 1, current);
        group.addView(chapterProgress, new LinearLayout.LayoutParams(-1, dp(48f)));
        chapterProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Dragging only updates the title. The jump happens once, on release.
                pending[0] = progress;
                chapterName.setText(chapterDisplay(chapters.get(progress).title));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                panel.dismiss();
                jumpTo(chapters.get(pending[0]).byteOffset);
            }
        });
        LinearLayout stepControls = row();
        stepControls.setPadding(0, dp(4f), 0, 0);
        TextView previousChapter = button("上一章", () -> {
            panel.dismiss();
            // Previous and next step from the slider's pending position and are clamped to the
            // first and last chapter.
            jumpTo(chapters.get(Math.max(0, pending[0] - 1)).byteOffset);
        });
        TextView nextChapter = button("下一章", () -> {
            panel.dismiss();
            jumpTo(chapters.get(Math.min(chapters.size() - 1, pending[0] + 1)).byteOffset);
        });
        stepControls.addView(previousChapter, new LinearLayout.LayoutParams(0,
                dp(48f), 1f));
        stepControls.addView(nextChapter, new LinearLayout.LayoutParams(0,
                dp(48f), 1f));
        group.addView(stepControls);
        // The enabled state is set once from the starting chapter and does not follow later slider
        // moves.
        previousChapter.setEnabled(pending[0] > 0);
        nextChapter.setEnabled(pending[0] < chapters.size() - 1);
    }

    private String readingDuration(long milliseconds) {
        // Minutes are rounded down, so 150000 ms shows as 2 minutes.
        return milliseconds < 60_000L ? "<1 分钟"
                : milliseconds / 60_000L + " 分钟";
    }

    private SeekBar readerSlider(int max, int value) {
        SeekBar slider = new SeekBar(this);
        slider.setMax(max);
        slider.setProgress(value);
        GradientDrawable inactive = new GradientDrawable();
        inactive.setColor(ThemePalette.mix(background, ink, .82f));
        inactive.setCornerRadius(dp(3f));
        inactive.setSize(dp(1f), dp(6f));
        GradientDrawable active = new GradientDrawable();
        active.setColor(accent);
        active.setCornerRadius(dp(3f));
        active.setSize(dp(1f), dp(6f));
        LayerDrawable track = new LayerDrawable(new Drawable[]{
                inactive, new ClipDrawable(active, Gravity.START, ClipDrawable.HORIZONTAL)
        });
        // The layer ids let SeekBar find the track and set the clip level on the progress layer,
        // so the accent fill grows from the start edge.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        slider.setProgressDrawable(track);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(accent);
        thumb.setStroke(dp(2f), background);
        thumb.setSize(dp(20f), dp(20f));
        slider.setThumb(thumb);
        // Without this, the platform cuts a gap into the track around the thumb.
        slider.setSplitTrack(false);
        slider.setPadding(dp(10f), 0, dp(10f), 0);
        return slider;
    }

    private SeekBar.OnSeekBarChangeListener seekListener(ProgressChange onChange) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. Programmatic setProgress calls never trigger a
                // save or a jump.
                if (fromUser) {
                    onChange.changed(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private interface ProgressChange {
        void changed(int progress);
    }

    private interface ColorSelected {
        void selected(int color);
    }
}
