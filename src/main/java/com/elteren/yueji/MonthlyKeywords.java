/*
 * Ranks terms per calendar month by how many activity days touched the works that carry them.
 * summarize returns twelve lists indexed like MONTHS, each sorted by weight, then priority, then
 * Chinese collation.
 */
package com.elteren.yueji;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MonthlyKeywords {
    static final String[] MONTHS = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Skips activities whose work is unknown, whose month is outside 0–11 or whose days are not
     * positive. Each term adds priority × days, cast to long against int overflow, and keeps its
     * highest priority. E.g. a tag (priority 3) on a work active 2 and then 5 days in January
     * gives weight 21.
     */
    static List<List<Word>> summarize(List<Work> works, List<Activity> activities) {
        final Map<Long, Work> byId = new HashMap<>();
        for (Work work : works) byId.put(work.id, work);
        final List<Map<String, Word>> raw = new ArrayList<>();
        for (int index = 0; index < MONTHS.length; index++) raw.add(new HashMap<>());

        for (Activity activity : activities) {
            final Work work = byId.get(activity.workId);
            if (work == null || activity.month < 0 || activity.month >= MONTHS.length
                    || activity.days <= 0) continue;
            final Map<String, Word> month = raw.get(activity.month);
            for (Map.Entry<String, Integer> term : work.terms.entrySet()) {
                Word word = month.computeIfAbsent(term.getKey(), Word::new);
                word.weight += (long) term.getValue() * activity.days;
                word.priority = Math.max(word.priority, term.getValue());
            }
        }

        final Collator collator = Collator.getInstance(Locale.CHINA);
        final List<List<Word>> sorted = new ArrayList<>();
        for (Map<String, Word> month : raw) {
            final List<Word> items = new ArrayList<>(month.values());
            items.sort((left, right) -> {
                int result = Long.compare(right.weight, left.weight);
                if (result == 0) result = Integer.compare(right.priority, left.priority);
                if (result == 0) result = collator.compare(left.text, right.text);
                // String.compareTo separates distinct texts the collator ranks equal, so the order
                // is fixed.
                return result == 0 ? left.text.compareTo(right.text) : result;
            });
            sorted.add(items);
        }
        return sorted;
    }

    static final class Work {
        final long id;
        final Map<String, Integer> terms = new HashMap<>();

        /**
         * A term in several roles keeps its highest priority: tags 3, keywords 2, title 1. Null
         * and blank values are skipped, and the others are trimmed.
         */
        Work(long id, String title, Collection<String> tags, Collection<String> keywords) {
            this.id = id;
            add(title, 1);
            for (String value : tags) add(value, 3);
            for (String value : keywords) add(value, 2);
        }

        private void add(String value, int priority) {
            if (value == null) return;
            final String clean = value.trim();
            if (clean.isEmpty()) return;
            terms.put(clean, Math.max(priority, terms.getOrDefault(clean, 0)));
        }
    }

    static final class Activity {
        final long workId; final int month; final int days;
        Activity(long workId, int month, int days) {
            this.workId = workId; this.month = month; this.days = days;
        }
    }

    static final class Word {
        final String text; long weight; int priority;
        Word(String text) { this.text = text; }
    }
}
