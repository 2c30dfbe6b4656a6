package com.elteren.yueji;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads sites in its WebView. A step loads a page and, once it has loaded, evaluates a script
 * there (ReadSearchValueCallback → readSearchAction), again while the page still renders; the
 * answer goes to SourceResultsDoneRunnable, which hands it on. A page that doesn't answer in time,
 * or asks for a verification or a login, shows its failure with 重试 (SourceResultsRetryRunnable)
 * above the page, where the user can pass the check. The catalog dialog reads 番茄小说's search
 * page and the detail pages of hits and links through it; batch() looks works up with BatchSearch.
 */
final class SearchReadHandler {
    /** Reads of one page, a second apart, before its answer counts as empty. */
    private static final int READS = 8;
    private static final int TIMEOUT = 20000;
    /** The detail page scripts; a step that runs one reads a work's data, any other a search page. */
    static final String DETAIL = SearchPageState.wrap(PageImport.script());
    static final String GAME = SearchPageState.wrap(PageImport.xiaoheiheScript());
    /** Sites by the end of their host, as PageImport.parse names them. */
    private static final String[][] SITES = {{"xiaoheihe.cn", "小黑盒"}, {"qidian.com", "起点中文网"},
            {"fanqienovel.com", "番茄小说"}, {"jjwxc.net", "晋江文学城"}, {"gongzicp.com", "长佩文学"},
            {"book.douban.com", "豆瓣读书"}, {"douban.com", "豆瓣电影"}, {"weread.qq.com", "微信读书"},
            {"missevan.com", "猫耳FM"}, {"kilamanbo.com", "漫播"}, {"kilaaudio.com", "漫播"},
            {"hongdoulive.com", "漫播"}, {"ximalaya.com", "喜马拉雅"}, {"kuaikanmanhua.com", "快看漫画"},
            {"manga.bilibili.com", "哔哩哔哩漫画"}, {"z-lib.sk", "Z-Library"}};
    private final MainActivity activity;
    final WebView page;
    /** Above the page: the failure and 重试, shown with the page when a step fails. */
    final LinearLayout view;
    private final TextView status;
    private final TextView retry;
    /** Counts the steps; a read or a watchdog of an earlier one is stale. */
    private int generation;
    /** The current step's read, run when its page has loaded. */
    private Runnable loaded;
    /** The works a batch looks up, in order; empty outside one. */
    private List<Store.Work> queue = Collections.emptyList();
    /** Runs with a step's failure text, as the owner shows it. */
    Consumer<String> failed = text -> { };

