/*
 * Shows a timer hourglass as two stacked children: a WebView playing a local HTML animation and an
 * ImageView holding a still frame decoded from an asset, with exactly one visible after each
 * setRunning call. The animated child is used only while running and system animations are
 * enabled; otherwise the WebView is paused. A tap on either child calls the togglePlay callback.
 * destroy releases the WebView and the bitmap.
 */
package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

final class TimerHourglassView extends FrameLayout {
    private final WebView animation;
    private final ImageView still;
    private final Bitmap firstFrame;
    private boolean running;

    TimerHourglassView(Context context, boolean dark, Runnable togglePlay) {
        super(context);
        // Hides both children from accessibility services, so neither the web page nor the image
        // is read out.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        animation = new WebView(context);
        animation.setBackgroundColor(Color.TRANSPARENT);
        animation.setHorizontalScrollBarEnabled(false);
        animation.setVerticalScrollBarEnabled(false);
        animation.setOverScrollMode(OVER_SCROLL_NEVER);
        animation.setFocusable(false);
        // Consumes long presses so the WebView offers no selection or context menu.
        animation.setOnLongClickListener(view -> true);
        animation.getSettings().setJavaScriptEnabled(false);
        animation.getSettings().setBlockNetworkLoads(true);
        animation.getSettings().setSupportZoom(false);
        animation.getSettings().setUseWideViewPort(true);
        // The "#light" fragment is the only theme signal the page gets; the dark theme loads the
        // bare URL.
        animation.loadUrl("file:///android_asset/timer/hourglass.html" + (dark ? "" : "#light"));
        // Calls togglePlay only on ACTION_UP, so one tap toggles once, and consumes every event so
        // the page itself never scrolls or reacts to touch.
        animation.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                togglePlay.run();
            }
            return true;
        });
        addView(animation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Read once at construction; a read failure aborts construction with
        // IllegalStateException, while undecodable data leaves firstFrame null, which destroy
        // checks.
        try (InputStream input = context.getAssets().open("timer/animated-hourglass-white.png")) {
            firstFrame = BitmapFactory.decodeStream(input);
        } catch (IOException error) {
            throw new IllegalStateException("计时沙漏资源无法读取", error);
        }
        still = new ImageView(context);
        still.setImageBitmap(firstFrame);
        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tints the white frame to match the theme: white on dark, black on light.
        still.setColorFilter(dark ? Color.WHITE : Color.BLACK);
        still.setTag("timer-hourglass-still");
        still.setOnClickListener(view -> togglePlay.run());
        // Fixed 76 by about 80.5 dp, centred; at density 2.0 that is 152 by 161 pixels (161.017
        // rounded).
        addView(still, new LayoutParams(dp(76), dp(80.50848f), Gravity.CENTER));
        setRunning(false);
    }

    void setRunning(boolean value) {
        running = value;
        // With animations disabled, running can be true while the still frame shows, so running()
        // reports the requested state, not what is drawn.
        boolean animate = running && ValueAnimator.areAnimatorsEnabled();
        animation.setVisibility(animate ? VISIBLE : GONE);
        still.setVisibility(animate ? GONE : VISIBLE);
        if (animate) {
            animation.onResume();
        } else {
            animation.onPause();
        }
    }

    boolean running() { return running; }

    /**
     * Detaches the WebView before destroying it, and clears the ImageView before recycling the
     * bitmap so it is no longer drawn.
     */
    void destroy() {
        removeView(animation);
        animation.destroy();
        still.setImageDrawable(null);
        if (firstFrame != null) {
            firstFrame.recycle();
        }
    }

    /**
     * Converts density-independent units to whole pixels, rounding to nearest.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
