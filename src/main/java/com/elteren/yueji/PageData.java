/*
 * Caches works, completions and categories read from Store for one page, loading each on first
 * use. works hands out a fresh copy of its list, while completions returns the cached list itself.
 */
package com.elteren.yueji;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PageData {
    private final Store store;
    private List<Store.Work> works;
    private List<PeopleRanking.Completion> completions;
    private Map<Long, Store.Category> categories;

    PageData(Store store) { this.store = store; }

    List<Store.Work> works() {
        if (works == null) works = store.works();
        // A copy is returned, so a caller can sort or filter it without changing the cache.
        return new ArrayList<>(works);
    }

    List<PeopleRanking.Completion> completions() {
        if (completions == null) completions = store.completions();
        return completions;
    }

    Store.Category category(long id) {
        // Ids of zero or below return null without loading the categories.
        if (id <= 0) return null;
        if (categories == null) {
            categories = new HashMap<>();
            for (Store.Category item : store.categories()) categories.put(item.id, item);
        }
        return categories.get(id);
    }
}
