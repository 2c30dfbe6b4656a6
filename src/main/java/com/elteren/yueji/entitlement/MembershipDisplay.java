/*
 * Builds the display strings and numbers for a membership screen: plan prices, per-feature benefit
 * text, usage quotas, reset times and expiry instants. Feature keys resolve to rows of
 * MembershipPolicy.COMPARISON by their position in ROW_FEATURES, and column maps a tier id to the
 * column of that table to read. All date work uses the QUOTA_ZONE time zone, so monthKey,
 * nextReset, expiry and estimatedPurchaseEnd agree on month and day boundaries. Every member is
 * static and the class cannot be instantiated.
 */
package com.elteren.yueji.entitlement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;

public final class MembershipDisplay {
    private MembershipDisplay() {
    }

    /**
     * Zone id shared by every date calculation here, so quota months and expiry days roll over at
     * midnight in this zone rather than in the device's zone.
     */
    public static final String QUOTA_ZONE = "Asia/Shanghai";

    /**
     * These four keys are exactly the ones that label answers locally instead of through
     * MembershipPolicy.label.
     */
    public static final String[] COUNTED = {
            "work.series_autofill", "excerpt.ocr", "share.work_record_image", "share.footprint_checkin"
    };

    /**
     * Five group titles, one for each inner array of ROWS at the same index.
     */
    public static final String[] GROUPS = {
            "\u5bb9\u91cf\u9650\u5236", "\u6269\u5c55\u529f\u80fd", "\u8db3\u8ff9\u4e0e\u7edf\u8ba1", "\u9605\u8bfb\u5668", "\u5206\u4eab\u4e0e\u5bfc\u51fa"
    };

    /**
     * Each inner array lists ROW_FEATURES indices for the GROUPS entry at the same position;
     * across all five arrays every index from 0 to 26 appears exactly once, so each of the 27 rows
     * is shown in one group. A new feature needs both a ROW_FEATURES entry and its index placed
     * here.
     */
    public static final int[][] ROWS = {
            {0, 1, 2, 4},
            {10, 15, 6, 5, 11, 23, 3, 20},
            {8, 12, 13, 14, 16, 22, 26},
            {24, 25, 21},
            {7, 9, 17, 18, 19}
    };

    /**
     * Feature keys in the order of the {@link MembershipPolicy#COMPARISON} rows.
     */
    private static final String[] ROW_FEATURES = {
            "work.basic_crud", "work.types_custom", "list.custom",
            "appearance.custom_themes", "import.batch_works", "work.series_autofill",
            "excerpt.ocr", "share.work_record_image", "footprint.timeline",
            "share.excerpt_customization", "footprint.ticket_stub", "footprint.timer",
            "stats.purchase_period_switch", "list.rankings_other_years",
            "list.creator_rankings_filter", "tag.hierarchy_level2",
            "stats.heatmap_compact_view", "stats.heatmap_export", "data.export_excel",
            "data.webdav", "appearance.launcher_icon", "reading.photo_background",
            "calendar.multi_cover", "reading.weread_directory", "reading.auto_turn",
            "reading.font_import", "stats.year_switch"
    };

    /**
     * priceFen and originalFen are in fen, hundredths of the currency unit; only the monthly entry
     * has originalFen above priceFen, and only lifetime has an empty unit and is marked
     * unavailable.
     */
    public static final Plan[] PLANS = {
            new Plan("monthly", "\u6708\u5ea6\u4f1a\u5458", 660, 990, "\u6708", true),
            new Plan("annual", "\u5e74\u5ea6\u4f1a\u5458", 6800, 6800, "\u5e74", true),
            new Plan("lifetime", "\u6c38\u4e45\u4f1a\u5458", 12800, 12800, "", false)
    };

    public static final class Plan {
        public final String id;
        public final String title;
        public final int priceFen;
        public final int originalFen;
        public final String unit;
        public final boolean available;

        private Plan(String id, String title, int priceFen, int originalFen,
                     String unit, boolean available) {
            this.id = id;
            this.title = title;
            this.priceFen = priceFen;
            this.originalFen = originalFen;
            this.unit = unit;
            this.available = available;
        }

        /**
         * Formats priceFen through money, so 660 fen becomes 6.6, followed by a slash and the
         * unit.
         */
        public String price() {
            return "\u00a5" + money(priceFen) + "/" + unit;
        }

