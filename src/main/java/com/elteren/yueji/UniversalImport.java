/*
 * Turns a JSON text in the fixed AI import format into a Result whose Items hold validated,
 * normalised works, footprints, quotes, lists and related-work references, skipping and counting
 * bad entries. parse must run first. describe builds a preview of one Item, while fillEmpty,
 * hasFootprint and hasQuote let saving code merge an Item into an existing work without
 * overwriting or duplicating. After saving, linkRelated takes ids in the same order as
 * result.items, with zero or less marking an unsaved item, and links related works by title and
 * type.
 */
package com.elteren.yueji;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON import for files in the "yueji-ai-import" format, typically produced by an AI from the user's records. */
final class UniversalImport
{
    /**
     * parse accepts a file only when this string and VERSION match exactly, and prompt writes the
     * same two values literally, so a change here must also be made in the prompt text.
     */
    static final String FORMAT = "yueji-ai-import";
    static final int VERSION = 1;

    /** A single copyable prompt: the user only pastes the work record and asks AI to organise it. */
    static String prompt()
    {
        // The type names, statuses, units and quote kinds listed here must stay in step with what
        // parse accepts (Store.TYPES, Store.STATUSES and the literal lists below), or AI output
        // that follows the prompt will be skipped.
        return "请把我提供的作品记录整理成一个可导入「阅记」的 UTF-8 JSON 文件，并给我 .json 文件。"
            + "只根据原始资料填写，不搜索、不猜测、不补造日期、评分、平台或情节；"
            + "不能明确对应的内容直接舍弃。只输出有效 JSON，不加 Markdown 代码围栏或解释。\n\n"
            + "顶层固定为 {\"format\":\"yueji-ai-import\",\"version\":1,\"works\":[...]}。"
            + "works 中每项必须有 title（作品名）和 type（只能是书籍、电视剧、广播剧、漫画、电影之一），"
            + "可另有 details、lists、relatedWorks、footprints、quotes。"
            + "只填写该作品类型在阅记有对应栏位的内容；缺失的字段直接省略，不要写 null、空字符串或占位符。\n\n"
            + "details 可填写：creator（作者／原著作者）、genre（题材）、bookKind（书籍分类：网络小说或出版读物）、cast（主演／主役／主创）、"
            + "characters（主角）、wordCount（字数）、chapterCount（章节／话数）、episodeCount（集数；电影填时长分钟数）、"
            + "price（售价元）、releaseDate（出版年份／上线日期／年份）、description（作品简介）、platform（平台）、"
            + "sourceUrl（作品链接）、coverUrl（https 封面链接）、tags（标签数组）、studio（工作室）、platformRating（平台评分）、"
            + "platformRatingSource（评分来源平台）、purchased（是否已购，布尔值）、seriesTitle（系列名）、seriesSourceUrl（系列链接）、seasonLabel（册别／季别，如 S2）、"
            + "seriesTotal（总册／季数）、category（阅记已有的自定义分类名）。"
            + "lists 是所属清单名数组；relatedWorks 是关联作品数组，每项写 {\"title\":\"作品名\",\"type\":\"书籍\"}，"
            + "type 也只能选五种作品类型之一，只写原资料明确说明的关联。"
            + "不要把作者简介写进 description。\n\n"
            + "footprints 是足迹数组。每项必须有 day（YYYY-MM-DD）和 status"
            + "（想看、进行中、已完成、暂停、弃看）；可有 time（HH:mm）、progress（进度整数）、"
            + "unit（章／字／集／期／话）、thoughts（感想）、rating（个人评分，0 到 10，半分为一格）、"
            + "watchMode（电影观看方式：影院或流媒体）、watchPlace（影院名称或流媒体平台）。"
            + "没有明确日期的足迹不要输出；按日期和时间从早到晚排列。同一作品可以有多条足迹。\n\n"
            + "quotes 是摘抄、积累和漫画剧情介绍数组。每项必须有 kind 和 body："
            + "kind 只能是 quote（摘抄）、accumulation（字词积累）或 comic_plot（漫画剧情介绍）；"
            + "可有 chapter（章节／位置）、comment（我的想法；积累时为释义）、day（YYYY-MM-DD）。"
            + "原资料没有日期就省略 day，阅记会标记为日期未知；不得使用今天代替。"
            + "漫画剧情介绍每部作品最多一条。\n\n"
            + "示例：{\"format\":\"yueji-ai-import\",\"version\":1,\"works\":"
            + "[{\"title\":\"示例作品\",\"type\":\"书籍\",\"details\":{\"creator\":\"示例作者\",\"tags\":[\"文学\"]},"
            + "\"lists\":[\"待读\"],\"footprints\":[{\"day\":\"2025-03-12\",\"status\":\"进行中\","
            + "\"progress\":12,\"unit\":\"章\"}],\"quotes\":[{\"kind\":\"quote\",\"body\":\"示例摘抄\","
            + "\"chapter\":\"第十二章\"}]}]}\n\n"
            + "示例只说明结构，不要把示例作品放进实际文件。请保留原文换行，确保 JSON 转义正确；记录很多时可以拆成多个同格式文件。";
    }

