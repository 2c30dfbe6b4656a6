/*
 * Fetches media metadata (title, creator, cover, rating, tags, counts, description) from several
 * web sources and turns JSON APIs, JSON embedded in pages and scraped HTML into SearchHit lists
 * and PageImport records. searchSource picks a branch by source label, one per site. Per-site
 * methods such as bangumiSubject, jjwxcNovel or ximalayaAlbum build a full PageImport for one item
 * ID. Every network call except downloadCover goes through the four-argument request, which sets
 * the timeouts, the optional JSON POST, gzip decoding and the size cap. Several optional extras
 * are fetched inside try blocks that swallow failures, and saveCover shrinks and stores cover
 * images as JPEG files.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods. Each site helper builds its own URL and parses its own response
 * shape, sharing htmlField, tagNames and the request overloads.
 */
final class Metadata {
    /**
     * One row of a source search: display text plus the item's page URL. readyPage is non-null
     * only in the bilibili branch, where the search reply already yields a complete PageImport.
     */
    static final class SearchHit {
        final String title;
        final String creator;
        final String cover;
        final String url;
        final String summary;
        final PageImport readyPage;

        SearchHit(String title, String creator, String cover, String url, String summary, PageImport readyPage) {
            this.title = title;
            this.creator = creator;
            this.cover = cover;
            this.url = url;
            this.summary = summary;
            this.readyPage = readyPage;
        }
    }

    /**
     * Simpler result produced by search(), labelled with the name of the service that supplied it.
     */
    static final class Hit {
        String title, creator, cover, source;
        Hit(String title, String creator, String cover, String source) {
            this.title = title; this.creator = creator; this.cover = cover; this.source = source;
        }
        /**
         * Renders the title, then " · creator" only when creator is non-empty, then the source in
         * full-width parentheses, e.g. "Title · Author（Open Library）".
         */
        @Override public String toString() {
            return title + (creator.isEmpty() ? "" : " · " + creator) + "（" + source + "）";
        }
    }

    /**
     * An unknown source label matches no branch and yields an empty list. A branch throws when the
     * site's reply lacks its expected structure, while single malformed entries are skipped. Some
     * branches stop at 30 entries; others keep everything one page of results returns.
     */
    static List<SearchHit> searchSource(String source, String category, String query) throws Exception {
        List<SearchHit> out = new ArrayList<>();
        if (source.equals("Bangumi")) {
            // The search is a POST whose JSON body comes from BangumiSource.searchBody; the query
            // string asks for one page of 30 subjects.
            JSONObject root = bangumiRequest("/v0/search/subjects?limit=30&offset=0", BangumiSource.searchBody(category, query).toString());
            JSONArray data = root.optJSONArray("data");
            if (data == null) throw new Exception("Bangumi 搜索暂不可用");
            for (int i = 0; i < data.length(); i++) {
                JSONObject subject = data.optJSONObject(i);
                if (subject == null || subject.optLong("id") <= 0) continue;
                JSONObject images = subject.optJSONObject("images");
                // Runs of whitespace collapse to single spaces before the summary is cut to its
                // first 100 characters, so a multi-line synopsis fits on one line.
                String summary = subject.optString("summary").replaceAll("\\s+", " ");
                if (summary.length() > 100) summary = summary.substring(0, 100);
                // The creator shown is the "原作" infobox value when it is present, otherwise the
                // "作者" value.
                String author = BangumiSource.info(subject, "原作");
                out.add(new SearchHit(BangumiSource.title(subject),
                        BangumiSource.info(subject, author.isEmpty() ? "作者" : "原作"),
                        images == null ? "" : images.optString("common"),
                        "https://bangumi.tv/subject/" + subject.optLong("id"), summary, null));
            }
        } else if (source.equals("豆瓣电影") || source.equals("豆瓣读书")) {
            String host = source.equals("豆瓣读书") ? "book" : "movie";
            String url = "https://search.douban.com/" + host + "/subject_search?search_text="
                    + URLEncoder.encode(query, "UTF-8");
            // The search URL doubles as the Referer and is sent with a mobile browser user agent.
            byte[] bytes = request(url, null, "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36", url);
            String html = new String(bytes, "UTF-8");
            // Results are embedded in the page as a window.__DATA__ object literal. The reluctant
            // match ends at the first "};" after the assignment, which is taken as the end of that
            // object.
            Matcher match = Pattern.compile("window\\.__DATA__\\s*=\\s*(\\{.*?\\});", Pattern.DOTALL).matcher(html);
            if (!match.find()) throw new Exception("豆瓣搜索结果暂不可用");
            JSONObject data = new JSONObject(match.group(1));
            // A non-empty error_info counts as a failed search even though the JSON parsed.
            if (!data.optString("error_info").isEmpty()) throw new Exception("豆瓣搜索结果暂不可用");
            out.addAll(doubanSearchResults(data, source));
        } else if (source.equals("晋江文学城")) {
            // The query is percent-encoded as GBK and the reply is decoded as GB18030, a superset
            // of GBK, so Chinese titles survive the round trip.
            String url = "https://www.jjwxc.net/search.php?kw="
                    + URLEncoder.encode(query, "GBK") + "&t=1";
            byte[] bytes = request(url, null, "Mozilla/5.0");
            String html = new String(bytes, "GB18030");
            // Each hit captures three things: the novel ID from the title link's novelid
            // parameter, the link text, and the following info div. DOTALL lets all three span
            // several lines.
            Matcher item = Pattern.compile("<h3[^>]*class=\"title\"[^>]*>\\s*<a[^>]*href=\"[^\"]*novelid=(\\d+)[^\"]*\"[^>]*>(.*?)</a>.*?</h3>.*?<div class=\"info\">(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            while (item.find() && out.size() < 30) {
                String title = Html.fromHtml(item.group(2), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                String info = Html.fromHtml(item.group(3), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                // The author is the run of characters after "作者：" or "作者:" in the flattened info
                // text, stopping at whitespace or "┃". With no match the creator stays empty.
                Matcher author = Pattern.compile("作者[：:]\\s*([^\\s┃]+)").matcher(info);
                if (!title.isEmpty()) out.add(new SearchHit(title, author.find() ? author.group(1) : "",
                        "", "https://www.jjwxc.net/onebook.php?novelid=" + item.group(1), info, null));
            }
        } else if (source.equals("哔哩哔哩") || source.equals("哔哩哔哩番剧")) {
            boolean bangumiType = source.equals("哔哩哔哩番剧");
            // Reuses bilibiliSearch, so each hit carries its full PageImport. The creator falls
            // back to the cast when no director was parsed. The summary is the release year, plus
            // " · 8.5 分"-style text when a rating exists.
            for (PageImport page : bilibiliSearch(query, bangumiType)) {
                out.add(new SearchHit(page.title, page.creator.isEmpty() ? page.cast : page.creator,
                        page.cover, page.url, page.releaseDate +
                        (page.sourceRating.isEmpty() ? "" : " · " + page.sourceRating + " 分"), page));
            }
        } else if (source.equals("长佩文学")) {
            String encoded = URLEncoder.encode(query, "UTF-8");
            byte[] bytes = request("https://gongzicp.com/webapi/search/novels?k=" + encoded + "&page=1", null);
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            JSONObject data = root.optJSONObject("data");
            JSONArray list = data == null ? null : data.optJSONArray("list");
            // A code other than 200 and a missing data.list both count as failure.
            if (root.optInt("code") != 200 || list == null) throw new Exception("长佩搜索暂不可用");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null || item.optLong("novel_id") <= 0) continue;
                out.add(new SearchHit(item.optString("novel_name"), item.optString("novel_author"),
                        item.optString("novel_cover"), "https://gongzicp.com/novel-" + item.optLong("novel_id") + ".html", "", null));
            }
        } else if (source.equals("猫耳FM")) {
            // Only one results page is requested here, unlike the five-page public overload.
            JSONArray dramas = missevanDramaSearch(query, 1);
            for (int i = 0; i < Math.min(dramas.length(), 30); i++) {
                JSONObject drama = dramas.optJSONObject(i);
                if (drama == null || drama.optLong("id") <= 0) continue;
                out.add(new SearchHit(drama.optString("name"), drama.optString("author"),
                        drama.optString("cover"), "https://m.missevan.com/drama/" + drama.optLong("id"),
                        drama.optString("type_name"), null));
            }
        } else if (source.equals("快看漫画")) {
            JSONArray items = kuaikanHits(query);
            for (int i = 0; i < Math.min(items.length(), 30); i++) {
                JSONObject comic = items.optJSONObject(i);
                if (comic == null || comic.optLong("id") <= 0) continue;
                JSONObject user = comic.optJSONObject("user");
                out.add(new SearchHit(comic.optString("title"),
                        user == null ? "" : user.optString("nickname"),
                        comic.optString("vertical_image_url"),
                        "https://m.kuaikanmanhua.com/mobile/" + comic.optLong("id") + "/list/",
                        comic.optString("sub_title"), null));
            }
        } else if (source.equals("TapTap")) {
            // types=app limits the aggregate search to apps. Results come back as groups, each
            // with its own inner list, and the nested loop stops at 30 hits overall.
            JSONObject root = taptapRequest("search/v5/agg-search", "kw="
                    + URLEncoder.encode(query, "UTF-8") + "&types=app");
            JSONArray groups = root.optJSONObject("data").optJSONArray("list");
            if (groups == null) throw new Exception("TapTap 搜索暂不可用");
            for (int i = 0; i < groups.length(); i++) {
                JSONArray items = groups.optJSONObject(i).optJSONArray("list");
                if (items == null) continue;
                for (int j = 0; j < items.length() && out.size() < 30; j++) {
                    JSONObject app = items.optJSONObject(j).optJSONObject("app");
                    if (app == null || app.optLong("id") <= 0 || app.optString("title").isEmpty()) continue;
                    JSONObject icon = app.optJSONObject("icon");
                    String score = app.optString("score");
                    String info = tagNames(app.optJSONArray("tags"), 3);
                    // A score of "0" counts as unrated. Otherwise the score is appended to up to
                    // three tag names, e.g. "RPG，Casual · 9.1 分".
                    if (!score.isEmpty() && !score.equals("0")) info += (info.isEmpty() ? "" : " · ") + score + " 分";
                    out.add(new SearchHit(app.optString("title"), "", icon == null ? "" : icon.optString("url"),
                            "https://www.taptap.cn/app/" + app.optLong("id"), info, null));
                }
            }
        }
        return out;
    }

