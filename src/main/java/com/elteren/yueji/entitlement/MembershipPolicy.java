/*
 * Supplies the built-in entitlement defaults for each feature key and plan name, the upgrade hint
 * text shown to plans below Pro, and the display label for each feature. It also holds a static
 * comparison table. All lookups are string switches with no state. Plan names are matched exactly,
 * so any plan string other than "Pro" or "Beta" gets the unpaid defaults in defaults.
 */
package com.elteren.yueji.entitlement;

import androidx.annotation.NonNull;

public final class MembershipPolicy {
    /**
     * Each row is a feature name followed by three plan columns. The values match what defaults
     * gives an unpaid plan, Beta and Pro, in that order: for example, OCR is "累计 10 次" in the
     * first two columns and unlimited in the last, just as excerpt.ocr is capped unless the plan
     * is Pro.
     */
    public static final String[][] COMPARISON = {
            {"作品数量", "500 部", "不限", "不限"},
            {"自定义作品类别", "2 类", "不限", "不限"},
            {"自建清单", "5 个", "不限", "不限"},
            {"自定义 App 主题", "—", "不限", "不限"},
            {"单次批量新增作品", "10 部", "不限", "不限"},
            {"系列自动补全", "累计 5 次", "不限", "不限"},
            {"摘抄 OCR 识别", "累计 10 次", "累计 10 次", "不限"},
            {"作品记录图、足迹打卡图保存与分享", "各 5 次／月", "各 5 次／月", "不限"},
            {"时间线查看", "当月", "当月", "全部日期"},
            {"摘抄分享", "四种模板", "四种模板", "模板＋自定义"},
            {"票根保存（现场类作品）", "—", "—", "✓"},
            {"计时器", "填写", "填写", "填写＋内置计时器"},
            {"消费统计", "全部范围", "全部范围", "按年／月筛选"},
            {"年度作品榜单", "本年度", "全部年份", "全部年份"},
            {"创作者榜单", "可查看／分享", "可查看／分享", "支持自定义筛选"},
            {"二级标签", "—", "—", "✓"},
            {"热力图", "普通视图", "普通视图", "双视图"},
            {"统计长图生成与分享", "✓", "✓", "✓"},
            {"Excel 导出", "—", "—", "✓"},
            {"WebDAV 手动备份与提醒", "—", "—", "✓"},
            {"桌面图标切换", "—", "—", "✓"},
            {"阅读器图片背景", "—", "—", "✓"},
            {"日历多封面", "—", "—", "✓"},
            {"微信读书目录", "保存章节数", "保存章节数", "保存目录、足迹选择"},
            {"自动翻页", "—", "✓", "✓"},
            {"阅读器字体", "内置 2 款", "可导入字体", "可导入字体"},
            {"年度统计", "当年度", "当年度", "全部年份"}};

    private MembershipPolicy() {
    }

    @NonNull
    public static EntitlementRule defaults(@NonNull String featureKey, @NonNull String plan) {
        boolean pro = plan.equals("Pro");
        // "Beta" counts as paid here but not as pro, so Beta unlocks the first group and the
        // paid-gated limits, but not the Pro-only ones.
        boolean paid = pro || plan.equals("Beta");
        switch (featureKey) {
            case "reading.auto_turn":
            case "list.rankings_other_years":
            case "reading.font_import":
                return access(paid);
            case "data.webdav":
            case "tag.hierarchy_level2":
            case "stats.purchase_period_switch":
            case "reading.photo_background":
            case "footprint.timeline":
            case "reading.weread_directory":
            case "footprint.ticket_stub":
            case "stats.year_switch":
            case "data.export_excel":
            case "stats.heatmap_compact_view":
            case "appearance.launcher_icon":
            case "footprint.timer":
            case "share.excerpt_customization":
            case "calendar.multi_cover":
            case "list.creator_rankings_filter":
                return access(pro);
            case "tag.fixed_library":
            case "work.custom_field_visibility":
            case "stats.heatmap_export":
            case "share.excerpt_standard":
            case "list.rankings_filter":
                return access(true);
            case "work.basic_crud":
                return capacity(paid ? null : 500L, "total");
            case "import.batch_works":
                return capacity(paid ? null : 10L, "per_action");
            case "work.types_custom":
                return capacity(paid ? null : 2L, "total");
            case "appearance.custom_themes":
                // Unpaid plans get a disabled rule here rather than a zero limit, because the
                // feature has no free allowance in the table.
                return paid ? capacity(null, "total") : access(false);
            case "list.custom":
                return capacity(paid ? null : 5L, "total");
            case "excerpt.ocr":
                return capacity(pro ? null : 10L, "lifetime");
            case "import.external":
                return access(true);
            case "share.work_record_image":
            case "share.footprint_checkin":
                return capacity(pro ? null : 5L, "month");
            case "work.series_autofill":
                return capacity(paid ? null : 5L, "lifetime");
            default:
                return EntitlementRule.unavailable();
        }
    }

