/*
 * Builds a per-day activity map from date strings and per-work counts, then rates each day for a
 * heatmap. footprint and quote both create the day entry on first use and record the work id;
 * score and level turn the totals into a 0 to 4 shade.
 */
package com.elteren.yueji;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ActivityHeatmap {
    static final class Day {
        final LocalDate date;
        final Set<Long> works = new HashSet<>();
        final Map<Long, Integer> footprintsByWork = new HashMap<>();
        final Map<Long, Integer> quotesByWork = new HashMap<>();
        final Map<Long, Long> durationByWork = new HashMap<>();
        long duration;
        int footprints;
        int quotes;

        Day(LocalDate date) { this.date = date; }

        /**
         * Adds three capped parts: works with footprints (at most 3), quotes (at most 3), and a 0
         * to 4 reading band cut at 30, 60 and 120 minutes. For example, two works, five quotes and
         * 45 minutes give 2 + 3 + 2 = 7.
         */
        int score() {
            int reading = duration <= 0 ? 0 : duration < 30L * 60_000L ? 1
                    : duration < 60L * 60_000L ? 2
                    : duration < 2L * 60L * 60_000L ? 3 : 4;
            return Math.min(3, footprintsByWork.size()) + Math.min(3, quotes) + reading;
        }

        /**
         * Maps a score of 0 to 10 onto five levels: 0, 1 and 2 stay as they are, 3 and 4 become 3,
         * and 5 and up become 4, so the score of 7 above is level 4.
         */
        int level() {
            int value = score();
            if (value == 0) return 0;
            if (value == 1) return 1;
            if (value == 2) return 2;
            return value <= 4 ? 3 : 4;
        }
    }

    static void footprint(Map<LocalDate, Day> days, String date, long workId,
                          int count, long millis) {
        // Time-only calls still count: the work is recorded and the duration added, but
        // footprintsByWork is untouched, so that work does not raise the score's work part.
        if (count <= 0 && millis <= 0) return;
        Day day = day(days, date);
        if (day == null) return;
        day.works.add(workId);
        if (count > 0) {
            day.footprints += count;
            day.footprintsByWork.put(workId, day.footprintsByWork.getOrDefault(workId, 0) + count);
        }
        // Negative durations are clamped to zero before the saturating add.
        long safe = Math.max(0, millis);
        day.duration = sum(day.duration, safe);
        day.durationByWork.put(workId, sum(day.durationByWork.getOrDefault(workId, 0L), safe));
    }

    static void quote(Map<LocalDate, Day> days, String date, long workId, int count) {
        if (count <= 0) return;
        Day day = day(days, date);
        if (day == null) return;
        day.works.add(workId);
        day.quotes += count;
        day.quotesByWork.put(workId, day.quotesByWork.getOrDefault(workId, 0) + count);
    }

    private static Day day(Map<LocalDate, Day> days, String date) {
        // Only ten-character ISO dates pass; anything else, or a value that fails to parse,
        // returns null and the caller silently drops the entry.
        if (date == null || date.length() != 10) return null;
        try {
            return days.computeIfAbsent(LocalDate.parse(date), Day::new);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Saturating add that caps at Long.MAX_VALUE instead of wrapping; callers pass a non-negative
     * right side.
     */
    private static long sum(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
