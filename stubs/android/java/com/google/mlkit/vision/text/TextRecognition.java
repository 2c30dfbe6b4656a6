package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition-chinese, which no
 * registry serves): only what QuoteOcrRecognizer and ImageOrientationDetector call.
 */
public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.languages);
    }
}
