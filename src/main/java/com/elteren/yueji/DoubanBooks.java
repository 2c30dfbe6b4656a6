/*
 * Fetches Douban book pages and pulls series and search results out of them with regular
 * expressions. fetch reads each page with fixed timeouts and a size cap. group takes the first
 * regex capture, and clean turns an HTML fragment into single-spaced text. seriesFromBook finds a
 * book's series link, series walks up to ten series pages into a SeriesInfo, and search reads the
 * JSON embedded in up to three search result pages. Both of the last two build Candidate records,
 * drop duplicate URLs, and derive a volume number from each title.
 */
package com.elteren.yueji;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 豆瓣书籍轻解析器：网络内容只作为不可信数据处理。 */
final class DoubanBooks {
    private static final String AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final Pattern SUBJECT = Pattern.compile("/subject/(\\d+)");
    /**
     * series uses find(), so pasted text that merely contains the link is accepted. seriesFromBook
     * uses matches(), so its result must be exactly this URL.
     */
    private static final Pattern SERIES = Pattern.compile("https://book\\.douban\\.com/series/(\\d+)");
    private static final Pattern ITEM = Pattern.compile("<li\\s+class=\"subject-item\"[^>]*>(.*?)</li>", Pattern.DOTALL);
    /**
     * Matches a trailing number from 1 to 99, with an optional 第, unit character and 完. For
     * example, "三体 2" gives 2 and "第3卷" gives 3, while "第100卷" matches nothing and yields 0.
     */
    private static final Pattern VOLUME = Pattern.compile("(?:第\\s*)?([1-9][0-9]?)(?:\\s*[册卷部集])?(?:\\s*完)?$");

