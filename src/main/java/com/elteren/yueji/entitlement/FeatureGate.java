/*
 * Maps feature keys to allow decisions, answering some keys locally and passing the rest to
 * EntitlementManager. allowed tests keys in a fixed order, so the first matching branch wins:
 * heatmap export is always open, auto turn, font import and year switch go straight to the signed
 * rules, and cloud sync is always closed. canAdd asks the resolved rule whether a planned amount
 * fits.
 */
package com.elteren.yueji.entitlement;

import android.content.Context;

/**
 * 集中维护功能键与本地兜底策略。
 */
public final class FeatureGate {
    /**
     * These strings are looked up verbatim in the snapshot's features object by
     * EntitlementManager.rule.
     */
    public static final String LIBRARY_CORE = "library.core";
    public static final String WORKS = "work.basic_crud";
    public static final String IMPORT_EXTERNAL = "import.external";
    public static final String CUSTOM_LISTS = "list.custom";
    public static final String WORK_IMAGE = "share.work_record_image";
    public static final String DATA_EXCEL = "data.export_excel";
    public static final String WEBDAV = "data.webdav";
    public static final String READING_LOCAL = "reading.local";
    public static final String EXPORT_EXCEL = "export.excel";
    public static final String STATS_ADVANCED = "stats.advanced";
    public static final String CLOUD_SYNC = "cloud.sync";

    public static final String TAG_HIERARCHY = "tag.hierarchy_level2";
    public static final String FIXED_TAGS = "tag.fixed_library";
    public static final String TIMELINE_HISTORY = "footprint.timeline";
    public static final String BACKUP_LOCAL = "backup.local";
    public static final String STATS_YEAR = "stats.year_switch";
    public static final String CUSTOM_FIELDS = "work.custom_field_visibility";
    public static final String SERIES_AUTOFILL = "work.series_autofill";
    public static final String READER_PHOTO = "reading.photo_background";
    public static final String READER_AUTO_TURN = "reading.auto_turn";
    public static final String WEREAD_DIRECTORY = "reading.weread_directory";
    public static final String READER_FONT_IMPORT = "reading.font_import";
    public static final String THEME_EDITOR = "appearance.theme_editor";
    public static final String CALENDAR_MULTI_COVER = "calendar.multi_cover";
    public static final String RANKINGS_FILTER = "list.rankings_filter";
    public static final String OTHER_YEAR_RANKINGS = "list.rankings_other_years";
    public static final String CUSTOM_TYPES = "work.types_custom";
    public static final String OCR = "excerpt.ocr";
    public static final String BATCH_WORKS = "import.batch_works";
    public static final String TICKET_STUB = "footprint.ticket_stub";
    public static final String FOOTPRINT_IMAGE = "share.footprint_checkin";
    public static final String LAUNCHER_ICON = "appearance.launcher_icon";
    public static final String PURCHASE_PERIOD = "stats.purchase_period_switch";
    public static final String CHANGE_PHONE = "account.change_phone";
    public static final String HEATMAP_COMPACT = "stats.heatmap_compact_view";
    public static final String CREATOR_FILTER = "list.creator_rankings_filter";
    public static final String TIMER = "footprint.timer";
    public static final String EXCERPT_STANDARD = "share.excerpt_standard";
    public static final String EXCERPT_CUSTOMIZATION = "share.excerpt_customization";
    public static final String STATS_IMAGE = "stats.heatmap_export";
    public static final String CUSTOM_THEMES = "appearance.custom_themes";

    private FeatureGate() {
    }

    public static boolean allowed(Context context, String feature) {
        if (feature.equals(STATS_IMAGE)) {
            return true;
        }
        // Checked before the open-by-default list below, so these three never reach the no-cache
        // bypass and depend only on the resolved rule.
        if (feature.equals(READER_AUTO_TURN) || feature.equals(READER_FONT_IMPORT)
                || feature.equals(STATS_YEAR)) {
            return EntitlementManager.allowed(context, feature);
        }
        // 基础记录功能始终放行。
        if (feature.equals(LIBRARY_CORE)
                || feature.equals(BACKUP_LOCAL)
                || feature.equals(IMPORT_EXTERNAL)
                || feature.equals(FIXED_TAGS)) {
            return true;
        }
        // 云同步当前一律关闭。
        if (feature.equals(CLOUD_SYNC)) {
            return false;
        }
        // 权益缓存不存在时，本地读写与导出直接放行。
        if ((feature.equals(READING_LOCAL)
                || feature.equals(IMPORT_EXTERNAL)
                || feature.equals(STATS_ADVANCED)
                || feature.equals(EXPORT_EXCEL)) && EntitlementManager.cached(context) == null) {
            return true;
        }
        // With no snapshot, rule makes custom themes unavailable and gives other keys the Free
        // defaults.
        return EntitlementManager.allowed(context, feature);
    }

    /**
     * current is the amount already used; whether it counts depends on the rule's period, and a
     * rule with any period other than total or per_action always returns false.
     */
    public static boolean canAdd(Context context, String feature, long current, long units) {
        return EntitlementManager.rule(context, feature).canAdd(current, units);
    }
}
