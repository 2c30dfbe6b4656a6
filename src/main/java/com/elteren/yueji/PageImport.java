/*
 * Extracts metadata about a book, novel, film, radio drama or game from a loaded web page and
 * normalizes it into one record. script() and xiaoheiheScript() return JavaScript expressions that
 * read the page's DOM, meta tags and embedded JSON, and return what they find as a JSON string.
 * parse() takes that string plus a site label and fills a PageImport. It picks a branch by site
 * and falls back to regex scraping of the page text, throwing when the page does not look like a
 * usable detail page. The static helpers turn loose text into normalized values such as word
 * counts in 万字, chapter and episode counts, prices in yuan, studio lists and season labels.
 */
package com.elteren.yueji;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable result record. Every String field starts as "" and parse only assigns values from
 * optString, match, field or the helpers below, which return "" rather than null, so callers can
 * test isEmpty() directly.
 */
final class PageImport {
    String title = "";
    /**
     * The page's document.title exactly as the script reported it. parse keeps it unedited and
     * mines it for a fallback author or release year when the cleaned title and other fields lack
     * them.
     */
    String rawTitle = "";
    String cover = "";
    String creator = "";
    /**
     * Category and count fields hold normalized text rather than numbers: wordCount looks like
     * "12.3万字", while chapterCount, episodeCount and movieDuration hold bare digit strings.
     */
    String genre = "", tags = "", cast = "", characters = "", studio = "", wordCount = "";
    String chapterCount = "", episodeCount = "", movieDuration = "", price = "", releaseDate = "", description = "";
    String doubanRating = "", jinjiangRating = "", seasonLabel = "", broadcastPlatform = "";
    String url = "", sourceRating = "", contentType = "";
    /**
     * Copied from the script's flag for a profile-description card on the listed audio hostnames;
     * parse stores it but does not branch on it.
     */
    boolean manboCard;

