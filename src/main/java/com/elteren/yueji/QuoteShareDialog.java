/*
 * Shows a full-screen dialog that previews shareable picture cards, either for a list of excerpts
 * or for one footprint record, and then saves them to the gallery or hands them to a share intent.
 * The constructor builds the whole view tree and starts loading the renderer on a single-thread
 * worker. Every option change goes through refresh(), which snapshots the options, renders a
 * 540-pixel preview on the worker and applies the result on the UI thread only if its generation
 * number is still current. export() renders each page again at 1080 on the same worker and writes
 * PNGs to MediaStore, a user-picked document tree or a cache folder, under a QuotaOperation that
 * is confirmed, cancelled or passed to send(). The host activity must forward activity results to
 * handleResult() and may call dismiss(); every dismissal path ends in close().
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.ApiClient;
import com.elteren.yueji.entitlement.FeatureGate;
import com.elteren.yueji.entitlement.QuotaOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

/**
 * Each instance creates and shows its own Dialog in the constructor, so constructing one is what
 * opens it. Field state is read and written on the UI thread, except closed, which worker tasks
 * also read.
 */
final class QuoteShareDialog {
    /**
     * Request codes that handleResult() claims. It returns false for any other code so the
     * activity can handle it.
     */
    static final int PICK_BACKGROUND = 74;
    static final int PICK_SAVE_FOLDER = 75;
    private final Activity activity;
    private final String owner;
    private final ThemePalette theme;
    private final Dialog dialog;
    private final List<QuoteShareCards.Note> notes;
    private final TextView status;
    private final ImageView preview;
    private final ScrollView previewScroll;
    private final LinearLayout choices;
    private final TextView fontChoice;
    private final TextView contentChoice;
    private final TextView appearanceChoice;
    private final FrameLayout appearanceGroup;
    private final FrameLayout appearanceBadge;
    private final TextView save;
    private final TextView share;
    /**
     * One thumbnail button per card style. Index i matches QuoteShareCards.STYLES[i] and the value
     * stored in options.style.
     */
    private final TextView[] styles = new TextView[4];
    /**
     * Shared by both modes. refresh() copies it before each render, so the worker never sees a
     * change made mid-render.
     */
    private final QuoteShareCards.Options options = new QuoteShareCards.Options();
    private final FootprintShareCard.Options footprintOptions =
            new FootprintShareCard.Options();
    /**
     * One thread runs renderer creation, page layout, rendering, export, background decoding and
     * renderer closing in submission order. Because of this, close() can queue the renderer close
     * behind any task still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built-in font keys whose download refresh() has already started once. A failed download is
     * not retried on every refresh, which would loop.
     */
    private final Set<String> attemptedFonts = new HashSet<>();
    /**
     * Pages from the most recent render that was accepted. It stays empty in footprint mode, where
     * footprintPage holds the result instead.
     */
    private List<QuoteShareCards.Page> pages = Collections.emptyList();
    private QuoteShareCards renderer;
    private FootprintShareCard.Record footprint;
    private FootprintShareCard footprintRenderer;
    private FootprintShareCard.Page footprintPage;
    /**
     * Set only by setFootprintNavigation(). When nextFootprint is non-null, a swipe switches
     * records instead of pages.
     */
    private Runnable previousFootprint;
    private Runnable nextFootprint;
    /**
     * The one open bottom sheet or credit chooser. Opening a new one dismisses this one first.
     */
    private Dialog optionDialog;
    private int position;
    private float touchX;
    private float touchY;
    /**
     * True while a worker task whose result the UI waits for is outstanding. It blocks swipes,
     * move(), chooseNote(), export() and footprint switching.
     */
    private boolean busy;
    /**
     * Becomes true once a picked image has been handed to renderer.customBackground(). After that,
     * background choice 2 can select it without picking again.
     */
    private boolean hasCustom;
    /**
     * Volatile because worker tasks check it to stop early after the dialog is dismissed.
     */
    private volatile boolean closed;
    /**
     * Incremented by refresh(), switchFootprint() and close(). A finished render is applied only
     * if the id it captured still equals this value, so older or superseded results are dropped.
     */
    private int generation;
    /**
     * The bitmap shown in the preview. show() and close() recycle it once it is no longer
     * displayed.
     */
    private Bitmap shown;

    /**
     * Excerpt mode. cover maps a cover key to the int that the renderers take. close() later
     * clears the excerpts list in place, so the list passed here must be mutable and will be
     * emptied.
     */
    QuoteShareDialog(Activity activity, List<QuoteShareCards.Note> excerpts,
                     ThemePalette theme, ToIntFunction<String> cover) {
        this(activity, excerpts, (FootprintShareCard.Record) null, theme, cover);
    }

    /**
     * Footprint mode. An empty ArrayList stands in for the notes, so close() can still clear it.
     */
    QuoteShareDialog(Activity activity, FootprintShareCard.Record footprint,
                     ThemePalette theme, ToIntFunction<String> cover) {
        this(activity, new ArrayList<>(), footprint, theme, cover);
    }