    /**
     * Holds what one parse call produces: the items that passed checks plus counts of rejected
     * works, footprints and quotes for reporting; fileFingerprint and batchId are left at their
     * defaults by parse.
     */
    static final class Result
    {
        /**
         * Keeps input order minus skipped works, and savedIds and the ids given to linkRelated are
         * indexed in this same order.
         */
        final List<Item> items = new ArrayList<>();
        String fileFingerprint = "";
        int skippedFootprints;
        int skippedQuotes;
        int skippedWorks;
        long batchId;
        /**
         * Allocated at the end of parse with one zero slot per item; linkRelated treats a slot
         * still at zero or below as an item that was not saved.
         */
        long[] savedIds;
    }

    /**
     * Pairs a Store.Work with the data parse collects that is not set on the work itself: its
     * footprints, quotes, list names, related-work references, category name and cover link.
     */
    static final class Item
    {
        final Store.Work work = new Store.Work();
        final List<Store.Footprint> footprints = new ArrayList<>();
        final List<Store.Quote> quotes = new ArrayList<>();
        final List<String> lists = new ArrayList<>();
        final List<RelatedWork> relatedWorks = new ArrayList<>();
        String category = "";
        /**
         * Holds only an https link; any other value is reduced to empty by https().
         */
        String coverUrl = "";
    }

    /**
     * A reference to another work by cleaned title and one of Store.TYPES, resolved to an id only
     * in linkRelated.
     */
    static final class RelatedWork { String title = "", type = ""; }

