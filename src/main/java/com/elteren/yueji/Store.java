/*
 * Holds the app's local SQLite store: it builds and upgrades the schema, maps rows into the nested
 * Work, Session, Footprint, Quote, Category and ListItem holders, and carries out the writes for
 * works, footprints, quotes, tags, lists, categories and relations. Reads go through
 * getReadableDatabase and writes through getWritableDatabase, which check the account scope
 * captured at construction. In guest mode reads use a read-only handle the constructor opens, and
 * writes are refused. Saving or deleting a footprint (an events row) picks or creates a session,
 * and syncSession then copies the newest event onto that session row. Triggers installed with the
 * sync tables record each insert, update and delete on the tracked tables in sync_entities.
 */
package com.elteren.yueji;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store extends SQLiteOpenHelper {
    /**
     * Stored as literal text in works.type and also spelled out literally in many SQL strings
     * below, so a value changed here must also be changed in those queries. Work.type defaults to
     * the first entry.
     */
    static final String[] TYPES = {"书籍", "电视剧", "广播剧", "漫画", "电影"};
    /**
     * Session.status defaults to the first entry. saveFootprint treats '已完成' and '弃看' as closing a
     * session, so the next new footprint opens a new round.
     */
    static final String[] STATUSES = {"想看", "进行中", "已完成", "暂停", "弃看"};
    /**
     * Key of the boolean read by tagHierarchyEnabled from the "MainActivity" preferences; it
     * defaults to false.
     */
    static final String TAG_HIERARCHY_PREF = "tag_hierarchy_enabled";
    /**
     * SQL fragment spliced into works(), work() and completions(). It matches rows with an
     * explicit status '已完成', or rows with an empty status whose summary is exactly '已完成' or starts
     * with '已完成 · '. For example, status '' with summary '已完成 · 8分' counts, while summary '已完成了'
     * does not.
     */
    private static final String COMPLETED_EVENT = "(status='已完成' OR (status='' AND (summary='已完成' OR summary LIKE '已完成 · %')))";
    /**
     * Every table whose rows belong to the user's records. The two sync and ticket tables are
     * appended by backupTables to form TABLES.
     */
    private static final String[] LOCAL_TABLES = {"works", "sessions", "events",
            "lists", "list_works", "relations", "quotes", "tag_catalog",
            "tag_aliases", "txt_books", "txt_chapters", "txt_checkpoints",
            "work_categories", "tag_hierarchy", "import_batch", "import_item", "import_undo"};
    /**
     * Initialised after LOCAL_TABLES because backupTables reads it; static initialisers run in
     * textual order, so moving this line above LOCAL_TABLES would leave it null.
     */
    static final String[] TABLES = backupTables();

    /**
     * Copies the 17 local names into an array two longer and fills the last two slots, giving 19
     * names in total with sync_entities and movie_tickets at the end.
     */
    private static String[] backupTables() {
        String[] result = Arrays.copyOf(LOCAL_TABLES, LOCAL_TABLES.length + 2);
        result[LOCAL_TABLES.length] = "sync_entities";
        result[LOCAL_TABLES.length + 1] = "movie_tickets";
        return result;
    }

    /**
     * Fixed at construction; a Store never switches between guest and personal mode, so a new
     * Store is needed after the mode changes.
     */
    private final boolean guest;
    private final Context context;
    private final SharedPreferences membershipPreferences;
    /**
     * Scope seen when this Store was built; requireCurrentScope compares it with the live scope to
     * detect an account switch.
     */
    private final String storageScope;
    /**
     * Read-only handle used for every read in guest mode; it is null for personal stores and set
     * back to null by close().
     */
    private SQLiteDatabase guestDatabase;
    private volatile long writeVersion;

    /**
     * In guest mode the constructor either ends with guestDatabase open or throws
     * IllegalStateException with the helper closed, so a guest Store never exists without its
     * read-only handle.
     */
    Store(Context context) {
        // Schema version 46 must match the last step in onUpgrade; raising it without adding a
        // step there leaves older installs unchanged.
        super(AppStorage.databaseContext(context), "yueji.db", null, 46);
        this.context = context;
        guest = GuestMode.active(context);
        storageScope = GuestMode.scope(context);
        membershipPreferences = AppStorage.preferences(context, "Membership");
        if (guest) {
            try {
                // Calls the superclass method directly, because the overridden getWritableDatabase
                // always throws for guests. The helper is closed before the same file name is
                // reopened read-only below.
                GuestMode.populate(context, super.getWritableDatabase());
                super.close();
                guestDatabase = SQLiteDatabase.openDatabase(new File(AppStorage.records(context),
                        "yueji.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception failure) {
                // Releases the helper's connection before rethrowing, so a failed guest setup
                // leaves no writable handle open.
                super.close();
                throw new IllegalStateException("示例加载失败", failure);
            }
        }
    }

    boolean isGuest() {
        return guest;
    }

    /**
     * Checks the scope before membership, so a guest or a stale account gets the scope error
     * rather than a membership prompt.
     */
    void requireMemberFeature(String feature) {
        requirePersonalScope();
        Membership.require(context, feature);
    }

    void requirePersonalScope() {
        if (guest) throw new IllegalStateException("游客示例不能作为个人记录");
        requireCurrentScope();
    }

    /**
     * Throws once the live scope differs from the one captured at construction. A Store kept
     * across an account switch then fails instead of touching the other account's data.
     */
    private void requireCurrentScope() {
        if (!storageScope.equals(GuestMode.scope(context)))
            throw new IllegalStateException("账号已切换，请重新打开页面");
    }

    /**
     * Lets writers bail out quietly: it reports the block through GuestMode.blocked and returns
     * true, and callers then return 0, false or nothing instead of reaching getWritableDatabase,
     * which would throw.
     */
    private boolean blockGuestWrite() {
        if (!guest) return false;
        GuestMode.blocked(context);
        return true;
    }

    /**
     * Synchronized with close() so a reader cannot get the guest handle while it is being closed.
     * After close() a guest Store throws here instead of reopening.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        requireCurrentScope();
        if (guest) {
            if (guestDatabase == null || !guestDatabase.isOpen())
                throw new IllegalStateException("示例数据库已关闭");
            return guestDatabase;
        }
        return super.getReadableDatabase();
    }

    /**
     * Clears guestDatabase so later guest reads fail in getReadableDatabase rather than using a
     * closed handle.
     */
    @Override
    public synchronized void close() {
        if (guestDatabase != null) {
            guestDatabase.close();
            guestDatabase = null;
        }
        super.close();
    }

    long writeVersion() {
        return writeVersion;
    }

    /**
     * The guest check comes before the scope check, so a guest Store reports the read-only error
     * and calls GuestMode.blocked even after an account switch.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (guest) {
            GuestMode.blocked(context);
            throw new IllegalStateException("示例数据库只读");
        }
        requireCurrentScope();
        return super.getWritableDatabase();
    }

    /**
     * Fixed-width, zero-padded timestamp to the millisecond, so comparing two values as strings
     * gives their time order; activity_at, modified_at, pinned_at and ticket times rely on that.
     */
    private static String activityTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Foreign keys are enabled per connection here so the ON DELETE CASCADE clauses work.
     * deleteWork, deleteList and deleteFootprint depend on this to drop dependent rows.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * A fresh install gets the latest schema directly and onUpgrade is not called, so every column
     * added in onUpgrade must also appear here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Almost every column is NOT NULL with a default of '' or 0, so the s(), i() and l()
        // readers get empty values rather than nulls for fields a writer left out. Only id, title,
        // type, created and updated have no default.
        db.execSQL("CREATE TABLE works(id INTEGER PRIMARY KEY, title TEXT NOT NULL, "
                + "type TEXT NOT NULL, program_items TEXT NOT NULL DEFAULT '[]', category_id INTEGER NOT NULL DEFAULT 0, creator TEXT NOT NULL DEFAULT '', "
                + "genre TEXT NOT NULL DEFAULT '', book_kind TEXT NOT NULL DEFAULT '网络小说', "
                + "cast_names TEXT NOT NULL DEFAULT '', characters TEXT NOT NULL DEFAULT '', "
                + "word_count TEXT NOT NULL DEFAULT '', chapter_count TEXT NOT NULL DEFAULT '', "
                + "episode_count TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', "
                + "release_date TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', "
                + "platform TEXT NOT NULL DEFAULT '', source_url TEXT NOT NULL DEFAULT '', "
                + "cover TEXT NOT NULL DEFAULT '', tags TEXT NOT NULL DEFAULT '', "
                + "studio TEXT NOT NULL DEFAULT '', douban_rating TEXT NOT NULL DEFAULT '', "
                + "jinjiang_rating TEXT NOT NULL DEFAULT '', "
                + "platform_rating TEXT NOT NULL DEFAULT '', "
                + "platform_rating_source TEXT NOT NULL DEFAULT '', "
                + "purchased INTEGER NOT NULL DEFAULT 0, purchase_month TEXT NOT NULL DEFAULT '', stopped INTEGER NOT NULL DEFAULT 0, "
                + "serializing INTEGER NOT NULL DEFAULT 0, "
                + "series_title TEXT NOT NULL DEFAULT '', series_source_url TEXT NOT NULL DEFAULT '', season_label TEXT NOT NULL DEFAULT '', "
                + "series_total INTEGER NOT NULL DEFAULT 0, auto_import_pending INTEGER NOT NULL DEFAULT 0, import_source TEXT NOT NULL DEFAULT '', "
                + "weread_chapter_uid TEXT NOT NULL DEFAULT '', weread_toc TEXT NOT NULL DEFAULT '[]', "
                + "created TEXT NOT NULL, updated TEXT NOT NULL, activity_at TEXT NOT NULL DEFAULT '', "
                + "reader_duration_ms INTEGER NOT NULL DEFAULT 0, weread_duration_ms INTEGER NOT NULL DEFAULT 0)");
        // One row per viewing round of a work. Rounds count up from 1, and syncSession keeps the
        // status, progress and dates in line with the newest event of the round.
        db.execSQL("CREATE TABLE sessions(id INTEGER PRIMARY KEY, "
                + "work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                + "round INTEGER NOT NULL, status TEXT NOT NULL, started TEXT NOT NULL DEFAULT '', "
                + "finished TEXT NOT NULL DEFAULT '', season INTEGER NOT NULL DEFAULT 0, "
                + "progress INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT 0, "
                + "unit TEXT NOT NULL DEFAULT '', rating REAL NOT NULL DEFAULT 0, "
                + "review TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', "
                + "updated TEXT NOT NULL)");
        // Serves the per-work queries that sort sessions by round.
        db.execSQL("CREATE INDEX sessions_work ON sessions(work_id,round)");
        // Footprints. Each row points at both its work and its session, so deleting either one
        // removes it through the cascades.
        db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY, "
                + "work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                + "session_id INTEGER NOT NULL REFERENCES sessions(id) ON DELETE CASCADE, "
                + "day TEXT NOT NULL, summary TEXT NOT NULL, status TEXT NOT NULL DEFAULT '', "
                + "progress INTEGER NOT NULL DEFAULT 0, unit TEXT NOT NULL DEFAULT '', "
                + "thoughts TEXT NOT NULL DEFAULT '', rating REAL NOT NULL DEFAULT 0, "
                + "season INTEGER NOT NULL DEFAULT 0, time TEXT NOT NULL DEFAULT '', "
                + "origin TEXT NOT NULL DEFAULT 'manual', chapter_index INTEGER NOT NULL DEFAULT 0, "
                + "chapter_title TEXT NOT NULL DEFAULT '', "
                + "read_words INTEGER NOT NULL DEFAULT 0, "
                + "duration_ms INTEGER NOT NULL DEFAULT 0, watch_mode TEXT NOT NULL DEFAULT '', watch_place TEXT NOT NULL DEFAULT '', "
                + "program_views TEXT NOT NULL DEFAULT '[]')");
        db.execSQL("CREATE INDEX events_day ON events(day)");
        // The UNIQUE name is what lets the INSERT OR IGNORE and CONFLICT_IGNORE inserts of default
        // lists skip names that already exist.
        db.execSQL("CREATE TABLE lists(id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE, "
                + "modified_at TEXT NOT NULL DEFAULT '', pinned_at TEXT NOT NULL DEFAULT '', "
                + "custom_order INTEGER NOT NULL DEFAULT 0)");
        // Seeds the two yearly default lists. Rows seeded here keep modified_at '' and
        // custom_order 0, unlike lists created later through addList.
        db.execSQL("INSERT INTO lists(name) VALUES('2026年个人高分榜'),('2026年个人复刷榜')");
        addPeopleDefaultLists(db);
        // The composite key allows a work only once per list; setListMember relies on the ignored
        // insert returning -1 to detect a work already in the list.
        db.execSQL("CREATE TABLE list_works(list_id INTEGER NOT NULL REFERENCES lists(id) ON DELETE CASCADE, "
                + "work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                + "custom_order INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(list_id,work_id))");
        // CHECK(a < b) stores each pair once with the smaller id first, so every writer and lookup
        // orders the pair with Math.min and Math.max, or MIN and MAX in SQL.
        db.execSQL("CREATE TABLE relations(a INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                + "b INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, PRIMARY KEY(a,b), CHECK(a < b))");
        // kind defaults to 'quote'. source_byte is -1 when the quote has no position in a TXT
        // file.
        db.execSQL("CREATE TABLE quotes(id INTEGER PRIMARY KEY, "
                + "work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                + "body TEXT NOT NULL, comment TEXT NOT NULL DEFAULT '', "
                + "chapter TEXT NOT NULL DEFAULT '', day TEXT NOT NULL, created TEXT NOT NULL, "
                + "kind TEXT NOT NULL DEFAULT 'quote', source_byte INTEGER NOT NULL DEFAULT -1, "
                + "source_text TEXT NOT NULL DEFAULT '', import_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX quotes_day ON quotes(day)");
        db.execSQL("CREATE INDEX quotes_work ON quotes(work_id)");
        db.execSQL("CREATE TABLE tag_catalog(name TEXT PRIMARY KEY NOT NULL)");
        db.execSQL("CREATE TABLE tag_aliases(name TEXT PRIMARY KEY NOT NULL, target TEXT NOT NULL)");
        // Must run before createSyncTables, because that installs triggers on tag_hierarchy and a
        // trigger cannot be created on a missing table.
        createTagHierarchy(db);
        db.execSQL("CREATE TABLE work_categories(id INTEGER PRIMARY KEY, "
                + "name TEXT NOT NULL UNIQUE, base_type TEXT NOT NULL, icon TEXT NOT NULL, "
                + "sources TEXT NOT NULL DEFAULT '[]', fields TEXT NOT NULL DEFAULT '{}')");
        createTxtTables(db);
        createSyncTables(db);
        createMovieTickets(db);
        ImportHistory.createTables(db);
    }

    /**
     * Each step is guarded by the version it was introduced after, so an old install runs every
     * later step in order. For example, upgrading from 44 runs only the steps for 45 and 46.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Placed first instead of in version order: for installs below 35, the sync step further
        // down creates triggers on tag_hierarchy, so the table must already exist. Installs at 35
        // to 37 get the table here and its triggers in the step guarded by oldVersion >= 35.
        if (oldVersion < 38) createTagHierarchy(db);
        if (oldVersion < 2) {
            for (String column : new String[]{"cast_names", "characters", "word_count",
                    "episode_count", "price", "release_date", "description"}) {
                db.execSQL("ALTER TABLE works ADD COLUMN " + column + " TEXT NOT NULL DEFAULT ''");
            }
            // This first form of quotes lacks kind, source_byte, source_text and import_order; the
            // steps for 10, 21 and 23 add them, so they must keep running after this one.
            db.execSQL("CREATE TABLE quotes(id INTEGER PRIMARY KEY, "
                    + "work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, "
                    + "body TEXT NOT NULL, comment TEXT NOT NULL DEFAULT '', "
                    + "chapter TEXT NOT NULL DEFAULT '', day TEXT NOT NULL, created TEXT NOT NULL)");
            db.execSQL("CREATE INDEX quotes_day ON quotes(day)");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE works ADD COLUMN genre TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 4) {
            for (String column : new String[]{"chapter_count", "studio", "douban_rating",
                    "series_title", "season_label"}) {
                db.execSQL("ALTER TABLE works ADD COLUMN " + column + " TEXT NOT NULL DEFAULT ''");
            }
            db.execSQL("ALTER TABLE works ADD COLUMN purchased INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE works ADD COLUMN jinjiang_rating TEXT NOT NULL DEFAULT ''");
            // The three rewrites run in order on type '小说', which step 17 later renames to '书籍'. A
            // genre mentioning both groups' keywords ends with the later match, because the second
            // UPDATE overwrites the first.
            db.execSQL("UPDATE works SET genre='BL' WHERE type='小说' AND (genre LIKE '%纯爱%' OR genre LIKE '%耽美%' OR UPPER(genre)='BL')");
            db.execSQL("UPDATE works SET genre='BG' WHERE type='小说' AND (genre LIKE '%言情%' OR genre LIKE '%古言%' OR genre LIKE '%现言%' OR UPPER(genre)='BG')");
            db.execSQL("UPDATE works SET genre='无CP' WHERE type='小说' AND UPPER(genre) LIKE '%无CP%'");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE TABLE tag_catalog(name TEXT PRIMARY KEY NOT NULL)");
            // Fills the new catalog from the tags already stored on works, so existing tags show
            // up in the catalog.
            fillTagCatalog(db);
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE events ADD COLUMN status TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE events ADD COLUMN progress INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE events ADD COLUMN unit TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE events ADD COLUMN thoughts TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE events ADD COLUMN rating REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE events ADD COLUMN season INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE events ADD COLUMN time TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE works ADD COLUMN activity_at TEXT NOT NULL DEFAULT ''");
            // Backfills activity_at from the day-only updated column by appending midnight, so the
            // old works sort with the millisecond timestamps written later.
            db.execSQL("UPDATE works SET activity_at=updated || ' 00:00:00' WHERE activity_at=''");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE works ADD COLUMN series_total INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE quotes ADD COLUMN kind TEXT NOT NULL DEFAULT 'quote'");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE works ADD COLUMN auto_import_pending INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 12) {
            db.execSQL("CREATE TABLE tag_aliases(name TEXT PRIMARY KEY NOT NULL, target TEXT NOT NULL)");
        }
        if (oldVersion < 13) {
            // For each relation between a novel and a radio drama that has a series title, relates
            // the novel to every radio drama sharing that title. MIN and MAX satisfy CHECK(a < b),
            // and INSERT OR IGNORE skips pairs that already exist.
            db.execSQL("INSERT OR IGNORE INTO relations(a,b) "
                    + "SELECT DISTINCT MIN(n.id,d.id),MAX(n.id,d.id) FROM relations r "
                    + "JOIN works n ON n.type='小说' AND (n.id=r.a OR n.id=r.b) "
                    + "JOIN works source ON source.type='广播剧' "
                    + "AND source.series_title<>'' AND (source.id=r.a OR source.id=r.b) "
                    + "JOIN works d ON d.type='广播剧' "
                    + "AND d.series_title=source.series_title");
        }
        if (oldVersion < 14) {
            // createTxtTables already produces the latest txt_books shape, so the later txt_books
            // steps are guarded with oldVersion >= 14 to avoid adding columns twice.
            createTxtTables(db);
            db.execSQL("ALTER TABLE events ADD COLUMN origin TEXT NOT NULL DEFAULT 'manual'");
            db.execSQL("ALTER TABLE events ADD COLUMN chapter_index INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE events ADD COLUMN read_words INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE events ADD COLUMN duration_ms INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE works ADD COLUMN reader_duration_ms INTEGER NOT NULL DEFAULT 0");
            // Seeds the new per-work reader total with the sum of all reader-origin event
            // durations; works with none get 0 through COALESCE.
            db.execSQL("UPDATE works SET reader_duration_ms="
                    + "COALESCE((SELECT SUM(duration_ms) FROM events "
                    + "WHERE work_id=works.id AND origin='reader'),0)");
        }
        if (oldVersion >= 14 && oldVersion < 16) {
            db.execSQL("ALTER TABLE txt_books ADD COLUMN document_uri TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 17) {
            db.execSQL("ALTER TABLE works ADD COLUMN book_kind TEXT NOT NULL DEFAULT '网络小说'");
            db.execSQL("UPDATE works SET type='书籍' WHERE type='小说'");
        }
        if (oldVersion < 18) {
            // Ids are collected and the cursor closed before syncSession rewrites the rows. Every
            // session is then rebuilt from its newest event using the columns added by the earlier
            // steps.
            List<Long> sessions = new ArrayList<>();
            try (Cursor old = db.rawQuery("SELECT id FROM sessions", null)) {
                while (old.moveToNext()) sessions.add(old.getLong(0));
            }
            for (long id : sessions) syncSession(db, id);
        }
        if (oldVersion >= 14 && oldVersion < 19) {
            db.execSQL("ALTER TABLE txt_books ADD COLUMN toc_customized INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE events ADD COLUMN watch_mode TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE events ADD COLUMN watch_place TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 21) {
            db.execSQL("ALTER TABLE quotes ADD COLUMN source_byte INTEGER NOT NULL DEFAULT -1");
            db.execSQL("ALTER TABLE quotes ADD COLUMN source_text TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE works ADD COLUMN category_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("CREATE TABLE work_categories(id INTEGER PRIMARY KEY, "
                    + "name TEXT NOT NULL UNIQUE, base_type TEXT NOT NULL, icon TEXT NOT NULL, "
                    + "sources TEXT NOT NULL DEFAULT '[]')");
        }
        if (oldVersion < 23) {
            db.execSQL("ALTER TABLE quotes ADD COLUMN import_order INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE works ADD COLUMN series_source_url TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 25) {
            db.execSQL("CREATE INDEX quotes_work ON quotes(work_id)");
        }
        if (oldVersion < 26) {
            // The tag separator changes from '、' to '，' in works. Catalog names containing '、' are
            // split into separate names and the combined name is deleted; for example 'A、B' yields
            // the entries 'A' and 'B', and existing names are ignored.
            db.execSQL("UPDATE works SET tags=REPLACE(tags,'、','，') WHERE instr(tags,'、')>0");
            List<String> names = new ArrayList<>();
            try (Cursor oldTags = db.rawQuery("SELECT name FROM tag_catalog WHERE instr(name,'、')>0", null)) {
                while (oldTags.moveToNext()) names.add(oldTags.getString(0));
            }
            for (String name : names) {
                for (String tag : splitTags(name)) {
                    ContentValues values = new ContentValues();
                    values.put("name", tag);
                    db.insertWithOnConflict("tag_catalog", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.delete("tag_catalog", "name=?", new String[]{name});
            }
        }
        if (oldVersion < 27) {
            db.execSQL("ALTER TABLE works ADD COLUMN stopped INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 28) {
            // Puts the yearly default lists back for installs that had deleted them; the UNIQUE
            // name makes this a no-op when they exist.
            db.execSQL("INSERT OR IGNORE INTO lists(name) VALUES('2026年个人高分榜')");
            db.execSQL("INSERT OR IGNORE INTO lists(name) VALUES('2026年个人复刷榜')");
        }
        if (oldVersion < 29) {
            db.execSQL("ALTER TABLE lists ADD COLUMN modified_at TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE lists ADD COLUMN pinned_at TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE lists ADD COLUMN custom_order INTEGER NOT NULL DEFAULT 0");
            // Existing lists keep their relative order by taking custom_order from id, and get a
            // fixed old modification time so any list modified later sorts after them.
            db.execSQL("UPDATE lists SET modified_at='2000-01-01 00:00:00.000',custom_order=id");
            db.execSQL("INSERT OR IGNORE INTO lists(name,modified_at,custom_order) VALUES('2026年个人高分榜','2000-01-01 00:00:00.000',0)");
            db.execSQL("INSERT OR IGNORE INTO lists(name,modified_at,custom_order) VALUES('2026年个人复刷榜','2000-01-01 00:00:00.000',0)");
        }
        if (oldVersion < 30) {
            db.execSQL("ALTER TABLE works ADD COLUMN weread_duration_ms INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 31) {
            db.execSQL("ALTER TABLE works ADD COLUMN import_source TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 32) {
            db.execSQL("ALTER TABLE works ADD COLUMN serializing INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 33) {
            db.execSQL("ALTER TABLE works ADD COLUMN purchase_month TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 34) {
            // Applies the rule saveWork enforces: serializing books and comics keep no chapter
            // count.
            db.execSQL("UPDATE works SET chapter_count='' WHERE serializing=1 AND type IN ('书籍','漫画')");
        }
        // Tables that existed before this version get their sync rows through the backfill in
        // createSyncTriggers; tables created by later steps must add their own triggers.
        if (oldVersion < 35) createSyncTables(db);
        if (oldVersion < 36) createMovieTickets(db);
        if (oldVersion < 37) {
            db.execSQL("ALTER TABLE works ADD COLUMN platform_rating TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE works ADD COLUMN platform_rating_source TEXT NOT NULL DEFAULT ''");
            // Both CASE expressions apply the same test. The jinjiang rating is used when it is
            // set and either the douban rating is empty or the source URL matches that site's
            // pattern; otherwise the douban rating is used. With both ratings empty the rating and
            // its source are ''.
            db.execSQL("UPDATE works SET "
                    + "platform_rating=CASE WHEN jinjiang_rating<>'' AND (douban_rating='' OR source_url LIKE '%jjwxc.net%') THEN jinjiang_rating ELSE douban_rating END, "
                    + "platform_rating_source=CASE WHEN jinjiang_rating<>'' AND (douban_rating='' OR source_url LIKE '%jjwxc.net%') THEN '晋江文学城' WHEN douban_rating<>'' THEN '豆瓣' ELSE '' END");
        }
        if (oldVersion >= 35 && oldVersion < 38) {
            // Only installs that already had sync tables need this; for older ones
            // createSyncTables above already covered tag_hierarchy.
            createSyncTriggers(db, new String[][]{{"tag_hierarchy", "name"}});
        }
        if (oldVersion < 39) migrateComicWorks(db);
        if (oldVersion < 40) {
            // The fields column must exist before migrateGameCategories, whose WHERE clauses test
            // fields='{}'.
            db.execSQL("ALTER TABLE work_categories ADD COLUMN fields TEXT NOT NULL DEFAULT '{}'");
            migrateGameCategories(db);
        }
        if (oldVersion < 41) addPeopleDefaultLists(db);
        if (oldVersion < 42) {
            // The programme columns are added before migrateProgramCategories, whose
            // CategoryFields changes relate to the programme schedule.
            db.execSQL("ALTER TABLE works ADD COLUMN program_items TEXT NOT NULL DEFAULT '[]'");
            db.execSQL("ALTER TABLE events ADD COLUMN program_views TEXT NOT NULL DEFAULT '[]'");
            migrateProgramCategories(db);
        }
        if (oldVersion < 43) migrateProgramRules(db);
        if (oldVersion < 44) ImportHistory.createTables(db);
        if (oldVersion < 45) {
            db.execSQL("ALTER TABLE works ADD COLUMN weread_chapter_uid TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE works ADD COLUMN weread_toc TEXT NOT NULL DEFAULT '[]'");
            db.execSQL("ALTER TABLE events ADD COLUMN chapter_title TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 46)
            db.execSQL("ALTER TABLE list_works ADD COLUMN custom_order INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * Turns on the programme schedule for categories named '综艺' built on '电视剧', and relabels the
     * cast and episode-count fields. Labels the user has already renamed are kept, and each field
     * keeps its current visibility.
     */
    static void migrateProgramCategories(SQLiteDatabase db) {
        try (Cursor rows = db.rawQuery("SELECT id,fields FROM work_categories WHERE name='综艺' AND base_type='电视剧'", null)) {
            while (rows.moveToNext()) {
                CategoryFields fields = new CategoryFields(rows.getString(1));
                fields.setProgramSchedule(true);
                if (!fields.renamed("cast")) fields.set("cast", fields.visible("cast"), "嘉宾");
                if (!fields.renamed("episode_count")) fields.set("episode_count", fields.visible("episode_count"), "总期数");
                ContentValues values = new ContentValues();
                values.put("fields", fields.json());
                db.update("work_categories", values, "id=?", new String[]{String.valueOf(rows.getLong(0))});
            }
        }
    }

    /**
     * Rewrites a category to base type '综艺', with rule-derived fields and the programme source
     * list, when its base type counts as a programme, its fields enable the schedule, or it is
     * named '综艺' or '播客'. Other '电视剧' categories are skipped by the continue.
     */
    static void migrateProgramRules(SQLiteDatabase db) {
        try (Cursor rows = db.rawQuery(
                "SELECT id,name,base_type,fields FROM work_categories WHERE base_type IN ('电视剧','综艺')",
                null)) {
            while (rows.moveToNext()) {
                String baseType = rows.getString(2);
                CategoryFields fields = new CategoryFields(rows.getString(3));
                if (!CategoryRules.programme(baseType) && !fields.programSchedule()
                        && !rows.getString(1).equals("综艺") && !rows.getString(1).equals("播客")) continue;
                ContentValues values = new ContentValues();
                values.put("base_type", "综艺");
                values.put("fields", CategoryFields.forRule("综艺", rows.getString(3)).json());
                values.put("sources", CategoryRules.programmeSources());
                db.update("work_categories", values, "id=?", new String[]{String.valueOf(rows.getLong(0))});
            }
        }
    }

    /**
     * Each name is inserted at the end of the unpinned order: the subquery reads MAX(custom_order)
     * at every insert, so with a current maximum of 3 the next two new names get 4 and 5. Names
     * already present are skipped by the UNIQUE constraint and take no slot.
     */
    static void addPeopleDefaultLists(SQLiteDatabase db) {
        for (String name : PeopleRanking.LIST_NAMES) {
            db.execSQL("INSERT OR IGNORE INTO lists(name,modified_at,custom_order) VALUES(?,'2000-01-01 00:00:00.000',(SELECT COALESCE(MAX(custom_order),0)+1 FROM lists))", new Object[]{name});
        }
    }

    /**
     * Only the untouched game category (name '游戏', icon 'game', base '书籍', empty fields) is
     * converted. Works are moved first because the category update below changes fields, after
     * which the subquery would no longer find the category.
     */
    static void migrateGameCategories(SQLiteDatabase db) {
        db.execSQL("UPDATE works SET type='电影' WHERE category_id IN (SELECT id FROM work_categories WHERE name='游戏' AND icon='game' AND base_type='书籍' AND fields='{}')");
        ContentValues values = new ContentValues();
        values.put("base_type", "电影");
        values.put("fields", CategoryFields.game().json());
        db.update("work_categories", values, "name='游戏' AND icon='game' AND base_type='书籍' AND fields='{}'", null);
    }

    /**
     * Returns the first category named '漫画' with base '漫画', or creates one. The id comes from
     * insertOrThrow, so a failed insert throws instead of returning -1.
     */
    private static long comicCategory(SQLiteDatabase db) {
        try (Cursor existing = db.rawQuery("SELECT id FROM work_categories WHERE name='漫画' AND base_type='漫画' LIMIT 1", null)) {
            if (existing.moveToFirst()) return existing.getLong(0);
        }
        // Another category already holds the plain name: pick the first free suffixed one.
        String name = "漫画";
        for (int suffix = 1; ; suffix++) {
            try (Cursor duplicate = db.rawQuery("SELECT 1 FROM work_categories WHERE name=?", new String[]{name})) {
                if (!duplicate.moveToFirst()) break;
            }
            // Trace: with '漫画' taken, suffix 1 tries '漫画（原有）'; if that is also taken, suffix 2
            // tries '漫画（原有2）', and so on until a free name breaks the loop.
            name = "漫画（原有" + (suffix == 1 ? "" : suffix) + "）";
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("base_type", "漫画");
        values.put("icon", "book");
        values.put("sources", "[\"漫画\\u001f快看漫画\",\"漫画\\u001f哔哩哔哩漫画\"]");
        return db.insertOrThrow("work_categories", null, values);
    }

    /**
     * Returns early when no comic lacks a category, so no empty comic category is created.
     */
    static void migrateComicWorks(SQLiteDatabase db) {
        try (Cursor pending = db.rawQuery(
                "SELECT 1 FROM works WHERE type='漫画' AND category_id=0 LIMIT 1", null)) {
            if (!pending.moveToFirst()) return;
        }
        ContentValues values = new ContentValues();
        values.put("category_id", comicCategory(db));
        db.update("works", values, "type='漫画' AND category_id=0", null);
    }

    private static void createTagHierarchy(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tag_hierarchy(name TEXT PRIMARY KEY NOT NULL, parent TEXT NOT NULL)");
    }

    private static void createMovieTickets(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE movie_tickets(id INTEGER PRIMARY KEY, work_id INTEGER NOT NULL REFERENCES works(id) ON DELETE CASCADE, image TEXT NOT NULL, created TEXT NOT NULL)");
        db.execSQL("CREATE INDEX movie_tickets_work ON movie_tickets(work_id)");
    }

    static final class MovieTicket {
        long id;
        String image;
        MovieTicket(long id, String image) {
            this.id = id;
            this.image = image;
        }
    }

    /**
     * Tickets come back in id order, which is insertion order.
     */
    List<MovieTicket> movieTickets(long workId) {
        List<MovieTicket> result = new ArrayList<>();
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT id,image FROM movie_tickets WHERE work_id=? ORDER BY id",
                new String[]{String.valueOf(workId)})) {
            while (rows.moveToNext()) result.add(new MovieTicket(rows.getLong(0), rows.getString(1)));
        }
        return result;
    }

    /**
     * Guest writes stop before the membership check, so guests are not prompted for membership.
     * created uses the millisecond activity time.
     */
    void addMovieTicket(long workId, String image) {
        if (blockGuestWrite()) return;
        Membership.require(context, "footprint.ticket_stub");
        ContentValues values = new ContentValues();
        values.put("work_id", workId);
        values.put("image", image);
        values.put("created", activityTime());
        getWritableDatabase().insertOrThrow("movie_tickets", null, values);
    }

    void deleteMovieTicket(long id) {
        if (blockGuestWrite()) return;
        getWritableDatabase().delete("movie_tickets", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * sync_entities gives each tracked row a UUID and a revision count. The unique index covers
     * only rows whose deleted_at is empty, so a deleted row's tombstone can keep its key while a
     * recreated row with the same key gets a fresh active entry.
     */
    private static void createSyncTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sync_entities(entity_type TEXT NOT NULL, local_key TEXT NOT NULL, "
                + "entity_uuid TEXT PRIMARY KEY NOT NULL, local_revision INTEGER NOT NULL DEFAULT 1, "
                + "server_revision INTEGER, deleted_at TEXT NOT NULL DEFAULT '', conflict_state TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE UNIQUE INDEX sync_active_key ON sync_entities(entity_type,local_key) "
                + "WHERE deleted_at=''");
        // Keys of tables with composite primary keys are built by joining columns with ':'; for
        // example, list 3 holding work 7 gets local key '3:7'.
        createSyncTriggers(db, new String[][]{
                {"works", "id"}, {"sessions", "id"}, {"events", "id"}, {"lists", "id"},
                {"list_works", "list_id||':'||work_id"}, {"relations", "a||':'||b"},
                {"quotes", "id"}, {"tag_catalog", "name"}, {"tag_aliases", "name"},
                {"txt_books", "work_id"}, {"txt_chapters", "work_id||':'||chapter_index"},
                {"txt_checkpoints", "work_id||':'||start_byte"}, {"work_categories", "id"},
                {"tag_hierarchy", "name"}});
    }

    // Each tracked row gets a random version-4 style UUID built in SQL; triggers keep the key and revision current.
    private static void createSyncTriggers(SQLiteDatabase db, String[][] tables) {
        // Installs insert, update and delete triggers on each table and then registers the table's
        // existing rows, so tracking covers both old rows and later changes.
        for (String[] table : tables) {
            // The regex prefixes each lowercase identifier with NEW. or OLD. Trace:
            // list_id||':'||work_id becomes NEW.list_id||':'||NEW.work_id; the ':' literal holds
            // no letters and stays unchanged.
            String name = table[0], key = table[1], newKey = key.replaceAll("\\b([a-z_]+)\\b", "NEW.$1");
            String oldKey = key.replaceAll("\\b([a-z_]+)\\b", "OLD.$1");
            // Builds an 8-4-4-4-12 hex UUID from random bytes. substr(...,2) drops one hex digit
            // so that the fixed '4' and '8' bring those groups back to four digits.
            db.execSQL("CREATE TRIGGER sync_" + name + "_insert AFTER INSERT ON " + name
                    + " BEGIN INSERT INTO sync_entities(entity_type,local_key,entity_uuid) VALUES('"
                    + name + "'," + newKey + ",lower(hex(randomblob(4)))||'-'||lower(hex(randomblob(2)))||'-4'||substr(lower(hex(randomblob(2))),2)||'-8'||substr(lower(hex(randomblob(2))),2)||'-'||lower(hex(randomblob(6)))); END");
            // An update follows a key change by matching the old key and writing the new one, and
            // bumps local_revision. Only the active entry is touched, never a tombstone.
            db.execSQL("CREATE TRIGGER sync_" + name + "_update AFTER UPDATE ON " + name
                    + " BEGIN UPDATE sync_entities SET local_key=" + newKey + ",local_revision=local_revision+1"
                    + " WHERE entity_type='" + name + "' AND local_key=" + oldKey + " AND deleted_at=''; END");
            // A delete keeps the sync row as a tombstone: it stamps a UTC ISO-8601 time and bumps
            // the revision instead of removing the row.
            db.execSQL("CREATE TRIGGER sync_" + name + "_delete AFTER DELETE ON " + name
                    + " BEGIN UPDATE sync_entities SET deleted_at=strftime('%Y-%m-%dT%H:%M:%fZ','now'),"
                    + "local_revision=local_revision+1 WHERE entity_type='" + name + "' AND local_key=" + oldKey + " AND deleted_at=''; END");
            // Registers rows that already exist, so tables that had data before sync tracking
            // started are tracked too.
            db.execSQL("INSERT INTO sync_entities(entity_type,local_key,entity_uuid) SELECT '" + name
                    + "'," + key + ",lower(hex(randomblob(4)))||'-'||lower(hex(randomblob(2)))||'-4'||substr(lower(hex(randomblob(2))),2)||'-8'||substr(lower(hex(randomblob(2))),2)||'-'||lower(hex(randomblob(6))) FROM " + name);
        }
    }

    /**
     * txt_books holds one row per imported TXT book with its reading position. txt_chapters and
     * txt_checkpoints map chapter indexes and byte offsets to word counts; all three cascade with
     * their work.
     */
    private static void createTxtTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE txt_books(work_id INTEGER PRIMARY KEY "
                + "REFERENCES works(id) ON DELETE CASCADE, book_id TEXT NOT NULL UNIQUE, "
                + "original_name TEXT NOT NULL, document_uri TEXT NOT NULL DEFAULT '', encoding TEXT NOT NULL, file_size INTEGER NOT NULL, "
                + "sha256 TEXT NOT NULL, position_byte INTEGER NOT NULL DEFAULT 0, "
                + "position_words INTEGER NOT NULL DEFAULT 0, "
                + "max_words INTEGER NOT NULL DEFAULT 0, total_words INTEGER NOT NULL DEFAULT 0, "
                + "total_chapters INTEGER NOT NULL DEFAULT 0, "
                + "toc_customized INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE txt_chapters(work_id INTEGER NOT NULL "
                + "REFERENCES works(id) ON DELETE CASCADE, chapter_index INTEGER NOT NULL, "
                + "title TEXT NOT NULL, start_byte INTEGER NOT NULL, start_words INTEGER NOT NULL, "
                + "PRIMARY KEY(work_id,chapter_index))");
        db.execSQL("CREATE TABLE txt_checkpoints(work_id INTEGER NOT NULL "
                + "REFERENCES works(id) ON DELETE CASCADE, start_byte INTEGER NOT NULL, "
                + "start_words INTEGER NOT NULL, PRIMARY KEY(work_id,start_byte))");
    }

    /**
     * sourceByte starts at -1, matching the column default for quotes with no position in a file.
     */
    static final class Quote {
        long id, workId, importOrder;
        long sourceByte = -1;
        String body = "", comment = "", chapter = "", day = "";
        String title = "", type = "", cover = "", kind = "quote", sourceText = "";

        /**
         * Needs the title, type and cover columns joined from works; getColumnIndexOrThrow throws
         * when a query omits them, so every Quote query here joins works.
         */
        static Quote read(Cursor cursor) {
            Quote quote = new Quote();
            quote.id = l(cursor, "id");
            quote.workId = l(cursor, "work_id");
            quote.body = s(cursor, "body");
            quote.comment = s(cursor, "comment");
            quote.chapter = s(cursor, "chapter");
            quote.day = s(cursor, "day");
            quote.title = s(cursor, "title");
            quote.type = s(cursor, "type");
            quote.cover = s(cursor, "cover");
            quote.kind = s(cursor, "kind");
            quote.sourceByte = l(cursor, "source_byte");
            quote.sourceText = s(cursor, "source_text");
            quote.importOrder = l(cursor, "import_order");
            return quote;
        }
    }

    /**
     * Splits on runs of ',', '，' or '、', trims each piece, drops empty ones and removes duplicates
     * while keeping first-seen order. Trace: 'A，B, A、、C' gives [A, B, C]; null gives an empty
     * list.
     */
    static List<String> splitTags(String value) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        if (value != null) for (String tag : value.split("[,，、]+")) {
            tag = tag.trim();
            if (!tag.isEmpty()) tags.add(tag);
        }
        return new ArrayList<>(tags);
    }

    /**
     * Adds each distinct tag found on any work; names already in the catalog are ignored.
     */
    static void fillTagCatalog(SQLiteDatabase db) {
        try (Cursor rows = db.rawQuery("SELECT tags FROM works", null)) {
            while (rows.moveToNext()) {
                for (String tag : splitTags(rows.getString(0))) {
                    ContentValues values = new ContentValues();
                    values.put("name", tag);
                    db.insertWithOnConflict("tag_catalog", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }
    }

    /**
     * These three readers look columns up by name and throw IllegalArgumentException when the
     * column is missing from the cursor.
     */
    static String s(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    static int i(Cursor cursor, String name) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(name));
    }

    static long l(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(name));
    }

    /**
     * count is the number of works in the list. A list is pinned exactly when pinnedAt is
     * non-empty, and pinList writes '' to unpin.
     */
    static final class ListItem {
        long id;
        int count;
        long customOrder;
        String modifiedAt;
        String name, pinnedAt;

        boolean pinned() {
            return !pinnedAt.isEmpty();
        }
    }

    static final class Category {
        long id;
        String name = "", baseType = "书籍", icon = "book", sources = "[]", fields = "{}";

        /**
         * The stored name passes through CategoryRules.categoryName, and a stored icon 'all' is
         * shown as 'person'; neither change is written back.
         */
        static Category read(Cursor cursor) {
            Category category = new Category();
            category.id = l(cursor, "id");
            category.name = CategoryRules.categoryName(s(cursor, "name"));
            category.baseType = s(cursor, "base_type");
            category.icon = s(cursor, "icon");
            if (category.icon.equals("all")) category.icon = "person";
            category.sources = s(cursor, "sources");
            category.fields = s(cursor, "fields");
            return category;
        }
    }

    /**
     * completedCount, recordDay, current and the program* fields are not columns; works() and
     * work() fill them after Work.read, so a Work built with read alone leaves them at defaults.
     */
    static final class Work {
        long id, categoryId, weReadDurationMs;
        int seriesTotal, completedCount, programWatched, programPartial;
        boolean autoImportPending;
        boolean programMode, programTracked;
        boolean serializing;
        boolean purchased, stopped;
        String title = "", type = TYPES[0], creator = "", genre = "", bookKind = "网络小说";
        String cast = "", characters = "";
        String wordCount = "", chapterCount = "", episodeCount = "", price = "", releaseDate = "";
        String description = "";
        String platform = "", sourceUrl = "", cover = "", tags = "", studio = "";
        String doubanRating = "", jinjiangRating = "", platformRating = "", platformRatingSource = "", seriesTitle = "";
        String seriesSourceUrl = "", seasonLabel = "", importSource = "";
        String purchaseMonth = "";
        String created = "", updated = "", activityAt = "";
        String programItems = "[]";
        String weReadChapterUid = "", weReadToc = "[]", recordDay = "";
        Session current;

        /**
         * Some fields are cleaned at read time and not written back. A saveWork of the returned
         * object stores the cleaned values, for example an inferred genre category in place of the
         * raw genre.
         */
        static Work read(Cursor cursor) {
            Work work = new Work();
            work.id = l(cursor, "id");
            work.categoryId = l(cursor, "category_id");
            work.title = s(cursor, "title");
            work.type = s(cursor, "type");
            work.creator = s(cursor, "creator");
            work.platform = s(cursor, "platform");
            work.sourceUrl = s(cursor, "source_url");
            work.cover = s(cursor, "cover");
            work.tags = s(cursor, "tags");
            String genre = s(cursor, "genre");
            String inferredGenre = PageImport.genreCategory(genre);
            work.genre = !inferredGenre.isEmpty() ? inferredGenre : genre;
            work.bookKind = s(cursor, "book_kind");
            // An empty stored book_kind reads as the column's default '网络小说'.
            if (work.bookKind.isEmpty()) work.bookKind = "网络小说";
            work.cast = s(cursor, "cast_names");
            work.characters = s(cursor, "characters");
            work.wordCount = PageImport.wordCountNumber(s(cursor, "word_count"));
            work.chapterCount = s(cursor, "chapter_count");
            work.episodeCount = s(cursor, "episode_count");
            work.price = s(cursor, "price");
            work.releaseDate = s(cursor, "release_date");
            work.description = s(cursor, "description");
            work.studio = s(cursor, "studio");
            work.doubanRating = s(cursor, "douban_rating");
            work.jinjiangRating = s(cursor, "jinjiang_rating");
            work.purchased = i(cursor, "purchased") != 0;
            work.stopped = i(cursor, "stopped") != 0;
            work.serializing = i(cursor, "serializing") != 0;
            work.autoImportPending = i(cursor, "auto_import_pending") != 0;
            work.platformRating = s(cursor, "platform_rating");
            work.platformRatingSource = s(cursor, "platform_rating_source");
            work.importSource = s(cursor, "import_source");
            work.purchaseMonth = s(cursor, "purchase_month");
            work.weReadChapterUid = s(cursor, "weread_chapter_uid");
            work.weReadToc = s(cursor, "weread_toc");
            // Radio-drama cast is normalised. A studio that PageImport flags is replaced by
            // studios inferred from the description, or cleaned when nothing can be inferred.
            if (work.type.equals("广播剧")) {
                work.cast = PageImport.radioCastNames(work.cast);
                if (PageImport.suspiciousRadioStudios(work.studio)) {
                    String inferred = PageImport.radioStudios(work.description);
                    work.studio = inferred.isEmpty() ? PageImport.cleanRadioStudios(work.studio) : inferred;
                }
            }
            work.seriesTitle = s(cursor, "series_title");
            work.seriesSourceUrl = s(cursor, "series_source_url");
            work.seasonLabel = s(cursor, "season_label");
            work.seriesTotal = i(cursor, "series_total");
            work.programItems = s(cursor, "program_items");
            work.created = s(cursor, "created");
            work.updated = s(cursor, "updated");
            work.activityAt = s(cursor, "activity_at");
            work.weReadDurationMs = l(cursor, "weread_duration_ms");
            return work;
        }
    }

    /**
     * round starts at 1 so a fresh session made by saveFootprint begins the first round unless the
     * previous round was closed.
     */
    static final class Session {
        long id;
        long workId;
        int round = 1, season, progress, total;
        double rating;
        String status = STATUSES[0], started = "", finished = "", unit = "";
        String review = "", notes = "", updated = "";

        static Session read(Cursor cursor) {
            Session session = new Session();
            session.id = l(cursor, "id");
            session.workId = l(cursor, "work_id");
            session.round = i(cursor, "round");
            session.status = s(cursor, "status");
            session.started = s(cursor, "started");
            session.finished = s(cursor, "finished");
            session.season = i(cursor, "season");
            session.progress = i(cursor, "progress");
            session.total = i(cursor, "total");
            session.unit = s(cursor, "unit");
            session.rating = cursor.getDouble(cursor.getColumnIndexOrThrow("rating"));
            session.review = s(cursor, "review");
            session.notes = s(cursor, "notes");
            session.updated = s(cursor, "updated");
            return session;
        }
    }

    /**
     * round is not an events column; queries supply it from the joined session or as a constant 0.
     */
    static final class Footprint {
        long id;
        long workId;
        long sessionId;
        long durationMs;
        int round = 1, season;
        int progress, chapterIndex, readWords;
        double rating;
        String day = "", time = "", status = "";
        String summary = "", unit = "", thoughts = "", origin = "manual", chapterTitle = "";
        String watchMode = "", watchPlace = "";
        String programViews = "[]";

        /**
         * Reads the stored row, then recovers status, progress and rating from summary text for
         * legacy rows, and finally rebuilds the summary for programme viewings.
         */
        static Footprint read(Cursor cursor) {
            Footprint footprint = new Footprint();
            footprint.id = l(cursor, "id");
            footprint.workId = l(cursor, "work_id");
            footprint.sessionId = l(cursor, "session_id");
            footprint.day = s(cursor, "day");
            footprint.time = s(cursor, "time");
            footprint.summary = s(cursor, "summary");
            footprint.status = s(cursor, "status");
            footprint.watchMode = s(cursor, "watch_mode");
            footprint.watchPlace = s(cursor, "watch_place");
            footprint.programViews = s(cursor, "program_views");
            footprint.progress = i(cursor, "progress");
            footprint.unit = s(cursor, "unit");
            footprint.thoughts = s(cursor, "thoughts");
            footprint.origin = s(cursor, "origin");
            footprint.chapterIndex = i(cursor, "chapter_index");
            footprint.readWords = i(cursor, "read_words");
            footprint.chapterTitle = s(cursor, "chapter_title");
            footprint.durationMs = l(cursor, "duration_ms");
            footprint.rating = cursor.getDouble(cursor.getColumnIndexOrThrow("rating"));
            footprint.season = i(cursor, "season");
            footprint.round = i(cursor, "round");
            // Older rows only kept a summary text; recover status, progress and rating from it.
            if (footprint.status.isEmpty()) footprint.status = footprint.summary.split(" · ")[0];
            // Trace: summary '进行中 · 12集 · 8分' with empty status, unit and rating gives status
            // '进行中', progress 12, unit '集' and rating 8.0. Only the first 'number + unit' match is
            // used.
            if (footprint.unit.isEmpty() && footprint.progress == 0) {
                Matcher progress = Pattern.compile("(\\d+)(章|集|期)").matcher(footprint.summary);
                if (progress.find()) {
                    footprint.progress = Integer.parseInt(progress.group(1));
                    footprint.unit = progress.group(2);
                }
            }
            // A rating of 0 means unset, so the summary is searched for a number followed by '分';
            // a parse failure leaves the rating at 0.
            if (footprint.rating == 0) {
                Matcher rating = Pattern.compile("(\\d+(?:\\.\\d+)?)分").matcher(footprint.summary);
                if (rating.find()) try {
                    footprint.rating = Double.parseDouble(rating.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
            // When program_views holds viewings, the display summary is rebuilt from them,
            // replacing the saved text while keeping the status and rating.
            String schedule = ProgramSchedule.summary(ProgramSchedule.viewings(footprint.programViews));
            if (!schedule.isEmpty()) footprint.summary = footprint.status + " · " + schedule
                    + (footprint.rating > 0 ? " · " + ratingText(footprint.rating) + "分" : "");
            return footprint;
        }
    }

    /**
     * Formats to one decimal with Locale.US and drops a trailing '.0'. For example 8.0 gives "8"
     * and 7.46 gives "7.5".
     */
    static String ratingText(double value) {
        String text = String.format(Locale.US, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Loads every work newest-updated first and attaches sessions, the current session, completion
     * counts, the latest record day and programme progress, using one query per stage instead of
     * one per work.
     */
    List<Work> works() {
        List<Work> works = new ArrayList<>();
        Map<Long, Work> byId = new HashMap<>();
        Map<Long, Session> sessions = new HashMap<>();
        try (Cursor workRows = getReadableDatabase().rawQuery(
                "SELECT * FROM works ORDER BY updated DESC,id DESC", null)) {
            while (workRows.moveToNext()) {
                Work work = Work.read(workRows);
                works.add(work);
                byId.put(work.id, work);
            }
        }
        // Sessions arrive grouped by work with the highest round first, so the first session seen
        // for a work is its latest round, used as a fallback current session.
        try (Cursor sessionRows = getReadableDatabase().rawQuery(
                "SELECT * FROM sessions ORDER BY work_id,round DESC,id DESC", null)) {
            while (sessionRows.moveToNext()) {
                Work work = byId.get(l(sessionRows, "work_id"));
                if (work == null) continue;
                Session session = Session.read(sessionRows);
                sessions.put(session.id, session);
                if (work.current == null) work.current = session;
            }
        }
        // Events arrive newest first; the evented set keeps only the first (newest) event per
        // work, and that event's session replaces the fallback. This matches displayCurrent for a
        // single work.
        Set<Long> evented = new HashSet<>();
        try (Cursor eventRows = getReadableDatabase().rawQuery(
                "SELECT work_id,session_id FROM events ORDER BY day DESC,time DESC,id DESC", null)) {
            while (eventRows.moveToNext()) {
                long workId = eventRows.getLong(0);
                if (!evented.add(workId)) continue;
                Work work = byId.get(workId);
                Session session = sessions.get(eventRows.getLong(1));
                if (work != null && session != null) work.current = session;
            }
        }
        try (Cursor completed = getReadableDatabase().rawQuery(
                "SELECT work_id,COUNT(*) FROM events WHERE " + COMPLETED_EVENT + " GROUP BY work_id", null)) {
            while (completed.moveToNext()) {
                Work work = byId.get(completed.getLong(0));
                if (work != null) work.completedCount = completed.getInt(1);
            }
        }
        // MAX on the text day column gives the latest record day because the days compare
        // correctly as strings.
        try (Cursor recorded = getReadableDatabase().rawQuery(
                "SELECT work_id,MAX(day) FROM events GROUP BY work_id", null)) {
            while (recorded.moveToNext()) {
                Work work = byId.get(recorded.getLong(0));
                if (work != null) work.recordDay = recorded.getString(1);
            }
        }
        applyProgramProgress(works);
        return works;
    }

    /**
     * Ranks by the later of a work's creation day and its latest record day, then by activityAt,
     * then by id, all descending. A work created long ago with a footprint today ranks by today.
     * The result is a view over a sorted copy, and the input list is left unchanged.
     */
    List<Work> latestWorks(List<Work> works, int limit) {
        List<Work> sorted = new ArrayList<>(works);
        sorted.sort((a, b) -> {
            String aAdded = a.created.compareTo(a.recordDay) >= 0 ? a.created : a.recordDay;
            String bAdded = b.created.compareTo(b.recordDay) >= 0 ? b.created : b.recordDay;
            int compare = bAdded.compareTo(aAdded);
            if (compare == 0) compare = b.activityAt.compareTo(a.activityAt);
            return compare == 0 ? Long.compare(b.id, a.id) : compare;
        });
        return sorted.subList(0, Math.min(limit, sorted.size()));
    }

    /**
     * Returns null for an unknown id. Unlike works(), the current session comes from
     * displayCurrent, and the completion count and programme progress are computed for this one
     * work.
     */
    Work work(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM works WHERE id=?", new String[]{String.valueOf(id)})) {
            if (!cursor.moveToFirst()) return null;
            Work work = Work.read(cursor);
            work.current = displayCurrent(id);
            try (Cursor completed = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE work_id=? AND " + COMPLETED_EVENT, new String[]{String.valueOf(id)})) { if (completed.moveToFirst()) work.completedCount = completed.getInt(0); }
            applyProgramProgress(java.util.Collections.singletonList(work));
            return work;
        }
    }

    /**
     * The session with the highest round (ties broken by higher id), or null. Writers use this,
     * while displays use displayCurrent.
     */
    Session current(long workId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM sessions WHERE work_id=? ORDER BY round DESC,id DESC LIMIT 1",
                new String[]{String.valueOf(workId)})) {
            return cursor.moveToFirst() ? Session.read(cursor) : null;
        }
    }

    /**
     * The session of the newest event by day, time and id; only a work with no events falls back
     * to the highest round.
     */
    private Session displayCurrent(long workId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.* FROM events e JOIN sessions s ON s.id=e.session_id WHERE e.work_id=? ORDER BY e.day DESC,e.time DESC,e.id DESC LIMIT 1", new String[]{String.valueOf(workId)})) { if (cursor.moveToFirst()) return Session.read(cursor); }
        return current(workId);
    }

    List<Session> sessions(long workId) {
        List<Session> sessions = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM sessions WHERE work_id=? ORDER BY round DESC",
                new String[]{String.valueOf(workId)})) {
            while (cursor.moveToNext()) sessions.add(Session.read(cursor));
        }
        return sessions;
    }

    /**
     * Runs every step in one transaction: capacity and category checks, tag normalisation, the
     * insert or update, series relation cleanup and creation, and tag catalog entries. Any thrown
     * check rolls the whole save back. Returns the work id, or 0 for guests.
     */
    long saveWork(Work work) {
        if (blockGuestWrite()) return 0;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Capacity is checked only for new works, against the current works count with one
            // more requested, before anything is written.
            if (work.id == 0) Membership.requireCapacity(context, "work.basic_crud", capacityCount("work.basic_crud"), 1);
            // With the hierarchy on, the tag string is rewritten through TagHierarchy.normalize
            // and joined with '，' before being stored and added to the catalog below.
            if (tagHierarchyEnabled()) work.tags = TextUtils.join("，", tagHierarchy().normalize(splitTags(work.tags)));
            // Comics without a category are given the comic category. A new comic also needs
            // custom-type capacity when comicCategory will have to create that category because
            // none exists yet.
            if (work.type.equals("漫画") && work.categoryId == 0) {
                if (work.id == 0) {
                    boolean existing = false;
                    for (Category category : categories())
                        if (category.name.equals("漫画") && category.baseType.equals("漫画")) existing = true;
                    if (!existing) Membership.requireCapacity(context, "work.types_custom",
                            capacityCount("work.types_custom"), 1);
                }
                work.categoryId = comicCategory(database);
            }
            // Only new works are limited by canAddToCategory; editing an existing work in a
            // restricted category is allowed.
            if (work.id == 0) requireCategoryCreation(work.categoryId);
            String oldType = "", oldSeriesTitle = "", oldPlatform = "";
            boolean wasPurchased = false;
            // For a new work the old values stay empty, so the series-leaving cleanup below is
            // skipped.
            if (work.id > 0) try (Cursor current = database.rawQuery(
                    "SELECT type,series_title,platform,purchased FROM works WHERE id=?",
                    new String[]{String.valueOf(work.id)})) {
                if (current.moveToFirst()) {
                    oldType = current.getString(0);
                    oldSeriesTitle = current.getString(1);
                    oldPlatform = current.getString(2);
                    wasPurchased = current.getInt(3) != 0;
                }
            }
            String today = MainActivity.today();
            // The purchase month is cleared when the work is not purchased. It is set to the first
            // seven characters of today's date only when the work becomes purchased in this save
            // and no month was given; an existing month is kept.
            if (!work.purchased) work.purchaseMonth = "";
            else if (!wasPurchased && work.purchaseMonth.isEmpty()) work.purchaseMonth = today.substring(0, 7);
            // Same rule as the upgrade to 34: serializing books and comics store no chapter count.
            if (work.serializing && (work.type.equals("书籍") || work.type.equals("漫画"))) work.chapterCount = "";
            ContentValues values = new ContentValues();
            values.put("title", work.title);
            values.put("type", work.type);
            values.put("category_id", work.categoryId);
            values.put("creator", work.creator);
            values.put("genre", work.genre);
            values.put("book_kind", work.bookKind);
            values.put("platform", work.platform);
            values.put("source_url", work.sourceUrl);
            values.put("cover", work.cover);
            values.put("tags", work.tags);
            // updated holds only the day, while activity_at below holds the millisecond time used
            // for finer ordering.
            values.put("updated", today);
            values.put("cast_names", work.cast);
            values.put("characters", work.characters);
            values.put("word_count", work.wordCount);
            values.put("chapter_count", work.chapterCount);
            values.put("episode_count", work.episodeCount);
            values.put("price", work.price);
            values.put("release_date", work.releaseDate);
            values.put("description", work.description);
            values.put("studio", work.studio);
            values.put("douban_rating", work.doubanRating);
            values.put("jinjiang_rating", work.jinjiangRating);
            values.put("purchased", work.purchased ? 1 : 0);
            values.put("purchase_month", work.purchaseMonth);
            values.put("stopped", work.stopped ? 1 : 0);
            values.put("serializing", work.serializing ? 1 : 0);
            values.put("auto_import_pending", work.autoImportPending ? 1 : 0);
            values.put("import_source", work.importSource);
            values.put("platform_rating", work.platformRating);
            values.put("platform_rating_source", work.platformRatingSource);
            values.put("weread_chapter_uid", work.weReadChapterUid);
            values.put("weread_toc", work.weReadToc);
            values.put("series_title", work.seriesTitle);
            values.put("series_source_url", work.seriesSourceUrl);
            values.put("season_label", work.seasonLabel);
            values.put("series_total", work.seriesTotal);
            values.put("activity_at", activityTime());
            values.put("weread_duration_ms", work.weReadDurationMs);
            if (work.id == 0) {
                // created is written only on insert, so later saves keep the original creation
                // day.
                values.put("created", today);
                work.id = database.insertOrThrow("works", null, values);
            } else {
                database.update("works", values, "id=?", new String[]{String.valueOf(work.id)});
            }
            // Leaving a series drops the automatic relations to its former siblings.
            if (!oldSeriesTitle.isEmpty() && (!oldType.equals(work.type)
                    || !oldSeriesTitle.equals(work.seriesTitle)
                    || oldType.equals("广播剧") && !oldPlatform.equals(work.platform)))
                try (Cursor oldSeries = database.rawQuery(
                        "SELECT id FROM works WHERE type=? AND series_title=? AND (?<>'广播剧' OR platform=?) AND id<>?",
                        new String[]{oldType, oldSeriesTitle, oldType, oldPlatform, String.valueOf(work.id)})) {
                    // Each former sibling's pair is deleted in (min, max) order to match CHECK(a <
                    // b). The siblings were found with the old type, title and, for radio dramas,
                    // the old platform.
                    while (oldSeries.moveToNext()) {
                        long related = oldSeries.getLong(0);
                        database.delete("relations", "a=? AND b=?", new String[]{
                                String.valueOf(Math.min(work.id, related)),
                                String.valueOf(Math.max(work.id, related))});
                    }
                }
            // Every tag on the saved work is added to the catalog; tags already listed are
            // ignored.
            for (String tag : splitTags(work.tags)) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("name", tag);
                database.insertWithOnConflict("tag_catalog", null, tagValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Radio dramas and TV series with a series title are related to every other work of
            // the same type and title; radio dramas must also share the platform, through the
            // (?<>'广播剧' OR platform=?) clause.
            if ((work.type.equals("广播剧") || work.type.equals("电视剧"))
                    && !work.seriesTitle.isEmpty()) {
                try (Cursor series = database.rawQuery(
                        "SELECT id FROM works WHERE type=? AND series_title=? AND (?<>'广播剧' OR platform=?) AND id<>?",
                        new String[]{work.type, work.seriesTitle, work.type, work.platform,
                                String.valueOf(work.id)})) {
                    while (series.moveToNext()) {
                        long related = series.getLong(0);
                        ContentValues relation = new ContentValues();
                        relation.put("a", Math.min(work.id, related));
                        relation.put("b", Math.max(work.id, related));
                        database.insertWithOnConflict("relations", null, relation, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                // When a radio drama joins a series or platform, every book already related to
                // some drama of that series on that platform is related to this drama too.
                // Example: book 5 related to drama 9 of series S means a new drama 12 in S on the
                // same platform also gets the pair (5, 12).
                if (work.type.equals("广播剧")
                        && (!oldType.equals("广播剧") || !oldSeriesTitle.equals(work.seriesTitle)
                        || !oldPlatform.equals(work.platform))) {
                    List<Long> books = new ArrayList<>();
                    try (Cursor book = database.rawQuery(
                            "SELECT DISTINCT n.id FROM relations r "
                                    + "JOIN works n ON n.type='书籍' AND (n.id=r.a OR n.id=r.b) "
                                    + "JOIN works d ON d.type='广播剧' "
                                    + "AND d.series_title=? AND d.platform=? "
                                    + "AND (d.id=r.a OR d.id=r.b)",
                            new String[]{work.seriesTitle, work.platform})) {
                        while (book.moveToNext()) books.add(book.getLong(0));
                    }
                    for (long bookId : books) insertRelation(database, bookId, work.id);
                }
            }
            database.setTransactionSuccessful();
            return work.id;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears the pending-import flag for the given ids in one transaction and returns how many
     * rows actually changed; ids that were not pending add 0.
     */
    int markWorksReviewed(Set<Long> workIds) {
        if (blockGuestWrite()) return 0;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        int changed = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("auto_import_pending", 0);
            for (long id : workIds)
                changed += database.update("works", values,
                        "id=? AND auto_import_pending=1", new String[]{String.valueOf(id)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return changed;
    }

    /**
     * Null or empty URLs return false without querying, so works with no source URL are never
     * reported as duplicates.
     */
    boolean hasSourceUrl(String sourceUrl) {
        if (sourceUrl == null || sourceUrl.isEmpty()) return false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM works WHERE source_url=? LIMIT 1", new String[]{sourceUrl})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * True when any session, event, quote or list membership references the work; the four counts
     * are summed in one query.
     */
    boolean hasPersonalData(long workId) {
        String id = String.valueOf(workId);
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT (SELECT COUNT(*) FROM sessions WHERE work_id=?)"
                        + "+(SELECT COUNT(*) FROM events WHERE work_id=?)"
                        + "+(SELECT COUNT(*) FROM quotes WHERE work_id=?)"
                        + "+(SELECT COUNT(*) FROM list_works WHERE work_id=?)",
                new String[]{id, id, id, id})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /**
     * Newest first by day, time and id. Joining sessions supplies the round column that
     * Footprint.read requires.
     */
    List<Footprint> footprints(long workId) {
        List<Footprint> footprints = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT e.*,s.round FROM events e JOIN sessions s ON s.id=e.session_id "
                        + "WHERE e.work_id=? ORDER BY e.day DESC,e.time DESC,e.id DESC",
                new String[]{String.valueOf(workId)})) {
            while (cursor.moveToNext()) footprints.add(Footprint.read(cursor));
        }
        return footprints;
    }

    /**
     * start is inclusive and end exclusive, and month also matches rows whose day is stored as
     * just a month. Footprint entries come first and quote entries are appended after them; the
     * list is not sorted here.
     */
    List<TimelineData.Entry> timeline(String start, String end, String month) {
        List<TimelineData.Entry> entries = new ArrayList<>();
        // Without the timeline feature only the current month can be shown.
        if (!guest && !FeatureGate.allowed(context, "footprint.timeline")) {
            // A month string 'yyyy-MM' is turned into start 'yyyy-MM-01' and an end on the first
            // day of the next month, replacing the caller's range.
            String current = LocalDate.now().toString().substring(0, 7);
            if (!current.equals(month)) return entries;
            start = current + "-01";
            end = LocalDate.parse(start).plusMonths(1).toString();
        }
        // previous_progress is the progress of the latest earlier event of the same work, unit and
        // season with a full-length day, skipping '想看' events. It must be in the same session, or
        // in any session for programme-style events with unit '期'. Ties on day and time are broken
        // by id.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT e.*,COALESCE(s.round,1) AS round,w.title,w.type,w.cover,w.category_id,"
                        + "COALESCE((SELECT p.progress FROM events p WHERE p.work_id=e.work_id "
                        + "AND (p.session_id=e.session_id "
                        + "OR (e.unit='期' AND (e.program_views<>'[]' OR w.program_items<>'[]'))) "
                        + "AND p.unit=e.unit AND p.season=e.season "
                        + "AND LENGTH(p.day)=10 AND p.status<>'想看' AND p.summary<>'想看' "
                        + "AND p.summary NOT LIKE '想看 · %' "
                        + "AND (p.day<e.day OR (p.day=e.day AND (p.time<e.time "
                        + "OR (p.time=e.time AND p.id<e.id)))) "
                        + "ORDER BY p.day DESC,p.time DESC,p.id DESC LIMIT 1),0) AS previous_progress "
                        + "FROM events e JOIN works w ON w.id=e.work_id "
                        + "LEFT JOIN sessions s ON s.id=e.session_id "
                        + "WHERE (LENGTH(e.day)=10 AND e.day>=? AND e.day<?) OR e.day=?",
                new String[]{start, end, month})) {
            while (cursor.moveToNext()) {
                Footprint footprint = Footprint.read(cursor);
                TimelineData.Entry entry = timelineEntry(cursor);
                entry.id = footprint.id;
                entry.day = footprint.day;
                // Times that TimelineData.validTime rejects are shown as blank rather than passed
                // through.
                entry.time = TimelineData.validTime(footprint.time) ? footprint.time : "";
                entry.status = footprint.status;
                entry.summary = footprint.summary;
                entry.progress = footprint.progress;
                entry.unit = footprint.unit;
                entry.season = footprint.season;
                entry.rating = footprint.rating;
                entry.body = FootprintDuration.thoughtsOnly(footprint.thoughts);
                // A stored duration wins; otherwise one parsed from the thoughts text is used, and
                // the body shows only the thoughts without it.
                entry.durationMs = footprint.durationMs > 0 ? footprint.durationMs
                        : FootprintDuration.parse(footprint.thoughts);
                // Progress gained since the previous matching event, never below zero. For example
                // 20集 after 12集 gives 8, and a reset from 12 to 3 gives 0.
                entry.progressDelta = Math.max(0, footprint.progress
                        - cursor.getInt(cursor.getColumnIndexOrThrow("previous_progress")));
                entries.add(entry);
            }
        }
        // Only kinds 'quote' and 'comic_plot' appear, using the same day range rules as
        // footprints.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover,w.category_id FROM quotes q "
                        + "JOIN works w ON w.id=q.work_id WHERE q.kind IN "
                        + "('quote','comic_plot') AND ((LENGTH(q.day)=10 "
                        + "AND q.day>=? AND q.day<?) OR q.day=?)",
                new String[]{start, end, month})) {
            while (cursor.moveToNext()) {
                TimelineData.Entry entry = timelineEntry(cursor);
                entry.id = l(cursor, "id");
                entry.day = s(cursor, "day");
                entry.quote = true;
                entry.status = s(cursor, "kind").equals("comic_plot") ? "剧情介绍" : "摘抄";
                entry.body = displayQuoteBody(s(cursor, "body"));
                entry.comment = s(cursor, "comment");
                entry.chapter = s(cursor, "chapter");
                entries.add(entry);
            }
        }
        return entries;
    }

    private static TimelineData.Entry timelineEntry(Cursor cursor) {
        TimelineData.Entry entry = new TimelineData.Entry();
        entry.workId = l(cursor, "work_id");
        entry.title = s(cursor, "title");
        entry.type = s(cursor, "type");
        entry.cover = s(cursor, "cover");
        entry.categoryId = l(cursor, "category_id");
        return entry;
    }

    Quote quote(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover FROM quotes q "
                        + "JOIN works w ON w.id=q.work_id WHERE q.id=?",
                new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? Quote.read(cursor) : null;
        }
    }

    Footprint footprint(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT e.*,s.round FROM events e JOIN sessions s ON s.id=e.session_id "
                        + "WHERE e.id=?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? Footprint.read(cursor) : null;
        }
    }

    /**
     * Lists completion events per work in time order and numbers them from 1. A work finished
     * twice yields orders 1 and 2; the counter resets when work_id changes because the rows are
     * sorted by work first.
     */
    List<PeopleRanking.Completion> completions() {
        List<PeopleRanking.Completion> done = new ArrayList<>();
        long currentWork = 0;
        int order = 0;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT events.*,0 AS round FROM events WHERE " + COMPLETED_EVENT + " ORDER BY work_id,day,time,id",
                null)) {
            while (cursor.moveToNext()) {
                Footprint footprint = Footprint.read(cursor);
                if (footprint.workId != currentWork) {
                    currentWork = footprint.workId;
                    order = 0;
                }
                done.add(new PeopleRanking.Completion(footprint.workId, footprint.id,
                        ++order, footprint.day, footprint.rating));
            }
        }
        return done;
    }

    /**
     * Runs in one transaction: resolves movie durations, forces programme units, picks or opens
     * the session for a new footprint, rebuilds the summary, writes the event, then recomputes
     * programme progress, syncs the session and touches the work.
     */
    void saveFootprint(Footprint footprint) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // For manual or defaulted footprints on a '电影' work, the duration is resolved from the
            // status, the episode_count column and the thoughts. A completed movie whose duration
            // came from that default rather than the thoughts is tagged 'movie_default', so later
            // edits resolve it the same way.
            if (footprint.origin.equals("manual") || footprint.origin.equals("movie_default")) try (Cursor movie = database.rawQuery("SELECT type,episode_count FROM works WHERE id=?", new String[]{String.valueOf(footprint.workId)})) {
                if (movie.moveToFirst() && movie.getString(0).equals("电影")) {
                    footprint.durationMs = FootprintDuration.resolveForWork("电影", footprint.status, movie.getString(1), footprint.origin, footprint.thoughts, footprint.thoughts, footprint.durationMs);
                    if (footprint.status.equals("已完成") && footprint.durationMs > 0 && FootprintDuration.parse(footprint.thoughts) == 0) footprint.origin = "movie_default";
                }
            }
            Work programWork = work(footprint.workId);
            boolean programMode = programWork != null && programWork.programMode;
            // Programme progress is not taken from the caller: the unit becomes '期' and progress
            // 0, and recomputeProgramProgress writes the real running count after the insert.
            if (programMode) {
                footprint.unit = "期";
                footprint.progress = 0;
            }
            if (footprint.id == 0) {
                // A finished or dropped session starts a new round.
                Session latest = current(footprint.workId);
                // Programme works never close a round, so all their footprints share one session.
                boolean closed = !programMode && latest != null
                        && (latest.status.equals("已完成") || latest.status.equals("弃看"));
                // An open latest session is reused. A new Session starts at round 1, or at the
                // closed round plus one.
                Session session = closed || latest == null ? new Session() : latest;
                if (closed) session.round = latest.round + 1;
                session.workId = footprint.workId;
                // A new session row is given the footprint's status and unit only as a start;
                // syncSession below overwrites them from the newest event.
                if (session.id == 0) {
                    ContentValues sessionValues = new ContentValues();
                    sessionValues.put("work_id", footprint.workId);
                    sessionValues.put("round", session.round);
                    sessionValues.put("status", footprint.status);
                    sessionValues.put("unit", footprint.unit);
                    sessionValues.put("updated", MainActivity.today());
                    session.id = database.insertOrThrow("sessions", null, sessionValues);
                }
                footprint.sessionId = session.id;
                footprint.round = session.round;
            }
            // Trace: status '进行中', season 2, progress 5, unit '集', rating 8.5 and watch mode 'M'
            // with no place give '进行中 · 第2季 5集 · 8.5分 · M'. A chapter title takes the place of the
            // progress part.
            footprint.summary = footprint.status
                    + (!footprint.chapterTitle.isEmpty() ? " · " + footprint.chapterTitle
                    : footprint.progress > 0
                    ? " · " + (footprint.season > 0 ? "第" + footprint.season + "季 " : "")
                    + footprint.progress + footprint.unit : "")
                    + (footprint.rating > 0 ? " · " + ratingText(footprint.rating) + "分" : "")
                    + (footprint.watchMode.isEmpty() ? ""
                    : " · " + footprint.watchMode + (footprint.watchPlace.isEmpty() ? "" : " " + footprint.watchPlace));
            // Footprints with programme viewings get the schedule summary instead, the same text
            // Footprint.read rebuilds.
            String schedule = ProgramSchedule.summary(ProgramSchedule.viewings(footprint.programViews));
            if (!schedule.isEmpty()) footprint.summary = footprint.status + " · " + schedule
                    + (footprint.rating > 0 ? " · " + ratingText(footprint.rating) + "分" : "");
            ContentValues values = new ContentValues();
            values.put("work_id", footprint.workId);
            values.put("session_id", footprint.sessionId);
            values.put("day", footprint.day);
            values.put("time", footprint.time);
            values.put("summary", footprint.summary);
            values.put("status", footprint.status);
            values.put("progress", footprint.progress);
            values.put("unit", footprint.unit);
            values.put("thoughts", footprint.thoughts);
            values.put("rating", footprint.rating);
            values.put("season", footprint.season);
            values.put("origin", footprint.origin);
            values.put("chapter_index", footprint.chapterIndex);
            values.put("chapter_title", footprint.chapterTitle);
            values.put("read_words", footprint.readWords);
            values.put("duration_ms", footprint.durationMs);
            values.put("watch_mode", footprint.watchMode);
            values.put("watch_place", footprint.watchPlace);
            values.put("program_views", footprint.programViews);
            // An existing footprint keeps the sessionId the caller passed in; only new ones are
            // assigned a session above.
            boolean insert = footprint.id == 0;
            if (insert) {
                footprint.id = database.insertOrThrow("events", null, values);
            } else {
                database.update("events", values, "id=?", new String[]{String.valueOf(footprint.id)});
            }
            // Progress is recomputed before syncSession so that the session copies the final
            // running count rather than the forced 0.
            if (programMode) recomputeProgramProgress(database, programWork);
            syncSession(database, footprint.sessionId);
            ContentValues workValues = new ContentValues();
            workValues.put("updated", MainActivity.today());
            workValues.put("activity_at", activityTime());
            // A new footprint of any origin other than external import marks the work as reviewed.
            if (insert && !footprint.origin.equals("external_import"))
                workValues.put("auto_import_pending", 0);
            database.update("works", workValues, "id=?", new String[]{String.valueOf(footprint.workId)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Marks '电视剧' works as programmes when their category's base type or fields indicate a
     * programme, or when they have items. For those works it counts complete and partial items
     * from all '期' or viewing events and overwrites the in-memory current session's progress with
     * the complete count. Nothing is written to the database.
     */
    private void applyProgramProgress(List<Work> works) {
        Set<Long> programCategories = new HashSet<>();
        for (Category category : categories()) {
            if (CategoryRules.programme(category.baseType) || new CategoryFields(category.fields).programSchedule())
                programCategories.add(category.id);
        }
        Map<Long, Work> programWorks = new HashMap<>();
        Map<Long, List<ProgramSchedule.Viewing>> views = new HashMap<>();
        for (Work work : works) {
            work.programMode = work.type.equals("电视剧")
                    && (programCategories.contains(work.categoryId)
                    || !ProgramSchedule.items(work.programItems).isEmpty());
            if (!work.programMode) continue;
            programWorks.put(work.id, work);
            views.put(work.id, new ArrayList<>());
        }
        // With no programme works in the list the event scan is skipped.
        if (programWorks.isEmpty()) return;
        try (Cursor events = getReadableDatabase().rawQuery(
                "SELECT work_id,program_views FROM events WHERE unit='期' OR program_views<>'[]'",
                null)) {
            while (events.moveToNext()) {
                Work work = programWorks.get(events.getLong(0));
                if (work == null) continue;
                work.programTracked = true;
                views.get(work.id).addAll(ProgramSchedule.viewings(events.getString(1)));
            }
        }
        for (Work work : programWorks.values()) {
            List<ProgramSchedule.Item> items = ProgramSchedule.items(work.programItems);
            // A work with programme items counts as tracked even when no event has viewings yet.
            work.programTracked |= !items.isEmpty();
            Map<String, Integer> states = ProgramSchedule.states(items, views.get(work.id));
            work.programWatched = ProgramSchedule.count(states, ProgramSchedule.COMPLETE);
            work.programPartial = ProgramSchedule.count(states, ProgramSchedule.PARTIAL);
            if (work.current != null && work.programTracked) {
                work.current.progress = work.programWatched;
                work.current.unit = "期";
                work.current.total = 0;
            }
        }
    }

    /**
     * Gathers the viewings of every footprint of the work and asks ProgramSchedule for each item's
     * state.
     */
    Map<String, Integer> programStates(Work work) {
        List<ProgramSchedule.Viewing> views = new ArrayList<>();
        for (Footprint footprint : footprints(work.id))
            views.addAll(ProgramSchedule.viewings(footprint.programViews));
        return ProgramSchedule.states(ProgramSchedule.items(work.programItems), views);
    }

    /**
     * Rejects an item with a blank trimmed theme, an empty or repeated id, or an invalid day. The
     * exception is thrown before setTransactionSuccessful, so nothing is saved; surviving days are
     * normalised before the JSON is written.
     */
    void saveProgramItems(long workId, List<ProgramSchedule.Item> items) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Work work = work(workId);
            // Only works that work() marks as programmes may hold items.
            if (work == null || !work.programMode) throw new IllegalArgumentException("作品不支持节目单");
            Set<String> ids = new HashSet<>();
            for (ProgramSchedule.Item item : items) {
                item.theme = item.theme.trim();
                if (item.theme.isEmpty() || item.id.isEmpty() || !ids.add(item.id)
                        || !ProgramSchedule.validDay(item.day))
                    throw new IllegalArgumentException("请检查节目主题和播出日期");
                item.day = ProgramSchedule.normalizeDay(item.day);
            }
            work.programItems = ProgramSchedule.itemsJson(items);
            ContentValues values = new ContentValues();
            values.put("program_items", work.programItems);
            values.put("updated", MainActivity.today());
            values.put("activity_at", activityTime());
            database.update("works", values, "id=?", new String[]{String.valueOf(workId)});
            // Progress is replayed after the items change, so stored event progress reflects the
            // new item list.
            recomputeProgramProgress(database, work);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Replays the work's programme events in order and stores the running watched count on each.
    private void recomputeProgramProgress(SQLiteDatabase database, Work work) {
        // States start from the items with no viewings, and events are merged oldest first, so
        // each stored progress is the count complete so far. With items 1 and 2, an event watching
        // 1 then one watching 2 get progress 1 and 2.
        Map<String, Integer> records = ProgramSchedule.states(ProgramSchedule.items(work.programItems), new ArrayList<>());
        Set<Long> sessions = new LinkedHashSet<>();
        try (Cursor events = database.rawQuery(
                "SELECT id,session_id,unit,program_views FROM events WHERE work_id=? ORDER BY day,time,id",
                new String[]{String.valueOf(work.id)})) {
            while (events.moveToNext()) {
                List<ProgramSchedule.Viewing> eventViews = ProgramSchedule.viewings(events.getString(3));
                // Events that are neither in '期' nor carry viewings are left untouched.
                if (!events.getString(2).equals("期") && eventViews.isEmpty()) continue;
                ProgramSchedule.merge(records, eventViews);
                ContentValues values = new ContentValues();
                values.put("progress", ProgramSchedule.count(records, ProgramSchedule.COMPLETE));
                values.put("unit", "期");
                database.update("events", values, "id=?", new String[]{String.valueOf(events.getLong(0))});
                sessions.add(events.getLong(1));
            }
        }
        // Each session touched is synced once; the LinkedHashSet removes repeats.
        for (long sessionId : sessions) syncSession(database, sessionId);
    }

    void saveReaderPosition(long workId, long start, int words, int progress, boolean updateMax) {
        // Zero elapsed time never reaches the footprint thresholds, and a zero delta adds no
        // duration, so this form only moves the reading position.
        saveReaderPosition(workId, start, words, progress, updateMax, 0, 0, 0);
    }

    /**
     * Saves the reading position and, after enough reading, records or extends today's reader
     * footprint. Returns true only when a footprint was written, and false without writing when
     * the work has no TXT book.
     */
    boolean saveReaderPosition(
            long workId, long start, int words, int progress, boolean updateMax,
            long durationDelta, long elapsedMs, long pendingMs) {
        TxtLibrary.Book book = TxtLibrary.get(this, workId);
        if (book == null) return false;
        // Words are clamped to 0 through the book's total word count.
        int safeWords = Math.max(0, Math.min(words, book.totalWords));
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            boolean recorded = false;
            String day = MainActivity.today();
            Session current = current(workId);
            long readEvent = 0, readEventMs = 0;
            // Only an open current session (not '已完成' or '弃看') can receive today's existing reader
            // event; otherwise a new footprint is made once the threshold is met.
            if (current != null && !current.status.equals("已完成") && !current.status.equals("弃看"))
                try (Cursor today = database.rawQuery("SELECT id,duration_ms "
                                + "FROM events WHERE work_id=? AND session_id=? "
                                + "AND day=? AND origin='reader' ORDER BY id DESC LIMIT 1",
                        new String[]{
                                String.valueOf(workId), String.valueOf(current.id), day})) {
                    if (today.moveToFirst()) {
                        readEvent = today.getLong(0);
                        readEventMs = today.getLong(1);
                    }
                }
            // Record a footprint after 5 minutes of reading, or update today's one after 2 more minutes.
            if (readEvent > 0 && elapsedMs >= 120_000 || readEvent == 0 && elapsedMs >= 300_000) {
                Footprint footprint = new Footprint();
                footprint.id = readEvent;
                // A new footprint leaves sessionId at 0, so saveFootprint chooses or opens its
                // session.
                if (current != null && readEvent > 0) footprint.sessionId = current.id;
                footprint.workId = workId;
                footprint.day = day;
                footprint.time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
                footprint.status = "进行中";
                footprint.origin = "reader";
                footprint.chapterIndex = progress;
                footprint.readWords = safeWords;
                // Adds only the elapsed time not already pending. Example: existing 600000 ms,
                // elapsed 180000 and pending 60000 store 720000 ms.
                footprint.durationMs = readEventMs + Math.max(0, elapsedMs - pendingMs);
                // Progress is the chapter index when one is known, else the word count, with the
                // matching unit '章' or '字'.
                footprint.progress = progress > 0 ? progress : safeWords;
                footprint.unit = progress > 0 ? "章" : "字";
                // saveFootprint opens its own transaction, which nests inside this one and commits
                // only with it.
                saveFootprint(footprint);
                recorded = true;
            }
            // The maximum only grows and only when the caller asks, so moving backward never
            // lowers it.
            if (updateMax) book.maxWords = Math.max(book.maxWords, safeWords);
            ContentValues values = new ContentValues();
            values.put("position_byte", Math.max(0, start));
            values.put("position_words", safeWords);
            values.put("max_words", book.maxWords);
            database.update("txt_books", values, "work_id=?", new String[]{String.valueOf(workId)});
            if (durationDelta > 0)
                database.execSQL("UPDATE works SET reader_duration_ms=reader_duration_ms+? WHERE id=?", new Object[]{durationDelta, workId});
            database.setTransactionSuccessful();
            return recorded;
        } finally {
            database.endTransaction();
        }
    }

    long readerDuration(long workId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT reader_duration_ms FROM works WHERE id=?",
                new String[]{String.valueOf(workId)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    long totalDuration(long workId) {
        // Reader-origin events are left out of the sum; the reader's time comes from
        // reader_duration_ms instead, and other events add their positive durations.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT reader_duration_ms+COALESCE((SELECT SUM(duration_ms) FROM events WHERE work_id=works.id AND origin!='reader' AND duration_ms>0),0) FROM works WHERE id=?", new String[]{String.valueOf(workId)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Same total as totalDuration for every work at once; works whose total is 0 are left out of
     * the map.
     */
    Map<Long, Long> totalDurations() {
        Map<Long, Long> result = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT works.id,works.reader_duration_ms+COALESCE(recorded.duration,0) FROM works LEFT JOIN (SELECT work_id,SUM(duration_ms) AS duration FROM events WHERE origin!='reader' AND duration_ms>0 GROUP BY work_id) recorded ON recorded.work_id=works.id", null)) {
            while (cursor.moveToNext()) if (cursor.getLong(1) > 0) result.put(cursor.getLong(0), cursor.getLong(1));
        }
        return result;
    }

    // Copies the latest event of a session onto the session row.
    private void syncSession(SQLiteDatabase database, long sessionId) {
        // Copies the newest event (by day, time and id) onto its session. Sessions without events
        // are left unchanged.
        try (Cursor latest = database.rawQuery(
                "SELECT * FROM events WHERE session_id=? "
                        + "ORDER BY day DESC,time DESC,id DESC LIMIT 1",
                new String[]{String.valueOf(sessionId)})) {
            if (!latest.moveToFirst()) return;
            ContentValues values = new ContentValues();
            String status = s(latest, "status");
            // A legacy event with empty status has its status, progress, unit and rating parsed
            // from the summary; a summary with no rating resets the session rating to 0.
            if (status.isEmpty()) {
                String summary = s(latest, "summary");
                status = summary.split(" · ")[0];
                Matcher progress = Pattern.compile("(\\d+)(章|集|期)").matcher(summary);
                if (progress.find()) {
                    values.put("progress", Integer.parseInt(progress.group(1)));
                    values.put("unit", progress.group(2));
                }
                Matcher rating = Pattern.compile("(\\d+(?:\\.\\d+)?)分").matcher(summary);
                values.put("rating", rating.find() ? Double.parseDouble(rating.group(1)) : 0.0);
            } else {
                values.put("progress", i(latest, "progress"));
                values.put("unit", s(latest, "unit"));
                values.put("season", i(latest, "season"));
                values.put("rating", latest.getDouble(latest.getColumnIndexOrThrow("rating")));
                // Reader events set the session total to the book's chapter count when the unit is
                // '章' and its word count otherwise; other events copy their thoughts into the
                // review.
                if (s(latest, "origin").equals("reader")) {
                    try (Cursor book = database.rawQuery(
                            "SELECT total_chapters,total_words FROM txt_books WHERE work_id=?",
                            new String[]{String.valueOf(l(latest, "work_id"))})) {
                        if (book.moveToFirst()) values.put("total",
                                s(latest, "unit").equals("章") ? book.getInt(0)
                                        : book.getInt(1));
                    }
                } else values.put("review", s(latest, "thoughts"));
            }
            values.put("status", status);
            values.put("updated", s(latest, "day"));
            // finished holds the event day only while the status is '已完成' and is cleared
            // otherwise, so reopening a round removes its finish day.
            values.put("finished", status.equals("已完成") ? s(latest, "day") : "");
            // started is the day of the first inserted event (lowest id), not the earliest day.
            try (Cursor first = database.rawQuery(
                    "SELECT day FROM events WHERE session_id=? ORDER BY id LIMIT 1",
                    new String[]{String.valueOf(sessionId)})) {
                if (first.moveToFirst()) values.put("started", first.getString(0));
            }
            database.update("sessions", values, "id=?",
                    new String[]{String.valueOf(sessionId)});
        }
    }

    /**
     * Deletes the event, then either deletes its now-empty session or resyncs it from the
     * remaining events, and replays programme progress, all in one transaction.
     */
    void deleteFootprint(Footprint footprint) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("events", "id=?", new String[]{String.valueOf(footprint.id)});
            boolean empty;
            try (Cursor remaining = database.rawQuery(
                    "SELECT COUNT(*) FROM events WHERE session_id=?",
                    new String[]{String.valueOf(footprint.sessionId)})) {
                empty = remaining.moveToFirst() && remaining.getInt(0) == 0;
            }
            if (empty) database.delete("sessions", "id=?",
                    new String[]{String.valueOf(footprint.sessionId)});
            else syncSession(database, footprint.sessionId);
            Work work = work(footprint.workId);
            if (work != null && work.programMode) recomputeProgramProgress(database, work);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void deleteWork(long id) {
        if (blockGuestWrite()) return;
        // Sessions, events, quotes, list memberships, relations, tickets and TXT rows go with the
        // work through the ON DELETE CASCADE clauses.
        getWritableDatabase().delete("works", "id=?", new String[]{String.valueOf(id)});
    }

    boolean coverInUse(String path) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM works WHERE cover=? LIMIT 1", new String[]{path})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Catalog order ignores ASCII letter case.
     */
    List<String> tags() {
        List<String> tags = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name FROM tag_catalog ORDER BY name COLLATE NOCASE", null)) {
            while (cursor.moveToNext()) tags.add(cursor.getString(0));
        }
        return tags;
    }

    /**
     * Off unless the preference is set; a guest only needs the preference, while others also need
     * the level-two hierarchy feature.
     */
    boolean tagHierarchyEnabled() {
        return AppStorage.preferences(context, "MainActivity")
                .getBoolean(TAG_HIERARCHY_PREF, false)
                && (guest || FeatureGate.allowed(context, "tag.hierarchy_level2"));
    }

    TagHierarchy tagHierarchy() {
        Map<String, String> parents = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name,parent FROM tag_hierarchy ORDER BY name COLLATE NOCASE", null)) {
            while (cursor.moveToNext()) parents.put(cursor.getString(0), cursor.getString(1));
        }
        return new TagHierarchy(parents);
    }

    /**
     * Replaces the whole table. Through the sync triggers every rewrite turns each old row into a
     * tombstone and inserts a fresh entry, even for unchanged rows.
     */
    private void saveTagHierarchy(SQLiteDatabase database, TagHierarchy hierarchy) {
        database.delete("tag_hierarchy", null, null);
        for (Map.Entry<String, String> item : hierarchy.parents.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("name", item.getKey());
            values.put("parent", item.getValue());
            database.insertOrThrow("tag_hierarchy", null, values);
        }
    }

    /**
     * The trimmed parent must be a single name. Every source must already be in the catalog, and a
     * new non-empty parent is added to the catalog before the hierarchy is validated against the
     * updated tag list.
     */
    void setTagParents(List<String> sources, String parent) {
        if (blockGuestWrite()) return;
        Membership.require(context, "tag.hierarchy_level2");
        String target = parent.trim();
        if (target.contains(",") || target.contains("，") || target.contains("、"))
            throw new IllegalArgumentException("请输入单个上级标签名称");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            List<String> known = tags();
            if (!known.containsAll(sources)) throw new IllegalArgumentException("标签已不存在，请重新选择");
            TagHierarchy hierarchy = tagHierarchy().reparent(sources, target);
            if (!target.isEmpty() && !known.contains(target)) addTag(target);
            hierarchy.validate(tags());
            saveTagHierarchy(database, hierarchy);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The name must be non-blank and contain no separator. The tag and its optional parent are
     * written in one transaction, so a failed parent change also drops the new tag.
     */
    void addTag(String tag, String parent) {
        if (blockGuestWrite()) return;
        if (tag.trim().isEmpty() || tag.contains(",") || tag.contains("，") || tag.contains("、"))
            throw new IllegalArgumentException("请输入单个标签名称");
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            addTag(tag.trim()); if (!parent.trim().isEmpty()) setTagParents(Collections.singletonList(tag.trim()), parent);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    Map<String, String> tagAliases() {
        Map<String, String> aliases = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name,target FROM tag_aliases", null)) {
            while (cursor.moveToNext()) aliases.put(cursor.getString(0), cursor.getString(1));
        }
        return aliases;
    }

    /**
     * Counts each work once per tag; with the hierarchy on, withParents adds the tag's parents, so
     * a parent counts the works tagged with its children.
     */
    Map<String, Integer> tagCounts() {
        Map<String, Integer> counts = new HashMap<>();
        TagHierarchy hierarchy = tagHierarchyEnabled() ? tagHierarchy() : new TagHierarchy(Collections.emptyMap());
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT tags FROM works WHERE tags<>''", null)) {
            while (cursor.moveToNext())
                for (String tag : hierarchy.withParents(splitTags(cursor.getString(0))))
                    counts.put(tag, counts.getOrDefault(tag, 0) + 1);
        }
        return counts;
    }

    /**
     * insertOrThrow fails on a name already in the catalog. Any alias of the same name is removed
     * so the name stands as a real tag.
     */
    void addTag(String name) {
        if (blockGuestWrite()) return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        getWritableDatabase().insertOrThrow("tag_catalog", null, values);
        getWritableDatabase().delete("tag_aliases", "name=?", new String[]{name});
    }

    List<Work> worksWithTag(String tag) {
        List<Work> result = new ArrayList<>();
        TagHierarchy hierarchy = tagHierarchyEnabled() ? tagHierarchy() : new TagHierarchy(Collections.emptyMap());
        for (Work work : works()) if (hierarchy.includes(splitTags(work.tags), tag)) result.add(work);
        return result;
    }

    /**
     * Removes the tag from each work, rejoining the rest with '，', then drops the catalog entry,
     * hierarchy rows naming it as child or parent, and aliases naming it or pointing to it, all in
     * one transaction.
     */
    void deleteTag(String tag) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor cursor = database.rawQuery("SELECT id,tags FROM works WHERE tags<>''", null)) {
                while (cursor.moveToNext()) {
                    List<String> tags = splitTags(cursor.getString(1));
                    if (tags.remove(tag)) {
                        ContentValues values = new ContentValues();
                        values.put("tags", TextUtils.join("，", tags));
                        database.update("works", values, "id=?",
                                new String[]{String.valueOf(cursor.getLong(0))});
                    }
                }
            }
            database.delete("tag_catalog", "name=?", new String[]{tag});
            database.delete("tag_hierarchy", "name=? OR parent=?", new String[]{tag, tag});
            database.delete("tag_aliases", "name=? OR target=?", new String[]{tag, tag});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void mergeTag(String oldName, String newName) {
        if (blockGuestWrite()) return;
        mergeTags(java.util.Collections.singletonList(oldName), newName, true);
    }

    /**
     * Sources equal to the trimmed target are dropped; when none remain nothing changes.
     */
    void mergeTags(List<String> sources, String target, boolean addAliases) {
        if (blockGuestWrite()) return;
        String newName = target.trim();
        if (newName.isEmpty() || newName.contains(",") || newName.contains("，") || newName.contains("、"))
            throw new IllegalArgumentException("无效的目标标签");
        LinkedHashSet<String> oldTags = new LinkedHashSet<>();
        for (String source : sources) if (!source.equals(newName)) oldTags.add(source);
        if (oldTags.isEmpty()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            TagHierarchy hierarchy = tagHierarchy().merge(oldTags, newName, tags().contains(newName));
            try (Cursor cursor = database.rawQuery(
                    "SELECT id,tags FROM works WHERE tags<>''", null)) {
                while (cursor.moveToNext()) {
                    List<String> current = splitTags(cursor.getString(1));
                    boolean matched = false;
                    for (String tag : current) if (oldTags.contains(tag)) {
                        matched = true;
                        break;
                    }
                    if (!matched) continue;
                    LinkedHashSet<String> updated = new LinkedHashSet<>();
                    // Each old tag is replaced in place and duplicates collapse. With tags 'A，B',
                    // merging A into B stores 'B'.
                    for (String tag : current) updated.add(oldTags.contains(tag) ? newName : tag);
                    Collection<String> tags = tagHierarchyEnabled() ? hierarchy.normalize(updated) : updated;
                    ContentValues values = new ContentValues();
                    values.put("tags", TextUtils.join("，", tags));
                    database.update("works", values, "id=?",
                            new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
            ContentValues catalog = new ContentValues();
            catalog.put("name", newName);
            database.insertWithOnConflict("tag_catalog", null, catalog,
                    SQLiteDatabase.CONFLICT_IGNORE);
            // The target becomes a real tag, so an alias of that name would shadow it and is
            // removed.
            database.delete("tag_aliases", "name=?", new String[]{newName});
            for (String oldName : oldTags) {
                database.delete("tag_catalog", "name=?", new String[]{oldName});
                if (addAliases) {
                    // Aliases pointing at the old tag are redirected, and the old name becomes an
                    // alias of the target. With alias X→A, merging A into B leaves X→B and A→B.
                    ContentValues chained = new ContentValues();
                    chained.put("target", newName);
                    database.update("tag_aliases", chained, "target=?", new String[]{oldName});
                    ContentValues values = new ContentValues();
                    values.put("name", oldName);
                    values.put("target", newName);
                    database.insertWithOnConflict("tag_aliases", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                } else database.delete("tag_aliases", "target=?", new String[]{oldName});
                // Without aliases, aliases both pointing to and named after each old tag are
                // deleted.
                if (!addAliases) database.delete("tag_aliases", "name=?", new String[]{oldName});
            }
            saveTagHierarchy(database, hierarchy);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Synchronized so the capacity check and the order number read are not interleaved with
     * another list creation on this Store.
     */
    synchronized long addList(String name) {
        if (blockGuestWrite()) return 0;
        checkNewList(name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("modified_at", activityTime());
        values.put("custom_order", nextListOrder(false));
        return getWritableDatabase().insertOrThrow("lists", null, values);
    }

    /**
     * Default lists skip the custom-list capacity. Only a yearly default list for a year other
     * than the current one needs the other-years feature.
     */
    private void checkNewList(String name) {
        if (defaultList(name)) {
            if (name.matches("[0-9]{4}年个人(?:高分榜|复刷榜)")
                    && !name.startsWith(String.valueOf(LocalDate.now().getYear())))
                Membership.require(context, "list.rankings_other_years");
            return;
        }
        Membership.requireCapacity(context, "list.custom", capacityCount("list.custom"), 1);
    }

    /**
     * True for the yearly list pattern (four digits plus a fixed suffix) and for any name
     * PeopleRanking maps to a role.
     */
    static boolean defaultList(String name) {
        return name.matches("[0-9]{4}年个人(?:高分榜|复刷榜)")
                || !PeopleRanking.role(name).isEmpty();
    }

    /**
     * Custom lists are counted without default lists. Works and custom types count the whole works
     * or work_categories table, and any other capability counts the whole lists table.
     */
    long capacityCount(String capability) {
        String table = capability.equals("work.basic_crud") ? "works"
                : capability.equals("work.types_custom") ? "work_categories" : "lists";
        if (capability.equals("list.custom")) {
            long count = 0;
            for (ListItem item : listItems()) if (!defaultList(item.name)) count++;
            return count;
        }
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    /**
     * null means no choice has been made yet; a saved choice is returned as a copy.
     */
    Set<String> fixedCustomCategories() {
        requireCurrentScope();
        Set<String> saved = membershipPreferences.getStringSet("editable_categories", null);
        return saved != null ? new LinkedHashSet<>(saved) : null;
    }

    /**
     * Uncategorized works and plans allowed by FeatureGate.canAdd can always add. Otherwise a
     * fixed choice decides, and without one adding is allowed only while at most two categories
     * exist.
     */
    boolean canAddToCategory(long categoryId) {
        if (categoryId <= 0 || FeatureGate.canAdd(context, "work.types_custom", 2, 1)) return true;
        Set<String> fixed = fixedCustomCategories();
        return fixed != null ? fixed.contains(String.valueOf(categoryId))
                : categories().size() <= 2;
    }

    /**
     * Can be made only once, with exactly two existing category ids. commit() writes synchronously
     * and a false result throws.
     */
    synchronized void chooseEditableCategories(Set<String> categories) {
        if (fixedCustomCategories() != null) throw new IllegalStateException("已固定选择，不能自行更换");
        if (categories.size() != 2) throw new IllegalArgumentException("请选择两类");
        for (String categoryId : categories) if (category(Long.parseLong(categoryId)) == null)
            throw new IllegalArgumentException("类别已变化，请重新选择");
        requireCurrentScope();
        if (!membershipPreferences.edit().putStringSet("editable_categories", categories).commit())
            throw new IllegalStateException("无法保存固定类别选择");
    }

    private void requireCategoryCreation(long categoryId) {
        if (!canAddToCategory(categoryId))
            throw new Membership.Denied("work.types_custom",
                    "此类别暂不能新增作品；请固定选择两类继续新增，已有作品的操作不受影响");
    }

    /**
     * New categories need custom-type capacity. Programme base types get rule-derived fields, and
     * new ones with no sources get the programme source list.
     */
    synchronized long saveCategory(Category category) {
        if (blockGuestWrite()) return 0;
        if (category.id == 0) Membership.requireCapacity(context, "work.types_custom", capacityCount("work.types_custom"), 1);
        if (CategoryRules.programme(category.baseType)) {
            category.fields = CategoryFields.forRule(category.baseType, category.fields).json();
            if (category.id == 0 && category.sources.equals("[]"))
                category.sources = CategoryRules.programmeSources();
        }
        ContentValues values = new ContentValues();
        values.put("name", category.name);
        values.put("base_type", category.baseType);
        values.put("icon", category.icon);
        values.put("sources", category.sources);
        values.put("fields", category.fields);
        if (category.id == 0) category.id = getWritableDatabase().insertOrThrow("work_categories", null, values);
        else getWritableDatabase().update("work_categories", values, "id=?", new String[]{String.valueOf(category.id)});
        return category.id;
    }

    /**
     * Works are moved to category 0 before the category row is deleted, in one transaction.
     */
    void deleteCategory(long id) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction(); try {
            ContentValues values = new ContentValues(); values.put("category_id", 0);
            database.update("works", values, "category_id=?", new String[]{String.valueOf(id)});
            database.delete("work_categories", "id=?", new String[]{String.valueOf(id)});
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    Category category(long id) {
        if (id <= 0) return null; try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM work_categories WHERE id=?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? Category.read(cursor) : null;
        }
    }

    List<Category> categories() {
        List<Category> result = new ArrayList<>(); try (Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT * FROM work_categories ORDER BY id", null)) {
            while (cursor.moveToNext()) result.add(Category.read(cursor));
        }
        return result;
    }

    int categoryWorkCount(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM works WHERE category_id=?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * A workId of 0 or less lists quotes of every work; notes of other kinds are excluded.
     */
    List<Quote> quotes(long workId) {
        List<Quote> quotes = new ArrayList<>();
        String where = workId > 0 ? " WHERE q.work_id=? AND q.kind IN ('quote','comic_plot')" : " WHERE q.kind IN ('quote','comic_plot')";
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover FROM quotes q "
                        + "JOIN works w ON w.id=q.work_id" + where
                        + " ORDER BY q.day DESC,q.id DESC",
                workId > 0 ? new String[]{String.valueOf(workId)} : null)) {
            while (cursor.moveToNext()) quotes.add(Quote.read(cursor));
        }
        return quotes;
    }

    /**
     * LIKE uses backslash as its escape character, matching quoteSearchArgs.
     */
    private String quoteSearchWhere(String search) {
        return search.isEmpty() ? "" : " AND (q.body LIKE ? ESCAPE '\\' OR q.comment LIKE ? ESCAPE '\\'"
                + " OR q.chapter LIKE ? ESCAPE '\\' OR w.title LIKE ? ESCAPE '\\')";
    }

    private String[] quoteSearchArgs(String search, int limit, int offset) {
        if (search.isEmpty()) return new String[]{String.valueOf(limit), String.valueOf(offset)};
        // Backslash is escaped first so the added escapes are not doubled. Trace: '50%_a' becomes
        // '%50\%\_a%'. The four patterns precede limit and offset, in placeholder order.
        String value = "%" + search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return new String[]{value, value, value, value, String.valueOf(limit), String.valueOf(offset)};
    }

    int quoteCount(String search) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.kind IN ('quote','comic_plot')" + quoteSearchWhere(search),
                search.isEmpty() ? null : Arrays.copyOf(quoteSearchArgs(search, 0, 0), 4))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    List<Quote> quotePage(String search, int limit, int offset) {
        List<Quote> quotes = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.kind IN ('quote','comic_plot')" + quoteSearchWhere(search)
                        + " ORDER BY q.day DESC,q.id DESC LIMIT ? OFFSET ?",
                quoteSearchArgs(search, limit, offset))) {
            while (cursor.moveToNext()) quotes.add(Quote.read(cursor));
        }
        return quotes;
    }

    List<String> quoteDays(String search) {
        List<String> days = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.day FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.kind IN ('quote','comic_plot')" + quoteSearchWhere(search)
                        + " ORDER BY q.day DESC,q.id DESC",
                search.isEmpty() ? new String[0] : Arrays.copyOf(quoteSearchArgs(search, 0, 0), 4))) {
            while (cursor.moveToNext()) days.add(cursor.getString(0));
        }
        return days;
    }

    LinkedHashMap<String, Integer> quoteYearCounts(String search) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        // Days shorter than four characters are grouped under '日期未知'; years are ordered by the
        // newest day in each group.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT CASE WHEN LENGTH(q.day)>=4 THEN SUBSTR(q.day,1,4) ELSE '日期未知' END,"
                        + "COUNT(*) FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.kind IN ('quote','comic_plot')" + quoteSearchWhere(search)
                        + " GROUP BY 1 ORDER BY MAX(q.day) DESC",
                search.isEmpty() ? new String[0] : Arrays.copyOf(quoteSearchArgs(search, 0, 0), 4))) {
            while (cursor.moveToNext()) counts.put(cursor.getString(0), cursor.getInt(1));
        }
        return counts;
    }

    /**
     * Removes the leading '//' and trims, so '// hi\nmore' gives 'hi\nmore'; other bodies and null
     * pass unchanged.
     */
    static String displayQuoteBody(String body) {
        return body != null && body.startsWith("//") ? body.substring(2).trim() : body;
    }

    /**
     * The first line of a '//' body, trimmed, or '' for any other body.
     */
    static String sloganText(String body) {
        if (body == null || !body.startsWith("//")) return "";
        String display = displayQuoteBody(body);
        int line = display.indexOf('\n');
        return (line >= 0 ? display.substring(0, line) : display).trim();
    }

    /**
     * Newest first, keeping each work's first non-empty slogan; an empty one is skipped so an
     * older slogan can still be used.
     */
    Map<Long, String> slogans() {
        Map<Long, String> slogans = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT work_id,body FROM quotes WHERE kind='quote' AND body LIKE '//%' ORDER BY day DESC,id DESC", null)) {
            while (cursor.moveToNext()) {
                long workId = cursor.getLong(0);
                if (slogans.containsKey(workId)) continue;
                String slogan = sloganText(cursor.getString(1));
                if (!slogan.isEmpty()) slogans.put(workId, slogan);
            }
        }
        return slogans;
    }

    /**
     * Unlike quotes(), notes of every kind are returned.
     */
    List<Quote> workNotes(long workId) {
        List<Quote> notes = new ArrayList<>(); try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.work_id=? ORDER BY q.day DESC,q.id DESC",
                new String[]{String.valueOf(workId)})) {
            while (cursor.moveToNext()) notes.add(Quote.read(cursor));
        } return notes;
    }

    Quote comicPlot(long workId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT q.*,w.title,w.type,w.cover FROM quotes q JOIN works w ON w.id=q.work_id "
                        + "WHERE q.work_id=? AND q.kind='comic_plot' ORDER BY q.id DESC LIMIT 1",
                new String[]{String.valueOf(workId)})) { return cursor.moveToFirst() ? Quote.read(cursor) : null; }
    }

    /**
     * created is set from the quote's day.
     */
    void saveQuote(Quote quote) {
        if (blockGuestWrite()) return;
        ContentValues values = new ContentValues();
        values.put("work_id", quote.workId);
        values.put("body", quote.body);
        values.put("comment", quote.comment);
        values.put("chapter", quote.chapter);
        values.put("day", quote.day);
        values.put("created", quote.day);
        values.put("kind", quote.kind);
        values.put("source_byte", quote.sourceByte);
        values.put("source_text", quote.sourceText);
        values.put("import_order", quote.importOrder);
        if (quote.id == 0) quote.id = getWritableDatabase().insertOrThrow("quotes", null, values);
        else getWritableDatabase().update("quotes", values, "id=?",
                new String[]{String.valueOf(quote.id)});
    }

    long latestQuoteId() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(id),0) FROM quotes", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Returns true when an identical quote exists and updates its import order when a positive one
     * is given; guests get false.
     */
    boolean hasImportedQuote(long workId, ExternalImport.Quote quote, long importOrder) {
        if (blockGuestWrite()) return false;
        long id;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM quotes WHERE work_id=? AND kind='quote' AND body=? AND chapter=? AND comment=? LIMIT 1", new String[]{String.valueOf(workId), quote.body, quote.chapter, quote.comment})) {
            if (!cursor.moveToFirst()) return false;
            id = cursor.getLong(0);
        }
        if (importOrder > 0) {
            ContentValues values = new ContentValues();
            values.put("import_order", importOrder);
            getWritableDatabase().update("quotes", values, "id=?", new String[]{String.valueOf(id)});
        }
        return true;
    }

    boolean completeImportedKindleNote(long workId, ExternalImport.Quote quote, long importOrder) {
        if (blockGuestWrite() || quote.comment.isEmpty()) return false;
        long id;
        // Completes the newest quote with the same body and chapter that still lacks a comment.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM quotes WHERE work_id=? AND kind='quote' AND body=? AND chapter=? AND comment='' ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(workId), quote.body, quote.chapter})) {
            if (!cursor.moveToFirst()) return false;
            id = cursor.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("comment", quote.comment);
        values.put("import_order", importOrder);
        getWritableDatabase().update("quotes", values, "id=?", new String[]{String.valueOf(id)});
        int index = quote.chapter.lastIndexOf("位置 ");
        if (index < 0) return true;
        int location;
        try {
            // The chapter is expected to end with '位置 N'; index + 3 skips that two-character label
            // and its space. A non-numeric tail stops after the comment update.
            location = Integer.parseInt(quote.chapter.substring(index + 3).trim());
        } catch (NumberFormatException ignored) {
            return true;
        }
        // Drop later quotes whose body repeats this note and sit at most 8 locations after it.
        String prefix = quote.chapter.substring(0, index + 3);
        List<Long> nearbyDuplicates = new ArrayList<>();
        try (Cursor duplicates = getReadableDatabase().rawQuery("SELECT id,chapter FROM quotes WHERE work_id=? AND kind='quote' AND id>? AND body=? AND comment=''", new String[]{String.valueOf(workId), String.valueOf(id), quote.comment})) {
            while (duplicates.moveToNext()) {
                String chapter = duplicates.getString(1);
                if (!chapter.startsWith(prefix)) continue;
                try {
                    int duplicateLocation = Integer.parseInt(chapter.substring(prefix.length()).trim());
                    // Example: a note at location 120 removes duplicates at 120 through 128, but
                    // keeps one at 130 or 119.
                    if (duplicateLocation >= location && duplicateLocation - location <= 8)
                        nearbyDuplicates.add(duplicates.getLong(0));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (long duplicateId : nearbyDuplicates)
            getWritableDatabase().delete("quotes", "id=?", new String[]{String.valueOf(duplicateId)});
        return true;
    }

    boolean hasImportedFootprint(long workId, Footprint footprint) {
        // Duplicate check for imported footprints: every listed field must match an existing
        // imported row.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM events WHERE work_id=? AND origin='external_import' AND day=? AND status=? AND thoughts=? AND progress=? AND rating=? LIMIT 1", new String[]{String.valueOf(workId), footprint.day, footprint.status, footprint.thoughts, String.valueOf(footprint.progress), String.valueOf(footprint.rating)})) { return cursor.moveToFirst(); }
    }

    boolean hasImportedReview(long workId, String day, String body) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM events WHERE work_id=? AND origin='external_import' AND day=? AND thoughts=? LIMIT 1", new String[]{String.valueOf(workId), day, body})) { return cursor.moveToFirst(); }
    }

    void deleteQuote(long id) {
        if (blockGuestWrite()) return;
        getWritableDatabase().delete("quotes", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * LEFT JOIN keeps empty lists with count 0. The rows are not ordered here.
     */
    List<ListItem> listItems() {
        List<ListItem> lists = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT l.id,l.name,l.modified_at,l.pinned_at,l.custom_order,COUNT(lw.work_id) FROM lists l "
                        + "LEFT JOIN list_works lw ON l.id=lw.list_id GROUP BY l.id", null)) {
            while (cursor.moveToNext()) {
                ListItem item = new ListItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                item.modifiedAt = cursor.getString(2);
                item.pinnedAt = cursor.getString(3);
                item.customOrder = cursor.getLong(4);
                item.count = cursor.getInt(5);
                lists.add(item);
            }
        }
        return lists;
    }

    /**
     * Pinned and unpinned lists keep separate sequences; the next number is the group maximum plus
     * 1, or 1 for an empty group.
     */
    private long nextListOrder(boolean pinned) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(custom_order),0)+1 FROM lists WHERE pinned_at"
                        + (pinned ? "<>''" : "=''"), null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 1;
        }
    }

    void touchList(long listId) {
        if (blockGuestWrite()) return;
        ContentValues values = new ContentValues();
        values.put("modified_at", activityTime());
        getWritableDatabase().update("lists", values, "id=?", new String[]{String.valueOf(listId)});
    }

    void renameList(long listId, String name) {
        if (blockGuestWrite()) return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("modified_at", activityTime());
        getWritableDatabase().update("lists", values, "id=?", new String[]{String.valueOf(listId)});
    }

    /**
     * Pinning or unpinning places the list at the end of its new group's order.
     */
    void pinList(long listId, boolean pinned) {
        if (blockGuestWrite()) return;
        ContentValues values = new ContentValues();
        values.put("pinned_at", pinned ? activityTime() : "");
        values.put("custom_order", nextListOrder(pinned));
        getWritableDatabase().update("lists", values, "id=?", new String[]{String.valueOf(listId)});
    }

    void saveListOrder(List<Long> listIds) {
        if (blockGuestWrite()) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < listIds.size(); index++) {
                ContentValues values = new ContentValues();
                // The first id gets the largest number: three ids get 3, 2 and 1.
                values.put("custom_order", listIds.size() - index);
                database.update("lists", values, "id=?", new String[]{String.valueOf(listIds.get(index))});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void deleteList(long listId) {
        if (blockGuestWrite()) return;
        getWritableDatabase().delete("lists", "id=?", new String[]{String.valueOf(listId)});
    }

    /**
     * Returns how many names were inserted; names already present make insertWithOnConflict return
     * -1 and are not counted.
     */
    int restoreDefaultLists() {
        if (blockGuestWrite()) return 0;
        List<String> names = new ArrayList<>();
        names.add("2026年个人高分榜");
        names.add("2026年个人复刷榜");
        java.util.Collections.addAll(names, PeopleRanking.LIST_NAMES);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            int restored = 0;
            for (String name : names) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("modified_at", activityTime());
                values.put("custom_order", nextListOrder(false));
                if (database.insertWithOnConflict("lists", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE) != -1) restored++;
            }
            database.setTransactionSuccessful();
            return restored;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * An existing list is returned without capacity checks; otherwise the list is created and its
     * id reread, with 0 when still missing.
     */
    synchronized long ensureList(String name) {
        if (blockGuestWrite()) return 0;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM lists WHERE name=?", new String[]{name})) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        checkNewList(name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("modified_at", activityTime());
        values.put("custom_order", nextListOrder(false));
        getWritableDatabase().insertWithOnConflict(
                "lists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM lists WHERE name=?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    void setListMember(long listId, long workId, boolean included) {
        if (blockGuestWrite()) return;
        if (included) {
            ContentValues values = new ContentValues();
            values.put("list_id", listId);
            values.put("work_id", workId);
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT MAX(custom_order) FROM list_works WHERE list_id=?",
                    new String[]{String.valueOf(listId)})) {
                // MAX on an empty list is NULL and reads as 0. A new member is numbered only when
                // the list already has a custom order; otherwise it keeps 0 and sorts by title.
                if (cursor.moveToFirst() && cursor.getLong(0) > 0) values.put("custom_order", cursor.getLong(0) + 1);
            }
            if (getWritableDatabase().insertWithOnConflict(
                    "list_works", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) return;
        } else if (getWritableDatabase().delete("list_works", "list_id=? AND work_id=?",
                new String[]{String.valueOf(listId), String.valueOf(workId)}) <= 0) return;
        // Reached only when a row was actually added or removed, so no-op calls leave modified_at
        // unchanged.
        touchList(listId);
    }

    boolean inList(long listId, long workId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM list_works WHERE list_id=? AND work_id=?",
                new String[]{String.valueOf(listId), String.valueOf(workId)})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Works with a positive custom order come first in that order, then unordered works by title
     * and id.
     */
    List<Long> listWorkIds(long listId) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT w.id FROM list_works lw JOIN works w ON lw.work_id=w.id WHERE lw.list_id=? ORDER BY CASE WHEN lw.custom_order>0 THEN 0 ELSE 1 END,lw.custom_order,w.title,w.id",
                new String[]{String.valueOf(listId)})) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    void saveListWorkOrder(long listId, List<Long> ids) {
        if (blockGuestWrite()) return;
        List<Long> current = listWorkIds(listId);
        List<Long> ordered = new ArrayList<>();
        // Ids not in the list and repeats are dropped, and members missing from the request keep
        // their current order at the end; the result is numbered 1 upward.
        for (Long id : ids) if (current.contains(id) && !ordered.contains(id)) ordered.add(id);
        for (Long id : current) if (!ordered.contains(id)) ordered.add(id);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < ordered.size(); index++) {
                ContentValues values = new ContentValues();
                values.put("custom_order", index + 1);
                database.update("list_works", values, "list_id=? AND work_id=?", new String[]{String.valueOf(listId), String.valueOf(ordered.get(index))});
            }
            touchList(listId);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    // Relating a book to a radio drama relates it to every drama of that series on the same platform.
    void relate(long a, long b) {
        // A work is never related to itself. Unless one side is a book and the other a radio drama
        // with a series title, a single pair is inserted.
        if (blockGuestWrite()) return;
        if (a == b) return;
        SQLiteDatabase database = getWritableDatabase();
        long bookId = 0; String title = ""; String platform = "";
        try (Cursor works = database.rawQuery(
                "SELECT id,type,series_title,platform FROM works WHERE id=? OR id=?",
                new String[]{String.valueOf(a), String.valueOf(b)})) {
            while (works.moveToNext()) {
                if (works.getString(1).equals("书籍")) bookId = works.getLong(0);
                if (works.getString(1).equals("广播剧")) {
                    title = works.getString(2);
                    platform = works.getString(3);
                }
            }
        }
        if (bookId == 0 || title.isEmpty()) { insertRelation(database, a, b); return; }
        database.beginTransaction();
        try {
            try (Cursor series = database.rawQuery(
                    "SELECT id FROM works WHERE type='广播剧' AND series_title=? AND platform=?",
                    new String[]{title, platform})) {
                while (series.moveToNext()) insertRelation(database, bookId, series.getLong(0));
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Orders the pair to satisfy CHECK(a < b), and ignores pairs that already exist.
     */
    private void insertRelation(SQLiteDatabase database, long a, long b) {
        ContentValues values = new ContentValues();
        values.put("a", Math.min(a, b));
        values.put("b", Math.max(a, b));
        database.insertWithOnConflict(
                "relations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void unrelate(long a, long b) {
        if (blockGuestWrite()) return;
        getWritableDatabase().delete("relations", "a=? AND b=?",
                new String[]{String.valueOf(Math.min(a, b)),
                        String.valueOf(Math.max(a, b))});
    }

    void unrelateSeries(long workId, String type, String title, String platform) {
        if (blockGuestWrite()) return;
        // Removes every relation between the work and any work of that type and series title,
        // matching the platform too for radio dramas.
        getWritableDatabase().execSQL(
                "DELETE FROM relations WHERE (a=? OR b=?) AND "
                        + "(a IN (SELECT id FROM works WHERE type=? AND series_title=? AND (?<>'广播剧' OR platform=?)) "
                        + "OR b IN (SELECT id FROM works WHERE type=? AND series_title=? AND (?<>'广播剧' OR platform=?)))",
                new Object[]{workId, workId, type, title, type, platform,
                        type, title, type, platform});
    }
}