    /**
     * Builds a self-invoking JavaScript function that returns JSON.stringify of one object.
     * Generic values come first, from Open Graph and name meta tags and from application/ld+json
     * blocks, which are parsed with failures ignored and prefer a Book or CreativeWork item. Then
     * hostname-specific blocks overwrite the title (t), cover (im), author (a), description (d),
     * tags and counts. Because later blocks win, the order of the if-blocks decides which source
     * takes priority on each site.
     */
    static String script() {
        // readable() clones an element, drops style, script, noscript and template nodes, turns br
        // and block ends into newlines, and returns whichever of textContent or innerText has more
        // lines. Candidate descriptions must be at least as long as the current one and under
        // 20000 characters, and the longest wins. bookPage is true only when a title exists
        // together with Book JSON-LD, an author plus a 20-character description, a book og:type,
        // or Book microdata. body is cut to 50000 characters and jjReview to 100, which bounds the
        // JSON that parse has to handle.
        return "(function(){"
                + "function meta(k){var e=document.querySelector('meta[property=\\\"'+k+'\\\"]')||document.querySelector('meta[name=\\\"'+k+'\\\"]');return e?e.content:'';}"
                + "function value(x){if(!x)return '';if(typeof x==='string'||typeof x==='number')return String(x);if(Array.isArray(x))return x.map(value).filter(Boolean).join('、');return x.name||x.url||x.contentUrl||'';}"
                + "function readable(e){var copy=e.cloneNode(true);copy.querySelectorAll('style,script,noscript,template').forEach(function(n){n.remove()});copy.querySelectorAll('br').forEach(function(n){n.parentNode.replaceChild(document.createTextNode('\\n'),n)});copy.querySelectorAll('p,div,li').forEach(function(n){n.appendChild(document.createTextNode('\\n'))});var plain=(copy.textContent||'').trim(),rendered=(e.innerText||'').trim();return !rendered||plain.split('\\n').length>rendered.split('\\n').length?plain:rendered;}"
                + "function doubanIntro(label){var headings=Array.from(document.querySelectorAll('h2,h3'));var heading=headings.find(function(e){return label.test((e.textContent||'').replace(/[\\s·・]/g,''))});if(!heading)return '';var section=heading.nextElementSibling;if(!section)return '';var full=section.querySelector('.all')||section.querySelector('[property=\\\"v:summary\\\"]')||section.querySelector('.short')||section.querySelector('.intro');return readable(full||section);}"
                + "var ld={},bookLd={};document.querySelectorAll('script[type=\\\"application/ld+json\\\"]').forEach(function(e){try{var x=JSON.parse(e.textContent),items=Array.isArray(x)?x:x&&x['@graph']?x['@graph']:[x];var book=items.find(function(y){return y&&/Book|CreativeWork/i.test(String(y['@type']||''))&&(y.name||y.headline)});if(book){ld=book;if(/Book/i.test(String(book['@type']||'')))bookLd=book;}else if(!ld.name){var named=items.find(function(y){return y&&(y.name||y.headline)});if(named)ld=named;}}catch(ignore){}});"
                + "var h=document.querySelector('h1,h3.name.cp-ellipsis,.novel-name,.drama-name,.book-title,.bookInfo_title,.detail-title,[itemprop=name]');"
                + "var t=meta('og:title')||value(ld.headline)||value(ld.name);"
                + "if(!t||/^(广播剧 - 猫耳FM|豆瓣|长佩文学|漫播APP)/.test(t))t=(h?h.innerText.trim():'')||document.title;"
                + "if(/douban\\.com$/.test(location.hostname)){var subject=document.querySelector('[property=\"v:itemreviewed\"]');if(subject)t=subject.innerText.trim();}"
                + "var im=meta('og:image')||value(ld.image)||meta('twitter:image');"
                + "if(!im||/assets\\/images\\/index\\/144/.test(im)){var box=document.querySelector('img[alt$=\\\"作品封面\\\"],img[itemprop=image],.bookInfo_cover img,.book-cover img,.novel-cover img,.drama-cover img,.poster img,.cover img');if(box)im=box.currentSrc||box.src;}"
                + "if(!im){var images=Array.from(document.images).filter(function(x){return x.naturalWidth>100&&x.naturalHeight>x.naturalWidth*1.1});if(images.length)im=images[0].currentSrc||images[0].src;}"
                + "if(/jjwxc\\.net$/.test(location.hostname)){var original=document.querySelector('img[itemprop=image]');if(original){var src=original.getAttribute('src')||original.currentSrc||'',alt=original.getAttribute('_src')||'';im=src&&src.indexOf('http://')!==0?src:alt||src;}}"
                + "var a=meta('author')||meta('article:author')||value(ld.author)||value(ld.director);"
                + "if(!a){var author=document.querySelector('[itemprop=author],.bookInfo_author,.book-author');if(author)a=(author.innerText||'').trim().replace(/^作者\\s*[：:]?\\s*/,'');}"
                + "var actor=value(ld.actor),roles='',manboCard=false,d=meta('og:description')||value(ld.description)||meta('description');"
                + "if(/jjwxc\\.net$/.test(location.hostname)){var intro=document.querySelector('#novelintro');if(intro)d=intro.innerText.trim()}"
                + "if(!/douban\\.com$/.test(location.hostname))Array.from(document.querySelectorAll('#novelintro,.novel-intro,.bookInfo_intro,.bookInfo_desc,.book-intro,.intro,.description,.summary,.subject-intro,#link-report .all,#link-report .short,#link-report .indent')).map(readable).filter(function(x){return x.length>=(d||'').length&&x.length<20000}).sort(function(a,b){return b.length-a.length}).slice(0,1).forEach(function(x){d=x});"
                + "if(/gongzicp\\.com$/.test(location.hostname)){var fullIntro=document.querySelector('.info-text .content,.novel-intro .wrapper .text > div');if(fullIntro&&fullIntro.innerText.trim())d=fullIntro.innerText.trim();}"
                + "if(/douban\\.com$/.test(location.hostname)){var poster=document.querySelector('#mainpic img');if(poster)im=poster.currentSrc||poster.getAttribute('src')||poster.getAttribute('data-src')||im;var stars=Array.from(document.querySelectorAll('#info a[rel=\"v:starring\"]')).map(function(e){return e.textContent.trim()}).filter(Boolean);if(stars.length)actor=stars.slice(0,2).join('、');d=doubanIntro(location.hostname==='book.douban.com'?/内容简介/:/剧情简介/);}"
                + "if(location.hostname==='book.douban.com'){var title=document.querySelector('#wrapper h1 span,#content h1 span');if(title)t=title.textContent.trim();var info=document.querySelector('#info');if(info){var author=info.innerText.match(/作者\\s*[:：]\\s*([^\\n]+)/);if(author)a=author[1].trim();}}"
                + "var wereadWordCount='';"
                + "if(/(?:^|\\.)weread\\.qq\\.com$/.test(location.hostname)){var ws=window.__INITIAL_STATE__||{},wi=[(ws.reader||{}).bookInfo,(ws.bookReview||{}).bookInfo,(ws.book||{}).bookInfo,ws.bookInfo];var pageId=(location.pathname.match(/\\/web\\/(?:bookDetail|reader)\\/([A-Za-z0-9]+)/)||[])[1];wi.some(function(info){if(!info||pageId&&info.encodeId&&String(info.encodeId)!==pageId)return false;var n=Number(info.totalWords);if(isFinite(n)&&n>0){wereadWordCount=String(n)+'字';return true}return false});if(!wereadWordCount)Array.from(document.querySelectorAll('.introDialog_content_pub_line')).some(function(row){var label=row.querySelector('.introDialog_content_pub_title'),number=row.querySelector('span:last-child');if(label&&number&&(label.textContent||'').trim()==='字数'){var raw=(number.textContent||'').replace(/[,，\\s]/g,'');if(/^[0-9]+(?:\\.[0-9]+)?(?:万|千)?字?$/.test(raw)&&parseFloat(raw)>0){wereadWordCount=raw+(raw.indexOf('字')<0?'字':'');return true}}return false});}"
                + "if(/weread\\.qq\\.com$/.test(location.hostname)){var wt=document.querySelector('.bookInfo_title,.bookDetail_title,.bookInfo h1');if(wt)t=wt.innerText.trim();var wa=document.querySelector('.bookInfo_author,.bookDetail_author,[class*=bookInfo_author]');if(wa)a=(wa.innerText||'').replace(/^作者\\s*[:：]?\\s*/,'').trim();var wc=document.querySelector('.bookInfo_cover img,.bookDetail_cover img,.bookInfo_cover');if(wc){var cover=wc.currentSrc||wc.src||'';if(!cover){var bg=getComputedStyle(wc).backgroundImage;var m=bg.match(/^url\\([\"']?(.*?)[\"']?\\)$/);if(m)cover=m[1];}if(cover)im=cover;}var wd=Array.from(document.querySelectorAll('.bookInfo_intro,.bookInfo_desc,.bookDetail_intro,.bookDetail_desc,[class*=bookInfo_intro]')).map(readable).filter(function(x){return x.length>10&&x.length<20000}).sort(function(x,y){return y.length-x.length});if(wd.length)d=wd[0];}"
                + "var novelWordCount='',novelChapterCount='',novelDescriptionFound=false,novelComplete=false;"
                + "if(/qidian\\.com$/.test(location.hostname)&&/^\\/(?:book|info)\\/\\d+\\/?$/.test(location.pathname)){var qt=document.querySelector('.detail__header-detail__title,.book-info h1 em,.book-info h1,#bookName,h1');if(qt)t=qt.innerText.trim();var qa=document.querySelector('.detail__header-detail__author-link,.book-info .writer a,.book-info .writer,.writer-name,[itemprop=author]');if(qa)a=(qa.innerText||'').replace(/^作者\\s*[:：]?\\s*/,'').trim();if(!a)a=meta('og:novel:author');var qc=document.querySelector('.detail__header-cover__img,.book-img img,.book-cover img,.book-info img');if(qc)im=qc.getAttribute('data-src')||qc.currentSrc||qc.src||im;var qd=document.querySelector('#book-intro-detail,.intro-detail p,.detail__summary__content,.book-intro,.book-detail-wrap .intro');if(qd){d=readable(qd);novelDescriptionFound=!!d;}var qw=document.querySelector('.novelbook__honorinfo .rank,.book-info .count,.book-info .total,.book-count');if(qw)novelWordCount=qw.innerText.trim();var qchap=document.querySelector('.catalog-header-desc,.catalog-content-wrap .catalog-count,.catalog-count,.volume-wrap .count');novelChapterCount=qchap?qchap.innerText.trim():meta('description');var qstate=document.querySelector('.book-attribute,.detail__header-detail__state,.detail__header-detail');novelComplete=/完本|已完结/.test((qstate?qstate.innerText:'')+' '+novelChapterCount);}"
                + "if(/fanqienovel\\.com$/.test(location.hostname)&&/^\\/page\\/\\d+\\/?$/.test(location.pathname)){var ft=document.querySelector('.info-name h1,.info-name');if(ft)t=ft.innerText.trim();var fa=document.querySelector('.author-name-text,.info-author');if(fa)a=fa.innerText.replace(/\\s*\\/\\s*著$/,'').trim();var fc=document.querySelector('.page-header-info .book-cover-img,.page-header-img');if(fc)im=fc.currentSrc||fc.src||im;var fd=document.querySelector('.page-abstract-content,.abstract-content-text');if(fd){d=readable(fd);novelDescriptionFound=!!d;}var fw=document.querySelector('.info-count-word');if(fw)novelWordCount=fw.innerText.trim();var fchap=document.querySelector('.page-directory-header h3,h3.page-directory-header');if(fchap)novelChapterCount=fchap.innerText.trim();var fstate=document.querySelector('.info-label-yellow');novelComplete=!!fstate&&/已完结|完本/.test(fstate.innerText);}"
                + "if(/qidian\\.com$/.test(location.hostname)){var qjson=document.querySelector('#vite-plugin-ssr_pageContext'),qinfo;try{qinfo=JSON.parse(qjson.textContent).pageContext.pageProps.pageData.bookInfo;}catch(ignore){}if(qinfo&&qinfo.bookName){t=qinfo.bookName;a=qinfo.authorName||a;if(qinfo.desc){var qintro=document.createElement('div');qintro.innerHTML=qinfo.desc;d=readable(qintro);novelDescriptionFound=!!d;}if(qinfo.wordsCnt)novelWordCount=qinfo.wordsCnt+'字';novelComplete=/完本/.test(qinfo.bookStatus||qinfo.actionStatus||'');}}"
                + "if(/fanqienovel\\.com$/.test(location.hostname)){var fdata=window.__INITIAL_STATE__&&window.__INITIAL_STATE__.page;if(fdata&&fdata.bookName){t=fdata.bookName;a=fdata.author||a;if(fdata.abstract){d=fdata.abstract;novelDescriptionFound=true;}if(!novelWordCount&&fdata.wordNumber)novelWordCount=fdata.wordNumber+'字';if(!novelChapterCount&&fdata.chapterTotal)novelChapterCount='目录'+fdata.chapterTotal+'章';if(typeof fdata.creationStatus==='number')novelComplete=fdata.creationStatus===0;}}"
                + "var siteCategory='';"
                + "if(/(?:^|\\.)z-lib\\.sk$/.test(location.hostname)){var book=document.querySelector('.details-book');if(book){var zt=book.querySelector('h1.book-title'),za=book.querySelector('.authors a'),zd=document.querySelector('#bookDescriptionBox'),zc=document.querySelector('.property_categories .property_value');if(zt)t=zt.innerText.trim();if(za)a=za.innerText.trim();if(zd)d=readable(zd);if(zc)siteCategory=zc.innerText.trim();}}"
                + "var bh=document.querySelector('h1'),br=bh&&(bh.closest('[itemscope][itemtype*=Book],.details-book,.book-detail,.bookDetail,article,main')||bh.parentElement.parentElement),ba=br&&br.querySelector('[itemprop=author],.authors a,a[rel=author],a[href*=\\\"/author/\\\"],.book-author,.bookInfo_author,.author-name'),bd=br&&br.querySelector('#bookDescriptionBox,[itemprop=description],.book-description,.bookInfo_intro,.book-intro,.summary,.description');var bt=value(bookLd.name)||(bh?bh.innerText.trim():''),bc=value(bookLd.author).replace(/^\\{|\\}$/g,'')||(ba?ba.innerText.trim().replace(/^作者\\s*[:：]?\\s*/,''):''),bdesc=bd?readable(bd):'';if(bdesc.length<20)bdesc=value(bookLd.description);var bookPage=!!(bt&&((bookLd.name&&bh)||(bh&&bc&&bdesc.length>=20)||(bh&&/book/i.test(meta('og:type'))&&bdesc.length>=20)||document.querySelector('[itemscope][itemtype*=Book]')));"
                + "var coverNode=br&&br.querySelector('img[itemprop=image],.book-cover img,.bookInfo_cover img,.cover img');var bookCover=value(bookLd.image)||(coverNode?(coverNode.currentSrc||coverNode.src):'')||meta('og:image');var bookData={title:bt,creator:bc,cover:bookCover,description:bdesc,releaseDate:value(bookLd.datePublished),genre:value(bookLd.genre)||siteCategory,wordCount:value(bookLd.wordCount)};"
                + "var tags=Array.from(document.querySelectorAll('a[href*=\\\"/search/tag/\\\"]')).map(function(x){return x.innerText.trim()}).filter(Boolean);"
                + "if(/douban\\.com$/.test(location.hostname)){tags=Array.from(document.querySelectorAll('[property=\\\"v:genre\\\"],.subject-genre,.tags a')).map(function(x){return x.innerText.trim()}).filter(function(x){return x&&x!=='中国大陆'});}"
                + "if(location.hostname==='book.douban.com')tags=Array.from(document.querySelectorAll('#db-tags-section a,.tags-body a,a[href^=\"/tag/\"]')).map(function(x){return(x.innerText||'').trim()}).filter(Boolean);"
                + "if(/weread\\.qq\\.com$/.test(location.hostname))tags=Array.from(document.querySelectorAll('.bookInfo_tag,.bookInfo_tags a,.bookDetail_tag')).map(function(x){return(x.innerText||'').trim()}).filter(Boolean);"
                + "if(/qidian\\.com$/.test(location.hostname)){var qtags=document.querySelectorAll('.detail__header-detail__category');tags=Array.from(qtags.length?qtags:document.querySelectorAll('.book-attribute a,.detail__summary__wrapper .tags li.tag a,.book-info .tag a,.book-info .tag span,.book-tags a')).map(function(x){return(x.innerText||'').trim()}).filter(Boolean);}"
                + "if(/fanqienovel\\.com$/.test(location.hostname)){var ftags=document.querySelectorAll('.category-list .category-item');tags=Array.from(ftags.length?ftags:document.querySelectorAll('.info-label span')).map(function(x){return(x.innerText||'').trim()}).filter(Boolean);}"
                + "if(/qidian\\.com$/.test(location.hostname)&&!tags.length&&qinfo)tags=[qinfo.chanName,qinfo.subCateName].filter(Boolean);"
                + "if(/fanqienovel\\.com$/.test(location.hostname)&&!tags.length&&fdata&&fdata.categoryV2)try{tags=JSON.parse(fdata.categoryV2).map(function(x){return x.Name}).filter(Boolean)}catch(ignore){}"
                + "if(/(?:kilaaudio|kilamanbo|hongdoulive)\\.com$/.test(location.hostname)){var card=document.querySelector('.profiles-desc');if(card&&card.textContent.trim()){manboCard=true;var name=document.querySelector('.title'),cover=document.querySelector('.cur-img img'),poster=document.querySelector('.radio-coverbg');if(name)t=name.innerText.trim();var bg=poster?getComputedStyle(poster).backgroundImage:'';if(bg.indexOf('url(')===0)im=bg.slice(4,-1).replace(/^[\"']|[\"']$/g,'');else if(cover)im=cover.currentSrc||cover.src;d=card.textContent.replace(/\\r\\n?/g,'\\n').trim();tags=Array.from(document.querySelectorAll('.tagRespList .item')).map(function(x){return x.innerText.trim()}).filter(Boolean);var cvs=Array.from(document.querySelectorAll('.info-right')).filter(function(x){return /^饰\\s*[:：]/.test((x.querySelector('.userdesc')||{}).innerText||'')}).slice(0,2);actor=cvs.map(function(x){return (x.querySelector('.nickNameTxt')||{}).innerText||''}).join('、');roles=cvs.map(function(x){return (x.querySelector('.userdesc')||{}).innerText.replace(/^饰\\s*[:：]\\s*/,'')}).join('、')}}"
                + "var chapterNodes=/gongzicp\\.com$/.test(location.hostname)?document.querySelectorAll('.novel-chapter .chapter-list .chapter .name'):[];if(!chapterNodes.length)chapterNodes=document.querySelectorAll('a[href*=\\\"/read-\\\"]');var chapters=Array.from(chapterNodes).map(function(x){return x.innerText.trim()});"
                + "var jjBox=document.querySelector('#chapter_list_box');"
                + "var jjChapters=Array.from(document.querySelectorAll('tr[itemprop~=chapter]')).map(function(row){var cells=row.querySelectorAll('td'),headline=row.querySelector('[itemprop=headline]');return cells.length&&headline?cells[0].textContent.trim()+'. '+headline.textContent.trim():''}).filter(Boolean);"
                + "var jjTags=Array.from(document.querySelectorAll('a[href*=\\\"/assort/\\\"]')).map(function(x){return x.innerText.trim()}).filter(Boolean);"
                + "var jjReview=document.querySelector('#novelreview_div');"
                + "var rating=document.querySelector('[itemprop=ratingValue],.rating_num');"
                + "return JSON.stringify({title:t,rawTitle:document.title,cover:im,creator:a,cast:actor,characters:roles,description:d,siteCategory:siteCategory,bookPage:bookPage,bookData:bookData,wereadWordCount:wereadWordCount,novelWordCount:novelWordCount,novelChapterCount:novelChapterCount,novelDescriptionFound:novelDescriptionFound,novelComplete:novelComplete,manboCard:manboCard,manboEpisodeStatus:(document.querySelector('.list-title')||{}).textContent||'',releaseDate:value(ld.datePublished),episodeCount:value(ld.numberOfEpisodes),movieInfo:(document.querySelector('#info')||{}).innerText||'',body:(document.body.innerText||'').slice(0,50000),keywords:meta('keywords'),siteTags:tags,chapters:chapters,jjChapters:jjChapters,jjCollapsed:jjBox&&/点击展开全部章节/.test(jjBox.innerText),jjTags:jjTags,jjReview:jjReview?jjReview.innerText.slice(0,100):'',doubanRating:rating?rating.innerText.trim():'',url:location.href});})()";
    }