        /**
         * Only a plan whose unit matches the annual entry's unit gets text; others return empty.
         * The annual 6800 fen becomes 68.00 divided by 12 at two places with HALF_UP, giving 5.67.
         */
        public String monthlyEquivalent() {
            if (!unit.equals("\u5e74")) return "";
            return "\u7ea6 \u00a5" + BigDecimal.valueOf(priceFen, 2)
                    .divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP)
                    .toPlainString() + "/\u6708\uff08\u6309\u5e74\u4ed8\u8d39\uff09";
        }
    }

    /**
     * Scale 2 turns fen into the major unit and stripping zeros drops needless decimals: 660 gives
     * 6.6, 6800 gives 68, and toPlainString keeps 1000 as 10 instead of 1E+1.
     */
    public static String money(int fen) {
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns the column 3 cell of the feature's comparison row, replacing the table's marker
     * value with a prefix plus the label. The footprint check-in key has no row in ROW_FEATURES
     * and reads the work record image row; keys with no row fall back to the prefix-plus-label
     * text.
     */
    public static String proBenefit(String feature) {
        String source = feature.equals("share.footprint_checkin")
                ? "share.work_record_image" : feature;
        for (int i = 0; i < ROW_FEATURES.length; i++) {
            if (ROW_FEATURES[i].equals(source)) {
                String value = MembershipPolicy.COMPARISON[i][3];
                return value.equals("\u2713") ? "\u89e3\u9501" + label(source) : value;
            }
        }
        return "\u89e3\u9501" + label(source);
    }

    /**
     * A feature counts as a membership feature when its column 1 cell, the column used for
     * unrecognised tiers, differs from its column 3 cell; keys with no row return false. Uses the
     * same check-in substitution as proBenefit.
     */
    public static boolean membershipFeature(String feature) {
        String source = feature.equals("share.footprint_checkin")
                ? "share.work_record_image" : feature;
        for (int i = 0; i < ROW_FEATURES.length; i++) {
            if (ROW_FEATURES[i].equals(source)) {
                return !MembershipPolicy.COMPARISON[i][1]
                        .equals(MembershipPolicy.COMPARISON[i][3]);
            }
        }
        return false;
    }

    /**
     * Matching is case-sensitive; any id other than Beta, Pro or Cloud, including Free, reads
     * column 1.
     */
    public static int column(String tierId) {
        if (tierId.equals("Beta")) return 2;
        if (tierId.equals("Pro") || tierId.equals("Cloud")) return 3;
        return 1;
    }

    /**
     * Tiers in column 3 are contrasted with Free; every other tier, Beta included, with Pro.
     */
    public static String otherTier(String tierId) {
        return column(tierId) == 3 ? "Free" : "Pro";
    }

    /**
     * A null limit prints a fixed marker instead of a number; otherwise used 3 and limit 10 give
     * "3 / 10".
     */
    public static String quantity(long used, Long limit) {
        return used + " / " + (limit == null ? "\u267e\ufe0f" : limit);
    }

    /**
     * The four keys below replace the label with their own name, unit and note; any other key
     * keeps label(key) with no unit or note.
     */
    public static String capacityUsage(String key, long used, Long limit) {
        String name = label(key);
        String unit = "";
        String note = "";
        if (key.equals("appearance.custom_themes")) {
            name = "\u81ea\u5b9a\u4e49\u4e3b\u9898";
            unit = " \u5957";
            note = "\uff08\u4e0d\u542b\u5185\u7f6e\u4e3b\u9898\uff09";
        } else if (key.equals("work.types_custom")) {
            name = "\u81ea\u5b9a\u4e49\u7c7b\u522b";
            unit = " \u7c7b";
            note = "\uff08\u542b\u9690\u85cf\u7c7b\u522b\uff09";
        } else if (key.equals("list.custom")) {
            name = "\u81ea\u5efa\u6e05\u5355";
            unit = " \u4e2a";
            note = "\uff08\u4e0d\u542b\u7cfb\u7edf\u699c\u5355\uff09";
        } else if (key.equals("work.basic_crud")) {
            name = "\u4f5c\u54c1";
            unit = " \u90e8";
        }
        return name + "\u5df2\u7528 " + quantity(used, limit) + unit + note;
    }

    /**
     * Checks run in order: a disallowed rule wins regardless of limit, a null limit picks one of
     * two texts by whether period is empty, and only then is the limit formatted by period.
     * Periods other than month, lifetime and per_action, day included, get the generic limit text.
     */
    public static String currentBenefit(EntitlementRule rule) {
        if (!rule.allowed) return "\u5f53\u524d\u8eab\u4efd\u6682\u4e0d\u5305\u542b\u6b64\u529f\u80fd";
        if (rule.limit == null) return rule.period.isEmpty() ? "\u53ef\u4f7f\u7528" : "\u4e0d\u9650";
        String value = String.valueOf(rule.limit);
        if (rule.period.equals("month")) return "\u6bcf\u6708 " + value + " \u6b21";
        if (rule.period.equals("lifetime")) return "\u7d2f\u8ba1 " + value + " \u6b21";
        if (rule.period.equals("per_action")) return "\u5355\u6b21\u4e0a\u9650 " + value;
        return "\u4e0a\u9650 " + value;
    }

    /**
     * Returns per-mille progress clamped to 0 through 1000, so 3 used of 8 gives 375. A zero or
     * negative limit reports full when anything is used and empty otherwise, instead of dividing
     * by it.
     */
    public static int progress(long used, long limit) {
        if (limit <= 0) return used > 0 ? 1000 : 0;
        return (int) Math.min(1000, Math.max(0, (double) used / limit * 1000d));
    }

    public static String label(String key) {
        switch (key) {
            case "work.series_autofill":
                return "\u7cfb\u5217\u81ea\u52a8\u8865\u5168";
            case "excerpt.ocr":
                return "\u6458\u6284 OCR";
            case "share.work_record_image":
                return "\u4f5c\u54c1\u8bb0\u5f55\u56fe";
            case "share.footprint_checkin":
                return "\u8db3\u8ff9\u6253\u5361\u56fe";
            default:
                return MembershipPolicy.label(key);
        }
    }

    /**
     * Any other period, such as per_action, falls through to the generic final text.
     */
    public static String resetRule(String period) {
        if (period.equals("lifetime")) return "\u7d2f\u8ba1\u6b21\u6570\uff0c\u4e0d\u6309\u6708\u91cd\u7f6e";
        if (period.equals("month")) return "\u6bcf\u6708 1 \u65e5 00:00\uff08\u5317\u4eac\u65f6\u95f4\uff09\u91cd\u7f6e";
        if (period.equals("day")) return "\u6bcf\u65e5 00:00\uff08\u5317\u4eac\u65f6\u95f4\uff09\u91cd\u7f6e";
        return "\u4ee5\u5f53\u524d\u8d26\u53f7\u6743\u76ca\u914d\u7f6e\u4e3a\u51c6";
    }

    /**
     * Expects the yyyy-MM form that monthKey produces and names the first day of the following
     * month, so a December key rolls into January of the next year. Any parse failure, a null key
     * included, falls back to the generic monthly reset text.
     */
    public static String nextReset(String monthKey) {
        try {
            java.time.YearMonth next = java.time.YearMonth.parse(monthKey).plusMonths(1);
            java.time.LocalDate first = next.atDay(1);
            return first.format(java.time.format.DateTimeFormatter.ofPattern("M \u6708 d \u65e5"))
                    + " 00:00\uff08\u5317\u4eac\u65f6\u95f4\uff09\u91cd\u7f6e";
        } catch (Exception e) {
            return resetRule("month");
        }
    }

    /**
     * Current month in QUOTA_ZONE as yyyy-MM, the format nextReset parses.
     */
    public static String monthKey() {
        return java.time.YearMonth.now(ZoneId.of(QUOTA_ZONE)).toString();
    }

    public static String expiry(long millis) {
        java.time.ZonedDateTime time = Instant.ofEpochMilli(millis)
                .atZone(ZoneId.of(QUOTA_ZONE));
        // The stored value is the successor instant's 00:00. Present it as the final
        // visible 24:00 instant rather than a misleading next calendar day.
        if (time.toLocalTime().equals(java.time.LocalTime.MIDNIGHT)) {
            return time.toLocalDate().minusDays(1)
                    .format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                    + " 24:00\uff08\u5317\u4eac\u65f6\u95f4\uff09";
        }
        // Any instant not at midnight is shown to the minute in QUOTA_ZONE.
        return time.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                + "\uff08\u5317\u4eac\u65f6\u95f4\uff09";
    }

    /**
     * Client-side estimate of the end of a limited-time purchase period.
     */
    public static long estimatedPurchaseEnd(long serverNow, long previousExpiry,
                                            String productKey) {
        // Only the monthly and annual product keys have a duration; any other key, lifetime
        // included, throws IllegalArgumentException.
        final int months;
        if (productKey.equals("pro_monthly")) {
            months = 1;
        } else if (productKey.equals("pro_annual")) {
            months = 12;
        } else {
            throw new IllegalArgumentException("\u6b64\u5957\u9910\u4e0d\u63d0\u4f9b\u9650\u65f6\u4f1a\u5458\u9884\u4f30");
        }
        // An unexpired previous period is extended from its end; otherwise the new period starts
        // at the server time.
        long base = previousExpiry > serverNow ? previousExpiry : serverNow;
        java.time.ZonedDateTime baseTime = Instant.ofEpochMilli(base)
                .atZone(ZoneId.of(QUOTA_ZONE));
        java.time.LocalDate baseDate = baseTime.toLocalDate();
        // A stored expiry at midnight stands for the end of the previous day, so the base date
        // steps back one day; without this the plusDays(1) below would add an extra day on every
        // renewal.
        if (previousExpiry > serverNow
                && baseTime.toLocalTime().equals(java.time.LocalTime.MIDNIGHT)) {
            baseDate = baseDate.minusDays(1);
        }
        // The result is midnight after the last covered day, which expiry shows as 24:00. Buying
        // monthly at 15:00 on the 10th ends at 00:00 on the 11th of the next month, and renewing
        // an expiry stored as 00:00 on the 11th also gives 00:00 on the 11th one month later.
        // plusMonths clamps to the month's last day, so a base on the 31st can land on the 30th or
        // earlier before the extra day.
        return baseDate.plusMonths(months).plusDays(1)
                .atStartOfDay(ZoneId.of(QUOTA_ZONE)).toInstant().toEpochMilli();
    }
}
