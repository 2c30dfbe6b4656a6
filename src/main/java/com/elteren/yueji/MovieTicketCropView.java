/*
 * Lets the user mark a ticket photo's outline as a quadrilateral over a full-screen image and
 * returns the corners and rotation through snapshot. The four corners are stored as x,y pairs
 * normalized to the displayed image rectangle. Dragging near a corner moves it, one finger
 * elsewhere pans, and two fingers zoom around their midpoint. detectBounds proposes starting
 * corners by flood-filling a coarse grid of pixels that differ from the photo's corner colours.
 * Rotation changes which bitmap side counts as width, so every scale computation goes through
 * imageWidth and imageHeight.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class MovieTicketCropView extends View {
  /**
   * corners uses the same order as detectBounds produces: top-left, top-right, bottom-right,
   * bottom-left, each as normalized x then y.
   */
  static final class Crop {
    final float[] corners;
    final int rotation;
    Crop(float[] corners, int rotation) { this.corners = corners; this.rotation = rotation; }
  }
  private final Bitmap bitmap;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final RectF image = new RectF();
  private final float[] corners = new float[8];
  private final int accent;
  /**
   * -1 means no corner is held, so a one-finger move pans the image instead.
   */
  private int handle = -1;
  private int rotation;
  private float lastX, lastY, pinchDistance, focusX, focusY;
  MovieTicketCropView(Context context, Bitmap bitmap, int accent, float[] detected) {
    super(context);
    this.bitmap = bitmap;
    this.accent = accent;
    // detected must hold at least eight values; they are copied in, so later edits do not write
    // into the caller's array.
    System.arraycopy(detected, 0, corners, 0, corners.length);
    setContentDescription("全屏票根图片，拖动四角调整边框，双指缩放或移动图片");
  }
  private static float[] defaultBounds() {
    // Falls back to a rectangle inset 6% on each side, in the same corner order.
    return new float[]{.06f, .06f, .94f, .06f, .94f, .94f, .06f, .94f};
  }
  /**
   * Returns the smallest mean absolute channel difference to any sample. For example,
   * (200,200,200) against (100,110,120) scores (100+90+80)/3 = 90.
   */
  private static int distanceFromBackground(int pixel, int[] samples) {
    int best = 255;
    for (int sample : samples) best = Math.min(best,
        (Math.abs(Color.red(pixel) - Color.red(sample))
        + Math.abs(Color.green(pixel) - Color.green(sample))
        + Math.abs(Color.blue(pixel) - Color.blue(sample))) / 3);
    return best;
  }
  // Finds the largest foreground region that differs from the corner colours and
  // returns its four extreme corners as normalized coordinates.
  static float[] detectBounds(Bitmap source) {
    OcrImage.requireWorker();
    float[] result = new float[8];
    // The four image corner pixels serve as background samples.
    int[] samples = new int[]{source.getPixel(0, 0),
        source.getPixel(source.getWidth() - 1, 0),
        source.getPixel(source.getWidth() - 1, source.getHeight() - 1),
        source.getPixel(0, source.getHeight() - 1)};
    // The grid cell is about 1/240 of the shorter side and at least 2px; a 1080×1920 photo gives
    // cells of 4 and a 270×480 grid.
    int cell = Math.max(2, Math.min(source.getWidth(), source.getHeight()) / 240);
    int columns = (source.getWidth() + cell - 1) / cell;
    int rows = (source.getHeight() + cell - 1) / cell;
    boolean[] mask = new boolean[columns * rows];
    boolean[] visited = new boolean[mask.length];
    for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) {
      int px = Math.min(source.getWidth() - 1, x * cell + cell / 2);
      int py = Math.min(source.getHeight() - 1, y * cell + cell / 2);
      mask[y * columns + x] = distanceFromBackground(source.getPixel(px, py), samples) >= 42;
    }
    // Cells are marked visited when enqueued, so each enters the queue at most once and
    // mask.length slots always suffice.
    int[] queue = new int[mask.length], bestExtremes = {-1, -1, -1, -1};
    int bestArea = 0;
    for (int start = 0; start < mask.length; start++) {
      if (!mask[start] || visited[start]) continue;
      // Breadth-first fill over 8-connected foreground cells, tracking the component's area and
      // grid bounding box.
      int head = 0, tail = 0, area = 0, left = columns, right = 0, upper = rows, lower = 0;
      int[] found = {start, start, start, start};
      int topScore = Integer.MAX_VALUE, rightScore = Integer.MIN_VALUE,
          bottomScore = Integer.MIN_VALUE, leftScore = Integer.MAX_VALUE;
      queue[tail++] = start;
      visited[start] = true;
      while (head < tail) {
        int index = queue[head++];
        area++;
        int x = index % columns, y = index / columns;
        left = Math.min(left, x);
        right = Math.max(right, x);
        upper = Math.min(upper, y);
        lower = Math.max(lower, y);
        // Minimal x+y picks the top-left extreme, maximal x−y the top-right, maximal x+y the
        // bottom-right, and minimal x−y the bottom-left.
        if (x + y < topScore) { topScore = x + y; found[0] = index; }
        if (x - y > rightScore) { rightScore = x - y; found[1] = index; }
        if (x + y > bottomScore) { bottomScore = x + y; found[2] = index; }
        if (x - y < leftScore) { leftScore = x - y; found[3] = index; }
        for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++) {
          int nx = x + xx, ny = y + yy;
          if (nx < 0 || ny < 0 || nx >= columns || ny >= rows) continue;
          int next = ny * columns + nx;
          if (mask[next] && !visited[next]) { visited[next] = true; queue[tail++] = next; }
        }
      }
      // Only components wider and taller than a quarter of the grid qualify, and the largest of
      // those wins.
      if (area > bestArea && right - left > columns / 4 && lower - upper > rows / 4) {
        bestArea = area;
        System.arraycopy(found, 0, bestExtremes, 0, 4);
      }
    }
    // A winning area under 1/40 of all cells, or no qualifying component at all, falls back to the
    // default rectangle.
    if (bestArea < mask.length / 40) return defaultBounds();
    for (int i = 0; i < 4; i++) {
      // Converts a cell centre to a normalized coordinate; grid x 10 with cell 4 on a 1080px width
      // gives 10.5 × 4 / 1080 ≈ 0.039.
      result[i * 2] = (bestExtremes[i] % columns + .5f) * cell / source.getWidth();
      result[i * 2 + 1] = (bestExtremes[i] / columns + .5f) * cell / source.getHeight();
    }
    float centerX = (result[0] + result[2] + result[4] + result[6]) / 4f;
    float centerY = (result[1] + result[3] + result[5] + result[7]) / 4f;
    // Each coordinate moves 0.012 away from the centroid, which grows the quad slightly; a
    // coordinate equal to the centroid stays put because signum is 0.
    float correction = .012f;
    for (int i = 0; i < 4; i++) {
      result[i * 2] = clamp(result[i * 2] + Math.signum(result[i * 2] - centerX) * correction);
      result[i * 2 + 1] = clamp(result[i * 2 + 1] + Math.signum(result[i * 2 + 1] - centerY) * correction);
    }
    return validCorners(result) ? result : defaultBounds();
  }
  private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
  // The quadrilateral is valid when it is convex and no corner angle is degenerate.
  private static boolean validCorners(float[] bounds) {
    float previous = 0;
    for (int i = 0; i < 4; i++) {
      int first = i * 2, second = ((i + 1) % 4) * 2, third = ((i + 2) % 4) * 2;
      // This is the z cross product of consecutive edges; a sign change marks a concave or twisted
      // quad, and a magnitude under .002 marks near-collinear corners, both in normalized units.
      float value = (bounds[second] - bounds[first]) * (bounds[third + 1] - bounds[second + 1])
          - (bounds[second + 1] - bounds[first + 1]) * (bounds[third] - bounds[second]);
      if (Math.abs(value) < .002f || previous != 0 && previous * value < 0) return false;
      previous = value;
    }
    return true;
  }
  void rotateClockwise() {
    rotation = (rotation + 90) % 360;
    System.arraycopy(ImageOrientationTransform.rotateCorners(corners), 0, corners, 0, corners.length);
    // Recomputes the rectangle with the swapped dimensions at fill scale, which discards any zoom
    // or pan.
    onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    invalidate();
  }
  /**
   * Adds this view's rotation to the caller's base rotation, wrapped below 360.
   */
  Crop snapshot(int baseRotation) { return new Crop(corners.clone(), (baseRotation + rotation) % 360); }
  private int imageWidth() { return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight(); }
  private int imageHeight() { return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth(); }
  void release() { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }
  @Override protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
    if (width == 0 || height == 0) return;
    // Fill scale: the larger ratio covers the whole view and centres any overflow. A 3000×4000
    // image in 1080×1920 scales by 0.48 to 1440×1920 with left at -180.
    float scale = Math.max((float) width / imageWidth(), (float) height / imageHeight());
    float drawnWidth = imageWidth() * scale, drawnHeight = imageHeight() * scale;
    image.set((width - drawnWidth) / 2f, (height - drawnHeight) / 2f,
        (width + drawnWidth) / 2f, (height + drawnHeight) / 2f);
  }
  void fitImage() {
    if (getWidth() == 0 || getHeight() == 0) return;
    // Fit scale: the smaller ratio shows the whole image centred, possibly with bars.
    float scale = Math.min((float) getWidth() / imageWidth(), (float) getHeight() / imageHeight());
    float width = imageWidth() * scale, height = imageHeight() * scale;
    image.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
        (getWidth() + width) / 2f, (getHeight() + height) / 2f);
    invalidate();
  }
  private void constrainImage() {
    // On an axis where the image is no larger than the view it is centred; otherwise its edge is
    // clamped to between the view size minus the image size and 0, so no gap shows.
    float dx = image.width() <= getWidth()
        ? (getWidth() - image.width()) / 2f
        : Math.max(getWidth() - image.width(), Math.min(0f, image.left));
    float dy = image.height() <= getHeight()
        ? (getHeight() - image.height()) / 2f
        : Math.max(getHeight() - image.height(), Math.min(0f, image.top));
    image.offset(dx - image.left, dy - image.top);
  }
  private Path outline() {
    Path path = new Path();
    for (int i = 0; i < 4; i++) {
      // Maps normalized corners onto the current image rectangle in view coordinates.
      float x = image.left + corners[i * 2] * image.width();
      float y = image.top + corners[i * 2 + 1] * image.height();
      if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
    }
    path.close();
    return path;
  }
  @Override protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xff202126);
    paint.setColor(Color.WHITE);
    canvas.save();
    canvas.translate(image.left, image.top);
    // Scales imageWidth × imageHeight units onto the image rectangle, so zoom and pan apply to the
    // drawn bitmap.
    canvas.scale(image.width() / imageWidth(), image.height() / imageHeight());
    canvas.drawBitmap(bitmap, OcrImage.matrix(bitmap.getWidth(), bitmap.getHeight(), 1, rotation), paint);
    canvas.restore();
    Path path = outline();
    canvas.save();
    // Darkens the image only outside the outline, leaving the selected area at full brightness.
    canvas.clipOutPath(path);
    paint.setColor(0x88000000);
    canvas.drawRect(image, paint);
    canvas.restore();
    paint.setColor(accent);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(2));
    canvas.drawPath(path, paint);
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < 4; i++) {
      canvas.drawCircle(image.left + corners[i * 2] * image.width(),
          image.top + corners[i * 2 + 1] * image.height(), dp(7), paint);
    }
  }
  private float dp(int value) { return value * getResources().getDisplayMetrics().density; }
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    float x = event.getX(), y = event.getY();
    // A second finger cancels any corner drag and records the starting spread and midpoint for the
    // pinch.
    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
      handle = -1;
      pinchDistance = (float) Math.hypot(event.getX(1) - x, event.getY(1) - y);
      focusX = (x + event.getX(1)) / 2f;
      focusY = (y + event.getY(1)) / 2f;
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
      handle = -1;
      float distance = (float) Math.hypot(event.getX(1) - x, event.getY(1) - y);
      float centerX = (x + event.getX(1)) / 2f;
      float centerY = (y + event.getY(1)) / 2f;
      float minimum = Math.min(getWidth() / (float) imageWidth(), getHeight() / (float) imageHeight());
      float maximum = Math.max(getWidth() / (float) imageWidth(), getHeight() / (float) imageHeight()) * 8;
      // Clamps the target scale between fit scale and 8× fill scale, then divides by the current
      // scale to get a factor; at current 0.5 with a doubled spread, the factor is 2 when within
      // limits.
      float scale = Math.max(minimum, Math.min(maximum,
          image.width() / imageWidth() * (pinchDistance > 0 ? distance / pinchDistance : 1)))
          / (image.width() / imageWidth());
      // Keeps the image point under the old midpoint under the new one, so a pinch zooms and pans
      // in one step.
      float left = centerX - (focusX - image.left) * scale;
      float top = centerY - (focusY - image.top) * scale;
      image.set(left, top, left + image.width() * scale, top + image.height() * scale);
      // The spread and midpoint are stored each move, so the scaling is incremental rather than
      // relative to the gesture start.
      pinchDistance = distance;
      focusX = centerX;
      focusY = centerY;
      constrainImage();
      invalidate();
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
      int released = event.getActionIndex();
      // The remaining finger becomes the pan reference, so panning continues without a jump.
      lastX = event.getX(released == 0 ? 1 : 0);
      lastY = event.getY(released == 0 ? 1 : 0);
      // Resetting the spread makes a later two-finger move with no new pointer-down use a factor
      // of 1.
      pinchDistance = 0;
      handle = -1;
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      lastX = x;
      lastY = y;
      pinchDistance = 0;
      // Picks the nearest corner within 52dp, comparing squared distances; no corner in range
      // means panning.
      float best = dp(52) * dp(52);
      handle = -1;
      for (int i = 0; i < 4; i++) {
        float cx = image.left + corners[i * 2] * image.width();
        float cy = image.top + corners[i * 2 + 1] * image.height();
        float distance = (x - cx) * (x - cx) + (y - cy) * (y - cy);
        if (distance < best) {
          best = distance;
          handle = i;
        }
      }
      // Stops a scrolling parent from taking over the drag.
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && handle < 0) {
      image.offset(x - lastX, y - lastY);
      lastX = x;
      lastY = y;
      constrainImage();
      invalidate();
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && handle >= 0) {
      int index = handle * 2;
      float previousX = corners[index], previousY = corners[index + 1];
      corners[index] = clamp((x - image.left) / image.width());
      corners[index + 1] = clamp((y - image.top) / image.height());
      // A position that would make the quad invalid is reverted, so the corners stay convex
      // throughout a drag.
      if (!validCorners(corners)) {
        corners[index] = previousX;
        corners[index + 1] = previousY;
      }
      invalidate();
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      handle = -1;
      // Routing the lift through performClick keeps click handling and accessibility events
      // working.
      return performClick();
    }
    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      handle = -1;
      return true;
    }
    // Other actions are not consumed.
    return false;
  }
  @Override public boolean performClick() { super.performClick(); return true; }
}
