/*
 * Splits a work title into a series name and a season or part label, flags single-entry and
 * final-season titles, and turns user-typed label text into a canonical label and a number. parse
 * tries its rules in a fixed order: final marker, single marker, numbered season, then part. Each
 * match is cut away with base, which trims the text and drops one trailing separator.
 * normalizeLabel and number send prefixed label text back through parse, so they follow the same
 * pattern rules, and chineseNumber converts the numbered capture to an int.
 */
package com.elteren.yueji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SeasonTitle {
    private static final Pattern NUMBERED = Pattern.compile("");
    private static final Pattern SINGLE = Pattern.compile("");
    private static final Pattern PART = Pattern.compile("");
    private static final Pattern CODE = Pattern.compile("");
    private static final Pattern FINAL = Pattern.compile("");
    private static final String DOTS = "";

    static Result parse(String rawTitle) {
        String title = rawTitle == null ? "" : rawTitle.trim();
        Matcher finalMatcher = FINAL.matcher(title);
        boolean finalSeason = finalMatcher.find();
        // contentTitle drops the final marker and everything after it, so numbered matching never
        // sees that marker.
        String contentTitle = finalSeason ? base(title, finalMatcher.start()) : title;
        Matcher singleMatcher = SINGLE.matcher(title);
        // The single rule is checked on the full title before numbering, and it wins over it; an
        // empty label makes multi() false.
        if (singleMatcher.find()) {
            String series = base(title, singleMatcher.start());
            return new Result(series, series, "", 0, true, false);
        }

        Matcher matcher = NUMBERED.matcher(contentTitle);
        if (matcher.find()) {
            int number = chineseNumber(matcher.group(1));
            // A result of 0 from chineseNumber (unrecognised text) falls through to the remaining
            // rules.
            if (number > 0) {
                String series = base(contentTitle, matcher.start());
                Matcher finalNested = FINAL.matcher(series);
                // A final marker placed before the number would otherwise stay inside the series
                // name.
                if (finalNested.find()) series = base(series, finalNested.start());
                String label = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                // A number at the very start leaves an empty series, so that match is not
                // reported.
                if (!series.isEmpty()) {
                    return new Result(title, series,
                            "" + number + ("".equals(label) ? "" : ""), number, false, finalSeason);
                }
            }
        }
        // A final-season title without a usable number still returns its content title as series,
        // with number 0.
        if (finalSeason && !contentTitle.isEmpty()) return new Result(title, contentTitle, "", 0, false, true);

        matcher = PART.matcher(title);
        if (matcher.find()) {
            String label = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
            String series = base(title, matcher.start());
            if (!series.isEmpty()) {
                // Part labels map to only two numbers: 1 for the one listed label and 2 for any
                // other.
                int number = "".equals(label) ? 1 : 2;
                return new Result(title, series, "" + number, number, false, false);
            }
        }
        // Nothing matched, so series is empty; defaultSeriesName relies on this to fall back.
        return new Result(title, "", "", 0, false, false);
    }

    private static String base(String title, int start) {
        // Only one trailing separator is removed, after trimming.
        String value = title.substring(0, start).trim();
        if (!value.isEmpty() && DOTS.indexOf(value.charAt(value.length() - 1)) >= 0) {
            value = value.substring(0, value.length() - 1).trim();
        }
        return value;
    }

    static String defaultSeriesName(String rawTitle) {
        Result result = parse(rawTitle);
        // A null title becomes "" below, and a title that stripping would empty is returned
        // trimmed but unchanged.
        if (!result.series.isEmpty()) return result.series;
        String title = rawTitle == null ? "" : rawTitle.trim();
        String stripped = title.replaceFirst("", "").trim();
        return stripped.isEmpty() ? title : stripped;
    }

    static String normalizeLabel(String rawLabel) {
        String label = rawLabel == null ? "" : rawLabel.trim();
        if (label.matches("")) label = "" + label;
        Matcher code = CODE.matcher(label);
        // Rebuilding from the parsed integer drops leading zeros, so a captured "02" gives 2.
        if (code.matches()) return "" + Integer.parseInt(code.group(1)) + (label.endsWith("") ? "" : "");
        Result parsed = parse("" + label);
        // Falls back to the trimmed input when parse produces no label.
        return parsed.multi() ? parsed.label : label.equals("") ? "" : label;
    }

    static int number(String rawLabel) {
        String label = rawLabel == null ? "" : rawLabel.trim();
        if (label.matches("")) label = "" + label;
        Matcher code = CODE.matcher(label);
        if (code.matches()) {
            try {
                // The catch keeps an overflowing digit run from escaping; it yields 0.
                return Integer.parseInt(code.group(1));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        // Gives 0 when no parse rule assigns a number.
        return parse("" + rawLabel).number;
    }

    /**
     * Plain Arabic digits return directly; otherwise section holds the pending unit value and
     * total collects finished tens and hundreds.
     */
    static int chineseNumber(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        int total = 0;
        int section = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '十' || character == '百') {
                // A bare multiplier counts once, so "十" gives 1 × 10 = 10.
                if (section == 0) section = 1;
                total += section * (character == '十' ? 10 : 100);
                section = 0;
            } else if (character == '零' || character == '〇') {
                // A zero character discards any pending digit.
                section = 0;
            } else {
                int digit = "".indexOf(character);
                if (digit < 0 && character != '两') return 0;
                // Table position i counts as i + 1; '两' counts as 2; any other unknown character
                // returns 0 for the whole value.
                section = digit < 0 ? 2 : digit + 1;
            }
        }
        // A trailing digit after the last multiplier supplies the units.
        return total + section;
    }

    static final class Result {
        final String title;
        final String series;
        final String label;
        final int number;
        final boolean single;
        final boolean finalSeason;

        Result(String title, String series, String label, int number, boolean single, boolean finalSeason) {
            this.title = title;
            this.series = series;
            this.label = label;
            this.number = number;
            this.single = single;
            this.finalSeason = finalSeason;
        }

        boolean multi() {
            return !label.isEmpty();
        }
    }
}
