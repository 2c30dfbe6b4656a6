package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reader screen for a TXT book; the panels shown here edit its table of contents and pick or
 * preview reading themes.
 */
public final class TxtReaderActivity extends Activity {

    private int accent;

    /**
     * One background thread, so theme preview decodes run one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private SharedPreferences prefs;
    private TxtLibrary.Book book;
    private boolean destroyed;
    private long workId;
    private int ink;
    private List<TxtLibrary.Chapter> chapterStyles = new ArrayList<>();

    /**
     * The index into this array is also the panel index used by fillPanel and panelHeight: 0
     * chapters, 1 reading progress, 2 themes.
     */
    private static final String[] PANEL = {"目录", "阅读进度", "阅读主题"};


    private void fillPanel(int index, TextView title, LinearLayout page,
                           ScrollView scroll, Dialog dialog, Runnable panelTap) {
        title.setText(PANEL[index]);
        // A view stored in the title's tag is visible only on the themes panel.
        if (title.getTag() instanceof View) {
            ((View) title.getTag()).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        }
        page.removeAllViews();
        scroll.scrollTo(0, 0);
        page.setPadding(0, index == 2 ? 0 : dp(8), 0, index == 2 ? 0 : dp(12));
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        scrollParams.height = panelHeight(index);
        scroll.setLayoutParams(scrollParams);
        if (index == 0) fillChapters(page, scroll, dialog);
        else if (index == 1) fillReading(page, dialog);
        else fillThemes(page, panelTap, dialog);
    }

    private int panelHeight(int index) {
        // The chapters panel takes the smaller of 510dp and 62% of screen height, and the other
        // panels take the smaller of 290dp and 40%. For example, a 2000px-tall screen at 3x
        // density gives min(1530, 1240) = 1240px for chapters.
        return index == 0 ? Math.min(dp(510), (int) (getResources().getDisplayMetrics().heightPixels * .62f))
                : Math.min(dp(290), (int) (getResources().getDisplayMetrics().heightPixels * .40f));
    }

