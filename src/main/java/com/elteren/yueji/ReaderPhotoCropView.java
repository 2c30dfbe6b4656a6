/*
 * Interactive viewfinder that draws a bitmap behind a centred crop frame whose width-to-height
 * ratio is fixed, lets the user drag and pinch the image, and reports which region of the source
 * bitmap lies under the frame. Image state is a scale plus x/y offsets of the image centre from
 * the view centre, and each gesture step passes through clampImageMotion so the scaled image keeps
 * covering the frame. After the user finishes, sourceBounds gives the frame in bitmap pixel
 * coordinates, and the static crop renders that region into an output bitmap of the requested
 * size.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** 阅读页背景裁剪取景器：裁切框和屏幕比例保持一致，缩放状态下仍可移动原图。 */
final class ReaderPhotoCropView extends View {
    private final Bitmap photo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Width divided by height of the crop frame.
     */
    private final float ratio;

    /**
     * Scale stays 0 until the first onSizeChanged; onDraw uses that to skip drawing before layout.
     */
    private float scale, offsetX, offsetY;
    private float lastX, lastY;
    /**
     * Zero means there is no pinch baseline yet.
     */
    private float lastDistance;

    ReaderPhotoCropView(Context context, Bitmap photo, float ratio) {
        super(context);
        this.photo = photo;
        this.ratio = ratio;
        setContentDescription("背景裁剪区域，拖动调整位置，双指缩放，裁剪框与屏幕比例一致");
    }

    private RectF cropBox() {
        // The frame takes 90% of whichever view dimension limits it: a 1000×2000 view with ratio
        // 0.5 gives min(900, 900) = 900 wide and 1800 tall, centred.
        float width = Math.min(getWidth() * 0.9f, getHeight() * 0.9f * ratio);
        float height = width / ratio;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    private float minimumScale() {
        RectF crop = cropBox();
        // Taking the larger of the two factors makes the photo fill both frame dimensions: a
        // 900×1800 frame over a 3000×3000 photo gives max(0.3, 0.6) = 0.6, i.e. an 1800×1800
        // image.
        return Math.max(crop.width() / photo.getWidth(), crop.height() / photo.getHeight());
    }

    private void clampImageMotion() {
        RectF crop = cropBox();
        // Offsets are measured from the centre, so allowed travel is half the overhang on each
        // side: an 1800-wide image over a 900-wide frame moves ±450, while no overhang allows 0.
        float maxX = Math.max(0f, (photo.getWidth() * scale - crop.width()) / 2f);
        float maxY = Math.max(0f, (photo.getHeight() * scale - crop.height()) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Keeps the user's zoom across a resize but raises it when the new frame needs more to
        // stay covered.
        scale = Math.max(scale, minimumScale());
        clampImageMotion();
    }

    private RectF imageBounds() {
        float left = getWidth() / 2f + offsetX - photo.getWidth() * scale / 2f;
        float top = getHeight() / 2f + offsetY - photo.getHeight() * scale / 2f;
        return new RectF(left, top, left + photo.getWidth() * scale,
                top + photo.getHeight() * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF20242D);
        if (scale <= 0) return;
        canvas.drawBitmap(photo, null, imageBounds(), paint);
        RectF crop = cropBox();
        Path mask = new Path();
        // With even-odd filling, the full-view rectangle minus the crop rectangle leaves a hole,
        // so only the area outside the frame is darkened.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addRect(crop, Path.Direction.CCW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(mask, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        canvas.drawRect(crop, paint);
        // The paint is shared with drawBitmap on the next frame, so the fill style is restored
        // after the stroke.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps a scrolling parent from taking over drags and pinches inside the viewfinder.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(); lastY = event.getY(); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) lastDistance = distance(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float distance = distance(event);
                    if (lastDistance > 0) {
                        // The ratio of finger distances multiplies the scale, clamped between the
                        // cover-minimum and five times it.
                        scale = Math.max(minimumScale(),
                                Math.min(minimumScale() * 5f, scale * distance / lastDistance));
                    }
                    lastDistance = distance;
                } else {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                clampImageMotion(); invalidate(); return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the baseline and re-anchoring on the other finger keeps the image from
                // jumping when one finger lifts; the remaining index assumes two pointers were
                // down.
                lastDistance = 0f;
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining); lastY = event.getY(remaining); return true;
            case MotionEvent.ACTION_UP:
                performClick(); return true;
            default: return true;
        }
    }

    private float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Inverts imageBounds: subtract the image origin and divide by scale, e.g. frame left 50,
     * image left -400 and scale 0.6 give a source x of 450 / 0.6 = 750 px.
     */
    RectF sourceBounds() {
        RectF crop = cropBox(), image = imageBounds();
        return new RectF((crop.left - image.left) / scale,
                (crop.top - image.top) / scale,
                (crop.right - image.left) / scale,
                (crop.bottom - image.top) / scale);
    }

    /**
     * Maps the source box onto the whole output with FILL, stretching if the aspect ratios differ;
     * the white fill shows wherever the box extends past the source bitmap.
     */
    static Bitmap crop(Bitmap source, RectF sourceBox, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(sourceBox, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