    /**
     * Prefixes the API host and parses the reply as a JSON object. A non-null body makes request
     * send a POST.
     */
    private static JSONObject bangumiRequest(String path, String body) throws Exception {
        byte[] bytes = request("https://api.bgm.tv" + path, body);
        return new JSONObject(new String(bytes, "UTF-8"));
    }

    /**
     * The base subject is always fetched. The characters and persons lists are extra requests
     * whose failures are ignored, leaving whatever BangumiSource.parse produced.
     */
    static PageImport bangumiSubject(long id, String contentType) throws Exception {
        JSONObject subject = bangumiRequest("/v0/subjects/" + id, null);
        JSONArray characters = new JSONArray();
        // Characters are requested only when BangumiSource.radio accepts the subject or the caller
        // passed "广播剧". Otherwise parse receives an empty array.
        if (BangumiSource.radio(subject) || contentType.equals("广播剧")) {
            try {
                characters = new JSONArray(new String(
                        request("https://api.bgm.tv/v0/subjects/" + id + "/characters", null), "UTF-8"));
            } catch (Exception ignored) {}
        }
        PageImport page = BangumiSource.parse(subject, characters, contentType);
        // Persons are requested only to fill gaps. When creator, cast and studio are all
        // non-empty, the extra call is skipped.
        if (page.contentType.equals("广播剧") && (page.creator.isEmpty()
                || page.cast.isEmpty() || page.studio.isEmpty())) {
            try {
                JSONArray persons = new JSONArray(new String(
                        request("https://api.bgm.tv/v0/subjects/" + id + "/persons", null), "UTF-8"));
                BangumiSource.fillPeople(page, persons);
            } catch (Exception ignored) {}
        }
        return page;
    }

    /**
     * Reads the app detail through taptapRequest, and the import fails unless data.app exists with
     * a title. Every other field is optional.
     */
    static PageImport taptapGame(long id) throws Exception {
        JSONObject data = taptapRequest("app/v3/detail", "id=" + id).optJSONObject("data");
        JSONObject app = data == null ? null : data.optJSONObject("app");
        if (app == null || app.optString("title").isEmpty()) throw new Exception("TapTap 游戏资料暂不可用");
        PageImport page = new PageImport();
        page.title = app.optString("title");
        page.url = "https://www.taptap.cn/app/" + id;
        JSONObject icon = app.optJSONObject("icon");
        if (icon != null) page.cover = icon.optString("url");
        JSONArray developers = app.optJSONArray("developers");
        // Only the first developer's name becomes the creator.
        if (developers != null && developers.length() > 0) page.creator = developers.optJSONObject(0).optString("name");
        page.tags = tagNames(app.optJSONArray("tags"), 10);
        JSONObject description = app.optJSONObject("description");
        // The description arrives as HTML and is flattened to plain text.
        if (description != null) page.description = Html.fromHtml(description.optString("text"), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        JSONObject stat = app.optJSONObject("stat");
        JSONObject rating = stat == null ? null : stat.optJSONObject("rating");
        if (rating != null) page.sourceRating = rating.optString("score");
        JSONObject seo = app.optJSONObject("seo");
        long release = seo == null ? 0 : seo.optLong("release_time");
        // release_time is treated as Unix seconds: it is multiplied to milliseconds and kept only
        // as a four-digit year in the device's time zone.
        if (release > 0) page.releaseDate = new SimpleDateFormat("yyyy", Locale.US).format(new Date(release * 1000));
        JSONObject price = app.optJSONObject("price");
        // Every character other than digits and dots is stripped, so a price string such as
        // "¥18.00" becomes "18.00".
        if (price != null) page.price = price.optString("taptap_current").replaceAll("[^0-9.]", "");
        return page;
    }

    /**
     * Joins the "value" fields of the first limit tag objects with full-width commas. Entries
     * without a value are skipped but still count toward the limit, so a limit of 3 can yield
     * fewer than three names. A null array gives "".
     */
    private static String tagNames(JSONArray tags, int limit) {
        if (tags == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(tags.length(), limit); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null || tag.optString("value").isEmpty()) continue;
            if (out.length() > 0) out.append("，");
            out.append(tag.optString("value"));
        }
        return out.toString();
    }

    /**
     * Each call appends the same encoded X-UA parameter and sends a browser user agent and the
     * site root as Referer. The query argument is inserted verbatim, so it must already be
     * encoded. A reply whose success flag is not true throws, so callers only see successful
     * payloads.
     */
    private static JSONObject taptapRequest(String path, String query) throws Exception {
        String xua = "V=1&PN=WebApp&LANG=zh_CN&VN_CODE=100000000&LOC=CN&PLT=PC&DS=Android&OS=Android&OSV=14&DT=PC";
        String url = "https://www.taptap.cn/webapiv2/" + path + "?" + query + "&X-UA=" + URLEncoder.encode(xua, "UTF-8");
        byte[] bytes = request(url, null, "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Safari/537.36", "https://www.taptap.cn/");
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        if (!root.optBoolean("success")) throw new Exception("TapTap 暂不可用");
        return root;
    }

