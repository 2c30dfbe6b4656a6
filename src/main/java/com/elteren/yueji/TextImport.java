/*
 * Turns loosely formatted "label: value" text about a work into fields on a PageImport plus a few
 * extra Result fields, and builds the request text that asks for such input. parse finds every
 * label occurrence with FIELD; each match ends the previous label's value, which assign cleans,
 * cuts to one line unless it is descriptive, and routes by label. After that, fallbacks fill an
 * empty title from a 《》 title and an empty creator from author prose. Every field name the prompts
 * list is also a label in LABELS, so a reply in the requested format is recognised.
 */
package com.elteren.yueji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TextImport {

    /**
     * Because FIELD requires a separator or whitespace after the label, a shorter label that is a
     * prefix of a longer one cannot end a match early: on "封面链接：", 封面 fails on the next character
     * and the regex backtracks to 封面链接.
     */
    private static final String LABELS = "内容简介|作品简介|剧情简介|故事简介|小说简介|作品介绍|内容提要|内容概要|故事梗概|小说名称|作品名称|作品标题|书籍名称|原著作者|出版时间|出版日期|上线日期|发行时间|全文字数|总字数|字数统计|总章节数|章节数|总集数|本季集数|平台评分|评分来源|晋江评分|豆瓣评分|主要角色|主人公|主角姓名|作品链接|原文链接|书籍分类|系列名称|工作室|制作组|内容标签|作品标签|书名|标题|名称|作者|原著|原作|主角|角色|简介|文案|标签|关键词|题材|类型|分类|字数|章数|话数|集数|期数|售价|价格|定价|出版年|年份|首播|平台|网站|来源|主演|主役|配音|主创|CV|封面链接|封面|制作|出品|链接|网址|系列名|季别|Title|Author|Characters|Synopsis|Description|Summary|Tags|Genre|Cast|Year";
    /**
     * A label counts only at a line start or after spaces or list punctuation, and only when a
     * separator or whitespace follows; an English label after spaces needs a separator. So prose
     * such as "作者是…" or "the author wrote" is not split here.
     * Case-insensitive, so English labels may come back in any case.
     */
    private static final Pattern FIELD = Pattern.compile("(?mi)(?:^|[ \t]++(?![A-Za-z]+[\"”']?(?:\\*\\*)?[ \t]++(?![:：=|｜丨，,、·•—–-]))|[；;，,、·•|｜丨{\\[])[ \t]*(?:[-*•][ \t]*)?(?:\\*\\*)?[\"“']?(" + LABELS + ")[\"”']?(?:\\*\\*)?[ \t]*(?:[:：=|｜丨，,、·•—–-][ \t]*|[ \t]+)");
    /**
     * Takes the first unsigned integer or decimal, so "8.7/10" yields "8.7".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");
    /**
     * Whole string must be one 《》 pair holding 1 to 100 characters with no 》 inside.
     */
    private static final Pattern BRACKET_TITLE = Pattern.compile("^《([^》]{1,100})》$");
    private static final Pattern ANY_BRACKET_TITLE = Pattern.compile("《([^》\n]{1,100})》");
    /**
     * The captured name stops at a comma, full stop, semicolon or newline and holds at most 40
     * characters.
     */
    private static final Pattern PROSE_AUTHOR = Pattern.compile("(?:作者|原著作者)(?:是|为|：|:|\\s+)([^，。；;\n]{1,40})");

    static final class Result {
        /**
         * Counts stored values: a repeated label overwrites its field and is counted again, and
         * each fallback in parse adds one.
         */
        int fields;
        final PageImport page = new PageImport();
        String bookKind = "";
        String platform = "";
        String seriesTitle = "";
        String ratingSource = "";
    }

    static String prompt(String type) {
        return prompt(type, null);
    }

    /**
     * A null workTitle asks the reader to organise supplied material; a title asks them to look
     * the work up and output only the title if it is ambiguous. Any unknown type gets the default
     * field list with no notes.
     */
    static String prompt(String type, String workTitle) {
        String fields;
        String notes;
        switch (type) {
            case "书籍" -> {
                fields = "书名、分类（网络小说或出版读物）、题材、作者、主角、字数、章节数、标签、平台、出版年、平台评分、评分来源、作品链接、封面链接、作品简介";
                notes = "分类只写‘网络小说’或‘出版读物’。网络小说的题材只写言情、耽美、无cp、其他；出版读物只写文学艺术、个人成长、哲学社科、历史、科普、其他；无法归类则省略题材。字数用万字表示，例如‘12.5万字’；章节数只写数字；出版年只写四位年份。";
            }
            case "漫画" -> {
                fields = "标题、作者、主角、主创、工作室、章节数、标签、平台、年份、作品链接、封面链接、作品简介";
                notes = "主创填写创作人员姓名，不要当作角色或配音演员；章节数只写数字。";
            }
            case "电影" -> {
                fields = "标题、主演、年份、标签、平台评分、评分来源、作品链接、封面链接、剧情简介";
                notes = "主演只写最主要的前两位姓名，不附角色名或‘等’；年份只写四位年份。此文字导入入口不填写电影时长。";
            }
            case "广播剧" -> {
                fields = "标题、作者、平台、工作室、主角、主役、系列名称、季别、集数、价格、标签、作品链接、封面链接、作品简介";
                notes = "主役只写最主要的前两位配音演员姓名，不附角色名或‘等’；集数和价格只写数字；有明确多季关联时才写系列名称，季别只写数字。";
            }
            case "电视剧" -> {
                fields = "标题、主演、平台、集数、年份、标签、平台评分、评分来源、作品链接、封面链接、剧情简介";
                notes = "主演只写最主要的前两位姓名，不附角色名或‘等’；集数只写数字；年份只写四位年份。";
            }
            default -> {
                fields = "标题、作者、主角、标签、平台、年份、作品链接、封面链接、作品简介";
                notes = "";
            }
        }
        String scope = workTitle == null
                ? "请根据我提供的原始资料，整理一部" + type + "的作品资料，供阅记的‘从文字导入资料’功能识别。\n"
                : "我只提供作品名《" + workTitle + "》。请查找并核对这部" + type + "的作品资料，供阅记的‘从文字导入资料’功能识别。如有同名作品或无法确定，请仅输出标题字段，不要混用其他作品的信息。\n";
        // Asking for the description last matters to parse: a descriptive value keeps every line
        // up to the next label, so placed last it runs to the end of the text, while other values
        // keep only their first line.
        return scope
                + "只输出有可靠依据的字段，缺失或不确定的字段直接省略，不要猜测。简介必须是作品内容简介，不要用作者简介。\n"
                + "每行使用‘字段名：内容’格式，不要添加表格、JSON、Markdown 标记或解释。可用字段："
                + fields + "。\n"
                + notes
                + "标签和人物姓名用顿号分隔；评分只写原平台数字；链接只保留完整的 https 地址；简介尽量写成一行，并放在最后。不要输出阅读状态、个人评分、足迹或摘抄。";
    }

    static Result parse(String text) {
        Result result = new Result();
        // Line endings become \n so (?m)^ and firstLine see every line, and non-breaking spaces
        // become plain spaces so the [ \t] classes in FIELD match them. Null input becomes empty
        // and yields a Result with zero fields.
        String source = text == null ? "" : text.replace("\r\n", "\n")
                .replace('\r', '\n').replace('\u00A0', ' ');
        Matcher matcher = FIELD.matcher(source);
        String currentLabel = null;
        int valueStart = 0;
        int firstLabel = -1;
        // Each label's value runs until the next recognised label.
        while (matcher.find()) {
            if (firstLabel < 0) firstLabel = matcher.start();
            if (currentLabel != null) {
                // FIELD consumes the punctuation before a label, so in "书名：A，作者：B" the "，" belongs
                // to the 作者 match and the 书名 value is just "A".
                assign(result, currentLabel, source.substring(valueStart, matcher.start()).trim());
            }
            currentLabel = matcher.group(1);
            valueStart = matcher.end();
        }
        if (currentLabel != null) {
            assign(result, currentLabel, source.substring(valueStart).trim());
        }
        // Text before the first label gives a title only when it is exactly one 《》 title; with no
        // labels at all, the whole text is checked.
        String leading = firstLabel < 0 ? source.trim() : source.substring(0, firstLabel).trim();
        Matcher bracket = BRACKET_TITLE.matcher(leading);
        if (result.page.title.isEmpty() && bracket.matches()) {
            result.page.title = bracket.group(1).trim();
            result.fields++;
        }
        if (result.page.title.isEmpty()) {
            // Searches the whole source, so a 《》 mention inside any value, such as the
            // description, can become the title.
            Matcher embeddedBracket = ANY_BRACKET_TITLE.matcher(source);
            if (embeddedBracket.find()) {
                result.page.title = embeddedBracket.group(1).trim();
                result.fields++;
            }
        }
        if (result.page.creator.isEmpty()) {
            // Catches forms FIELD rejects, such as "作者是…", where 是 is not a separator.
            Matcher prose = PROSE_AUTHOR.matcher(source);
            if (prose.find()) {
                result.page.creator = prose.group(1).trim();
                result.fields++;
            }
        }
        return result;
    }

    private static void assign(Result result, String label, String value) {
        value = cleanValue(value);
        if (value.isEmpty()) return;
        boolean descriptive = label.matches("(?i)内容简介|作品简介|剧情简介|故事简介|小说简介|作品介绍|内容提要|内容概要|故事梗概|简介|文案|Synopsis|Description|Summary");
        if (!descriptive) value = firstLine(value);
        PageImport page = result.page;
        // Lower-casing lets English labels matched case-insensitively by FIELD reach the
        // lower-case cases; "CV" arrives as "cv".
        switch (label.toLowerCase()) {
            case "标题", "名称", "书名", "作品名称", "书籍名称", "作品标题", "小说名称", "title" -> {
                Matcher bracketTitle = BRACKET_TITLE.matcher(value);
                // A title wrapped in 《》 is stored without the brackets.
                page.title = bracketTitle.matches()
                        ? bracketTitle.group(1).trim() : value;
            }
            case "作者", "原著作者", "原作", "原著", "author" -> page.creator = value;
            case "章节数", "总章节数", "话数", "章数" -> {
                page.chapterCount = number(value);
                if (page.chapterCount.isEmpty()) return;
            }
            case "字数", "全文字数", "总字数", "字数统计" -> page.wordCount = value;
            case "主角", "角色", "主人公", "characters", "主角姓名", "主要角色" -> page.characters = people(value);
            case "标签", "内容标签", "作品标签", "关键词", "tags" -> page.tags = value;
            case "分类", "书籍分类" -> {
                // Mentions of 出版 or 网络/网文 choose the book kind instead of a genre; "网络小说" sets
                // bookKind and leaves genre untouched.
                if (value.contains("出版")) {
                    result.bookKind = "出版读物";
                } else if (value.contains("网络") || value.contains("网文")) {
                    result.bookKind = "网络小说";
                } else {
                    page.genre = value;
                }
            }
            case "类型", "题材", "genre" -> page.genre = value;
            case "平台", "来源", "网站" -> result.platform = value;
            case "评分来源" -> result.ratingSource = value;
            case "平台评分" -> {
                page.sourceRating = number(value);
                if (page.sourceRating.isEmpty()) return;
            }
            case "晋江评分" -> {
                page.jinjiangRating = number(value);
                result.ratingSource = "晋江文学城";
                if (page.jinjiangRating.isEmpty()) return;
            }
            case "豆瓣评分" -> {
                page.doubanRating = number(value);
                result.ratingSource = "豆瓣";
                if (page.doubanRating.isEmpty()) return;
            }
            case "年份", "首播", "year", "出版年", "上线日期", "出版日期", "出版时间", "发行时间" -> page.releaseDate = value;
            case "价格", "售价", "定价" -> {
                page.price = number(value);
                if (page.price.isEmpty()) return;
            }
            case "配音", "主创", "cast", "cv", "主演", "主役" -> page.cast = people(value);
            case "出品", "制作", "制作组", "工作室" -> page.studio = value;
            case "集数", "总集数", "本季集数", "期数" -> {
                page.episodeCount = number(value);
                if (page.episodeCount.isEmpty()) return;
            }
            case "系列名", "系列名称" -> result.seriesTitle = value;
            case "季别" -> page.seasonLabel = value;
            case "封面", "封面链接" -> {
                if (!value.startsWith("https://")) return;
                // Only the first whitespace-separated token is kept, dropping any remark after the
                // address.
                page.cover = value.split("\\s+")[0];
            }
            case "链接", "网址", "作品链接", "原文链接" -> {
                if (!value.startsWith("https://")) return;
                page.url = value.split("\\s+")[0];
            }
            case "summary", "description", "synopsis", "简介", "内容简介", "作品简介", "剧情简介",
                    "故事简介", "小说简介", "作品介绍", "内容提要", "内容概要", "故事梗概", "文案" ->
                    page.description = value;
            default -> { return; }
        }
        // Reached only by cases that did not return early, so each stored value adds exactly one.
        result.fields++;
    }

    private static String number(String value) {
        // ASCII commas are removed first, so "12,345章" gives "12345" rather than "12".
        Matcher matcher = NUMBER.matcher(value.replace(",", ""));
        return matcher.find() ? matcher.group() : "";
    }

    private static String firstLine(String value) {
        // Limit 2 splits only at the first newline.
        return value.split("\n", 2)[0].trim();
    }

    private static String people(String value) {
        // Interpuncts between names become slashes, so "A · B" becomes "A/B"; other separators
        // such as 顿号 stay as written.
        return value.replaceAll("\\s*[·•]\\s*", "/");
    }

    /**
     * Strips leading quotes, one trailing list separator or closing brace, then trailing quotes:
     * the value "A", becomes A", then A", then A.
     */
    private static String cleanValue(String value) {
        value = value.trim()
                .replaceFirst("^[\"“']+", "")
                .trim()
                .replaceFirst("[ \t]*[,，、·•;；|｜丨}]?[ \t]*$", "")
                .trim()
                .replaceFirst("[\"”']+$", "")
                .trim();
        // Removes one pair of bold markers; the length check ensures text remains between them.
        if (value.startsWith("**") && value.endsWith("**") && value.length() > 4) {
            value = value.substring(2, value.length() - 2).trim();
        }
        return value;
    }
}
