/*
 * Turns a flat list of timeline entries into the shapes the screens show: groups of entries per
 * day and work for one month, and a Monday-to-Sunday summary of activity per category for one
 * week. Days are yyyy-MM-dd strings and times HH:mm strings, both zero-padded, so plain string
 * comparison orders them by time. validDay, weekStart and plusDays share one strict parser, and
 * each returns an empty string or false instead of throwing on bad input.
 */
package com.elteren.yueji;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class TimelineData {

    /**
     * Newest valid time first, with invalid times treated as empty so they sort last; among equal
     * times non-quotes come before quotes, then higher ids first.
     */
    private static final Comparator<Entry> ENTRY_ORDER = (left, right) -> {
        int time = (validTime(right.time) ? right.time : "").compareTo(validTime(left.time) ? left.time : "");
        if (time != 0) return time;
        if (left.quote != right.quote) return left.quote ? 1 : -1;
        return Long.compare(right.id, left.id);
    };

    static final class Entry {
        long id;
        String day = "";
        String time = "";
        long workId;
        String title = "";
        String type = "";
        String cover = "";
        String status = "";
        String summary = "";
        String body = "";
        String comment = "";
        boolean quote;
        double rating;
        String chapter = "";
        int season;
        int progress;
        int progressDelta;
        String unit = "";
        long durationMs;
        long categoryId;

        String categoryKey() {
            return TimelineData.categoryKey(categoryId, type);
        }
    }

    /** A work's category key: a positive categoryId takes precedence over type. */
    static String categoryKey(long categoryId, String type) {
        return categoryId > 0L ? "#" + categoryId : type;
    }

    /**
     * Entries sharing one day and one workId; lead is the first entry after groups sorts the list,
     * and groups never creates an empty one.
     */
    static final class Group {
        final String day;
        final long workId;
        /**
         * Latest valid entry time in the group, or empty when none is valid.
         */
        String time = "";
        final List<Entry> entries = new ArrayList<>();

        Group(Entry first) {
            day = first.day;
            workId = first.workId;
        }

        String key() {
            return day + "|" + workId;
        }

        int quoteCount() {
            int count = 0;
            for (Entry entry : entries) if (entry.quote) count++;
            return count;
        }

        Entry lead() {
            return entries.get(0);
        }
    }

    /**
     * Per-category totals for one week; works and completed are sets, so a work recorded several
     * times counts once, and progress sums deltas per unit in first-seen order.
     */
    static final class Activity {
        final String category;
        final Set<Long> works = new HashSet<>();
        final Set<Long> completed = new HashSet<>();
        final Map<String, Integer> progress = new LinkedHashMap<>();
        long durationMs;
        int records;

        Activity(String category) {
            this.category = category;
        }
    }

    static final class Week {
        final String start;
        final String end;
        final List<Activity> activities = new ArrayList<>();
        int records;
        int quotes;
        /**
         * Matching entries in the seven days before start, for comparison with this week's
         * records.
         */
        int previousRecords;

        Week(String start) {
            this.start = start;
            this.end = plusDays(start, 6);
        }
    }

    /**
     * Builds day-and-work groups for entries whose day is exactly month or a valid day inside it,
     * optionally limited to one category; an empty categoryKey keeps every category.
     */
    static List<Group> groups(List<Entry> entries, String month, String categoryKey) {
        Map<String, Group> map = new LinkedHashMap<>();
        for (Entry entry : entries) {
            // Java precedence reads this as (day mismatch) OR (category filter set AND category
            // differs); either one skips the entry.
            if (!entry.day.equals(month) && !(entry.day.startsWith(month + "-") && validDay(entry.day))
                    || !categoryKey.isEmpty() && !categoryKey.equals(entry.categoryKey())) continue;
            String key = entry.day + "|" + entry.workId;
            Group group = map.get(key);
            if (group == null) {
                group = new Group(entry);
                map.put(key, group);
            }
            if (validTime(entry.time) && entry.time.compareTo(group.time) > 0) {
                group.time = entry.time;
            }
            group.entries.add(entry);
        }
        List<Group> groups = new ArrayList<>(map.values());
        for (Group group : groups) group.entries.sort(ENTRY_ORDER);
        // Newest day first, then latest group time, with groups lacking a valid time after timed
        // ones, then higher workId.
        groups.sort((left, right) -> {
            int day = right.day.compareTo(left.day);
            if (day != 0) return day;
            int time = right.time.compareTo(left.time);
            return time == 0 ? Long.compare(right.workId, left.workId) : time;
        });
        return groups;
    }

    /**
     * Summarises the Monday-started week containing selectedDay; an invalid day yields an empty
     * Week whose start and end are both empty.
     */
    static Week week(List<Entry> entries, String selectedDay, String categoryKey) {
        String start = weekStart(selectedDay);
        Week week = new Week(start);
        if (start.isEmpty()) return week;
        String end = plusDays(start, 7);
        String compareStart = plusDays(start, -7);
        Map<String, Activity> map = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (!validDay(entry.day) || !categoryKey.isEmpty() && !categoryKey.equals(entry.categoryKey())) continue;
            // The comparison window is counted before the week-range check, because those entries
            // are skipped by the next line.
            if (entry.day.compareTo(compareStart) >= 0 && entry.day.compareTo(start) < 0) week.previousRecords++;
            if (entry.day.compareTo(start) < 0 || entry.day.compareTo(end) >= 0) continue;
            week.records++;
            if (entry.quote) {
                week.quotes++;
                // Quotes count toward records and quotes but never toward category activity.
                continue;
            }
            // Entries with this status still count in records but add nothing to any activity.
            if (entry.status.equals("想看")) continue;
            Activity activity = map.get(entry.categoryKey());
            if (activity == null) {
                activity = new Activity(entry.categoryKey());
                map.put(entry.categoryKey(), activity);
            }
            activity.works.add(entry.workId);
            activity.records++;
            // Negative durations are ignored rather than reducing the total.
            activity.durationMs += Math.max(0, entry.durationMs);
            if (entry.status.equals("已完成")) activity.completed.add(entry.workId);
            if (entry.progressDelta > 0 && !entry.unit.isEmpty()) {
                activity.progress.put(entry.unit,
                        activity.progress.getOrDefault(entry.unit, 0) + entry.progressDelta);
            }
        }
        week.activities.addAll(map.values());
        // Categories with the most time first, ties broken by more records.
        week.activities.sort((left, right) -> {
            int duration = Long.compare(right.durationMs, left.durationMs);
            return duration == 0 ? Integer.compare(right.records, left.records) : duration;
        });
        return week;
    }

    static boolean validTime(String value) {
        // Accepts 00:00 to 23:59 with two-digit fields only, so 9:05 or 24:00 fail.
        return value != null && value.matches("(?:[01]\\d|2[0-3]):[0-5]\\d");
    }

    static boolean validDay(String value) {
        return parse(value) != null;
    }

    private static Date parse(String day) {
        // The regex forces exact yyyy-MM-dd, and non-lenient parsing rejects impossible days such
        // as month 13 or a 31st in a 30-day month; failure returns null rather than throwing.
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        return format.parse(day, new ParsePosition(0));
    }

    static String weekStart(String value) {
        Date date = parse(value);
        if (date == null) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so (d + 5) % 7 is the distance back to
        // Monday: Wednesday (4) gives 2, Monday gives 0 and Sunday gives 6.
        int delta = -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        calendar.add(Calendar.DAY_OF_MONTH, delta);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Calendar handles month and year rollover; parsing and formatting both use the default time
     * zone, so the day survives the round trip. Invalid input returns empty.
     */
    static String plusDays(String value, int days) {
        Date date = parse(value);
        if (date == null) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