    /**
     * Throws on malformed JSON, a wrong format or version, a missing or empty works array, more
     * than 1000 works, more than 2000 footprints or 5000 quotes in any one work, or no usable work
     * at all. Other bad entries are skipped and counted.
     */
    static Result parse(String raw) throws Exception
    {
        String text = raw == null ? "" : raw.trim();
        // A leading byte-order mark would make the JSON constructor fail, so it is removed along
        // with any whitespace that follows it.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1).trim();
        JSONObject root = new JSONObject(text);
        // A missing version reads as -1 and a missing format reads as empty, so files without
        // either field are rejected here.
        if (!FORMAT.equals(root.optString("format")) || root.optInt("version", -1) != VERSION)
            throw new IllegalArgumentException("不是兼容的阅记 AI 通用导入文件");
        JSONArray worksJson = root.optJSONArray("works");
        if (worksJson == null || worksJson.length() == 0)
            throw new IllegalArgumentException("文件中没有作品");
        if (worksJson.length() > 1000)
            throw new IllegalArgumentException("作品超过 1000 部，请分批导入");
        Result result = new Result();
        for (int index = 0; index < worksJson.length(); index++) {
            JSONObject workObject = worksJson.optJSONObject(index);
            if (workObject == null) { result.skippedWorks++; continue; }
            // The title is cleaned before the checks, so a title that cleans down to nothing
            // counts as a skipped work, as does any type not exactly in Store.TYPES.
            String title = ImportedTitle.clean(value(workObject, "title")), type = value(workObject, "type");
            if (title.isEmpty() || title.length() > 300 || !Arrays.asList(Store.TYPES).contains(type)) {
                result.skippedWorks++;
                continue;
            }
            Item item = new Item();
            Store.Work work = item.work;
            work.title = title;
            work.type = type;
            JSONObject details = workObject.optJSONObject("details");
            if (details != null) {
                work.creator = value(details, "creator");
                work.genre = value(details, "genre");
                String bookKind = value(details, "bookKind");
                // bookKind is kept only for books and only with one of the two listed values;
                // otherwise the work keeps its default.
                if (type.equals("书籍") && (bookKind.equals("网络小说") || bookKind.equals("出版读物"))) work.bookKind = bookKind;
                work.cast = value(details, "cast");
                work.characters = value(details, "characters");
                work.wordCount = value(details, "wordCount");
                work.chapterCount = value(details, "chapterCount");
                work.episodeCount = value(details, "episodeCount");
                work.price = value(details, "price");
                work.releaseDate = value(details, "releaseDate");
                work.description = value(details, "description");
                work.platform = value(details, "platform");
                work.sourceUrl = webUrl(value(details, "sourceUrl"));
                item.coverUrl = https(value(details, "coverUrl"));
                work.tags = tags(details.opt("tags"));
                work.studio = value(details, "studio");
                work.doubanRating = value(details, "doubanRating");
                work.jinjiangRating = value(details, "jinjiangRating");
                work.platformRating = value(details, "platformRating");
                work.platformRatingSource = value(details, "platformRatingSource");
                // When no platformRating is given, jinjiangRating takes priority over
                // doubanRating, and the source label follows whichever was used. For example, with
                // jinjiangRating "8.1" and doubanRating "7.5", the rating becomes "8.1" with the
                // first label. With neither present, both fields end up empty.
                if (work.platformRating.isEmpty()) {
                    work.platformRating = !work.jinjiangRating.isEmpty() ? work.jinjiangRating : work.doubanRating;
                    work.platformRatingSource = work.platformRating.isEmpty() ? ""
                        : !work.jinjiangRating.isEmpty() ? "晋江文学城" : "豆瓣";
                }
                work.purchased = details.optBoolean("purchased", false);
                work.seriesTitle = value(details, "seriesTitle");
                work.seriesSourceUrl = webUrl(value(details, "seriesSourceUrl"));
                work.seasonLabel = value(details, "seasonLabel");
                work.seriesTotal = nonnegative(details, "seriesTotal");
                item.category = value(details, "category");
            }
            JSONArray listsJson = workObject.optJSONArray("lists");
            // Only the first 100 entries are read; each name is trimmed and kept if it is
            // non-empty, at most 100 characters and not already present.
            if (listsJson != null) for (int listIndex = 0; listIndex < Math.min(listsJson.length(), 100); listIndex++) {
                String list = listsJson.optString(listIndex, "").trim();
                if (!list.isEmpty() && list.length() <= 100 && !item.lists.contains(list)) item.lists.add(list);
            }
            JSONArray relatedJson = workObject.optJSONArray("relatedWorks");
            // Only the first 100 entries are read, and rejected related entries are dropped
            // without being counted in any skip counter.
            if (relatedJson != null) for (int relatedIndex = 0; relatedIndex < Math.min(relatedJson.length(), 100); relatedIndex++) {
                JSONObject relatedObject = relatedJson.optJSONObject(relatedIndex);
                if (relatedObject == null) continue;
                RelatedWork related = new RelatedWork();
                related.title = ImportedTitle.clean(value(relatedObject, "title"));
                related.type = value(relatedObject, "type");
                if (!related.title.isEmpty() && Arrays.asList(Store.TYPES).contains(related.type))
                    item.relatedWorks.add(related);
            }
            JSONArray footprints = workObject.optJSONArray("footprints");
            if (footprints != null) {
                // Too many footprints aborts the whole parse instead of skipping, so no part of
                // the file is imported.
                if (footprints.length() > 2000)
                    throw new IllegalArgumentException("《" + title + "》足迹超过 2000 条，请分批导入");
                for (int footprintIndex = 0; footprintIndex < footprints.length(); footprintIndex++) {
                    JSONObject footprintObject = footprints.optJSONObject(footprintIndex);
                    // A footprint needs a real calendar day and one of Store.STATUSES; anything
                    // else is counted as skipped.
                    if (footprintObject == null || !day(value(footprintObject, "day"))
                        || !Arrays.asList(Store.STATUSES).contains(value(footprintObject, "status"))) {
                        result.skippedFootprints++;
                        continue;
                    }
                    Store.Footprint footprint = new Store.Footprint();
                    footprint.day = value(footprintObject, "day");
                    footprint.status = value(footprintObject, "status");
                    String time = value(footprintObject, "time");
                    // Only 24-hour HH:mm from 00:00 to 23:59 is kept; "9:05" or "24:00" leave the
                    // footprint's default time.
                    if (time.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) footprint.time = time;
                    footprint.progress = nonnegative(footprintObject, "progress");
                    String unit = value(footprintObject, "unit");
                    if (Arrays.asList("章", "字", "集", "期", "话").contains(unit)) footprint.unit = unit;
                    footprint.thoughts = value(footprintObject, "thoughts");
                    footprint.rating = rating(footprintObject, "rating");
                    // Films and the 想看 status carry no progress, so any progress or unit that was
                    // read is cleared.
                    if (type.equals("电影") || footprint.status.equals("想看")) { footprint.progress = 0; footprint.unit = ""; }
                    // A personal rating survives only on 已完成 or 弃看 footprints.
                    if (!footprint.status.equals("已完成") && !footprint.status.equals("弃看")) footprint.rating = 0;
                    if (type.equals("电影")) {
                        String mode = value(footprintObject, "watchMode");
                        // watchPlace is stored only together with a valid watch mode, and only for
                        // films.
                        if (mode.equals("影院") || mode.equals("流媒体")) {
                            footprint.watchMode = mode;
                            footprint.watchPlace = value(footprintObject, "watchPlace");
                        }
                    }
                    footprint.origin = "external_import";
                    item.footprints.add(footprint);
                }
                // Both fields are zero-padded fixed-width strings, so string order equals time
                // order, e.g. 2025-03-12 08:05 sorts before 2025-03-12 20:30. List.sort is stable,
                // so identical day and time keep file order.
                item.footprints.sort((first, second) -> {
                    int byDay = first.day.compareTo(second.day);
                    return byDay == 0 ? first.time.compareTo(second.time) : byDay;
                });
            }
            JSONArray quotes = workObject.optJSONArray("quotes");
            if (quotes != null) {
                if (quotes.length() > 5000)
                    throw new IllegalArgumentException("《" + title + "》摘抄超过 5000 条，请分批导入");
                for (int quoteIndex = 0; quoteIndex < quotes.length(); quoteIndex++) {
                    JSONObject quoteObject = quotes.optJSONObject(quoteIndex);
                    if (quoteObject == null) { result.skippedQuotes++; continue; }
                    String kind = value(quoteObject, "kind"), body = value(quoteObject, "body");
                    // Comics accept only comic_plot quotes and every other type rejects
                    // comic_plot; the body must be non-empty and at most 100000 characters.
                    if (!Arrays.asList("quote", "accumulation", "comic_plot").contains(kind) || body.isEmpty()
                        || body.length() > 100000 || type.equals("漫画") && !kind.equals("comic_plot")
                        || !type.equals("漫画") && kind.equals("comic_plot")) { result.skippedQuotes++; continue; }
                    String day = value(quoteObject, "day");
                    // A missing day is allowed and stays empty, which describe shows as 日期未知, but
                    // a present day that fails the check skips the quote.
                    if (!day.isEmpty() && !day(day)) { result.skippedQuotes++; continue; }
                    Store.Quote quote = new Store.Quote();
                    quote.kind = kind;
                    quote.body = body;
                    quote.chapter = value(quoteObject, "chapter");
                    quote.comment = value(quoteObject, "comment");
                    quote.day = day;
                    item.quotes.add(quote);
                }
            }
            result.items.add(item);
        }
        // Reached when every work was skipped, which parse treats as an error rather than
        // returning an empty result.
        if (result.items.isEmpty()) throw new IllegalArgumentException("没有可导入的作品，请检查作品名和类型");
        result.savedIds = new long[result.items.size()];
        return result;
    }