    private void fillChapters(LinearLayout page, ScrollView scroll, Dialog dialog) {
        List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
        TextView add = button("＋ 在当前位置添加目录项",
                () -> promptTocTitle(null, currentOffset(false), page, scroll, dialog));
        add.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        page.addView(add);
        TextView hint = label("长按章节可编辑/删除分章，不影响原文", 12, false);
        hint.setTextColor(accent);
        page.addView(hint);
        if (chapters.isEmpty()) {
            page.addView(label("没有识别到章节，可继续按页阅读。", 14, false));
            return;
        }
        // Group by volume headings when present, otherwise in runs of 20 counted chapters.
        List<List<TxtLibrary.Chapter>> groups = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        boolean structuredVolumes = false;
        for (TxtLibrary.Chapter chapter : chapters) {
            if (TxtLibrary.isVolumeTitle(chapter.title)) {
                structuredVolumes = true;
                break;
            }
        }
        if (structuredVolumes) {
            boolean frontMatterGroup = false;
            boolean backMatterGroup = false;
            List<TxtLibrary.Chapter> defaultGroup = null;
            for (TxtLibrary.Chapter chapter : chapters) {
                boolean volume = TxtLibrary.isVolumeTitle(chapter.title);
                // The first chapter always opens a group. It is labelled after the chapter when
                // that chapter is a volume, otherwise "卷首".
                if (defaultGroup == null) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add(volume ? chapterDisplay(chapter.title) : "卷首");
                    frontMatterGroup = volume;
                } else if (volume) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add(chapterDisplay(chapter.title));
                    frontMatterGroup = true;
                    backMatterGroup = false;
                } else if (frontMatterGroup && !backMatterGroup
                        && TxtLibrary.isBackMatterTitle(chapter.title)) {
                    defaultGroup = new ArrayList<>();
                    groups.add(defaultGroup);
                    labels.add("卷末");
                    backMatterGroup = true;
                }
                defaultGroup.add(chapter);
            }
        } else {
            List<TxtLibrary.Chapter> group = null;
            int countInGroup = 0;
            int firstOrdinal;
            int lastOrdinal = 0;
            for (TxtLibrary.Chapter chapter : chapters) {
                boolean countedChapter = TxtLibrary.isCountedChapterTitle(chapter.title);
                // A new group starts only at a counted chapter once 20 are already grouped, so
                // uncounted titles after the 20th stay in the earlier group.
                if (group == null || (countedChapter && countInGroup == 20)) {
                    group = new ArrayList<>();
                    groups.add(group);
                    labels.add("");
                    countInGroup = 0;
                }
                group.add(chapter);
                if (countedChapter) {
                    countInGroup++;
                    lastOrdinal++;
                }
                // The label is rewritten on every chapter, so each group keeps the range it has
                // when its last chapter is added. For example, lastOrdinal 40 and countInGroup 20
                // give "第 21—40 章". A group with no counted chapters yet is labelled "前言等章节".
                firstOrdinal = lastOrdinal - countInGroup + 1;
                labels.set(labels.size() - 1, countInGroup == 0 ? "前言等章节"
                        : "第 " + firstOrdinal + "—" + lastOrdinal + " 章");
            }
        }
        TxtLibrary.Chapter current = TxtLibrary.chapterAt(store, workId, currentOffset(false));
        // A one-element array so the posted lambda can read the header chosen inside the loop.
        View[] active = new View[1];
        for (int i = 0; i < groups.size(); i++) {
            List<TxtLibrary.Chapter> group = groups.get(i);
            LinearLayout container = column();
            // Expand the group whose index range holds the current chapter, or the first group
            // when no current chapter is found. This relies on each group holding chapters in
            // index order.
            boolean open = current == null
                    ? i == 0
                    : current.index >= group.get(0).index && current.index <= group.get(group.size() - 1).index;
            String base = labels.get(i) + "  ·  " + TxtLibrary.countChapters(group) + " 章";
            final TextView header = button((open ? "⌄  " : "›  ") + base, () -> {});
            header.setOnClickListener(v -> {
                boolean expand = container.getVisibility() != View.VISIBLE;
                container.setVisibility(expand ? View.VISIBLE : View.GONE);
                header.setText((expand ? "⌄  " : "›  ") + base);
                if (expand) {
                    // Posted so the container has been laid out before its top and height are
                    // read. It scrolls down just far enough to show up to 144dp of the opened
                    // group, and never scrolls up.
                    scroll.post(() -> {
                        int bottom = container.getTop() + Math.min(container.getHeight(), dp(144))
                                - scroll.getHeight() + dp(16);
                        if (bottom > scroll.getScrollY()) scroll.smoothScrollTo(0, bottom);
                    });
                }
            });
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            header.setPadding(dp(12), 0, dp(12), 0);
            header.setSingleLine(true);
            header.setEllipsize(TextUtils.TruncateAt.END);
            // A volume heading has no row of its own, so its header takes the long press for
            // editing it.
            if (TxtLibrary.isVolumeTitle(group.get(0).title)) {
                header.setOnLongClickListener(v -> {
                    editTocChapter(group.get(0), page, scroll, dialog);
                    return true;
                });
            }
            page.addView(header, new LinearLayout.LayoutParams(-1, dp(46)));
            if (open) active[0] = header;
            container.setVisibility(open ? View.VISIBLE : View.GONE);
            for (TxtLibrary.Chapter chapter : group) {
                if (TxtLibrary.isVolumeTitle(chapter.title)) continue;
                // Chapter indices are 1-based, so get(chapter.index) is the following chapter.
                // Words are cumulative starting counts, so a chapter's length is the next
                // chapter's start minus its own, or the book total for the last chapter. For
                // example, starts of 1200 and 4500 give "3300 字". Negative lengths show as 0.
                int end = chapter.index < chapters.size()
                        ? chapters.get(chapter.index).words
                        : book.totalWords;
                int words = Math.max(0, end - chapter.words);
                LinearLayout row = row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = button(chapterDisplay(chapter.title), () -> {
                    dialog.dismiss();
                    jumpTo(chapter.byteOffset);
                });
                title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                title.setPadding(dp(28), 0, dp(12), 0);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextColor(current != null && chapter.index == current.index
                        ? accent : ink);
                title.setTypeface(null, current != null && chapter.index == current.index
                        ? Typeface.BOLD : Typeface.NORMAL);
                title.setOnLongClickListener(v -> {
                    editTocChapter(chapter, page, scroll, dialog);
                    return true;
                });
                row.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
                TextView count = label(words + " 字", 12, false);
                count.setTextColor(accent);
                count.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                count.setOnClickListener(v -> {
                    dialog.dismiss();
                    jumpTo(chapter.byteOffset);
                });
                count.setOnLongClickListener(v -> {
                    editTocChapter(chapter, page, scroll, dialog);
                    return true;
                });
                row.addView(count, new LinearLayout.LayoutParams(dp(78), dp(48)));
                container.addView(row);
            }
            page.addView(container);
        }
        // Posted so the active header's position is known before scrolling it near the top, with
        // an 8dp gap.
        scroll.post(() -> {
            if (active[0] != null) {
                scroll.scrollTo(0, Math.max(0, active[0].getTop() - dp(8)));
            }
        });
    }

    private void editTocChapter(TxtLibrary.Chapter chapter, LinearLayout page,
                                ScrollView scroll, Dialog dialog) {
        AlertDialog menu = readerAlert()
                .setTitle(chapterDisplay(chapter.title))
                .setItems(new String[]{"修改名称", "从目录移除"}, (d, which) -> {
                    if (which == 0) {
                        promptTocTitle(chapter, chapter.byteOffset, page, scroll, dialog);
                    } else {
                        AlertDialog confirm = readerAlert()
                                .setTitle("从目录移除？")
                                .setMessage("只移除目录项，正文不会删除。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("移除", (confirmDialog, value) -> {
                                    try {
                                        List<TxtLibrary.Chapter> editable =
                                                TxtLibrary.chapters(store, workId);
                                        // The chapter came from an earlier render, so its 1-based
                                        // index is checked against the freshly loaded list before
                                        // removing by position.
                                        if (chapter.index < 1 || chapter.index > editable.size()) {
                                            throw new Exception("目录已改变，请重新打开");
                                        }
                                        editable.remove(chapter.index - 1);
                                        TxtLibrary.saveChapters(store, book, editable);
                                        refreshToc(page, scroll, dialog);
                                    } catch (Exception e) {
                                        showError(e);
                                    }
                                }).create();
                        watchDialog(confirm, null);
                        confirm.show();
                    }
                }).create();
        watchDialog(menu, null);
        menu.show();
    }

    private void promptTocTitle(TxtLibrary.Chapter target, long offset, LinearLayout page,
                                ScrollView scroll, Dialog activeDialog) {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(8), dp(18), dp(8));
        EditText title = noteField(content, "目录名称",
                target == null ? "" : target.title, false);
        AlertDialog dialog = readerAlert()
                .setTitle(target == null ? "添加目录项" : "修改目录名称")
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        watchDialog(dialog, null);
        dialog.show();
        // The listener is attached after show(): getButton only returns the button once the dialog
        // is shown, and handling the click here keeps the dialog open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = title.getText().toString().trim();
            // The name must be non-empty and at most 120 characters after trimming.
            if (name.isEmpty() || name.length() > 120) {
                title.setError("请输入不超过 120 字的名称");
                return;
            }
            try {
                List<TxtLibrary.Chapter> chapters = TxtLibrary.chapters(store, workId);
                if (target == null) {
                    // An offset at or past the file end is rejected, as is an offset that already
                    // has an entry.
                    if (offset >= book.fileSize) throw new Exception("请先翻到正文中需要添加的位置");
                    for (TxtLibrary.Chapter existing : chapters) {
                        if (existing.byteOffset == offset) {
                            throw new Exception("当前位置已有目录项，可长按修改名称");
                        }
                    }
                    // The new entry is added with index 0 and the word count at its offset. The
                    // list goes to saveChapters unsorted.
                    chapters.add(new TxtLibrary.Chapter(
                            0, name, offset,
                            TxtLibrary.wordsAt(store, this, book, offset)));
                } else {
                    if (target.index < 1 || target.index > chapters.size()) {
                        throw new Exception("目录已改变，请重新打开");
                    }
                    // Renaming is by 1-based position in the reloaded list, after the same bounds
                    // check as removal.
                    chapters.get(target.index - 1).title = name;
                }
                TxtLibrary.saveChapters(store, book, chapters);
                dialog.dismiss();
                refreshToc(page, scroll, activeDialog);
            } catch (Exception e) {
                showError(e);
            }
        });
    }

    /**
     * Reload the book and chapter list so the footer and the rebuilt panel reflect what was just
     * saved.
     */
    private void refreshToc(LinearLayout page, ScrollView scroll, Dialog activeDialog) {
        book = TxtLibrary.get(store, workId);
        chapterStyles = TxtLibrary.chapters(store, workId);
        updateFooter();
        page.removeAllViews();
        fillChapters(page, scroll, activeDialog);
    }
    private void fillThemes(LinearLayout page, Runnable panelTap, Dialog dialog) {
        page.removeAllViews();
        TextView tip = label(autoNightActive()
                        ? "夜间时段自动使用深色主题，可手动切换" : "长按主题可自定义名称、颜色与间距", 12, false);
        tip.setTextColor(accent);
        page.addView(tip);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        row.setPadding(0, dp(6), 0, dp(4));
        scroll.addView(row);
        page.addView(scroll);

        final String selected = effectiveReaderThemeId();
        List<String> visibleThemes = readerThemeIds();
        for (int themeIndex = 0; themeIndex < visibleThemes.size(); themeIndex++) {
            String id = visibleThemes.get(themeIndex);
            int index = themeIndex;
            int[] defaults = themeDefaults(id);
            TextView chip = label(prefs.getString("theme_" + id + "_name", defaultThemeName(id)), 12,
                    selected.equals(id));
            // The "current" theme always shows its default colors and ignores stored overrides.
            boolean current = id.equals("current");
            chip.setTextColor(current ? defaults[1] : prefs.getInt("theme_" + id + "_ink", defaults[1]));
            chip.setGravity(Gravity.CENTER);
            GradientDrawable background = new GradientDrawable();
            background.setColor(current ? defaults[0] : prefs.getInt("theme_" + id + "_background", defaults[0]));
            background.setCornerRadius(dp(12));
            background.setStroke(dp(selected.equals(id) ? 2 : 1), selected.equals(id) ? accent : 0x44808080);
            chip.setBackground(background);
            final TextView option = chip;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(66), dp(56));
            // Photo previews are decoded off the main thread at inSampleSize 8, which scales each
            // side to 1/8. For example, a 4000x3000 image decodes to 500x375.
            if (isPhotoTheme(id) && photoThemeFile(id).isFile()) {
                final File photo = photoThemeFile(id);
                worker.execute(() -> {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    Bitmap preview = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
                    runOnUiThread(() -> {
                        // The preview is dropped if the activity is gone or decoding failed, and
                        // the chip keeps its plain color.
                        if (destroyed || preview == null) return;
                        int fallback = prefs.getInt("theme_" + id + "_background", defaults[0]);
                        // The overlay strength defaults to 30 when none is stored.
                        int scrim = prefs.getInt("theme_" + id + "_overlay", 30);
                        GradientDrawable frame = new GradientDrawable();
                        frame.setColor(Color.TRANSPARENT);
                        frame.setCornerRadius(dp(12));
                        frame.setStroke(dp(selected.equals(id) ? 2 : 1), selected.equals(id) ? accent : 0x44808080);
                        option.setBackground(new LayerDrawable(new Drawable[]{
                                photoDrawable(preview, fallback, scrim, dp(12)), frame}));
                        roundReaderPreview(option, dp(12));
                    });
                });
            }
            // Every chip except the first gets a 5dp gap on its left.
            if (index > 0) params.leftMargin = dp(5);
            row.addView(option, params);
            option.setOnClickListener(v -> {
                // Photo themes need the membership gate to pass. Otherwise the click changes
                // nothing.
                if (isPhotoTheme(id) && !Membership.gate(this,"reading.photo_background")) {
                    return;
                }
                // The visible byte offset is taken before the theme is applied, so loadAt can
                // restore the same reading position after the text reflows.
                long visibleByte = currentOffset(false);
                saveReaderTheme(prefs.edit(), id);
                applyTheme();
                loadAt(visibleByte);
                panelTap.run();
                applyReaderDialogBrightness(dialog);
                // The panel is rebuilt so the selection border moves to the new theme.
                fillThemes(page, panelTap,dialog);
            });
            option.setOnLongClickListener(v -> {
                // Non-photo themes always open the customizer on long press. Photo themes open it
                // only when the gate passes. The press is consumed either way.
                if (!isPhotoTheme(id) || Membership.gate(this,"reading.photo_background")) {
                    customizeTheme(id, page, panelTap,dialog);
                }
                return true;
            });
            if (selected.equals(id)) {
                // Posted so the chip's left edge is known before scrolling the selected theme into
                // view.
                scroll.post(() -> scroll.smoothScrollTo(Math.max(0, option.getLeft() - dp(12)), 0));
            }
        }

        fillTypography(page);
        fillBrightness(page,dialog);
    }

    private void customizeTheme(String id, LinearLayout page, Runnable panelTap, Dialog dialog) {
        // Delegates to the five-argument overload with false.
        customizeTheme(id, page, panelTap, dialog, false);
    }

}
