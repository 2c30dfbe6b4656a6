/*
 * Loads a WeRead bookshelf through one JSON gateway endpoint, keeps it as a Session snapshot with
 * each book's reading progress, and then turns the chosen books into ExternalImport.Result batches
 * holding details, highlights and thoughts. Callers run open first, may use shelfLabels, readState
 * and select to pick books, and then call fetchBatch repeatedly, passing each Batch.nextIndex back
 * as firstIndex. Every network request goes through call, then waitForRequest, then request, and
 * all of them share the static nextRequestAt clock. A problem with a single book is logged in
 * Session.failures and that book is skipped. Cancellation, FatalException and RateLimitException
 * abort the whole run instead.
 */
package com.elteren.yueji;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信读书网关接口的 Java 实现。
 *
 * <p>所有请求串行发送，两次请求之间至少间隔 1200 毫秒；连接超时 15 秒、读取超时 30 秒，成功响应正文最大 8MB。
 * 遇到频率超限（HTTP 429 或错误 -2014）时等待后重试。API Key 只放在 Authorization 头中。</p>
 */
final class WeReadApi {
    /**
     * update receives user-facing status text. cancelled is polled before each book, before each
     * request, and every 250 ms while waiting; a true result surfaces as InterruptedException.
     */
    interface Progress {
        void update(String message);
        boolean cancelled();
    }

    private static final String ENDPOINT = "https://i.weread.qq.com/api/agent/gateway";
    private static final String SKILL_VERSION = "1.0.5";
    private static final long REQUEST_INTERVAL_MS = 1_200L;
    /**
     * Earliest wall-clock millisecond at which the next request may start. It is static, so all
     * sessions and threads share it, and it is read and written only under the class lock in
     * waitForRequest.
     */
    private static long nextRequestAt;

    /** 书架快照，以及读取过程中跳过的书籍。 */
    static final class Session {
        final List<BookInfo> books;
        /**
         * Only fetchBatch appends here. open records progress failures in BookInfo.progressFailed
         * instead.
         */
        final List<Failure> failures = new ArrayList<>();
        long batchId;
        Session(List<BookInfo> books) { this.books = books; }
        int size() { return books.size(); }
    }

    /** 按导入顺序记录读取失败的书籍及原因。 */
    static final class Failure {
        final String title; final String id; final String reason;
        Failure(String title, String id, String reason) { this.title = title; this.id = id; this.reason = reason; }
    }

    static final class Batch {
        final ExternalImport.Result result;
        /**
         * Index to pass as firstIndex for the next batch. It equals the session size once every
         * book has been attempted.
         */
        final int nextIndex;
        Batch(ExternalImport.Result result, int nextIndex) {
            this.result = result; this.nextIndex = nextIndex;
        }
    }

    /** 鉴权失败或接口要求升级这类中止整次同步、不按单本书跳过的错误。 */
    private static class FatalException extends Exception {
        FatalException(String message) { super(message); }
    }

    /** 请求频率超限（HTTP 429 或错误 -2014），不是某一本书的问题。 */
    static final class RateLimitException extends FatalException {
        RateLimitException(String message) { super(message); }
    }

    private static final class BookInfo {
        String id;
        String title;
        String author;
        String cover;
        String wordCount;
        JSONObject reading;
        long readUpdateTime;
        boolean progressFailed;
        boolean finished;

        BookInfo(String id, JSONObject server) {
            this.id = id;
            title = server.optString("title").trim();
            author = server.optString("author").trim();
            // When the shelf has no author, a trailing " by " part of the title is split off at
            // its last occurrence. For example, "Dune by Frank Herbert" becomes title "Dune" and
            // author "Frank Herbert". A title that starts with " by " (separator 0) is left whole.
            if (author.isEmpty()) {
                int separator = title.lastIndexOf(" by ");
                if (separator > 0) {
                    author = title.substring(separator + 4).trim();
                    title = title.substring(0, separator).trim();
                }
            }
            cover = server.optString("cover");
            wordCount = wordCount(server);
            readUpdateTime = server.optLong("readUpdateTime");
            // Only the exact value 1 marks the book finished; a missing field reads as 0.
            finished = server.optInt("finishReading") == 1;
        }
    }

