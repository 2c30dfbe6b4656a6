/*
 * Builds a bottom-anchored dialog that fetches a group-join QR code for one of two platforms and
 * shows it, and lets the user switch platform or fetch again. show assembles the views, then
 * shares three single-element arrays among its lambdas: the bitmap on display, a request token and
 * the selected platform. The load runnable bumps the token, clears the old image, restyles the
 * tabs and hands the network call and image decoding to the caller's executor. Results come back
 * on the UI thread and are applied only while the token still matches and the dialog is showing.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.ApiClient;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class UserGroupDialog {
    private UserGroupDialog() {}

    /**
     * Opens the profile link with an ACTION_VIEW intent; when no installed app can handle it, a
     * short toast replaces the ActivityNotFoundException.
     */
    static void openXiaohongshuProfile(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://profile.example/o/sample")));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, "无法打开小红书链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a dialog that is already showing and whose first load, for the default platform, has
     * started; queue runs each fetch and decode, and onClose may be null.
     */
    public static Dialog show(Activity activity, ExecutorService queue, Runnable onClose) {
        AccountUi ui = new AccountUi(activity, false);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(20));
        root.setBackground(ui.shape(ui.background, 18));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = ui.text("加入用户群", 19, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        header.addView(MembershipWidgets.button(activity, ui, "close", "关闭用户群",
            dialog::dismiss), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        root.addView(header);

        LinearLayout platformRow = new LinearLayout(activity);
        TextView wechat = ui.action("微信群", false);
        TextView xiaohongshu = ui.action("小红书群", false);
        LinearLayout.LayoutParams platformParams = new LinearLayout.LayoutParams(
            0, ui.dp(48), 1);
        platformParams.rightMargin = ui.dp(8);
        platformRow.addView(wechat, platformParams);
        platformRow.addView(xiaohongshu, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        root.addView(platformRow);

        // Re-measures with an AT_MOST spec so the content never grows taller than 65% of the
        // display; on a 2400 px screen the QR area scrolls past 1560 px instead of pushing the
        // refresh button away.
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = (int) (getResources().getDisplayMetrics()
                    .heightPixels * 0.65f);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    maxHeight, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        TextView status = ui.text("正在获取最新群码…", 14, false);
        status.setTextColor(ui.muted);
        status.setPadding(0, ui.dp(10), 0, ui.dp(12));
        content.addView(status);
        ImageView qr = new ImageView(activity);
        qr.setAdjustViewBounds(true);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackgroundColor(Color.WHITE);
        qr.setContentDescription("阅记用户群二维码");
        qr.setVisibility(View.GONE);
        content.addView(qr, new LinearLayout.LayoutParams(-1, -2));
        TextView accountText = ui.text("小红书账号@示例账号", 14, false);
        accountText.setTextColor(ui.accent);
        accountText.setGravity(Gravity.CENTER_VERTICAL);
        accountText.setMinimumHeight(ui.dp(48));
        accountText.setVisibility(View.GONE);
        accountText.setFocusable(true);
        accountText.setOnClickListener(view -> openXiaohongshuProfile(activity));
        content.addView(accountText, new LinearLayout.LayoutParams(-1, -2));
        TextView refresh = ui.action("重新获取", false);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-1, ui.dp(48));
        refreshParams.topMargin = ui.dp(12);
        // Added to root rather than to content, so the button stays below the scroll area instead
        // of scrolling with it.
        root.addView(refresh, refreshParams);

        // Single-element arrays let the lambdas below change shared values, because captured
        // locals must be effectively final; each is read and written only on the UI thread.
        Bitmap[] displayed = new Bitmap[1];
        // Counts loads and dismissals; each fetch remembers the value it started with, and a reply
        // whose value no longer matches is stale.
        int[] token = new int[1];
        boolean[] xiaohongshuSelected = new boolean[1];

        // Clears the shown QR code and releases its bitmap.
        Runnable reset = () -> {
            // The image is detached before recycling so the view never draws a recycled bitmap.
            qr.setImageDrawable(null);
            qr.setVisibility(View.GONE);
            if (displayed[0] != null) {
                displayed[0].recycle();
                displayed[0] = null;
            }
        };

        Runnable load = new Runnable() {
            @Override
            public void run() {
                // Incrementing first makes any request still in flight stale; tapping refresh
                // twice gives the fetches tokens 1 and 2, so the first reply is dropped and its
                // bitmap recycled.
                int current = ++token[0];
                reset.run();
                // The selection is captured here so the background task keeps the platform chosen
                // at click time even if the flag changes later.
                boolean useXiaohongshu = xiaohongshuSelected[0];
                accountText.setVisibility(useXiaohongshu ? View.VISIBLE : View.GONE);
                wechat.setSelected(!useXiaohongshu);
                xiaohongshu.setSelected(useXiaohongshu);
                wechat.setBackground(ui.outlined(useXiaohongshu ? ui.surface : ui.soft,
                    12));
                xiaohongshu.setBackground(ui.outlined(useXiaohongshu ? ui.soft : ui.surface,
                    12));
                qr.setContentDescription(useXiaohongshu ? "阅记小红书群二维码"
                    : "阅记用户群二维码");
                // Returns before refresh is disabled, so with no service configured the button
                // stays usable.
                if (ApiClient.baseUrl().isEmpty()) {
                    status.setText("此版本暂未配置用户群服务。");
                    return;
                }
                status.setText("正在获取最新群码…");
                // Re-enabled by whichever reply handler runs, success or failure, unless that
                // reply is stale.
                refresh.setEnabled(false);
                queue.execute(() -> {
                    Bitmap bitmap = null;
                    try {
                        String message;
                        String path = useXiaohongshu
                            ? "/v1/community?platform=xiaohongshu"
                            : "/v1/community";
                        JSONObject data = ApiClient.call(activity, "GET",
                            path, null, false);
                        // A xiaohongshu request answered without platform "xiaohongshu" counts as
                        // not ready, so the other platform's code is never shown under this tab.
                        if (useXiaohongshu && !data.optString("platform")
                            .equals("xiaohongshu")) {
                            message = "小红书群码更新中，请稍后重新获取。";
                        } else if (!data.isNull("image")) {
                            String encoded = data.getString("image");
                            // Rejects encoded text over 800,000 characters before decoding, which
                            // caps the decoded bytes at about 600,000.
                            if (encoded.length() > 800_000) throw new Exception("群码图片过大");
                            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                            // A bounds-only decode reads the size without allocating pixels, so
                            // images with either side below 128 px or above 1600 px are refused
                            // before the full decode.
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            if (bounds.outWidth < 128 || bounds.outHeight < 128 ||
                                bounds.outWidth > 1600 || bounds.outHeight > 1600) {
                                throw new Exception("群码图片无效");
                            }
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // decodeByteArray returns null for data it cannot decode even when the
                            // bounds pass looked valid.
                            if (bitmap == null) throw new Exception("群码图片无法读取");
                            message = "截图后打开" + (useXiaohongshu ? "小红书" : "微信")
                                + "，使用扫一扫从相册识别。群满或失效时，请稍后重新获取。";
                        } else {
                            // With no image, an "expired" status gets its own waiting message and
                            // any other status a generic one.
                            message = "expired".equals(data.optString("status"))
                                ? "群码已过期，正在等待更新，请稍后重新获取。"
                                : "群码更新中，请稍后重新获取。";
                        }
                        // The reassigned local is copied into an effectively final one so the UI
                        // lambda can capture it.
                        Bitmap finished = bitmap;
                        activity.runOnUiThread(() -> {
                            // Drops the result if the dialog closed, the activity is going away or
                            // a newer load started; the bitmap is recycled here because nothing
                            // else will ever hold it.
                            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed() ||
                                current != token[0]) {
                                if (finished != null) finished.recycle();
                                return;
                            }
                            // Stored even when null so reset later knows whether there is anything
                            // to recycle; the previous bitmap was already released by reset at the
                            // start of this load.
                            displayed[0] = finished;
                            if (finished != null) {
                                qr.setImageBitmap(finished);
                                qr.setVisibility(View.VISIBLE);
                            }
                            status.setText(message);
                            refresh.setEnabled(true);
                        });
                    } catch (Exception error) {
                        // Reached on network, JSON, size or decode failures; a bitmap is recycled
                        // only if one was decoded before the failure.
                        if (bitmap != null) bitmap.recycle();
                        activity.runOnUiThread(() -> {
                            if (!dialog.isShowing() || activity.isDestroyed() || current != token[0]) return;
                            status.setText("获取群码失败，请检查网络后重新获取。");
                            refresh.setEnabled(true);
                        });
                    }
                });
            }
        };
        // Tapping the tab that is already selected does nothing; only a change of platform
        // reloads.
        wechat.setOnClickListener(view -> {
            if (xiaohongshuSelected[0]) {
                xiaohongshuSelected[0] = false;
                load.run();
            }
        });
        xiaohongshu.setOnClickListener(view -> {
            if (!xiaohongshuSelected[0]) {
                xiaohongshuSelected[0] = true;
                load.run();
            }
        });
        // Refresh always reloads the platform currently selected.
        refresh.setOnClickListener(view -> load.run());
        dialog.setOnDismissListener(dismissed -> {
            // Bumping the token makes any pending reply stale, so that reply recycles its own
            // bitmap instead of updating a closed dialog.
            token[0]++;
            reset.run();
            if (onClose != null) onClose.run();
        });
        dialog.setContentView(root);
        dialog.show();
        // Dialog.getWindow can return null, hence the guard; the window is set to full width, wrap
        // height and bottom gravity with a transparent background so only root's own background
        // shows.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.setNavigationBarColor(ui.background);
            PageTransitions.dialog(window);
        }
        // The first load starts after show because reply handlers drop results while
        // dialog.isShowing() is false.
        load.run();
        return dialog;
    }
}