    /**
     * Copies a field from incoming only where target's field is empty, or seriesTotal is zero, and
     * incoming has a value, so existing data is never overwritten. Title, type, bookKind and
     * purchased are never touched. Returns true if at least one field changed, so the caller can
     * tell whether the work needs saving.
     */
    static boolean fillEmpty(Store.Work target, Store.Work incoming)
    {
        boolean changed = false;
        if (target.creator.isEmpty() && !incoming.creator.isEmpty()) { target.creator = incoming.creator; changed = true; }
        if (target.genre.isEmpty() && !incoming.genre.isEmpty()) { target.genre = incoming.genre; changed = true; }
        if (target.cast.isEmpty() && !incoming.cast.isEmpty()) { target.cast = incoming.cast; changed = true; }
        if (target.characters.isEmpty() && !incoming.characters.isEmpty()) { target.characters = incoming.characters; changed = true; }
        if (target.wordCount.isEmpty() && !incoming.wordCount.isEmpty()) { target.wordCount = incoming.wordCount; changed = true; }
        if (target.chapterCount.isEmpty() && !incoming.chapterCount.isEmpty()) { target.chapterCount = incoming.chapterCount; changed = true; }
        if (target.episodeCount.isEmpty() && !incoming.episodeCount.isEmpty()) { target.episodeCount = incoming.episodeCount; changed = true; }
        if (target.price.isEmpty() && !incoming.price.isEmpty()) { target.price = incoming.price; changed = true; }
        if (target.releaseDate.isEmpty() && !incoming.releaseDate.isEmpty()) { target.releaseDate = incoming.releaseDate; changed = true; }
        if (target.description.isEmpty() && !incoming.description.isEmpty()) { target.description = incoming.description; changed = true; }
        if (target.platform.isEmpty() && !incoming.platform.isEmpty()) { target.platform = incoming.platform; changed = true; }
        if (target.sourceUrl.isEmpty() && !incoming.sourceUrl.isEmpty()) { target.sourceUrl = incoming.sourceUrl; changed = true; }
        if (target.tags.isEmpty() && !incoming.tags.isEmpty()) { target.tags = incoming.tags; changed = true; }
        if (target.studio.isEmpty() && !incoming.studio.isEmpty()) { target.studio = incoming.studio; changed = true; }
        // The rating and its source move as a pair, so the source always describes the copied
        // value, even if target already had a source of its own.
        if (target.platformRating.isEmpty() && !incoming.platformRating.isEmpty()) {
            target.platformRating = incoming.platformRating;
            target.platformRatingSource = incoming.platformRatingSource;
            changed = true;
        }
        if (target.seriesTitle.isEmpty() && !incoming.seriesTitle.isEmpty()) { target.seriesTitle = incoming.seriesTitle; changed = true; }
        if (target.seriesSourceUrl.isEmpty() && !incoming.seriesSourceUrl.isEmpty()) { target.seriesSourceUrl = incoming.seriesSourceUrl; changed = true; }
        if (target.seasonLabel.isEmpty() && !incoming.seasonLabel.isEmpty()) { target.seasonLabel = incoming.seasonLabel; changed = true; }
        if (target.seriesTotal == 0 && incoming.seriesTotal > 0) { target.seriesTotal = incoming.seriesTotal; changed = true; }
        return changed;
    }

