/*
 * Runs ML Kit Chinese text recognition in two ways: asynchronously on a bitmap, handing formatted
 * text to callbacks, or synchronously on an image read from a Uri. The Uri path returns an upright
 * bitmap plus trimmed, boxed text lines for the selection view.
 */
package com.elteren.yueji;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class QuoteOcrRecognizer {
    private QuoteOcrRecognizer() {}

    static void recognize(Bitmap bitmap, Consumer<String> success, Consumer<String> error) {
        try {
            // A new recognizer client is made per call and closed in the complete listener, which
            // runs after either success or failure.
            TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnSuccessListener(r -> success.accept(QuoteOcrTextFormatter.format(r.getText()))).addOnFailureListener(e -> error.accept(e.getMessage())).addOnCompleteListener(t -> recognizer.close());
        } catch (Exception e) { error.accept(e.getMessage()); }
    }

    /**
     * The returned Layout owns the upright bitmap; the caller must recycle it.
     */
    static Layout recognizeLayout(ContentResolver resolver, Uri uri) throws Exception {
        ImageOrientationDetector.Result upright = ImageOrientationDetector.detect(OcrImage.read(resolver, uri).preview());
        // Any exception or OutOfMemoryError after detection recycles the upright bitmap before
        // rethrowing, so a failed call leaves no bitmap behind.
        try {
            // A missing recognition result is turned into an exception so it takes the same
            // recycle path.
            if (upright.text == null) throw new Exception("文字识别未完成，请重试");
            List<QuoteOcrSelectionView.Line> lines = new ArrayList<>();
            for (Text.TextBlock block : upright.text.getTextBlocks())
                for (Text.Line line : block.getLines()) {
                    Rect box = line.getBoundingBox();
                    // Lines without a bounding box or with only whitespace are dropped.
                    if (box != null && !line.getText().trim().isEmpty()) lines.add(new QuoteOcrSelectionView.Line(line.getText().trim(), box));
                }
            return new Layout(upright.bitmap, lines);
        } catch (Exception | OutOfMemoryError error) { upright.bitmap.recycle(); throw error; }
    }

    static final class Layout {
        final Bitmap bitmap; final List<QuoteOcrSelectionView.Line> lines;
        Layout(Bitmap bitmap, List<QuoteOcrSelectionView.Line> lines) { this.bitmap = bitmap; this.lines = lines; }
    }
}
