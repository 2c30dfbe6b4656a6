/*
 * Builds JavaScript to run inside a loaded fanqienovel.com search page, plus a Java check that two
 * detail URLs name the same book. script() returns up to 30 book cards as a JSON string. It
 * combines visible card markup with a book list taken from page state or React props.
 * firstMatchScript embeds that script and returns the first matching book ID or a verification
 * flag. bookId is the parser that accepts only https detail URLs on the two fanqienovel hosts.
 */
package com.elteren.yueji;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 番茄小说官网搜索页的作品卡提取脚本。 */
final class FanqieSearch {
    static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private FanqieSearch() {}

    private static String bookId(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443
                    || !"fanqienovel.com".equalsIgnoreCase(uri.getHost())
                    && !"www.fanqienovel.com".equalsIgnoreCase(uri.getHost())) return "";
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("^/page/([0-9]+)/?$").matcher(uri.getPath());
            return matcher.matches() ? matcher.group(1) : "";
        } catch (Exception ignored) { return ""; }
    }

    /** 两个官网详情页地址指向同一作品编号时视为同一本书。 */
    static boolean sameBook(String first, String second) {
        String firstId = bookId(first);
        // Two unparsable URLs both give empty IDs; the emptiness check keeps them from counting as
        // the same book.
        return !firstId.isEmpty() && firstId.equals(bookId(second));
    }

    /** 只提取公开作品卡；点击、收藏和评论控件不会被执行。 */
    static String script() {
        // IDs must be 6 to 24 digits. Numbers beyond the safe integer range are rejected, since
        // converting them to text would lose digits. The React fiber walk climbs at most 18 levels
        // looking for a searchBookList prop, which replaces the list from __INITIAL_STATE__. A
        // card without a detail link gets an ID only when exactly one listed book has the same
        // title. Cards are deduplicated by ID, covers become absolute https URLs, and summaries
        // are cut to 200 characters.
        return
            "(function(){"
                + "var out=[],seen={},books=[],initial=(window.__INITIAL_STATE__||{}).search||{};"
                + "function text(e){return e?(e.innerText||e.textContent||'').replace(/\\s+/g,' ').trim():''}"
                + "function id(value){if(typeof value==='number'&&!Number.isSafeInteger(value))return '';var s=String(value||'');return /^\\d{6,24}$/.test(s)?s:''}"
                + "if(Array.isArray(initial.searchBookList))books=initial.searchBookList;"
                + "var cards=Array.from(document.querySelectorAll('.search-book-item'));"
                + "cards.forEach(function(card){var key=Object.keys(card).find(function(k){return /^__reactFiber\\$|^__reactInternalInstance\\$/.test(k)}),fiber=key&&card[key];for(var i=0;fiber&&i<18;i++,fiber=fiber.return){var p=fiber.memoizedProps;if(p&&Array.isArray(p.searchBookList)){books=p.searchBookList;break}}});"
                + "cards.forEach(function(card){"
                    + "var name=text(card.querySelector('.title')),link=card.querySelector('a[href*=\"/page/\"]');"
                    + "var bookId=id(link&&((link.href||'').match(/\\/page\\/(\\d+)/)||[])[1]);"
                    + "var matches=books.filter(function(b){return String(b.book_name||b.bookName||'').replace(/\\s+/g,' ').trim()===name&&id(b.book_id)});"
                    + "if(!bookId&&matches.length===1)bookId=id(matches[0].book_id);"
                    + "if(!bookId||!name||seen[bookId])return;"
                    + "var by=text(card.querySelector('.desc')).match(/作者[：:]\\s*(.*?)(?=连载|已完结|完结|暂无|\\d+(?:\\.\\d+)?万?字|$)/);"
                    + "var img=card.querySelector('img'),cover=img&&(img.getAttribute('data-original')||img.getAttribute('data-src')||img.currentSrc||img.src)||'';"
                    + "if(cover)try{cover=new URL(cover,location.href).href.replace(/^http:/,'https:')}catch(ignore){cover=''}"
                    + "seen[bookId]=true;"
                    + "out.push({title:name,creator:matches.length===1?String(matches[0].author||''):(by?by[1].trim():''),cover:cover,url:'https://fanqienovel.com/page/'+bookId,summary:text(card.querySelector('.abstract')).slice(0,200)})"
                + "});"
                + "return JSON.stringify(out.slice(0,30))"
            + "})()";
    }

    /** 返回第一个标题（忽略空白）包含搜索词的作品编号；遇到验证或登录提示时返回 "!verify"。 */
    static String firstMatchScript(String name) {
        // The source of script() is pasted in as the argument of JSON.parse, so its JSON string is
        // parsed in the page. JSONObject.quote turns the name into a string literal. Whitespace is
        // stripped on both sides before the substring test, and the ID is the last path segment of
        // the card URL. An empty string means neither a match nor a verification or login notice
        // was found.
        return
            "(function(){"
                + "var rows=JSON.parse(" + script() + "),q=" + JSONObject.quote(name) + ".replace(/\\s+/g,'');"
                + "for(var i=0;i<rows.length;i++)if(rows[i].title.replace(/\\s+/g,'').indexOf(q)>=0)return rows[i].url.split('/').pop();"
                + "var text=(document.body&&document.body.innerText)||'';"
                + "return /验证码|安全验证|异常请求|访问过于频繁|请先登录|登录后.{0,8}搜索/.test(text)?'!verify':''"
            + "})()";
    }
}
