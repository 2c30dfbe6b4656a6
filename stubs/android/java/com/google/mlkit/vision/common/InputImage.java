package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition-chinese, which no registry
 * serves): only what QuoteOcrRecognizer and ImageOrientationDetector call. It holds the bitmap
 * turned upright by rotationDegrees, for the stand-in TextRecognizer.
 */
public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) return new InputImage(bitmap);
        Matrix turn = new Matrix();
        turn.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true));
    }

    /** The upright bitmap; read by the stand-in recognizer in another package. */
    public Bitmap bitmap() {
        return bitmap;
    }
}
