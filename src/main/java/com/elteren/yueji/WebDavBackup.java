/*
 * Backs up and restores app data to a user-supplied HTTPS WebDAV folder using HttpURLConnection,
 * with optional Basic authentication. verify checks the folder with a depth-0 PROPFIND, and for
 * one fixed folder address it can first create the folder with MKCOL. upload and download then PUT
 * or GET one of two fixed file names under that folder, each with its own size cap. Every request
 * is built by connect, which turns off redirects and sets timeouts, and every body transfer goes
 * through copy, which enforces the byte cap while streaming. previewTxt inspects a downloaded zip
 * backup locally, without any network access.
 */
package com.elteren.yueji;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class WebDavBackup {
    static final String FILE_NAME = "yueji-backup.json";
    static final String TXT_FILE_NAME = "yueji-txt.zip";
    /**
     * Size caps are 150,000,000 bytes for the JSON backup and 2,000,000,000 for the TXT zip, and
     * upload and download pick one by file name.
     */
    private static final long MAX_BYTES = 150_000_000L;
    private static final long MAX_TXT_BYTES = 2_000_000_000L;

    private WebDavBackup() {}

    /**
     * Succeeds only when the folder answers 200 or 207 and describes itself as a collection;
     * otherwise it throws with a message from httpError.
     */
    static void verify(String folder, String user, String password, boolean createIfMissing) throws Exception {
        int status = collectionStatus(folder, user, password);
        // Only a 404 for the single built-in default address is auto-created, and any other
        // missing folder fails below. An MKCOL reply of 201 (created) or 405 (already exists) is
        // accepted, and the status is queried again so the final check sees the folder's real
        // state.
        if (status == 404 && createIfMissing && folder.equals("https://dav.jianguoyun.com/dav/yueji/")) {
            HttpURLConnection connection = connect(folder, "MKCOL", user, password);
            try {
                int result = connection.getResponseCode();
                if (result != 201 && result != 405) throw new Exception(httpError(result));
            } finally {
                connection.disconnect();
            }
            status = collectionStatus(folder, user, password);
        }
        if (status != 200 && status != 207) throw new Exception(httpError(status));
    }

    /**
     * Sends a depth-0 PROPFIND that asks only for resourcetype and returns the HTTP status.
     * Statuses other than 200 and 207 are returned unchanged for the caller to map, while a 200 or
     * 207 that does not describe a collection throws.
     */
    private static int collectionStatus(String folder, String user, String password) throws Exception {
        HttpURLConnection connection = connect(folder, "PROPFIND", user, password);
        try {
            connection.setRequestProperty("Depth", "0");
            connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/></d:prop></d:propfind>".getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status != 200 && status != 207) return status;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                // The whole response body is read into memory before parsing, capped at 64,000
                // bytes.
                copy(input, response, 64_000L);
                XmlPullParser xml = Xml.newPullParser();
                xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xml.setInput(new ByteArrayInputStream(response.toByteArray()), "UTF-8");
                boolean collection = false;
                boolean success = false;
                boolean inPropstat = false;
                for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                    // getNamespace returns null for text and other non-tag events, so only
                    // elements in the DAV: namespace are examined.
                    if (!"DAV:".equals(xml.getNamespace())) continue;
                    String name = xml.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Each propstat resets the flags, so a collection reported under one
                        // propstat cannot pair with a 200 status from a different propstat.
                        if (name.equals("propstat")) {
                            inPropstat = true;
                            collection = false;
                            success = false;
                        } else if (inPropstat && name.equals("collection")) {
                            collection = true;
                        } else if (inPropstat && name.equals("status")) {
                            // A status text such as "HTTP/1.1 200 OK" sets success; nextText
                            // leaves the parser on the status end tag, which the loop then skips
                            // past.
                            success = xml.nextText().contains(" 200 ");
                        }
                    } else if (event == XmlPullParser.END_TAG && name.equals("propstat")) {
                        if (collection && success) return status;
                        inPropstat = false;
                    }
                }
            }
            // Reached when no propstat carried both a collection marker and a 200 status, for
            // example when the address names a plain file.
            throw new Exception("WebDAV 地址不是可用的文件夹，请检查地址和权限");
        } finally {
            connection.disconnect();
        }
    }

    static String fileUrl(String folder) throws Exception { return fileUrl(folder, FILE_NAME); }
    static String fileUrl(String folder, String fileName) throws Exception {
        if (!fileName.equals(FILE_NAME) && !fileName.equals(TXT_FILE_NAME)) {
            throw new Exception("备份文件名无效");
        }
        URL url = new URL(folder.trim());
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
                || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
            throw new Exception("请输入 HTTPS WebDAV 文件夹地址");
        }
        String value = url.toExternalForm();
        return (value.endsWith("/") ? value : value + "/") + fileName;
    }

    static void upload(String folder, String user, String password, File backup) throws Exception {
        upload(folder, user, password, backup, FILE_NAME);
    }

    static void upload(String folder, String user, String password, File backup, String fileName) throws Exception {
        // The limit is checked against the file length before connecting and again by copy while
        // streaming.
        long limit = fileName.equals(TXT_FILE_NAME) ? MAX_TXT_BYTES : MAX_BYTES;
        if (backup.length() > limit) throw new Exception("备份文件过大");
        HttpURLConnection connection = connect(fileUrl(folder, fileName), "PUT", user, password);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", fileName.equals(TXT_FILE_NAME)
                    ? "application/zip" : "application/json; charset=utf-8");
            // Fixed-length streaming sends the body without buffering it all in memory, and the
            // declared length must match the bytes copied.
            connection.setFixedLengthStreamingMode(backup.length());
            try (InputStream input = new FileInputStream(backup);
                 OutputStream output = connection.getOutputStream()) {
                copy(input, output, limit);
            }
            int status = connection.getResponseCode();
            // Any non-2xx status fails, including redirects, because connect does not follow them.
            if (status < 200 || status >= 300) throw new Exception(httpError(status));
        } finally {
            connection.disconnect();
        }
    }

    static File download(String folder, String user, String password, File directory) throws Exception {
        return download(folder, user, password, directory, FILE_NAME);
    }

    static File download(String folder, String user, String password, File directory, String fileName) throws Exception {
        long limit = fileName.equals(TXT_FILE_NAME) ? MAX_TXT_BYTES : MAX_BYTES;
        HttpURLConnection connection = connect(fileUrl(folder, fileName), "GET", user, password);
        // The temp file is created in the caller's directory before the response is read. The
        // catch below deletes it on any failure, so only a fully copied file is returned, and from
        // then on it belongs to the caller.
        File backup = File.createTempFile("webdav-restore-",
                fileName.equals(TXT_FILE_NAME) ? ".zip" : ".json", directory);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new Exception(httpError(status));
            // A declared Content-Length over the limit fails early. An unknown length (-1) passes
            // this check, and copy then enforces the cap while reading.
            if (connection.getContentLengthLong() > limit)
                throw new Exception("备份文件过大");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(backup)) {
                copy(input, output, limit);
            }
            return backup;
        } catch (Exception ex) {
            backup.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the size of the manifest's books array. The zip's first entry must be manifest.json,
     * read up to 2,000,000 bytes, with format yueji-txt-backup and version 1 or 2; later entries
     * are never read.
     */
    static int previewTxt(File backup) throws Exception {
        try (ZipInputStream input = new ZipInputStream(
                new FileInputStream(backup))) {
            ZipEntry entry = input.getNextEntry();
            if (entry == null || !entry.getName().equals("manifest.json")) {
                throw new Exception("不是兼容的 TXT 备份");
            }
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream manifest = new ByteArrayOutputStream();
            long total = 0;
            for (int read; (read = input.read(chunk)) != -1;) {
                total += read;
                if (total > 2_000_000) throw new Exception("TXT 备份清单过大");
                manifest.write(chunk, 0, read);
            }
            JSONObject json = new JSONObject(manifest.toString("UTF-8"));
            if (!json.optString("format").equals("yueji-txt-backup")
                    || (json.optInt("version") != 1 && json.optInt("version") != 2)
                    || json.optJSONArray("books") == null) {
                throw new Exception("不是兼容的 TXT 备份");
            }
            return json.getJSONArray("books").length();
        }
    }

    /**
     * Builds an unconnected request, so the caller adds headers and body and must call disconnect.
     * Redirects are off, the connect timeout is 12 s and the read timeout is 30 s.
     */
    private static HttpURLConnection connect(String endpoint, String method,
                                             String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException webDavMethod) {
            // HttpURLConnection knows only the HTTP/1.1 methods, so PROPFIND and MKCOL go into its
            // method field directly, and into that of the connection an HTTPS one wraps.
            Field field = HttpURLConnection.class.getDeclaredField("method");
            field.setAccessible(true);
            field.set(connection, method);
            // Walks the connection's class hierarchy and sets the method on every non-null,
            // non-static field whose type is an HttpURLConnection, which reaches wrapped
            // delegates.
            for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass())
                for (Field inner : type.getDeclaredFields())
                    if (HttpURLConnection.class.isAssignableFrom(inner.getType()) && !Modifier.isStatic(inner.getModifiers())) {
                        inner.setAccessible(true);
                        if (inner.get(connection) != null) field.set(inner.get(connection), method);
                    }
        }
        // Basic authentication is added only for a non-empty user, and NO_WRAP keeps the encoded
        // value on a single header line.
        if (!user.isEmpty()) {
            String token = user + ":" + password;
            String credential = Base64.encodeToString(
                    token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + credential);
        }
        return connection;
    }

    /**
     * Streams input to output in 8 KiB chunks and throws as soon as the running total exceeds
     * limit, before the offending chunk is written. With limit 64,000 and full reads, the eighth
     * chunk (65,536 bytes in total) trips it.
     */
    private static void copy(InputStream input, OutputStream output, long limit) throws Exception {
        byte[] chunk = new byte[8192];
        long total = 0;
        for (int read; (read = input.read(chunk)) != -1;) {
            total += read;
            if (total > limit) throw new Exception("备份文件过大");
            output.write(chunk, 0, read);
        }
        output.flush();
    }

    /**
     * Maps 401 and 403 to a credentials message, 404 and 409 to missing-folder messages, and any
     * other status to a generic message that carries the number.
     */
    private static String httpError(int status) {
        if (status == 401 || status == 403) {
            return "WebDAV 账号或密码无效（HTTP " + status + "）";
        }
        if (status == 404) return "WebDAV 文件夹或备份不存在（HTTP 404）";
        if (status == 409) return "WebDAV 文件夹不存在（HTTP 409）";
        return "WebDAV 请求失败（HTTP " + status + "）";
    }

    static final class Credentials {
        final String owner;
        final String folder;
        final String user;
        final String password;
        final String bindingId;

        Credentials(String owner, String folder, String user, String password) throws Exception {
            this.owner = owner;
            this.folder = WebDavIdentity.folder(folder);
            this.user = WebDavIdentity.username(user);
            this.password = password;
            this.bindingId = WebDavIdentity.bindingId(this.folder, this.user);
        }
    }
}
