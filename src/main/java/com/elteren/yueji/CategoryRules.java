/*
 * Maps category names to display labels, work types, recommended rules and icons. 综艺 is treated as
 * a television work type with a single default source.
 */
package com.elteren.yueji;

import org.json.JSONArray;

final class CategoryRules {
    static final String[] RULES = { "书籍", "电视剧", "广播剧", "漫画", "电影", "综艺" };
    static final String[] RECOMMENDATIONS = { "漫画", "动漫", "音乐剧", "游戏", "综艺", "播客" };
    static final String PROGRAM_SOURCE = "电视剧\u001f豆瓣电影";

    private CategoryRules() {}

    static String categoryName(String sourceCategory) {
        return "番剧".equals(sourceCategory) ? "动漫" : sourceCategory;
    }

    static String ruleLabel(String key) {
        return "电影".equals(key) ? "现场类（电影/音乐剧/演出等）" : key;
    }

    /** 综艺按电视剧作品类型处理。 */
    static boolean programme(String name) {
        return "综艺".equals(name);
    }

    static String workType(String category) {
        return programme(category) ? "电视剧" : category;
    }

    static String recommendedRule(String category) {
        // Throws on a null category, because the argument is the receiver of equals.
        if (category.equals("综艺") || category.equals("播客")) return "综艺";
        if (category.equals("漫画")) return "漫画";
        if (category.equals("游戏") || category.equals("音乐剧")) return "电影";
        // Any category not listed, such as 动漫, falls back to the 电视剧 rule. 游戏 and 音乐剧 share the 电影
        // rule, whose label covers live events.
        return "电视剧";
    }

    static String recommendedIcon(String category) {
        if (category.equals("漫画")) return "book";
        if (category.equals("游戏")) return "game";
        if (category.equals("音乐剧")) return "theater";
        if (category.equals("综艺")) return "web";
        if (category.equals("播客")) return "headphones";
        return "tv-series";
    }

    static boolean defaultSource(String category, String workType, String name) {
        // For 综艺, only the 电视剧 work type with the 豆瓣电影 source counts as default. For every other
        // category, a source is default when its work type equals the category, whatever its name.
        return programme(category) ? workType.equals("电视剧") && name.equals("豆瓣电影")
                : workType.equals(category);
    }

    static String programmeSources() {
        // Returns a one-element JSON array string that holds PROGRAM_SOURCE.
        return new JSONArray().put(PROGRAM_SOURCE).toString();
    }
}
