/*
 * Extracts a game id from HTTPS links on two accepted hosts and returns an empty string for
 * anything else, including malformed URIs; isDetail only tests whether the id is non-empty.
 */
package com.elteren.yueji;

import java.net.URI;
import java.net.URLDecoder;

final class XiaoheiheUrl {
    private XiaoheiheUrl() {}

    static String gameId(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            final String host = uri.getHost();
            final String path = uri.getPath();
            if (!"www.xiaoheihe.cn".equalsIgnoreCase(host)
                    && !"api.xiaoheihe.cn".equalsIgnoreCase(host)) return "";
            // The path form keeps the last segment: "/app/topic/game/pc/abc123/" splits into
            // pieces whose trailing empty string is dropped, so the id is "abc123".
            if ("www.xiaoheihe.cn".equalsIgnoreCase(host)
                    && path != null
                    && path.matches("/app/topic/game/(?:pc|console|mobile)/[A-Za-z0-9]{6,24}/?")) {
                String[] parts = path.split("/");
                return parts[parts.length - 1];
            }
            // Otherwise the id comes from the appid query parameter, and only on the share-detail
            // path (on either host) or the v2 share path (on the www host). It must be 6 to 24
            // ASCII letters or digits.
            if (!"/game/share_game_detail".equals(path)
                    && !("www.xiaoheihe.cn".equalsIgnoreCase(host)
                    && "/game/common/game_detail_share_v2".equals(path))) return "";
            String id = query(uri, "appid");
            if (id.matches("[A-Za-z0-9]{6,24}")) {
                return id;
            }
        } catch (Exception ex) {
            // Malformed URLs yield no id.
        }
        return "";
    }

    static boolean isDetail(String rawUrl) {
        return !gameId(rawUrl).isEmpty();
    }

    /**
     * Returns the URL-decoded value of the first parameter whose decoded name matches. It returns
     * an empty string when there is no query, no match, or no "=" value.
     */
    private static String query(URI uri, String name) throws Exception {
        String raw = uri.getRawQuery();
        if (raw == null) return "";
        for (String part : raw.split("&")) {
            String[] item = part.split("=", 2);
            if (URLDecoder.decode(item[0], "UTF-8").equals(name)) {
                return item.length == 2 ? URLDecoder.decode(item[1], "UTF-8") : "";
            }
        }
        return "";
    }
}
