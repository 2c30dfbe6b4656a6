/*
 * Builds small membership UI pieces. icon draws stroke glyphs on a 24-unit grid, button wraps a
 * glyph in a clickable frame, and progress returns a bar on a 0–1000 scale. addFeatureBadge
 * inserts a glyph badge after a feature's title row that opens Membership.describe. It rechecks
 * after every layout of the parent and hides the badge once it no longer fits, using wrapsMore for
 * the wrapping test.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elteren.yueji.entitlement.FeatureGate;
import com.elteren.yueji.entitlement.MembershipDisplay;

public final class MembershipWidgets {
    private MembershipWidgets() { }

    /**
     * The glyph is drawn in 24×24 grid units, scaled uniformly to the smaller side and centred.
     * E.g. a 48×36 view gets scale 1.5, a 36×36 drawing area and an x offset of 6. The 1.7 stroke
     * width scales with it.
     */
    public static View icon(Context context, String type, int color) {
        return new View(context) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                final float scale = Math.min(getWidth(), getHeight()) / 24f;
                canvas.save();
                canvas.translate((getWidth() - 24 * scale) / 2f,
                        (getHeight() - 24 * scale) / 2f);
                canvas.scale(scale, scale);
                paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                // type must be non-null, because a switch on a null String throws
                // NullPointerException. Any unlisted type falls to the default branch's
                // right-pointing chevron.
                switch (type) {
                    case "info" -> {
                        canvas.drawCircle(12, 12, 9, paint);
                        canvas.drawLine(12, 11, 12, 17, paint);
                        canvas.drawCircle(12, 7, .6f, paint);
                    }
                    case "crown" -> {
                        path.moveTo(3, 7); path.lineTo(8, 11); path.lineTo(12, 4);
                        path.lineTo(16, 11); path.lineTo(21, 7); path.lineTo(18, 18);
                        path.lineTo(6, 18); path.close(); canvas.drawPath(path, paint);
                        canvas.drawLine(7, 21, 17, 21, paint);
                    }
                    case "lock" -> {
                        canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                        canvas.drawArc(8, 2, 16, 17, 180, 180, false, paint);
                        canvas.drawLine(12, 14, 12, 17, paint);
                    }
                    case "refresh" -> {
                        canvas.drawArc(4, 4, 20, 20, 40, 285, false, paint);
                        path.moveTo(20, 3); path.lineTo(20, 9); path.lineTo(14, 9);
                        canvas.drawPath(path, paint);
                    }
                    case "down" -> {
                        path.moveTo(6, 9); path.lineTo(12, 15); path.lineTo(18, 9);
                        canvas.drawPath(path, paint);
                    }
                    case "close" -> {
                        canvas.drawLine(6, 6, 18, 18, paint);
                        canvas.drawLine(18, 6, 6, 18, paint);
                    }
                    default -> {
                        path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18);
                        canvas.drawPath(path, paint);
                    }
                }
                canvas.restore();
            }
        };
    }

    /**
     * The label becomes the content description, so screen readers announce the icon-only button
     * by it.
     */
    public static View button(Context context, AccountUi ui, String type,
                              String label, Runnable action) {
        final FrameLayout view = new FrameLayout(context);
        view.setContentDescription(label);
        view.setFocusable(true); ui.clickable(view, 0, 12);
        view.addView(icon(context, type, ui.accent), new FrameLayout.LayoutParams(
                ui.dp(19), ui.dp(19), Gravity.CENTER));
        view.setMinimumHeight(ui.dp(48));
        view.setMinimumWidth(ui.dp(48));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    public static ProgressBar progress(
            Context context, AccountUi ui, long value, long limit) {
        ProgressBar bar = new ProgressBar(
                context, null, android.R.attr.progressBarStyleHorizontal);
        // Sets the scale for MembershipDisplay.progress; e.g. a returned 250 fills a quarter of
        // the bar.
        bar.setMax(1000);
        bar.setProgress(MembershipDisplay.progress(value, limit));
        bar.setProgressTintList(ColorStateList.valueOf(ui.accent));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(ui.soft));
        return bar;
    }

    /**
     * Shows a crown when the feature is allowed and a lock when it is not.
     */
    public static void addFeatureBadge(
            Activity activity, LinearLayout parent, TextView title, String feature) {
        if (GuestMode.active(activity)
                || !MembershipDisplay.membershipFeature(feature)) return;
        final AccountUi ui = new AccountUi(activity, false);
        final FrameLayout badge = new FrameLayout(activity);
        badge.addView(icon(activity, FeatureGate.allowed(activity, feature)
                        ? "crown" : "lock", ui.muted),
                new FrameLayout.LayoutParams(ui.dp(12), ui.dp(12), Gravity.CENTER));
        badge.setTag("membership-feature:" + feature);
        badge.setFocusable(true);
        badge.setContentDescription(
                "查看" + MembershipDisplay.label(feature) + "的当前会员权益");
        badge.setTooltipText("查看对应权益");
        badge.setOnClickListener(v -> Membership.describe(activity, feature));
        ui.clickable(badge, 0, 10);

        // Walk up to the direct child of parent that contains the title
        View contentRow = title;
        while (contentRow.getParent() instanceof View parentView
                && parentView != parent) {
            contentRow = parentView;
        }
        final View anchor = contentRow;
        // The walk stops at parent or at the first non-View parent. If title is not under parent,
        // indexOfChild gives -1 and the badge is appended at the end.
        final int index = parent.indexOfChild(contentRow);
        parent.addView(badge, index < 0 ? parent.getChildCount() : index + 1,
                new LinearLayout.LayoutParams(ui.dp(40), ViewGroup.LayoutParams.MATCH_PARENT));
        // Nothing here makes the badge visible again, so once hidden it stays hidden.
        final Runnable updateVisibility = () -> {
            if (badge.getParent() != parent || parent.getWidth() <= 0
                    || badge.getVisibility() == View.GONE) return;
            final int usable = title.getWidth() - title.getPaddingLeft()
                    - title.getPaddingRight();
            // Also hides the badge when text in the anchor row would need fewer lines with
            // ui.dp(40) more room, the badge's own width.
            if (usable <= 0 || parent.getHeight() < ui.dp(32)
                    || title.getPaint().measureText(title.getText().toString()) > usable
                    || wrapsMore(anchor, ui.dp(40)))
                badge.setVisibility(View.GONE);
        };
        // The listener is never removed, so the check repeats on each parent layout. The post runs
        // the first check after the pending layout pass.
        parent.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) ->
                updateVisibility.run());
        parent.post(updateVisibility);
    }

    // True if some text in the tree would need fewer lines with the extra width
    private static boolean wrapsMore(View view, int extraWidth) {
        // Re-lays the text with StaticLayout at the inner width plus extraWidth, using the same
        // paint, break strategy and hyphenation, and compares line counts. E.g. a two-line label
        // that fits on one line when widened returns true. Views without width or layout are
        // skipped, and groups are searched depth-first until the first hit.
        if (view instanceof TextView text) {
            final int width = text.getWidth() - text.getPaddingLeft() - text.getPaddingRight();
            if (width > 0 && text.getLayout() != null) {
                final CharSequence value = text.getText();
                final int nextLines = StaticLayout.Builder.obtain(
                                value, 0, value.length(), text.getPaint(), width + extraWidth)
                        .setBreakStrategy(text.getBreakStrategy())
                        .setHyphenationFrequency(text.getHyphenationFrequency())
                        .build().getLineCount();
                if (text.getLayout().getLineCount() > nextLines) return true;
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++)
                if (wrapsMore(group.getChildAt(i), extraWidth)) return true;
        }
        return false;
    }
}