    /**
     * Builds a plain-text preview of one item: the work fields that are not empty, then at most 50
     * footprints and 50 quotes with long texts shortened by preview, plus a note on how many more
     * entries will still be saved.
     */
    static String describe(Item item)
    {
        Store.Work work = item.work;
        StringBuilder summary = new StringBuilder();
        summary.append("《").append(work.title).append("》 · ").append(work.type).append('\n');
        append(summary, "作者／原著", work.creator);
        append(summary, "题材", work.genre);
        if (work.type.equals("书籍")) append(summary, "书籍分类", work.bookKind);
        append(summary, "主演／主役／主创", work.cast);
        append(summary, "主角", work.characters);
        append(summary, "字数", work.wordCount);
        append(summary, "章节／话数", work.chapterCount);
        append(summary, "集数／时长", work.episodeCount);
        append(summary, "售价", work.price);
        append(summary, "出版／上线", work.releaseDate);
        append(summary, "平台", work.platform);
        append(summary, "作品链接", work.sourceUrl);
        append(summary, "封面链接", item.coverUrl);
        append(summary, "标签", work.tags);
        append(summary, "工作室", work.studio);
        append(summary, "平台评分", work.platformRating);
        if (work.purchased) summary.append("已购\n");
        append(summary, "系列", work.seriesTitle);
        append(summary, "系列链接", work.seriesSourceUrl);
        append(summary, "册别／季别", work.seasonLabel);
        if (work.seriesTotal > 0) summary.append("总册／季数：").append(work.seriesTotal).append('\n');
        append(summary, "自定义分类", item.category);
        // With no lists the join yields an empty string, which append then leaves out.
        append(summary, "所属清单", String.join("、", item.lists));
        for (RelatedWork related : item.relatedWorks) append(summary, "关联作品", related.title + " · " + related.type);
        append(summary, "作品简介", preview(work.description, 3000));
        summary.append("\n足迹（").append(item.footprints.size()).append("）\n");
        for (int index = 0; index < Math.min(50, item.footprints.size()); index++) {
            Store.Footprint footprint = item.footprints.get(index);
            // Produces lines such as "2025-03-12 20:30 · 进行中 · 12章", adding rating, watch mode and
            // thoughts only when present.
            summary.append(footprint.day).append(footprint.time.isEmpty() ? "" : " " + footprint.time)
                .append(" · ").append(footprint.status);
            if (footprint.progress > 0) summary.append(" · ").append(footprint.progress).append(footprint.unit);
            // A rating of zero doubles as no rating, because parse stores 0 for both.
            if (footprint.rating > 0) summary.append(" · ").append(Store.ratingText(footprint.rating)).append("分");
            if (!footprint.watchMode.isEmpty())
                summary.append(" · ").append(footprint.watchMode).append(' ').append(footprint.watchPlace);
            if (!footprint.thoughts.isEmpty()) summary.append("\n").append(preview(footprint.thoughts, 1000));
            summary.append("\n\n");
        }
        // For 73 footprints the first 50 are shown and the note reads "其余 23 条".
        if (item.footprints.size() > 50)
            summary.append("其余 ").append(item.footprints.size() - 50).append(" 条将在保存时一并导入。\n");
        summary.append("摘抄／积累（").append(item.quotes.size()).append("）\n");
        for (int index = 0; index < Math.min(50, item.quotes.size()); index++) {
            Store.Quote quote = item.quotes.get(index);
            summary.append(quote.kind.equals("accumulation") ? "积累" : quote.kind.equals("comic_plot") ? "剧情介绍" : "摘抄")
                .append(" · ").append(quote.day.isEmpty() ? "日期未知" : quote.day);
            if (!quote.chapter.isEmpty()) summary.append(" · ").append(quote.chapter);
            summary.append("\n").append(preview(quote.body, 1000));
            if (!quote.comment.isEmpty()) summary.append("\n我的想法／释义：").append(preview(quote.comment, 1000));
            summary.append("\n\n");
        }
        if (item.quotes.size() > 50)
            summary.append("其余 ").append(item.quotes.size() - 50).append(" 条将在保存时一并导入。\n");
        return summary.toString().trim();
    }

