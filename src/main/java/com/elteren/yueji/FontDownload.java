package com.elteren.yueji;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

/**
 * Downloads a font file. The body goes to a ".part" file beside the target, and only a file of
 * the expected size and SHA-256 is moved onto the target, so a partial download never passes for
 * the font.
 */
final class FontDownload {
    private FontDownload() {}

    /** The file's address on the font server; compressed asks for its gzip copy (".gz"). */
    static String serverAddress(String base, String fileName, boolean compressed) {
        return base.replaceAll("/+$", "") + "/fonts/" + Uri.encode(fileName)
                + (compressed ? ".gz" : "");
    }

    /**
     * Tries the endpoints in order until one gives the right file. percent receives 0 to 100 as
     * the file arrives; once canceled reports true the transfer stops with an
     * InterruptedIOException and no other endpoint is tried.
     */
    static void fetch(File target, String[] endpoints, int expectedSize, String sha256,
                      boolean compressed, BooleanSupplier canceled, IntConsumer percent)
            throws Exception {
        File directory = target.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法创建字体目录");
        File part = new File(target.getPath() + ".part");
        Exception failure = new IOException("没有可用的字体下载地址");
        for (String endpoint : endpoints) {
            try {
                download(endpoint, part, expectedSize, sha256, compressed, canceled, percent);
                if (!part.renameTo(target)) throw new IOException("无法保存字体");
                return;
            } catch (SocketTimeoutException e) {
                failure = e;
            } catch (InterruptedIOException e) {
                throw e;
            } catch (Exception e) {
                failure = e;
            } finally {
                part.delete();
            }
        }
        throw failure;
    }

    private static void download(String endpoint, File part, int expectedSize, String sha256,
                                 boolean compressed, BooleanSupplier canceled,
                                 IntConsumer percent) throws Exception {
        if (canceled.getAsBoolean()) throw new InterruptedIOException("字体下载已取消");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("字体下载失败：HTTP " + status);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0;
            int reported = 0;
            percent.accept(0);
            try (InputStream body = compressed ? new GZIPInputStream(connection.getInputStream())
                    : connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = body.read(buffer)) != -1; ) {
                    if (canceled.getAsBoolean()) throw new InterruptedIOException("字体下载已取消");
                    written += count;
                    if (written > expectedSize) throw new IOException("字体大小不符");
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                    int now = (int) (written * 100 / expectedSize);
                    if (now != reported) percent.accept(reported = now);
                }
            }
            if (written != expectedSize || !String.format(Locale.ROOT, "%064x",
                    new BigInteger(1, digest.digest())).equalsIgnoreCase(sha256))
                throw new IOException("字体校验失败");
        } finally {
            connection.disconnect();
        }
    }
}
