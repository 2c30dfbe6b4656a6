/*
 * Shows the stored works as a list or a cover grid, rebuilt on demand from fields the whole class
 * shares. view() builds the bar, a hidden search row, a body that stacks the results over the
 * list, and a hidden bulk bar, then loads works off the main thread into data and works. render()
 * turns works into shown by scope, status flags, sort and year, and lays them out as rows or
 * tiles. bind() and the filter panel change that state and call render() again. search() and
 * choices() are entered from runnables that view() and filter() post with the views they built.
 */
package com.elteren.yueji;

import android.icu.text.Transliterator;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The shelf page: the works of the open store by type or category, filtered by status, sorted,
 * searched, as a list or a cover grid, with bulk actions and a pull-down at the top to the work
 * review.
 */
final class ShelfPage {
    /**
     * The index is what the code tests: 1 (最近添加) takes the order from store.latestWorks and the
     * day added in year(), 2 sorts by title, 3 by rating, and 0 keeps the loaded order.
     */
    private static final String[] SORTS = {"最近更新", "最近添加", "作品名", "评分"};
    /**
     * Index 0 searches every field, and index n from 1 to 5 searches the nth entry of the field
     * array in matches(), so the two orders must stay aligned. The scope button is cycled by its
     * label text.
     */
    private static final String[] SEARCH_SCOPES = {"全部", "作品名", "创作者", "标签", "题材", "平台"};
    /**
     * Stored as "shelf_density": 0 is the list, and index i from 1 up gives a grid of i + 2
     * columns, so 1, 2 and 3 give 3, 4 and 5 columns.
     */
    private static final String[] DENSITIES = {"列表", "封面 · 3 列", "封面 · 4 列", "封面 · 5 列"};
    /** Han to toneless Latin for pinyin search; slow to build, so made on first use. */
    private static Transliterator pinyin;
    private final MainActivity activity;
    /** A type name, "#" and a category id, or "" for all works. */
    private String scope = "";
    private String scopeName = "全部作品";
    /**
     * One flag per Store.STATUSES entry at the same index. All false means no status filter. The
     * filter panel writes these flags in place.
     */
    private final boolean[] statuses = new boolean[Store.STATUSES.length];
    private int sort;
    /**
     * When set, works are grouped under year headers, newest year first.
     */
    private boolean byYear;
    /**
     * Ids picked for bulk actions, in the order they were picked. selecting is true while the bulk
     * bar shows.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    private boolean selecting;
    /** The works loaded for the page last built, and the ones it shows. */
    private PageData data;
    private final List<Store.Work> works = new ArrayList<>();
    /**
     * Rebuilt by every render(); review() and the guides read it afterwards.
     */
    private final List<Store.Work> shown = new ArrayList<>();
    private FrameLayout body;
    private ScrollView scroll;
    private LinearLayout list;
    private LinearLayout bulk;
    private TextView scopeButton;
    private TextView add;
    private ScaleGestureDetector pinch;
    /** Where a touch began at the top of the list, or -1. */
    private float pullFrom = -1;

