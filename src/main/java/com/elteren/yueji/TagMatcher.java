/*
 * Finds canonical tags that look like other spellings of a given tag. It compares normalized
 * forms, where one must contain the other and be at most twice its length. bestCandidates ranks
 * these matches by length ratio, suggestions keeps only tags with a single winner, and
 * relatedCandidates returns every match unranked plus one fixed alias pair.
 */
package com.elteren.yueji;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TagMatcher {
    /**
     * Tags with no match or a tie are left out, so every entry is an unambiguous suggestion.
     */
    static Map<String, String> suggestions(List<String> tags, List<String> canonical) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String tag : tags) {
            List<String> candidates = bestCandidates(tag, canonical);
            if (candidates.size() == 1) result.put(tag, candidates.get(0));
        }
        return result;
    }

    static List<String> bestCandidates(String tag, List<String> canonical) {
        List<String> result = new ArrayList<>();
        String source = normalize(tag);
        if (source.length() < 2) return result;
        int bestScore = 0;
        for (String candidate : canonical) {
            // Compares the raw strings, so only the identical tag is skipped; a candidate that
            // differs only in case or punctuation scores 1000.
            if (tag.equals(candidate)) continue;
            String target = normalize(candidate);
            int shorter = Math.min(source.length(), target.length());
            int longer = Math.max(source.length(), target.length());
            if (shorter < 2 || shorter * 2 < longer) continue;
            boolean contained = source.contains(target) || target.contains(source);
            if (!contained) continue;
            // Partial matches score 50 to 99 by length ratio; e.g. fantasy against Dark Fantasy
            // gives 7 × 100 / 11 = 63, and an exact normalized match beats them all.
            int score = source.equals(target) ? 1000 : shorter * 100 / longer;
            if (score > bestScore) {
                result.clear();
                result.add(candidate);
                bestScore = score;
            } else if (score == bestScore && !result.contains(candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    static List<String> relatedCandidates(String tag, List<String> canonical) {
        List<String> result = new ArrayList<>();
        String source = normalize(tag);
        if (source.length() < 2) return result;
        for (String candidate : canonical) {
            if (tag.equals(candidate)) continue;
            String target = normalize(candidate);
            boolean substring = Math.min(source.length(), target.length()) >= 2
                    && Math.min(source.length(), target.length()) * 2
                    >= Math.max(source.length(), target.length())
                    && (source.contains(target) || target.contains(source));
            // Treats 古装 and 古风 as related to each other even though neither contains the other.
            boolean alias = (source.equals("古装") && target.equals("古风"))
                    || (source.equals("古风") && target.equals("古装"));
            if ((substring || alias) && !result.contains(candidate)) result.add(candidate);
        }
        return result;
    }

    /**
     * NFKC folds full-width and compatibility forms, then the text is lowercased and all
     * whitespace, punctuation and symbols are removed, so Sci-Fi and scifi compare equal.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\\p{P}\\p{S}]", "");
    }
}
