/*
 * Turns a raw imported name into a display title by dropping bracketed notes, a trailing byline or
 * author credit, edge separators and surrounding 《》 marks, falling back to the raw text when
 * nothing is left.
 */
package com.elteren.yueji;

import java.util.regex.Pattern;

final class ImportedTitle {
    private static final Pattern NOTES = Pattern.compile("（[^（）]*）|\\([^()]*\\)|【[^【】]*】|\\[[^\\[\\]]*\\]|［[^［］]*］|〔[^〔〕]*〕|\\{[^{}]*\\}|｛[^｛｝]*｝|「[^「」]*」|『[^『』]*』");
    private static final Pattern BYLINE = Pattern.compile("(?i)(?:[\\s._·，、丨|｜—-]+|(?<=[\\p{IsHan}》]))by\\s*[:：]?\\s*\\S.*$", Pattern.DOTALL);
    private static final Pattern AUTHOR = Pattern.compile("(?:[\\s._·，、丨|｜—-]+|(?<=》))作者\\s*[:：]?\\s*\\S.*$", Pattern.DOTALL);

    static String clean(String raw) {
        if (raw == null) return "";
        String title = raw.trim();
        // Each pass removes only innermost bracket pairs, so up to four nesting levels are peeled;
        // e.g. 'A（x（y））' loses '（y）' and then '（x ）'.
        for (int i = 0; i < 4; i++) {
            String after = NOTES.matcher(title).replaceAll(" ");
            if (after.equals(title)) break;
            title = after;
        }
        // A byline needs a separator before 'by', or a Han character or 》 directly before it;
        // everything from there to the end is dropped.
        title = AUTHOR.matcher(BYLINE.matcher(title).replaceFirst("")).replaceFirst("");
        title = title.replaceAll("^[\\s._·，、丨|｜—-]+|[\\s._·，、丨|｜—-]+$", "")
                .replaceAll("[ \\t]{2,}", " ").trim();
        if (title.startsWith("《") && title.endsWith("》") && title.length() > 2) {
            title = title.substring(1, title.length() - 1).trim();
        }
        if (!title.isEmpty()) return title;
        String original = raw.trim();
        // When only notes were present, e.g. '（番外）', the outer pair is stripped to give '番外'; the
        // two brackets need not match in kind.
        if (original.length() > 2 && "（(【[［〔{｛「『".indexOf(original.charAt(0)) >= 0
                && "）)】]］〕}｝」』".indexOf(original.charAt(original.length() - 1)) >= 0) {
            return original.substring(1, original.length() - 1).trim();
        }
        return original;
    }
}
