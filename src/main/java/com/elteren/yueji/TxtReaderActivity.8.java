package com.elteren.yueji;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Reader screen. The background, ink and accent colours also restyle lookup pages, so those pages
 * match the reader.
 */
public final class TxtReaderActivity extends Activity {

    private int background;

    private int ink;

    private int accent;

    private void showReaderQuoteEditor(Store.Quote item) {
        Store.Work book = this.store.work(this.workId);
        LinearLayout form = column();
        form.setPadding(dp(4), 0, dp(4), dp(2));
        final EditText body = noteField(form, "摘抄内容", item.body, true);
        body.setMinLines(3);
        body.setGravity(Gravity.TOP);
        body.setHint("以 // 开头，可在书架列表展示为短句");
        LinearLayout meta = row();
        meta.setGravity(Gravity.TOP);
        LinearLayout chapterColumn = column();
        LinearLayout dateColumn = column();
        meta.addView(chapterColumn, new LinearLayout.LayoutParams(
            0,
            WRAP_CONTENT,
            1
        ));
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
            dp(142),
            WRAP_CONTENT
        );
        dateParams.leftMargin = dp(10);
        meta.addView(dateColumn, dateParams);
        form.addView(meta);
        final EditText chapter = noteField(chapterColumn, "章节／位置（可选）", item.chapter, false);
        chapter.setHint("章节／位置");
        final TextView day = noteDate(dateColumn, item.day);
        day.setTextSize(13);
        day.setSingleLine(true);
        day.setMinHeight(dp(48));
        day.setEllipsize(TextUtils.TruncateAt.END);
        final EditText comment = noteField(form, "我的想法（可选）", item.comment, true);
        // One-element holder, so the save lambda can dismiss the dialog that noteSheet has not yet
        // returned when the lambda is created.
        final Dialog[] sheets = new Dialog[1];
        sheets[0] = noteSheet(
        "《" + book.title + "》摘抄",
        form,
        430,
        "保存摘抄",
        () -> {
            String content = body.getText().toString().trim();
            if (content.isEmpty()) {
                body.setError("请填写摘抄内容");
                return;
            }
            // A body starting with // must still have slogan text after it, as read by
            // Store.sloganText; otherwise it is refused like an empty body.
            if (content.startsWith("//") && Store.sloganText(content).isEmpty()) {
                body.setError("请在 // 后填写短句");
                return;
            }
            item.body = content;
            item.chapter = chapter.getText().toString().trim();
            item.comment = comment.getText().toString().trim();
            // The date is stored exactly as the label shows it, without parsing.
            item.day = day.getText().toString();
            this.store.saveQuote(item);
            sheets[0].dismiss();
            applyQuoteMarks();
            Toast.makeText(this, "摘抄已保存", Toast.LENGTH_SHORT).show();
        },
        null,
        true
        );
    }

    private static final String[] LOOKUP_SOURCES =
    {"海词中文", "海词英文", "有道", "哔哩", "百度汉语"};

    private Store store;

    private long workId;

    private void lookup(String raw) {
        // Terms longer than 40 chars are cut to the first 40 before building URLs, the POST body
        // and the heading.
        final String term = raw.length() > 40 ? raw.substring(0, 40) : raw;
        final WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setBackgroundColor(background);
        web.setVisibility(View.INVISIBLE);
        final String defaultAgent = web.getSettings().getUserAgentString();
        final int[] source = {0};
        // Source indices follow LOOKUP_SOURCES order. lookupAddress, lookupScript, the user agent,
        // the POST branch and the browser button all switch on these same numbers.
        final Uri[] address = {lookupAddress(source[0], term)};
        Dialog sheet = new Dialog(this);
        LinearLayout root = column();
        root.setBackgroundColor(ThemePalette.mix(background, ink, 0.94f));
        root.setPadding(dp(12), dp(10), dp(12), dp(12));
        root.addView(label(term, 17, true));
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = row();
        tabsScroll.addView(tabs);
        final TextView[] labels =
        new TextView[LOOKUP_SOURCES.length];
        final View[] lines =
        new View[LOOKUP_SOURCES.length];
        for (int index = 0; index < LOOKUP_SOURCES.length; index++) {
            LinearLayout tab = column();
            TextView item = label(LOOKUP_SOURCES[index], 14, index == source[0]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(12), 0, dp(12), 0);
            item.setTextColor(index == source[0]
                ? ink
                : ThemePalette.mix(ink, background, 0.65f));
            tab.addView(item, new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dp(42)
            ));
            View indicator = new View(this);
            indicator.setBackgroundColor(index == source[0]
                ? accent
                : Color.TRANSPARENT);
            tab.addView(indicator, new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dp(2)
            ));
            tabs.addView(tab);
            labels[index] = item;
            lines[index] = indicator;
        };
        root.addView(tabsScroll, new LinearLayout.LayoutParams(
            MATCH_PARENT,
            dp(44)
        ));
        FrameLayout pane = new FrameLayout(this);
        pane.setBackgroundColor(background);
        pane.addView(web, new FrameLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        ));
        TextView status = label("正在查询…", 14, false);
        status.setGravity(Gravity.CENTER);
        pane.addView(status, new FrameLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        ));
        root.addView(pane, new LinearLayout.LayoutParams(
            MATCH_PARENT,
            0,
            1
        ));
        // Per-load state, reset by load. blocked means the main frame failed. formatted means the
        // page was restyled. meaning holds extracted text, filled only for source 0.
        final boolean[] blocked = {false};
        final boolean[] formatted = {false};
        final String[] meaning = {""};
        // Generation counter. Every callback captures its value at start and quits if a newer load
        // has begun, so a slow earlier page never overwrites the current tab.
        final int[] request = {0};
        final int[] attempts = {0};
        final Runnable[] style = new Runnable[1];
        style[0] = () -> {
            final int current = request[0];
            // Counts attempts within one load. With the first call plus three retries 450 ms
            // apart, the page gets about 1.35 s after onPageFinished to render its content.
            final int tries = ++attempts[0];
            web.evaluateJavascript(lookupScript(
                source[0],
                background,
                ink,
                accent
            ), output -> {
                // A false or null result, an exception in the page, or a missing node all produce
                // output other than "true" and lead to a retry.
                if (current != request[0] || !sheet.isShowing() || blocked[0]) {
                    return;
                };
                if ("true".equals(output)) {
                    formatted[0] = true;
                    status.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                    // Only the first source has a separate meaning extractor. Other sources leave
                    // meaning empty, so 加入积累 passes "".
                    if (source[0] == 0) {
                        web.evaluateJavascript(
                        haiciMeaningScript(),
                        text -> {
                            if (current == request[0] && sheet.isShowing()) {
                                meaning[0] = lookupTextResult(text);
                            }
                        });
                    };
                } else {
                    if (tries < 4) {
                        web.postDelayed(() -> {
                            if (current == request[0]) {
                                style[0].run();
                            }
                        }, 450);
                    } else {
                        status.setText("暂未提取到释义，可用浏览器打开");
                    }
                }
            });
        };
        Runnable load = () -> {
            // Bumping first invalidates pending style retries, meaning callbacks and the 8 s
            // timeout of the previous load.
            request[0]++;
            address[0] = lookupAddress(source[0], term);
            blocked[0] = false;
            formatted[0] = false;
            attempts[0] = 0;
            web.setVisibility(View.INVISIBLE);
            status.setText("正在查询…");
            status.setVisibility(View.VISIBLE);
            web.stopLoading();
            // The desktop agent is used only for source 3. Every other source gets the WebView's
            // own agent back, so switching tabs does not keep it.
            web.getSettings().setUserAgentString(source[0] == 3
                ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/113.0.0.0 Safari/537.36"
                : defaultAgent);
            // Source 2 posts the term as a form body to a fixed address instead of putting it in
            // the URL.
            if (source[0] == 2) {
                web.postUrl(
                address[0].toString(),
                ("inputtext=" + Uri.encode(term) + "&type=AUTO")
                .getBytes(StandardCharsets.UTF_8)
                );
            } else {
                web.loadUrl(address[0].toString());
            };
            final int current = request[0];
            // After 8 s the message changes only if this load is current and nothing has hidden
            // the status, meaning no result and no error.
            web.postDelayed(() -> {
                if (sheet.isShowing() && current == request[0]
                    && status.getVisibility() == View.VISIBLE) {
                    status.setText("暂未获取到结果，可用浏览器打开");
                };
            }, 8000);
        };
        for (
        int number = 0;
        number < LOOKUP_SOURCES.length;
        number++
        ) {
            final int option = number;
            // Relies on tabs holding exactly one child per source, in the order the loop above
            // added them.
            tabs.getChildAt(number).setOnClickListener(view -> {
                if (source[0] == option) return;
                source[0] = option;
                for (
                int index = 0;
                index < labels.length;
                index++
                ) {
                    labels[index].setTextColor(index == option
                        ? ink
                        : ThemePalette.mix(ink, background, 0.65f));
                    labels[index].setTypeface(null, index == option
                        ? Typeface.BOLD
                        : Typeface.NORMAL);
                    lines[index].setBackgroundColor(index == option
                        ? accent
                        : Color.TRANSPARENT);
                };
                // Scrolls so the tapped tab sits 12 dp from the left edge.
                tabsScroll.smoothScrollTo(view.getLeft() - dp(12), 0);
                load.run();
            });
        };
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(
            WebView view,
            String url
            ) {
                // Pages finishing on another host, such as redirects or sub-navigations, are not
                // styled. Only the host of the current address triggers extraction.
                if (address[0].getHost()
                .equalsIgnoreCase(Uri.parse(url).getHost())
                && !blocked[0]
                && !formatted[0]) {
                    style[0].run();
                };
            }

            @Override
            public boolean shouldOverrideUrlLoading(
            WebView view,
            WebResourceRequest request
            ) {
                // Before formatting, the site may redirect freely. After the page is replaced, a
                // main-frame tap leaves the sheet: http and https links go to an external app, and
                // every other scheme is swallowed.
                if (formatted[0] && request.isForMainFrame()) {
                    Uri target = request.getUrl();
                    String scheme = target.getScheme();
                    if ("https".equals(scheme) || "http".equals(scheme)) {
                        try {
                            startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            target
                            ));
                        } catch (
                        Exception error
                        ) {
                            showError(error);
                        };
                    };
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error
            ) {
                // Only main-frame failures on the lookup host count. Failed subresources or
                // third-party frames do not stop the retry logic.
                if (request.isForMainFrame()
                && address[0].getHost().equalsIgnoreCase(
                request.getUrl().getHost()
                )) {
                    blocked[0] = true;
                    status.setText("查询失败，请检查网络或用浏览器打开");
                    status.setVisibility(View.VISIBLE);
                };
            }
        });
        LinearLayout actions = row();
        actions.addView(button("关闭", sheet::dismiss), new LinearLayout.LayoutParams(
            0,
            dp(50),
            1
        ));
        actions.addView(button("浏览器打开", () -> {
            try {
                // Source 1 opens the full dict.cn page rather than the mini endpoint. Source 2
                // opens a GET result page because the POST cannot be handed to a browser. Other
                // sources reopen the lookup address.
                Uri target = source[0] == 1
                ? Uri.parse("https://dict.cn/" + Uri.encode(term))
                : source[0] == 2
                ? Uri.parse(
                "https://www.youdao.com/result?word=" +
                Uri.encode(term) + "&lang=en"
                )
                : address[0];
                startActivity(new Intent(Intent.ACTION_VIEW, target));
                sheet.dismiss();
            } catch (
            Exception error
            ) {
                showError(error);
            };
        }), new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(button("加入积累", () -> {
            sheet.dismiss();
            addAccumulation(term, meaning[0]);
        }), new LinearLayout.LayoutParams(0, dp(50), 1));
        root.addView(actions);
        sheet.setContentView(root);
        watchDialog(sheet, web::destroy);
        sheet.show();
        // Size is applied after show so it takes effect on the created window. For example, a 2400
        // px tall screen gives 1872 px.
        sheet.getWindow().setLayout(
        MATCH_PARENT,
        (int)
        (getResources().getDisplayMetrics().heightPixels * .78f)
        );
        load.run();
    }

    // Builds a script that extracts the result of the given source, restyles the page
    // with the reader's colours and evaluates to true once content was found.
    private static String lookupScript(
    int source,
    int background,
    int ink,
    int accent
    ) {
        // Each branch must define root or return false. Sources 2 and 4 build a detached root from
        // extracted text instead of selecting page markup.
        String selector = source == 0
        ? "var root=document.querySelector('#cy');"
        : source == 1
        ? "var root=document.body;"
        : source == 2
        ? "var input=document.querySelector('#inputText')," +
        "output=document.querySelector('#translateResult');" +
        "if(!output||!output.textContent.trim())return false;" +
        "var root=document.createElement('div'),heading=" +
        "document.createElement('h3'),translation=" +
        "document.createElement('p');" +
        "heading.textContent=input?(input.value||" +
        "input.textContent):'';translation.textContent=" +
        "output.textContent;root.appendChild(heading);" +
        "root.appendChild(translation);"
        : source == 3
        ? "var root=document.querySelector('.search-page');"
        : "var page=document.querySelector('#app')||" +
        "document.querySelector('main');if(!page)return false;" +
        "var lines=(page.innerText||'').split(/\\n+/).map(" +
        "function(line){return line.replace(/\\s+/g,' ')" +
        ".trim()}).filter(Boolean);" +
        "var start=lines.lastIndexOf('基本释义');" +
        "if(start<0||lines.length-start<4)return false;" +
        "var end=lines.indexOf('大家还在搜',start);" +
        "if(end<0)end=lines.length;" +
        "var root=document.createElement('div');var pinyin=" +
        "lines.slice(0,start).filter(function(line){return " +
        "/^[a-züāáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜńňḿ ]+$/i" +
        ".test(line)}).pop();" +
        "if(pinyin){var sound=document.createElement('p');" +
        "sound.textContent=pinyin;root.appendChild(sound)}" +
        "for(var i=start;i<end;i++){var line=lines[i];if(line===" +
        "'来自网友贡献并经过权威书籍校验')continue;" +
        "if(/^\\d+[.、]$/.test(line)&&i+1<end)line+=' '+lines[++i];" +
        "var section=line==='基本释义'||line==='详细释义'||" +
        "line==='拓展信息';var item=document.createElement(" +
        "section?'h3':'p');item.textContent=line;" +
        "root.appendChild(item)}";
        // The alpha byte is masked off for CSS. For example, 0xFF1A2B3C becomes #1A2B3C.
        String css =
        "html,body{background:" +
        String.format(Locale.US, "#%06X", background & 0x00ffffff) +
        ";color:" + String.format(Locale.US, "#%06X", ink & 0x00ffffff) +
        ";margin:0;overflow-x:hidden;}body{padding:16px;font:16px/1.6 sans-serif;overflow-wrap:anywhere;}*{box-sizing:border-box;max-width:100%!important;float:none!important;position:static!important;background:transparent!important;color:inherit!important;}ul{padding:0;margin:7px 0;list-style:none;}li{margin:5px 0;}p{margin:5px 0;}h1,h2,h3{font-size:18px;margin:12px 0 7px;}a,em,.zh_title{color:" +
        String.format(Locale.US, "#%06X", accent & 0x00ffffff) +
        "!important;}a{text-decoration:none;}em{font-style:normal;}";
        // root is cloned before head and body are overwritten, since replacing body would discard
        // it. On the copy, hidden nodes, media and chrome are dropped, along with inline styles,
        // sizes and on* handler attributes. The script returns true only if visible text remains.
        return "(function(){try{" + selector
        + "if(!root||!root.textContent.trim())return false;" +
        "var copy=root.cloneNode(true);copy.querySelectorAll(" +
        "'[hidden],[style*=\"display:none\"],[style*=\"display: none\"]')" +
        ".forEach(function(e){e.remove()});copy.querySelectorAll(" +
        "'script,style,iframe,img,object,form,button,header,nav,footer,aside" +
        (source == 0 ? ",.title,.seach-right,#page-share" : "") +
        "').forEach(function(e){e.remove()});" +
        "copy.querySelectorAll('*').forEach(function(e){Array.from(" +
        "e.attributes).forEach(function(a){if(a.name==='style'||" +
        "a.name==='width'||a.name==='height'||a.name.indexOf('on')===0)" +
        "e.removeAttribute(a.name)})});" +
        "document.head.innerHTML='<meta name=\"viewport\" content=" +
        "\"width=device-width,initial-scale=1\"><style>" + css +
        "</style>';document.body.innerHTML=copy.innerHTML;" +
        "return !!document.body.innerText.trim();}catch(e){" +
        "return false}})()";
    }

    /**
     * Tries three layouts in order: a 释义 heading's list, numbered .h_title headings, then visible
     * .L-L1 groups with their examples removed. Lines are joined by newlines, and an empty string
     * is returned when nothing matches.
     */
    private static String haiciMeaningScript() {
        return "(function(){var root=document.querySelector('#ly');" +
        "if(!root)return '';var headings=Array.from(root" +
        ".querySelectorAll('.h_title'));var meaning=headings.find(" +
        "function(item){return item.textContent.trim()==='释义'});" +
        "if(meaning){var lines=Array.from(meaning.parentElement" +
        ".querySelectorAll('ul li p span'));if(!lines.length)" +
        "lines=Array.from(meaning.parentElement" +
        ".querySelectorAll('ul li p,ul li'));return lines" +
        ".map(function(line){return (line.innerText||line" +
        ".textContent).replace(/\\s+/g,' ').trim()})" +
        ".filter(Boolean).join('\\n')}" +
        "var senses=headings.filter(function(item){return /^\\s*" +
        "\\d+[.、]/.test(item.textContent)});if(senses.length)" +
        "return senses.map(function(item){return item" +
        ".textContent.replace(/\\s+/g,' ').trim()}).join('\\n');" +
        "return Array.from(root.querySelectorAll('.L-L1'))" +
        ".filter(function(group){return getComputedStyle(group)" +
        ".display!=='none'}).map(function(group){var label=" +
        "group.querySelector('li > em'),items=Array.from(group" +
        ".querySelectorAll('li > p span'));var meanings=items" +
        ".map(function(item){var copy=item.cloneNode(true);" +
        "copy.querySelectorAll('.hz_sy').forEach(function(example)" +
        "{example.remove()});return copy.textContent.replace(" +
        "/\\s+/g,' ').trim()}).filter(Boolean);return (label?" +
        "label.textContent.replace(/\\s+/g,' ').trim()+' ':'')+" +
        "meanings.join('；')}).filter(Boolean).join('\\n')})()";
    }

    private static String lookupTextResult(String raw) {
        try {
            // evaluateJavascript reports results as JSON, so a string comes back quoted and
            // escaped. Decoding restores it. null, numbers and parse failures become "".
            Object value = new JSONTokener(raw).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (
        Exception error
        ) {
            return "";
        }
    }

    private static Uri lookupAddress(
    int source,
    String text
    ) {
        // Every source except 2 carries the encoded term in the URL. Source 2's address is fixed,
        // and the term travels in the POST body.
        String query = Uri.encode(text);
        return source == 0
        ? Uri.parse("https://hanyu.dict.cn/" + query)
        : source == 1
        ? Uri.parse("https://apii.dict.cn/mini.php?q=" + query)
        : source == 2
        ? Uri.parse("https://m.youdao.com/translate")
        : source == 3
        ? Uri.parse("https://search.bilibili.com/all?keyword=" + query)
        : Uri.parse("https://hanyu.baidu.com/s?wd=" + query);
    }
}