    private QuoteShareDialog(Activity activity, List<QuoteShareCards.Note> excerpts,
                             FootprintShareCard.Record footprint,
                             ThemePalette theme, ToIntFunction<String> cover) {
        this.activity = activity;
        owner = AccountState.activeUser(activity);
        notes = excerpts;
        this.footprint = footprint;
        this.theme = theme;
        // Clamps the saved style to 0..3 so it can index styles and STYLES safely. For example, a
        // stored 7 becomes min(3, 7) = 3.
        options.style = Math.max(0, Math.min(3, activity.getPreferences(
                Activity.MODE_PRIVATE).getInt("quote_share_style", 0)));
        // The background is not persisted. Every opening starts on preset 1, and a custom image
        // from an earlier session is not kept.
        options.background = 1;
        // Clamped to 0..2 like the style. The upper bound presumably matches the PALETTES list
        // used by chooseAppearance().
        options.palette = Math.max(0, Math.min(2, activity.getPreferences(
                Activity.MODE_PRIVATE).getInt("quote_share_palette", 0)));
        // The saved brand flag applies only in footprint mode. Excerpt mode always starts with the
        // brand shown, and chooseContent() only writes the flag for footprints.
        options.brand = footprint == null || activity.getPreferences(
                Activity.MODE_PRIVATE).getBoolean("quote_share_brand", true);
        // A saved font is kept only if it is built in or is the path of a font file that still
        // exists in the import folder. Otherwise options.font keeps its Options default.
        String savedFont = activity.getPreferences(Activity.MODE_PRIVATE)
                .getString("quote_share_font", "");
        if (AppFonts.builtIn(savedFont)) {
            options.font = savedFont;
        } else {
            for (File file : importedFonts()) {
                if (file.getAbsolutePath().equals(savedFont)) options.font = savedFont;
            }
        }
        // A light, full-screen theme without an action bar. The window is also stretched to
        // MATCH_PARENT once it is shown.
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = column();
        root.setBackgroundColor(theme.background);
        LinearLayout header = row();
        header.setPadding(dp(12), 0, dp(12), 0);
        TextView title = label(footprint == null ? "摘抄分享" : "足迹打卡", 20, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        status = label("正在生成…", 12, false);
        status.setTextColor(theme.muted);
        status.setPadding(dp(8), 0, dp(8), 0);
        // The page counter doubles as a button. chooseNote() ignores taps unless there are at
        // least two pages and nothing is busy.
        status.setOnClickListener(clicked -> chooseNote());
        status.setFocusable(true);
        header.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        // Dismissing fires the dismiss listener set below, which runs close().
        header.addView(button("关闭", dialog::dismiss));
        root.addView(header);
        preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription(footprint == null ? "分享卡片预览" : "日期票据打卡预览");
        preview.setPadding(dp(22), dp(16), dp(22), dp(16));
        previewScroll = new ScrollView(activity);
        previewScroll.setFillViewport(true);
        previewScroll.setBackgroundColor(ThemePalette.mix(
                theme.background, theme.surface, 0.65f));
        LinearLayout previewColumn = column();
        previewColumn.setGravity(Gravity.CENTER);
        previewColumn.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        previewScroll.addView(previewColumn);
        // A mostly horizontal swipe switches pages or footprints.
        previewScroll.setOnTouchListener((view, event) -> {
            // Remembers where the finger went down. ACTION_UP compares against this point, so a
            // swipe is judged from start to end and intermediate moves are ignored.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && (pages.size() > 1 || nextFootprint != null) && !busy) {
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                // The swipe must cover more than 48dp horizontally and be over 1.5 times as wide
                // as it is tall. For example, at density 2, dx = -200px and dy = 100px passes both
                // tests (200 > 96 and 200 > 150) and shows the next page. A steeper drag falls
                // through so the ScrollView scrolls vertically.
                if (Math.abs(dx) > dp(48) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    // Reported as a click for accessibility services, since the gesture acts like
                    // one.
                    view.performClick();
                    // Footprint navigation takes precedence over page moves. A leftward swipe (dx
                    // < 0) always means next.
                    if (nextFootprint != null) {
                        (dx < 0 ? nextFootprint : previousFootprint).run();
                    } else move(dx < 0 ? 1 : -1);
                    // Consuming the event keeps the ScrollView from also treating the release as
                    // part of a scroll.
                    return true;
                }
            }
            return false;
        });
        root.addView(previewScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Decided once from the number of notes at construction. The hint is not updated if
        // rendering produces a different page count.
        if (notes.size() > 1) {
            TextView hint = label("左右滑动切换摘抄 · 点页码可直接选择", 11, false);
            hint.setTextColor(theme.muted);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, dp(6), 0, dp(8));
            root.addView(hint);
        }
        choices = column();
        choices.setPadding(dp(12), dp(4), dp(12), 0);
        choices.setBackgroundColor(theme.surface);
        LinearLayout styleRow = row();
        // The loop copies i into style because the lambda needs an effectively final value.
        for (int i = 0; i < 4; i++) {
            int style = i;
            styles[i] = button(QuoteShareCards.STYLES[i], () -> {
                options.style = style;
                activity.getPreferences(Activity.MODE_PRIVATE).edit()
                        .putInt("quote_share_style", style).apply();
                // A different style can paginate the notes differently, so the preview goes back
                // to the first page.
                position = 0;
                refresh();
            });
            styles[i].setTextSize(12);
            styles[i].setPadding(dp(4), dp(10), dp(4), dp(8));
            styles[i].setSingleLine(true);
            styles[i].setEllipsize(TextUtils.TruncateAt.END);
            styles[i].setCompoundDrawablePadding(dp(7));
            styles[i].setMinHeight(dp(76));
            styleRow.addView(styles[i], new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Styles exist only for excerpts. Footprint mode shows a fixed heading in their place.
        if (footprint == null) {
            choices.addView(styleRow);
        } else {
            TextView creditTitle = label("日期票据", 14, true);
            creditTitle.setPadding(dp(10), dp(10), dp(10), dp(8));
            choices.addView(creditTitle);
        }
        divider(choices);
        LinearLayout settingRow = row();
        settingRow.setBaselineAligned(false);
        // All three buttons start empty. refresh() fills their two-line label and value through
        // settingSummary().
        fontChoice = settingButton(this::chooseFont);
        contentChoice = settingButton(this::chooseContent);
        appearanceChoice = settingButton(this::chooseAppearance);
        settingRow.addView(fontChoice, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        settingRow.addView(contentChoice, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The appearance button sits in a FrameLayout so a 12dp badge can overlap its top-end
        // corner. The 24dp end padding keeps the text clear of the badge.
        appearanceGroup = new FrameLayout(activity);
        appearanceChoice.setPadding(dp(10), dp(8), dp(24), dp(8));
        appearanceGroup.addView(appearanceChoice, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        appearanceBadge = new FrameLayout(activity);
        appearanceBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(
                dp(12), dp(12), Gravity.END | Gravity.TOP);
        badge.topMargin = dp(9);
        badge.rightMargin = dp(8);
        appearanceGroup.addView(appearanceBadge, badge);
        settingRow.addView(appearanceGroup, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        choices.addView(settingRow);
        // Caps the options area at 180dp or one third of the screen height, whichever is smaller,
        // so the preview keeps most of the space. AT_MOST lets shorter content wrap.
        ScrollView choiceScroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int max = Math.min(dp(180),
                        activity.getResources().getDisplayMetrics().heightPixels / 3);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        max, MeasureSpec.AT_MOST));
            }
        };
        choiceScroll.setFillViewport(false);
        choiceScroll.addView(choices);
        root.addView(choiceScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = row();
        actions.setPadding(dp(14), dp(8), dp(14), dp(12));
        actions.setBackgroundColor(theme.surface);
        save = button("保存图片", this::save);
        // Sharing exports to the cache folder (gallery = false). Saving goes through save(), which
        // picks the destination by SDK level.
        share = button("分享图片", () -> export(false, null));
        GradientDrawable saveFill = new GradientDrawable();
        saveFill.setCornerRadius(dp(12));
        saveFill.setColor(theme.surface);
        saveFill.setStroke(dp(1), theme.border);
        save.setBackground(new RippleDrawable(ColorStateList.valueOf(
                ThemePalette.alpha(theme.primary, 32)), saveFill, null));
        GradientDrawable confirm = new GradientDrawable();
        confirm.setCornerRadius(dp(12));
        confirm.setColor(theme.primary);
        // Chooses a text colour readable on the primary fill. The same colour tints the ripple.
        int onPrimary = ThemePalette.onColor(theme.primary, theme.text);
        share.setBackground(new RippleDrawable(ColorStateList.valueOf(
                ThemePalette.alpha(onPrimary, 32)), confirm, null));
        share.setTextColor(onPrimary);
        share.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(
                0, dp(50), 1);
        left.rightMargin = dp(10);
        actions.addView(save, left);
        actions.addView(share, new LinearLayout.LayoutParams(0, dp(50), 1));
        root.addView(actions);
        if (footprint != null) {
            // Shows the remaining quota for the check-in key that export() charges in footprint
            // mode.
            TextView quota = QuotaViews.badge(activity, "share.footprint_checkin");
            quota.setGravity(Gravity.CENTER);
            root.addView(quota, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(root);
        // Covers every dismissal path: the close button, back, dismiss(), and failures that
        // dismiss the dialog.
        dialog.setOnDismissListener(content -> close());
        // The window exists only after show(), so the sizing and colour changes below must come
        // after it.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            PageTransitions.dialog(window);
            window.setBackgroundDrawable(new ColorDrawable(theme.background));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(theme.background);
            window.setNavigationBarColor(theme.background);
            // When the background's luminance gap from black is under 0.30, the background counts
            // as dark. The light status and navigation bar flags are then cleared so the system
            // icons stay light.
            boolean darkBackground = ThemePalette.luminanceGap(
                    theme.background, 0xff000000) < .30;
            window.getDecorView().setSystemUiVisibility(darkBackground ? 0
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // Controls stay disabled until the renderer exists and the first refresh() has delivered a
        // preview.
        setBusy(true);
        // Renderers are built off the UI thread because they load cover storage. Either failure,
        // including OutOfMemoryError, shows a toast and closes the dialog.
        worker.execute(() -> {
            try {
                if (footprint == null) {
                    renderer = new QuoteShareCards(activity,
                            AppStorage.covers(activity), cover);
                } else {
                    footprintRenderer = new FootprintShareCard(activity,
                            AppStorage.covers(activity), footprint,
                            cover.applyAsInt(footprint.cover));
                }
                post(this::refresh);
            } catch (Exception | OutOfMemoryError error) {
                post(() -> {
                    message("分享素材加载失败，请重新打开");
                    dialog.dismiss();
                });
            }
        });
    }

    /**
     * True only for excerpts without the customization entitlement. Footprint mode is never
     * limited here.
     */
    private boolean standardOnly() {
        return footprint == null && !FeatureGate.allowed(activity,
                "share.excerpt_customization");
    }

    /**
     * Inserts the navigation view directly above the preview, at the preview's own index in the
     * root column. It hides the page counter, whose role the view takes over. The two callbacks
     * then drive swipes.
     */
    void setFootprintNavigation(View view, Runnable previous, Runnable next) {
        LinearLayout root = (LinearLayout) previewScroll.getParent();
        root.addView(view, root.indexOfChild(previewScroll));
        previousFootprint = previous;
        nextFootprint = next;
        status.setVisibility(View.GONE);
    }

    boolean canSwitchFootprint() {
        return !closed && !busy && footprint != null;
    }

    /**
     * Returns false without doing anything while busy, closed or not in footprint mode. Otherwise
     * it bumps generation so any render still in flight for the old record is discarded. The old
     * renderer is closed on the worker, after any task that might still use it.
     */
    boolean switchFootprint(FootprintShareCard.Record record, int coverId) {
        if (!canSwitchFootprint()) return false;
        generation++;
        footprint = record;
        setBusy(true);
        worker.execute(() -> {
            // The dialog may have closed while this task waited in the queue.
            if (closed) return;
            try {
                if (footprintRenderer != null) footprintRenderer.close();
                footprintRenderer = new FootprintShareCard(activity,
                        AppStorage.covers(activity), record, coverId);
                post(() -> {
                    // A new record starts at the top of the preview, not at the old scroll offset.
                    previewScroll.scrollTo(0, 0);
                    refresh();
                });
            } catch (Exception | OutOfMemoryError error) {
                post(() -> {
                    message("分享素材加载失败，请重新打开");
                    dialog.dismiss();
                });
            }
        });
        return true;
    }

    /**
     * True when any option differs from the values restoreStandard() sets. Style is not checked,
     * so every style counts as standard.
     */
    private boolean customized() {
        return options.darkNote || !options.font.isEmpty() || options.background != 1
                || options.palette != 0 || !options.comment || !options.chapter
                || !options.date || !options.brand;
    }

    /**
     * Resets options in memory only. Preferences, style and the footprint-only toggles are left as
     * they are.
     */
    private void restoreStandard() {
        options.darkNote = false;
        options.font = "";
        options.background = 1;
        options.palette = 0;
        options.comment = true;
        options.chapter = true;
        options.date = true;
        options.brand = true;
    }

    private void refresh() {
        // Runs on every refresh, so customizations are forced back to standard as soon as the
        // entitlement is gone.
        if (standardOnly()) restoreStandard();
        // Does nothing until the constructor's worker has built a renderer (it posts refresh()
        // afterwards) and nothing after close.
        if (renderer == null && footprintRenderer == null || closed) return;
        // Footprint cards need the serif font; fetch it once if it is missing.
        String fontKey = footprint != null && !attemptedFonts.contains(
                "builtin:yueji-serif") && !AppFonts.available(activity, "builtin:yueji-serif")
                ? "builtin:yueji-serif" : "";
        // Font precedence: first the missing footprint serif, then the user's built-in choice, and
        // in excerpt mode the literary face when style 1 is shown with no font chosen. Imported
        // font paths never trigger a download.
        if (fontKey.isEmpty() && AppFonts.builtIn(options.font)) fontKey = options.font;
        else if (footprint == null && options.font.isEmpty()
                && options.style == 1) fontKey = "builtin:yueji-literary";
        // Starts a download only if the font is built in, unavailable and not attempted before,
        // because add() returns false for a repeated key. The callback calls refresh() again
        // whatever the outcome, and the second pass renders with the fonts on hand.
        if (AppFonts.builtIn(fontKey) && !AppFonts.available(activity, fontKey)
                && attemptedFonts.add(fontKey)) {
            setBusy(true);
            AppFonts.ensure(activity, fontKey, loaded -> refresh());
            return;
        }
        // Captures the id and an options copy before queuing. Changes made while the render runs
        // then start a newer generation instead of mixing into this one.
        int refreshId = ++generation;
        QuoteShareCards.Options snapshot = options.copy();
        for (int i = 0; i < styles.length; i++) {
            styleSelected(styles[i], i, i == options.style);
        }
        settingSummary(fontChoice, "字体", fontName(options.font));
        // Counts the visible optional items. In footprint mode a toggle counts only if its field
        // has data, matching the toggles chooseContent() offers. For example, an excerpt with
        // comment on, chapter off, date on and brand on gives 3.
        int selectedContent = footprint == null
                ? (options.comment ? 1 : 0) + (options.chapter ? 1 : 0)
                + (options.date ? 1 : 0) + (options.brand ? 1 : 0)
                : (options.comment && !footprint.thoughts.isEmpty() ? 1 : 0)
                + (footprintOptions.duration && footprint.durationMs > 0 ? 1 : 0)
                + (footprintOptions.progress && !footprint.progress.isEmpty() ? 1 : 0)
                + (footprintOptions.rating && footprint.rating > 0 ? 1 : 0)
                + (footprintOptions.watch && !footprint.watch.isEmpty() ? 1 : 0)
                + (options.brand ? 1 : 0);
        settingSummary(contentChoice, "显示内容", selectedContent == 0
                ? (footprint == null ? "仅保留正文" : "仅保留作品与日期")
                : selectedContent + " 项显示");
        // Style 1 and footprint cards have no appearance choice, so the button is hidden.
        appearanceGroup.setVisibility(footprint != null || options.style == 1
                ? View.GONE : View.VISIBLE);
        // Rebuilt on each refresh so the crown or lock icon follows the current entitlement.
        appearanceBadge.removeAllViews();
        appearanceBadge.addView(MembershipWidgets.icon(activity,
                FeatureGate.allowed(activity, "share.excerpt_customization")
                        ? "crown" : "lock", theme.muted),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        if (options.style == 0) {
            settingSummary(appearanceChoice, "自定义",
                    options.darkNote ? "黑底" : "白底");
        }
        if (options.style == 2) {
            settingSummary(appearanceChoice, "背景", options.background == 2
                    ? "我的图片"
                    : options.background == 1 ? "暖色光影" : "海边晨色");
        }
        if (options.style == 3) {
            settingSummary(appearanceChoice, "配色", QuoteShareCards.PALETTES[options.palette]);
        }
        // Font, thoughts and brand are set through the shared options, so they are copied into the
        // footprint options before the snapshot.
        footprintOptions.font = options.font;
        footprintOptions.thoughts = options.comment;
        footprintOptions.brand = options.brand;
        FootprintShareCard.Options footprintSnapshot = footprintOptions.copy();
        setBusy(true);
        worker.execute(() -> {
            if (closed) return;
            try {
                // Only one branch does real work. Excerpt mode lays out pages, footprint mode
                // builds its single page, and the other value is left empty or null.
                List<QuoteShareCards.Page> next = footprint == null
                        ? renderer.pages(notes, snapshot) : Collections.emptyList();
                FootprintShareCard.Page nextFootprint = footprint == null ? null
                        : footprintRenderer.page(footprintSnapshot);
                if (next.isEmpty() && nextFootprint == null) {
                    throw new IllegalStateException("没有可分享的记录");
                }
                // Clamps the page index into the new list. For example, position 5 with 3 pages
                // becomes 2. An empty list gives max(0, -1) = 0, which only the footprint path
                // reaches.
                int nextPosition = Math.max(0, Math.min(position, next.size() - 1));
                // The preview is rendered at 540, half of the 1080 that export() uses.
                Bitmap bitmap = nextFootprint == null
                        ? renderer.render(next.get(nextPosition), 540)
                        : footprintRenderer.render(nextFootprint, 540);
                // Uses runOnUiThread directly rather than post(), so a result arriving after close
                // or after a newer refresh still runs and its bitmap can be recycled.
                activity.runOnUiThread(() -> {
                    if (closed || refreshId != generation) {
                        bitmap.recycle();
                        return;
                    }
                    // Pages, footprint page and position are replaced only together and only for
                    // the current generation.
                    pages = next;
                    footprintPage = nextFootprint;
                    position = nextPosition;
                    show(bitmap);
                    setBusy(false);
                });
            } catch (Exception | OutOfMemoryError error) {
                post(() -> {
                    // Clearing the results makes updatePage() treat the preview as empty, which
                    // disables save and share.
                    pages = Collections.emptyList();
                    footprintPage = null;
                    setBusy(false);
                    message(footprint == null
                            ? "生成失败，请减少所选摘抄后重试"
                            : "生成失败，请重新打开打卡预览后重试");
                });
            }
        });
    }

    private void move(int offset) {
        // Rejects moves past either end of the page list or while a render is running. The new
        // position takes effect through refresh().
        if (busy || position + offset < 0 || position + offset >= pages.size()) return;
        position += offset;
        refresh();
    }

    /**
     * Sets the new bitmap before recycling the old one, so the ImageView never draws a recycled
     * bitmap.
     */
    private void show(Bitmap image) {
        Bitmap old = shown;
        shown = image;
        preview.setImageBitmap(image);
        previewScroll.scrollTo(0, 0);
        if (old != null) old.recycle();
        updatePage();
    }

    private void updatePage() {
        boolean empty = pages.isEmpty() && footprintPage == null;
        // The counter reads, for example, "2 / 5" only when there are several pages. A single page
        // shows no text, and no result shows the empty notice.
        status.setText(empty ? "暂无预览"
                : pages.size() > 1 ? (position + 1) + " / " + pages.size() : "");
        status.setVisibility(pages.size() > 1 || busy || empty ? View.VISIBLE : View.GONE);
        status.setEnabled(!busy && pages.size() > 1);
        status.setContentDescription("第 " + (position + 1) + " 张，共 " + pages.size()
                + " 张；点击选择摘抄");
        // Save and share need an idle state and at least one page or footprint page. Disabled
        // buttons are faded to 45%.
        save.setEnabled(!busy && !empty);
        share.setEnabled(!busy && !empty);
        save.setAlpha(save.isEnabled() ? 1f : .45f);
        share.setAlpha(share.isEnabled() ? 1f : .45f);
        // With several pages, both actions apply to every page, and their labels say so.
        save.setText(pages.size() > 1 ? "保存全部" : "保存图片");
        share.setText(pages.size() > 1 ? "分享全部" : "分享图片");
    }

    private void setBusy(boolean value) {
        busy = value;
        choices.setAlpha(value ? .55f : 1f);
        enable(choices, !value);
        updatePage();
        // Applied after updatePage(), which would otherwise replace the busy text with the page
        // counter.
        if (value) status.setText("正在处理…");
    }

    /**
     * Walks the whole subtree because disabling a parent view does not disable its children's
     * clicks.
     */
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enable(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The picked image comes back through handleResult() with PICK_BACKGROUND.
     */
    private void pickBackground() {
        try {
            ImagePicker.open(activity, PICK_BACKGROUND, 1);
        } catch (ActivityNotFoundException e) {
            message("未找到图片选择器");
        }
    }

    /**
     * Lists files in the records "fonts" folder ending in .ttf, .otf or .ttc, in any letter case,
     * sorted by name ignoring case. A missing folder makes listFiles() return null, which becomes
     * an empty array.
     */
    private File[] importedFonts() {
        File[] files = new File(AppStorage.records(activity), "fonts").listFiles(
                file -> file.isFile() && file.getName().toLowerCase(Locale.ROOT)
                        .matches(".*\\.(ttf|otf|ttc)"));
        if (files == null) return new File[0];
        Arrays.sort(files, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        return files;
    }

    /**
     * An empty key means the style's own font. A path shows its file name without the last
     * extension, for example "/fonts/My.Font.ttf" gives "My.Font".
     */
    private static String fontName(String key) {
        if (key.isEmpty()) return "跟随样式";
        return AppFonts.builtIn(key) ? AppFonts.name(key)
                : new File(key).getName().replaceFirst("\\.[^.]+$", "");
    }

    /**
     * Excerpt mode needs the customization entitlement first. The list is the style default, the
     * two built-ins, then imported files. A current font that is not in the list leaves the first
     * row checked.
     */
    private void chooseFont() {
        if (footprint != null
                || Membership.gate(activity, "share.excerpt_customization")) {
            File[] imported = importedFonts();
            String[] keys = new String[imported.length + 3];
            String[] names = new String[imported.length + 3];
            keys[0] = "";
            keys[1] = "builtin:yueji-literary";
            keys[2] = "builtin:yueji-serif";
            for (int i = 0; i < imported.length; i++) keys[i + 3] = imported[i].getAbsolutePath();
            int select = 0;
            for (int i = 0; i < keys.length; i++) {
                names[i] = fontName(keys[i]) + (AppFonts.builtIn(keys[i]) && !AppFonts.available(
                        activity, keys[i]) ? " · 需下载" : "");
                if (keys[i].equals(options.font)) select = i;
            }
            chooseOption("分享字体", names, select, choice -> {
                // Picking a font clears its attempted mark, so choosing a built-in again retries a
                // download that failed earlier.
                attemptedFonts.remove(keys[choice]);
                options.font = keys[choice];
                activity.getPreferences(Activity.MODE_PRIVATE).edit()
                        .putString("quote_share_font", options.font).apply();
                refresh();
            });
        }
    }

    private void chooseAppearance() {
        // For style 0, the white note stays free and only choosing black requires the entitlement.
        // The choice is not persisted.
        if (footprint == null && options.style == 0) {
            chooseOption("札记配色", new String[]{"白底（默认）", "黑底（自定义）"},
                    options.darkNote ? 1 : 0, choice -> {
                        if (choice == 1 && !Membership.gate(activity,
                                "share.excerpt_customization")) return;
                        options.darkNote = choice == 1;
                        refresh();
                    });
            return;
        }
        if (footprint != null || Membership.gate(activity,
                "share.excerpt_customization")) {
            if (options.style == 2) {
                // Items 0 and 1 are presets and item 2 is the custom image, so the chosen index is
                // used directly as options.background.
                chooseOption("卡片背景", new String[]{"海边晨色",
                                "暖色光影", hasCustom
                                ? (options.background == 2 ? "更换自定义图片" : "我的图片")
                                : "从相册选择图片"},
                        options.background, choice -> {
                            // Opens the picker when no custom image exists yet, or when it is
                            // already shown and the item means replace. For example, with
                            // hasCustom true and background 1, choosing 2 just switches to the
                            // stored image.
                            if (choice == 2 && (!hasCustom || options.background == 2)) {
                                pickBackground();
                            } else {
                                options.background = choice;
                                refresh();
                            }
                        });
            } else if (options.style == 3) {
                // Only the palette is written to preferences. The background choice stays in
                // memory.
                chooseOption("语录配色", QuoteShareCards.PALETTES, options.palette, choice -> {
                    options.palette = choice;
                    activity.getPreferences(Activity.MODE_PRIVATE).edit()
                            .putInt("quote_share_palette", choice).apply();
                    refresh();
                });
            }
        }
    }

    private void chooseContent() {
        // Footprint content toggles are free. Excerpt toggles need the customization entitlement.
        if (footprint == null
                && !Membership.gate(activity, "share.excerpt_customization")) return;
        LinearLayout body = column();
        if (footprint == null) {
            body.addView(toggle("个人想法", options.comment, checked -> {
                options.comment = checked;
                refresh();
            }));
            body.addView(toggle("章节", options.chapter, checked -> {
                options.chapter = checked;
                refresh();
            }));
            body.addView(toggle("日期", options.date, checked -> {
                options.date = checked;
                refresh();
            }));
        } else {
            // A toggle is added only for fields the record actually has, matching the count shown
            // by refresh().
            if (footprint.credit != null) {
                body.addView(button("展示字段：" + footprint.credit.selectedLabel() + "  ›",
                        () -> {
                            // optionDialog is the content sheet at this point, so the sheet closes
                            // before the credit chooser replaces it.
                            if (optionDialog != null) optionDialog.dismiss();
                            optionDialog = footprint.credit.choose(activity, theme,
                                    this::refresh);
                        }));
            }
            if (!footprint.thoughts.isEmpty()) {
                body.addView(toggle("本次感想", options.comment, checked -> {
                    options.comment = checked;
                    refresh();
                }));
            }
            if (footprint.durationMs > 0) {
                body.addView(toggle("本次用时", footprintOptions.duration, checked -> {
                    footprintOptions.duration = checked;
                    refresh();
                }));
            }
            if (!footprint.progress.isEmpty()) {
                body.addView(toggle("记录进度", footprintOptions.progress, checked -> {
                    footprintOptions.progress = checked;
                    refresh();
                }));
            }
            if (footprint.rating > 0) {
                body.addView(toggle("本次评分", footprintOptions.rating, checked -> {
                    footprintOptions.rating = checked;
                    refresh();
                }));
            }
            if (!footprint.watch.isEmpty()) {
                body.addView(toggle("体验方式与地点", footprintOptions.watch, checked -> {
                    footprintOptions.watch = checked;
                    refresh();
                }));
            }
        }
        // Every toggle re-renders at once. The brand flag is persisted only for footprints, which
        // is the only mode that reads it back.
        body.addView(toggle(footprint == null ? "阅记落款" : "阅记图标和文字", options.brand, checked -> {
            options.brand = checked;
            if (footprint != null) activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("quote_share_brand", checked).apply();
            refresh();
        }));
        optionSheet("显示内容", body);
    }

    private void chooseNote() {
        // Offers a choice only when there are at least two pages to pick from.
        if (busy || pages.size() < 2) return;
        String[] labels = new String[pages.size()];
        for (int i = 0; i < labels.length; i++) {
            QuoteShareCards.Note note = pages.get(i).note;
            // Each label is the number, the title and the first 40 characters of the body with
            // whitespace runs collapsed. For example, "a\n\n b" becomes "a b".
            String excerpt = note.body.replaceAll("\\s+", " ");
            labels[i] = (i + 1) + ". 《" + note.title + "》\n" + excerpt.substring(
                    0, Math.min(40, excerpt.length()));
        }
        chooseOption("选择预览的摘抄", labels, position, choice -> {
            // Choosing the page already shown does not trigger a re-render.
            if (choice != position) {
                position = choice;
                refresh();
            }
        });
    }

    private void chooseOption(String title, String[] items, int checked,
                              IntConsumer picked) {
        LinearLayout body = column();
        // The sheet is created only after the item listeners, so they reach it through this
        // one-element array. Each tap dismisses the sheet, then reports the index, including the
        // index already checked.
        Dialog[] holder = {null};
        for (int i = 0; i < items.length; i++) {
            RadioButton item = new RadioButton(activity);
            item.setText(items[i]);
            item.setTextColor(theme.text);
            item.setTextSize(14);
            item.setChecked(i == checked);
            item.setButtonTintList(ColorStateList.valueOf(theme.primary));
            item.setPadding(dp(4), dp(10), dp(8), dp(10));
            item.setMinHeight(dp(52));
            item.setMaxLines(2);
            item.setEllipsize(TextUtils.TruncateAt.END);
            int selected = i;
            item.setOnClickListener(view -> {
                holder[0].dismiss();
                picked.accept(selected);
            });
            body.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        holder[0] = optionSheet(title, body);
    }

    private Dialog optionSheet(String title, View content) {
        // Only one sheet is open at a time.
        if (optionDialog != null) optionDialog.dismiss();
        Dialog sheet = new Dialog(activity);
        LinearLayout layout = column();
        layout.setPadding(dp(20), dp(10), dp(20), dp(18));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(theme.surface);
        shape.setCornerRadius(dp(16));
        layout.setBackground(shape);
        LinearLayout header = row();
        header.addView(label(title, 18, true), new LinearLayout.LayoutParams(
                0, dp(52), 1));
        header.addView(button("完成", sheet::dismiss));
        layout.addView(header);
        // Caps the sheet body at 380dp or half the screen height, whichever is smaller. Longer
        // lists scroll.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int max = Math.min(dp(380),
                        activity.getResources().getDisplayMetrics().heightPixels / 2);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        max, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(content);
        layout.addView(scroll);
        sheet.setContentView(layout);
        sheet.setOnDismissListener(dismissed -> {
            // Clears the field only if it still points at this sheet, so a sheet that has already
            // replaced it keeps its reference.
            if (optionDialog == sheet) optionDialog = null;
        });
        optionDialog = sheet;
        sheet.show();
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(.22f);
            window.setNavigationBarColor(theme.surface);
            PageTransitions.dialog(window);
        }
        return sheet;
    }

    boolean handleResult(int request, int result, Intent data) {
        // Returns true for both codes even when cancelled, closed or empty, so the activity treats
        // them as handled.
        if (request != PICK_BACKGROUND && request != PICK_SAVE_FOLDER) return false;
        if (closed || result != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        Uri uri = data.getData();
        if (request == PICK_SAVE_FOLDER) {
            // The folder tree picked by save() on older Android becomes the export target.
            export(true, uri);
            return true;
        }
        // The entitlement is checked again because it may have lapsed while the picker was open.
        if (standardOnly() && !Membership.gate(activity, "share.excerpt_customization")) {
            return true;
        }
        setBusy(true);
        worker.execute(() -> {
            try {
                // The image is decoded off the UI thread and downscaled through preview().
                Bitmap selected = OcrImage.read(activity.getContentResolver(), uri).preview();
                // Once closed, the renderer is queued to close, so the bitmap is recycled here
                // instead of being handed over.
                if (closed) {
                    selected.recycle();
                    return;
                }
                renderer.customBackground(selected);
                post(() -> {
                    hasCustom = true;
                    options.background = 2;
                    refresh();
                });
            } catch (Exception | OutOfMemoryError error) {
                post(() -> {
                    setBusy(false);
                    message("图片无法读取，请换一张重试");
                });
            }
        });
        return true;
    }

    private void save() {
        // API 29 and later saves through MediaStore with a relative path. Older versions ask for a
        // folder tree, which comes back to handleResult().
        if (Build.VERSION.SDK_INT >= 29) {
            export(true, null);
        } else {
            try {
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVE_FOLDER);
            } catch (ActivityNotFoundException e) {
                message("未找到保存位置选择器");
            }
        }
    }

    private void export(boolean gallery, Uri folder) {
        // Ignores calls while busy, closed or with nothing rendered.
        if (busy || pages.isEmpty() && footprintPage == null || closed) return;
        // If the entitlement lapsed after customizing, the preview is re-rendered in the standard
        // look and nothing is exported. The user sees exactly what will be saved before trying
        // again.
        if (standardOnly() && customized()) {
            restoreStandard();
            refresh();
            message("会员已到期，已恢复标准模板，请预览后重试");
            return;
        }
        // Copies the page list and footprint page now, so a refresh during export cannot change
        // what is written.
        ArrayList<QuoteShareCards.Page> render = new ArrayList<>(pages);
        FootprintShareCard.Page footprintRender = footprintPage;
        int count = footprintRender == null ? render.size() : 1;
        setBusy(true);
        worker.execute(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            File cacheFolder = null;
            QuotaOperation quota = null;
            try {
                // Only footprint exports name a quota key. Excerpt exports pass null.
                quota = QuotaOperation.begin(activity, footprint == null
                        ? null : "share.footprint_checkin", owner);
                // Millisecond time plus 8 characters of a random UUID keeps file names and cache
                // folders distinct across exports. With %03d, the first image ends in "-001.png".
                String stamp = System.currentTimeMillis() + "-"
                        + UUID.randomUUID().toString().substring(0, 8);
                if (!gallery) {
                    File shareRoot = new File(activity.getCacheDir(), "quote-share");
                    // Old share folders are pruned first. The folder for this export is created
                    // afterwards, so it is never pruned in the same call.
                    cleanup(shareRoot);
                    cacheFolder = new File(shareRoot, stamp);
                    if (!cacheFolder.mkdirs())
                        throw new IOException("无法创建分享图片");
                }
                for (int i = 0; i < count; i++) {
                    // Stops between images once the dialog closes. The catch block then deletes
                    // what was already written.
                    if (closed) throw new IOException("分享已关闭");
                    String name = (footprintRender == null ? "阅记摘抄-" : "阅记打卡-")
                            + stamp + "-" + String.format(Locale.ROOT, "%03d", i + 1) + ".png";
                    Uri target = null;
                    OutputStream stream;
                    if (gallery) {
                        if (folder != null) {
                            // Turns the tree URI into the document URI of its root so that a child
                            // document can be created inside it.
                            Uri tree = DocumentsContract.buildDocumentUriUsingTree(
                                    folder, DocumentsContract.getTreeDocumentId(folder));
                            target = DocumentsContract.createDocument(
                                    activity.getContentResolver(), tree, "image/png", name);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/阅记");
                            // IS_PENDING = 1 keeps each entry hidden from other apps until every
                            // image is written. It is cleared after the loop.
                            values.put(MediaStore.Images.Media.IS_PENDING, 1);
                            target = activity.getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (target == null) throw new IOException("无法创建图片");
                        // Each target is recorded before it is written, so the failure path can
                        // delete a partly written entry.
                        uris.add(target);
                        stream = activity.getContentResolver().openOutputStream(target);
                    } else {
                        File file = new File(cacheFolder, name);
                        files.add(file);
                        uris.add(FileProvider.getUriForFile(activity,
                                "com.elteren.yueji.ocrfiles", file));
                        stream = new FileOutputStream(file);
                    }
                    // openOutputStream() can return null, and that case is turned into a failure.
                    if (stream == null) throw new IOException("无法写入图片");
                    try (OutputStream output = stream) {
                        // Pages are rendered at full size one at a time, and each bitmap is
                        // recycled after compressing, so only one large bitmap is held at once.
                        Bitmap bitmap = footprintRender == null
                                ? renderer.render(render.get(i), 1080)
                                : footprintRenderer.render(footprintRender, 1080);
                        try {
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                                throw new IOException("图片保存失败");
                            }
                        } finally {
                            bitmap.recycle();
                        }
                    }
                    int done = i + 1;
                    post(() -> status.setText("正在生成 " + done + " / " + count + " 张"));
                }
                // Publishes all MediaStore entries together, once every image is complete. The
                // folder and cache paths never set the pending flag.
                if (gallery && folder == null && Build.VERSION.SDK_INT >= 29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    for (Uri uri : uris) activity.getContentResolver()
                            .update(uri, values, null, null);
                }
                // Only saves are confirmed here. A share passes the operation to send(), whose
                // quota.share() launches the chooser.
                if (gallery) quota.succeeded();
                QuotaOperation finishedQuota = quota;
                post(() -> {
                    setBusy(false);
                    // The quota is cancelled if the dialog closed or the signed-in user changed
                    // during the export.
                    if (closed || !owner.equals(AccountState.activeUser(activity))) {
                        finishedQuota.cancel();
                    } else if (gallery) {
                        message("已保存 " + uris.size() + " 张图片"
                                + (folder == null ? "至相册 · 阅记" : ""));
                    } else {
                        send(uris, finishedQuota);
                    }
                });
            } catch (Exception | OutOfMemoryError error) {
                // On any failure the quota is cancelled and quota-specific errors are reported.
                // Every created gallery entry or document and every cache file is then removed,
                // with deletion errors ignored.
                if (quota != null) quota.cancel();
                if (QuotaOperation.quotaError(error)) {
                    QuotaOperation.failure(activity,
                            "share.footprint_checkin", error);
                }
                if (gallery) {
                    for (Uri uri : uris) {
                        try {
                            if (folder != null) DocumentsContract.deleteDocument(
                                    activity.getContentResolver(), uri);
                            else activity.getContentResolver().delete(uri, null, null);
                        } catch (Exception ignored) {
                        }
                    }
                }
                for (File file : files) file.delete();
                if (cacheFolder != null) cacheFolder.delete();
                Throwable failure = error;
                post(() -> {
                    setBusy(false);
                    // An API error means the quota could not be confirmed. Anything else is
                    // reported as an export failure, with a hint about storage space.
                    message(failure instanceof ApiClient.ApiError
                            ? "次数未能确认，请稍后重试"
                            : "图片导出失败，请检查剩余空间后重试");
                });
            }
        });
    }

    private void send(ArrayList<Uri> uris, QuotaOperation quota) {
        // Uses ACTION_SEND for one image and ACTION_SEND_MULTIPLE otherwise.
        Intent intent = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Putting every URI in ClipData, together with FLAG_GRANT_READ_URI_PERMISSION, lets the
        // receiving app read each FileProvider URI, not just the first.
        ClipData clip = ClipData.newUri(activity.getContentResolver(),
                footprint == null ? "阅记摘抄" : "阅记打卡", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A false return is reported as no app being able to receive the images.
        if (!quota.share(activity, intent,
                footprint == null ? "分享摘抄图片" : "分享打卡图片"))
            message("未找到可接收图片的应用，可先保存图片");
    }

    // Removes share folders older than two days.
    private static void cleanup(File root) {
        File[] children = root.listFiles();
        if (children == null) return;
        // 172_800_000 ms is 48 hours. Folders changed within that window are kept.
        long cutoff = System.currentTimeMillis() - 172_800_000L;
        for (File child : children) {
            if (child.lastModified() >= cutoff) continue;
            File[] files = child.listFiles();
            // Deletes only the files directly inside each folder, then the folder itself.
            if (files != null) for (File file : files) file.delete();
            child.delete();
        }
    }

    /**
     * Lets the host close the dialog. This still runs close() through the dismiss listener.
     */
    void dismiss() {
        dialog.dismiss();
    }

    private void close() {
        // Runs at most once, even if dismissal happens more than once.
        if (closed) return;
        closed = true;
        // Bumping generation makes any render still in flight recycle its bitmap instead of
        // displaying it.
        generation++;
        if (optionDialog != null) optionDialog.dismiss();
        pages = Collections.emptyList();
        footprintPage = null;
        // Empties the caller's excerpt list as well as this dialog's view of it.
        notes.clear();
        preview.setImageDrawable(null);
        if (shown != null) {
            shown.recycle();
            shown = null;
        }
        // Renderer closing is queued behind any running task. shutdown() still lets queued tasks
        // finish but accepts no new ones.
        worker.execute(() -> {
            if (renderer != null) renderer.close();
            if (footprintRenderer != null) footprintRenderer.close();
        });
        worker.shutdown();
    }

    private void post(Runnable action) {
        activity.runOnUiThread(() -> {
            // Drops actions after close or after the activity is destroyed, so late worker results
            // never touch dead views.
            if (!closed && !activity.isDestroyed()) action.run();
        });
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, dp(12) at density 2.75 gives 33.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(theme.text);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private TextView button(String text, Runnable action) {
        TextView view = label(text, 14, false);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(13), 0, dp(13), 0);
        view.setMinHeight(dp(48));
        view.setOnClickListener(clicked -> action.run());
        view.setFocusable(true);
        GradientDrawable highlightMask = new GradientDrawable();
        highlightMask.setCornerRadius(dp(12));
        highlightMask.setColor(Color.WHITE);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                ThemePalette.alpha(theme.primary, 32)), null, highlightMask));
        return view;
    }

    private void styleSelected(TextView view, int style, boolean selected) {
        // Each style gets a two-colour vertical gradient thumbnail. Style 0 shows dark when the
        // black note is on.
        int light = options.darkNote ? 0xff292923 : 0xffffffff;
        int[][] gradient = {{light, light}, {0xffc1d8d3, 0xffe2ece8},
                {0xff98643a, 0xfffaf8f3}, {0xff303064, 0xff303064}};
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradient[style]);
        drawable.setCornerRadius(dp(5));
        // The selected style gets a 2dp primary border. Style 0 also keeps a 1dp border when
        // unselected, so its plain thumbnail stands out against the surface.
        if (selected || style == 0) {
            drawable.setStroke(dp(selected ? 2 : 1), selected
                    ? theme.primary : theme.border);
        }
        // setCompoundDrawables() draws using existing bounds, so they are set to 36 × 24dp first.
        drawable.setBounds(0, 0, dp(36), dp(24));
        view.setCompoundDrawables(null, drawable, null, null);
        view.setTextColor(selected ? ThemePalette.onColor(theme.surface,
                theme.primary) : theme.muted);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setSelected(selected);
        view.setContentDescription(QuoteShareCards.STYLES[style]
                + (selected ? "，已选择" : "，未选择"));
    }

    private TextView settingButton(Runnable action) {
        TextView view = button("", action);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(10), dp(8), dp(10), dp(8));
        view.setMinHeight(dp(56));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private void settingSummary(TextView view, String label, String value) {
        // Shows the label in small muted text above the value. The accessibility description joins
        // them into a single phrase.
        SpannableString text = new SpannableString(label + "\n" + value);
        text.setSpan(new RelativeSizeSpan(.80f), 0, label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(theme.muted), 0, label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        view.setContentDescription(label + "：" + value);
    }

    private void divider(LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(theme.border);
        parent.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    private Switch toggle(String text, boolean checked, Consumer<Boolean> changed) {
        Switch toggle = new Switch(activity);
        toggle.setText(text);
        toggle.setTextSize(14);
        toggle.setTextColor(theme.text);
        toggle.setMinHeight(dp(52));
        toggle.setPadding(dp(4), dp(6), dp(4), dp(6));
        // The checked state is set before the listener is attached, so building the sheet does not
        // fire a change or a re-render.
        toggle.setChecked(checked);
        toggle.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{theme.primary, theme.faint}));
        toggle.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ThemePalette.mix(theme.primary, theme.surface, .30f),
                        theme.border}));
        toggle.setOnCheckedChangeListener((button, isChecked) -> changed.accept(isChecked));
        return toggle;
    }
}