    static final class Candidate {
        /**
         * Fields start as empty strings, so unset values are never null. A volume of 0 means no
         * number was found.
         */
        String title = "", url = "", cover = "", detail = "";
        int volume;
    }
    static final class SeriesInfo {
        String url = "", title = "", publishers = "";
        /**
         * Stays 0 when the first page shows no 册数.
         */
        int total;
        final List<Candidate> books = new ArrayList<>();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Both timeouts are in milliseconds.
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", AGENT);
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Checked after each chunk, so reading stops once more than 2,000,000 bytes have
                // arrived. The try-with-resources and the finally block still close the stream and
                // disconnect.
                if (output.size() > 2_000_000) throw new Exception("豆瓣页面过大");
            }
            // Decodes as UTF-8 whatever charset the response declares.
            return output.toString("UTF-8");
        } finally { connection.disconnect(); }
    }

    private static String group(String source, String pattern) {
        // Compiles the pattern on every call. DOTALL lets . cross line breaks. Only group 1 of the
        // first match is returned, or an empty string when nothing matches.
        Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String clean(String html) {
        // <br> becomes a space before Html.fromHtml, so text on either side of a break stays
        // separated. Whitespace runs are then collapsed.
        String text = html.replaceAll("(?i)<br\\s*/?>", " ");
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
                .replaceAll("\\s+", " ").trim();
    }

    /** 从单册页读取“丛书”链接，只接受标准豆瓣丛书地址。 */
    static String seriesFromBook(String subjectUrl) throws Exception {
        // Only the numeric ID is taken from the input. The page URL is rebuilt from it, so
        // whatever host the input names is not used.
        Matcher subject = SUBJECT.matcher(subjectUrl == null ? "" : subjectUrl);
        if (!subject.find()) return "";
        String page = fetch("https://book.douban.com/subject/" + subject.group(1) + "/");
        String series = group(page, "丛书[:：]</span>\\s*(?:&nbsp;)?\\s*<a[^>]+href=[\"'](https://book\\.douban\\.com/series/\\d+)");
        // Returns an empty string when the page has no series link or the captured link is not
        // exactly a series URL.
        return SERIES.matcher(series).matches() ? series : "";
    }

    /** 读取丛书页（最多 10 页）中的册目。 */
    static SeriesInfo series(String seriesUrl) throws Exception {
        Matcher series = SERIES.matcher(seriesUrl == null ? "" : seriesUrl);
        if (!series.find()) throw new IllegalArgumentException("请粘贴豆瓣丛书链接");
        SeriesInfo info = new SeriesInfo();
        // Rebuilt from the ID, so later page URLs never carry query text from the input.
        info.url = "https://book.douban.com/series/" + series.group(1);
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int start = 1; start <= 10; start++) {
            // The first page uses the bare URL; later pages add a page number, e.g. start 2 gives
            // ?page=2&order=count.
            String page = fetch(info.url + (start == 1 ? "" : "?page=" + start + "&order=count"));
            if (start == 1) {
                info.title = clean(group(page, "<div id=\"content\">\\s*<h1>(.*?)</h1>"));
                info.publishers = clean(group(page, "<div class=\"ll publishers\">(.*?)</div>"));
                String total = group(page, "册数[:：](?:&nbsp;)?\\s*</span>\\s*(\\d+)");
                // Only digit strings are parsed, so a missing 册数 leaves total at 0.
                if (total.matches("\\d+")) info.total = Integer.parseInt(total);
            }
            Matcher items = ITEM.matcher(page);
            int added = 0;
            while (items.find()) {
                String item = items.group(1);
                Candidate candidate = new Candidate();
                candidate.url = group(item, "<h2>.*?<a[^>]+href=[\"'](https://book\\.douban\\.com/subject/\\d+/?)[\"']");
                candidate.title = clean(group(item, "<h2>.*?<a[^>]*>(.*?)</a>"));
                candidate.cover = group(item, "<div class=\"pic\">.*?<img[^>]+src=[\"'](https://[^\"']+)[\"']");
                candidate.detail = clean(group(item, "<div class=\"pub\">(.*?)</div>"));
                candidate.volume = volume(candidate.title, info.title);
                // Items without a subject URL or title are dropped. seen spans all pages, so a URL
                // already taken from an earlier page is skipped.
                if (!candidate.url.isEmpty() && !candidate.title.isEmpty() && seen.add(candidate.url)) { info.books.add(candidate); added++; }
            }
            // Stops when a page adds nothing new, when a known total is reached, or when the page
            // has no link to the next page number. && binds tighter than ||, so the total test
            // applies only when total is above 0.
            if (added == 0 || info.total > 0 && info.books.size() >= info.total || !page.contains("page=" + (start + 1))) break;
        }
        // Also reached when the first page has no recognisable heading, even if items were found.
        if (info.title.isEmpty() || info.books.isEmpty()) throw new Exception("豆瓣丛书页暂无可识别的册目");
        return info;
    }

    static int volume(String title, String seriesTitle) {
        // A null title becomes empty, and yields volume 0.
        String value = title == null ? "" : title.trim();
        Matcher label = VOLUME.matcher(value);
        return label.find() ? Integer.parseInt(label.group(1)) : 0;
    }

    static List<Candidate> search(String keyword) throws Exception {
        List<Candidate> result = new ArrayList<>(); java.util.Set<String> seen = new java.util.HashSet<>();
        String query = URLEncoder.encode(keyword, "UTF-8");
        // Offsets 0, 15 and 30, so at most three pages are read.
        for (int start = 0; start < 45; start += 15) {
            String page = fetch("https://search.douban.com/book/subject_search?search_text=" + query + "&cat=1001&start=" + start);
            String marker = "window.__DATA__ = ";
            int begin = page.indexOf(marker); if (begin < 0) break;
            // The results are a script assignment ending in a semicolon and newline. If either
            // marker is missing, the results gathered so far are returned.
            int end = page.indexOf(";\n", begin + marker.length()); if (end < 0) break;
            JSONObject data = new JSONObject(page.substring(begin + marker.length(), end));
            JSONArray items = data.optJSONArray("items"); if (items == null || items.length() == 0) break;
            for (int i = 0; i < items.length(); i++) {
                // Only entries with the search_subject template become candidates.
                JSONObject item = items.optJSONObject(i); if (item == null || !item.optString("tpl_name").equals("search_subject")) continue;
                Candidate candidate = new Candidate();
                candidate.url = item.optString("url"); candidate.title = item.optString("title");
                candidate.cover = item.optString("cover_url"); candidate.detail = item.optString("abstract");
                candidate.volume = volume(candidate.title, keyword);
                // Keeps only book subject URLs, each once.
                if (candidate.url.startsWith("https://book.douban.com/subject/") && seen.add(candidate.url)) result.add(candidate);
            }
            // Stops once the next offset would reach total. A missing total counts as 0, which
            // ends the loop after the first page.
            if (start + 15 >= data.optInt("total", 0)) break;
        }
        return result;
    }
}
