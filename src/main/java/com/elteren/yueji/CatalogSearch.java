package com.elteren.yueji;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work editor's catalog search (搜索资料): a full-screen dialog that searches a title in one
 * source of the work's type at a time, or reads a pasted share link; a picked hit's details fill
 * the editor's ImportFields. Sources with an API are searched through Metadata, a page of hits at
 * a time as the list scrolls (CatalogSearchRunnable); 番茄小说's search page, the detail pages of
 * 豆瓣 and 番茄 hits and links are read in SearchReadHandler's WebView. 起点中文网 and 哔哩哔哩漫画
 * show their search page there, and 导入此页 reads the page the user has opened.
 */
final class CatalogSearch {
    /** Hits shown per page of the list. */
    static final int LIMIT = 10;
    /** The sources besides Bangumi's, "type\u001fname"; a type's own are those CategoryRules counts as its default. */
    private static final String[] SOURCES = {"书籍\u001f豆瓣读书", "书籍\u001f晋江文学城", "书籍\u001f长佩文学",
            "书籍\u001f番茄小说", "书籍\u001f起点中文网", "书籍\u001fOpen Library", "电视剧\u001f豆瓣电影",
            "电视剧\u001f哔哩哔哩", "电视剧\u001fTVMaze", "番剧\u001f哔哩哔哩番剧", "电影\u001f豆瓣电影",
            "电影\u001f哔哩哔哩", "广播剧\u001f猫耳FM", "漫画\u001f快看漫画", "漫画\u001f哔哩哔哩漫画",
            "漫画\u001fOpen Library", "游戏\u001fTapTap"};
    /** Sources whose hits Metadata reads in full; 豆瓣 and 番茄 hits are read from their page. */
    private static final List<String> DETAILS = Arrays.asList("Bangumi", "TapTap", "晋江文学城", "长佩文学",
            "猫耳FM", "快看漫画");
    /** Sources Metadata searches: searchSource, and search for the last two. */
    private static final List<String> SEARCHED = Arrays.asList("Bangumi", "豆瓣电影", "豆瓣读书", "晋江文学城",
            "哔哩哔哩", "哔哩哔哩番剧", "长佩文学", "猫耳FM", "快看漫画", "TapTap", "Open Library", "TVMaze");
    private final MainActivity activity;
    private final MainActivity.ImportFields fields;
    private final Dialog dialog;
    private final EditText input;
    private final TextView scope, loading, hint, importPage, diagnose, diagnostics;
    private final ProgressBar progress;
    private final RecyclerView list;
    private final MainActivity.SearchResultsAdapter adapter;
    private final SearchReadHandler reader;
    private MainActivity.SourceEntry source;
    /** The paging state of the search shown, and the run that shows its next page. */
    private int[] start = {0};
    private boolean[] more = {false};
    private Runnable next;
    /** Thumbnails and extra lines of the hits shown, loaded as rows are bound. */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    private final Map<Metadata.SearchHit, Bitmap> thumbs = new HashMap<>();
    private final Map<Metadata.SearchHit, String> lines = new HashMap<>();
    /** 番茄小说's click records, newest last, while 诊断 is open. */
    private final List<String> events = new ArrayList<>();

