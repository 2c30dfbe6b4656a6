/*
 * Writes a human-readable UTF-8 text export of the personal store, with one numbered block per
 * work followed by its lists, related works, footprints, program items and quotes. exportTo walks
 * the works cursor and, for each row, calls footprints and quotes, which run their own per-work
 * queries on the same readable database. field drops null or empty values, so absent columns
 * produce no line at all. Guest stores are rejected before anything is written, and the writer is
 * only flushed, not closed, so the caller keeps ownership of the output stream.
 */
package com.elteren.yueji;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class ReadableExport {
    private ReadableExport() {}

    /**
     * The guest check and the personal-scope check both run before the database is opened or any
     * byte is written.
     */
    static void exportTo(Store store, OutputStream output) throws IOException {
        if (store.isGuest()) throw new IOException("游客示例不能导出为个人记录");
        store.requirePersonalScope();
        SQLiteDatabase db = store.getReadableDatabase();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        // A leading byte-order mark lets text editors detect the file as UTF-8.
        out.write('\uFEFF');
        out.write("阅记记录\n\n此文件供直接阅读；恢复数据请使用 JSON 备份。\n\n");
        // Ordering by type and then title groups works by kind, and id breaks ties between equal
        // titles so the numbering is stable between exports.
        try (Cursor works = db.rawQuery("SELECT * FROM works ORDER BY type,title,id", null)) {
            out.write("作品共 " + works.getCount() + " 部\n");
            // The index starts at 1 and advances once per row, so the last block number equals the
            // count printed above it.
            for (int index = 1; works.moveToNext(); index++) {
                long workId = Store.l(works, "id");
                out.write("\n========================================\n");
                out.write(index + ". " + Store.s(works, "title") + "\n");
                out.write("========================================\n");
                field(out, "类型", works, "type");
                field(out, "作者／创作者", works, "creator");
                // Book category is printed only for works whose type is the book type; other types
                // skip it even if the column is set.
                if ("书籍".equals(Store.s(works, "type"))) {
                    field(out, "书籍类别", works, "book_kind");
                }
                field(out, "题材", works, "genre");
                field(out, "主演／主役", works, "cast_names");
                field(out, "主角", works, "characters");
                field(out, "工作室", works, "studio");
                field(out, "字数", works, "word_count");
                field(out, "章节数", works, "chapter_count");
                field(out, "集数", works, "episode_count");
                field(out, "系列", works, "series_title");
                field(out, "季别", works, "season_label");
                // A series total of zero or less is treated as unset and produces no line.
                if (Store.i(works, "series_total") > 0) {
                    field(out, "总季数", String.valueOf(Store.i(works, "series_total")));
                }
                field(out, "平台", works, "platform");
                field(out, "价格", works, "price");
                // Each flag column writes a single "yes" line when nonzero; zero writes nothing.
                if (Store.i(works, "purchased") != 0) field(out, "已购", "是");
                if (Store.i(works, "serializing") != 0) field(out, "连载", "是");
                if (Store.i(works, "stopped") != 0) field(out, "停更", "是");
                field(out, "发布日期", works, "release_date");
                field(out, "平台评分", works, "platform_rating");
                field(out, "评分来源", works, "platform_rating_source");
                field(out, "标签", works, "tags");
                field(out, "来源链接", works, "source_url");
                field(out, "简介", works, "description");
                field(out, "创建日期", works, "created");

                String id = String.valueOf(workId);
                try (Cursor lists = db.rawQuery(
                        "SELECT l.name FROM lists l JOIN list_works lw ON lw.list_id=l.id WHERE lw.work_id=? ORDER BY l.name",
                        new String[]{id})) {
                    field(out, "所属清单", joined(lists));
                }
                // A relation is stored as a pair (a, b) in either order; the CASE picks the side
                // that is not this work, so a=3, b=7 lists work 7's title under work 3 and work
                // 3's title under work 7.
                try (Cursor related = db.rawQuery(
                        "SELECT w.title FROM relations r JOIN works w ON w.id=CASE WHEN r.a=? THEN r.b ELSE r.a END "
                        + "WHERE r.a=? OR r.b=? ORDER BY w.title",
                        new String[]{id, id, id})) {
                    field(out, "关联作品", joined(related));
                }
                footprints(out, db, id);
                List<ProgramSchedule.Item> programItems = ProgramSchedule.items(
                        Store.s(works, "program_items"));
                if (!programItems.isEmpty()) {
                    out.write("\n节目单\n");
                    // States are looked up by item id; a missing entry defaults to 0 (not
                    // watched), 1 means in progress and 2 means finished.
                    Map<String, Integer> programStates = store.programStates(Store.Work.read(works));
                    for (ProgramSchedule.Item item : programItems) {
                        int state = programStates.getOrDefault(item.id, 0);
                        out.write("  " + (state == 2 ? "已看完" : state == 1 ? "进行中" : "未看") +
                                " · " + item.label() + "\n");
                    }
                }
                quotes(out, db, id);
            }
        }
        // Only flush here: closing the writer would also close the caller's stream.
        out.flush();
    }

    /**
     * Joins each event to its session to get the round number, ordered by day, time and id; with
     * no events it returns before writing the heading, so the section is left out entirely.
     */
    private static void footprints(BufferedWriter out, SQLiteDatabase db, String workId) throws IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT e.*,s.round FROM events e JOIN sessions s ON s.id=e.session_id WHERE e.work_id=? ORDER BY e.day,e.time,e.id",
                new String[]{workId})) {
            if (!cursor.moveToFirst()) return;
            out.write("\n足迹\n");
            do {
                String day = Store.s(cursor, "day");
                String time = Store.s(cursor, "time");
                // An empty time is dropped together with its separating space.
                out.write("  " + day + (time.isEmpty() ? "" : " " + time) +
                        " · 第 " + Store.i(cursor, "round") + " 轮\n");
                field(out, "    记录", Store.Footprint.read(cursor).summary);
                field(out, "    想法", cursor, "thoughts");
                long duration = Store.l(cursor, "duration_ms");
                // Milliseconds are integer-divided, so 90500 ms prints 90 seconds; zero or
                // negative durations are skipped.
                if (duration > 0) field(out, "    阅读时长", (duration / 1000) + " 秒");
            } while (cursor.moveToNext());
        }
    }

    private static void quotes(BufferedWriter out, SQLiteDatabase db, String workId) throws IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT * FROM quotes WHERE work_id=? ORDER BY day,id", new String[]{workId})) {
            if (!cursor.moveToFirst()) return;
            out.write("\n摘抄与积累\n");
            do {
                String kind = Store.s(cursor, "kind");
                // Two known kinds get their own labels; any other kind, including an empty one,
                // falls back to the excerpt label.
                String label = kind.equals("comic_plot") ? "剧情介绍"
                        : kind.equals("accumulation") ? "积累" : "摘抄";
                out.write("  " + Store.s(cursor, "day") + " · " + label + "\n");
                field(out, "    章节", cursor, "chapter");
                field(out, "    内容", cursor, "body");
                field(out, "    想法", cursor, "comment");
            } while (cursor.moveToNext());
        }
    }

    /**
     * Reads from the cursor's current position, which is before the first row for a fresh query,
     * and joins column 0 with the Chinese enumeration comma; an empty cursor yields "", which
     * field then suppresses.
     */
    private static String joined(Cursor cursor) {
        StringBuilder value = new StringBuilder();
        while (cursor.moveToNext()) {
            if (value.length() > 0) value.append("、");
            value.append(cursor.getString(0));
        }
        return value.toString();
    }

    private static void field(BufferedWriter out, String label, Cursor cursor, String column) throws IOException {
        field(out, label, Store.s(cursor, column));
    }

    private static void field(BufferedWriter out, String label, String value) throws IOException {
        if (value != null && !value.isEmpty()) out.write(label + "：" + value + "\n");
    }
}
