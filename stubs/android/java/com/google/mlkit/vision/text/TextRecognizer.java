package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition-chinese, which no
 * registry serves): only what QuoteOcrRecognizer and ImageOrientationDetector call. process hands
 * the bitmap to Debian's tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim) and maps its
 * TSV output into Text: each block of it a TextBlock, each line a Line with the line's box and the
 * mean confidence of its words, each word an Element.
 */
public final class TextRecognizer implements Closeable {
    private final String languages;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    /** Reads on the recognizer's own thread; a missing or failing tesseract fails the task. */
    public Task<Text> process(InputImage image) {
        return Tasks.call(worker, () -> read(image.bitmap()));
    }

    @Override
    public void close() {
        worker.shutdown();
    }

    private Text read(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr-", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("图片无法编码");
            }
            ProcessBuilder command = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            command.environment().put("OMP_THREAD_LIMIT", "1");
            Process tesseract = command.start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract 识别失败");
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, confidence
     * (0..100), text. Level 2 opens a block, 4 a line, 5 is a word of the last line. Lines and
     * blocks left without words are dropped.
     */
    static Text parse(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        List<String> words = new ArrayList<>();
        float confidence = 0;
        Rect box = null;
        for (String row : (tsv + "\n2").split("\n")) {
            String[] field = row.split("\t", -1);
            if (!field[0].matches("[245]")) continue;
            int level = Integer.parseInt(field[0]);
            if (level < 5 && box != null && !words.isEmpty()) lines.add(line(words, box, confidence / words.size()));
            if (level < 5) {
                words.clear();
                confidence = 0;
                box = null;
            }
            if (level == 2 && !lines.isEmpty()) {
                blocks.add(new Text.TextBlock(new ArrayList<>(lines)));
                lines.clear();
            }
            if (field.length < 12) continue;
            int left = Integer.parseInt(field[6]), top = Integer.parseInt(field[7]);
            if (level == 4) box = new Rect(left, top, left + Integer.parseInt(field[8]), top + Integer.parseInt(field[9]));
            if (level == 5 && box != null && !field[11].trim().isEmpty()) {
                words.add(field[11].trim());
                confidence += Math.max(0, Float.parseFloat(field[10])) / 100f;
            }
        }
        return new Text(blocks);
    }

    /** Words join without a space unless both sides are Latin letters or digits. */
    private static Text.Line line(List<String> words, Rect box, float confidence) {
        StringBuilder text = new StringBuilder();
        List<Text.Element> elements = new ArrayList<>();
        for (String word : words) {
            if (text.length() > 0 && latin(text.charAt(text.length() - 1)) && latin(word.charAt(0))) text.append(' ');
            text.append(word);
            elements.add(new Text.Element(word));
        }
        return new Text.Line(text.toString(), box, confidence, elements);
    }

    private static boolean latin(char c) {
        return c < 0x80 && Character.isLetterOrDigit(c);
    }
}
