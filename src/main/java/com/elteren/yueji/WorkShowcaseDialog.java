/*
 * Shows a full-screen preview dialog for one of three kinds of shareable image: a card for each
 * work in a list of ids, one list card, or a bitmap supplied by the caller. It can save or share
 * that image as a PNG. The constructor builds the views, and refresh() renders a 540-wide preview
 * on a single background thread. Each render is tagged with a generation number, and the UI thread
 * applies the result only if that number is still current, the dialog is open and the same user is
 * active. Export re-renders the image 1080 wide on the same thread, inside a quota operation.
 * close() invalidates pending work, then releases the renderers on that thread before shutting it
 * down.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.account.ApiClient;
import com.elteren.yueji.entitlement.QuotaOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

final class WorkShowcaseDialog {
    /**
     * Request code for the folder picker that save() opens below API 29; the host activity must
     * pass the matching result to handleResult().
     */
    static final int PICK_SAVE_FOLDER = 78;
    private final Activity activity; private final Dialog dialog; private final Store store; private final List<Long> ids;
    private final ThemePalette theme; private final ToIntFunction<String> color; private final View template, appearance, credit, save, share;
    private final TextView counter; private final ImageView image; private final ScrollView scroll;
    /**
     * One thread with an unbounded queue, so renders, exports and cleanup run one after another.
     * renderer and listRenderer are assigned only inside its tasks.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final String owner; private final ListShareCard.Data listData;
    /**
     * Holds a ready-made bitmap with its export labels. The two-argument constructor fills in the
     * statistics-export defaults and the feature gate "stats.heatmap_export".
     */
    final static class ImageData {
        final Bitmap bitmap; final String title, exportLabel, filePrefix, feature;
        ImageData(Bitmap bitmap, String title) {
            this(bitmap, title, "统计长图", "阅记统计-", "stats.heatmap_export");
        }
        ImageData(Bitmap bitmap, String title, String exportLabel, String filePrefix, String feature) {
            this.bitmap = bitmap; this.title = title; this.exportLabel = exportLabel; this.filePrefix = filePrefix; this.feature = feature;
        }
    }
    /**
     * style is the template index (0 or 1). loading and exporting gate every button through
     * updateActions().
     */
    private final ImageData imageData; private int style; private boolean monochrome; private boolean loading, exporting;
    /**
     * Each refresh increments generation. Background tasks compare the number they captured with
     * it and drop stale results. closed is volatile because worker tasks read it.
     */
    private volatile boolean closed; private WorkShareCard renderer; private int position; private WorkShareCard.Data loaded;
    private ListShareCard listRenderer; private volatile int generation; private Dialog creditDialog; private Bitmap preview;
    WorkShowcaseDialog(Activity activity, Store store, List<Long> ids, ThemePalette theme, ToIntFunction<String> color) {
        this(activity, store, ids, theme, color, null);
    }
    /**
     * List mode uses a single placeholder id 0, so ids is non-empty and position stays 0. Cover
     * colours fall back to the theme primary.
     */
    WorkShowcaseDialog(Activity activity, ListShareCard.Data listData, ThemePalette theme) {
        this(activity, null, java.util.Collections.singletonList(0L), theme, name -> theme.primary, listData);
    }
    private WorkShowcaseDialog(Activity activity, Store store, List<Long> ids, ThemePalette theme, ToIntFunction<String> color, ListShareCard.Data listData) {
        this(activity, store, ids, theme, color, listData, null);
    }
    /**
     * Image mode uses the same single placeholder id and primary colour; listData stays null.
     */
    WorkShowcaseDialog(Activity activity, ImageData imageData, ThemePalette theme) {
        this(activity, null, java.util.Collections.singletonList(0L), theme, name -> theme.primary, null, imageData);
    }
    private WorkShowcaseDialog(Activity activity, Store store, List<Long> ids, ThemePalette theme, ToIntFunction<String> color, ListShareCard.Data listData, ImageData imageData) {
        super();
        // The active user is captured once. Render results, credit refreshes and finished exports
        // are dropped or cancelled if the active user later differs.
        this.activity = activity; owner = AccountState.activeUser(activity); this.store = store; this.ids = new ArrayList<>(ids); this.theme = theme; this.color = color; this.listData = listData; this.imageData = imageData;
        // The check runs after the copy, so an empty list throws before any view or dialog exists.
        if (ids.isEmpty()) throw new IllegalArgumentException("没有作品");
        // Any stored value other than 1 becomes 0, and toggling with 1 - style keeps style within
        // 0 and 1.
        style = activity.getPreferences(Context.MODE_PRIVATE).getInt("work_showcase_template", 0) == 1 ? 1 : 0;
        monochrome = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("work_showcase_cover_monochrome", true);
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = column(); root.setBackgroundColor(theme.background);
        LinearLayout top = row(); top.setPadding(dp(12), dp(4), dp(12), 0);
        top.addView(new View(activity), new LinearLayout.LayoutParams(dp(48), dp(48)));
        counter = new TextView(activity); counter.setTextSize(12); counter.setTextColor(theme.muted); counter.setGravity(Gravity.CENTER);
        top.addView(counter, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(action("close", imageData != null ? "关闭统计分享预览" : listData == null ? "收起作品记录" : "关闭清单长图", this::dismiss), new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Swiping up on the top bar dismisses the dialog.
        float[] downY = {0f};
        // Touches on the top bar are consumed. Release dismisses only when the finger ended more
        // than 36dp above where it went down: down at y=100 and up at y=40 at density 1 gives -60
        // < -36, so the dialog closes.
        top.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY[0] = event.getY();
            else if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() - downY[0] < -dp(36)) { view.performClick(); dismiss(); } return true; });
        root.addView(top);
        image = new ImageView(activity); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(dp(16), dp(4), dp(16), dp(12));
        // A clear horizontal swipe switches to the previous or next work.
        scroll = new ScrollView(activity) {
            private float x, y; private boolean switched;
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) { x = event.getX(); y = event.getY(); switched = false; }
                // Paging applies only with more than one id and never during an export.
                if (action == MotionEvent.ACTION_MOVE && !switched && !exporting && ids.size() > 1) {
                    float moveX = event.getX() - x, moveY = event.getY() - y;
                    // The swipe must exceed 48dp horizontally and be 1.5 times the vertical
                    // travel. For moveX=-60dp and moveY=30dp, 60 > 45, so move(1) pages forward.
                    if (Math.abs(moveX) > dp(48) && Math.abs(moveX) > Math.abs(moveY) * 1.5f) {
                        // A synthetic cancel lets the ScrollView abandon any scroll or press
                        // already under way before the page changes.
                        MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle();
                        switched = true; move(moveX < 0 ? 1 : -1); return true; } }
                // After a switch, the remaining events of that gesture are swallowed until the
                // next ACTION_DOWN resets switched.
                return switched || super.dispatchTouchEvent(event); }
        };
        scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(true);
        // Wrapping the image in a centred column lets fillViewport centre previews shorter than
        // the screen.
        LinearLayout canvas = column(); canvas.setGravity(Gravity.CENTER); canvas.addView(image, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(canvas); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = row(); bottom.setPadding(dp(14), dp(4), dp(14), dp(10));
        // Ignored while loading or exporting. Otherwise it flips style between 0 and 1, persists
        // it, and re-renders.
        template = action("template", "切换作品记录模板", () -> { if (!loading && !exporting) { style = 1 - style;
            activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("work_showcase_template", style).apply(); refresh(); } });
        if (listData != null || imageData != null) template.setVisibility(View.GONE);
        bottom.addView(template, new LinearLayout.LayoutParams(dp(48), dp(48)));
        appearance = action("appearance", "切换封面黑白或原彩", () -> { if (!loading && !exporting) { monochrome = !monochrome;
            activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("work_showcase_cover_monochrome", monochrome).apply(); refresh(); } });
        bottom.addView(appearance, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The chooser is opened from the loaded work's credit data. Its callback re-renders only
        // if the dialog is still open for the same user, and the chooser is kept so close() can
        // dismiss it.
        credit = action("rank_actor", "选择展示字段", () -> { if (!loading && !exporting && loaded != null && !closed) creditDialog = loaded.credit.choose(activity, theme, () -> { if (!closed && owner.equals(AccountState.activeUser(activity))) refresh(); }); });
        credit.setVisibility(listData == null && imageData == null ? View.VISIBLE : View.GONE);
        bottom.addView(credit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bottom.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        save = action("save", imageData != null ? "保存" + imageData.exportLabel : listData == null ? "保存当前作品图片" : "保存清单长图", this::save); share = action("share", imageData != null ? "分享" + imageData.exportLabel : listData == null ? "分享当前作品图片" : "分享清单长图", () -> export(false, null));
        bottom.addView(save, new LinearLayout.LayoutParams(dp(48), dp(48))); bottom.addView(share, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(bottom);
        // The quota badge appears only in work mode, the only mode that begins a counted quota
        // operation on export.
        if (listData == null && imageData == null) { TextView entitlement = QuotaViews.badge(activity, "share.work_record_image");
            entitlement.setGravity(Gravity.CENTER); root.addView(entitlement, new LinearLayout.LayoutParams(-1, -2)); }
        dialog.setContentView(root);
        // Routing dismissal through close() means the back button releases bitmaps and the worker
        // just as dismiss() does.
        dialog.setOnDismissListener(done -> close()); dialog.show(); Window window = dialog.getWindow();
        if (window != null) { PageTransitions.dialog(window); window.setBackgroundDrawable(new ColorDrawable(theme.background)); window.setLayout(-1, -1);
            window.setStatusBarColor(theme.background); window.setNavigationBarColor(theme.background);
            // Dark system-bar icons are requested when the background contrasts with black by more
            // than 4.5.
            window.getDecorView().setSystemUiVisibility(ThemePalette.contrastRatio(theme.background, Color.BLACK) > 4.5 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0); }
        // Work cards need the serif font. Until it is ensured, loading stays true so every action
        // except close stays disabled.
        if (listData != null || imageData != null || AppFonts.available(activity, "builtin:yueji-serif")) refresh();
        else { loading = true; updateActions(); AppFonts.ensure(activity, "builtin:yueji-serif", done -> refresh()); }
    }
    /**
     * Inserts the given view into the root column directly above the scroll area; scroll's parent
     * must be that LinearLayout.
     */
    void setNavigation(View navigation) { LinearLayout holder = (LinearLayout) scroll.getParent(); holder.addView(navigation, holder.indexOfChild(scroll)); }
    /**
     * Wraps with floorMod, so start 0, movement -1, size 5 gives 4, and start 4, movement 1 gives
     * 0. A size of zero or less returns 0.
     */
    static int circular(int start, int movement, int size) { return size <= 0 ? 0 : Math.floorMod(start + movement, size); }
    private void move(int movement) { position = circular(position, movement, ids.size()); refresh(); }
    /**
     * Schedules a render of the current position; does nothing after close or while an export
     * runs.
     */
    private void refresh() {
        if (closed || exporting) return;
        // Style, monochrome and id are captured now, so toggles made later do not change this
        // task; they start a newer request instead.
        int request = ++generation, wantedStyle = style; boolean wantedMonochrome = monochrome; long id = ids.get(position);
        counter.setText(imageData != null ? imageData.title : listData == null ? (position + 1) + " / " + ids.size() : listData.title);
        // Unstarted renders are dropped from the queue. A render already running finishes, but its
        // result fails the generation check.
        counter.setContentDescription(counter.getText()); loading = true; image.setAlpha(.55f); updateActions(); worker.getQueue().clear();
        worker.execute(() -> { try {
            if (closed) return;
            // Work mode reloads data only when the id changed, closing the previous renderer first
            // so its resources are released before the next one is built.
            if (imageData == null && listData == null && (loaded == null || loaded.id != id)) {
                if (renderer != null) { renderer.close(); renderer = null; loaded = null; }
                WorkShareCard.Data data = WorkShareCard.Data.load(activity, store, id); if (closed) return;
                renderer = new WorkShareCard(activity, AppStorage.covers(activity), data, color.applyAsInt(data.cover)); loaded = data; }
            // A newer request or a close makes this task stop before the costly render.
            if (request != generation || closed) return;
            if (loaded != null) loaded.updateCredit(); if (listData != null && listRenderer == null) listRenderer = new ListShareCard(listData, AppStorage.covers(activity), theme);
            // Previews use width 540; exports render again at 1080.
            Bitmap bitmap = renderImage(540, wantedStyle, wantedMonochrome);
            String renderedTitle = imageData != null ? imageData.title : listData == null ? loaded.title : listData.title;
            // The new preview is shown before the old one is recycled. A result that arrives
            // stale, after close or for another user is recycled unused.
            activity.runOnUiThread(() -> { if (!closed && request == generation && owner.equals(AccountState.activeUser(activity))) { Bitmap old = preview; preview = bitmap; image.setImageBitmap(preview); if (old != null) old.recycle();
                image.setContentDescription(renderedTitle + "，" + (imageData != null ? "统计长图" : listData != null ? "清单长图" : wantedStyle == 0 ? "小票记录" : "数据仪表盘"));
                image.setAlpha(1f); scroll.scrollTo(0, 0); loading = false; updateActions(); } else bitmap.recycle(); });
        } catch (Exception | OutOfMemoryError error) { activity.runOnUiThread(() -> { if (!closed && request == generation) { loading = false; image.setImageDrawable(null);
            if (preview != null) { preview.recycle(); preview = null; } updateActions();
            message(imageData != null ? imageData.title + "预览生成失败，请稍后重试" : listData != null ? "清单预览生成失败，请稍后重试" : "作品预览生成失败，请换一部或稍后重试"); } }); } });
    }
    /**
     * Image mode scales the supplied bitmap. A 1200x3000 source at width 540 gives 540x1350, from
     * round(3000*540/1200). At 1080 the source's own width is kept, and a narrower source is
     * copied rather than enlarged. Returning a copy lets callers recycle the result without
     * touching imageData.bitmap.
     */
    private Bitmap renderImage(int width, int wantedStyle, boolean wantedMonochrome) {
        if (imageData == null) return listData == null ? renderer.render(wantedStyle, width, wantedMonochrome) : listRenderer.render(width);
        Bitmap source = imageData.bitmap;
        int targetWidth = width == 1080 ? source.getWidth() : Math.min(width, source.getWidth());
        if (targetWidth == source.getWidth()) return source.copy(Bitmap.Config.ARGB_8888, false);
        return Bitmap.createScaledBitmap(source, targetWidth,
                Math.max(1, Math.round((float) (source.getHeight() * targetWidth) / source.getWidth())), true); }
    /**
     * The template button needs only idle state, so it stays usable after a failed render; the
     * other actions also need a preview.
     */
    private void updateActions() { boolean ready = !loading && !exporting && preview != null; credit.setEnabled(ready); credit.setAlpha(ready ? 1f : .4f);
        // The cover-colour toggle appears only for work cards on template 0.
        appearance.setVisibility(listData == null && imageData == null && style == 0 ? View.VISIBLE : View.GONE); appearance.setEnabled(ready); appearance.setAlpha(ready ? 1f : .4f);
        appearance.setContentDescription(monochrome ? "封面：黑白，点击切换原彩" : "封面：原彩，点击切换黑白"); appearance.setTooltipText(appearance.getContentDescription()); appearance.invalidate();
        template.setEnabled(!loading && !exporting); save.setEnabled(ready); share.setEnabled(ready); template.setAlpha(template.isEnabled() ? 1f : .4f); save.setAlpha(ready ? 1f : .4f); share.setAlpha(ready ? 1f : .4f);
        template.setContentDescription(style == 0 ? "切换至数据仪表盘" : "切换至小票记录"); template.setTooltipText(template.getContentDescription()); template.invalidate(); }
    /**
     * API 29 and above write straight into MediaStore. Older versions ask for a folder, and the
     * export continues in handleResult().
     */
    private void save() { if (!loading && !exporting && preview != null) { if (Build.VERSION.SDK_INT >= 29) export(true, null);
        else try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVE_FOLDER); }
        catch (ActivityNotFoundException missing) { message("未找到保存位置选择器"); } } }
    /**
     * Canceled or empty results are ignored. The method always reports the result as handled, and
     * export() re-checks its own guards.
     */
    boolean handleResult(int code, Intent data) { if (!closed && code == Activity.RESULT_OK && data != null && data.getData() != null) export(true, data.getData()); return true; }
    private void export(boolean save, Uri targetFolder) {
        // exporting is set on the UI thread before the task is queued, which blocks refresh() and
        // every toggle until the task ends.
        if (loading || exporting || preview == null || closed) return; exporting = true; updateActions();
        int wantedStyle = style; boolean wantedMonochrome = monochrome;
        worker.execute(() -> { QuotaOperation operation = null; Uri exported = null; File temporary = null; try {
            // The feature check may throw Membership.Denied, which the catch below turns into a
            // membership prompt.
            if (imageData != null && imageData.feature != null) Membership.require(activity, imageData.feature);
            // Only work mode passes a feature name; the other modes pass null.
            operation = QuotaOperation.begin(activity, listData == null && imageData == null ? "share.work_record_image" : null, owner);
            // A closed dialog or missing renderer is turned into an IOException, so the catch path
            // cancels the quota and cleans up.
            if (closed || (imageData == null && (listData == null ? renderer == null : listRenderer == null))) throw new IOException("预览已关闭");
            // The file name is the mode's prefix, the current time in milliseconds and ".png".
            String name = (imageData != null ? imageData.filePrefix : listData == null ? "阅记作品-" : "阅记清单-") + System.currentTimeMillis() + ".png";
            if (save) { if (targetFolder != null) {
                    // The picked tree URI is resolved to its root document, which becomes the
                    // parent of the new file.
                    Uri parent = DocumentsContract.buildDocumentUriUsingTree(targetFolder, DocumentsContract.getTreeDocumentId(targetFolder));
                    exported = DocumentsContract.createDocument(activity.getContentResolver(), parent, "image/png", name);
                } else { ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/阅记");
                    // Kept pending until the image has been written.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    exported = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); }
            } else { File folder = new File(activity.getCacheDir(), "work-share");
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建分享文件夹");
                // Shared files older than a day are removed.
                File[] expired = folder.listFiles(); if (expired != null) for (File file : expired) if (System.currentTimeMillis() - file.lastModified() > 24L * 60 * 60 * 1000) file.delete();
                // The file itself is created only when the FileOutputStream opens it below.
                temporary = new File(folder, name);
                exported = FileProvider.getUriForFile(activity, "top.xiaostudio.yueji.ocrfiles", temporary); }
            if (exported == null) throw new IOException("无法创建图片");
            // Saves write through the content resolver, and shares write to the cache file. Either
            // way the image is rendered again at 1080 rather than reusing the 540 preview.
            try (OutputStream output = save ? activity.getContentResolver().openOutputStream(exported) : new FileOutputStream(temporary)) {
                if (output == null) throw new IOException("无法写入图片"); Bitmap exportBitmap = renderImage(1080, wantedStyle, wantedMonochrome);
                // A false return from compress counts as failure. The export bitmap is recycled on
                // both paths.
                try { if (!exportBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("图片保存失败"); }
                finally { exportBitmap.recycle(); } }
            // Clears the pending flag set on insert; only the MediaStore path sets it.
            if (save && targetFolder == null && Build.VERSION.SDK_INT >= 29) { ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0); activity.getContentResolver().update(exported, done, null, null); }
            // Saving marks the quota operation succeeded at once. For sharing, the operation goes
            // to share() together with the intent.
            if (save) operation.succeeded(); QuotaOperation finished = operation; Uri finalUri = exported;
            // If the dialog closed or the user changed meanwhile, the operation is cancelled and
            // no message or share sheet appears.
            activity.runOnUiThread(() -> { exporting = false; if (closed || !owner.equals(AccountState.activeUser(activity))) finished.cancel(); else { updateActions(); if (save) message("图片已保存");
                else { Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, finalUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   send.setClipData(ClipData.newUri(activity.getContentResolver(), imageData != null ? imageData.title : listData == null ? "阅记作品" : "阅记清单", finalUri));
                   // share() returning false means no app accepted the intent.
                   if (!finished.share(activity, send, imageData != null ? "分享" + imageData.exportLabel : listData == null ? "分享作品图片" : "分享清单长图"))
                    message("未找到可接收图片的应用");
        } } }); return; } catch (Exception | OutOfMemoryError error) {
            // The quota operation is cancelled first, then quota-specific failures get their own
            // handling.
            if (operation != null) operation.cancel(); if (QuotaOperation.quotaError(error))
                QuotaOperation.failure(activity, "share.work_record_image", error);
            if (error instanceof Membership.Denied) Membership.show(activity, ((Membership.Denied) error).feature, error.getMessage());
            // Removes a partly written output from MediaStore or the document tree; errors during
            // that cleanup are ignored.
            if (save && exported != null) try { if (targetFolder == null) activity.getContentResolver().delete(exported, null, null); else DocumentsContract.deleteDocument(activity.getContentResolver(), exported); } catch (Exception ignored) {}
            if (temporary != null) temporary.delete(); Throwable failure = error;
            // API errors get a retry message about the uncertain count; every other failure
            // suggests checking free space.
            activity.runOnUiThread(() -> { exporting = false; if (!closed) { updateActions(); message(failure instanceof ApiClient.ApiError ? "次数未能确认，请稍后重试" : "图片导出失败，请检查剩余空间后重试"); } }); } });
    }
    /**
     * The dismiss listener calls close() again, and the closed guard makes that second call a
     * no-op.
     */
    void dismiss() { close(); dialog.dismiss(); } private void close() {
        // Raising generation makes any pending UI callbacks discard their bitmaps, and clearing
        // the queue drops renders not yet started.
        if (closed) return; closed = true; generation++; worker.getQueue().clear();
        if (creditDialog != null) { creditDialog.dismiss(); creditDialog = null; }
        image.setImageDrawable(null); if (preview != null) { preview.recycle(); preview = null; }
        // Release is queued rather than done here, so it runs after any in-flight render or
        // export. shutdown() still lets it run. The dialog treats the supplied ImageData bitmap as
        // its own and recycles it.
        worker.execute(() -> { if (renderer != null) renderer.close(); renderer = null; loaded = null; listRenderer = null;
            if (imageData != null && !imageData.bitmap.isRecycled()) imageData.bitmap.recycle(); });
        worker.shutdown(); }
    /**
     * Builds a 48dp icon button. It uses the drawable from UiIcons when one exists, otherwise a
     * stroked fallback drawn with the theme text colour.
     */
    private View action(final String kind, String label, final Runnable action) { View view = new View(activity) {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final Drawable supplied = UiIcons.drawable(activity, kind, theme.text);
        @Override protected void onDraw(Canvas canvas) {
            // Supplied icons are drawn at 24dp, centred in the view.
            if (supplied != null) { int size = dp(24), left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
                supplied.setBounds(left, top, left + size, top + size); supplied.draw(canvas); return; }
            // Fallback icons drawn on a 24x24 grid.
            super.onDraw(canvas); canvas.save(); canvas.translate((getWidth() - dp(24)) / 2f, (getHeight() - dp(24)) / 2f); canvas.scale(dp(24) / 24f, dp(24) / 24f); p.setColor(theme.text); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); Path path = new Path();
            // Fallback shapes are keyed by kind. Any other kind, in practice the template button,
            // draws a shape chosen by the current style, which is why updateActions() invalidates
            // it after a switch.
            if (kind.equals("close")) { path.moveTo(5, 15); path.lineTo(12, 8); path.lineTo(19, 15); canvas.drawPath(path, p); }
            else if (kind.equals("save")) { canvas.drawLine(12, 3, 12, 16, p); path.moveTo(7, 11); path.lineTo(12, 16); path.lineTo(17, 11); canvas.drawPath(path, p); path.reset(); path.moveTo(4, 16); path.lineTo(4, 21); path.lineTo(20, 21); path.lineTo(20, 16); canvas.drawPath(path, p); }
            else if (kind.equals("share")) { canvas.drawLine(7, 12, 17, 6, p); canvas.drawLine(7, 12, 17, 18, p); for (float[] point : new float[][]{{5, 12}, {19, 5}, {19, 19}}) canvas.drawCircle(point[0], point[1], 2.5f, p); }
            else if (kind.equals("appearance")) { canvas.drawCircle(12, 12, 8, p); p.setStyle(Paint.Style.FILL); canvas.drawArc(4, 4, 20, 20, 90, 180, true, p); }
            else if (style == 0) { canvas.drawRoundRect(3, 3, 21, 21, 2, 2, p); canvas.drawLine(3, 9, 21, 9, p); canvas.drawLine(10, 9, 10, 21, p); canvas.drawLine(10, 15, 21, 15, p); }
            else { path.moveTo(5, 3); path.lineTo(19, 3); path.lineTo(19, 21); path.lineTo(15, 19); path.lineTo(12, 21); path.lineTo(9, 19); path.lineTo(5, 21); path.close(); canvas.drawPath(path, p); canvas.drawLine(8, 8, 16, 8, p); canvas.drawLine(8, 12, 16, 12, p); } canvas.restore(); } };
        // The white layer serves only as the ripple mask, so the button keeps a transparent
        // background with a tinted ripple on press.
        view.setContentDescription(label); view.setTooltipText(label); view.setBackground(new RippleDrawable(ColorStateList.valueOf(ThemePalette.alpha(theme.primary, 34)), null, new ColorDrawable(Color.WHITE))); view.setOnClickListener(ignored -> action.run()); return view; }
    /**
     * Rounds to whole pixels: at density 2.75, dp(48) gives 132.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
    /**
     * Rows keep LinearLayout's default horizontal orientation and centre their children
     * vertically.
     */
    private LinearLayout row() { LinearLayout value = new LinearLayout(activity); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    /**
     * Every status and error message uses a short toast.
     */
    private void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_SHORT).show(); }
}
