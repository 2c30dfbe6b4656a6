package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.num;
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
 * Stand-in for WeRead as WeReadApi and WeReadChapters call it, part of the stand-in server: the
 * agent gateway at https://i.weread.qq.com/api/agent/gateway (shelf, progress, book info,
 * bookmarks and notes of the shelf that an API key opens) and the public reader page
 * https://weread.qq.com/web/reader/ID with its embedded chapter list, over data/weread.json.
 * Covers are placeholder images at https://weread.qq.com/cover/ID.png.
 */
final class WeRead {
    static final String GATEWAY = "i.weread.qq.com", WEB = "weread.qq.com";
    private final Map<String, Object> shelves;

    WeRead(Path dataDir) throws Exception {
        shelves = map(map(Server.load(dataDir.resolve("weread.json"))).get("shelves"));
    }

    void routes(Server s) {
        s.on(GATEWAY, "POST", "/api/agent/gateway", this::gateway);
        s.on(WEB, "GET", "/web/reader/([A-Za-z0-9]+)", this::reader);
        s.on(WEB, "GET", "/cover/([A-Za-z0-9_]+)\\.png",
                r -> new Reply(200, "image/png", Server.png(240, 340, str(anyBook(r.group(1)), "colour"))));
    }

    /** A book of any shelf: reader pages and covers are public. */
    private Map<String, Object> anyBook(String id) {
        for (Object shelf : shelves.values()) {
            for (Object book : list(map(shelf).get("books"))) if (id.equals(str(map(book), "bookId"))) return map(book);
        }
        throw new Fail(new Reply(404, "text/html; charset=utf-8", new byte[0]));
    }

    private Object gateway(Request r) {
        Map<String, Object> shelf = map(shelves.get(r.header("Authorization").replaceFirst("^Bearer ", "")));
        if (shelf == null) throw new Fail(Reply.json(401, of("errcode", -2010, "errmsg", "invalid api key")));
        Map<String, Object> body = r.json();
        String api = str(body, "api_name"), id = str(body, body.containsKey("bookId") ? "bookId" : "bookid");
        List<Object> books = list(shelf.get("books"));
        if (api.equals("/shelf/sync")) {
            List<Object> items = new ArrayList<>();
            for (Object value : books) {
                Map<String, Object> book = map(value);
                items.add(of("bookId", book.get("bookId"), "title", book.get("title"),
                        "author", book.get("author"), "cover", cover(book), "wordCount", book.get("wordCount"),
                        "readUpdateTime", num(book, "readUpdateTime"), "finishReading", num(book, "finishReading")));
            }
            return of("errcode", 0, "books", items);
        }
        Map<String, Object> book = null;
        for (Object value : books) if (id.equals(str(map(value), "bookId"))) book = map(value);
        if (book == null) return of("errcode", -2003, "errmsg", "book not on shelf");
        switch (api) {
            case "/book/getprogress":
                return of("errcode", 0, "bookId", id, "book", book.get("progress"));
            case "/book/info":
                return of("errcode", 0, "bookId", id, "title", book.get("title"), "author", book.get("author"),
                        "cover", cover(book), "intro", str(book, "intro"), "publishTime", str(book, "publishTime"),
                        "wordCount", book.get("wordCount"), "readerLink", "https://" + WEB + "/web/reader/" + id);
            case "/book/bookmarklist":
                List<Object> chapters = new ArrayList<>();
                for (Object chapter : list(book.get("chapters"))) {
                    chapters.add(of("chapterUid", map(chapter).get("chapterUid"), "title", map(chapter).get("title")));
                }
                return of("errcode", 0, "chapters", chapters, "updated", list(book.get("bookmarks")));
            case "/review/list/mine":
                // The synckey of the next page is the index of its first note.
                List<Object> notes = list(book.get("reviews")), page = new ArrayList<>();
                long from = num(body, "synckey"), count = Math.max(1, num(body, "count"));
                for (long i = from; i < Math.min(notes.size(), from + count); i++) page.add(of("review", notes.get((int) i)));
                boolean more = from + count < notes.size();
                return of("errcode", 0, "reviews", page, "hasMore", more ? 1 : 0, "synckey", more ? from + count : 0);
            default:
                return of("errcode", -1, "errmsg", "unknown api_name " + api);
        }
    }

    private static String cover(Map<String, Object> book) {
        return "https://" + WEB + "/cover/" + str(book, "bookId") + ".png";
    }

    /** The public reader page: the catalogue headings and the chapter list in the page state. */
    private Object reader(Request r) {
        Map<String, Object> book = anyBook(r.group(1));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(Server.escape(str(book, "title"))).append("</title></head><body><div class=\"readerCatalog\">");
        for (Object chapter : list(book.get("chapters"))) {
            html.append("<div class=\"readerCatalog_list_item_title_text\">")
                    .append(Server.escape(str(map(chapter), "title"))).append("</div>");
        }
        html.append("</div><script>window.__INITIAL_STATE__=").append(Json.write(of("reader",
                of("bookId", book.get("bookId"), "chapterInfos", list(book.get("chapters"))))))
                .append(";</script></body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
