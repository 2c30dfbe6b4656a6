package com.elteren.yueji;

import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;

final class WebDavIdentity {
    private WebDavIdentity() {}

    static String folder(String input) throws Exception {
        String value = input.trim();
        URI uri = new URI(value);
        URL url = uri.toURL();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || url.getHost().isEmpty()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || url.getPort() < -1 || url.getPort() == 0
                || url.getPort() > 65_535) {
            throw new Exception("请输入不含账号和查询参数的 HTTPS WebDAV 文件夹地址");
        }
        String host = url.getHost().toLowerCase(Locale.ROOT);
        if (!host.startsWith("[")) host = IDN.toASCII(host);
        String authority = host + (url.getPort() == -1 || url.getPort() == 443
                ? "" : ":" + url.getPort());
        URI ascii = new URI(uri.toASCIIString());
        StringBuilder path = new StringBuilder();
        String raw = ascii.getRawPath();
        // Decode unreserved percent-escapes and upper-case the remaining ones
        for (int index = 0; index < raw.length(); index++) {
            char current = raw.charAt(index);
            if (current == '%') {
                int code = Integer.parseInt(raw.substring(index + 1, index + 3), 16);
                if ((code >= 'A' && code <= 'Z') || (code >= 'a' && code <= 'z')
                        || (code >= '0' && code <= '9') || "-._~".indexOf(code) >= 0) {
                    path.append((char) code);
                } else {
                    path.append(String.format(Locale.ROOT, "%%%02X", code));
                }
                index += 2;
            } else {
                path.append(current);
            }
        }
        URI reparsed = new URI("https://" + authority + path);
        String normalizedPath = reparsed.normalize().getRawPath()
                .replaceAll("/+$", "") + "/";
        if (host.equals("dav.jianguoyun.com")
                && (url.getPort() == -1 || url.getPort() == 443)
                && normalizedPath.equals("/dav/")) {
            normalizedPath = "/dav/yueji/";
        }
        return "https://" + authority + normalizedPath;
    }

    static String username(String input) throws Exception {
        String value = Normalizer
                .normalize(input.trim(), Normalizer.Form.NFC);
        if (value.isEmpty() || value.length() > 255 || value.indexOf(':') >= 0) {
            throw new Exception("请输入有效的 WebDAV 用户名");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new Exception("用户名包含无效字符");
            }
        }
        return value;
    }

    static String bindingId(String folder, String username) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((
                "yueji:webdav-binding:v1\u0000"
                        + folder(folder) + "\u0000" + username(username))
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
