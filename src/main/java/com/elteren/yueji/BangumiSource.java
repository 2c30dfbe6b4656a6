/*
 * Builds the Bangumi search request body and turns a Bangumi subject JSON object into a PageImport
 * record. searchBody maps a kind to a type filter, and subjectId pulls the numeric id out of a
 * subject URL. parse fills a PageImport mostly from infobox entries read through info and value.
 * It then takes either a radio-drama branch, which works out playback link, platform, price and
 * extra description details, or a branch that reads duration and rating. fillPeople can then
 * backfill empty creator, cast and studio from a persons array. All methods are static and keep no
 * state between calls.
 */
package com.elteren.yueji;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class BangumiSource {
    static final String NAME = "Bangumi";
    /**
     * Kinds offered for this source; searchBody handles each one, and 电视剧 reaches its final else
     * branch.
     */
    static final String[] TYPES = {"广播剧", "电视剧", "番剧", "漫画", "游戏"};

    private BangumiSource() {}

    /**
     * The body holds the keyword, match sorting and a type filter. Unlisted kinds, including 电视剧,
     * fall back to type 6. 广播剧 searches both 3 and 6 and also requires the 广播剧 tag, so
     * searchBody("广播剧", "x") gives the filter {type:[3,6], tag:["广播剧"]}.
     */
    static JSONObject searchBody(String kind, String keyword) throws Exception {
        JSONArray type = new JSONArray();
        if (kind.equals("书籍") || kind.equals("漫画")) type.put(1);
        else if (kind.equals("动漫") || kind.equals("番剧")) type.put(2);
        else if (kind.equals("游戏")) type.put(4);
        else if (kind.equals("广播剧")) {
            type.put(3);
            type.put(6);
        } else type.put(6);
        JSONObject filter = new JSONObject().put("type", type);
        if (kind.equals("广播剧")) {
            filter.put("tag", new JSONArray().put("广播剧"));
        }
        return new JSONObject().put("keyword", keyword).put("sort", "match").put("filter", filter);
    }

    static long subjectId(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || path == null) return 0;
            if (!host.equals("bangumi.tv") && !host.equals("bgm.tv") && !host.equals("chii.in")
                    && !host.equals("www.bangumi.tv") && !host.equals("www.bgm.tv")
                    && !host.equals("www.chii.in")) return 0;
            if (path.matches("/subject/[0-9]+/?")) return Long.parseLong(path.split("/")[2]);
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Prefers the trimmed name_cn and falls back to the trimmed name when it is blank;
     * mainCharacters also uses this on character entries.
     */
    static String title(JSONObject item) {
        String cn = item.optString("name_cn").trim();
        return cn.isEmpty() ? item.optString("name").trim() : cn;
    }

    /**
     * Uses only the first infobox entry whose key equals key exactly; later entries with the same
     * key are ignored. A missing infobox or key yields an empty string.
     */
    static String info(JSONObject item, String key) {
        JSONArray infobox = item.optJSONArray("infobox");
        if (infobox == null) return "";
        for (int i = 0; i < infobox.length(); i++) {
            JSONObject entry = infobox.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("key"))) {
                return value(entry.opt("value"));
            }
        }
        return "";
    }

    /**
     * Flattens recursively. Null and JSON null become empty, objects contribute only their v
     * field, and scalars become their trimmed text. Arrays join their non-empty flattened elements
     * with " / " in first-seen order, with duplicates dropped, so [{"v":"A"},{"v":"B"},"A"] gives
     * "A / B".
     */
    private static String value(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "";
        if (raw instanceof JSONArray) {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            JSONArray array = (JSONArray) raw;
            for (int i = 0; i < array.length(); i++) {
                String v = value(array.opt(i));
                if (!v.isEmpty()) values.add(v);
            }
            return String.join(" / ", values);
        }
        if (raw instanceof JSONObject) return value(((JSONObject) raw).opt("v"));
        return raw.toString().trim();
    }

    /**
     * Type 3 or 6 is required, plus 广播剧 in the summary or in the tags. Because tags returns one
     * joined string, this is a substring test, so a longer tag that contains 广播剧 also counts.
     */
    static boolean radio(JSONObject item) {
        return (item.optInt("type") == 3 || item.optInt("type") == 6)
                && (item.optString("summary").contains("广播剧") || tags(item).contains("广播剧"));
    }

    /**
     * meta_tags strings come first, then the name of each tags entry. Each tag is trimmed, blanks
     * are skipped and only the first occurrence is kept, so ["A"] plus [{"name":"A"},{"name":"B"}]
     * gives "A，B".
     */
    static String tags(JSONObject item) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        JSONArray metaTags = item.optJSONArray("meta_tags");
        JSONArray items = item.optJSONArray("tags");
        if (metaTags != null) {
            for (int i = 0; i < metaTags.length(); i++) {
                String tag = metaTags.optString(i).trim();
                if (!tag.isEmpty()) tags.add(tag);
            }
        }
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.optJSONObject(i);
                String tag = entry == null ? "" : entry.optString("name").trim();
                if (!tag.isEmpty()) tags.add(tag);
            }
        }
        return String.join("，", tags);
    }

    /**
     * Throws unless there is a non-blank title and a positive id. originalType, the kind that was
     * searched, lets type 3 or 6 count as radio drama without any tag or summary hint, and lets
     * type 1 become 漫画 instead of 书籍.
     */
    static PageImport parse(JSONObject item, JSONArray persons, String originalType) throws Exception {
        PageImport result = new PageImport();
        result.title = title(item);
        result.rawTitle = item.optString("name");
        if (result.title.isEmpty() || item.optLong("id") <= 0) {
            throw new Exception("Bangumi 作品资料暂不可用");
        }
        result.url = "https://bangumi.tv/subject/" + item.optLong("id");
        JSONObject images = item.optJSONObject("images");
        // Uses the large image when that key exists, otherwise common.
        if (images != null) result.cover = images.optString("large", images.optString("common"));
        // Normalizing CRLF line breaks keeps the contains checks and appended details working on
        // plain \n text.
        result.description = item.optString("summary").replace("\r\n", "\n").trim();
        result.tags = tags(item);
        result.releaseDate = item.optString("date");
        int type = item.optInt("type");
        String platform = item.optString("platform");
        boolean radio = radio(item) || (type == 3 || type == 6) && originalType.equals("广播剧");
        // Radio drama wins first. Type 1 becomes 漫画 or 书籍 and type 4 becomes 游戏. Every other type
        // becomes 电视剧 unless the platform is exactly 电影, except that type 2 stays 电视剧 even then.
        result.contentType = radio ? "广播剧" : type == 1
                ? (platform.equals("漫画") || originalType.equals("漫画") ? "漫画" : "书籍")
                : type == 4 ? "游戏"
                : type == 2 || !platform.equals("电影") ? "电视剧" : "电影";
        // The creator key follows the same branches: 原作 for radio drama, 作者 for type 1, 开发 for
        // type 4, and 导演 otherwise.
        result.creator = info(item, radio ? "原作" : type == 1 ? "作者"
                : type == 4 ? "开发" : "导演");
        result.cast = info(item, "主演");
        result.studio = info(item, "制作");
        result.broadcastPlatform = info(item, "在线播放平台");
        // 集数 counts only when number reduces it to plain digits, for example "共12集" gives "12";
        // otherwise a positive eps field is used.
        result.episodeCount = number(info(item, "集数"));
        if (result.episodeCount.isEmpty() && item.optInt("eps") > 0) {
            result.episodeCount = String.valueOf(item.optInt("eps"));
        }
        if (type == 1) {
            result.chapterCount = number(info(item, "话数"));
            // When 话数 is missing or not a plain number, the chapter count falls back to the
            // episode count.
            if (result.chapterCount.isEmpty()) result.chapterCount = result.episodeCount;
        }
        if (radio) {
            // A non-empty episode count parsed from the description overrides both the infobox
            // value and eps.
            String radioEpisodes = PageImport.radioEpisodes(result.description);
            if (!radioEpisodes.isEmpty()) result.episodeCount = radioEpisodes;
            result.characters = mainCharacters(persons);
            if (result.creator.isEmpty()) result.creator = PageImport.radioAuthor(result.description);
            // A matching playback link replaces the subject page URL, so the host checks below can
            // see which service it points to.
            String playback = playbackLink(item, result.broadcastPlatform);
            if (!playback.isEmpty()) result.url = playback;
            // The platform is inferred only when the infobox left it empty. 漫播 is checked first,
            // then 猫耳FM, then 喜马拉雅, using URL hosts or description keywords.
            if (result.broadcastPlatform.isEmpty() && (result.url.contains("kilamanbo.com")
                    || result.url.contains("kilaaudio.com") || result.description.contains("漫播"))) {
                result.broadcastPlatform = "漫播";
            } else if (result.broadcastPlatform.isEmpty() && (result.url.contains("missevan.com")
                    || result.description.contains("猫耳"))) {
                result.broadcastPlatform = "猫耳FM";
            } else if (result.broadcastPlatform.isEmpty()
                    && result.description.contains("喜马拉雅")) {
                result.broadcastPlatform = "喜马拉雅";
            }
            // Price text comes from 售价, then 价格, then the whole description. An amount after 原价 or
            // 定价 that ends in 元, 红豆, 钻石 or 钻 narrows the text to that amount, so "原价：39元" becomes
            // "39元".
            String priceText = info(item, "售价");
            if (priceText.isEmpty()) priceText = info(item, "价格");
            if (priceText.isEmpty()) priceText = result.description;
            Matcher original = Pattern.compile(
                    "(?:原价|定价)\\s*[：:为]?\\s*([0-9,]+(?:\\.[0-9]+)?\\s*(?:元|红豆|钻石|钻))")
                    .matcher(priceText);
            if (original.find()) priceText = original.group(1);
            // A price is set only when the text has a digit followed by 元, or when the platform is
            // 漫播 or 猫耳FM; PageImport.priceYuan receives both the text and the platform.
            if (priceText.matches("(?s).*[0-9]\\s*元.*") || result.broadcastPlatform.equals("漫播")
                    || result.broadcastPlatform.equals("猫耳FM")) {
                result.price = PageImport.priceYuan(priceText, result.broadcastPlatform);
            }
            result.seasonLabel = PageImport.radioSeason(result.title, result.description);
            // Start date, weekly schedule and producer are appended in this order, and each is
            // skipped when the description already holds it.
            appendDetail(result, "开播日期", result.releaseDate);
            appendDetail(result, "更新安排", info(item, "放送星期"));
            appendDetail(result, "出品", info(item, "出品"));
        } else {
            // For games, the 平台 entry overwrites the 在线播放平台 value read earlier.
            if (type == 4) result.broadcastPlatform = info(item, "平台");
            result.movieDuration = number(info(item, "片长"));
            JSONObject rating = item.optJSONObject("rating");
            // The score is kept only when the vote total and the score are both positive;
            // otherwise sourceRating is left untouched.
            if (rating != null && rating.optInt("total") > 0 && rating.optDouble("score") > 0) {
                result.sourceRating = rating.optString("score");
            }
        }
        return result;
    }

    /**
     * Fills only the fields that are still empty, from persons with relation 原作, 主演 or 制作. Names
     * keep their first-seen order, duplicates collapse, and entries without a name are skipped.
     * Unlike mainCharacters, this method needs a non-null persons array.
     */
    static void fillPeople(PageImport result, JSONArray persons) {
        LinkedHashSet<String> creators = new LinkedHashSet<>();
        LinkedHashSet<String> cast = new LinkedHashSet<>();
        LinkedHashSet<String> studio = new LinkedHashSet<>();
        for (int i = 0; i < persons.length(); i++) {
            JSONObject person = persons.optJSONObject(i);
            if (person == null || person.optString("name").isEmpty()) continue;
            String relation = person.optString("relation");
            String name = person.optString("name");
            if (relation.equals("原作")) creators.add(name);
            else if (relation.equals("主演")) cast.add(name);
            else if (relation.equals("制作")) studio.add(name);
        }
        if (result.creator.isEmpty()) result.creator = String.join(" / ", creators);
        if (result.cast.isEmpty()) result.cast = String.join(" / ", cast);
        if (result.studio.isEmpty()) result.studio = String.join(" / ", studio);
    }

    /**
     * The whole text must be digits, optionally led by 共 or 全 and optionally followed by 集, 话, 期
     * or 分钟; only the digits are returned. "全24话" gives "24", while "12-13" or "约90分钟" give an
     * empty string.
     */
    private static String number(String text) {
        Matcher matcher = Pattern.compile(
                "^(?:共|全)?\\s*([0-9]+)\\s*(?:集|话|期|分钟)?$").matcher(text);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * Joins the titles of entries whose relation is 主角 with " / ", without duplicates; a null
     * array yields an empty string.
     */
    private static String mainCharacters(JSONArray array) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (array == null) return "";
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || !item.optString("relation").equals("主角")) continue;
            String name = title(item);
            if (!name.isEmpty()) names.add(name);
        }
        return String.join(" / ", names);
    }

    /**
     * Scans 链接 infobox entries for https links that have a host. A link whose label and the known
     * platform contain one another is returned at once. Otherwise the last link whose label names
     * one of the listed services becomes the fallback, and an empty string means nothing matched.
     * Non-array values and unparsable URIs are skipped.
     */
    private static String playbackLink(JSONObject item, String platform) {
        JSONArray infobox = item.optJSONArray("infobox");
        String fallback = "";
        if (infobox == null) return fallback;
        for (int index = 0; index < infobox.length(); index++) {
            JSONObject entry = infobox.optJSONObject(index);
            if (entry == null || !entry.optString("key").equals("链接")) continue;
            JSONArray values = entry.optJSONArray("value");
            if (values == null) continue;
            for (int i = 0; i < values.length(); i++) {
                JSONObject link = values.optJSONObject(i);
                if (link == null) continue;
                String url = link.optString("v");
                String label = link.optString("k");
                try {
                    URI uri = new URI(url);
                    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) continue;
                    if (!label.isEmpty() && !platform.isEmpty()
                            && (platform.contains(label) || label.contains(platform))) return url;
                    if (label.matches(".*(?:漫播|猫耳|喜马拉雅|ピカピカ).*")) fallback = url;
                } catch (Exception ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Appends "label：value" after a blank line unless the value already seems present. It counts
     * as present when every non-empty part, split on slashes, 、 or commas, occurs in the
     * description. A 星期X schedule also matches 每周X, and a yyyy-MM-dd date also matches the same
     * date written with 年, 月 and 日 and no leading zeros.
     */
    private static void appendDetail(PageImport result, String label, String value) {
        if (value.isEmpty()) return;
        boolean duplicate = true;
        for (String part : value.split("\\s*/\\s*|、|，|,")) {
            if (!part.isEmpty() && !result.description.contains(part)) duplicate = false;
        }
        if (label.equals("更新安排") && value.startsWith("星期")
                && result.description.contains("每周" + value.substring(2))) {
            duplicate = true;
        }
        if (label.equals("开播日期") && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            String[] parts = value.split("-");
            duplicate = duplicate || result.description.contains(parts[0] + "年" + Integer.parseInt(parts[1])
                    + "月" + Integer.parseInt(parts[2]) + "日");
        }
        if (!duplicate) {
            result.description += (result.description.isEmpty() ? "" : "\n\n")
                    + label + "：" + value;
        }
    }
}