    /**
     * Skips empty values, so fields that were never filled produce no line at all.
     */
    private static void append(StringBuilder builder, String label, String value)
    {
        if (!value.isEmpty()) builder.append(label).append("：").append(value).append('\n');
    }

    /**
     * Cuts text longer than length and adds a marker. For example, a 1500-character quote
     * previewed at 1000 keeps the first 1000 characters and ends with the marker; the stored value
     * is unchanged.
     */
    private static String preview(String value, int length)
    {
        return value.length() > length ? value.substring(0, length) + "…（其余内容将在保存时导入）" : value;
    }

    /**
     * Strings are trimmed and numbers are turned into text (12 gives "12", 8.5 gives "8.5"), while
     * booleans, JSON null, arrays and objects all give an empty string, so callers never see null.
     */
    private static String value(JSONObject object, String key)
    {
        Object value = object.opt(key);
        return value instanceof String ? ((String) value).trim() : value instanceof Number ? String.valueOf(value) : "";
    }

    private static String https(String value) { return value.startsWith("https://") ? value : ""; }

    /**
     * Accepts http and https links and returns an empty string for anything else, including
     * relative or other-scheme links.
     */
    private static String webUrl(String value)
    {
        return value.startsWith("https://") || value.startsWith("http://") ? value : "";
    }

    /**
     * Accepts only a JSON number that is whole and between 0 and 100000000. For example, 12 and
     * 12.0 give 12, while 12.5, -3 and the string "12" give 0, so 0 also means absent.
     */
    private static int nonnegative(JSONObject object, String key)
    {
        Object value = object.opt(key);
        return value instanceof Number && ((Number) value).doubleValue() >= 0
            && ((Number) value).doubleValue() <= 100000000
            && ((Number) value).doubleValue() == ((Number) value).intValue()
            ? ((Number) value).intValue() : 0;
    }

