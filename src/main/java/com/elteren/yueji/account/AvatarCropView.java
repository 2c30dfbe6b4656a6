/*
 * Shows a photo behind a dimmed mask with a clear centre circle, and lets the user drag and pinch
 * the photo within that circle. Scale and offset are shared state: the touch handling changes
 * them, clamp keeps the circle covered by the photo, and both onDraw and crop place the bitmap
 * through imageBounds. Scale stays zero until the first layout sets it to minScale, so drawing
 * does nothing before then. crop renders the square around the circle at 512×512 using the same
 * geometry.
 */
package com.elteren.yueji.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class AvatarCropView extends View {
    private final Bitmap photo;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private float scale;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private float lastDistance;

    /**
     * The bitmap is held, not copied, and is read on every draw and crop.
     */
    AvatarCropView(Context context, Bitmap photo) {
        super(context);
        this.photo = photo;
        setContentDescription("头像裁剪区域，拖动调整位置，双指缩放");
    }

    private float radius() {
        // The circle radius is 41% of the shorter view side, e.g. 328 px for a 1000×800 view.
        return Math.min(getWidth(), getHeight()) * 0.41F;
    }

    /**
     * Smallest scale at which both photo sides reach the circle diameter. For a 2000×1000 photo
     * and radius 328: max(656/2000, 656/1000) = 0.656, giving 1312×656.
     */
    private float minScale() {
        return Math.max(radius() * 2F / photo.getWidth(), radius() * 2F / photo.getHeight());
    }

    private void clamp() {
        // The offset may move the photo centre only until a photo edge meets the circle edge. With
        // the 1312×656 example, maxX = 656 − 328 = 328 and maxY = 328 − 328 = 0, so only
        // horizontal panning is possible.
        float maxX = Math.max(0, photo.getWidth() * scale / 2F - radius());
        float maxY = Math.max(0, photo.getHeight() * scale / 2F - radius());
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // Scale is set only on the first layout, so a later resize keeps the user's zoom and only
        // re-clamps the offset.
        if (scale == 0F) scale = minScale();
        clamp();
    }

    private RectF imageBounds() {
        float cx = getWidth() / 2F + offsetX;
        float cy = getHeight() / 2F + offsetY;
        return new RectF(cx - photo.getWidth() * scale / 2F, cy - photo.getHeight() * scale / 2F,
                cx + photo.getWidth() * scale / 2F, cy + photo.getHeight() * scale / 2F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xff20242d);
        // A zero scale means the view has not been laid out yet, and imageBounds would be empty.
        if (scale == 0F) return;
        canvas.drawBitmap(photo, null, imageBounds(), paint);
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        float radius = radius();
        Path mask = new Path();
        // With even-odd fill, the rectangle minus the circle is filled, so only the area outside
        // the circle is darkened.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addCircle(cx, cy, radius, Path.Direction.CCW);
        paint.setColor(0x99000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mask, paint);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2F * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
        // Restores fill style because the same paint is reused for drawBitmap in the next onDraw
        // and in crop.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(); lastY = event.getY(); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) lastDistance = distance(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float next = distance(event);
                    // Zoom follows the change in finger spread, e.g. 200 px growing to 240 px
                    // multiplies scale by 1.2, bounded to minScale through five times minScale.
                    // The check for a positive last distance skips the step when no spread was
                    // recorded.
                    if (lastDistance > 0) scale = Math.max(minScale(), Math.min(minScale() * 5F, scale * next / lastDistance));
                    lastDistance = next;
                } else {
                    offsetX += event.getX() - lastX; offsetY += event.getY() - lastY;
                    lastX = event.getX(); lastY = event.getY();
                }
                clamp(); invalidate(); return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning resumes from the finger that stays down, so the next move does not jump
                // by the distance between fingers.
                lastDistance = 0; if (event.getPointerCount() > 1) {
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(keep); lastY = event.getY(keep);
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick(); return true;
            default:
                return true;
        }
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The circle's bounding square (side 2·radius, centred in the view) is scaled onto 512×512.
     * With radius 328, factor = 512/656 ≈ 0.78. The result is square and not masked to the circle.
     * Clamping keeps the photo over that whole square, so the white fill shows only where the
     * photo does not reach.
     */
    Bitmap crop() {
        final int outputSize = 512;
        Bitmap out = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float radius = radius();
        canvas.drawColor(0xffffffff);
        float factor = outputSize / (radius * 2F);
        canvas.scale(factor, factor);
        canvas.translate(-(getWidth() / 2F - radius), -(getHeight() / 2F - radius));
        canvas.drawBitmap(photo, null, imageBounds(), paint);
        return out;
    }
}
