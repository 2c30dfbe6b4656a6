/*
 * Produces diagnostic JavaScript, plus Java helpers, for inspecting the fanqienovel search page
 * without recording search terms or full links. snapshotScript returns a JSON summary of headings,
 * card-like elements and visible links. decodedSnapshot turns the value that comes back into
 * indented JSON. clickProbeScript installs a click listener that logs each click's shape to the
 * console. safePage reduces a page URL to its host and path shape.
 */
package com.elteren.yueji;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/** 诊断输出以页面布局和跳转类型为主，链接只保留形态。 */
final class FanqieSearchDiagnostics {
    static final String LOG_TAG = "YuejiFanqieSearch";
    /**
     * Must equal the literal prefix written inside clickProbeScript, which does not refer to this
     * constant.
     */
    static final String CLICK_PREFIX = "YUEJI_FANQIE_CLICK:";

    private FanqieSearchDiagnostics() {}

    /** 只读脚本：记录页面布局、标题文本和链接形态。 */
    static String snapshotScript() {
        // kind() keeps detail paths and numeric segments and replaces other segments with
        // placeholders. It keeps a book_id only when it is numeric; e.g. /search/abc becomes
        // host/search/[keyword]. headings is capped at 30 entries, and cards and visibleLinks at
        // 25 each. Heading text is limited to 90 characters and card text to 250. imageHost is the
        // first part of kind() for the image source.
        return
            "(function(){"
                + "function compact(x,n){return String(x||'').replace(/\\s+/g,' ').trim().slice(0,n)}"
                + "function kind(x){if(!x)return '';try{var u=new URL(x,location.href),p=u.pathname;"
                + "if(/\\/page\\/\\d+\\/?$/.test(p))return u.host+p;if(/\\/search\\//.test(p))return u.host+'/search/[keyword]';"
                + "if(u.searchParams.has('book_id')&&/^\\d+$/.test(u.searchParams.get('book_id')))return u.host+p.replace(/[^/]+$/,'[segment]')+'?book_id='+u.searchParams.get('book_id');"
                + "return u.host+p.split('/').filter(Boolean).map(function(s){return /^\\d+$/.test(s)?s:'[segment]'}).join('/').replace(/^([^/])/,'/$1')}catch(e){return '[unreadable]'}}"
                + "function info(e){"
                    + "var card=e.closest('li,article,[class*=book],[class*=Book],[class*=search],[class*=Search]')||e.parentElement;"
                    + "var a=e.closest('a[href]')||(card&&card.querySelector('a[href]')),image=card&&card.querySelector('img');"
                    + "return {tag:e.tagName.toLowerCase(),className:compact(e.className,100),text:compact(e.innerText||e.textContent,90),"
                        + "link:kind(a&&a.href),parent:card?compact(card.className,100):'',imageHost:image&&image.src?kind(image.src).split('/')[0]:'',"
                        + "dataAttributes:Array.from(e.attributes||[]).map(function(x){return x.name}).filter(function(x){return /^data-/.test(x)}).slice(0,8)}"
                + "}"
                + "var links=Array.from(document.querySelectorAll('a[href]'));"
                + "var headings=Array.from(document.querySelectorAll('h2,h3,h4,[class*=book-name],[class*=bookName],[class*=title],[class*=Title]')).filter(function(e){var t=compact(e.innerText||e.textContent,90);return t&&t.length<90}).slice(0,30).map(info);"
                + "var cards=Array.from(document.querySelectorAll('article,li,[class*=book-item],[class*=bookItem],[class*=book-card],[class*=bookCard],[class*=search-item],[class*=searchItem]')).filter(function(e){var t=compact(e.innerText||e.textContent,250);return t.length>3&&t.length<250&&(e.querySelector('img')||e.querySelector('h2,h3,h4'))}).slice(0,25).map(info);"
                + "var visibleLinks=links.filter(function(a){return compact(a.innerText||a.textContent,90)}).slice(0,25).map(info);"
                + "return JSON.stringify({page:kind(location.href),readyState:document.readyState,viewport:innerWidth,links:links.length,detailLinks:links.filter(function(a){return /\\/page\\/\\d+/.test(a.href)}).length,headings:headings,cards:cards,visibleLinks:visibleLinks})"
            + "})()";
    }

    /** 注册一次点击监听，把点击形态以 CLICK_PREFIX 前缀输出到控制台。 */
    static String clickProbeScript() {
        // A window flag makes later injections return true without adding a second listener. The
        // listener runs in the capture phase. It logs only the title, tag, class, whether a link
        // exists and the numeric book ID.
        return
            "(function(){"
                + "if(window.__yuejiFanqieProbe)return true;window.__yuejiFanqieProbe=true;"
                + "document.addEventListener('click',function(event){"
                    + "var e=event.target.closest('a,button,[role=link]')||event.target;"
                    + "var card=e.closest('li,article,[class*=book],[class*=Book],[class*=search],[class*=Search]')||e.parentElement;"
                    + "var heading=card&&card.querySelector('h2,h3,h4,[class*=title],[class*=Title]');"
                    + "var title=String(heading&&(heading.innerText||heading.textContent)||e.innerText||'').replace(/\\s+/g,' ').trim().slice(0,90);"
                    + "var href=e.closest('a[href]'),link=href?href.href:'',id=(link.match(/\\/page\\/(\\d+)/)||[])[1]||'';"
                    + "console.info('YUEJI_FANQIE_CLICK:'+JSON.stringify({title:title,tag:e.tagName.toLowerCase(),className:String(e.className||'').slice(0,100),hasLink:!!href,bookId:id}));"
                + "},true);return true"
            + "})()";
    }

    static String decodedSnapshot(String result) throws Exception {
        // Wrapping the result in brackets and reading element 0 parses it as a JSON string
        // literal, unescaping the quoted JSON inside. That inner JSON is then parsed and indented
        // by two spaces.
        String json = new org.json.JSONArray("[" + result + "]").getString(0);
        return new JSONObject(json).toString(2);
    }

    /** 只保留主机和页面形态，不输出搜索词或其他路径内容。 */
    static String safePage(String value) {
        try {
            android.net.Uri uri = android.net.Uri.parse(value);
            String path = uri.getPath(), host = uri.getHost();
            // A URL without a host or path is reported as [unknown].
            if (host == null || path == null) return "[unknown]";
            if (path.matches("/page/\\d+/?")) return host + path;
            // Search paths are reduced so the search term never appears.
            if (path.startsWith("/search/")) return host + "/search/[keyword]";
            String bookId = uri.getQueryParameter("book_id");
            // A numeric book_id is kept while the path is hidden; e.g. a path /a/b with
            // ?book_id=12 gives host/[path]?book_id=12.
            if (bookId != null && bookId.matches("\\d+")) return host + "/[path]?book_id=" + bookId;
            return host + "/[path]";
        } catch (Exception ignored) { return "[unknown]"; }
    }
}
