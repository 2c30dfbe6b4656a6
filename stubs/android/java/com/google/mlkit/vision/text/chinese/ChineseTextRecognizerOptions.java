package com.google.mlkit.vision.text.chinese;

/**
 * Stand-in for ML Kit's Chinese recognizer options (com.google.mlkit:text-recognition-chinese,
 * which no registry serves): only what QuoteOcrRecognizer and ImageOrientationDetector call. It
 * names the tesseract languages the stand-in TextRecognizer reads with: simplified Chinese, and
 * English for the Latin words among it.
 */
public final class ChineseTextRecognizerOptions {
    public final String languages = "chi_sim+eng";

    private ChineseTextRecognizerOptions() {
    }

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