    /**
     * Addresses that are not https return null without any request. An inSampleSize of 4 decodes
     * at about a quarter of each dimension, which is enough for a list thumbnail. decodeByteArray
     * returns null for bytes it cannot decode.
     */
    static Bitmap searchThumbnail(String url) throws Exception {
        if (!url.startsWith("https://")) return null;
        // Images served from doubanio.com get a Douban Referer; all other hosts get none.
        String referer = url.contains("doubanio.com") ? "https://movie.douban.com/" : null;
        byte[] bytes = request(url, null, "Mozilla/5.0 (Linux; Android 14; Pixel 7) "
                + "AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36", referer);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Keeps only items whose tpl_name is "search_subject" and whose URL is a book or movie subject
     * page with a numeric ID, so other templates mixed into the list are dropped. A missing items
     * array gives an empty list.
     */
    static List<SearchHit> doubanSearchResults(JSONObject data, String source) {
        List<SearchHit> out = new ArrayList<>();
        JSONArray items = data.optJSONArray("items");
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !"search_subject".equals(item.optString("tpl_name"))) continue;
            String url = item.optString("url"), title = item.optString("title");
            if (title.isEmpty() || !url.startsWith("https://")
                    || !url.matches("https://(?:book|movie)\\.douban\\.com/subject/\\d+/?"))
                continue;
            String abstractText = item.optString("abstract");
            // For books, the creator is the first slash-separated field of the abstract, e.g.
            // "Author / Publisher / Year" gives "Author". Movies leave it empty.
            String creator = source.equals("豆瓣读书")
                    ? abstractText.split("\\s*/\\s*", 2)[0] : "";
            JSONObject rating = item.optJSONObject("rating");
            // A missing or non-positive rating adds nothing; otherwise the summary ends with text
            // such as " · 7.9 分".
            String score = rating == null || rating.optDouble("value") <= 0
                    ? "" : " · " + rating.optString("value") + " 分";
            out.add(new SearchHit(title, creator, item.optString("cover_url"), url,
                    abstractText + score, null));
        }
        return out;
    }

    /**
     * Fetches one extra line of detail for a hit: a starring line for Douban movies, or a cover
     * URL for JJWXC novel pages. Any other source, or a URL of another shape, gives "".
     */
    static String searchResultDetail(String source, String url) throws Exception {
        if (source.equals("豆瓣电影")) {
            Matcher doubanUrl = Pattern
                    .compile("https://movie\\.douban\\.com/subject/(\\d+)/?").matcher(url);
            if (!doubanUrl.matches()) return "";
            String id = doubanUrl.group(1);
            // The mobile rexxar API is called with the matching mobile subject page as Referer.
            byte[] bytes = request("https://m.douban.com/rexxar/api/v2/movie/" + id,
                    null, "Mozilla/5.0", "https://m.douban.com/movie/subject/" + id + "/");
            JSONArray actors = new JSONObject(new String(bytes, "UTF-8"))
                    .optJSONArray("actors");
            List<String> cast = new ArrayList<>();
            // Collects at most three distinct, non-blank actor names in API order. A JSON null
            // name is skipped rather than read as text.
            if (actors != null) for (int i = 0; i < actors.length() && cast.size() < 3; i++) {
                JSONObject actor = actors.optJSONObject(i);
                String name = actor == null || actor.isNull("name") ? ""
                        : actor.optString("name").trim();
                if (!name.isEmpty() && !cast.contains(name)) cast.add(name);
            }
            return cast.isEmpty() ? "" : "主演：" + String.join("、", cast);
        }
        if (source.equals("晋江文学城") && url.matches(
                "https://www\\.jjwxc\\.net/onebook\\.php\\?novelid=\\d+")) {
            byte[] bytes = request(url, null, "Mozilla/5.0");
            return jjwxcCover(new String(bytes, "GB18030"), url);
        }
        return "";
    }

    /**
     * Finds the img tag marked itemprop="image" and returns its address as an absolute https URL.
     * Returns "" when no tag, no usable attribute or an unparsable URL is found.
     */
    static String jjwxcCover(String html, String pageUrl) {
        String coverTag = htmlField(html, "(<img\\b[^>]*\\bitemprop\\s*=\\s*['\"]image['\"][^>]*>)");
        if (coverTag.isEmpty()) return "";
        String src = htmlField(coverTag, "\\s+src\\s*=\\s*['\"]([^'\"]+)");
        String lazySrc = htmlField(coverTag, "\\b_src\\s*=\\s*['\"]([^'\"]+)");
        // The lazy-load _src attribute wins when src is empty, or when src is plain http and _src
        // exists.
        if (src.isEmpty() || (src.startsWith("http://") && !lazySrc.isEmpty())) src = lazySrc;
        if (src.isEmpty()) return "";
        try {
            URL base = new URL(pageUrl);
            String coverUrl = new URL(base, Html.fromHtml(src,
                    Html.FROM_HTML_MODE_LEGACY).toString().trim()).toExternalForm();
            if (new URL(coverUrl).getProtocol().equals("https")) return coverUrl;
            if (new URL(coverUrl).getProtocol().equals("http"))
                return "https:" + coverUrl.substring(5);
        } catch (MalformedURLException ignored) {}
        return "";
    }

    /**
     * Only the title and author are required; they come from a <title> shaped like
     * 《title》author_…. Every other field comes from htmlField and is "" when its pattern finds
     * nothing.
     */
    static PageImport jjwxcNovel(long novelId, String url) throws Exception {
        byte[] bytes = request("https://www.jjwxc.net/onebook.php?novelid=" + novelId, null);
        String html = new String(bytes, "GB18030");
        Matcher match = Pattern
                .compile("<title>\\s*《([^》]+)》([^_<]+)_", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!match.find()) throw new Exception("晋江作品资料暂不可用");
        PageImport page = new PageImport();
        page.title = match.group(1).trim();
        page.creator = match.group(2).trim();
        page.url = url;
        // The raw word-count text and genre text are normalised by PageImport helpers.
        page.wordCount = PageImport.wordCount(htmlField(html,
                "<span[^>]*itemprop=\"wordCount\"[^>]*>([^<]+)"));
        page.genre = PageImport.genreCategory(htmlField(html, "itemprop=\"genre\"[^>]*>([^<]+)"));
        page.characters = htmlField(html, "主角[：:]([^┃<]+)");
        // The tag section runs from "内容标签：" up to a div with a specific width style. The text of
        // each link inside becomes one tag, joined with full-width commas.
        String tagHtml = htmlField(html, "内容标签[：:](.*?)<div style=\"width: 100%\"");
        if (!tagHtml.isEmpty()) {
            Matcher tag = Pattern.compile("<a[^>]*>([^<]+)</a>").matcher(tagHtml);
            StringBuilder list = new StringBuilder();
            while (tag.find()) {
                if (list.length() > 0) list.append("，");
                list.append(tag.group(1).trim());
            }
            page.tags = list.toString();
        }
        page.chapterCount = jjwxcChapterCount(html);
        page.releaseDate = htmlField(html, "章节首发时间[：:]([12]\\d{3}-\\d{2}-\\d{2})");
        page.cover = jjwxcCover(html, "https://www.jjwxc.net/onebook.php?novelid=" + novelId);
        page.description = Html.fromHtml(htmlField(html,
                "<div[^>]*id=\"novelintro\"[^>]*>(.*?)</div>"),
                Html.FROM_HTML_MODE_LEGACY).toString().trim();
        // 评分取自 JSONP 接口中的 avgscore
        try {
            byte[] reviewBytes = request("https://www.jjwxc.net/novelreview.php?action="
                    + "getByNovelid&novelid=" + novelId + "&callback=novelreviewCallback", null);
            String body = new String(reviewBytes, "UTF-8");
            // The reply wraps its JSON in a callback call, so the object is the text between the
            // first "(" and the last ")". If either is missing, no rating is set.
            int open = body.indexOf('('), close = body.lastIndexOf(')');
            if (open >= 0 && close > open) {
                JSONObject json = new JSONObject(body.substring(open + 1, close));
                JSONObject data = json.optJSONObject("data");
                JSONObject scoreData = data == null ? null : data.optJSONObject("scoreData");
                if (scoreData != null) page.jinjiangRating = scoreData.optString("avgscore", "");
            }
        } catch (Exception ignored) {}
        return page;
    }

    /**
     * Returns the trimmed first capture group of the first match, case-insensitive and with "."
     * spanning newlines, or "" when nothing matches. Every pattern passed in must define group 1.
     */
    private static String htmlField(String html, String pattern) {
        Matcher match = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return match.find() ? match.group(1).trim() : "";
    }

    /**
     * Fails unless the code is 200 and the work has a name. Unlike the optional chapter count, an
     * empty intro also aborts the whole import.
     */
    static PageImport gongzicpNovel(long novelId, String url) throws Exception {
        byte[] bytes = request("https://gongzicp.com/webapi/novel/novelInfo?id=" + novelId, null);
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        JSONObject item = root.optJSONObject("data");
        if (root.optInt("code") != 200 || item == null || item.optString("novel_name").isEmpty()) {
            throw new Exception("长佩作品资料暂不可用");
        }
        PageImport page = new PageImport();
        page.title = item.optString("novel_name");
        page.creator = item.optString("author_nickname");
        page.cover = item.optString("novel_cover");
        page.url = url;
        page.genre = PageImport.genreCategory(item.optString("type_names"));
        page.tags = item.optString("novel_tag_txt");
        page.wordCount = PageImport.wordCount(item.optString("novel_wordnumber"));
        String created = item.optString("create_time");
        // Only a create_time that starts with a yyyy-mm-dd date, optionally followed by whitespace
        // and more text, yields a date. The value is cut to its first ten characters.
        if (created.matches("[12]\\d{3}-\\d{2}-\\d{2}(?:\\s.*)?")) {
            page.releaseDate = created.substring(0, 10);
        }
        String intro = item.optString("novel_info");
        if (intro.trim().isEmpty())
            throw new Exception("长佩完整简介暂不可用");
        // After HTML flattening, runs of three or more newlines are reduced to a single blank
        // line.
        page.description = Html.fromHtml(intro,
                Html.FROM_HTML_MODE_LEGACY).toString().trim()
                .replaceAll("\\n{3,}", "\n\n");
        // 只统计 type 为 item 或名称形如 chapter 编号的条目。
        try {
            JSONObject chapterRoot = new JSONObject(new String(request(
                "https://gongzicp.com/webapi/novel/chapterGetList?nid=" + novelId, null),
                "UTF-8"));
            JSONObject chapterData = chapterRoot.optJSONObject("data");
            JSONArray chapters = chapterData == null ? null : chapterData.optJSONArray("list");
            if (chapters != null) {
                List<String> visible = new ArrayList<>();
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.optJSONObject(i);
                    if (chapter == null) continue;
                    String name = chapter.optString("name");
                    // The name test is case-insensitive and accepts forms such as "Chapter 12",
                    // "chap. 3" or "CHAP-iv"; a bare "Chapter" does not match. The matching names
                    // go to PageImport.longpeiChapterCount.
                    if (chapter.optString("type").equals("item")
                            || name.matches("(?i)^\\s*(?:chapter|chap\\.?)[\\s.:：-]*"
                            + "(?:\\d+|[ivxlcdm]+).*"))
                        visible.add(name);
                }
                page.chapterCount = PageImport.longpeiChapterCount(visible.toArray(new String[0]));
            }
        } catch (Exception ignored) {}
        return page;
    }

    /**
     * Returns the ID of the first search result. Throws on a failed call, an empty list or a
     * non-positive ID.
     */
    static long gongzicpFirstResult(String query) throws Exception {
        byte[] bytes = request("https://gongzicp.com/webapi/search/novels?k="
                + URLEncoder.encode(query, "UTF-8") + "&page=1", null);
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        JSONObject data = root.optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (root.optInt("code") != 200 || list == null || list.length() == 0) {
            throw new Exception("长佩搜索暂无结果");
        }
        long id = list.optJSONObject(0).optLong("novel_id");
        if (id <= 0) throw new Exception("长佩搜索结果无效");
        return id;
    }

    /**
     * Requires a success flag and a named drama. Price, episode count, season label and studios
     * are then derived by PageImport helpers from the price and the flattened description.
     */
    static PageImport missevanDrama(long dramaId) throws Exception {
        String url = "https://www.missevan.com/dramaapi/getdrama?drama_id=" + dramaId;
        JSONObject root = new JSONObject(new String(missevanRequest(url), "UTF-8"));
        JSONObject info = root.optJSONObject("info");
        JSONObject drama = info == null ? null : info.optJSONObject("drama");
        if (!root.optBoolean("success") || drama == null || drama.optString("name").isEmpty())
            throw new Exception("猫耳资料暂不可用");

        PageImport page = new PageImport();
        page.title = drama.optString("name");
        page.creator = drama.optString("author");
        page.cover = drama.optString("cover");
        page.url = "https://m.missevan.com/drama/" + dramaId;
        page.description = Html.fromHtml(drama.optString("abstract"),
                Html.FROM_HTML_MODE_LEGACY).toString().trim();
        int price = drama.optInt("price");
        // The integer price is passed on as a diamond amount, e.g. 199 becomes "199钻石", for
        // PageImport.priceYuan to convert. A price of 0 leaves the price unset.
        if (price > 0) page.price = PageImport.priceYuan(price + "钻石", "猫耳FM");
        page.episodeCount = PageImport.radioEpisodes(page.description);
        page.seasonLabel = PageImport.radioSeason(page.title, page.description);
        page.studio = PageImport.radioStudios(page.description);

        JSONArray tags = drama.optJSONArray("tags");
        StringBuilder tagText = new StringBuilder();
        if (tags != null) for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            String name = tag == null ? "" : tag.optString("name");
            if (name.isEmpty()) continue;
            if (tagText.length() > 0) tagText.append("，");
            tagText.append(name);
        }
        page.tags = tagText.toString();

        // 只取前两位声优；角色名去掉“(特别)报幕/”前缀。
        JSONArray cvs = info.optJSONArray("cvs");
        StringBuilder cast = new StringBuilder(), characters = new StringBuilder();
        if (cvs != null) for (int i = 0; i < Math.min(cvs.length(), 2); i++) {
            JSONObject credit = cvs.optJSONObject(i);
            if (credit == null) continue;
            JSONObject cv = credit.optJSONObject("cv_info");
            String actor = cv == null ? "" : cv.optString("name");
            String role = credit.optString("character").replaceFirst(
                    "^(?:特别)?报幕[/／]", "");
            // Duplicates are detected with StringBuilder.indexOf, so a name that already appears
            // inside an earlier name is also skipped.
            if (!actor.isEmpty() && cast.indexOf(actor) < 0) {
                if (cast.length() > 0) cast.append("、"); cast.append(actor);
            }
            if (!role.isEmpty() && characters.indexOf(role) < 0) {
                if (characters.length() > 0) characters.append("、");
                characters.append(role);
            }
        }
        page.cast = cast.toString();
        page.characters = characters.toString();
        return page;
    }

    /**
     * Public form that fetches up to five pages of 20 dramas each.
     */
    static JSONArray missevanDramaSearch(String query) throws Exception {
        return missevanDramaSearch(query, 5);
    }

    /**
     * Pages are requested in order and appended. The loop stops at the page limit, when pagination
     * is absent, or once page reaches maxpage. maxpage defaults to the current page, so a missing
     * value also stops the loop. A page without success throws and discards the pages already
     * read.
     */
    private static JSONArray missevanDramaSearch(String query, int pages) throws Exception {
        JSONArray results = new JSONArray();
        String encoded = URLEncoder.encode(query, "UTF-8");
        for (int page = 1; page <= pages; page++) {
            String url = "https://www.missevan.com/dramaapi/search?s=" + encoded
                    + "&p=" + page + "&page_size=20";
            JSONObject root = new JSONObject(new String(missevanRequest(url), "UTF-8"));
            JSONObject info = root.optJSONObject("info");
            if (!root.optBoolean("success") || info == null)
                throw new Exception("猫耳搜索暂不可用");
            JSONArray items = info.optJSONArray("Datas");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) results.put(items.optJSONObject(i));
            }
            JSONObject pagination = info.optJSONObject("pagination");
            if (pagination == null
                    || page >= pagination.optInt("maxpage", page)) break;
        }
        return results;
    }

    static PageImport ximalayaAlbum(long albumId) throws Exception {
        byte[] bytes = request("https://www.ximalaya.com/revision/album/v1/simple?albumId="
                + albumId, null);
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        JSONObject data = root.optJSONObject("data");
        JSONObject album = data == null ? null : data.optJSONObject("albumPageMainInfo");
        // The import needs ret 200 and a non-empty albumTitle.
        if (root.optInt("ret") != 200 || album == null || album.optString("albumTitle").isEmpty())
            throw new Exception("喜马拉雅专辑资料暂不可用");

        PageImport page = new PageImport();
        page.url = "https://www.ximalaya.com/album/" + albumId;
        // The SEO title is preferred. Otherwise the raw title is cut at the first "|" or "｜", e.g.
        // "Name｜Someone原著｜A&B领衔" gives "Name".
        page.title = album.optString("albumSeoTitle").trim();
        if (page.title.isEmpty())
            page.title = album.optString("albumTitle").split("[|｜]", 2)[0].trim();
        page.studio = album.optString("anchorName").trim();
        page.releaseDate = album.optString("createDate").trim();
        JSONObject price = album.optJSONObject("priceOp");
        // A free album is priced "0". A paid album with neither numeric amount keeps no price.
        if (!album.optBoolean("isPaid")) {
            page.price = "0";
        } else if (price != null) {
            // 优先使用促销价，没有时用剩余总价。
            String amount = price.optString("promotionPrice");
            if (amount.isEmpty()) amount = price.optString("remainAlbumTotalPrice");
            if (amount.matches("\\d+(?:\\.\\d+)?"))
                page.price = new BigDecimal(amount).stripTrailingZeros().toPlainString();
        }
        page.cover = album.optString("cover");
        // Protocol-relative cover paths get an https scheme.
        if (page.cover.startsWith("//")) page.cover = "https:" + page.cover;
        JSONArray apiTags = album.optJSONArray("tags");
        StringBuilder tags = new StringBuilder();
        if (apiTags != null) for (int i = 0; i < apiTags.length(); i++) {
            String tag = apiTags.optString(i).trim();
            if (tag.isEmpty()) continue;
            if (tags.length() > 0) tags.append("，");
            tags.append(tag);
        }
        page.tags = tags.toString();

        String rawTitle = album.optString("albumTitle");
        // The author is a segment of 2–24 characters ending in "原著", bounded by the title's start
        // or end or by "|", "｜" or "丨", e.g. "Name｜Someone原著｜…" gives "Someone".
        Matcher author = Pattern.compile("(?:^|[|｜丨])\\s*([^|｜丨]{2,24}?)\\s*原著(?:$|[|｜丨])")
                .matcher(rawTitle);
        if (author.find()) page.creator = author.group(1).trim();
        String[] titleFields = rawTitle.split("[|｜丨]");
        for (String field : titleFields) {
            // A cast field is two or more names joined by "&", "＆" or "、" and followed by a role
            // word. The first such field wins and its ampersands become "、", e.g. "A&B领衔" gives
            // "A、B".
            Matcher cvMatch = Pattern.compile("^\\s*([\\p{IsHan}A-Za-z·\\s]+(?:[&＆、][\\p{IsHan}A-Za-z·\\s]+)+)\\s*(?:领衔|主演|主役|配音)").matcher(field);
            if (cvMatch.find()) {
                page.cast = cvMatch.group(1).trim().replace('&', '、').replace('＆', '、');
                break;
            }
        }
        // Without a role word, the last field is accepted as the cast only when the title has more
        // than one field and that field is itself a joined list of names.
        String seriesField = titleFields[titleFields.length - 1].trim();
        if (page.cast.isEmpty() && titleFields.length > 1
                && seriesField.matches("[\\p{IsHan}A-Za-z·\\s]+(?:[&＆、][\\p{IsHan}A-Za-z·\\s]+)+"))
            page.cast = seriesField.replace('&', '、').replace('＆', '、');
        // detailRichIntro is preferred, with richIntro as the fallback; both are HTML and are
        // flattened to text.
        String intro = Html.fromHtml(album.optString("detailRichIntro",
                album.optString("richIntro")), Html.FROM_HTML_MODE_LEGACY).toString();
        if (page.creator.isEmpty()) {
            // When the title named no author, the intro is searched for a line starting with "原著".
            // The name is the 2–20 characters after a colon or line break, ending at a comma, full
            // stop, whitespace or line end.
            Matcher original = Pattern.compile("(?:^|\\n)\\s*原著\\s*(?:[：:]\\s*|\\n\\s*)([^，。\\n\\s]{2,20})")
                    .matcher(intro);
            if (original.find()) page.creator = original.group(1).trim();
        }
        StringBuilder description = new StringBuilder();
        String customTitle = album.optString("customTitle").trim();
        if (!customTitle.isEmpty()) description.append(customTitle);
        // customTitle comes first, if present. Each intro line then becomes one description line,
        // except blank lines and lines containing the listening or membership prompts.
        for (String line : intro.split("\\n+")) {
            String text = line.trim();
            if (text.isEmpty() || text.contains("点击收听") || text.contains("点击直达")
                    || text.contains("会员免费畅听")) continue;
            if (description.length() > 0) description.append('\n');
            description.append(text);
        }
        page.description = description.toString();

        // 集数取最后至多三页分集标题中的最大集号，从末页往前找。
        try {
            String api = "https://mobile.ximalaya.com/mobile/v1/album/track/ts-?albumId="
                    + albumId + "&pageSize=100&pageId=";
            JSONObject first = new JSONObject(new String(request(api + "1", null), "UTF-8"));
            JSONObject firstData = first.optJSONObject("data");
            // totalCount is rounded up to whole pages of 100, e.g. 250 tracks gives (250 + 99) /
            // 100 = 3 pages. With 0 tracks, pages is 0 and the loop below never runs.
            int pages = ((firstData == null ? 0 : firstData.optInt("totalCount")) + 99) / 100;
            // An episode number is 2–4 digits at the start of a title or right after "】" or "》",
            // followed by whitespace. For example, "【Drama】 12 Finale" gives 12; single-digit
            // numbers are never matched.
            Pattern episode = Pattern.compile("(?:^|[】》])\\s*(\\d{2,4})\\s");
            // Scans from the last page back over at most three pages, reusing page 1 from the
            // first request. It stops at the first page holding any numbered title and takes that
            // page's maximum.
            for (int current = pages; current >= Math.max(1, pages - 2); current--) {
                JSONObject pageData = current == 1 ? firstData : new JSONObject(new String(
                        request(api + current, null), "UTF-8")).optJSONObject("data");
                JSONArray tracks = pageData == null ? null : pageData.optJSONArray("list");
                int maximum = 0;
                if (tracks != null) for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.optJSONObject(i);
                    Matcher match = episode.matcher(track == null
                            ? "" : track.optString("title"));
                    if (match.find())
                        maximum = Math.max(maximum, Integer.parseInt(match.group(1)));
                }
                if (maximum > 0) {
                    page.episodeCount = String.valueOf(maximum);
                    break;
                }
            }
        } catch (Exception ignored) {}
        return page;
    }

    /**
     * Returns data.topics.hit, and throws unless the code is 200 and that array exists.
     */
    private static JSONArray kuaikanHits(String query) throws Exception {
        byte[] bytes = request("https://m.kuaikanmanhua.com/search/web/complex?q="
                + URLEncoder.encode(query, "UTF-8") + "&f=4", null);
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        JSONObject data = root.optJSONObject("data");
        JSONObject topics = data == null ? null : data.optJSONObject("topics");
        JSONArray hits = topics == null ? null : topics.optJSONArray("hit");
        if (root.optInt("code") != 200 || hits == null)
            throw new Exception("快看搜索结果暂不可用");
        return hits;
    }

    // 在搜索结果里按完全同名匹配出漫画 ID；找不到时抛出异常。
    static long kuaikanFirstResult(String query) throws Exception {
        JSONArray hits = kuaikanHits(query);
        for (int i = 0; i < hits.length(); i++) {
            JSONObject comic = hits.optJSONObject(i);
            // Both titles are trimmed, then compared exactly and case-sensitively.
            if (comic != null && comic.optString("title").trim()
                    .equals(query.trim()))
                return comic.optLong("id");
        }
        throw new Exception("快看搜索结果中未找到同名漫画");
    }

    /**
     * The mobile list page is optional. If fetching it fails, html stays "", the title comes from
     * query, and the cast and chapter count taken from the HTML stay empty. The comic itself must
     * appear, by ID, among the search results for that title.
     */
    static PageImport kuaikanComic(long id, String query) throws Exception {
        String url = "https://m.kuaikanmanhua.com/mobile/" + id + "/list/";
        String html = "";
        try { html = new String(request(url, null, "Mozilla/5.0 "
                + "(Linux; Android 14; Pixel 7) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"), "UTF-8"); }
        catch (Exception ignored) {}
        // Removes the site's fixed suffix from the page title, leaving the bare comic name.
        String title = htmlField(html, "<title>([^<]+)</title>")
                .replaceFirst("漫画[｜|]官方在线漫画全集-快看漫画$", "").trim();
        if (title.isEmpty()) title = query.trim();
        if (title.isEmpty()) throw new Exception("请先填写漫画标题");
        JSONObject comic = null;
        JSONArray hits = kuaikanHits(title);
        for (int i = 0; i < hits.length(); i++) {
            JSONObject item = hits.optJSONObject(i);
            if (item != null && item.optLong("id") == id) { comic = item; break; }
        }
        if (comic == null) throw new Exception("快看搜索结果中未找到这部漫画");
        PageImport page = new PageImport();
        page.title = comic.optString("title");
        page.url = url;
        page.cover = comic.optString("vertical_image_url");
        page.description = comic.optString("description").trim();
        String firstPublished = comic.optString("first_comic_publish_time");
        // The first publish time is an ISO timestamp with an offset, converted to a calendar date
        // in Asia/Shanghai. An unparsable value leaves the date unset.
        try { page.releaseDate = OffsetDateTime.parse(firstPublished)
                .atZoneSameInstant(ZoneId.of("Asia/Shanghai")).toLocalDate().toString(); }
        catch (Exception ignored) {}
        // 昵称形如“作者（原著）+ 画师”时拆成原作者和工作室。
        JSONObject user = comic.optJSONObject("user");
        String userName = user == null ? "" : user.optString("nickname").trim();
        // The nickname is split at the first "+" or "＋" only, e.g. "Writer（原著）+ Artist" gives
        // creator "Writer" and studio "Artist". Without "原著" in the first part, the whole nickname
        // becomes the creator.
        String[] parts = userName.split("\\s*[+＋]\\s*", 2);
        if (parts.length == 2 && parts[0].contains("原著")) {
            page.creator = parts[0].replaceAll("\\s*[（(]原著[）)]\\s*", "").trim();
            page.studio = parts[1].trim();
        } else page.creator = userName;
        // 页面内嵌的相关作者，去掉作者与工作室后记为 cast。
        String relatedBlock = htmlField(html, "related_author:\\[(.*?)\\],vip_exclusive");
        // Names come from the nickname:"…" pairs inside the page script's related_author array.
        // They are joined with "/", and any name equal to the creator or studio is skipped.
        Matcher castMatcher = Pattern.compile("nickname:\"([^\"]+)\"").matcher(relatedBlock);
        StringBuilder cast = new StringBuilder();
        while (castMatcher.find()) {
            String name = castMatcher.group(1).trim();
            if (!name.isEmpty() && !name.equals(page.creator) && !name.equals(page.studio)) {
                if (cast.length() > 0) cast.append("/");
                cast.append(name);
            }
        }
        page.cast = cast.toString();
        // chapterCount is the number in front of "篇正文" in the page, or "" when there is none.
        page.chapterCount = htmlField(html, "(\\d+)篇正文");
        JSONArray categories = comic.optJSONArray("category");
        StringBuilder tags = new StringBuilder();
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            String tag = categories.optString(i).trim();
            if (tag.isEmpty()) continue;
            if (tags.length() > 0) tags.append("，");
            tags.append(tag);
        }
        page.tags = tags.toString();
        return page;
    }

    /**
     * Reads the JSON in the page's vike_pageContext script tag instead of calling a separate API.
     * The embedded season must carry the requested ID and a title.
     */
    static PageImport bilibiliComic(long id) throws Exception {
        byte[] bytes = request("https://manga.bilibili.com/m/detail/mc" + id, null);
        String html = new String(bytes, "UTF-8");
        Matcher match = Pattern.compile("<script id=\"vike_pageContext\" "
                + "type=\"application/json\">(.*?)</script>", Pattern.DOTALL).matcher(html);
        if (!match.find()) throw new Exception("哔哩哔哩漫画资料暂不可用");
        JSONObject data = new JSONObject(match.group(1)).optJSONObject("data");
        JSONObject season = data == null ? null : data.optJSONObject("seasonData");
        if (season == null || season.optLong("id") != id || season.optString("title").isEmpty())
            throw new Exception("哔哩哔哩漫画资料暂不可用");
        PageImport result = new PageImport();
        result.title = season.optString("title");
        result.url = "https://manga.bilibili.com/m/detail/mc" + id;
        result.cover = season.optString("vertical_cover");
        // 优先简介，缺失时用推荐语 evaluate。
        result.description = season.optString("introduction").trim();
        if (result.description.isEmpty()) result.description = season.optString("evaluate").trim();
        result.releaseDate = season.optString("online_time");
        JSONArray authors = season.optJSONArray("author_name");
        StringBuilder creators = new StringBuilder();
        if (authors != null) for (int i = 0; i < authors.length(); i++) {
            String name = authors.optString(i).trim();
            if (name.isEmpty()) continue;
            if (result.creator.isEmpty()) result.creator = name;
            else {
                if (creators.length() > 0) creators.append("/");
                creators.append(name);
            }
        }
        // 第一位作者记为 creator，其余记为 studio。
        result.studio = creators.toString();
        // LinkedHashSet keeps first-seen order and drops duplicates, so styles come first and a
        // style repeated as a tag name appears once.
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        JSONArray styles = season.optJSONArray("styles");
        JSONArray tagArray = season.optJSONArray("tags");
        if (styles != null) for (int i = 0; i < styles.length(); i++)
            if (!styles.optString(i).isEmpty()) tags.add(styles.optString(i));
        if (tagArray != null) for (int i = 0; i < tagArray.length(); i++) {
            JSONObject tag = tagArray.optJSONObject(i);
            if (tag != null && !tag.optString("name").isEmpty()) tags.add(tag.optString("name"));
        }
        result.tags = TextUtils.join("，", tags);
        // 只统计 type 为 0 且 short_title 为纯数字的章节。
        JSONArray episodes = season.optJSONArray("ep_list");
        int updated = 0;
        if (episodes != null) for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            if (episode != null && episode.optInt("type") == 0 && episode.optString("short_title").matches("\\d+")) updated++;
        }
        // With no qualifying episode, the chapter count is left as PageImport created it.
        if (updated > 0) result.chapterCount = String.valueOf(updated);
        return result;
    }

    // 遇到正文终章或正文完所在行时直接返回其章节号。
    static String jjwxcChapterCount(String html) {
        // Rows are <tr> elements whose itemprop list contains the word "chapter". Each row with a
        // numeric cell and a headline span adds an entry such as "12. Headline".
        Matcher match = Pattern.compile("<tr[^>]*\\bitemprop\\s*=\\s*[\"'](?:[^\"']*\\s)?chapter(?:\\s[^\"']*)?[\"'][^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        List<String> chapters = new ArrayList<>();
        while (match.find()) {
            String row = match.group(1);
            String number = htmlField(row, "<td[^>]*>\\s*(\\d+)\\s*</td>"),
                    headline = htmlField(row, "<span[^>]*itemprop=\"headline\"[^>]*>(.*?)</span>");
            if (!number.isEmpty() && !headline.isEmpty())
                chapters.add(number + ". " + Html.fromHtml(headline, Html.FROM_HTML_MODE_LEGACY).toString().trim());
            // The end markers are searched in the raw row, so a marker anywhere in it returns that
            // row's number at once. That number is "" when the row has no numeric cell. Otherwise
            // the collected list goes to PageImport.jinjiangChapterCount.
            if (row.contains("正文终章") || row.contains("正文完")) return number;
        }
        return PageImport.jinjiangChapterCount(chapters.toArray(new String[0]));
    }

    /**
     * Default request: sends the app's own user agent and no Referer. A null postJson means GET.
     */
    private static byte[] request(String address, String postJson) throws Exception {
        return request(address, postJson, "YuejiLocal/1.0 (personal media log)");
    }

    /**
     * Missevan calls send a mobile browser user agent and the mobile site as Referer.
     */
    private static byte[] missevanRequest(String address) throws Exception {
        return request(address, null, "Mozilla/5.0 (Linux; Android 14; Pixel 7) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 "
                + "Mobile Safari/537.36", "https://m.missevan.com/");
    }

    private static byte[] request(String address, String postJson, String userAgent) throws Exception {
        return request(address, postJson, userAgent, null);
    }

    /**
     * Connect and read timeouts are 6 seconds each. A non-null postJson switches to POST with a
     * UTF-8 JSON body, written before getInputStream sends the request. An HTTP error status
     * surfaces as an IOException from getInputStream.
     */
    private static byte[] request(String address, String postJson, String userAgent, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", userAgent);
        if (referer != null) connection.setRequestProperty("Referer", referer);
        if (postJson != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.getOutputStream().write(postJson.getBytes("UTF-8"));
        }
        try (InputStream raw = connection.getInputStream();
             InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                     ? new GZIPInputStream(raw) : raw;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                // Reading stops once more than 3,000,000 bytes are buffered, and the bytes read so
                // far are returned as they are.
                if (output.size() > 3_000_000) break;
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Looks up "书籍" and "漫画" on Open Library and "电视剧" on TVMaze; any other category gets an empty
     * list. Network and parse failures are swallowed, returning the hits added before the failure.
     */
    static List<Hit> search(String category, String query) {
        List<Hit> out = new ArrayList<>();
        if (category.equals("书籍") || category.equals("漫画")) {
            try {
                String url = "https://openlibrary.org/search.json?q="
                        + URLEncoder.encode(query, "UTF-8")
                        + "&fields=title,author_name,cover_i&limit=8";
                byte[] bytes = request(url, null);
                JSONArray docs = new JSONObject(new String(bytes, "UTF-8")).optJSONArray("docs");
                if (docs != null) for (int i = 0; i < docs.length(); i++) {
                    JSONObject book = docs.optJSONObject(i);
                    if (book == null) continue;
                    JSONArray authors = book.optJSONArray("author_name");
                    String creator = authors == null || authors.length() == 0
                            ? "" : authors.optString(0);
                    // A missing or zero cover_i means no cover. Otherwise the cover URL is built
                    // from the numeric ID with the M size suffix.
                    int cover = book.optInt("cover_i", 0);
                    out.add(new Hit(book.optString("title"), creator, cover == 0 ? "" :
                            "https://covers.openlibrary.org/b/id/" + cover + "-M.jpg?default=false", "Open Library"));
                }
            } catch (Exception ignored) {}
        }
        if (category.equals("电视剧")) {
            try {
                String url = "https://api.tvmaze.com/search/shows?q="
                        + URLEncoder.encode(query, "UTF-8");
                byte[] bytes = request(url, null);
                JSONArray shows = new JSONArray(new String(bytes, "UTF-8"));
                for (int i = 0; i < shows.length(); i++) {
                    // Each TVMaze entry wraps a show object, and these hits always have an empty
                    // creator.
                    JSONObject show = shows.optJSONObject(i).optJSONObject("show");
                    if (show == null) continue;
                    JSONObject image = show.optJSONObject("image");
                    out.add(new Hit(show.optString("name"), "",
                            image == null ? "" : image.optString("medium", ""), "TVMaze"));
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    static List<PageImport> bilibiliSearch(String query) throws Exception {
        // Searches the media_ft category when no kind is given.
        return bilibiliSearch(query, false);
    }

    // 只接受带媒体 ID 的番剧媒体页链接。
    static String bilibiliDescription(String pageUrl) throws Exception {
        // Accepts md links with an optional path, query or fragment after the ID, e.g.
        // ".../media/md123/?x" yields media ID 123.
        Matcher match = Pattern.compile(
                "^https://www\\.bilibili\\.com/bangumi/media/md(\\d+)(?:[/?#].*)?$")
                .matcher(pageUrl);
        if (!match.matches())
            throw new Exception("B站作品链接缺少媒体 ID");
        String url = "https://api.bilibili.com/pgc/view/web/media?media_id="
                + match.group(1);
        byte[] bytes = request(url, null, "Mozilla/5.0 (Linux; Android 14) "
                + "AppleWebKit/537.36 Chrome/120.0 Safari/537.36",
                "https://www.bilibili.com/");
        JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
        JSONObject result = root.optJSONObject("result");
        String evaluate = result == null ? "" : result.optString("evaluate").trim();
        // Fails on a non-zero code or an empty evaluate field.
        if (root.optInt("code") != 0 || evaluate.isEmpty())
            throw new Exception("B站完整简介暂不可用");
        return evaluate;
    }

    // 先按分类搜索 media_ft / media_bangumi；结果为空时退回综合搜索并取对应分组。
    static List<PageImport> bilibiliSearch(String query, boolean isBangumi) throws Exception {
        String encoded = URLEncoder.encode(query, "UTF-8");
        byte[] bytes;
        JSONArray results = null;
        // A failure of the typed search is ignored so the aggregate search can still run. Failures
        // of that second request do propagate.
        try {
            byte[] attempt = request("https://api.bilibili.com/x/web-interface/"
                    + "search/type?search_type=" + (isBangumi ? "media_bangumi" : "media_ft")
                    + "&keyword=" + encoded, null,
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Safari/537.36",
                    "https://search.bilibili.com/");
            JSONObject responseRoot = new JSONObject(new String(attempt, "UTF-8"));
            JSONObject responseData = responseRoot.optJSONObject("data");
            if (responseRoot.optInt("code") == 0 && responseData != null)
                results = responseData.optJSONArray("result");
        } catch (Exception ignored) {}
        if (results == null || results.length() == 0) {
            bytes = request("https://api.bilibili.com/x/web-interface/search/all/v2?keyword="
                    + encoded, null, "Mozilla/5.0 (Linux; Android 14) "
                    + "AppleWebKit/537.36 Chrome/120.0 Safari/537.36", "https://search.bilibili.com/");
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            if (root.optInt("code") != 0) throw new Exception("B站搜索暂不可用");
            JSONObject fallbackData = root.optJSONObject("data");
            JSONArray groups = fallbackData == null
                    ? null : fallbackData.optJSONArray("result");
            if (groups != null) for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group == null) continue;
                // The fallback takes the data array of the first group whose result_type matches
                // the requested kind. If no group matches, results stays null or empty and an
                // empty list is returned.
                if ((isBangumi ? "media_bangumi" : "media_ft")
                        .equals(group.optString("result_type"))) {
                    results = group.optJSONArray("data");
                    break;
                }
            }
        }
        List<PageImport> out = new ArrayList<>();
        if (results == null) return out;
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) continue;
            int type = item.optInt("media_type");
            // media_type 为 2 记为电影，1 到 7 之间的其余类型记为电视剧。
            if (type < 1 || type > 7) continue;

            PageImport page = new PageImport();
            page.contentType = type == 2 ? "电影" : "电视剧";
            // Titles may contain HTML markup; fromHtml reduces them to plain text.
            page.title = android.text.Html.fromHtml(item.optString("title"),
                    android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim();
            // Protocol-relative and http cover URLs are both rewritten to https.
            page.cover = item.optString("cover").replaceFirst("^//", "https://")
                    .replaceFirst("^http://", "https://");
            String staff = item.optString("staff");
            Matcher directors = Pattern.compile("(?:^|\\n)导演[：:]\\s*([^\\n]+)").matcher(staff);
            // The director line in staff, e.g. "导演：A，B", becomes "A/B".
            if (directors.find())
                page.creator = directors.group(1).trim().replace(',', '/').replace('，', '/');
            // A trailing "等" is dropped from the cv text, and line breaks become " / " separators.
            page.cast = item.optString("cv").trim().replaceAll("等$", "").replace("\n", " / ");
            // Films get no episode count, and an ep_size of 0 is cleared as well.
            page.episodeCount = type == 2 ? "" : String.valueOf(item.optInt("ep_size"));
            if (page.episodeCount.equals("0")) page.episodeCount = "";
            String areas = item.optString("areas");
            String styles = item.optString("styles").replace('/', '，');
            String seasonType = item.optString("season_type_name").trim();
            // Non-empty parts are joined with full-width commas, e.g. season type "番剧", areas "日本"
            // and styles "奇幻/冒险" give "番剧，日本，奇幻，冒险". With only styles, the result is just the
            // styles.
            page.tags = seasonType + (seasonType.isEmpty() || areas.isEmpty() ? "" : "，")
                    + areas + ((seasonType.isEmpty() && areas.isEmpty() || styles.isEmpty())
                    ? "" : "，") + styles;
            page.description = item.optString("desc");
            long pubtime = item.optLong("pubtime");
            // pubtime is treated as Unix seconds and kept only as a year.
            if (pubtime > 0) page.releaseDate = new SimpleDateFormat(
                    "yyyy", Locale.CHINA).format(new Date(pubtime * 1000));
            JSONObject score = item.optJSONObject("media_score");
            if (score != null && score.optDouble("score") > 0)
                page.sourceRating = String.valueOf(score.optDouble("score"));
            page.broadcastPlatform = "哔哩哔哩";
            long mediaId = item.optLong("media_id");
            // 有媒体 ID 时使用媒体总页链接。
            page.url = mediaId > 0 ? "https://www.bilibili.com/bangumi/media/md"
                    + mediaId : item.optString("url", item.optString("goto_url"))
                    .replaceFirst("^//", "https:");
            // Entries whose title is empty after markup stripping are dropped.
            if (!page.title.isEmpty()) out.add(page);
        }
        return out;
    }

    /**
     * Buffers the whole stream, throwing past 8,000,000 bytes, and reads the dimensions without
     * decoding pixels before decoding for real. The input stream is not closed here. The returned
     * value is only the file name inside the covers directory.
     */
    static String saveCover(Context context, InputStream input) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] source;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                if (output.size() > 8_000_000) throw new Exception("图片超过 8 MB");
            }
            source = output.toByteArray();
        }
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // Bytes that are not a recognised image leave the bounds unset and are rejected here.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new Exception("无法识别图片");
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // inSampleSize doubles while half of the current step still leaves the long side at 1200
        // or more. For example, a 5000×3000 image stops at 4 (5000/8 = 625 < 1200) and decodes at
        // about 1250×750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= 1200)
            bounds.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // The exact resize then caps the long side at 1200, e.g. 1250×750 scales by 0.96 to
        // 1200×720. Smaller images are kept unscaled.
        float scale = Math.min(1f, 1200f / Math.max(width, height));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap,
                Math.round(width * scale), Math.round(height * scale), true) : bitmap;
        File directory = AppStorage.covers(context);
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("无法保存封面");
        String name = UUID.randomUUID() + ".jpg";
        // JPEG has no alpha channel, so images with alpha are first drawn onto an opaque white
        // canvas and transparent areas come out white.
        Bitmap flattened = scaled.hasAlpha()
                ? Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888) : scaled;
        if (flattened != scaled) {
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaled, 0, 0, null);
        }
        try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
            // Written as JPEG at quality 85 under a random UUID name, so two saves never share a
            // file name.
            flattened.compress(Bitmap.CompressFormat.JPEG, 85, output);
        }
        // Each intermediate bitmap is recycled only when it is a distinct object, so none is
        // recycled twice.
        if (flattened != scaled) flattened.recycle();
        if (scaled != bitmap) scaled.recycle();
        bitmap.recycle();
        return name;
    }

    /**
     * Downloads with the app user agent and hands the response stream to saveCover, disconnecting
     * afterwards.
     */
    static String downloadCover(Context context, String address) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", "YuejiLocal/1.0");
        // 豆瓣图片需要浏览器 UA 和豆瓣 Referer。
        if (new URL(address).getHost().endsWith(".doubanio.com")) {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Safari/537.36");
            connection.setRequestProperty("Referer", "https://movie.douban.com/");
        }
        // An HTTP error status throws from getInputStream before saveCover runs.
        try (InputStream input = connection.getInputStream()) {
            return saveCover(context, input);
        } finally {
            connection.disconnect();
        }
    }

}
