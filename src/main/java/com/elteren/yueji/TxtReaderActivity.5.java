package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class TxtReaderActivity extends Activity {
    /**
     * THEMES holds the display names and runs parallel to THEME_IDS by index.
     */
    private static final String[] THEMES = {"跟随阅记", "夜间", "纸张", "暖白", "淡绿"};
    private static final String[] THEME_IDS = {"current", "night", "paper", "warm", "green"};
    private static final String PREF_PHOTO_THEMES = "reader_photo_themes";
    private static final int REQUEST_PHOTO = 23;
    private int accent;
    private TextView autoTurnControl;
    private boolean autoTurnEnabled;
    private int background;
    private TextView chapterLabel;
    private TextView content;
    private boolean destroyed;
    private LinearLayout dock;
    private int fontSize;
    private LinearLayout footer;
    private int ink;
    private int modalDepth;
    private Runnable photoPreviewRefresh;
    private long photoRevision;
    private Consumer<String> photoThemeReady;
    private SharedPreferences prefs;
    private int[] previewColors;
    private String previewThemeId;
    private TextView progressLabel;
    private long readSince;
    private Bitmap readerPhoto;
    private boolean rebuilding;
    private FrameLayout root;
    private ReaderScroll scroll;
    private LinearLayout topBar;
    private View topBarSurface;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String appliedReaderFont = "";
    private String readerPhotoId = "";
    private String requestedPhotoId = "";
    private String photoPickerOwner = "";
    private int previewLine = -1;
    private int previewMargin = -1;
    private int previewLetter = -1;
    private int previewPhotoOverlay = -1;

    private void watchDialog(Dialog dialog, Runnable cleanup) {
        // 弹窗显示时暂停阅读计时，关闭后重新开始计时或启动自动翻页。
        if (modalDepth++ == 0) {
            savePosition(true);
            readSince = 0;
        }
        if (dialog.getWindow() != null) {
            // Dialog windows get the same status-bar flags, system UI flags and brightness as the
            // reader window, so the bars do not change while a dialog is open.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) {
                dialog.getWindow().setStatusBarContrastEnforced(false);
            }
            dialog.getWindow().getDecorView().setSystemUiVisibility(systemBarFlags());
            applyReaderDialogBrightness(dialog);
        }
        dialog.setOnDismissListener(closedDialog -> {
            if (cleanup != null) {
                cleanup.run();
            }
            modalDepth--;
            // While the reader is rebuilding, the timer stays stopped even after the last dialog
            // closes.
            if (modalDepth == 0 && !rebuilding) {
                readSince = SystemClock.elapsedRealtime();
            }
            if (autoTurnEnabled) {
                scheduleAutoTurn();
            }
        });
    }

    private void applyWindowSettings() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        applySystemBars();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = readerWindowBrightness();
        getWindow().setAttributes(params);
        applyReaderDim();
    }

    private float readerWindowBrightness() {
        if (prefs.getBoolean("system_brightness", true)) {
            return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        // The level is clamped to 1..100 and mapped to 0.01..1.0, so the default 70 gives 0.7.
        return Math.max(1, Math.min(100, prefs.getInt("reader_brightness", 70))) / 100f;
    }

    private void applyReaderDim() {
        if (root == null) {
            return;
        }
        int alpha = readerDimAlpha();
        root.setForeground(alpha == 0 ? null : new android.graphics.drawable.ColorDrawable(Color.argb(alpha, 0, 0, 0)));
    }

    private int readerDimAlpha() {
        // The dim overlay applies only to dark backgrounds, meaning those with a contrast ratio
        // above 4.5 against white.
        if (prefs.getBoolean("system_brightness", true)
                || ThemePalette.contrastRatio(background, Color.WHITE) <= 4.5) {
            return 0;
        }
        int strength = prefs.getInt("reader_brightness", 70);
        // Only levels below 20 dim the page, from 0 to 85 alpha. For example, level 10 gives
        // round(85*10/19) = 45 and level 1 gives 85.
        return Math.round(85f * Math.max(0, 20 - strength) / 19f);
    }

    private void applyReaderDialogBrightness(Dialog dialog) {
        if (dialog.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.screenBrightness = readerWindowBrightness();
        dialog.getWindow().setAttributes(params);
        int alpha = readerDimAlpha();
        dialog.getWindow().getDecorView().setForeground(alpha == 0
                ? null
                : new android.graphics.drawable.ColorDrawable(Color.argb(alpha, 0, 0, 0)));
    }

    private void applyTheme() {
        String theme = effectiveReaderThemeId();
        int[] fallback = themeDefaults(theme);
        boolean current = theme.equals("current");
        // Preview colours take precedence over saved ones. The "current" theme ignores saved
        // colours, but its spacing and margins are still read from preferences.
        background = previewColors == null
                ? (current ? fallback[0] : prefs.getInt("theme_" + theme + "_background", fallback[0]))
                : previewColors[0];
        ink = previewColors == null
                ? (current ? fallback[1] : prefs.getInt("theme_" + theme + "_ink", fallback[1]))
                : previewColors[1];
        accent = previewColors == null
                ? (current ? fallback[2] : prefs.getInt("theme_" + theme + "_accent", fallback[2]))
                : previewColors[2];
        root.setBackgroundColor(background);
        applyPhotoBackground(theme);
        content.setTextColor(ink);
        content.setTextSize(fontSize);
        content.setLineSpacing(
                dp(previewLine < 0 ? prefs.getInt("theme_" + theme + "_line", 6) : previewLine),
                1.12f);
        // Letter spacing is stored in hundredths of an em, so 5 means 0.05.
        content.setLetterSpacing(
                (previewLetter < 0
                        ? prefs.getInt("theme_" + theme + "_letter", 0)
                        : previewLetter) / 100f);
        int side = dp(previewMargin < 0
                ? prefs.getInt("theme_" + theme + "_margin", 22)
                : previewMargin);
        content.setPadding(side, dp(18), side, dp(18));
        appliedReaderFont = effectiveReaderFont();
        content.setTypeface(readerTypeface(appliedReaderFont));
        int panel = menuSurface();
        for (LinearLayout bars : new LinearLayout[]{topBar, dock, footer}) {
            // Only the dock gets the panel colour; the other bars stay transparent, and the top
            // bar's colour comes from topBarSurface.
            bars.setBackgroundColor(bars == dock ? panel : Color.TRANSPARENT);
            for (int i = 0; i < bars.getChildCount(); i++) {
                if (bars.getChildAt(i) instanceof TextView) {
                    ((TextView) bars.getChildAt(i)).setTextColor(ink);
                }
            }
            for (int i = 0; i < bars.getChildCount(); i++) {
                bars.getChildAt(i).invalidate();
            }
        }
        topBarSurface.setBackgroundColor(panel);
        chapterLabel.setTextColor(accent);
        progressLabel.setTextColor(accent);
        autoTurnControl.setTextColor(accent);
        getWindow().setNavigationBarColor(background);
        applySystemBars();
        applyReaderDim();
    }

    private boolean isPhotoTheme(String theme) {
        // This matches "photo_" followed by a 36-character lowercase UUID, the form built when a
        // crop is saved.
        return theme != null && theme.matches("photo_[a-f0-9-]{36}");
    }

    private File photoThemeFile(String theme) {
        return new File(new File(AppStorage.records(this), "reader-backgrounds"), theme + ".jpg");
    }

    private List<String> photoThemeIds() {
        List<String> result = new ArrayList<>();
        // An empty preference splits into one empty item, which fails the pattern, so the result
        // is an empty list. Duplicates and malformed ids are dropped.
        for (String item : prefs.getString(PREF_PHOTO_THEMES, "").split(",")) {
            if (isPhotoTheme(item) && !result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private List<String> readerThemeIds() {
        List<String> result = new ArrayList<>(Arrays.asList(THEME_IDS));
        result.addAll(photoThemeIds());
        return result;
    }

    private String defaultThemeName(String theme) {
        int index = Arrays.asList(THEME_IDS).indexOf(theme);
        // Any id outside the built-in list is treated as a photo theme.
        return index < 0 ? "图片背景" : THEMES[index];
    }

    private android.graphics.drawable.Drawable photoDrawable(Bitmap source, int panel,
                                                             int veil) {
        return photoDrawable(source, panel, veil, 0);
    }

    private android.graphics.drawable.Drawable photoDrawable(Bitmap source, int panel,
                                                             int veil, int radius) {
        return new android.graphics.drawable.BitmapDrawable(getResources(), source) {
            private final Paint tint = new Paint();

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // The larger ratio makes the image cover the bounds with the overflow clipped. For
                // example, a 1000x1000 image in 1080x1920 scales by 1.92 to 1920x1920.
                float scale = Math.max(bounds.width() / (float) source.getWidth(),
                        bounds.height() / (float) source.getHeight());
                float width = source.getWidth() * scale;
                float height = source.getHeight() * scale;
                canvas.save();
                if (radius > 0) {
                    Path clip = new Path();
                    clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
                    canvas.clipPath(clip);
                } else {
                    canvas.clipRect(bounds);
                }
                canvas.drawBitmap(source, null, new RectF(
                        bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                        bounds.centerX() + width / 2, bounds.centerY() + height / 2),
                        getPaint());
                tint.setColor(panel);
                // 按用户设置的遮罩百分比在图片上叠加背景色。
                tint.setAlpha(Math.round(veil * 255 / 100f));
                canvas.drawRect(bounds, tint);
                canvas.restore();
            }

            @Override
            public void getOutline(android.graphics.Outline outline) {
                outline.setRoundRect(getBounds(), radius);
            }
        };
    }

    private void roundReaderPreview(View view, int radius) {
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View target, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    private void applyPhotoBackground(String theme) {
        if (!isPhotoTheme(theme) || !FeatureGate.allowed(this, "reading.photo_background")) {
            // Bumping the revision cancels any decode still in flight, and clearing the pending id
            // lets the same photo be requested again later.
            photoRevision++;
            requestedPhotoId = "";
            return;
        }
        int veil = previewPhotoOverlay < 0
                ? prefs.getInt("theme_" + theme + "_overlay", 30)
                : previewPhotoOverlay;
        if (theme.equals(readerPhotoId) && readerPhoto != null) {
            root.setBackground(photoDrawable(readerPhoto, background, veil));
            return;
        }
        // A decode for this photo is already queued, so a repeated applyTheme does not start a
        // second one.
        if (theme.equals(requestedPhotoId)) {
            return;
        }
        requestedPhotoId = theme;
        // Each request takes a new revision, so a decode that finishes after a later request, or
        // after a switch to a plain theme, sees a mismatch and is thrown away instead of replacing
        // the newer photo.
        long revision = ++photoRevision;
        File file = photoThemeFile(theme);
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError ignored) {
                // 解码失败按无法读取处理。
            }
            final Bitmap decoded = loaded;
            runOnUiThread(() -> {
                // A stale, late or unwanted bitmap is recycled here because nothing else holds a
                // reference to it.
                if (destroyed || revision != photoRevision
                        || !theme.equals(effectiveReaderThemeId())) {
                    if (decoded != null) {
                        decoded.recycle();
                    }
                    return;
                }
                // The pending id is cleared before the null check so that a failed read can be
                // retried by the next applyTheme.
                requestedPhotoId = "";
                if (decoded == null) {
                    Toast.makeText(this, "背景图片无法读取，请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                readerPhoto = decoded;
                readerPhotoId = theme;
                // readerPhotoId is already set, so this nested applyTheme takes the cached branch
                // above and does not load again.
                applyTheme();
                if (theme.equals(previewThemeId) && photoPreviewRefresh != null) {
                    photoPreviewRefresh.run();
                }
            });
        });
    }

    private void drawReaderBackground(Canvas canvas) {
        canvas.drawColor(background);
        // The photo is drawn only when the cached bitmap belongs to the theme now in effect.
        if (readerPhoto == null || !readerPhotoId.equals(effectiveReaderThemeId())) {
            return;
        }
        int veil = previewPhotoOverlay < 0
                ? prefs.getInt("theme_" + readerPhotoId + "_overlay", 30)
                : previewPhotoOverlay;
        android.graphics.drawable.Drawable photo = photoDrawable(readerPhoto, background, veil);
        photo.setBounds(0, 0, root.getWidth(), root.getHeight());
        canvas.save();
        // The canvas is shifted by the scroll view's offset so the photo lines up with the
        // root-sized background drawn behind it.
        canvas.translate(-scroll.getLeft(), -scroll.getTop());
        photo.draw(canvas);
        canvas.restore();
    }

    private void choosePhotoBackground(LinearLayout hostPanel, Runnable refresh, Dialog owner) {
        if (!Membership.gate(this, "reading.photo_background")) {
            return;
        }
        // The account is recorded so the crop step can detect a switch of account.
        photoPickerOwner = AccountState.activeUser(this);
        photoThemeReady = theme -> customizeTheme(theme, hostPanel, refresh, owner, true);
        List<Intent> requests = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            requests.add(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"));
        }
        requests.add(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"));
        requests.add(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
        // Pickers are tried in order and the first one that resolves wins.
        for (Intent request : requests) {
            try {
                startActivityForResult(request, REQUEST_PHOTO);
                return;
            } catch (ActivityNotFoundException ignored) {
                // 继续尝试下一个图片选择方式。
            }
        }
        // No picker was found, so the callback is dropped and no stale result can trigger a crop.
        photoThemeReady = null;
        Toast.makeText(this, "没有可用的图库，请安装或启用图片选择应用", Toast.LENGTH_LONG).show();
    }

    private void cropPhotoBackground(Bitmap sample,
                                     java.util.function.Consumer<String> selected) {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        ReaderPhotoCropView cropper = new ReaderPhotoCropView(this, sample,
                displayWidth / (float) displayHeight);
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(8), dp(16), dp(8));
        panel.addView(label("拖动或双指缩放，裁剪框与当前屏幕大小一致。", 13, false));
        panel.addView(cropper, new LinearLayout.LayoutParams(-1,
                Math.min(dp(420), (int) (displayHeight * 0.52f))));
        AlertDialog dialog = readerAlert()
                .setTitle("裁剪阅读背景")
                .setView(panel)
                .setNegativeButton("取消", null)
                .setPositiveButton("下一步", null)
                .create();
        // The flag blocks repeated taps on the positive button and tells the dismiss cleanup not
        // to recycle the sample while the worker still reads it.
        boolean[] working = {false};
        watchDialog(dialog, () -> {
            if (!working[0] && !sample.isRecycled()) {
                sample.recycle();
            }
        });
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (working[0]) {
                return;
            }
            working[0] = true;
            cropper.setEnabled(false);
            // The dialog cannot be cancelled during the save, because cancelling would recycle the
            // sample under the worker.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            RectF visible = cropper.sourceBounds();
            String theme = "photo_" + UUID.randomUUID();
            File file = photoThemeFile(theme);
            // The longest side is capped at 2000 px, so 1440x3200 becomes 0.625, which gives a
            // 900x2000 target with the screen's aspect ratio.
            float downscale = Math.min(1f, 2000f / Math.max(displayWidth, displayHeight));
            int targetWidth = Math.max(1, Math.round(displayWidth * downscale));
            int targetHeight = Math.max(1, Math.round(displayHeight * downscale));
            worker.execute(() -> {
                Bitmap cropped = null;
                try {
                    // The account is checked before writing, and again on the UI thread, because
                    // it may change while the crop runs.
                    if (!photoPickerOwner.equals(AccountState.activeUser(this))) {
                        throw new Exception("账号已切换，请重新选择图片");
                    }
                    File folder = file.getParentFile();
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new Exception("无法创建背景目录");
                    }
                    cropped = ReaderPhotoCropView.crop(sample, visible,
                            targetWidth, targetHeight);
                    try (OutputStream output = new FileOutputStream(file)) {
                        if (!cropped.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                            throw new Exception("图片保存失败");
                        }
                    }
                    Bitmap result = cropped;
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        sample.recycle();
                        // If the account changed or the activity closed meanwhile, the new file
                        // and bitmap are discarded.
                        if (destroyed || !photoPickerOwner.equals(AccountState.activeUser(this))) {
                            result.recycle();
                            file.delete();
                            return;
                        }
                        readerPhoto = result;
                        readerPhotoId = theme;
                        selected.accept(theme);
                    });
                } catch (Exception | OutOfMemoryError error) {
                    if (cropped != null) {
                        cropped.recycle();
                    }
                    file.delete();
                    runOnUiThread(() -> {
                        working[0] = false;
                        cropper.setEnabled(true);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        Toast.makeText(this, "图片处理失败，请选择较小的照片后重试", Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }

    private void deletePhotoTheme(String theme) {
        List<String> themes = photoThemeIds();
        themes.remove(theme);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(PREF_PHOTO_THEMES, TextUtils.join(",", themes));
        // Every per-theme setting stored under this photo's key prefix is removed along with the
        // list entry.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("theme_" + theme + "_")) {
                editor.remove(key);
            }
        }
        // When the deleted photo is the active theme, the editor goes to saveReaderTheme with a
        // reset to "current" instead of being applied here.
        if (prefs.getString("reader_theme", "current").equals(theme)) {
            saveReaderTheme(editor, "current");
        } else {
            editor.apply();
        }
        photoThemeFile(theme).delete();
        // The cached bitmap reference is dropped so it is never drawn for a removed theme.
        if (readerPhotoId.equals(theme)) {
            readerPhoto = null;
            readerPhotoId = "";
        }
    }
}
