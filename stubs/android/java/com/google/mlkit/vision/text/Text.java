package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's recognised Text (com.google.mlkit:text-recognition-chinese, which no
 * registry serves): only the members QuoteOcrRecognizer and ImageOrientationDetector read, filled
 * by the stand-in TextRecognizer from tesseract's blocks, lines and words. Tesseract reads each line
 * along the image's rows and reports no angle, so every angle is 0.
 */
public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = Collections.unmodifiableList(blocks);
    }

    /** Lines joined by line breaks, blocks by a blank line. */
    public String getText() {
        List<String> parts = new ArrayList<>();
        for (TextBlock block : blocks) {
            List<String> lines = new ArrayList<>();
            for (Line line : block.lines) lines.add(line.text);
            parts.add(String.join("\n", lines));
        }
        return String.join("\n\n", parts);
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = Collections.unmodifiableList(lines);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect box;
        private final float confidence;
        private final List<Element> elements;

        /** confidence is 0..1, the mean of the words'. */
        Line(String text, Rect box, float confidence, List<Element> elements) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.elements = Collections.unmodifiableList(elements);
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public float getAngle() {
            return 0f;
        }

        public float getConfidence() {
            return confidence;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    /** One word of tesseract's; its symbols are its characters. */
    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public float getAngle() {
            return 0f;
        }

        public List<Symbol> getSymbols() {
            List<Symbol> symbols = new ArrayList<>();
            text.codePoints().forEach(point -> symbols.add(new Symbol(new String(Character.toChars(point)))));
            return symbols;
        }
    }

    public static class Symbol {
        private final String text;

        Symbol(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public float getAngle() {
            return 0f;
        }
    }
}