    /**
     * Keeps numbers from 0 to 10 in half steps: 7.5 passes because 15 is whole, while 7.3, 10.5
     * and non-numbers give 0.
     */
    private static double rating(JSONObject object, String key)
    {
        Object value = object.opt(key);
        if (!(value instanceof Number)) return 0;
        double rating = ((Number) value).doubleValue();
        return rating >= 0 && rating <= 10 && rating * 2 == Math.rint(rating * 2) ? rating : 0;
    }

    /**
     * The pattern checks shape and ranges for years 1000 to 2999, but it still allows days like
     * 2025-02-30 or 2025-04-31. The strict parse below rejects those.
     */
    private static boolean day(String value)
    {
        if (!value.matches("[12]\\d{3}-(?:0[1-9]|1[0-2])-(?:0[1-9]|[12]\\d|3[01])")) return false;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing makes impossible dates throw instead of rolling over into the
            // next month, and the catch turns that into false.
            formatter.setLenient(false);
            formatter.parse(value);
            return true;
        } catch (Exception invalid) { return false; }
    }

    /**
     * An array gives up to its first 100 tags, each trimmed, non-empty, at most 40 characters and
     * unique, joined with a full-width comma. A plain string is kept trimmed, and any other value
     * gives an empty string.
     */
    private static String tags(Object value)
    {
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            List<String> tags = new ArrayList<>();
            for (int index = 0; index < Math.min(source.length(), 100); index++) {
                String tag = source.optString(index, "").trim();
                if (!tag.isEmpty() && tag.length() <= 40 && !tags.contains(tag)) tags.add(tag);
            }
            return String.join("，", tags);
        }
        return value instanceof String ? ((String) value).trim() : "";
    }

    /** Whether an identical footprint already exists for the work. */
    static boolean hasFootprint(SQLiteDatabase database, long workId, Store.Footprint footprint)
    {
        // Only a row equal in every listed column counts as a duplicate, so re-importing the same
        // file adds nothing, but changing any single field such as thoughts lets a new row
        // through.
        try (Cursor cursor = database.rawQuery(
            "SELECT 1 FROM events WHERE work_id=? AND day=? AND time=? AND status=? AND progress=? "
                + "AND unit=? AND thoughts=? AND rating=? AND watch_mode=? AND watch_place=? LIMIT 1",
            new String[]{String.valueOf(workId), footprint.day, footprint.time, footprint.status,
                String.valueOf(footprint.progress), footprint.unit, footprint.thoughts,
                String.valueOf(footprint.rating), footprint.watchMode, footprint.watchPlace})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * For comic_plot, any existing plot on the work counts as a duplicate, which keeps at most one
     * per work. Other kinds must match kind, body, chapter and comment; the day is not compared.
     */
    static boolean hasQuote(SQLiteDatabase database, long workId, Store.Quote quote)
    {
        try (Cursor cursor = database.rawQuery(quote.kind.equals("comic_plot")
            ? "SELECT 1 FROM quotes WHERE work_id=? AND kind='comic_plot' LIMIT 1"
            : "SELECT 1 FROM quotes WHERE work_id=? AND kind=? AND body=? AND chapter=? AND comment=? LIMIT 1",
            quote.kind.equals("comic_plot") ? new String[]{String.valueOf(workId)}
                : new String[]{String.valueOf(workId), quote.kind, quote.body, quote.chapter, quote.comment})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * ids must be parallel to result.items. For each related reference it scans all stored works
     * once loaded, excluding the work itself, for the same type and a matchScore of exactly 100,
     * and links only when exactly one candidate qualifies.
     */
    static void linkRelated(Store store, Result result, long[] ids)
    {
        List<Store.Work> works = store.works();
        for (int index = 0; index < result.items.size(); index++) {
            long workId = ids[index];
            if (workId <= 0) continue;
            for (RelatedWork related : result.items.get(index).relatedWorks) {
                long candidateId = 0;
                int candidateCount = 0;
                for (Store.Work candidate : works) {
                    if (candidate.id != workId && candidate.type.equals(related.type)
                        && ExternalImport.matchScore(candidate.title, related.title) == 100) {
                        candidateId = candidate.id;
                        candidateCount++;
                    }
                }
                // No match or several equal matches leave the reference unlinked rather than
                // picking one.
                if (candidateCount == 1) store.relate(workId, candidateId);
            }
        }
    }
}
