/*
 * Helpers shared by search sources for sources that can hit verification or login walls.
 * needsBrowserCheck selects those sources by name, guidance appends a browser-check hint to their
 * failure text, and wrap builds a page script that returns the parsed result with a reason and an
 * empty flag.
 */
package com.elteren.yueji;

/** 搜索源共用的安全页判定与失败引导。 */
final class SearchPageState {
    private SearchPageState() {}

    /**
     * Any name starting with the Douban prefix matches, but the novel source only on an exact
     * name.
     */
    static boolean needsBrowserCheck(String source) {
        return source.startsWith("豆瓣") || source.equals("番茄小说");
    }

    /** 受保护来源在失败信息后追加浏览器复查引导，已含引导时不重复追加。 */
    static String guidance(String source, String failure) {
        if (!needsBrowserCheck(source)) return failure;
        if (failure.contains("检查验证码或登录状态")) return failure;
        return failure + "。请使用浏览器访问来源网站，检查验证码或登录状态，完成后返回重试。";
    }

    /** 包装页面脚本：解析结果并判定验证、登录或空结果状态。 */
    static String wrap(String data) {
        // The body text is capped at 6000 characters; reason is set only when no rows were found,
        // with verification checked before login, while empty is computed regardless of rows.
        return "(function(){var result=JSON.parse(" + data + "),body=((document.body&&"
                + "(document.body.innerText||document.body.textContent))||'').slice(0,6000),reason='';"
                + "var hasRows=Array.isArray(result)?result.length>0:result&&Array.isArray(result.items)&&"
                + "result.items.some(function(x){return x.tpl_name==='search_subject'});"
                + "hasRows=hasRows||result&&result.novelDescriptionFound&&result.title;"
                + "if(!hasRows&&(/访问过于频繁|搜索访问太频繁|异常请求|安全验证|请输入验证码|完成验证后/.test(body)"
                + "||/验证码|安全验证/.test(document.title||'')))reason='verify';"
                + "else if(!hasRows&&/请先登录|登录后搜索|登录后查看/.test(body))reason='login';"
                + "var empty=/暂无搜索结果|没有找到相关|未找到相关|没有搜索到|无相关结果|没有找到符合/.test(body);"
                + "return JSON.stringify({result:result,reason:reason,empty:empty})})()";
    }
}