    /**
     * Separate extractor for one game-detail site. Every value is read with a fixed selector, and
     * missing elements give "" rather than an error; the result uses the same JSON-string shape
     * that parse expects.
     */
    static String xiaoheiheScript() {
        // menu(label) finds the first info row whose text starts with the label, prefers its
        // second span, and strips a leading copy of the label. The label is fed to new RegExp
        // unescaped, so it is treated as a pattern. Tags skip platform and common badges and two
        // promotional labels, keep at most 10, and are joined with the full-width comma.
        return "(function(){function text(selector){var e=document.querySelector(selector);return e?(e.textContent||'').trim():'';}"
                + "function menu(label){var items=Array.from(document.querySelectorAll('.game-info .menu-item p'));var item=items.find(function(e){return (e.textContent||'').trim().indexOf(label)===0});return item?(item.querySelector('span:nth-child(2)')||item).textContent.trim().replace(new RegExp('^'+label),''):'';}"
                + "var cover=document.querySelector('.game-detail-section-medias img,.medias .media-play-box img,.medias .media-item img');"
                + "var tags=Array.from(document.querySelectorAll('.game-data .tags .tag:not(.plat):not(.common)')).map(function(e){return e.textContent.trim()}).filter(function(x){return x&&x!=='近期热销'&&x!=='心愿单热门'}).slice(0,10);"
                + "return JSON.stringify({title:text('.game-data .game-name .name'),cover:cover?(cover.currentSrc||cover.src):'',"
                + "creator:menu('开发商：'),description:text('.game-info .about-game'),releaseDate:menu('发布时间：'),"
                + "sourceRating:text('.game-data .score-wrapper .num'),price:text('.price-row .current'),"
                + "tags:tags.join('，'),url:location.href});})()";
    }

