/*
 * Checks the add-work editor's catalog search: a query runs against a chosen source, the hits are
 * listed, and picking a hit fills the editor's fields before saving. One test pages through a long
 * hit list by scrolling. Sources that read a web page run inside a WebView that Robolectric does
 * not load. For those, the test fires the page-load callbacks and then answers the last evaluated
 * script callback with a JSON string. The two find helpers look through every root view that
 * AppDriver reports to reach the list or the WebView.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: the catalog search fills the work editor from a picked hit; its paging and a failing source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogSearchTest {
    @Test
    public void aPickedBangumiHitFillsTheEditorAndTheWorkIsSaved() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store store = ((MainActivity) app.top()).store;
        app.tap("添加作品");
        app.waitFor("新增作品");
        app.tap("漫画");
        app.tap("搜索资料");
        app.tap("Bangumi");
        app.type("作品名或分享链接", "灯塔");
        app.tap("搜索");
        // A query with no hits shows the empty message first; the next query then has to replace
        // it with results.
        app.waitFor("没有找到相关作品");
        app.type("作品名或分享链接", "雾港来信");
        app.tap("搜索");
        // Two hits come back: the work itself and its sequel.
        app.waitFor("共 2 个结果");
        assertNotNull(app.find("雾港来信·续篇"));
        app.tap("雾港来信");
        app.waitForToast("已填入《雾港来信》，请核对");
        assertEquals("林未央", app.input("作者").getText().toString());
        assertEquals("https://bangumi.tv/subject/900001", app.input("作品链接").getText().toString());
        app.waitFor("✓");
        app.tap("保存");
        app.waitFor("林未央 · 漫画 · 想看");
        assertNotNull(app.find("雾港来信"));
        Store.Work work = store.works().get(0);
        assertEquals("雾港来信", work.title);
        // Saving a picked hit stores a cover for the work.
        assertFalse(work.cover.isEmpty());
    }

    @Test
    public void hitsArePagedAsTheListScrolls() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        app.tap("添加作品");
        app.waitFor("新增作品");
        app.tap("电视剧");
        app.tap("搜索资料");
        app.tap("Bangumi");
        app.type("作品名或分享链接", "海岸电台");
        app.tap("搜索");
        app.waitFor("共 12 个结果，上滑加载更多");
        RecyclerView list = (RecyclerView) find(app, RecyclerView.class);
        // The first page holds exactly LIMIT hits; scrolling to the last one loads the rest, up to
        // all 12.
        assertEquals(CatalogSearch.LIMIT, list.getAdapter().getItemCount());
        list.scrollToPosition(CatalogSearch.LIMIT - 1);
        // Once every hit is loaded, the summary drops its hint to scroll for more.
        app.waitFor("共 12 个结果");
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** Robolectric loads no page: the test answers for 番茄小说's search page as its script would. */
    @Test
    public void aSourceAskingForVerificationShowsItsGuidanceAndRetries() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        app.tap("添加作品");
        app.waitFor("新增作品");
        app.tap("搜索资料");
        WebView page = (WebView) find(app, WebView.class);
        // Fires the WebViewClient's page-load callbacks, since no real page ever loads here.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        app.tap("番茄小说");
        app.type("作品名或分享链接", "雾港来信");
        app.tap("搜索");
        // The query is placed in the path as percent-encoded UTF-8.
        assertEquals("https://fanqienovel.com/search/%E9%9B%BE%E6%B8%AF%E6%9D%A5%E4%BF%A1",
                shadowOf(page).getLastLoadedUrl());
        // evaluateJavascript gives its result as a JSON-encoded value, so the object is wrapped in
        // a quoted, escaped string; the reason verify with no hits brings up the guidance.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"result\\\":[],\\\"reason\\\":\\\"verify\\\",\\\"empty\\\":false}\"");
        app.waitFor("需要完成安全验证。请使用浏览器访问来源网站，检查验证码或登录状态，完成后返回重试。");
        // Retrying evaluates the script again, and the new callback is answered with one hit.
        app.tap("重试");
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"result\\\":[{\\\"title\\\":"
                + "\\\"雾港来信\\\",\\\"creator\\\":\\\"林未央\\\",\\\"url\\\":\\\"https://fanqienovel.com/page/7"
                + "123456\\\"}],\\\"reason\\\":\\\"\\\",\\\"empty\\\":false}\"");
        app.waitFor("共 1 个结果");
        // The verification guidance goes away once a retry returns results.
        assertNull(app.find("需要完成安全验证。请使用浏览器访问来源网站，检查验证码或登录状态，完成后返回重试。"));
    }

    /** A pasted Z-Library link: the test answers for the book page as PageImport's script would. */
    @Test
    public void aZLibraryBookPageFillsTheEditor() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        app.tap("添加作品");
        app.waitFor("新增作品");
        app.tap("搜索资料");
        WebView page = (WebView) find(app, WebView.class);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // A pasted book-page link is used in place of a title.
        app.type("作品名或分享链接", "https://z-lib.sk/book/1/fog");
        app.tap("搜索");
        JSONObject book = new JSONObject().put("title", "雾港来信").put("creator", "林未央")
                .put("description", "港口的旧信，一封一封寄回来。");
        // bookPage set to true with bookData makes the result fill the editor directly, with no
        // hit list.
        String answer = new JSONObject().put("result", new JSONObject().put("title", "雾港来信")
                .put("bookPage", true).put("bookData", book)).put("reason", "").put("empty", false).toString();
        // JSONObject.quote wraps the answer as a JSON string literal, the same shape a script
        // callback receives.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answer));
        app.waitForToast("已填入《雾港来信》，请核对");
        assertEquals("林未央", app.input("作者").getText().toString());
    }

    /**
     * Returns the first view of the type found in any root window, or fails the test with an
     * AssertionError when none has one.
     */
    private static View find(AppDriver app, Class<? extends View> type) {
        for (View root : app.roots()) {
            View found = find(root, type);
            if (found != null) return found;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Depth-first search: the view itself is checked before its children.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                View found = find(((ViewGroup) view).getChildAt(child), type);
                if (found != null) return found;
            }
        return null;
    }
}
