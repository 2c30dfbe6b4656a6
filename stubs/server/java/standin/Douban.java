package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.of;
import static standin.Json.str;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Server.Fail;
import standin.Server.Reply;
import standin.Server.Request;

/**
 * Stand-in for Douban's book pages as DoubanBooks reads them, part of the stand-in server: the
 * search page https://search.douban.com/book/subject_search (its window.__DATA__ line, 15 results
 * a page from start), a book's page https://book.douban.com/subject/ID/ (its 丛书 link) and a
 * series page https://book.douban.com/series/ID (title, publishers, 册数 and 10 volumes a page,
 * ?page=N), over the made-up books and series in data/douban.json. Covers are placeholder images
 * at https://book.douban.com/cover/ID.png.
 */
final class Douban {
    static final String SEARCH = "search.douban.com", BOOK = "book.douban.com";
    private static final int SEARCH_PAGE = 15, SERIES_PAGE = 10;
    private final List<Object> books, series;

    Douban(Path dataDir) throws Exception {
        Map<String, Object> data = map(Server.load(dataDir.resolve("douban.json")));
        books = list(data.get("books"));
        series = list(data.get("series"));
    }

    void routes(Server s) {
        s.on(SEARCH, "GET", "/book/subject_search", this::search);
        s.on(BOOK, "GET", "/subject/([0-9]+)/?", this::subject);
        s.on(BOOK, "GET", "/series/([0-9]+)", this::series);
        s.on(BOOK, "GET", "/cover/([0-9]+)\\.png",
                r -> new Reply(200, "image/png", Server.png(270, 400, str(find(books, r.group(1)), "colour"))));
    }

    private static Map<String, Object> find(List<Object> items, String id) {
        for (Object item : items) if (id.equals(str(map(item), "id"))) return map(item);
        throw new Fail(page(404, "<p>页面不存在</p>"));
    }

    private static Reply page(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "</head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String url(Map<String, Object> book) {
        return "https://" + BOOK + "/subject/" + str(book, "id") + "/";
    }

    private static String cover(Map<String, Object> book) {
        return "https://" + BOOK + "/cover/" + str(book, "id") + ".png";
    }

    /** Author, publisher, date and price, as a result's abstract and a volume's pub line show them. */
    private static String pub(Map<String, Object> book) {
        return str(book, "author") + " / " + str(book, "publisher") + " / " + str(book, "year") + " / "
                + str(book, "price");
    }

    /** Every word of search_text must occur in a book's title or author; 15 results from start. */
    private Object search(Request r) {
        String keyword = r.query.getOrDefault("search_text", "").trim().toLowerCase();
        int start = Integer.parseInt(r.query.getOrDefault("start", "0"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object value : books) {
            Map<String, Object> book = map(value);
            String text = (str(book, "title") + " " + str(book, "author")).toLowerCase();
            boolean match = !keyword.isEmpty();
            for (String word : keyword.split("\\s+")) match &= text.contains(word);
            if (match) hits.add(book);
        }
        List<Object> items = new ArrayList<>();
        for (int i = start; i < Math.min(hits.size(), start + SEARCH_PAGE); i++) {
            Map<String, Object> book = hits.get(i);
            items.add(of("tpl_name", "search_subject", "url", url(book),
                    "title", str(book, "title"), "cover_url", cover(book), "abstract", pub(book)));
        }
        return page(200, "<div id=\"root\"></div>\n<script type=\"text/javascript\">\nwindow.__DATA__ = "
                + Json.write(of("items", items, "total", hits.size()))
                + ";\n</script>");
    }

    /** A book's page: its info block, with the 丛书 link when the book belongs to a series. */
    private Object subject(Request r) {
        Map<String, Object> book = find(books, r.group(1));
        StringBuilder info = new StringBuilder("<h1><span>").append(Server.escape(str(book, "title")))
                .append("</span></h1><div id=\"info\"><span class=\"pl\">作者:</span> ")
                .append(Server.escape(str(book, "author"))).append("<br><span class=\"pl\">出版社:</span> ")
                .append(Server.escape(str(book, "publisher"))).append("<br>");
        if (!str(book, "series").isEmpty()) {
            Map<String, Object> owner = find(series, str(book, "series"));
            info.append("<span class=\"pl\">丛书:</span>&nbsp;<a href=\"https://").append(BOOK).append("/series/")
                    .append(str(owner, "id")).append("\">").append(Server.escape(str(owner, "title"))).append("</a><br>");
        }
        return page(200, info.append("<span class=\"pl\">出版年:</span> ").append(str(book, "year")).append("<br></div>")
                .toString());
    }

    /** A series page: heading, publishers and 册数, then its volumes, 10 a page, with the next page's link. */
    private Object series(Request r) {
        Map<String, Object> owner = find(series, r.group(1));
        int number = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        List<Map<String, Object>> volumes = new ArrayList<>();
        for (Object value : books) if (str(map(value), "series").equals(str(owner, "id"))) volumes.add(map(value));
        String link = "https://" + BOOK + "/series/" + str(owner, "id");
        StringBuilder html = new StringBuilder("<div id=\"content\">\n<h1>").append(Server.escape(str(owner, "title")))
                .append("</h1>\n<div class=\"article\"><div class=\"ll publishers\">")
                .append(Server.escape(str(owner, "publishers"))).append("</div>\n<div class=\"pl2\"><span class=\"pl\">册数:</span> ")
                .append(volumes.size()).append("</div>\n<ul class=\"subject-list\">\n");
        for (int i = (number - 1) * SERIES_PAGE; i < Math.min(volumes.size(), number * SERIES_PAGE); i++) {
            Map<String, Object> book = volumes.get(i);
            String title = Server.escape(str(book, "title"));
            html.append("<li class=\"subject-item\"><div class=\"pic\"><a href=\"").append(url(book))
                    .append("\"><img src=\"").append(cover(book)).append("\" width=\"90\"></a></div><div class=\"info\"><h2><a href=\"")
                    .append(url(book)).append("\" title=\"").append(title).append("\">").append(title)
                    .append("</a></h2><div class=\"pub\">").append(Server.escape(pub(book))).append("</div></div></li>\n");
        }
        html.append("</ul>\n");
        if (number * SERIES_PAGE < volumes.size()) {
            html.append("<span class=\"next\"><a href=\"").append(link).append("?page=").append(number + 1)
                    .append("&amp;order=count\">后页&gt;</a></span>\n");
        }
        return page(200, html.append("</div></div>").toString());
    }
}