    @NonNull
    private static EntitlementRule capacity(Long limit, @NonNull String period) {
        return new EntitlementRule(true, limit, period, -1L, false);
    }

    @NonNull
    private static EntitlementRule access(boolean enabled) {
        return new EntitlementRule(enabled, null, "", -1L, false);
    }

    @NonNull
    public static String freeScope(@NonNull String featureKey, @NonNull String plan) {
        if (plan.equals("Pro") || plan.equals("Cloud")) return "";
        String current = plan.equals("Beta") ? "Beta 仍可" : "Free 仍可";
        switch (featureKey) {
            case "reading.auto_turn":
                return current + "手动翻页，使用单击、滑动或音量键阅读。";
            case "list.rankings_other_years":
                return current + "查看本年度作品榜，并使用评分、类型、数量和排序筛选。";
            case "work.basic_crud":
                return current + "保留和编辑已有作品；作品总量少于 500 部时可新增。";
            case "stats.purchase_period_switch":
                return current + "查看全部范围的消费统计。";
            case "work.types_custom":
                return current + "使用 2 个自定义类别新增作品；已有作品及其足迹、摘抄均可继续操作。";
            case "appearance.custom_themes":
                return current + "使用内置主题。";
            case "reading.photo_background":
                return current + "使用内置阅读主题并调整名称、颜色与排版。";
            case "footprint.timeline":
                return current + "查看当月时间线。";
            case "reading.weread_directory":
                return current + "人工选择章节并确认章节数。";
            case "list.custom":
                return current + "使用 5 个自建清单，已有清单及内容会保留。";
            case "stats.year_switch":
                return current + "查看当年度的时光轨道、热力图与月度词云。";
            case "stats.heatmap_compact_view":
                return current + "使用普通热力图查看记录。";
            case "footprint.timer":
                return current + "在感想中手动记录时长，如 t:30min。";
            case "share.excerpt_customization":
                return current + "使用四种标准模板保存、分享摘抄。";
            case "reading.font_import":
                return current + "使用内置2款字体：霞鹜文楷、Noto 宋体，以及系统默认字体。";
            case "calendar.multi_cover":
                return current + "使用单封面日历及全部显示比例。";
            case "list.creator_rankings_filter":
                return current + "查看、分享默认的创作者榜单。";
            default:
                return "";
        }
    }

    @NonNull
    public static String label(@NonNull String featureKey) {
        switch (featureKey) {
            case "reading.auto_turn": return "自动翻页";
            case "data.webdav": return "WebDAV 备份与提醒";
            case "list.rankings_other_years": return "其他年份作品榜单";
            case "tag.fixed_library": return "固定标签库";
            case "work.basic_crud": return "作品";
            case "tag.hierarchy_level2": return "二级标签";
            case "import.batch_works": return "单次批量新增";
            case "stats.purchase_period_switch": return "消费统计年月筛选";
            case "work.types_custom": return "自定义作品类别";
            case "appearance.custom_themes": return "自定义 App 主题";
            case "reading.photo_background": return "阅读器自定义图片背景";
            case "footprint.timeline": return "其他月份时间线";
            case "reading.weread_directory": return "微信读书目录保存与按标题选章";
            case "list.custom": return "自建清单";
            case "footprint.ticket_stub": return "票根保存";
            case "stats.heatmap_export": return "统计长图分享";
            case "stats.year_switch": return "统计时间年份切换";
            case "data.export_excel": return "Excel 导出";
            case "stats.heatmap_compact_view": return "热力图紧凑视图";
            case "appearance.launcher_icon": return "桌面图标切换";
            case "footprint.timer": return "内置计时器";
            case "share.excerpt_customization": return "摘抄分享高级自定义";
            case "reading.font_import": return "阅读器字体";
            case "calendar.multi_cover": return "日历多封面";
            case "list.creator_rankings_filter": return "创作者榜单筛选";
            default: return "此功能";
        }
    }
}