    /**
     * Turns the script's output into a PageImport for the given site label. The game site returns
     * early, the two web-novel sites and book-like pages with bookPage set return from their own
     * branches, and every other site goes through one long shared path. That path reads labelled
     * fields out of body and then runs site-specific blocks. Throws an Exception with a
     * user-facing message when the URL, title or description shows the page is not a usable detail
     * page or has not finished loading.
     */
    static PageImport parse(String json, String site) throws Exception {
        // The script result arrives as a JSON string literal; wrapping it in an array unescapes it.
        JSONObject d = new JSONObject(new JSONArray("[" + json + "]").getString(0));
        // Fields shared by every branch are copied first, so each branch below only overrides what
        // it reads differently. optString with a "" default keeps absent keys from becoming null.
        PageImport r = new PageImport();
        r.title = d.optString("title", "").trim();
        r.rawTitle = d.optString("rawTitle", "");
        r.cover = d.optString("cover", "");
        r.creator = d.optString("creator", "");
        r.cast = d.optString("cast", "");
        r.characters = d.optString("characters", "");
        r.description = d.optString("description", "");
        r.releaseDate = d.optString("releaseDate", "");
        r.episodeCount = d.optString("episodeCount", "");
        r.doubanRating = d.optString("doubanRating", "");
        r.url = d.optString("url", "");
        // optBoolean returns false when the key is missing, which is also the case for the game
        // script's output.
        r.manboCard = d.optBoolean("manboCard");
        // The game branch ignores body and siteTags entirely; its tags are already a joined string
        // built by xiaoheiheScript.
        if (site.equals("小黑盒")) {
            // The URL check comes before the title check, so a non-detail page reports the URL
            // message even when its title is empty.
            if (!XiaoheiheUrl.isDetail(r.url)) throw new Exception("不是小黑盒游戏详情页");
            r.title = r.title.trim();
            if (r.title.isEmpty()) throw new Exception("小黑盒游戏资料尚未加载");
            r.tags = d.optString("tags", "");
            r.sourceRating = d.optString("sourceRating", "");
            r.price = d.optString("price", "");
            // Only the first four-digit year beginning with 1 or 2 is kept, e.g. "2021-08-12"
            // becomes "2021"; text without such a year becomes "".
            r.releaseDate = match(r.releaseDate, "([12]\\d{3})");
            return r;
        }
        // Covers whose URL contains a logo, app-banner, site-index or loading path are treated as
        // placeholders and cleared before any branch runs.
        if (r.cover.matches(".*(?:/logo|/app_new|/assets/images/index/144|/loading\\.).*")) r.cover = "";
        // Web-novel branch. Its URL must be a numeric book page on the site's own domain or a
        // subdomain, with an optional trailing slash, query or fragment. Anything else, including
        // plain http, throws before any text is read.
        if (site.equals("起点中文网") || site.equals("番茄小说")) {
            String pattern = site.equals("起点中文网")
                    ? "https://(?:[a-z0-9-]+\\.)?qidian\\.com/(?:book|info)/\\d+/?(?:[?#].*)?"
                    : "https://(?:[a-z0-9-]+\\.)?fanqienovel\\.com/page/\\d+/?(?:[?#].*)?";
            if (!r.url.matches(pattern)) throw new Exception("不是可识别的书籍详情页");
            String body = d.optString("body", "");
            // Drops marketing suffixes and the site-name tail. For example "某书完整版在线免费阅读_起点中文网" is
            // reduced to "某书".
            r.title = r.title.replaceFirst("(?:完整版在线免费阅读|小说在线阅读|小说免费阅读|全本在线阅读).*$", "")
                    .replaceFirst("[\\s_｜|—-]+(?:小说)?(?:起点中文网|番茄小说官网).*$", "").trim();
            // field() takes up to 35 characters after an "作者：" label in the page text and trims
            // trailing punctuation.
            if (r.creator.isEmpty()) r.creator = field(body, "作者", 35);
            // Last resort for this site: a raw title shaped like "书名(作者名)全本在线阅读" yields the name
            // inside the parentheses.
            if (r.creator.isEmpty() && site.equals("起点中文网")) r.creator = match(r.rawTitle, "\\(([^)]+)\\)全本在线阅读");
            // The script only sets novelDescriptionFound once an intro element or embedded intro
            // data produced text, so a page whose intro has not rendered yet fails here instead of
            // importing without a description.
            if (!d.optBoolean("novelDescriptionFound")) throw new Exception("简介尚未加载");
            r.description = doubanDescription(r.description);
            r.wordCount = wordCount(d.optString("novelWordCount", ""));
            // Falls back to the first number-plus-字 phrase in the body, e.g. "45.6万字", and
            // normalizes it through wordCount.
            if (r.wordCount.isEmpty()) r.wordCount = wordCount(match(body, "([0-9,.]+\\s*(?:万|千)?字)"));
            // A chapter count is recorded only for finished books, since a serial's count would
            // soon go stale. The script's chapter text is tried first, then a "目录 (n章)" or "共n章"
            // phrase in the body.
            if (d.optBoolean("novelComplete")) {
                r.chapterCount = match(d.optString("novelChapterCount", ""), "(\\d+)\\s*章");
                if (r.chapterCount.isEmpty())
                    r.chapterCount = match(body, "(?:目录|共)\\s*[（(]?\\s*(\\d+)\\s*章");
            }
            JSONArray siteTags = d.optJSONArray("siteTags");
            StringBuilder novelTags = new StringBuilder();
            // Looks at the first 12 site tags only and skips status and marketing labels, so a
            // limit of 12 can still yield fewer kept tags.
            if (siteTags != null) for (int i = 0; i < Math.min(12, siteTags.length()); i++) {
                String tag = siteTags.optString(i).trim();
                if (!tag.isEmpty() && !tag.equals("已完结") && !tag.equals("连载中")
                        && !tag.equals("完本") && !tag.equals("VIP") && !tag.equals("签约")
                        && !tag.equals("相似标签小说")) {
                    // genre comes from the first kept tag that genreCategory recognises;
                    // unrecognised tags map to "" and leave genre open for the next tag.
                    if (r.genre.isEmpty()) r.genre = genreCategory(tag);
                    if (novelTags.length() > 0) novelTags.append("，");
                    novelTags.append(tag);
                }
            }
            r.tags = novelTags.toString();
            // && binds tighter than ||, so this throws when the title is empty, or when creator
            // and description are both empty.
            if (r.title.isEmpty() || r.creator.isEmpty() && r.description.isEmpty())
                throw new Exception("不是可识别的书籍详情页");
            return r;
        }
        // Book-page branch for the listed sites. It is taken only when the script's bookPage
        // heuristic matched, and it replaces the generic fields with the bookData object built
        // from Book JSON-LD and the h1 region.
        if (Arrays.asList("晋江文学城", "长佩文学", "豆瓣读书", "微信阅读", "微信读书", "豆瓣电影", "猫耳FM", "漫播",
                "喜马拉雅", "快看漫画", "哔哩哔哩漫画", "Z-Library").contains(site) && d.optBoolean("bookPage")) {
            JSONObject b = d.optJSONObject("bookData");
            if (b == null) throw new Exception("缺少书籍资料");
            r.title = b.optString("title", "").trim();
            r.creator = b.optString("creator", "").trim();
            r.cover = b.optString("cover", "").trim();
            // The two escaped-tag rewrites run before "&amp;" is decoded. A double-escaped
            // "&amp;lt;p&amp;gt;" therefore becomes the literal text "&lt;p&gt;" and is kept
            // instead of being stripped as a tag.
            r.description = doubanDescription(b.optString("description", "")
                    .replaceAll("(?i)&lt;(?:br\\s*/?|/?p)&gt;", "\n")
                    .replaceAll("(?i)&lt;[^&]*?&gt;", "")
                    .replace("&amp;", "&"));
            // Keeps a year or a year-month, e.g. "2019-07-15" becomes "2019-07" and "2019" stays
            // "2019".
            r.releaseDate = match(b.optString("releaseDate", ""), "([12]\\d{3}(?:-\\d{1,2})?)");
            r.genre = genreCategory(b.optString("genre", ""));
            r.wordCount = wordCount(b.optString("wordCount", ""));
            if (r.title.isEmpty() || r.creator.isEmpty() && r.description.isEmpty())
                throw new Exception("不是可识别的书籍详情页");
            return r;
        }
        // Z-Library pages are only supported through the book-page branch above; without bookPage
        // they are rejected outright.
        if (site.equals("Z-Library")) throw new Exception("不是可识别的书籍详情页");
        // Shared path for all remaining sites. Most steps only fill a field that is still empty,
        // so the earlier, more specific source wins.
        String body = d.optString("body", "");
        String keywords = d.optString("keywords", "");
        // Site-name cleanup. A "《书名》…" title keeps the text between the brackets; a title with an
        // underscore keeps what precedes the first underscore; otherwise a separator followed by a
        // known site name and everything after it is removed.
        if (site.equals("晋江文学城") && r.title.startsWith("《") && r.title.contains("》")) r.title = r.title.substring(1, r.title.indexOf("》"));
        else if (site.equals("长佩文学") && r.title.contains("_"))
            r.title = r.title.substring(0, r.title.indexOf("_"));
        else r.title = r.title.replaceFirst("[\\s|｜_—-]+(晋江文学城|长佩文学|猫耳FM|漫播|豆瓣电影|喜马拉雅).*$", "").trim();
        // Pattern.quote makes the site label match literally even when it contains regex
        // characters; only a trailing occurrence after a separator is removed.
        r.title = r.title.replaceFirst("[\\s|｜_—-]+" + Pattern.quote(site) + "$", "").trim();
        if (site.equals("微信阅读") || site.equals("微信读书"))
            r.title = r.title.replaceFirst("[\\s|｜_—-]+微信读书$", "").trim();
        // Strips a trailing "(豆瓣)" or "(豆瓣读书)" in either half- or full-width parentheses.
        r.title = r.title.replaceFirst("\\s*[(（]豆瓣(?:读书)?[)）]$", "");
        // A description containing this boilerplate slogan is treated as having no real
        // description.
        if (r.description.contains("跟随广播剧走进缤纷时空")) r.description = "";
        // Recovers the author from a raw title such as "书名_作者著", taking the shortest text between
        // the last separator and "著".
        if (site.equals("长佩文学") && r.creator.isEmpty()) r.creator = match(r.rawTitle, "[_｜]([^_｜]+?)著");
        // Multiple authors separated by an ASCII comma are cut to the first one.
        if (site.equals("晋江文学城") && r.creator.contains(",")) r.creator = r.creator.substring(0, r.creator.indexOf(','));
        // The film site's meta author is discarded because its director is read from the info
        // block further down.
        if (r.creator.equalsIgnoreCase("mowangsk") || site.equals("豆瓣电影")) r.creator = "";
        boolean radio = site.equals("猫耳FM") || site.equals("漫播");
        // Label-based fallback from the page text. Radio-drama sites omit director and
        // screenwriter labels because those credits there are not the original author.
        if (r.creator.isEmpty()) r.creator = field(body, radio ? "(?:作者|原作|原著)" : "(?:作者|原作|原著|导演|编剧)", 35);
        // An "author" equal to the site's own name is the site, not a person, and is cleared.
        if (r.creator.equals(site) || site.equals("微信阅读") && r.creator.equals("微信读书")) r.creator = "";
        if (r.cast.isEmpty()) r.cast = field(body, "(?:主演|主役|配音|CV)", 80);
        if (r.characters.isEmpty()) r.characters = field(keywords, "(?:主角|主人公|主要角色)", 80);
        if (r.characters.isEmpty()) r.characters = field(body, "(?:主角|主人公|主要角色)", 80);
        r.studio = field(body, "(?:出品|制作|制作组|工作室)", 80);
        // The first "字数" label with a number wins, e.g. "字数：32.5万字"; this raw value is normalized
        // later only for the two novel sites.
        r.wordCount = match(body, "(?:全文字数|总字数|字数)\\s*[：:]?\\s*([0-9,.]+\\s*(?:万|千|[wW])?\\s*字?)");
        if (site.equals("晋江文学城")) {
            // Only the first 3000 characters are searched, so labels from recommendation lists
            // lower on the page are not picked up.
            String head = body.substring(0, Math.min(3000, body.length()));
            r.genre = match(head, "类型\\s*[：:]\\s*([^\\n\\r]+)");
            // Matches a status line such as "状态：完结/123,456字", capturing the digits and 字 after the
            // slash.
            if (r.wordCount.isEmpty()) r.wordCount = match(head, "(?:状态[^\\n\\r]{0,40}?/)([0-9,]+字)");
            // jjReview was cut to 100 characters by the script, which is enough to hold the rating
            // line.
            r.jinjiangRating = match(d.optString("jjReview", ""), "评分\\s*[：:]\\s*([0-9]+(?:\\.[0-9]+)?)");
            JSONArray tags = d.optJSONArray("jjTags");
            if (tags != null) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.optString(i).trim();
                    if (!tag.isEmpty()) {
                        if (value.length() > 0) value.append("，");
                        value.append(tag);
                    }
                }
                r.tags = value.toString();
            }
            // While the chapter list is collapsed the script only sees part of it, so no count is
            // taken and the later body fallback applies instead.
            if (!d.optBoolean("jjCollapsed")) {
                JSONArray chapters = d.optJSONArray("jjChapters");
                if (chapters != null) {
                    String[] values = new String[chapters.length()];
                    for (int i = 0; i < values.length; i++) values[i] = chapters.optString(i);
                    r.chapterCount = jinjiangChapterCount(values);
                }
            }
        }
        // The chapter count comes from the entries the script gathered, from either the site's
        // chapter list or any "/read-" links.
        if (site.equals("长佩文学")) {
            JSONArray chapters = d.optJSONArray("chapters");
            if (chapters != null) {
                String[] values = new String[chapters.length()];
                for (int i = 0; i < values.length; i++) values[i] = chapters.optString(i);
                r.chapterCount = longpeiChapterCount(values);
            }
            String head = body.substring(0, Math.min(2000, body.length()));
            // Looks for a category word right after the author's "著" in the page header, e.g. "某某
            // 著 纯爱·现代", capturing up to 8 further characters.
            r.genre = match(head, "著\\s*((?:纯爱|言情|百合|无CP|衍生)[^\\n\\r·]{0,8})");
            // Second try: a header line that consists only of a category word and at most 8 more
            // characters.
            if (r.genre.isEmpty()) {
                r.genre = match(head, "(?m)^\\s*((?:纯爱|言情|百合|无CP|衍生)[^\\n\\r]{0,8})\\s*$");
            }
            if (r.wordCount.isEmpty())
                r.wordCount = match(head, "([0-9]+(?:\\.[0-9]+)?\\s*(?:万|千|[wW])?\\s*字)")
                        .replaceAll("\\s+", "");
            JSONArray tags = d.optJSONArray("siteTags");
            if (tags != null) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.optString(i).trim();
                    if (!tag.isEmpty()) {
                        if (value.length() > 0) value.append(", ");
                        value.append(tag);
                    }
                }
                r.tags = value.toString();
            }
        }
        // Book-page fields on this site come from labelled lines in the first 4000 characters of
        // the info text.
        if (site.equals("豆瓣读书")) {
            String head = body.substring(0, Math.min(4000, body.length()));
            if (r.creator.isEmpty()) r.creator = match(head, "作者\\s*[：:]\\s*([^\\n\\r]+)");
            // Takes 20 to 5000 characters after the "内容简介" heading, stopping at the next "作者简介" or
            // "目录" heading or the end of the text.
            if (r.description.isEmpty())
                r.description = match(body, "内容简介\\s*[·\\s]*\\n((?s:.{20,5000}?))(?:\\n\\s*作者简介|\\n\\s*目录|$)");
            r.description = doubanDescription(r.description);
            if (r.releaseDate.isEmpty()) r.releaseDate = match(head, "出版年\\s*[：:]\\s*([12]\\d{3}(?:-\\d{1,2})?)");
            JSONArray tags = d.optJSONArray("siteTags");
            if (tags != null) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < Math.min(12, tags.length()); i++) {
                    String tag = tags.optString(i).trim();
                    if (!tag.isEmpty() && tag.length() <= 20) {
                        if (value.length() > 0) value.append("，");
                        value.append(tag);
                    }
                }
                r.tags = value.toString();
            }
        }
        if (site.equals("微信阅读") || site.equals("微信读书")) {
            // The script's word count comes from embedded state or the publication-info dialog.
            // Full-width commas are made ASCII so wordCount can parse them.
            String apiWordCount = wordCount(d.optString("wereadWordCount", "").replace("，", ","));
            // "0万字" is what wordCount yields for fewer than 500 words (e.g. 400 → 0.4 → rounds to
            // 0), so it is not trusted over the body text.
            if (!apiWordCount.isEmpty() && !apiWordCount.equals("0万字")) r.wordCount = apiWordCount;
            String head = body.substring(0, Math.min(5000, body.length()));
            if (r.creator.isEmpty())
                r.creator = match(head, "(?:作者|著)\\s*[：:]\\s*([^\\n\\r]{1,60})");
            if (r.wordCount.isEmpty()) r.wordCount = match(head, "([0-9]+(?:\\.[0-9]+)?\\s*万字)");
            if (r.chapterCount.isEmpty()) r.chapterCount = match(head, "(?:共|总计)\\s*(\\d+)\\s*章");
            r.description = doubanDescription(r.description);
        }
        // Film pages: the director comes from the "#info" block text, and the first 3000
        // characters of the body are the fallback.
        if (site.equals("豆瓣电影")) {
            String info = d.optString("movieInfo", "");
            String director = field(info, "导演", 100);
            if (director.isEmpty()) director = field(body.substring(0, Math.min(3000, body.length())), "导演", 100);
            // A found director replaces the creator that was cleared earlier.
            if (!director.isEmpty()) r.creator = director;
            JSONArray tags = d.optJSONArray("siteTags");
            StringBuilder value = new StringBuilder();
            if (tags != null) for (int i = 0; i < tags.length(); i++) {
                String tag = tags.optString(i).trim();
                if (!tag.isEmpty() && !tag.equals("中国大陆")) {
                    if (value.length() > 0) value.append("，");
                    value.append(tag);
                }
            }
            r.tags = value.toString();
            // The platform and the running time are both read from text near fixed headings; see
            // the helpers below.
            r.broadcastPlatform = doubanBroadcastPlatform(body);
            r.movieDuration = doubanMovieDuration(info);
            if (r.movieDuration.isEmpty())
                r.movieDuration = doubanMovieDuration(body.substring(0, Math.min(3000, body.length())));
        }
        // Generic chapter-count fallback for every site on this path, read from a "章节数" or "总章节"
        // label.
        if (r.chapterCount.isEmpty())
            r.chapterCount = match(body, "(?:章节数|总章节)\\s*[：:]?\\s*(\\d+)");
        // Radio-drama sites read author, studios, episode count, price and season out of the
        // free-text description, whose credit phrases follow no fixed layout.
        if (radio) {
            String author = radioAuthor(r.description);
            if (author.isEmpty()) author = radioAuthor(body);
            // A "…原著" credit in the description overrides any author found from labels, because on
            // these sites the labelled author is often the drama's own staff.
            if (!author.isEmpty()) r.creator = author;
            r.studio = radioStudios(r.description);
            r.episodeCount = radioEpisodes(r.description);
            // When the description states no count, 漫播 falls back to its list header text such as
            // "已完结 第24集".
            if (site.equals("漫播") && r.episodeCount.isEmpty()) {
                r.episodeCount = manboCompletedEpisodes(d.optString("manboEpisodeStatus", ""));
            }
            // Both price and season are derived here; priceYuan converts site coins to yuan and
            // radioSeason prefers a season stated in the title.
            r.price = priceYuan(r.description, site);
            r.seasonLabel = radioSeason(r.title, r.description);
            // Radio sites keep every tag without the 12-tag or length limit used by the generic
            // fallback below.
            JSONArray tags = d.optJSONArray("siteTags");
            if (tags != null) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.optString(i).trim();
                    if (!tag.isEmpty()) {
                        if (value.length() > 0) value.append("，");
                        value.append(tag);
                    }
                }
                r.tags = value.toString();
            }
        } else {
            // Non-radio sites read episodes and price from labelled lines in the body, keeping the
            // unit text, e.g. "24集" or "¥30元".
            if (r.episodeCount.isEmpty())
                r.episodeCount = match(body, "(?:总集数|集数|总期数|期数)\\s*[：:]?\\s*(\\d+\\s*(?:集|期)?)");
            r.price = match(body, "(?:价格|售价|原价|总价|定价)\\s*[：:]?\\s*([¥￥]?\\s*\\d+(?:\\.\\d+)?\\s*(?:元|钻|币)?)");
        }
        // Release-date fallback from labelled lines. It accepts year only, year-month or full
        // dates with -, ., / or 年月日 separators.
        if (r.releaseDate.isEmpty())
            r.releaseDate = match(body, "(?:上映日期|首播|发行时间|发表时间|创作时间|出版时间|出版年|开播时间)\\s*[：:]?\\s*([12]\\d{3}(?:[-./年]\\d{1,2})?(?:[-./月]\\d{1,2})?日?)");
        // Tag fallback for any site that has not filled tags yet: at most the first 12 tags, each
        // no longer than 20 characters.
        if (r.tags.isEmpty()) {
            JSONArray tags = d.optJSONArray("siteTags");
            StringBuilder value = new StringBuilder();
            if (tags != null)
                for (int i = 0; i < Math.min(12, tags.length()); i++) {
                    String tag = tags.optString(i).trim();
                    if (!tag.isEmpty() && tag.length() <= 20) {
                        if (value.length() > 0) value.append("，");
                        value.append(tag);
                    }
                }
            r.tags = value.toString();
        }
        if (site.equals("豆瓣电影")) {
            // For films only the year is kept. When no date was found, the year is taken from the
            // raw page title instead.
            String releaseYearSource = r.releaseDate.isEmpty() ? r.rawTitle : r.releaseDate;
            r.releaseDate = match(releaseYearSource, "([12]\\d{3})");
            // Drops a Latin-script name that follows a Chinese name, up to the next separator. For
            // example "张三 Zhang San、李四 Li Si" becomes "张三、李四".
            r.cast = r.cast.replaceAll("([\\p{IsHan}])\\s+[A-Za-z][^/、,，]*", "$1");
            r.description = doubanDescription(r.description);
        }
        // cleanManboCast runs before radioCastNames, so symbol characters and ASCII letters are
        // gone before the "配音演员" label is stripped.
        if (site.equals("漫播")) r.cast = cleanManboCast(r.cast);
        // chapterCount is emptied for the WeChat reading sites after all fallbacks, so those
        // imports never carry a chapter count.
        if (site.equals("微信阅读") || site.equals("微信读书")) r.chapterCount = "";
        if (radio) r.cast = radioCastNames(r.cast);
        // Genre and word count are normalized only for the two novel sites, after their
        // site-specific and body fallbacks have run.
        if (site.equals("晋江文学城") || site.equals("长佩文学")) {
            r.genre = genreCategory(r.genre);
            r.wordCount = wordCount(r.wordCount);
        }
        return r;
    }

    /**
     * Removes every occurrence of the "配音演员" label; a null value becomes "".
     */
    static String radioCastNames(String value) {
        return value != null ? value.replace("配音演员", "").trim() : "";
    }

    /**
     * Strips pictographic symbols and their modifiers code point by code point: Unicode
     * OTHER_SYMBOL characters, skin-tone modifiers, variation selectors, the zero-width joiner,
     * the combining keycap and tag characters. Iterating code points rather than chars keeps
     * surrogate pairs together.
     */
    static String cleanManboCast(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        value.codePoints().forEach(c -> {
            int type = Character.getType(c);
            if (type != Character.OTHER_SYMBOL
                    && !(c >= 0x1F3FB && c <= 0x1F3FF)
                    && c != 0xFE0F && c != 0xFE0E && c != 0x200D
                    && c != 0x20E3 && !(c >= 0xE0020 && c <= 0xE007F))
                out.appendCodePoint(c);
        });
        // After the symbols are gone, all ASCII letters and digits are removed as well, leaving
        // the Chinese names and separators.
        return out.toString().replaceAll("[A-Za-z0-9]", "").trim();
    }

    /**
     * Counts story chapters in a list of entry texts, skipping blank entries and entries whose
     * title starts with an extras keyword. Returns "" rather than "0" when nothing counts.
     */
    static String longpeiChapterCount(String[] blocks) {
        int count = 0;
        for (String block : blocks) {
            // Removes a leading "12." / "12、" index or a "第十二章"-style prefix so the keyword check
            // sees the chapter's own title.
            String line = block.trim().replaceFirst("^(?:\\d+[.．、]\\s*|第[0-9一二三四五六七八九十百千零〇两]+[章节回话]\\s*)", "");
            // An entry that is only a chapter number still counts as a chapter.
            if (line.isEmpty() && !block.trim().isEmpty()) {
                count++;
                continue;
            }
            // Extras are only detected at the start of the title, e.g. "番外一" is skipped but "第三章
            // 番外" is counted.
            if (line.matches("^(?:番外|特典|彩蛋|后记|附录|参考资料|作者的话|作者有话说|完结感言|小剧场|福利番外).*")) continue;
            if (!line.isEmpty()) count++;
        }
        return count != 0 ? String.valueOf(count) : "";
    }

    /**
     * Returns the highest main-story chapter number in an unbroken run starting at 1. Entries
     * without an index are skipped. The run stops at a gap, at an entry titled with "番外", or right
     * after an entry marked as the end of the main text.
     */
    static String jinjiangChapterCount(String[] blocks) {
        // Accepts "12." / "12、" style indices or "Chapter 12" / "chap. 12" in any letter case;
        // group 1 or group 2 holds the number.
        Pattern index = Pattern.compile("^(?:(\\d+)[.．、]|(?:chapter|chap\\.?)[\\s.:：-]*(\\d+))", Pattern.CASE_INSENSITIVE);
        int expected = 0;
        for (String block : blocks) {
            Matcher match = index.matcher(block.trim());
            if (!match.find()) continue;
            int number = Integer.parseInt(match.group(1) != null ? match.group(1) : match.group(2));
            // Any gap or repeat ends the count. For example indices 1, 2, 4 give "2", and a list
            // starting at 2 gives "".
            if (number != expected + 1) break;
            String title = block.substring(match.end()).trim().replaceFirst("^[\\[［【]\\s*", "");
            if (title.startsWith("番外")) break;
            expected = number;
            // The entry marking the end of the main text is still counted before the loop stops.
            if (title.contains("正文终章") || title.contains("正文完")) break;
        }
        return expected != 0 ? String.valueOf(expected) : "";
    }

    /**
     * Maps a free-text category to one of a small set of canonical labels, or to "" when nothing
     * matches. The checks run in order, so "无CP" wins over a later romance keyword.
     */
    static String genreCategory(String value) {
        String upper = value.trim().toUpperCase(Locale.ROOT);
        if (value.trim().equals("其他")) return "其他";
        // Uppercasing first lets "无cp" and "无CP" both match.
        if (upper.contains("无CP")) return "无cp";
        if (upper.contains("纯爱") || upper.contains("耽美") || upper.equals("BL")) return "耽美";
        if (upper.contains("言情") || upper.contains("古言") || upper.contains("现言") || upper.equals("BG")) return "言情";
        if (upper.startsWith("HISTORY") || upper.contains("历史")) return "历史";
        // Whole-value matches for a fixed list of non-fiction categories; uppercasing leaves these
        // Chinese labels unchanged.
        for (String genre : new String[]{"文学艺术", "个人成长", "哲学社科", "历史", "科普"})
            if (upper.equals(genre)) return genre;
        return "";
    }

    /**
     * Parses the first number with an optional 万, 千 or w multiplier and returns it in 万字 with one
     * decimal, dropping ".0". For example "123,456字" → 123456 → 12.3 → "12.3万字", and "50万字" →
     * "50万字". Returns "" when there is no number or it cannot be parsed, e.g. a bare comma.
     */
    static String wordCount(String value) {
        Matcher m = Pattern.compile("([0-9,]+(?:\\.[0-9]+)?)\\s*(万|千|[wW])?\\s*字?").matcher(value);
        if (!m.find()) return "";
        try {
            double number = Double.parseDouble(m.group(1).replace(",", ""));
            if ("万".equals(m.group(2)) || "w".equalsIgnoreCase(m.group(2))) number *= 10000;
            else if ("千".equals(m.group(2))) number *= 1000;
            // Dividing by 1000 and rounding before dividing by 10 rounds to the nearest 0.1万 (1000
            // words); 12,345 words become 1.2.
            double rounded = Math.round(number / 1000.0) / 10.0;
            return rounded == Math.floor(rounded) ? String.format(Locale.US, "%.0f万字", rounded)
                    : String.format(Locale.US, "%.1f万字", rounded);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Reduces a word count to a plain number of 万, e.g. "12.50万字" → "12.5" and "123,456字" → "12.3"
     * via wordCount. Null or unparseable input gives "".
     */
    static String wordCountNumber(String value) {
        String number = value == null ? "" : value.trim().replace(",", "");
        // Values already expressed in 万 or w only lose their unit. A bare number is taken as
        // already being in 万, and anything else goes through wordCount.
        if (number.matches("\\d+(?:\\.\\d+)?\\s*(?:万|[wW])字?"))
            number = number.replaceFirst("\\s*(?:万|[wW])字?$", "");
        else if (!number.matches("\\d+(?:\\.\\d+)?"))
            number = wordCount(number).replace("万字", "");
        if (!number.matches("\\d+(?:\\.\\d+)?")) return "";
        try {
            // stripTrailingZeros plus toPlainString turns "12.50" into "12.5" and "20.0" into "20"
            // without scientific notation.
            return new BigDecimal(number).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * First four-digit year beginning with 1 or 2, or "" for null or year-less text.
     */
    static String publicationYear(String value) {
        return value == null ? "" : match(value, "([12]\\d{3})");
    }

    /**
     * Finds the original author in a radio-drama description. It looks first for a clause ending
     * in "原著", such as "，作者名原著，", optionally preceded by a site name, and falls back to a labelled
     * "原著作者：" field.
     */
    static String radioAuthor(String text) {
        // The capture is lazy and limited to 30 characters without clause punctuation or colons,
        // and "原著" must be followed by clause punctuation, whitespace or the end of the text.
        String model = "(?:^|[，。；;\\n])\\s*(?:长佩文学|晋江文学城|起点中文网)?\\s*([^，。；;\\n：:]{1,30}?)\\s*原著(?=[，。；;\\s]|$)";
        String value = match(text, model);
        if (value.isEmpty())
            value = field(text, "(?:原著作者|原著|原作)", 35);
        // Everything up to the last @ is dropped, so "@作者名" and "微博@作者名" both become the bare
        // name.
        return value.replaceFirst("^.*[@＠]", "").trim();
    }

    /**
     * Collects production studios from a description into a "/"-joined list without duplicates, in
     * first-seen order. Three sources feed the same set: studio-like names directly followed by
     * 出品, 制作 or 录制; labelled "出品：…" lines or lines ending in such a role; and short lines joining
     * two parties with 携手 and similar words.
     */
    static String radioStudios(String text) {
        Pattern role = Pattern.compile(
                "(?:^|\\s)(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)(?:方|单位|组)?\\s*[:：]\\s*(.+)$");
        Pattern leadingRole = Pattern.compile(
                "(.{2,100}?)\\s*(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)(?:方|单位|组)?$");
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Non-breaking spaces and carriage returns are normalized. Slash-separated role labels and
        // comma-separated dates are split onto their own lines, so the per-line patterns below see
        // one credit at a time.
        String normalized = text.replace('\u00a0', ' ').replace('\r', '\n')
                .replaceAll("\\s*[/／]\\s*(?=(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)(?:方|单位|组)?\\s*[:：])", "\n")
                .replaceAll("[，,]\\s*(?=(?:19|20)\\d{2}年\\d{1,2}月)", "\n");
        // Catches names ending in 工作室, 文化, 声工场, FM or APP that are immediately followed by a role
        // word, even in the middle of a sentence.
        Matcher coupledStudios = Pattern.compile(
                "(?:^|[，,。；;\\n])\\s*[@＠]?([^，,。；;\\n]{2,40}?(?:工作室|文化|声工场|FM|APP))\\s*" +
                        "(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)+").matcher(normalized);
        while (coupledStudios.find()) addRadioStudios(values, coupledStudios.group(1));
        // Lines are also split at full stops, semicolons and exclamation marks, so each credit
        // sentence is tested on its own.
        for (String segment : normalized.split("[\\n。；;！!]+")) {
            String line = segment.trim();
            if (line.isEmpty()) continue;
            Matcher matcher = role.matcher(line);
            Matcher suffixMatcher = leadingRole.matcher(line);
            // The labelled "role：names" form is tried before "names + role" at the end of the
            // line, and only unlabelled short lines fall through to the partnership check.
            if (matcher.find()) addRadioStudios(values, matcher.group(1));
            else if (suffixMatcher.find()) addRadioStudios(values, suffixMatcher.group(1));
            else if (line.length() <= 60 && line.matches("[^：:]{2,60}(?:携手|联手|联合|联袂)[^：:]{2,60}"))
                addRadioStudios(values, line);
        }
        return String.join("/", values);
    }

    /**
     * Splits one raw credit string into individual studio names and adds those that pass the
     * filters. The set gives both de-duplication and insertion order.
     */
    private static void addRadioStudios(LinkedHashSet<String> values, String raw) {
        // Cuts leading context such as "…原著，" or "广播剧《剧名》…由" so that only the text naming the
        // producers remains.
        String value = raw.replaceFirst("^.*?原著[，,、\\s]*", "")
                .replaceFirst("^.*?广播剧《[^》]+》[^，,]{0,30}由", "")
                .replaceFirst("^由", "");
        // Splits on partnership words and on 与, 和, 、, commas, slashes, & and +, in both half- and
        // full-width forms.
        for (String item : value.split("携手|联手|联合|联袂|[与和、，,/／&＆+＋]")) {
            item = item.trim().replaceFirst("^[@＠：:\\s]+|[：:\\s]+$", "")
                    .replaceFirst("^(?:(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)(?:方|单位|组)?)+[：:\\s]*", "")
                    .replaceFirst("(?:\\s*(?:联合|联袂|独家|共同|合作)?(?:出品|制作|录制)(?:方|单位|组)?)+$", "")
                    .trim();
            // Fragments shorter than 2 or longer than 40 characters are discarded as noise or
            // whole sentences.
            if (item.length() < 2 || item.length() > 40) continue;
            // Fragments mentioning staff roles, release or payment wording, or a date are dropped
            // because they describe the drama rather than name a studio.
            if (!item.matches(".*(?:原著|广播剧|作品|出品人|制作人|全网|播出|更新|付费|免费|禁止|策划|导演|监制|编剧|(?:19|20)\\d{2}年|\\d{1,2}月\\d{1,2}日).*"))
                values.add(item);
        }
    }

    /**
     * True when a stored studio value contains "联袂" or a year-month date, both signs that a
     * description phrase was captured instead of clean names.
     */
    static boolean suspiciousRadioStudios(String value) {
        return value.contains("联袂")
                || Pattern.compile("(?:19|20)\\d{2}年\\d{1,2}月").matcher(value).find();
    }

    /**
     * Re-runs the same splitting and filtering on an existing "/"-joined value, returning the
     * cleaned names joined with "/".
     */
    static String cleanRadioStudios(String value) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        addRadioStudios(values, value);
        return String.join("/", values);
    }

    /**
     * The title is checked first: a multi-season title yields the parsed label and a single-season
     * title yields "全一季". Otherwise the first season phrase in the description is used, such as
     * "第二季（上）".
     */
    static String radioSeason(String title, String description) {
        SeasonTitle.Result parsed = SeasonTitle.parse(title);
        if (parsed.multi()) return parsed.label;
        if (parsed.single) return "全一季";
        String value = match(description, "(全一季|第[一二三四五六七八九十百零〇两0-9]+季(?:\\s*(?:[（(][上下](?:部|季|篇)?[）)]|[·•・\\s]?[上下](?:部|季|篇)?))?)");
        // The description match is parsed again with a dummy title prefix so it gets the same
        // label form as a title would. When that parse is not multi-season the raw match is
        // returned, which is "" if the description names no season.
        SeasonTitle.Result parsedDescription = SeasonTitle.parse("作品·" + value);
        return parsedDescription.multi() ? parsedDescription.label : value;
    }

    /**
     * Derives the main-story episode count from description text. Explicit "正剧" counts come first,
     * then a season total minus bonus episodes, then a total written in Chinese numerals, then any
     * "共n集" total. Returns "" when none match.
     */
    static String radioEpisodes(String text) {
        // NFKC turns full-width digits and letters into ASCII, and the space replacements let
        // \s-style gaps match.
        String value = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replace('\u00a0', ' ').replace('\u202f', ' ').replace('\u3000', ' ');
        // Handles the "正剧共12集" order; the next two patterns handle "共12集正剧" / "12集（正剧）" and
        // "第二季共12集正剧".
        String mainline = match(value, "正剧\\s*(?:共计|共|为|有|计)?\\s*[:：]?\\s*(\\d+)\\s*(?:集|期)");
        if (mainline.isEmpty()) mainline = match(value, "(?:[（(]\\s*共\\s*[)）]\\s*|共(?:计)?\\s*|总计\\s*|全\\s*)?(\\d+)\\s*(?:集|期)\\s*(?:[（(]\\s*正剧\\s*[)）]|正剧)");
        if (mainline.isEmpty()) mainline = match(value, "(?:全一季|第[一二三四五六七八九十0-9]+季)\\s*(?:共|为)?\\s*(\\d+)\\s*(?:集|期)\\s*正剧");
        if (!mainline.isEmpty()) return mainline;
        // Matches a season total with optional included extras, e.g. "全一季共24集，含2集番外". That example
        // gives 24 − 2 = "22"; without an extras clause the total is returned.
        Matcher excluded = Pattern.compile("(?:全一季|第[一二三四五六七八九十0-9]+季|最终季|完结季)\\s*(?:共(?:计)?|为)?\\s*(\\d+)\\s*(?:集|期)(?:[^。\\n]{0,30}?含\\s*(\\d+)\\s*(?:集|期)番外)?").matcher(value);
        if (excluded.find()) {
            int total = Integer.parseInt(excluded.group(1));
            int extras = excluded.group(2) == null ? 0 : Integer.parseInt(excluded.group(2));
            // When the extras are not fewer than the total, no meaningful count exists and "" is
            // returned.
            return total > extras ? String.valueOf(total - extras) : "";
        }
        // Totals written in Chinese numerals, such as "共二十集", are converted through
        // SeasonTitle.chineseNumber and used only when the result is positive.
        String chinese = match(value, "(?:共(?:计)?|总计|全)\\s*([一二三四五六七八九十百零〇两]+)\\s*(?:集|期)");
        if (!chinese.isEmpty()) {
            int number = SeasonTitle.chineseNumber(chinese);
            if (number > 0) return String.valueOf(number);
        }
        return match(value, "(?:共(?:计)?|总计)\\s*(\\d+)\\s*(?:集|期)");
    }

    /**
     * Returns the digits from a status line such as "已完结 第24集", or "" when the drama is not marked
     * finished.
     */
    static String manboCompletedEpisodes(String text) {
        return match(text, "已完结\\s*第?\\s*(\\d+)\\s*(?:集|期)");
    }

    /**
     * Converts a price in the description to yuan as a plain decimal string. An explicit 元 amount
     * is used as is; otherwise site coins are converted, diamonds divided by 10 on 猫耳FM and 红豆
     * divided by 100 elsewhere. For example "300钻" → "30" and "990红豆" → "9.9". Returns "" when
     * neither appears.
     */
    static String priceYuan(String text, String site) {
        String yuan = match(text, "([0-9,]+(?:\\.[0-9]+)?)\\s*元");
        // Commas are removed before BigDecimal parsing, and trailing zeros are stripped, so
        // "1,200.00元" becomes "1200".
        if (!yuan.isEmpty()) return new BigDecimal(yuan.replace(",", "")).stripTrailingZeros().toPlainString();
        String coin = match(text, "([0-9,]+(?:\\.[0-9]+)?)\\s*" + (site.equals("猫耳FM") ? "(?:钻石|钻)" : "红豆"));
        if (coin.isEmpty()) return "";
        // Division by 10 or 100 always has a finite decimal result, so BigDecimal.divide without a
        // rounding mode cannot throw here.
        BigDecimal denominator = site.equals("猫耳FM") ? BigDecimal.TEN : BigDecimal.valueOf(100);
        return new BigDecimal(coin.replace(",", "")).divide(denominator).stripTrailingZeros().toPlainString();
    }

    /**
     * Normalizes description whitespace. Line endings become \n, zero-width characters are
     * removed, and runs of spaces collapse. Spaces between Chinese characters or Chinese
     * punctuation are deleted, and more than one blank line is reduced to one.
     */
    static String doubanDescription(String value) {
        String text = value.replace("\r\n", "\n").replace('\r', '\n')
                .replace("\u200b", "").replace("\ufeff", "")
                .replaceAll("[\\p{Zs}\\t\\f]+", " ")
                .replaceAll(" *\\n *", "\n")
                .replaceAll("(?<=[\\p{IsHan}，。！？；：、（）《》“”]) +" +
                        "(?=[\\p{IsHan}，。！？；：、（）《》“”])", "")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
        // Douban-style pages may show a short intro, a "(展开全部)" line and then the full intro. When
        // that marker line is present the code tries to keep only the full version.
        Matcher marker = Pattern.compile("(?m)^\\s*[（(]\\s*展开全部\\s*[）)]\\s*$").matcher(text);
        if (!marker.find()) return text;
        String front = text.substring(0, marker.start()).replaceAll("\\s+", "");
        String rest = text.substring(marker.end()).replaceFirst("(?s)\\s*投诉\\s*$", "").trim();
        // The first 30 non-space characters before the marker act as a fingerprint. Fewer than 10
        // is too weak to compare, and the text is returned unchanged.
        String compact = front.substring(0, Math.min(30, front.length()));
        if (compact.length() < 10) return text;
        // The full part is used only when it starts with the same fingerprint, ignoring
        // whitespace. Its trailing "投诉" link text has already been removed.
        return rest.replaceAll("\\s+", "").startsWith(compact) ? rest : text;
    }

    /**
     * Finds the "在哪儿看这部…" heading and returns the first known streaming platform named within the
     * next 400 characters. A trailing "视频" is dropped, so "腾讯视频" becomes "腾讯". Returns "" if there
     * is no heading or no known name.
     */
    static String doubanBroadcastPlatform(String text) {
        Matcher h = Pattern.compile("在哪儿看这部(?:剧集|电视剧|电影)").matcher(text);
        if (!h.find()) return "";
        String tail = text.substring(h.end(), Math.min(text.length(), h.end() + 400));
        // The alternation order matters: "优酷视频" is listed before "优酷" so the longer name is
        // matched when present.
        Matcher m = Pattern.compile("腾讯视频|爱奇艺|优酷视频|优酷|芒果TV|芒果视频|哔哩哔哩|咪咕视频|搜狐视频|PP视频|央视频").matcher(tail);
        return m.find() ? m.group().replaceFirst("视频$", "") : "";
    }

    /**
     * Returns a running time in minutes from a line starting with "片长". "120分钟" gives "120", and
     * "2小时5分钟" gives 2×60+5 = "125". Text with no such line gives "".
     */
    static String doubanMovieDuration(String text) {
        Matcher minutes = Pattern.compile("(?m)^\\s*片长\\s*[：:]\\s*(\\d{1,4})\\s*(?:分钟|分)").matcher(text);
        if (minutes.find()) return minutes.group(1);
        Matcher hours = Pattern.compile("(?m)^\\s*片长\\s*[：:]\\s*(\\d{1,2})\\s*小时(?:\\s*(\\d{1,2})\\s*分钟)?").matcher(text);
        return hours.find()
                ? String.valueOf(Integer.parseInt(hours.group(1)) * 60 + (hours.group(2) == null ? 0 : Integer.parseInt(hours.group(2))))
                : "";
    }

    /**
     * Returns group 1 of the first match, trimmed, or "" when nothing matches. Every pattern
     * passed here must therefore define a capturing group.
     */
    private static String match(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * Reads a "label：value" field. name is inserted as a regex, so alternations like "(?:作者|原著)"
     * work. The value runs to the end of the line, a ┃ or a |, up to max characters, and trailing
     * punctuation and spaces are cut.
     */
    private static String field(String text, String name, int max) {
        Matcher m = Pattern.compile(name + "\\s*[：:]\\s*([^\\n\\r┃|]{1," + max + "})").matcher(text);
        return m.find() ? m.group(1).trim().replaceFirst("[，,。；;\\s]+$", "") : "";
    }
}
