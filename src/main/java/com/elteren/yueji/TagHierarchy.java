/*
 * Keeps a two-level tag tree as a map from child tag to parent tag; top-level tags simply have no
 * key. Instances are immutable: reparent and merge build a new map and pass it through the
 * constructor, which rejects any result deeper than two levels. The query helpers let a selected
 * parent stand for its children, while normalize and select keep a selection from holding both a
 * tag and its parent.
 */
package com.elteren.yueji;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TagHierarchy {
    /**
     * Maps child to parent in insertion order; a tag with no entry is top-level.
     */
    final Map<String, String> parents;

    TagHierarchy(Map<String, String> parents) {
        this.parents = Collections.unmodifiableMap(new LinkedHashMap<>(parents));
        for (Map.Entry<String, String> item : parents.entrySet()) {
            // Rejects a tag parented to itself and any parent that is itself a child; e.g. {A→B,
            // B→C} throws because B appears as a key.
            if (item.getKey().equals(item.getValue()) || parents.containsKey(item.getValue())) {
                throw new IllegalArgumentException("标签最多支持两级，不能将带子标签的一级归入其他标签");
            }
        }
    }

    String parent(String tag) {
        // The empty string means top-level or unknown.
        return parents.getOrDefault(tag, "");
    }

    String label(String tag) {
        return parent(tag).isEmpty() ? tag : parent(tag) + " / " + tag;
    }

    boolean hasChildren(String tag) {
        return parents.containsValue(tag);
    }

    /**
     * Primary here means having at least one child, so a top-level tag without children is not
     * primary.
     */
    boolean isPrimary(String tag) {
        return hasChildren(tag);
    }

    /**
     * Every tag named in the map must exist in tags; throws at the first entry that fails.
     */
    void validate(Collection<String> tags) {
        for (Map.Entry<String, String> item : parents.entrySet()) {
            if (!tags.contains(item.getKey()) || !tags.contains(item.getValue())
                    || item.getValue().isEmpty()) {
                throw new IllegalArgumentException("标签上下级关系中存在无效标签");
            }
        }
    }

    /**
     * Drops any selected parent when one of its children is also selected, keeping the more
     * specific tag in the original order; e.g. [Fiction, SciFi] with SciFi→Fiction becomes
     * [SciFi].
     */
    List<String> normalize(Collection<String> selected) {
        Set<String> result = new LinkedHashSet<>(selected);
        for (String tag : selected) result.remove(parent(tag));
        return new ArrayList<>(result);
    }

    List<String> select(Collection<String> selected, String tag, boolean including) {
        Set<String> result = new LinkedHashSet<>(selected);
        if (!including) {
            result.remove(tag);
            return new ArrayList<>(result);
        }
        // Choosing a tag removes its parent and all its children, so a parent and a child are
        // never selected together; the tag keeps its old position if it was present, otherwise it
        // goes last.
        result.remove(parent(tag));
        result.removeIf(value -> parent(value).equals(tag));
        result.add(tag);
        return new ArrayList<>(result);
    }

    /**
     * A query for a parent also matches any tag filed under it.
     */
    boolean includes(Collection<String> tags, String query) {
        if (tags.contains(query)) return true;
        for (String tag : tags) if (parent(tag).equals(query)) return true;
        return false;
    }

    Set<String> withParents(Collection<String> tags) {
        Set<String> result = new LinkedHashSet<>(tags);
        for (String tag : tags) if (!parent(tag).isEmpty()) result.add(parent(tag));
        return result;
    }

    TagHierarchy reparent(Collection<String> movingTags, String targetPrimary) {
        Map<String, String> updated = new LinkedHashMap<>(parents);
        for (String tag : movingTags) {
            // Only leaf tags may move under a parent, while an empty target detaches the tags to
            // the top level; a target that itself has a parent is rejected by the constructor.
            if (!targetPrimary.isEmpty() && (tag.equals(targetPrimary) || hasChildren(tag))) {
                throw new IllegalArgumentException("请先移出子标签，再为这个一级标签设置上级");
            }
            if (targetPrimary.isEmpty()) updated.remove(tag);
            else updated.put(tag, targetPrimary);
        }
        return new TagHierarchy(updated);
    }

    /**
     * Folds the sources into target: the sources disappear from the map and their children move
     * under target.
     */
    TagHierarchy merge(Collection<String> sources, String target, boolean keepTargetParent) {
        Set<String> moving = new LinkedHashSet<>(sources);
        moving.remove(target);
        String targetParent = parent(target);
        String parentAfterMerge = targetParent;
        // Without keepTargetParent, the target takes the parent that all sources share, or none if
        // they disagree or there are no sources; e.g. A and B, both under P, merged into T under Q
        // leave T under P.
        if (!keepTargetParent) {
            String inherited = null;
            for (String tag : moving) {
                if (inherited == null) inherited = parent(tag);
                else if (!inherited.equals(parent(tag))) {
                    inherited = "";
                    break;
                }
            }
            parentAfterMerge = inherited == null ? "" : inherited;
        }
        // A source cannot become the target's parent, because the source vanishes in the merge.
        if (moving.contains(parentAfterMerge)) parentAfterMerge = "";
        for (String tag : moving) {
            if (hasChildren(tag) && !parentAfterMerge.isEmpty()) {
                throw new IllegalArgumentException("带子标签的一级只能合并到另一个一级标签");
            }
        }
        Map<String, String> updated = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : parents.entrySet()) {
            // Entries for the sources and the target are dropped; the target's entry is added back
            // below only if it keeps a parent.
            if (moving.contains(item.getKey()) || item.getKey().equals(target)) continue;
            String parent = moving.contains(item.getValue()) ? target : item.getValue();
            updated.put(item.getKey(), parent);
        }
        if (!parentAfterMerge.isEmpty()) updated.put(target, parentAfterMerge);
        return new TagHierarchy(updated);
    }
}
