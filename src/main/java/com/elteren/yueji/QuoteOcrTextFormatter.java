/*
 * Turns raw OCR text into clean paragraphs whose punctuation matches the dominant script. `format`
 * splits on blank lines, joins the lines of each paragraph and switches punctuation to full-width
 * when CJK characters outnumber ASCII letters and digits, otherwise to half-width.
 * `formatSelection` first rebuilds line and paragraph breaks from box geometry, then hands the
 * result to `format`.
 */
package com.elteren.yueji;

import java.util.List;

final class QuoteOcrTextFormatter {
    private QuoteOcrTextFormatter() {}

    static String format(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // Line endings are unified to newlines, and a line holding only whitespace counts as a
        // paragraph break.
        for (String block : raw.replace("\r\n", "\n").replace('\r', '\n').trim().split("\n\\s*\n")) {
            StringBuilder paragraph = new StringBuilder();
            for (String source : block.split("\n")) {
                String line = source.trim();
                if (line.isEmpty()) continue;
                if (paragraph.length() > 0) {
                    char previous = paragraph.charAt(paragraph.length() - 1), next = line.charAt(0);
                    // A trailing hyphen before a Latin character is removed, so "inter-" plus
                    // "national" joins as "international". Two Latin ends get a space between
                    // them, and anything else, such as CJK text, joins directly.
                    if (previous == '-' && isLatin(next)) paragraph.deleteCharAt(paragraph.length() - 1);
                    else if (isLatin(previous) && isLatin(next)) paragraph.append(' ');
                }
                paragraph.append(line);
            }
            if (paragraph.length() == 0) continue;
            String text = paragraph.toString();
            // A tie goes to the half-width branch. A period between digits stays as is, as in
            // "3.14", and spaces around full-width punctuation are removed. The half-width branch
            // collapses runs of whitespace and removes spaces before closing punctuation.
            text = countCjk(text) > countLatin(text)
                    ? text.replace(',', '，').replaceAll("(?<!\\d)\\.(?!\\d)", "。").replace('?', '？').replace('!', '！').replace(';', '；').replace(':', '：').replace('(', '（').replace(')', '）').replaceAll("\\s*([，。！？；：、])\\s*", "$1")
                    : text.replace('，', ',').replace('。', '.').replace('？', '?').replace('！', '!').replace('；', ';').replace('：', ':').replace('（', '(').replace('）', ')').replaceAll("\\s+", " ").replaceAll("\\s+([,.!?;:)])", "$1");
            if (out.length() > 0) out.append("\n\n");
            out.append(text.trim());
        }
        return out.toString();
    }

    static String formatSelection(List<QuoteOcrSelectionView.Line> rows) {
        StringBuilder out = new StringBuilder();
        QuoteOcrSelectionView.Line previous = null;
        for (QuoteOcrSelectionView.Line row : rows) {
            if (row.text.isEmpty()) continue;
            if (previous != null) {
                int height = Math.max(1, previous.bounds.height());
                // && binds tighter than ||. A break becomes a paragraph when the vertical gap
                // exceeds 0.8 of the previous line's height, or when the line is indented by more
                // than half that height after a sentence end. For example, height 40, previous
                // bottom 100 and next top 140 give a gap of 40 > 32, so a paragraph starts.
                boolean paragraph = row.bounds.top - previous.bounds.bottom > height * 0.8f
                        || row.bounds.left - previous.bounds.left > height / 2
                        && previous.text.matches("(?s).*[。！？.!?][”’\"']?$");
                out.append(paragraph ? "\n\n" : "\n");
            }
            out.append(row.text);
            previous = row;
        }
        return format(out.toString());
    }

    /**
     * Only ASCII letters and digits count as Latin.
     */
    private static boolean isLatin(char c) { return c < 0x80 && Character.isLetterOrDigit(c); }
    private static int countLatin(String text) { int n = 0; for (int i = 0; i < text.length(); i++) if (isLatin(text.charAt(i))) n++; return n; }
    /**
     * Counts Han, kana and Hangul per char, not per code point.
     */
    private static int countCjk(String text) { int n = 0; for (int i = 0; i < text.length(); i++) { Character.UnicodeScript s = Character.UnicodeScript.of(text.charAt(i)); if (s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL) n++; } return n; }
}
