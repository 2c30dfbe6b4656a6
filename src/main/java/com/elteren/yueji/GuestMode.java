/*
 * Keeps the guest-preview flag in app-wide preferences and writes the sample shelf into a new
 * guest database. The flag alone is not enough: active() also needs nobody to be signed in, and
 * scope() and requirePersonal() both depend on that answer. enter() and leave() only set or clear
 * the flag. populate() works on a database it is handed, inside one transaction. For each SAMPLES
 * row it inserts a work, a first-round session and a footprint event, plus a quote when the row
 * has one. It then runs Store's comic and tag-catalog steps before committing.
 */
package com.elteren.yueji;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;

import java.time.LocalDate;

/**
 * 游客预览：未登录时浏览一份只读的示例书架。The flag lives in app-wide preferences and counts
 * only while nobody is signed in, so signing in ends the preview.
 */
final class GuestMode {
    /**
     * {type, title, creator, tag, status, progress, unit, total, rating, days ago, thoughts,
     * quote}: one work, one footprint and one quote per row, two rows per built-in type.
     */
    private static final String[][] SAMPLES = {
            {"书籍", "雾港来信", "林栖", "悬疑", "进行中", "12", "章", "40", "0", "1",
                    "雨夜里的信比人先到。\n计时：25分钟", "灯熄之前，所有答案都还在路上。"},
            {"书籍", "山中四季", "周眠", "散文", "已完成", "0", "", "0", "8.5", "6",
                    "读完心里很静。", "春天是从溪水开始变暖的。"},
            {"电视剧", "南巷日常", "陈远", "家庭", "进行中", "8", "集", "24", "0", "2",
                    "第八集的饭桌戏很动人。", "日子是一顿一顿饭过出来的。"},
            {"电视剧", "潮汐站", "何川", "科幻", "已完成", "12", "集", "12", "9", "9",
                    "结局收得干净。", "潮水会回来，人也会。"},
            {"广播剧", "长夜电台", "苏禾", "都市", "进行中", "3", "集", "10", "0", "3",
                    "配乐很好听。计时：40分钟", "今晚最后一首歌，送给还醒着的你。"},
            {"广播剧", "纸鹤", "白露", "古风", "已完成", "6", "集", "6", "8", "12",
                    "", "纸鹤飞不远，可心意能。"},
            {"漫画", "橘子汽水", "小满", "校园", "进行中", "20", "话", "60", "0", "1",
                    "夏天的气泡感画得真好。", "喝完这瓶，我们就回去吧。"},
            {"漫画", "星港巡游记", "阿舟", "冒险", "已完成", "36", "话", "36", "8.5", "15",
                    "", "地图的尽头，是下一张地图。"},
            {"电影", "晚班列车", "郑一", "剧情", "已完成", "0", "", "0", "8", "4",
                    "散场后还在想最后那个镜头。\n计时：1小时52分钟", "末班车也会准时出发。"},
            {"电影", "风的形状", "梁简", "动画", "想看", "0", "", "0", "0", "0", "", ""},
    };

