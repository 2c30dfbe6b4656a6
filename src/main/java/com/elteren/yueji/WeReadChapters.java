/*
 * Turns a public WeRead reader link into an ordered list of catalogue entries and converts such
 * lists to and from JSON. fetch checks the link through bookId, downloads the reader page with a 3
 * MiB cap and hands the HTML to parse, which cuts out the embedded chapterInfos array by bracket
 * matching and flattens chapters and their anchors into one list. An entry's state decides whether
 * save drops it (0), counts it (1) or keeps it uncounted (any other value), and saved restores
 * only the last two.
 */
package com.elteren.yueji;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches and parses the chapter list of a public WeRead reader page. */
final class WeReadChapters {
    /**
     * One catalogue line; number is its running position among counted entries, assigned by save
     * or restored by saved.
     */
    static final class Chapter {
        String title;
        String uid;
        String anchor;
        int level;
        int state = 1;
        int number;

        Chapter(String title, String uid, String anchor, int level) {
            this.title = title;
            this.uid = uid;
            this.anchor = anchor;
            this.level = level;
        }
    }

    /**
     * Only the extracted id goes into the fixed host URL, so any path, query or fragment after it
     * in the link is dropped; throws on a bad link, a non-200 status, an oversized body or a parse
     * failure.
     */
    static List<Chapter> fetch(String link) throws Exception {
        String id = bookId(link);
        if (id.isEmpty()) throw new IllegalArgumentException("请先填写微信读书公开作品链接（/web/reader/…）");
        HttpURLConnection connection = (HttpURLConnection)
            new URL("https://weread.qq.com/web/reader/" + id).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != 200)
                throw new IllegalStateException("目录页面返回 HTTP " + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never passes 3,145,728 bytes; the read
                    // that would cross the limit throws instead.
                    if (output.size() + read > 3 * 1024 * 1024)
                        throw new IllegalStateException("目录页面过大");
                    output.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every thrown error alike.
            connection.disconnect();
        }
    }

    /**
     * Accepts only https links to the reader or bookDetail path with an alphanumeric id and an
     * optional tail; ".../web/reader/abc123?x=1" gives "abc123", while an http link or null gives
     * "".
     */
    static String bookId(String link) {
        if (link == null) return "";
        Matcher matcher = Pattern.compile(
            "^https://weread\\.qq\\.com/web/(?:reader|bookDetail)/([A-Za-z0-9]+)(?:[/?#].*)?$")
            .matcher(link.trim());
        return matcher.matches() ? matcher.group(1) : "";
    }

    static List<Chapter> parse(String html) throws Exception {
        int start = html.indexOf("\"chapterInfos\":[");
        if (start < 0) throw new IllegalStateException("公开页面没有提供章节目录");
        // start points at the key's opening quote, so the array's own '[' is found from there.
        int arrayStart = html.indexOf('[', start);
        // arrayEnd returns the index just past the matching ']', so the substring holds exactly
        // the array.
        int end = arrayEnd(html, arrayStart);
        JSONArray data = new JSONArray(html.substring(arrayStart, end));
        List<Chapter> result = new ArrayList<>();
        for (int index = 0; index < data.length(); index++) {
            JSONObject chapter = data.optJSONObject(index);
            if (chapter == null) continue;
            String title = chapter.optString("title").trim();
            String uid = chapter.optString("chapterUid");
            // Chapters without a title are left out, but their anchors are still read below.
            if (!title.isEmpty()) {
                result.add(new Chapter(title, uid, "", chapter.optInt("level", 1)));
            }
            JSONArray anchors = chapter.optJSONArray("anchors");
            if (anchors == null) continue;
            for (int anchorIndex = 0; anchorIndex < anchors.length(); anchorIndex++) {
                JSONObject anchor = anchors.optJSONObject(anchorIndex);
                if (anchor == null) continue;
                String anchorTitle = anchor.optString("title").trim();
                if (!anchorTitle.isEmpty()) {
                    // Anchors reuse the chapter's uid, carry their own anchor value and sit one
                    // level deeper, so the anchors of a level-1 chapter get level 2.
                    result.add(new Chapter(anchorTitle, uid, anchor.optString("anchor"),
                        chapter.optInt("level", 1) + 1));
                }
            }
        }
        // Prepend the first visible catalogue heading when it differs from the first chapter.
        Matcher visible = Pattern.compile(
            "<div class=\"readerCatalog_list_item_title_text\">([^<]+)</div>")
            .matcher(html);
        // Only the first heading on the page is compared; &amp; is replaced last so "&amp;lt;"
        // becomes "&lt;" rather than "<".
        if (visible.find() && !result.isEmpty()) {
            String title = visible.group(1).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").trim();
            if (!title.isEmpty() && !title.equals(result.get(0).title)) {
                result.add(0, new Chapter(title, "", "", 1));
            }
        }
        // Also thrown when the array exists but yields no titled entries.
        if (result.isEmpty()) throw new IllegalStateException("公开页面返回的章节目录为空");
        return result;
    }

    /**
     * Tracks string literals and backslash escapes so brackets inside titles such as "[序]" do not
     * change the depth; returns at the bracket that brings depth back to zero, or throws if the
     * text ends first.
     */
    private static int arrayEnd(String text, int start) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = start; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (inString) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') inString = false;
            } else if (ch == '"') inString = true;
            else if (ch == '[') depth++;
            else if (ch == ']' && --depth == 0) return index + 1;
        }
        throw new IllegalStateException("章节目录格式不完整");
    }

    static int count(List<Chapter> chapters) {
        int total = 0;
        for (Chapter chapter : chapters) if (chapter.state == 1) total++;
        return total;
    }

    /**
     * The count rises only for counted entries, so an uncounted one shares the number of the
     * counted entry before it, or 0 if there is none: states 1, 2, 0, 1 give numbers 1, 1,
     * skipped, 2. Each kept chapter's number field is also overwritten.
     */
    static String save(List<Chapter> chapters) {
        JSONArray data = new JSONArray();
        int counted = 0;
        for (Chapter chapter : chapters) {
            if (chapter.state == 0) continue;
            if (chapter.state == 1) counted++;
            chapter.number = counted;
            try {
                data.put(new JSONObject()
                    .put("title", chapter.title)
                    .put("uid", chapter.uid)
                    .put("anchor", chapter.anchor)
                    .put("level", chapter.level)
                    .put("counted", chapter.state == 1)
                    .put("number", counted));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return data.toString();
    }

    /**
     * Counted entries come back as state 1 and the rest as state 2, never 0; malformed JSON yields
     * the entries read before the error, or an empty list.
     */
    static List<Chapter> saved(String json) {
        List<Chapter> result = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(json);
            for (int index = 0; index < data.length(); index++) {
                JSONObject object = data.getJSONObject(index);
                Chapter chapter = new Chapter(object.optString("title"),
                    object.optString("uid"), object.optString("anchor"),
                    object.optInt("level", 1));
                chapter.state = object.optBoolean("counted") ? 1 : 2;
                chapter.number = object.optInt("number");
                result.add(chapter);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
