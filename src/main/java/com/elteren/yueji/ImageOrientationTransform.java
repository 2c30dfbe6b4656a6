/*
 * Maps normalized x,y points between a stored image and its upright view: upright applies an EXIF
 * orientation code and then clockwise quarter turns, and source undoes both in reverse order.
 */
package com.elteren.yueji;

import android.media.ExifInterface;

final class ImageOrientationTransform {
    private ImageOrientationTransform() {}

    static boolean swapsAxes(int exif, int rotation) {
        // True when exactly one of two things swaps width and height: an EXIF code from 5 to 8, or
        // an odd number of quarter turns; two swaps cancel.
        return ((exif >= 5 && exif <= 8) ^ ((rotation / 90) % 2 != 0));
    }

    /**
     * points holds x,y pairs, so its length must be even; each turn maps (x, y) to (1 - y, x),
     * taking the corner (0, 0) to (1, 0).
     */
    static float[] upright(float[] points, int exif, int rotation) {
        float[] out = points.clone();
        for (int i = 0; i < out.length; i += 2) {
            float x = points[i], y = points[i + 1];
            switch (exif) {
                case 2: x = 1 - x; break;
                case 3: x = 1 - x; y = 1 - y; break;
                case 4: y = 1 - y; break;
                case 5: { float t = x; x = y; y = t; break; }
                case 6: { y = 1 - y; float t = x; x = y; y = t; break; }
                // Falls through to case 8, so code 7 flips both axes before swapping them.
                case 7: y = 1 - y;
                case 8: { x = 1 - x; float t = x; x = y; y = t; break; }
            }
            for (int turn = 0; turn < rotation / 90; turn++) {
                float t = 1 - y; y = x; x = t;
            }
            out[i] = x; out[i + 1] = y;
        }
        return out;
    }

    static float[] source(float[] point, int exif, int rotation) {
        float[] incoming = upright(point, ExifInterface.ORIENTATION_NORMAL, (360 - rotation) % 360);
        // Codes 6 and 8 undo each other, while every other code is its own inverse.
        int inverse = exif == ExifInterface.ORIENTATION_ROTATE_90 ? ExifInterface.ORIENTATION_ROTATE_270
                : exif == ExifInterface.ORIENTATION_ROTATE_270 ? ExifInterface.ORIENTATION_ROTATE_90 : exif;
        return upright(incoming, inverse, 0);
    }

    static float[] rotateCorners(float[] source) {
        float[] turned = upright(source, ExifInterface.ORIENTATION_NORMAL, 90);
        float[] rotated = new float[8];
        for (int i = 0; i < 4; i++) {
            // Output corner i takes turned corner i - 1, so a clockwise corner list keeps its
            // starting position after the turn.
            int from = (i + 3) % 4;
            rotated[i * 2] = turned[from * 2];
            rotated[i * 2 + 1] = turned[from * 2 + 1];
        }
        return rotated;
    }
}