    private GuestMode() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("yueji_guest_mode", Context.MODE_PRIVATE);
    }

    static boolean active(Context context) {
        // Signing in does not clear the stored flag. The check on the active user hides it, so
        // after a sign-out the preview counts again unless leave() was called.
        return prefs(context).getBoolean("active", false)
                && AccountState.activeUser(context).isEmpty();
    }

    static void enter(Context context) {
        // commit() writes synchronously and returns only once the write is done, so the flag is
        // stored before the caller goes on. It blocks the calling thread while it writes.
        prefs(context).edit().putBoolean("active", true).commit();
    }

    static void leave(Context context) {
        prefs(context).edit().remove("active").commit();
    }

    /** "guest" or "account:" plus the user id; equal scopes mean the same records. */
    static String scope(Context context) {
        // For a signed-in user with id 42 the scope is "account:42". During the preview it is
        // "guest", whatever account state is saved.
        return active(context) ? "guest" : "account:" + AccountState.activeUser(context);
    }

    static void requirePersonal(Context context) {
        // ImportPage calls this at the start of its background writes, so during the preview an
        // import fails with this message before anything is written.
        if (active(context)) throw new IllegalStateException("游客预览不能导入或恢复个人记录，请先登录阅记账号");
    }

    /** Tells the guest that the preview is read-only; safe to call from any thread. */
    static void blocked(Context context) {
        // Only the application context is captured. The posted toast then does not depend on the
        // caller, which may be a short-lived component.
        Context app = context.getApplicationContext();
        // Toast needs a looper thread. Posting to the main looper lets background tasks call this
        // method too.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, "游客预览仅供浏览，登录后即可记录", Toast.LENGTH_SHORT).show());
    }

    /**
     * Writes the sample shelf into a new guest database; a database that already holds works is
     * left as it is. Days count back from the first preview. Store's own migrations file the comics
     * into their category and fill the tag catalog.
     */
    static void populate(Context context, SQLiteDatabase db) {
        // The guard makes this method run once per database: any existing work, sample or not,
        // stops it. Repeated calls never duplicate the shelf.
        try (Cursor works = db.rawQuery("SELECT 1 FROM works LIMIT 1", null)) {
            if (works.moveToFirst()) return;
        }
        // Without setTransactionSuccessful, endTransaction in the finally block rolls back. A
        // parse or insert failure therefore leaves no half-written shelf.
        db.beginTransaction();
        try {
            for (String[] sample : SAMPLES) {
                // Index 9 is the days-ago column. A value of 6 gives the date six days before
                // today in ISO yyyy-MM-dd form, and it is used for every date column of that row.
                String day = LocalDate.now().minusDays(Integer.parseInt(sample[9])).toString();
                String status = sample[4];
                int progress = Integer.parseInt(sample[5]);
                ContentValues work = new ContentValues();
                work.put("title", sample[1]);
                work.put("type", sample[0]);
                work.put("creator", sample[2]);
                work.put("tags", sample[3]);
                work.put("created", day);
                work.put("updated", day);
                long workId = db.insertOrThrow("works", null, work);
                ContentValues session = new ContentValues();
                session.put("work_id", workId);
                session.put("round", 1);
                session.put("status", status);
                session.put("started", day);
                // Only 已完成 rows get a finished date; the others store an empty string.
                session.put("finished", status.equals("已完成") ? day : "");
                session.put("progress", progress);
                session.put("total", Integer.parseInt(sample[7]));
                session.put("unit", sample[6]);
                session.put("rating", Double.parseDouble(sample[8]));
                session.put("review", sample[10]);
                session.put("updated", day);
                long sessionId = db.insertOrThrow("sessions", null, session);
                ContentValues event = new ContentValues();
                event.put("work_id", workId);
                event.put("session_id", sessionId);
                event.put("day", day);
                // For 南巷日常 (进行中, 8, 集, rating "0") this gives "进行中 · 8集". For 潮汐站 it gives "已完成 ·
                // 12集 · 9分". Zero progress and a "0" rating are left out.
                event.put("summary", status + (progress > 0 ? " · " + progress + sample[6] : "")
                        + (sample[8].equals("0") ? "" : " · " + sample[8] + "分"));
                event.put("status", status);
                event.put("progress", progress);
                event.put("unit", sample[6]);
                event.put("thoughts", sample[10]);
                event.put("rating", Double.parseDouble(sample[8]));
                // The duration comes from the thoughts column, index 10. Some rows end it with a
                // 计时 line, which FootprintDuration.parse reads.
                event.put("duration_ms", FootprintDuration.parse(sample[10]));
                db.insertOrThrow("events", null, event);
                // Only the 风的形状 row has an empty quote column, so it gets no quote.
                if (sample[11].isEmpty()) continue;
                ContentValues quote = new ContentValues();
                quote.put("work_id", workId);
                quote.put("body", sample[11]);
                quote.put("day", day);
                quote.put("created", day);
                db.insertOrThrow("quotes", null, quote);
            }
            // These run inside the same transaction, so the migrated categories and the tag
            // catalog commit or roll back together with the samples.
            Store.migrateComicWorks(db);
            Store.fillTagCatalog(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