    ShelfPage(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The page is returned before its works arrive, and render() does nothing while data is still
     * null.
     */
    View view() {
        AccountUi ui = activity.ui;
        LinearLayout page = activity.page("书架");
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        scopeButton = activity.text(scopeName + " ▾", 15, ui.accent, true);
        scopeButton.setOnClickListener(view -> chooseScope());
        bar.addView(scopeButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        scopeButton.setGravity(Gravity.CENTER_VERTICAL);
        tool(bar, "清单").setOnClickListener(view -> activity.openLists());
        TextView search = tool(bar, "搜索");
        tool(bar, "筛选").setOnClickListener(view -> filter());
        tool(bar, "密度").setOnClickListener(view -> activity.choose("显示密度", DENSITIES, density(),
                which -> {
                    // The preference is written before render() runs, because render(), tile() and
                    // touched() all read the density back from it.
                    prefs().edit().putInt("shelf_density", which).apply();
                    render();
                }));
        add = tool(bar, "＋");
        add.setTextSize(22);
        add.setContentDescription("添加作品");
        add.setOnClickListener(view -> activity.editWork(null));
        // Returning true consumes the long press, so no tap follows and the single-work editor
        // doesn't also open.
        add.setOnLongClickListener(view -> {
            activity.batchAddWorks();
            return true;
        });
        page.addView(bar);

        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setVisibility(View.GONE);
        EditText keyword = new EditText(activity);
        ui.field(keyword);
        keyword.setHint("搜索作品");
        keyword.setSingleLine();
        searchRow.addView(keyword, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        // The label starts at 全部. search() finds the scope by looking this text up in
        // SEARCH_SCOPES, so it must stay one of those labels.
        TextView searchScope = tool(searchRow, SEARCH_SCOPES[0]);
        // Held in a one-element array so the posted search runnable can attach the close action to
        // it later.
        View[] close = {tool(searchRow, "取消")};
        page.addView(searchRow);

        // A FrameLayout, so the search results and the filter overlay can lie over the list
        // scroll.
        body = new FrameLayout(activity);
        scroll = new ScrollView(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Each touch reaches touched() before normal dispatch. This lets the pinch and
                // pull gestures be seen even when a row consumes the touch.
                touched(event);
                return super.dispatchTouchEvent(event);
            }
        };
        list = activity.vertical();
        scroll.addView(list);
        body.addView(scroll);
        FrameLayout results = new FrameLayout(activity);
        results.setVisibility(View.GONE);
        results.setBackgroundColor(ui.background);
        ScrollView resultScroll = new ScrollView(activity);
        LinearLayout found = activity.vertical();
        resultScroll.addView(found);
        results.addView(resultScroll);
        body.addView(results);
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        bulk = activity.vertical();
        bulk.setVisibility(View.GONE);
        bulk.addView(activity.text("", 13, ui.muted, false));
        LinearLayout actions = new LinearLayout(activity);
        for (String action : new String[]{"加入清单", "标为已审核", "删除", "完成"})
            tool(actions, action).setOnClickListener(view -> bulk(action));
        bulk.addView(actions);
        page.addView(bulk);

        // Pinyin strings by work id, filled lazily by matches() and kept for as long as this view
        // lives.
        Map<Long, String> haystacks = new HashMap<>();
        // Holds the current filter runnable, so the text watcher always cancels and reposts the
        // latest one.
        Runnable[] pending = new Runnable[1];
        search.setOnClickListener(view -> activity.handler.post(new ShowLibrarySearchRunnable(activity, pending,
                activity.handler, keyword, searchScope, searchRow, works, haystacks, found, results, close,
                scroll)));

        Store store = activity.store;
        activity.background(() -> {
            PageData loaded = new PageData(store);
            // Each work's category is looked up here, on the background thread, in the same pass
            // that loads the works.
            for (Store.Work work : loaded.works()) loaded.category(work.categoryId);
            return loaded;
        }, loaded -> {
            data = loaded;
            works.clear();
            works.addAll(loaded.works());
            render();
            activity.guide("guide_shelf", new SpotlightGuide.Step(scopeButton, add,
                    OnboardingCatalog.message("guide_shelf"), SpotlightGuide.Gesture.TAP, null));
            // The bulk and receipt guides point at the list's first child, which is a work's row
            // or grid only when something is shown. Otherwise it is the empty-list text.
            if (!shown.isEmpty()) {
                activity.guide("guide_scene_bulk", new SpotlightGuide.Step(list.getChildAt(0),
                        OnboardingCatalog.message("guide_scene_bulk"), true));
                activity.guide("guide_scene_receipt", new SpotlightGuide.Step(list.getChildAt(0),
                        OnboardingCatalog.message("guide_scene_receipt"), false));
            }
        });
        return page;
    }

    private TextView tool(LinearLayout bar, String label) {
        TextView tool = activity.text(label, 15, activity.ui.text, false);
        tool.setGravity(Gravity.CENTER);
        tool.setPadding(activity.dp(10), 0, activity.dp(10), 0);
        bar.addView(tool, new LinearLayout.LayoutParams(-2, activity.dp(44)));
        return tool;
    }

    private android.content.SharedPreferences prefs() {
        // The density preference lives in the file named "MainActivity", under the key
        // "shelf_density".
        return AppStorage.preferences(activity, "MainActivity");
    }

    /** 0 for the list, else the index of the column count in DENSITIES. */
    private int density() {
        return prefs().getInt("shelf_density", 0);
    }

    /**
     * Sees every touch of the list before its rows do: a pinch on the cover grid changes its
     * columns, and a pull of 96 dp down from the top opens the work review of the shown works.
     */
    private void touched(MotionEvent event) {
        // The detector is built lazily, on the first touch.
        if (pinch == null) pinch = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        int density = density();
                        float scale = detector.getScaleFactor();
                        // A spread past 1.15 means one fewer column and a squeeze under 0.87 means
                        // one more. For example, density 2 (4 columns) spread to 1.3 gives next 1
                        // (3 columns).
                        int next = scale > 1.15f ? density - 1 : scale < 0.87f ? density + 1 : density;
                        // List mode (0) is never changed by a pinch, and a pinch never goes to 0
                        // or past the last density. So a pinch can't switch the grid into the
                        // list.
                        if (density == 0 || next < 1 || next >= DENSITIES.length || next == density) return;
                        prefs().edit().putInt("shelf_density", next).apply();
                        render();
                    }
                });
        pinch.onTouchEvent(event);
        // A pull counts only when the touch began with the list scrolled to the top. Otherwise
        // pullFrom stays -1.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pullFrom = scroll.getScrollY() == 0 ? event.getY() : -1;
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pullFrom >= 0 && event.getPointerCount() == 1
                && event.getY() - pullFrom > activity.dp(96)) {
            // It is reset so a single drag opens the review once. The one-pointer check keeps a
            // pinch from counting as a pull.
            pullFrom = -1;
            review();
        }
    }

    private void review() {
        if (shown.isEmpty()) {
            activity.toast("还没有作品");
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Store.Work work : shown) ids.add(work.id);
        // The review receives the shown ids in their shown order.
        activity.showcase = new WorkShowcaseDialog(activity, activity.store, ids, activity.palette,
                activity.shareImages::coverColor);
    }

    private void chooseScope() {
        activity.background(activity.store::categories, categories -> {
            List<String> names = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            names.add("全部作品");
            keys.add("");
            for (String type : Store.TYPES) {
                names.add(type);
                keys.add(type);
            }
            for (Store.Category category : categories) {
                // A category named like a type is left out, so the type's key covers it. inScope
                // then admits that category's works under the type.
                if (keys.contains(category.name)) continue;
                names.add(category.name);
                keys.add("#" + category.id);
            }
            // keys.indexOf(scope) is -1 when the current scope is no longer listed, for example a
            // category that was deleted.
            activity.choose("切换类型", names.toArray(new String[0]), keys.indexOf(scope), which -> {
                scope = keys.get(which);
                scopeName = names.get(which);
                scopeButton.setText(scopeName + " ▾");
                render();
            });
        });
    }

    /** A work's current status; one never recorded counts as the first status. */
    private static String status(Store.Work work) {
        return work.current == null ? Store.STATUSES[0] : work.current.status;
    }

    private boolean inScope(Store.Work work) {
        // A type scope admits a work of that type only when it has no category or its category
        // bears the type's name. For example, a 书籍 work in a category named 轻小说 appears only under
        // that category's entry.
        if (scope.isEmpty()) return true;
        if (scope.startsWith("#")) return scope.equals("#" + work.categoryId);
        Store.Category category = data.category(work.categoryId);
        return work.type.equals(scope) && (category == null || category.name.equals(scope));
    }

    /** Fills the list from the loaded works in scope, filtered, sorted and maybe by year. */
    private void render() {
        if (data == null) return;
        shown.clear();
        boolean anyStatus = false;
        // With no flag set, anyStatus stays false and every status passes.
        for (boolean on : statuses) anyStatus |= on;
        for (Store.Work work : sort == 1 ? activity.store.latestWorks(works, works.size()) : works) {
            // A status missing from Store.STATUSES gives index -1. Such a work passes only when no
            // status is filtered.
            int status = java.util.Arrays.asList(Store.STATUSES).indexOf(status(work));
            if (inScope(work) && (!anyStatus || status >= 0 && statuses[status])) shown.add(work);
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        // List.sort is stable, so the year sort after it keeps this order within each year.
        if (sort == 2) shown.sort((a, b) -> collator.compare(a.title, b.title));
        // Ratings are negated so the highest comes first. An unrated work counts as 0, which
        // places it after every rating above zero.
        if (sort == 3) shown.sort(Comparator.comparingDouble(work -> work.current == null ? 0 : -work.current.rating));
        // Year strings are compared in reverse. The empty string for an unknown year is the
        // smallest value, so those works come last.
        if (byYear) shown.sort(Comparator.comparing(work -> year(work), Comparator.reverseOrder()));
        list.removeAllViews();
        AccountUi ui = activity.ui;
        if (shown.isEmpty()) list.addView(activity.text(works.isEmpty() ? "还没有作品" : "没有符合条件的作品", 14, ui.muted, false));
        // 0 means list rows; otherwise the column count, for example density 3 gives 5 columns.
        int columns = density() == 0 ? 0 : density() + 2;
        LinearLayout grid = null;
        String year = null;
        for (Store.Work work : shown) {
            if (byYear && !year(work).equals(year)) {
                year = year(work);
                TextView header = activity.text(year.isEmpty() ? "未知年份" : year + " 年", 14, ui.muted, true);
                header.setPadding(0, activity.dp(12), 0, activity.dp(4));
                list.addView(header);
                // Clearing grid makes each year start a new row of tiles.
                grid = null;
            }
            if (columns == 0) {
                list.addView(row(work));
                continue;
            }
            // A new row starts when there is none yet or the current one already holds columns
            // tiles.
            if (grid == null || grid.getChildCount() == columns) {
                grid = new LinearLayout(activity);
                // A short row, the last of a year too, keeps the tiles' width.
                grid.setWeightSum(columns);
                list.addView(grid);
            }
            // Each tile has weight 1 out of a sum of columns, so it takes 1/columns of the width.
            grid.addView(tile(work), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The density guide appears only in grid mode.
        if (columns > 0 && !shown.isEmpty()) activity.guide("guide_scene_density", new SpotlightGuide.Step(list, null,
                OnboardingCatalog.message("guide_scene_density"), SpotlightGuide.Gesture.PINCH, null));
        // The first child of the bulk bar is its count text.
        bulk.setVisibility(selecting ? View.VISIBLE : View.GONE);
        ((TextView) bulk.getChildAt(0)).setText("已选 " + selected.size() + " 部");
    }

    /** The year the sort orders by: of the day added for 最近添加, else of the last update. */
    private String year(Store.Work work) {
        // For 最近添加 the later of created and recordDay is used, by string comparison; otherwise
        // updated is used. The year is the first four characters, so "2023-05-01" gives "2023",
        // and a shorter string gives "".
        String day = sort == 1 && work.created.compareTo(work.recordDay) < 0 ? work.recordDay
                : sort == 1 ? work.created : work.updated;
        return day.length() >= 4 ? day.substring(0, 4) : "";
    }

    private View row(Store.Work work) {
        AccountUi ui = activity.ui;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(8), 0, activity.dp(8));
        row.addView(activity.cover(work.cover, 44, 60), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(60)));
        LinearLayout text = activity.vertical();
        text.setPadding(activity.dp(12), 0, 0, 0);
        text.addView(activity.text(work.title, 16, ui.text, true));
        // The creator and its separator are dropped when the creator is empty. 待审核 is added for
        // works still awaiting review.
        String line = (work.creator.isEmpty() ? "" : work.creator + " · ") + work.type + " · " + status(work)
                + (work.autoImportPending ? " · 待审核" : "");
        text.addView(activity.text(line, 13, ui.muted, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView record = tool(row, "记足迹");
        record.setTextColor(ui.accent);
        // activity::refresh is passed as the callback to run once the footprint editor is done.
        record.setOnClickListener(view -> activity.editFootprint(work, null, true, activity::refresh));
        bind(row, work);
        return row;
    }

    private View tile(Store.Work work) {
        LinearLayout tile = activity.vertical();
        tile.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
        ImageView cover = activity.cover(work.cover, 90, 120);
        // The cover height is 360 / columns × 4/3 dp in integer steps: 160 dp for 3 columns, 120
        // for 4 and 96 for 5.
        tile.addView(cover, new LinearLayout.LayoutParams(-1, activity.dp(360 / (density() + 2) * 4 / 3)));
        TextView title = activity.text(work.title, 12, activity.ui.text, false);
        title.setSingleLine();
        tile.addView(title);
        bind(tile, work);
        return tile;
    }

    /**
     * A tap opens the work, or toggles it while selecting; a long press starts selecting. Selected
     * views are tinted.
     */
    private void bind(View view, Store.Work work) {
        // Only selected views get the tint. render() builds fresh views each time, so the tint
        // never has to be cleared.
        if (selected.contains(work.id)) view.setBackground(activity.ui.shape(activity.ui.soft, 8));
        view.setOnClickListener(clicked -> {
            if (!selecting) {
                activity.openWork(work.id);
                return;
            }
            // remove() returns false when the id is absent, so that branch adds it. Deselecting
            // the last work ends selecting mode.
            if (!selected.remove(work.id)) selected.add(work.id);
            if (selected.isEmpty()) selecting = false;
            render();
        });
        view.setOnLongClickListener(pressed -> {
            selecting = true;
            selected.add(work.id);
            render();
            return true;
        });
    }

    private void bulk(String action) {
        Store store = activity.store;
        // A copy of the selection, so done()'s clear() can't change the set a background loop is
        // still reading.
        Set<Long> ids = new LinkedHashSet<>(selected);
        Runnable done = () -> {
            selected.clear();
            selecting = false;
            activity.refresh();
        };
        switch (action) {
            case "加入清单" -> activity.background(store::listItems, lists -> {
                List<Store.ListItem> custom = new ArrayList<>();
                // Only lists for which Store.defaultList is false are offered.
                for (Store.ListItem item : lists) if (!Store.defaultList(item.name)) custom.add(item);
                if (custom.isEmpty()) {
                    activity.toast("还没有自建清单");
                    return;
                }
                String[] names = new String[custom.size()];
                for (int index = 0; index < names.length; index++) names[index] = custom.get(index).name;
                // which indexes both custom and names, because both were filled in the same order.
                activity.choose("加入清单", names, -1, which -> activity.background(() -> {
                    for (long id : ids) store.setListMember(custom.get(which).id, id, true);
                    return ids.size();
                }, count -> {
                    activity.toast("已将 " + count + " 部作品加入「" + names[which] + "」");
                    done.run();
                }));
            });
            case "标为已审核" -> activity.background(() -> store.markWorksReviewed(ids), count -> {
                activity.toast("已将 " + count + " 部作品标为已审核");
                done.run();
            });
            case "删除" -> activity.confirm("删除作品", "删除所选 " + ids.size() + " 部作品及其足迹和摘抄？",
                    () -> activity.background(() -> {
                        for (long id : ids) {
                            Store.Work work = store.work(id);
                            // A guest's delete is refused at the first work, with the guest notice.
                            if (work != null && !WorkDetailPage.deleteWork(activity, store, work)) return 0;
                        }
                        // The count is the number of ids, including any that had no work left to
                        // delete.
                        return ids.size();
                    }, count -> {
                        // A refused delete returns 0, which leaves the selection in place and
                        // shows no toast.
                        if (count == 0) return;
                        activity.toast("已删除 " + count + " 部作品");
                        done.run();
                    }));
            default -> {
                // 完成 only leaves selecting mode and changes nothing stored.
                selected.clear();
                selecting = false;
                render();
            }
        }
    }

    /** Opens the status, sort and year panel over the page; closing it applies them. */
    private void filter() {
        AccountUi ui = activity.ui;
        FrameLayout overlay = new FrameLayout(activity);
        // A semi-transparent black scrim. A tap on it closes the panel, and the clickable panel
        // keeps its own taps from reaching the scrim.
        overlay.setBackgroundColor(0x66000000);
        LinearLayout panel = activity.vertical();
        panel.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        panel.setBackground(ui.shape(ui.surface, 18));
        panel.setClickable(true);
        panel.addView(activity.text("作品状态", 15, ui.text, true));
        TextView hint = activity.text("", 13, ui.muted, false);
        panel.addView(hint);
        panel.addView(activity.text("排序", 15, ui.text, true));
        MainActivity.GenrePicker sorts = new MainActivity.GenrePicker(activity, false);
        sorts.options(SORTS);
        sorts.select(SORTS[sort]);
        // The sort and year choices update the fields at once, but nothing is redrawn until the
        // overlay is detached.
        sorts.changed = () -> sort = Math.max(0, java.util.Arrays.asList(SORTS).indexOf(sorts.value()));
        panel.addView(sorts);
        CheckBox years = new CheckBox(activity);
        years.setText("按年显示");
        years.setTextColor(ui.text);
        years.setChecked(byYear);
        years.setOnCheckedChangeListener((button, checked) -> byYear = checked);
        panel.addView(years);
        TextView done = activity.button("完成", () -> body.removeView(overlay));
        panel.addView(done);
        overlay.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        overlay.setOnClickListener(view -> body.removeView(overlay));
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Every way of removing the overlay, 完成 or a scrim tap, detaches it, and that detach
            // is where the new filter is applied.
            @Override public void onViewDetachedFromWindow(View view) {
                render();
            }
        });
        body.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // The panel is measured at the body's width with unbounded height before layout, so its
        // height is known as the starting offset of the slide.
        panel.measure(View.MeasureSpec.makeMeasureSpec(body.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        panel.post(new MultiChoicePanelRunnable(activity, overlay, statuses, panel.getMeasuredHeight(), hint, panel,
                Store.STATUSES));
    }

    /**
     * The filter panel after measuring: the option chips go in above the hint, the panel slides up
     * its measured height and the scrim fades in.
     */
    void choices(FrameLayout overlay, boolean[] selected, int measuredHeight, TextView hint, LinearLayout panel,
            String[] options) {
        // Does nothing if the overlay was removed before this posted call ran.
        if (overlay.getParent() == null) return;
        View old = panel.findViewWithTag("choices");
        // Earlier chips are found by their tag and removed, so a repeated call doesn't add a
        // second set.
        if (old != null) panel.removeView(old);
        MainActivity.GenrePicker chips = new MainActivity.GenrePicker(activity, true);
        chips.setTag("choices");
        chips.options(options);
        for (int index = 0; index < options.length; index++) if (selected[index]) chips.select(options[index]);
        Runnable update = () -> {
            for (int index = 0; index < options.length; index++)
                selected[index] = chips.selected().contains(options[index]);
            hint.setText(chips.selected().isEmpty() ? "全部状态" : "已选：" + chips.value());
        };
        chips.changed = update;
        update.run();
        // Inserting at the hint's index places the chips just above it.
        panel.addView(chips, panel.indexOfChild(hint));
        panel.setTranslationY(measuredHeight);
        panel.animate().translationY(0).setDuration(220).start();
        overlay.setAlpha(0);
        overlay.animate().alpha(1).setDuration(220).start();
        activity.guide("guide_scene_filter", new SpotlightGuide.Step(chips,
                OnboardingCatalog.message("guide_scene_filter"), false));
    }

    /**
     * Opens the search row over the list. Typing filters items after a pause into listContainer,
     * shown over the list; the scope button cycles the fields searched; close ends the search.
     */
    @SuppressWarnings("unchecked")
    void search(Runnable[] pendingFilter, Handler handler, EditText keyword, TextView scopeButton, LinearLayout searchRow,
            List items, Map itemMap, LinearLayout listContainer, FrameLayout overlay, View[] closeButton,
            View listScroll) {
        Runnable filter = () -> {
            String query = keyword.getText().toString().trim().toLowerCase(Locale.ROOT);
            // An empty query hides the results and brings the list back. A non-empty one covers
            // the list with the results.
            overlay.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
            listScroll.setVisibility(query.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            listContainer.removeAllViews();
            if (query.isEmpty()) return;
            int scope = java.util.Arrays.asList(SEARCH_SCOPES).indexOf(scopeButton.getText().toString());
            for (Store.Work work : (List<Store.Work>) items)
                if (matches(work, query, scope, itemMap)) listContainer.addView(row(work));
            if (listContainer.getChildCount() == 0)
                listContainer.addView(activity.text("没有找到作品", 14, activity.ui.muted, false));
        };
        pendingFilter[0] = filter;
        searchRow.setVisibility(View.VISIBLE);
        keyword.requestFocus();
        // The tag marks that the watcher is already installed, so reopening only swaps
        // pendingFilter[0]. The watcher reads that slot each time it fires.
        if (keyword.getTag() == null) {
            keyword.setTag(pendingFilter);
            FootprintEditor.watch(keyword, () -> {
                handler.removeCallbacks(pendingFilter[0]);
                // Each change cancels the filter still waiting and reposts it, so filtering runs
                // 250 ms after the last keystroke.
                handler.postDelayed(pendingFilter[0], 250);
            });
        }
        scopeButton.setOnClickListener(view -> {
            int next = (java.util.Arrays.asList(SEARCH_SCOPES).indexOf(scopeButton.getText().toString()) + 1)
                    % SEARCH_SCOPES.length;
            scopeButton.setText(SEARCH_SCOPES[next]);
            // A scope change filters again at once, with no delay.
            pendingFilter[0].run();
        });
        closeButton[0].setOnClickListener(view -> {
            keyword.setText("");
            // Cancels any filter still waiting, so none runs after the search is closed.
            handler.removeCallbacks(pendingFilter[0]);
            searchRow.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
            listScroll.setVisibility(View.VISIBLE);
        });
        activity.guide("guide_scene_search", new SpotlightGuide.Step(searchRow,
                OnboardingCatalog.message("guide_scene_search"), false));
    }

    /**
     * Whether work's fields in scope (0 for all) hold query. Title and creator also match by
     * pinyin and by initials, kept in haystacks by work id.
     */
    private static boolean matches(Store.Work work, String query, int scope, Map<Long, String> haystacks) {
        // The query arrives already lowercased. This field order has to match SEARCH_SCOPES from
        // index 1 on.
        String[] fields = {work.title, work.creator, work.tags, work.genre, work.platform};
        for (int index = 0; index < fields.length; index++)
            if ((scope == 0 || scope == index + 1) && fields[index].toLowerCase(Locale.ROOT).contains(query))
                return true;
        // Scopes 3 to 5 (tags, genre, platform) have no pinyin match.
        if (scope > 2) return false;
        // For the title 雾港来信 the cached entry starts with "wuganglaixin wglx", so both "wgl" and
        // "gangla" match it. The creator's spelling follows after the newline.
        String spelled = haystacks.computeIfAbsent(work.id, id -> spell(work.title) + "\n" + spell(work.creator));
        // The -1 limit keeps both parts, so parts[1] always exists.
        String[] parts = spelled.split("\n", -1);
        for (int index = 0; index < 2; index++)
            if ((scope == 0 || scope == index + 1) && parts[index].contains(query)) return true;
        return false;
    }

    /** "雾港来信" gives "wuganglaixin wglx": the pinyin, then the initials. */
    private static String spell(String text) {
        synchronized (ShelfPage.class) {
            // The transliterator is built once, under the class lock. Latin-ASCII strips the tone
            // marks and Lower lowercases the result.
            if (pinyin == null) pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        // The output is split on runs of anything but lowercase letters and digits. A leading
        // separator yields an empty first piece, which the loop skips.
        String[] syllables = pinyin.transliterate(text).trim().split("[^a-z0-9]+");
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (String syllable : syllables) {
            if (syllable.isEmpty()) continue;
            full.append(syllable);
            initials.append(syllable.charAt(0));
        }
        return full + " " + initials;
    }
}
