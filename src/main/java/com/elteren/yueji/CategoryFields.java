package com.elteren.yueji;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which data fields a category shows and what it calls them, kept as work_categories.fields:
 * {"hidden":[keys],"labels":{key:label},"program_schedule":true}. Every part is optional, so
 * "{}" means all fields shown under their built-in labels.
 */
final class CategoryFields {
    private final JSONArray hidden;
    private final JSONObject labels;
    private boolean programSchedule;

    CategoryFields() {
        this("{}");
    }

    /** Unreadable JSON gives the defaults. */
    CategoryFields(String json) {
        JSONObject stored;
        try {
            stored = new JSONObject(json);
        } catch (JSONException unreadable) {
            stored = new JSONObject();
        }
        JSONArray hiddenKeys = stored.optJSONArray("hidden");
        JSONObject named = stored.optJSONObject("labels");
        hidden = hiddenKeys == null ? new JSONArray() : hiddenKeys;
        labels = named == null ? new JSONObject() : named;
        programSchedule = stored.optBoolean("program_schedule", false);
    }

    /**
     * Built-in fields of a work type with their labels, in editor order. 电影 keeps its length in
     * minutes in episode_count.
     */
    static Map<String, String> catalog(String type) {
        Map<String, String> fields = new LinkedHashMap<>();
        switch (type) {
            case "书籍" -> {
                fields.put("creator", "作者");
                fields.put("characters", "主角");
                fields.put("word_count", "字数");
                fields.put("chapter_count", "章节数");
            }
            case "漫画" -> {
                fields.put("creator", "作者");
                fields.put("cast", "主创");
                fields.put("studio", "工作室");
                fields.put("characters", "主角");
                fields.put("chapter_count", "话数");
            }
            case "广播剧" -> {
                fields.put("creator", "原作");
                fields.put("cast", "主役");
                fields.put("studio", "工作室");
                fields.put("characters", "主角");
                fields.put("episode_count", "集数");
            }
            case "电视剧" -> {
                fields.put("creator", "导演");
                fields.put("cast", "主演");
                fields.put("studio", "制作");
                fields.put("episode_count", "集数");
            }
            case "电影" -> {
                fields.put("creator", "导演");
                fields.put("cast", "主演");
                fields.put("studio", "制作");
                fields.put("episode_count", "时长（分钟）");
            }
            default -> {
                fields.put("creator", "作者");
                fields.put("characters", "主角");
            }
        }
        fields.put("tags", "标签");
        return fields;
    }

    /**
     * The rule's own fields over the stored ones. 综艺 turns the schedule on and names cast and
     * episode_count 嘉宾 and 总期数 unless the user renamed them; other rules keep the stored
     * fields.
     */
    static CategoryFields forRule(String rule, String json) {
        CategoryFields fields = new CategoryFields(json);
        if (CategoryRules.programme(rule)) {
            fields.setProgramSchedule(true);
            if (!fields.renamed("cast")) fields.set("cast", fields.visible("cast"), "嘉宾");
            if (!fields.renamed("episode_count"))
                fields.set("episode_count", fields.visible("episode_count"), "总期数");
        }
        return fields;
    }

    /** A 游戏 category on the 电影 rule: developer and publisher, no cast or running time. */
    static CategoryFields game() {
        CategoryFields fields = new CategoryFields();
        fields.set("creator", true, "开发");
        fields.set("studio", true, "发行");
        fields.set("cast", false, "");
        fields.set("episode_count", false, "");
        return fields;
    }

    boolean visible(String key) {
        for (int index = 0; index < hidden.length(); index++)
            if (key.equals(hidden.optString(index))) return false;
        return true;
    }

    boolean renamed(String key) {
        return !labels.optString(key, "").isEmpty();
    }

    /** The user's label for key, or fallback when it was not renamed. */
    String label(String key, String fallback) {
        return renamed(key) ? labels.optString(key) : fallback;
    }

    /** Shows or hides key; an empty label returns it to the built-in one. */
    void set(String key, boolean visible, String label) {
        for (int index = hidden.length() - 1; index >= 0; index--)
            if (key.equals(hidden.optString(index))) hidden.remove(index);
        if (!visible) hidden.put(key);
        try {
            if (label.trim().isEmpty()) labels.remove(key);
            else labels.put(key, label.trim());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    void setProgramSchedule(boolean programSchedule) {
        this.programSchedule = programSchedule;
    }

    boolean programSchedule() {
        return programSchedule;
    }

    String json() {
        JSONObject out = new JSONObject();
        try {
            if (hidden.length() > 0) out.put("hidden", hidden);
            if (labels.length() > 0) out.put("labels", labels);
            if (programSchedule) out.put("program_schedule", true);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out.toString();
    }
}