    /** 读取书架，并逐本读取阅读进度。 */
    static Session open(String apiKey, Progress progress) throws Exception {
        // This check runs before any request, so a malformed key never reaches the network.
        if (!apiKey.startsWith("wrk-") || apiKey.length() < 10) {
            throw new IllegalArgumentException("请输入有效的微信读书 API Key");
        }
        progress.update("正在读取书架…");
        JSONObject shelf = call(apiKey, "/shelf/sync", new JSONObject(), progress);
        // LinkedHashMap keeps shelf order. A repeated bookId replaces the earlier BookInfo but
        // keeps the first position.
        LinkedHashMap<String, BookInfo> unique = new LinkedHashMap<>();
        JSONArray books = shelf.optJSONArray("books");
        if (books != null) {
            for (int index = 0; index < books.length(); index++) {
                JSONObject server = books.getJSONObject(index);
                String id = server.optString("bookId");
                if (!id.isEmpty()) unique.put(id, new BookInfo(id, server));
            }
        }
        List<BookInfo> titled = new ArrayList<>();
        // Books whose title is empty after the " by " split are dropped here, so every Session
        // index refers to a titled book only.
        for (BookInfo book : unique.values()) if (!book.title.isEmpty()) titled.add(book);
        for (int index = 0; index < titled.size(); index++) {
            BookInfo book = titled.get(index);
            progress.update("正在读取进度 " + (index + 1) + " / " + titled.size() + "：《" + book.title + "》");
            // A failed or empty progress read only flags the book, so open still succeeds.
            // Cancellation and fatal or rate-limit errors rethrow and end open with no Session.
            try {
                book.reading = call(apiKey, "/book/getprogress", new JSONObject().put("bookId", book.id), progress).optJSONObject("book");
                book.progressFailed = book.reading == null;
            } catch (InterruptedException | FatalException hard) {
                throw hard;
            } catch (Exception ignored) {
                book.progressFailed = true;
            }
        }
        return new Session(titled);
    }

    /** 生成书架选择页的标签。 */
    static String[] shelfLabels(Session session) {
        String[] labels = new String[session.size()];
        for (int index = 0; index < labels.length; index++) {
            BookInfo book = session.books.get(index);
            int progress = book.reading == null ? 0 : book.reading.optInt("progress");
            // Checks run in order: finished or 100% shows the finished marker, a positive value
            // shows the percentage, and the unavailable note appears only when neither applies and
            // the progress read failed. For example, progress 37 gives " · 37%".
            labels[index] = "《" + book.title + "》" + (book.author.isEmpty() ? "" : " · " + book.author) +
                    (book.finished || progress == 100 ? " · 已读完" :
                     progress > 0 ? " · " + progress + "%" :
                     book.progressFailed ? " · 进度暂不可用" : "");
        }
        return labels;
    }

    /** 根据已读取的进度判断书籍是否读过，不发网络请求。 */
    static boolean read(Session session, int index) {
        return readState(session, index) == 1;
    }

    /** -1 = 进度不可用；0 = 未读；1 = 已读或已读完。 */
    static int readState(Session session, int index) {
        BookInfo book = session.books.get(index);
        int progress = book.reading == null ? 0 : book.reading.optInt("progress");
        // A positive readUpdateTime counts as read even when progress is 0. So -1 is returned only
        // when no read signal exists and the progress read failed.
        if (book.finished || book.readUpdateTime > 0 || progress > 0) return 1;
        return book.progressFailed ? -1 : 0;
    }

    /** 按勾选结果构造新的书架快照。 */
    static Session select(Session session, boolean[] selected) {
        List<BookInfo> chosen = new ArrayList<>();
        // selected needs at least session.size() entries. The new Session shares the same BookInfo
        // objects but starts with empty failures.
        for (int index = 0; index < session.size(); index++) if (selected[index]) chosen.add(session.books.get(index));
        return new Session(chosen);
    }