    CatalogSearch(MainActivity activity, MainActivity.ImportFields fields, MainActivity.TypePicker types) {
        this.activity = activity;
        this.fields = fields;
        AccountUi ui = activity.ui;
        reader = new SearchReadHandler(activity);
        adapter = new MainActivity.SearchResultsAdapter(this);
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = activity.vertical();
        root.setBackgroundColor(ui.background);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = activity.text("关闭", 16, ui.muted, true);
        close.setGravity(Gravity.CENTER);
        close.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        close.setOnClickListener(view -> dialog.dismiss());
        bar.addView(close, new LinearLayout.LayoutParams(-2, -1));
        bar.addView(activity.text("搜索资料", 17, ui.text, true));
        root.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout row = new LinearLayout(activity);
        input = new EditText(activity);
        ui.field(input);
        input.setHint("作品名或分享链接");
        input.setText(WorkEditor.value(fields.title));
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, action, event) -> {
            search();
            return true;
        });
        row.addView(input, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        LinearLayout.LayoutParams beside = new LinearLayout.LayoutParams(activity.dp(72), activity.dp(48));
        beside.leftMargin = activity.dp(8);
        row.addView(activity.button("搜索", this::search), beside);
        box.addView(row);
        scope = activity.text("", 13, ui.muted, false);
        WorkEditor.Chips chips = new WorkEditor.Chips(activity);
        List<MainActivity.SourceEntry> sources = sources(types);
        source = sources.get(0);
        for (MainActivity.SourceEntry entry : sources) chips.chip(entry.name, () -> {
            source = entry;
            mark(chips);
            if (!WorkEditor.value(input).isEmpty()) search();
        });
        mark(chips);
        box.addView(chips);
        box.addView(scope);
        LinearLayout state = new LinearLayout(activity);
        state.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        state.addView(progress, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
        loading = activity.text("", 14, ui.text, false);
        loading.setPadding(activity.dp(8), activity.dp(6), 0, activity.dp(6));
        state.addView(loading, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(state);
        hint = activity.text("轻点结果，用它的资料填写作品", 12, ui.muted, false);
        hint.setVisibility(View.GONE);
        box.addView(hint);
        box.addView(reader.view);
        LinearLayout tools = new LinearLayout(activity);
        importPage = activity.button("导入此页", () -> adapter.pick.accept(null));
        diagnose = activity.button("诊断", this::diagnose);
        for (TextView tool : new TextView[]{importPage, diagnose}) {
            tool.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(40), 1);
            params.setMargins(0, activity.dp(4), activity.dp(8), activity.dp(4));
            tools.addView(tool, params);
        }
        box.addView(tools);
        diagnostics = activity.text("", 12, ui.muted, false);
        diagnostics.setTextIsSelectable(true);
        diagnostics.setVisibility(View.GONE);
        diagnostics.setTag("");
        box.addView(diagnostics);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (next != null && more[0] && !view.canScrollVertically(1)) next.run();
            }
        });
        box.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        dialog.setContentView(root);
        dialog.setOnDismissListener(closed -> {
            reader.stop();
            reader.page.destroy();
            images.shutdownNow();
        });
        PageTransitions.dialog(dialog.getWindow());
        dialog.show();
        // Once MainActivity holds this search, whose actions its runs call.
        if (!WorkEditor.value(input).isEmpty()) activity.handler.post(this::search);
    }

    /**
     * The sources offered for the type picked: a custom category's own, else those CategoryRules
     * counts as its default (番剧 standing for 动漫), else those of its rule's type.
     */
    static List<MainActivity.SourceEntry> sources(MainActivity.TypePicker types) {
        List<MainActivity.SourceEntry> sources = new ArrayList<>();
        Store.Category category = types.category();
        try {
            JSONArray own = new JSONArray(category == null ? "[]" : category.sources);
            for (int index = 0; index < own.length(); index++) sources.add(new MainActivity.SourceEntry(own.getString(index)));
        } catch (Exception unreadable) {
            // Unreadable sources count as none.
        }
        List<String> all = new ArrayList<>(Arrays.asList(SOURCES));
        for (String type : BangumiSource.TYPES) all.add(type + "\u001f" + BangumiSource.NAME);
        for (int pass = 0; pass < 2 && sources.isEmpty(); pass++) {
            String name = pass == 0 && category != null ? category.name : types.type();
            for (String encoded : all) {
                MainActivity.SourceEntry entry = new MainActivity.SourceEntry(encoded);
                if (CategoryRules.defaultSource(name, CategoryRules.categoryName(entry.type), entry.name))
                    sources.add(entry);
            }
        }
        return sources;
    }

    /** Marks the source picked among chips and names it under them. */
    private void mark(WorkEditor.Chips chips) {
        scope.setText("来源：" + source.name + " · " + CategoryRules.categoryName(source.type));
        chips.select(source.name);
    }

    /**
     * Searches the query in the source picked, or reads the link it holds: a source with an API
     * page by page, 番茄小说's search page read for its books, another site's search page shown.
     */
    private void search() {
        String query = WorkEditor.value(input);
        reader.stop();
        reader.view.setVisibility(View.GONE);
        adapter.clear();
        thumbs.clear();
        lines.clear();
        start = new int[1];
        more = new boolean[1];
        next = null;
        progress.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        importPage.setVisibility(View.GONE);
        diagnose.setVisibility(View.GONE);
        reader.failed = loading::setText;
        Matcher link = Pattern.compile("https?://\\S+").matcher(query);
        String site = link.find() ? SearchReadHandler.site(link.group()) : null;
        adapter.pick = new SourceResultsItemConsumer(activity, site == null ? source.encoded()
                : source.type + "\u001f" + site, new int[1], new boolean[1], progress, loading, hint, dialog, fields,
                reader.page, new String[1], new boolean[1], new Runnable[1], new Runnable[1], page -> {
                    dialog.dismiss();
                    activity.toast("已填入《" + ((PageImport) page).title + "》，请核对");
                });
        if (site != null) {
            importPage.setVisibility(View.VISIBLE);
            adapter.pick.accept(new Metadata.SearchHit("", "", "", link.group(), "", null));
            return;
        }
        if (query.isEmpty()) {
            loading.setText("请输入作品名或粘贴分享链接");
        } else if (SEARCHED.contains(source.name)) {
            next = new CatalogSearchRunnable(activity, query, source.encoded(), dialog, LIMIT, start, more, adapter,
                    progress, list, loading, scope);
            next.run();
        } else if (source.name.equals("番茄小说")) {
            progress.setVisibility(View.VISIBLE);
            loading.setText("正在读取番茄小说的搜索页…");
            diagnose.setVisibility(View.VISIBLE);
            reader.failed = text -> {
                progress.setVisibility(View.GONE);
                loading.setText("番茄小说搜索没有完成");
            };
            reader.load(dialog, 0, source, source.type, url(query), SearchPageState.wrap(FanqieSearch.script()),
                    new int[1], new boolean[1], new String[1], none -> shown(new ArrayList<>(), ""), this::books);
        } else if (!url(query).isEmpty()) {
            reader.page.loadUrl(url(query));
            reader.view.setVisibility(View.VISIBLE);
            importPage.setVisibility(View.VISIBLE);
            loading.setText("在页面中打开作品详情后，轻点导入此页");
        } else {
            loading.setText(source.name + " 暂不能搜索，可粘贴作品链接");
        }
    }

    private String url(String query) {
        try {
            return SearchReadHandler.searchUrl(source.name, query);
        } catch (Exception unreadable) {
            return "";
        }
    }

    /**
     * One page of an API source's hits, from start[0]: the whole answer comes once and stays in
     * the adapter, then each run shows limit more and tells whether more remain. A run while one
     * is loading, or of a search since replaced, does nothing.
     */
    void page(String query, String encoded, Dialog searchDialog, int limit, int[] start, boolean[] moreAvailable,
            MainActivity.SearchResultsAdapter adapter, ProgressBar progress, RecyclerView recycler,
            TextView loadingLabel, TextView scopeLabel) {
        if (!searchDialog.isShowing() || progress.getVisibility() == View.VISIBLE) return;
        MainActivity.SourceEntry source = new MainActivity.SourceEntry(encoded);
        scopeLabel.setText("来源：" + source.name + " · " + CategoryRules.categoryName(source.type));
        progress.setVisibility(View.VISIBLE);
        loadingLabel.setText(start[0] == 0 ? "正在搜索…" : "正在加载更多…");
        List<Metadata.SearchHit> fetched = adapter.fetched;
        activity.worker.execute(() -> {
            List<Metadata.SearchHit> hits = fetched;
            String failure = "";
            try {
                if (hits == null) hits = hits(source, query);
            } catch (Exception error) {
                failure = SearchPageState.guidance(source.name, error instanceof IOException
                        || error.getMessage() == null ? "暂时连不上" + source.name : error.getMessage());
            }
            List<Metadata.SearchHit> answer = hits;
            String failed = failure;
            activity.handler.post(() -> {
                if (start != this.start || !searchDialog.isShowing()) return;
                progress.setVisibility(View.GONE);
                if (answer == null) {
                    loadingLabel.setText(failed);
                    return;
                }
                adapter.fetched = answer;
                int end = Math.min(answer.size(), start[0] + limit);
                adapter.add(answer.subList(start[0], end));
                start[0] = end;
                moreAvailable[0] = end < answer.size();
                shown(answer, moreAvailable[0] ? "，上滑加载更多" : "");
            });
        });
    }

    private static List<Metadata.SearchHit> hits(MainActivity.SourceEntry source, String query) throws Exception {
        if (!source.name.equals("Open Library") && !source.name.equals("TVMaze"))
            return Metadata.searchSource(source.name, source.type, query);
        List<Metadata.SearchHit> hits = new ArrayList<>();
        for (Metadata.Hit hit : Metadata.search(source.type, query))
            if (hit.source.equals(source.name)) hits.add(new Metadata.SearchHit(hit.title, hit.creator, hit.cover, "", "", null));
        return hits;
    }

    /** The count of hits under the search box, or that there are none. */
    private void shown(List<Metadata.SearchHit> hits, String more) {
        progress.setVisibility(View.GONE);
        loading.setText(hits.isEmpty() ? "没有找到相关作品" : "共 " + hits.size() + " 个结果" + more);
        hint.setVisibility(hits.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The books 番茄小说's search page lists. */
    private void books(Object answer) {
        JSONArray rows = SearchReadHandler.wrapped((String) answer).optJSONArray("result");
        List<Metadata.SearchHit> hits = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject book = rows.optJSONObject(index);
            hits.add(new Metadata.SearchHit(book.optString("title"), book.optString("creator"),
                    book.optString("cover"), book.optString("url"), book.optString("summary"), null));
        }
        adapter.fetched = hits;
        adapter.add(hits);
        shown(hits, "");
    }

    /** A result row: the cover, then title, creator, summary and an extra line. */
    View row() {
        AccountUi ui = activity.ui;
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, activity.dp(8), 0, activity.dp(8));
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(ui.shape(activity.palette.primarySoft, 6));
        cover.setClipToOutline(true);
        row.addView(cover, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(64)));
        LinearLayout column = activity.vertical();
        column.setPadding(activity.dp(12), 0, 0, 0);
        column.addView(activity.text("", 15, ui.text, true));
        for (int line = 0; line < 3; line++) {
            TextView text = activity.text("", 12, ui.muted, false);
            text.setMaxLines(2);
            column.addView(text);
        }
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Shows hit in row; its thumbnail, and for 豆瓣电影 its cast and for 晋江 its cover
     * (Metadata.searchResultDetail), load the first time it is bound.
     */
    void bind(View row, Metadata.SearchHit hit) {
        ImageView cover = (ImageView) ((LinearLayout) row).getChildAt(0);
        LinearLayout column = (LinearLayout) ((LinearLayout) row).getChildAt(1);
        String[] texts = {hit.title, hit.creator, hit.summary, lines.getOrDefault(hit, "")};
        for (int index = 0; index < texts.length; index++) {
            TextView text = (TextView) column.getChildAt(index);
            text.setText(texts[index]);
            text.setVisibility(texts[index].isEmpty() ? View.GONE : View.VISIBLE);
        }
        cover.setImageBitmap(thumbs.get(hit));
        if (thumbs.containsKey(hit)) return;
        thumbs.put(hit, null);
        String name = source.name;
        images.execute(() -> {
            String line = "";
            String address = hit.cover;
            try {
                String detail = name.equals("豆瓣电影") || name.equals("晋江文学城") && address.isEmpty()
                        ? Metadata.searchResultDetail(name, hit.url) : "";
                if (name.equals("豆瓣电影")) line = detail;
                else if (!detail.isEmpty()) address = detail;
            } catch (Exception unavailable) {
                // No extra line.
            }
            Bitmap bitmap = null;
            try {
                if (!address.isEmpty()) bitmap = Metadata.searchThumbnail(address);
            } catch (Exception unavailable) {
                // The row keeps its blank cover.
            }
            Bitmap shown = bitmap;
            String extra = line;
            activity.handler.post(() -> {
                thumbs.put(hit, shown);
                lines.put(hit, extra);
                int position = adapter.hits.indexOf(hit);
                if (position >= 0) adapter.notifyItemChanged(position);
            });
        });
    }

    /**
     * A picked hit (null: the page the WebView shows) read for its details: a Bilibili hit has
     * them already, Metadata reads those of an API source, SearchReadHandler the page of another;
     * they fill fields and go to nextMetadata. One pick at a time; a failure lets the user pick
     * again (reset).
     */
    void pick(String encoded, boolean[] used, ProgressBar progress, TextView statusText, TextView hint,
            Dialog resultsDialog, MainActivity.ImportFields fields, WebView searchPage, Consumer nextMetadata,
            Metadata.SearchHit hit) {
        String url = hit == null ? searchPage.getUrl() : hit.url;
        if (used[0] || !resultsDialog.isShowing() || url == null) return;
        used[0] = true;
        MainActivity.SourceEntry source = new MainActivity.SourceEntry(encoded);
        String site = hit == null ? SearchReadHandler.site(url) : source.name;
        progress.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
        statusText.setText("正在读取" + (hit == null || hit.title.isEmpty() ? "此页" : "《" + hit.title + "》") + "的资料…");
        Runnable reset = () -> {
            used[0] = false;
            progress.setVisibility(View.GONE);
        };
        Consumer<PageImport> filled = page -> {
            reset.run();
            if (page.url.isEmpty()) page.url = url;
            fields.fill(page);
            nextMetadata.accept(page);
        };
        if (hit != null && (hit.readyPage != null || hit.url.isEmpty() || DETAILS.contains(site))) {
            activity.worker.execute(() -> {
                try {
                    PageImport page = detail(source.type, site, hit);
                    activity.handler.post(() -> filled.accept(page));
                } catch (Exception failure) {
                    activity.handler.post(() -> {
                        reset.run();
                        statusText.setText(SearchPageState.guidance(site, failure.getMessage() == null
                                ? "资料读取失败" : failure.getMessage()));
                    });
                }
            });
            return;
        }
        MainActivity.SourceEntry siteSource = new MainActivity.SourceEntry(source.type + "\u001f" + site);
        reader.failed = text -> {
            reset.run();
            statusText.setText(text);
        };
        reader.load(resultsDialog, 0, siteSource, source.type, hit == null ? null : url,
                site.equals("小黑盒") ? SearchReadHandler.GAME : SearchReadHandler.DETAIL, new int[1], new boolean[1],
                new String[1], none -> reader.fail(siteSource, "没有读到作品资料"), answer -> {
                    try {
                        PageImport read = SearchReadHandler.parse((String) answer, site);
                        // 番茄小说 may open another book than the one picked.
                        if (hit != null && site.equals("番茄小说") && !FanqieSearch.sameBook(hit.url, read.url))
                            throw new Exception("打开的不是所选的书");
                        filled.accept(read);
                    } catch (Exception failure) {
                        reader.fail(siteSource, String.valueOf(failure.getMessage()));
                    }
                });
    }

    /** A hit's details from Metadata: Bilibili's with their full description, else per source. */
    private static PageImport detail(String type, String site, Metadata.SearchHit hit) throws Exception {
        if (hit.readyPage != null) {
            try {
                hit.readyPage.description = Metadata.bilibiliDescription(hit.url);
            } catch (Exception shortOne) {
                // The search's description stays.
            }
            return hit.readyPage;
        }
        Matcher id = Pattern.compile("(\\d+)\\D*$").matcher(hit.url);
        long number = id.find() ? Long.parseLong(id.group(1)) : 0;
        switch (site) {
            case "Bangumi": return Metadata.bangumiSubject(BangumiSource.subjectId(hit.url), type);
            case "TapTap": return Metadata.taptapGame(number);
            case "晋江文学城": return Metadata.jjwxcNovel(number, hit.url);
            case "长佩文学": return Metadata.gongzicpNovel(number, hit.url);
            case "猫耳FM": return Metadata.missevanDrama(number);
            case "快看漫画": return Metadata.kuaikanComic(number, hit.title);
            default:
                PageImport page = new PageImport();
                page.title = hit.title;
                page.creator = hit.creator;
                page.cover = hit.cover;
                return page;
        }
    }

    /**
     * 诊断 for 番茄小说's search page: the page with its shape (FanqieSearchDiagnostics' snapshot,
     * its address reduced by safePage) and, once the click probe is in, each click on it.
     */
    private void diagnose() {
        WebView page = reader.page;
        reader.view.setVisibility(View.VISIBLE);
        diagnostics.setVisibility(View.VISIBLE);
        page.setWebChromeClient(new FanqieClickChromeClient(activity, events));
        page.evaluateJavascript(FanqieSearchDiagnostics.clickProbeScript(), null);
        page.evaluateJavascript(FanqieSearchDiagnostics.snapshotScript(), value -> {
            String snapshot;
            try {
                snapshot = FanqieSearchDiagnostics.decodedSnapshot(value);
            } catch (Exception unreadable) {
                snapshot = "页面快照不可读";
            }
            Log.i(FanqieSearchDiagnostics.LOG_TAG, snapshot);
            diagnostics.setTag("页面：" + FanqieSearchDiagnostics.safePage(String.valueOf(page.getUrl())) + "\n"
                    + snapshot + "\n轻点页面中的作品，点击会记在下面");
            diagnostic(events, null);
        });
    }

    /** Adds a click record (line null: none) and shows the diagnostics; the latest 30 are kept. */
    void diagnostic(List diagnosticEvents, String line) {
        if (line != null) {
            Log.i(FanqieSearchDiagnostics.LOG_TAG, line);
            diagnosticEvents.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
            if (diagnosticEvents.size() > 30) diagnosticEvents.remove(0);
        }
        StringBuilder text = new StringBuilder(String.valueOf(diagnostics.getTag()));
        for (Object event : diagnosticEvents) text.append('\n').append(event);
        diagnostics.setText(text);
    }
}
