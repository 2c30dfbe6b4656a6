/*
 * Renders a 1080×1440 invitation poster for a six-character code on a worker thread and shows it
 * in a preview dialog on the UI thread. show checks the code, uses the loading flag to stop
 * overlapping renders, and hands the finished bitmap to WorkShowcaseDialog; render does all the
 * drawing and can also be called on its own. Each step rechecks active(), so the poster stops
 * working once close() is called, the activity finishes, or the signed-in account differs from the
 * one captured at construction.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

// 根据有效邀请码在底图上绘制邀请海报，并在预览对话框中展示；仅对创建时的账号有效。
public final class InvitationPoster {
    /**
     * Output size in pixels; the background image is stretched to fill this rectangle whatever its
     * own size.
     */
    private static final int WIDTH = 1080, HEIGHT = 1440;

    private final Activity activity; private final ExecutorService worker; private final String owner;
    /**
     * These fields are only changed on the UI thread, because the worker lambda posts back through
     * runOnUiThread before touching them.
     */
    private WorkShowcaseDialog preview; private boolean loading; private boolean closed;
    public InvitationPoster(Activity activity, ExecutorService worker) { this.activity = activity; this.worker = worker; owner = AccountState.activeUser(activity); }
    /**
     * An empty owner makes the poster permanently inactive, since the owner is captured only once,
     * in the constructor.
     */
    private boolean active() { return !closed && !activity.isFinishing() && !activity.isDestroyed() && !owner.isEmpty() && owner.equals(AccountState.activeUser(activity)); }
    public void show(String code) {
        // loading stays true from scheduling until the UI-thread callback runs, so repeated taps
        // start only one render.
        if (!active() || loading) return;
        if (code == null || !code.matches("[A-Z0-9]{6}")) { Toast.makeText(activity, "请先刷新邀请信息，获取有效邀请码", Toast.LENGTH_SHORT).show(); return; }
        if (preview != null) { preview.dismiss(); preview = null; }
        loading = true; Toast.makeText(activity, "正在生成邀请海报…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            final Bitmap bitmap;
            try { bitmap = render(activity, code); }
            catch (Exception | OutOfMemoryError ignored) {
                activity.runOnUiThread(() -> { loading = false; if (active()) Toast.makeText(activity, "邀请海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show(); });
                return;
            }
            activity.runOnUiThread(() -> {
                loading = false;
                // If the poster became inactive while rendering, the bitmap is recycled here
                // because no dialog will take it.
                if (!active()) { bitmap.recycle(); return; }
                WorkShowcaseDialog.ImageData data = new WorkShowcaseDialog.ImageData(bitmap, "邀请海报", "邀请海报", "阅记邀请-", null);
                preview = new WorkShowcaseDialog(activity, data, AccountUi.selectedPalette(activity));
            });
        });
    }

    static Bitmap render(Context context, String code) throws IOException {
        if (code == null || !code.matches("[A-Z0-9]{6}")) throw new IllegalArgumentException("无效的邀请码");
        Bitmap background; try (InputStream in = context.getAssets().open("share/invitation-background.jpg")) { background = BitmapFactory.decodeStream(in); }
        if (background == null) throw new IOException("无法读取邀请海报底图");
        Bitmap bitmap;
        // The background is recycled in finally once drawn, and also when creating the output
        // bitmap fails.
        try { bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888); new Canvas(bitmap).drawBitmap(background, null, new Rect(0, 0, WIDTH, HEIGHT), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); } finally { background.recycle(); }
        // 邀请码格子和说明文字整体按约 0.55% 向内缩放绘制。
        final float inset = 0.9944751f; Canvas canvas = new Canvas(bitmap); canvas.scale(inset, inset);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Cells are 104 px apart (90 width plus 14 gap), so cell 0 spans 238–328 and cell 5 spans
        // 758–848. That centres the six-cell row on x = 543, the same x used for the caption,
        // before the inset scale is applied.
        float cellWidth = 90f, gap = 14f, cellHeight = 120f; float start = 238f, top = 882f;
        for (int index = 0; index < code.length(); index++) {
            float left = start + index * (cellWidth + gap); RectF cell = new RectF(left, top, left + cellWidth, top + cellHeight);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x66FFFAF4); canvas.drawRoundRect(cell, 20f, 20f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); paint.setColor(Color.WHITE); canvas.drawRoundRect(cell, 20f, 20f, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF573B24); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            paint.setTextSize(64f); paint.setTextAlign(Paint.Align.CENTER); Paint.FontMetrics metrics = paint.getFontMetrics();
            // Subtracting half of ascent+descent, where ascent is negative, shifts the baseline so
            // the glyph's vertical middle sits on the cell centre.
            canvas.drawText(code.substring(index, index + 1), cell.centerX(), cell.centerY() - (metrics.ascent + metrics.descent) / 2f, paint);
        }
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); paint.setTextSize(21f); paint.setColor(0xFF886C50);
        canvas.drawText("注册时或注册后24小时内填写", 543f, 1040f, paint);
        return bitmap;
    }

    /**
     * The save-folder request code is consumed and returns true even when inactive, so callers
     * stop dispatching it; any other code returns false.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) { if (requestCode != WorkShowcaseDialog.PICK_SAVE_FOLDER) return false; if (active() && preview != null) preview.handleResult(resultCode, data); return true; }
    /**
     * Setting closed first makes a render still in flight recycle its bitmap instead of opening a
     * dialog.
     */
    public void close() { closed = true; if (preview != null) { preview.dismiss(); preview = null; } }
}
