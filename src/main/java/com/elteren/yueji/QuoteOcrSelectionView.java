/*
 * Shows the recognized image with a highlight overlay. Dragging one finger selects characters, and
 * selections add up across strokes, while two fingers pan and zoom. Each character has a global
 * index: its position in its line plus the summed lengths of earlier lines. Its box is an
 * equal-width slice of the line's bounds. `stroke` holds the current drag and `selected` holds
 * committed strokes. `highlighted` is their union, and `selectedText` turns it into text by
 * grouping runs and passing them to the formatter.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

final class QuoteOcrSelectionView extends View {
    /**
     * Copies the rectangle so later changes to the caller's Rect cannot move the line.
     */
    static final class Line { final String text; final Rect bounds; Line(String text, Rect bounds) { this.text = text; this.bounds = new Rect(bounds); } }
    private final Bitmap bitmap; private final List<Line> lines; private final int accent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final BitSet selected = new BitSet(); private final BitSet stroke = new BitSet();
    /**
     * scale maps bitmap pixels to view pixels and offsetX/offsetY place the bitmap. start and end
     * are global character indices, -1 for none. The zoom fields are captured at pinch start.
     */
    private float scale, offsetX, offsetY; private int start = -1, end = -1; private boolean selecting; private boolean zooming; private float zoomScale, zoomDistance, zoomImageX, zoomImageY;

    QuoteOcrSelectionView(Context context, Bitmap bitmap, List<Line> lines, int accent) { super(context); this.bitmap = bitmap; this.lines = lines; this.accent = accent; setContentDescription("图片文字，可多次划选累积文字，双指移动或缩放图片"); }

    /**
     * Fits the bitmap to the view width and resets any zoom, centering it vertically when shorter
     * than the view. For example, a 1000x500 bitmap in a 500x800 view gives scale 0.5, drawn
     * height 250 and offsetY (800-250)/2 = 275.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); if (w <= 0 || h <= 0 || bitmap.getWidth() <= 0) return; scale = w / (float) bitmap.getWidth(); offsetX = 0; offsetY = bitmap.getHeight() * scale < h ? (h - bitmap.getHeight() * scale) / 2f : 0f; }

    @Override protected void onDraw(Canvas g) { g.drawColor(0xff202126); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); g.drawBitmap(bitmap, null, new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale), paint);
        // The highlight keeps the accent's RGB and uses alpha 0x88.
        BitSet active = highlighted(); paint.setColor((accent & 0x00ffffff) | 0x88000000); int off = 0;
        for (Line line : lines) { int n = line.text.length(); for (int i = 0; i < n; i++) if (active.get(off + i)) { int j = i + 1; while (j < n && active.get(off + j)) j++; g.drawRoundRect(offsetX + scale * (line.bounds.left + line.bounds.width() * i / (float) n), offsetY + scale * line.bounds.top, offsetX + scale * (line.bounds.left + line.bounds.width() * j / (float) n), offsetY + scale * line.bounds.bottom, scale * 3, scale * 3, paint); i = j; } off += n; } }

    private float distance(MotionEvent e) { return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)); }
    @Override public boolean onTouchEvent(MotionEvent e) { switch (e.getActionMasked()) {
        // The parent is stopped from intercepting so scrolling containers do not steal the drag. A
        // stroke starts only if a visible character lies near the touch.
        case MotionEvent.ACTION_DOWN: if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); stroke.clear(); start = nearest(e.getX(), e.getY()); end = start; selecting = start >= 0; zooming = false; updateStroke(); return true;
        // Starting a pinch drops the current stroke uncommitted. It records the starting scale,
        // the finger distance (at least 1 to avoid dividing by zero) and the midpoint in image
        // coordinates.
        case MotionEvent.ACTION_POINTER_DOWN: if (e.getPointerCount() < 2) return true; selecting = false; stroke.clear(); invalidate(); zooming = true; zoomScale = scale; zoomDistance = Math.max(1f, distance(e)); float x = (e.getX(0) + e.getX(1)) / 2f, y = (e.getY(0) + e.getY(1)) / 2f; zoomImageX = (x - offsetX) / scale; zoomImageY = (y - offsetY) / scale; return true;
        // Zoom is clamped between 0.7x and 6x the fit-width scale, and the offset is recomputed so
        // the image point first under the midpoint stays under it. When not zooming, a drag that
        // hits no character keeps the previous end.
        case MotionEvent.ACTION_MOVE: if (zooming && e.getPointerCount() >= 2) { scale = Math.max(getWidth() / (float) bitmap.getWidth() * 0.7f, Math.min(getWidth() / (float) bitmap.getWidth() * 6f, zoomScale * distance(e) / zoomDistance)); float cx = (e.getX(0) + e.getX(1)) / 2f, cy = (e.getY(0) + e.getY(1)) / 2f; offsetX = cx - zoomImageX * scale; offsetY = cy - zoomImageY * scale; invalidate(); return true; } if (selecting) { int hit = nearest(e.getX(), e.getY()); if (hit >= 0) end = hit; updateStroke(); } return true;
        // Lifting the finger commits the stroke into the accumulated selection.
        case MotionEvent.ACTION_UP: if (selecting) { int hit = nearest(e.getX(), e.getY()); if (hit >= 0) end = hit; updateStroke(); selected.or(stroke); stroke.clear(); } selecting = false; performClick(); return true;
        // The stroke was already cleared when the pinch began, so ending a pinch commits nothing.
        case MotionEvent.ACTION_POINTER_UP: zooming = false; selecting = false; return true;
        case MotionEvent.ACTION_CANCEL: selecting = false; zooming = false; stroke.clear(); invalidate(); return true;
        default: return true; } }

    /**
     * Works in image coordinates and scores every on-screen character by squared distance to its
     * box. The vertical distance is weighted 4x, so a point between rows favors characters on its
     * own row. A point inside a box scores 0, and ties keep the earlier index. It returns -1 for
     * touches outside the view or before sizing, when scale is 0.
     */
    private int nearest(float px, float py) { if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight() || scale <= 0) return -1; px = (px - offsetX) / scale; py = (py - offsetY) / scale; int best = -1, off = 0; float score = Float.MAX_VALUE; for (Line line : lines) { int n = line.text.length(); if (n == 0) continue; for (int i = 0; i < n; i++) { if (!visible(line, i)) continue; float left = line.bounds.left + line.bounds.width() * i / (float) n, right = line.bounds.left + line.bounds.width() * (i + 1) / (float) n; float x = Math.max(left, Math.min(right, px)), y = Math.max(line.bounds.top, Math.min(line.bounds.bottom, py)); float s = (px - x) * (px - x) + (py - y) * (py - y) * 4f; if (s < score) { score = s; best = off + i; } } off += n; } return best; }
    /**
     * A character counts as visible only when its whole box lies inside the view.
     */
    private boolean visible(Line line, int index) { float left = offsetX + scale * (line.bounds.left + line.bounds.width() * index / (float) line.text.length()); float right = offsetX + scale * (line.bounds.left + line.bounds.width() * (index + 1) / (float) line.text.length()); float top = offsetY + scale * line.bounds.top, bottom = offsetY + scale * line.bounds.bottom; return left >= 0 && right <= getWidth() && top >= 0 && bottom <= getHeight(); }
    /**
     * The range is inclusive and works in either drag direction, but off-screen characters inside
     * it stay unselected.
     */
    private void updateStroke() { stroke.clear(); if (start < 0 || end < 0) { invalidate(); return; } int a = Math.min(start, end), b = Math.max(start, end), off = 0; for (Line line : lines) { for (int i = 0; i < line.text.length(); i++) { int index = off + i; if (index >= a && index <= b && visible(line, i)) stroke.set(index); } off += line.text.length(); } invalidate(); }
    private BitSet highlighted() { BitSet next = (BitSet) selected.clone(); next.or(stroke); return next; }
    void clearSelection() { selected.clear(); stroke.clear(); start = end = -1; selecting = false; invalidate(); }

    /**
     * Each run of highlighted characters becomes a Line with the full line's bounds. An
     * unhighlighted character ends the current group, so separate selections become separate
     * blocks joined by a blank line. A run reaching a line's end followed by a selected start on
     * the next line stays in the same group.
     */
    String selectedText() { BitSet active = highlighted(); StringBuilder out = new StringBuilder(); List<Line> current = new ArrayList<>(); int off = 0; for (Line line : lines) { int n = line.text.length(); for (int i = 0; i < n; i++) { if (!active.get(off + i)) { appendSelection(out, current); continue; } int j = i + 1; while (j < n && active.get(off + j)) j++; current.add(new Line(line.text.substring(i, j), line.bounds)); i = j - 1; } off += n; } appendSelection(out, current); return out.toString(); }
    /**
     * Parts that format to empty are skipped, so no stray blank-line separators appear.
     */
    private void appendSelection(StringBuilder out, List<Line> current) { if (current.isEmpty()) return; String part = QuoteOcrTextFormatter.formatSelection(current); current.clear(); if (part.isEmpty()) return; if (out.length() > 0) out.append("\n\n"); out.append(part); }

    /**
     * Formats every recognized line, ignoring the selection.
     */
    String allText() { return QuoteOcrTextFormatter.formatSelection(lines); }
    @Override public boolean performClick() { super.performClick(); return true; }
}
