/*
 * Builds a self-invoking JavaScript snippet to run in a search results page. The snippet returns
 * the first matching id as a string. It returns '!verify' when the page text shows a verification
 * or login prompt, and an empty string when neither applies. The id pattern depends on the source:
 * 起点中文网 links, 豆瓣读书 subject URLs, or movie subject URLs for any other source.
 */
package com.elteren.yueji;

import org.json.JSONObject;

final class BatchSearch {
    /**
     * JSONObject.quote turns the pattern and title into valid JavaScript string literals. The
     * title loses all whitespace and, on 起点中文网, must appear in a whitespace-stripped heading,
     * title attribute or link text. Other sources first check window.__DATA__ items whose tpl_name
     * is search_subject, then every link, including its URL-decoded form.
     */
    static String script(String source, String title) {
        boolean qidian = source.equals("起点中文网");
        String pattern = qidian ? "/(?:book|chapter|info)/(\\d+)"
                : source.equals("豆瓣读书") ? "book\\.douban\\.com/subject/(\\d+)"
                : "movie\\.douban\\.com/subject/(\\d+)";
        return "(function(){var r=new RegExp(" + JSONObject.quote(pattern)
                + ",'i'),q="
                + JSONObject.quote(title)
                + ".replace(/\\s+/g,'');" + (qidian
                ? "var links=document.querySelectorAll('a[data-bid],a[href]');"
                + "for(var i=0;i<links.length;i++){var a=links[i],m=r.exec(a.href||'');var id=a.getAttribute('data-bid')||(m&&m[1]);if(!id||!/^\\d+$/.test(id))continue;var card=a.closest('li,[class*=bookWrapper],[class*=res-book-item]')||a;var heading=card.querySelector('h2,h3,[class*=book-info-title]');var title=((heading&&heading.textContent)||a.getAttribute('title')||a.textContent||'').replace(/\\s+/g,'');if(title.indexOf(q)>=0)return String(id)}"
                : "var data=window.__DATA__||{},items=data.items||[];for(var i=0;i<items.length;i++){var item=items[i];if(item.tpl_name!=='search_subject')continue;var m=r.exec(item.url||'');if(m)return m[1]}"
                + "var links=document.querySelectorAll('a[href]');"
                + "for(var i=0;i<links.length;i++){var url=links[i].href||'',m=r.exec(url);if(!m)try{m=r.exec(decodeURIComponent(url))}catch(ignore){}if(m)return m[1]}")
                + "var text=(document.body&&document.body.innerText)||'';"
                + "return /验证码|安全验证|异常请求|访问过于频繁|登录后.{0,8}搜索|请先登录/.test(text)?'!verify':''})()";
    }
}