    /** 返回快照中的书籍编号。 */
    static List<String> ids(Session session) {
        List<String> ids = new ArrayList<>();
        for (BookInfo book : session.books) ids.add(book.id);
        return ids;
    }

    /** 从 firstIndex 开始最多读取 bookLimit 本书；划线与想法的累计条数达到上限时提前结束本批。 */
    static Batch fetchBatch(String apiKey, Session session, int firstIndex, int bookLimit, int entryLimit, Progress progress) throws Exception {
        ExternalImport.Result partial = new ExternalImport.Result();
        partial.source = "微信读书";
        // Caps the batch at the end of the snapshot. For example, size 25, firstIndex 20 and
        // bookLimit 10 give 25.
        int importedLimit = Math.min(session.size(), firstIndex + bookLimit);
        int entries = 0;
        int index = firstIndex;
        while (index < importedLimit) {
            if (progress.cancelled()) throw new InterruptedException("已取消同步");
            BookInfo summary = session.books.get(index);
            String id = summary.id;
            // index advances before the try, so a skipped book is not retried and nextIndex always
            // points past the last book attempted.
            index++;
            progress.update("正在读取第 " + index + " / " + session.size() + " 本：《" + summary.title + "》");
            try {
                JSONObject reading = summary.reading;
                JSONObject detail = call(apiKey, "/book/info", new JSONObject().put("bookId", id), progress);
                int percent = reading == null ? 0 : reading.optInt("progress");
                // Out-of-range progress is treated as unread rather than trusted.
                if (percent < 0 || percent > 100) percent = 0;
                String status = percent == 100 ? "已完成" : summary.finished ? "已完成" : percent > 0 ? "进行中" : "";
                // Completed books take finishTime and others take updateTime, both in seconds.
                // Zero falls back to the shelf's readUpdateTime.
                long updateTime = reading == null ? 0 : reading.optLong(status.equals("已完成") ? "finishTime" : "updateTime");
                if (updateTime == 0) updateTime = summary.readUpdateTime;

                ExternalImport.Book book = new ExternalImport.Book();
                book.sourceId = id;
                book.title = summary.title;
                book.author = summary.author;
                book.platform = "微信读书";
                book.bookKind = id.startsWith("CB_") ? "网络小说" : "出版读物";
                book.coverUrl = !summary.cover.isEmpty() ? summary.cover : detail.optString("cover");
                book.status = status;
                book.description = detail.optString("intro").trim();
                book.wordCount = wordCount(detail);
                if (book.wordCount.isEmpty()) book.wordCount = summary.wordCount;
                String published = detail.optString("publishTime").trim();
                // matches needs the whole string to start with a yyyy-MM-dd shape. For example,
                // "2019-05-01 08:00" keeps "2019-05-01", and anything else leaves releaseDate
                // unset.
                if (published.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    book.releaseDate = published.substring(0, 10);
                }
                String url = detail.optString("readerLink").trim();
                book.sourceUrl = url.isEmpty() ? detail.optString("deepLink").trim() : url;
                if (reading != null) book.chapterUid = reading.optString("chapterUid");
                if (percent > 0) {
                    book.progress = percent; book.total = 100; book.progressUnit = "%";
                }
                if (book.progress > 0 && book.status.isEmpty()) book.status = "进行中";
                // No status means no status day. day also yields an empty string when no timestamp
                // was found.
                book.statusDay = book.status.isEmpty() ? "" : day(updateTime);
                long readSeconds = reading == null ? 0 : reading.optLong("recordReadingTime");
                // recordReadingTime is in seconds and is stored as milliseconds.
                if (readSeconds > 0) book.weReadDurationMs = readSeconds * 1_000L;

                // 章节编号到章节名的映射，供划线和想法使用。
                JSONObject marks = call(apiKey, "/book/bookmarklist", new JSONObject().put("bookId", id), progress);
                // Highlights whose chapterUid is not in this map get an empty chapter.
                Map<String, String> chapterNames = new LinkedHashMap<>();
                JSONArray chapters = marks.optJSONArray("chapters");
                if (chapters != null) for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.getJSONObject(i);
                    chapterNames.put(chapter.optString("chapterUid"), chapter.optString("title"));
                }
                JSONArray bookmarks = marks.optJSONArray("updated");
                if (bookmarks != null) for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject item = bookmarks.getJSONObject(i);
                    String body = item.optString("markText").trim();
                    // Highlights with blank text are dropped.
                    if (!body.isEmpty()) {
                        ExternalImport.Quote quote = new ExternalImport.Quote();
                        quote.body = body;
                        quote.chapter = chapterNames.getOrDefault(item.optString("chapterUid"), "");
                        quote.day = day(item.optLong("createTime"));
                        book.quotes.add(quote);
                    }
                }

                // Thoughts are paged 100 at a time. The first request omits synckey, and each
                // later one sends the cursor from the previous response. A zero or already-seen
                // cursor throws. That exception is caught below, so the book is logged as a
                // failure instead of looping forever.
                Set<Long> syncKeys = new HashSet<>();
                long nextSyncKey = 0;
                while (true) {
                    // This endpoint uses the lowercase key bookid; request looks up both spellings
                    // when it builds error text.
                    JSONObject request = new JSONObject().put("bookid", id).put("count", 100);
                    if (nextSyncKey != 0) request.put("synckey", nextSyncKey);
                    JSONObject response = call(apiKey, "/review/list/mine", request, progress);
                    JSONArray reviews = response.optJSONArray("reviews");
                    if (reviews != null) for (int i = 0; i < reviews.length(); i++) {
                        JSONObject wrapper = reviews.getJSONObject(i).optJSONObject("review");
                        if (wrapper == null) continue;
                        String quoteBody = wrapper.optString("abstract").trim();
                        String body = wrapper.optString("content").trim();
                        // A thought with no content is skipped even if it quotes a passage.
                        if (body.isEmpty()) continue;
                        String when = day(wrapper.optLong("createTime"));
                        // A thought with a quoted passage becomes a highlight with a comment, and
                        // its chapter falls back from chapterName to chapterTitle to the chapter
                        // map. Without a passage it becomes a review, but only when createTime
                        // yields a date.
                        if (!quoteBody.isEmpty()) {
                            String chapter = wrapper.optString("chapterName");
                            if (chapter.isEmpty()) chapter = wrapper.optString("chapterTitle");
                            if (chapter.isEmpty()) chapter = chapterNames.getOrDefault(wrapper.optString("chapterUid"), "");
                            ExternalImport.Quote quote = new ExternalImport.Quote();
                            quote.body = quoteBody; quote.comment = body; quote.chapter = chapter; quote.day = when;
                            book.quotes.add(quote);
                        } else if (!when.isEmpty()) {
                            ExternalImport.Review review = new ExternalImport.Review();
                            review.thoughts = body; review.day = when;
                            book.reviews.add(review);
                        }
                    }
                    if (response.optInt("hasMore") != 1) break;
                    nextSyncKey = response.optLong("synckey");
                    if (nextSyncKey == 0 || !syncKeys.add(nextSyncKey)) {
                        throw new IllegalStateException("微信读书想法分页重复：《" + summary.title + "》");
                    }
                }
                // A book is added only after its info, bookmark and thought calls all succeed, so
                // a failed book contributes nothing partial.
                partial.books.add(book);
                // The limit is checked after the whole book is added, so a batch can overshoot.
                // For example, with entryLimit 500, 480 entries plus a book with 60 gives 540 and
                // ends the batch.
                entries += book.quotes.size() + book.reviews.size();
                if (entries >= entryLimit) break;
            } catch (InterruptedException | FatalException hard) {
                throw hard;
            } catch (Exception failure) {
                String reason = failure.getMessage();
                // Exceptions without a message are recorded under their simple class name.
                if (reason == null) reason = failure.getClass().getSimpleName();
                session.failures.add(new Failure(summary.title, id, reason));
                progress.update("已跳过《" + summary.title + "》，继续读取下一本…");
                continue;
            }
        }
        // This final check keeps a cancellation that arrives after the last request from being
        // returned as a finished batch.
        if (progress.cancelled()) throw new InterruptedException("已取消同步");
        return new Batch(partial, index);
    }

    /**
     * Converts epoch seconds to a yyyy-MM-dd day in Asia/Shanghai. Zero or negative values give an
     * empty string. A new formatter is built on each call.
     */
    private static String day(long seconds) {
        if (seconds <= 0) return "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(new Date(seconds * 1_000L));
    }

    /** 从多个可能的字段中读取字数；纯数字按万字保留一位小数，其余交给 PageImport 解析。 */
    static String wordCount(JSONObject server) {
        // Looks at the top level, then the nested "book" object, then "bookInfo", trying the
        // fields in the listed order. The first value that yields a non-empty result wins.
        for (JSONObject object : new JSONObject[]{server, server.optJSONObject("book"), server.optJSONObject("bookInfo")}) {
            if (object == null) continue;
            for (String field : new String[]{"wordCount", "totalWords", "word_count", "words"}) {
                String value = object.optString(field, "").trim();
                if (value.isEmpty()) continue;
                if (value.matches("[0-9,]+")) {
                    try {
                        double number = Double.parseDouble(value.replace(",", ""));
                        // Plain numbers of 1000 or more become units of ten thousand with one
                        // decimal. For example, "123,456" gives 123.456, which rounds to 123, and
                        // 123 / 10.0 gives "12.3". "250,000" gives "25". Smaller numbers fall
                        // through to PageImport.
                        if (number >= 1_000) return BigDecimal.valueOf(Math.round(number / 1_000) / 10.0)
                                .stripTrailingZeros().toPlainString();
                    } catch (NumberFormatException ignored) {
                    }
                }
                // An empty result here means this field is unusable, and the search moves on to
                // the next field.
                String displayed = PageImport.wordCountNumber(value);
                if (!displayed.isEmpty()) return displayed;
            }
        }
        return "";
    }

    /** 串行发送请求；频率超限时先后等待 20、40 秒重试，仍失败则放弃。 */
    private static JSONObject call(String apiKey, String api, JSONObject payload, Progress progress) throws Exception {
        // At most three attempts are made, with waits of 20 and then 40 seconds after the first
        // two rate-limit failures. The third failure is rethrown with an explanatory message.
        // Other exceptions propagate at once without a retry, and each retry still waits for its
        // own request slot.
        for (int attempt = 0; ; attempt++) {
            waitForRequest(progress);
            try {
                return request(apiKey, api, payload, progress);
            } catch (RateLimitException limit) {
                if (attempt >= 2) throw new RateLimitException("微信读书请求频率超限，自动重试后仍未恢复。请稍后重新同步；本批尚未导入的书籍不会记为不可读。（" + limit.getMessage() + "）");
                int seconds = attempt == 0 ? 20 : 40;
                progress.update("微信读书请求频率超限，等待 " + seconds + " 秒后重试…");
                waitFor(progress, seconds * 1_000L);
            }
        }
    }

    private static void waitForRequest(Progress progress) throws InterruptedException {
        long wait;
        // Reserves the next slot under the lock and sleeps outside it, so concurrent callers queue
        // at 1200 ms spacing. For example, if nextRequestAt is now+500, this caller waits 500 ms
        // and the next slot becomes now+1700. After a long idle time the wait is 0. The slot stays
        // reserved even if the wait is cancelled.
        synchronized (WeReadApi.class) {
            long now = System.currentTimeMillis();
            wait = Math.max(0, nextRequestAt - now);
            nextRequestAt = now + wait + REQUEST_INTERVAL_MS;
        }
        waitFor(progress, wait);
    }

    /** 等待期间每 250 毫秒检查一次是否已取消。 */
    private static void waitFor(Progress progress, long delayMs) throws InterruptedException {
        // A zero delay still checks cancellation once. Sleeping in 250 ms steps bounds how late a
        // cancel is noticed.
        long deadline = System.currentTimeMillis() + delayMs;
        while (true) {
            if (progress.cancelled()) throw new InterruptedException("已取消同步");
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) return;
            Thread.sleep(Math.min(remaining, 250));
        }
    }

    private static JSONObject request(String apiKey, String api, JSONObject payload, Progress progress) throws Exception {
        if (progress.cancelled()) throw new InterruptedException("已取消同步");
        // Rebuilds the payload from its text form before adding api_name and skill_version, so the
        // caller's object is not modified.
        JSONObject body = new JSONObject(payload.toString()).put("api_name", api).put("skill_version", SKILL_VERSION);
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed, so any 3xx response lands in the non-2xx branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(encoded); }
            int status = connection.getResponseCode();
            // Authentication failures are fatal and end the whole sync. HTTP 429 becomes a
            // RateLimitException, which call retries.
            if (status == 401 || status == 403) throw new FatalException("API Key 无效或已过期（HTTP " + status + "）");
            if (status == 429) throw new RateLimitException("HTTP 429");
            if (status < 200 || status >= 300) {
                String detail = "";
                int code = 0;
                // The error body is optional. Reading or JSON parse failures are ignored and leave
                // detail empty and code 0. errmsg and errlog are cut to 100 characters. For
                // example, errcode 40001 with errmsg "x" gives a detail string of the error code
                // followed by "x".
                try (InputStream stream = connection.getErrorStream()) {
                    if (stream != null) {
                        ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
                        byte[] errorChunk = new byte[1024];
                        int errorRead;
                        // 错误正文只用于诊断，最多读取 4096 字节。
                        while (errorBytes.size() < 4096 && (errorRead = stream.read(errorChunk, 0, Math.min(errorChunk.length, 4096 - errorBytes.size()))) != -1) {
                            errorBytes.write(errorChunk, 0, errorRead);
                        }
                        JSONObject errorBody = new JSONObject(errorBytes.toString("UTF-8"));
                        detail = errorBody.optString("errmsg").trim();
                        if (detail.length() > 100) detail = detail.substring(0, 100);
                        code = errorBody.optInt("errcode");
                        if (code != 0) detail = "错误 " + code + (detail.isEmpty() ? "" : "，" + detail);
                        String log = errorBody.optString("errlog").trim();
                        if (log.length() > 100) log = log.substring(0, 100);
                        if (!log.isEmpty()) detail += (detail.isEmpty() ? "" : "；") + "追踪号 " + log;
                    }
                } catch (Exception ignored) {
                }
                // -2014 in an error body counts as rate limiting whatever the HTTP status.
                if (code == -2014) throw new RateLimitException("接口 " + api + "，HTTP " + status + "；" + detail);
                String bookId = body.optString("bookId", body.optString("bookid"));
                throw new IllegalStateException("接口 " + api + "，HTTP " + status +
                        (bookId.isEmpty() ? "" : "，书籍 ID " + bookId) + "；" +
                        (detail.isEmpty() ? "服务端未提供具体原因" : detail));
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            try (InputStream stream = connection.getInputStream()) {
                while ((read = stream.read(chunk)) != -1) {
                    // Checked before each chunk is written, so the buffer never grows past 8 MiB.
                    if (bytes.size() + read > 8 * 1024 * 1024) throw new IllegalStateException("微信读书返回的数据过大");
                    bytes.write(chunk, 0, read);
                }
            }
            JSONObject result = new JSONObject(bytes.toString("UTF-8"));
            // upgrade_info is checked before errcode, so it is fatal even on a response whose
            // errcode is 0.
            if (result.has("upgrade_info")) throw new FatalException("微信读书接口要求更新，请升级阅记后重试");
            if (result.optInt("errcode") == -2014) throw new RateLimitException("接口 " + api + "；错误 -2014，" + result.optString("errmsg"));
            if (result.optInt("errcode") != 0) throw new IllegalStateException("接口 " + api + " 返回错误 " + result.optInt("errcode") +
                    (result.optString("errmsg").isEmpty() ? "" : "：" + result.optString("errmsg")) +
                    (result.optString("errlog").isEmpty() ? "" : "；追踪号 " + result.optString("errlog")));
            return result;
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}