    @SuppressLint("SetJavaScriptEnabled")
    SearchReadHandler(MainActivity activity) {
        this.activity = activity;
        view = activity.vertical();
        view.setVisibility(View.GONE);
        status = activity.text("", 13, activity.ui.muted, false);
        view.addView(status);
        retry = activity.button("重试", () -> { });
        view.addView(retry, new LinearLayout.LayoutParams(-1, activity.dp(40)));
        page = new WebView(activity);
        page.setTag(this);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView shown, String url) {
                if (loaded != null) loaded.run();
            }
        });
        view.addView(page, new LinearLayout.LayoutParams(-1, activity.dp(360)));
    }

    /** The handler whose page is page. */
    static SearchReadHandler of(WebView page) {
        return (SearchReadHandler) page.getTag();
    }

    /** The search page of source for query; "" when the site is read from its API or not at all. */
    static String searchUrl(String source, String query) throws Exception {
        String encoded = URLEncoder.encode(query, "UTF-8");
        switch (source) {
            case "番茄小说": return "https://fanqienovel.com/search/" + encoded;
            case "起点中文网": return "https://www.qidian.com/so/" + encoded + ".html";
            case "哔哩哔哩漫画": return "https://manga.bilibili.com/search?keyword=" + encoded;
            case "豆瓣读书": return "https://search.douban.com/book/subject_search?search_text=" + encoded;
            case "豆瓣电影": return "https://search.douban.com/movie/subject_search?search_text=" + encoded;
            default: return "";
        }
    }

    /** The site of a page's address as PageImport.parse names it, "" for another. */
    static String site(String url) {
        try {
            String host = new URI(url).getHost();
            for (String[] site : SITES) if (host.equals(site[0]) || host.endsWith("." + site[0])) return site[1];
        } catch (Exception unreadable) {
            // No site: the generic reading.
        }
        return "";
    }

    /** The script's string from a value evaluateJavascript gave; "" for none. */
    static String text(String value) {
        try {
            return value == null ? "" : new JSONArray("[" + value + "]").optString(0, "");
        } catch (Exception unreadable) {
            return "";
        }
    }

    /** What a page asks for instead of answering: "verify", "login" or "". */
    static String blocked(String answer) {
        if (answer.equals("!verify")) return "verify";
        JSONObject wrapped = wrapped(answer);
        return wrapped == null ? "" : wrapped.optString("reason");
    }

    /** A SearchPageState.wrap answer, or null for another. */
    static JSONObject wrapped(String answer) {
        try {
            return answer.startsWith("{") ? new JSONObject(answer) : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Whether answer holds something: rows, a work's data or a BatchSearch id. */
    private static boolean found(String answer) {
        JSONObject wrapped = wrapped(answer);
        if (wrapped == null) return !answer.isEmpty() && !answer.equals("!verify");
        JSONArray rows = wrapped.optJSONArray("result");
        JSONObject data = wrapped.optJSONObject("result");
        return rows != null ? rows.length() > 0 : data != null && !data.optString("title").trim().isEmpty();
    }

    /** The work's data a detail answer holds, read for site. */
    static PageImport parse(String answer, String site) throws Exception {
        JSONObject data = wrapped(answer).getJSONObject("result");
        return PageImport.parse(JSONObject.quote(data.toString()), site);
    }

    /**
     * A step: loads url (null: reads the page shown) and reads script from it for source, the
     * index-th step of groupId; SourceResultsDoneRunnable hands the answer to nextPage, or nextSource
     * the works after this one when there is none. completed[index] is set once it has answered.
     */
    void load(Dialog dialog, int index, MainActivity.SourceEntry source, String groupId, String url, String script,
            int[] imagesSeen, boolean[] completed, String[] currentValue, Consumer nextSource, Consumer nextPage) {
        stop();
        int step = generation;
        completed[index] = false;
        if (url != null) view.setVisibility(View.GONE);
        Runnable again = new SourceResultsRetryRunnable(activity, url, source, groupId, script, dialog, index,
                imagesSeen, completed, page, nextSource, currentValue, nextPage);
        retry.setOnClickListener(clicked -> again.run());
        int[] currentPage = {script.equals(DETAIL) || script.equals(GAME) ? 1 : 0};
        String[] encoded = {script};
        boolean[] emitted = new boolean[1];
        Consumer<String> answered = answer -> activity.handler.post(new SourceResultsDoneRunnable(activity, dialog,
                index, imagesSeen, completed, page, answer, queue.subList(Math.min(index + 1, queue.size()),
                queue.size()), source, groupId, nextSource, currentValue, nextPage));
        loaded = () -> page.evaluateJavascript(script, new ReadSearchValueCallback(this, dialog, index, currentPage,
                emitted, encoded, answered, source.name, step, 0, page, nextPage));
        activity.handler.postDelayed(() -> {
            if (step == generation && !completed[index] && dialog.isShowing()) fail(source, "页面没有响应");
        }, TIMEOUT);
        if (url == null) {
            loaded.run();
            return;
        }
        page.getSettings().setUserAgentString(source.name.equals("番茄小说") ? FanqieSearch.DESKTOP_USER_AGENT : null);
        page.loadUrl(url);
    }

    /** Ends the current step: its late reads and watchdog do nothing, its 重试 is gone. */
    void stop() {
        generation++;
        loaded = null;
        status.setText("");
        retry.setVisibility(View.GONE);
    }

    /** Shows failure, with the browser guidance of source, 重试 and the page. */
    void fail(MainActivity.SourceEntry source, String failure) {
        String text = SearchPageState.guidance(source.name, failure);
        status.setText(text);
        retry.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        failed.accept(text);
    }

    /**
     * One read of the page: while it has no answer yet, it is read again a second later, up to
     * READS times; a read of an ended step does nothing. A search page answers with rows, an id, a
     * check or "nothing found"; a detail page with data PageImport can read. The answer goes to
     * onMetadata once.
     */
    void readSearchAction(Dialog dialog, int index, int[] currentPage, boolean[] emitted, String[] encoded,
            Consumer onMetadata, String source, int generation, int cursor, WebView page, Consumer nextPage,
            String value) {
        if (generation != this.generation || emitted[0] || !dialog.isShowing()) return;
        String answer = text(value);
        boolean ready = !blocked(answer).isEmpty();
        if (!ready && currentPage[0] == 0) {
            JSONObject wrapped = wrapped(answer);
            ready = found(answer) || wrapped != null && wrapped.optBoolean("empty");
        } else if (!ready) {
            try {
                parse(answer, source);
                ready = true;
            } catch (Exception notYet) {
                // Not loaded yet, as 简介尚未加载 says: read again.
            }
        }
        if (!ready && cursor < READS) {
            activity.handler.postDelayed(() -> page.evaluateJavascript(encoded[0],
                    new ReadSearchValueCallback(this, dialog, index, currentPage, emitted, encoded, onMetadata,
                            source, generation, cursor + 1, page, nextPage)), 1000);
            return;
        }
        emitted[0] = true;
        onMetadata.accept(answer);
    }

    /**
     * A step's page has answered value: a check shows its failure; an answer with something in it
     * goes to nextPage, none to nextSource with the works after this one. currentValue keeps it.
     */
    void done(Dialog dialog, int index, int[] imagesSeen, boolean[] completed, String value, List next,
            MainActivity.SourceEntry source, Consumer nextSource, String[] currentValue, Consumer nextPage) {
        if (completed[index] || !dialog.isShowing()) return;
        completed[index] = true;
        currentValue[0] = value;
        String check = blocked(value);
        if (!check.isEmpty()) fail(source, check.equals("login") ? "需要登录" : "需要完成安全验证");
        else if (found(value)) nextPage.accept(value);
        else nextSource.accept(next);
    }

    /** 重试: the same step again, unless it has answered meanwhile. */
    void retry(String url, MainActivity.SourceEntry source, String groupId, String encoded, Dialog dialog, int index,
            int[] imagesSeen, boolean[] completed, Consumer nextSource, String[] currentValue, Consumer nextPage) {
        if (completed[index] && blocked(currentValue[0]).isEmpty() || !dialog.isShowing()) return;
        load(dialog, index, source, groupId, url, encoded, imagesSeen, completed, currentValue, nextSource, nextPage);
    }

    /**
     * The batch lookup: each work's title is found with BatchSearch (FanqieSearch for 番茄小说) on
     * the search page of its source (its platform when that is 起点中文网, 番茄小说, 豆瓣读书 or
     * 豆瓣电影, else 豆瓣 by its type), and
     * the detail page's data fills the fields the work leaves empty. Works of other types are skipped.
     */
    void batch(List<Store.Work> works) {
        queue = new ArrayList<>(works);
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        TextView progress = activity.text("", 14, activity.ui.text, false);
        box.addView(progress);
        box.addView(view);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("查找作品资料").setView(box)
                .setNegativeButton("关闭", null).create();
        dialog.setOnDismissListener(closed -> {
            stop();
            page.destroy();
        });
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
        int[] filled = {0};
        boolean[] completed = new boolean[queue.size()];
        String[] currentValue = {""};
        Consumer[] next = new Consumer[1];
        next[0] = rest -> {
            List<?> left = (List<?>) rest;
            if (left.isEmpty()) {
                progress.setText("已补全 " + filled[0] + " 部作品的资料，请在书架核对");
                activity.refresh();
                return;
            }
            Store.Work work = (Store.Work) left.get(0);
            int index = queue.indexOf(work);
            List<?> after = left.subList(1, left.size());
            String source = work.platform.equals("起点中文网") || work.platform.equals("番茄小说")
                    || work.platform.startsWith("豆瓣") ? work.platform
                    : work.type.equals("书籍") ? "豆瓣读书" : work.type.equals("电影") || work.type.equals("电视剧")
                    ? "豆瓣电影" : "";
            String url;
            try {
                url = searchUrl(source, work.title);
            } catch (Exception unreadable) {
                url = "";
            }
            if (url.isEmpty()) {
                next[0].accept(after);
                return;
            }
            progress.setText("正在查找（" + (index + 1) + "/" + queue.size() + "）《" + work.title + "》");
            MainActivity.SourceEntry entry = new MainActivity.SourceEntry(work.type + "\u001f" + source);
            String script = source.equals("番茄小说") ? FanqieSearch.firstMatchScript(work.title)
                    : BatchSearch.script(source, work.title);
            load(dialog, index, entry, "批量新增", url, script, new int[1], completed,
                    currentValue, next[0], id -> load(dialog, index, entry, "批量新增", detailUrl(source, (String) id),
                            DETAIL, new int[1], completed, currentValue, next[0], answer -> save(work, (String) answer,
                                    source, filled, () -> next[0].accept(after))));
        };
        next[0].accept(queue);
    }

    private static String detailUrl(String source, String id) {
        if (source.equals("番茄小说")) return "https://fanqienovel.com/page/" + id;
        return source.equals("起点中文网") ? "https://book.qidian.com/info/" + id + "/"
                : "https://" + (source.equals("豆瓣读书") ? "book" : "movie") + ".douban.com/subject/" + id + "/";
    }

    /** Fills work's empty fields from the detail answer and saves it, still marked for review. */
    private void save(Store.Work work, String answer, String source, int[] filled, Runnable then) {
        Store store = activity.store;
        activity.worker.execute(() -> {
            try {
                PageImport page = parse(answer, source);
                if (work.cover.isEmpty() && page.cover.startsWith("https://"))
                    work.cover = Metadata.downloadCover(activity, page.cover);
                UniversalImport.fillEmpty(work, work(page));
                store.saveWork(work);
                filled[0]++;
            } catch (Exception unreadable) {
                // This work keeps what it had; the batch goes on.
            }
            activity.handler.post(then);
        });
    }

    /** The work page describes, as ImportFields.fill reads it, for merging into a stored one. */
    private static Store.Work work(PageImport page) {
        Store.Work work = new Store.Work();
        work.creator = page.creator;
        work.cast = page.cast;
        work.characters = page.characters;
        work.studio = page.studio;
        work.wordCount = PageImport.wordCountNumber(page.wordCount);
        work.chapterCount = page.chapterCount;
        work.episodeCount = page.episodeCount.isEmpty() ? page.movieDuration : page.episodeCount;
        work.price = page.price;
        work.releaseDate = page.releaseDate;
        work.description = page.description;
        work.platform = page.broadcastPlatform;
        work.sourceUrl = page.url;
        work.tags = page.tags;
        String genre = PageImport.genreCategory(page.genre);
        work.genre = genre.isEmpty() ? page.genre : genre;
        return work;
    }
}
