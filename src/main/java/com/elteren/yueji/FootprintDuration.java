package com.elteren.yueji;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written by hand into footprint thoughts, such as "计时：30分钟", "t:30min" or
 * "计时：1小时20分". A bare number counts as minutes. Several notes in one text add up.
 */
final class FootprintDuration {
    private static final Pattern NOTE = Pattern.compile(
            "(?:计时|(?<![A-Za-z])[tT])[ \\t]*[:：][ \\t]*"
                    + "(?:(\\d{1,5}(?:\\.\\d+)?)[ \\t]*(?:小时|hours?|hrs?|h)[ \\t]*)?"
                    + "(?:(\\d{1,6})[ \\t]*(?:分钟|分|minutes?|mins?|m)?)?[ \\t]*");

    private FootprintDuration() {}

    /** Milliseconds written in the thoughts, 0 when there is no note. */
    static long parse(String thoughts) {
        long total = 0;
        Matcher note = NOTE.matcher(thoughts);
        while (note.find()) {
            if (note.group(1) != null) total += Math.round(Double.parseDouble(note.group(1)) * 3_600_000);
            if (note.group(2) != null) total += Long.parseLong(note.group(2)) * 60_000;
        }
        return total;
    }

    /**
     * The thoughts without their duration notes. A line left blank by a removed note is dropped;
     * other lines keep their text.
     */
    static String thoughtsOnly(String thoughts) {
        List<String> kept = new ArrayList<>();
        for (String line : thoughts.split("\n", -1)) {
            Matcher note = NOTE.matcher(line);
            StringBuilder rest = new StringBuilder();
            int from = 0;
            boolean removed = false;
            while (note.find()) {
                // "计时：" with no number after it is ordinary text.
                if (note.group(1) == null && note.group(2) == null) continue;
                rest.append(line, from, note.start());
                from = note.end();
                removed = true;
            }
            rest.append(line.substring(from));
            String text = removed ? rest.toString().trim() : line;
            if (!removed || !text.isEmpty()) kept.add(text);
        }
        return String.join("\n", kept).trim();
    }

    /**
     * Duration of a footprint on a work. A note in the thoughts (or else in the fallback text)
     * wins; films keep a measured duration and otherwise count their length in minutes
     * (episodeCount) once completed. A default length left by an earlier completed save is
     * dropped when the status is no longer completed.
     */
    static long resolveForWork(String type, String status, String episodeCount, String origin,
                               String thoughts, String fallbackThoughts, long durationMs) {
        long written = parse(thoughts);
        if (written == 0) written = parse(fallbackThoughts);
        if (written > 0) return written;
        if (!type.equals("电影")) return durationMs;
        Matcher minutes = Pattern.compile("\\d{1,6}").matcher(episodeCount);
        long length = minutes.find() ? Long.parseLong(minutes.group()) * 60_000 : 0;
        if (!status.equals("已完成"))
            return origin.equals("movie_default") && durationMs == length ? 0 : durationMs;
        return durationMs > 0 ? durationMs : length;
    }
}
