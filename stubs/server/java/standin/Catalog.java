package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.num;
import static standin.Json.of;
import static standin.Json.str;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Server.Fail;
import standin.Server.Reply;
import standin.Server.Request;

/**
 * Stand-in for the Bangumi API at https://api.bgm.tv as Metadata's Bangumi source and
 * BangumiSource call it, part of the stand-in server: keyword search of subjects and subject
 * details with persons and characters, over the made-up catalog in data/catalog.json. Covers are
 * placeholder images drawn in each subject's colour, at https://api.bgm.tv/cover/ID.png.
 */
final class Catalog {
    static final String HOST = "api.bgm.tv";
    private final List<Object> subjects;

    Catalog(Path dataDir) throws Exception {
        subjects = list(map(Server.load(dataDir.resolve("catalog.json"))).get("subjects"));
    }

    void routes(Server s) {
        s.on(HOST, "POST", "/v0/search/subjects", this::search);
        s.on(HOST, "GET", "/v0/subjects/([0-9]+)", r -> subject(find(r)));
        s.on(HOST, "GET", "/v0/subjects/([0-9]+)/(persons|characters)", r -> list(find(r).get(r.group(2))));
        s.on(HOST, "GET", "/cover/([0-9]+)\\.png",
                r -> new Reply(200, "image/png", Server.png(300, 420, str(find(r), "colour"))));
    }

    private Map<String, Object> find(Request r) {
        for (Object subject : subjects) {
            if (String.valueOf(num(map(subject), "id")).equals(r.group(1))) return map(subject);
        }
        throw new Fail(Reply.json(404, of("title", "Not Found", "description", "subject not found")));
    }

    /** A subject as the API shows it: its own fields and cover links, without persons and characters. */
    private static Map<String, Object> subject(Map<String, Object> stored) {
        Map<String, Object> subject = new LinkedHashMap<>(stored);
        subject.remove("persons");
        subject.remove("characters");
        subject.remove("colour");
        String cover = "https://" + HOST + "/cover/" + num(stored, "id") + ".png";
        subject.put("images", of("large", cover, "common", cover, "medium", cover, "small", cover, "grid", cover));
        return subject;
    }

    /**
     * Every word of the keyword must occur in the name, Chinese name or tags; the filter's types
     * and tags must all hold. Exact names rank first, then names that contain the keyword.
     */
    private Object search(Request r) {
        Map<String, Object> body = r.json(), filter = map(body.get("filter"));
        String keyword = str(body, "keyword").trim().toLowerCase();
        List<Object> types = list(filter == null ? null : filter.get("type"));
        List<Object> tags = list(filter == null ? null : filter.get("tag"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object value : subjects) {
            Map<String, Object> subject = map(value);
            List<Object> names = new ArrayList<>();
            for (Object tag : list(subject.get("tags"))) names.add(str(map(tag), "name"));
            String text = (str(subject, "name") + " " + str(subject, "name_cn") + " " + names).toLowerCase();
            boolean match = (types.isEmpty() || types.contains(subject.get("type"))) && names.containsAll(tags);
            for (String word : keyword.split("\\s+")) match &= text.contains(word);
            if (match) hits.add(subject);
        }
        hits.sort(Comparator.comparingInt(subject -> rank(subject, keyword)));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "30"));
        int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) page.add(subject(hits.get(i)));
        return of("total", hits.size(), "limit", limit, "offset", offset, "data", page);
    }

    private static int rank(Map<String, Object> subject, String keyword) {
        String name = str(subject, "name").toLowerCase(), chinese = str(subject, "name_cn").toLowerCase();
        return name.equals(keyword) || chinese.equals(keyword) ? 0
                : name.contains(keyword) || chinese.contains(keyword) ? 1 : 2;
    }
}
