/*
 * Stores a program list and per-item viewing progress as JSON arrays. states() turns them into
 * per-item states, keeping the most advanced state when entries repeat. summary() and labels()
 * build display text from viewings. normalizeDay() validates several date spellings and rewrites
 * them in ISO form.
 */
package com.elteren.yueji;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgramSchedule {
	/**
	 * The values rise with progress, so Math.max in merge keeps COMPLETE over PARTIAL over
	 * UNWATCHED.
	 */
	static final int UNWATCHED = 0;
	static final int PARTIAL = 1;
	static final int COMPLETE = 2;

	static final class Viewing {
		String itemId;
		String label;
		int state;

		Viewing(String itemId, String label, int state) {
			this.itemId = itemId;
			// Strips the guest suffix that Item.label() appends, so "A · B · 嘉宾：C" is stored as "A
			// · B".
			int detail = label.indexOf(" · 嘉宾：");
			this.label = detail >= 0 ? label.substring(0, detail) : label;
			this.state = state;
		}
	}

	static final class Item {
		/**
		 * A random id serves new items; items() overwrites it with the stored id.
		 */
		String id = UUID.randomUUID().toString();
		String theme = "";
		String number = "";
		String day = "";
		String guests = "";

		String label() {
			return footprintLabel() + (guests.isEmpty() ? "" : " · 嘉宾：" + guests);
		}

		String footprintLabel() {
			// Number "3", theme "T" and an empty day give "3｜T".
			return (number.isEmpty() ? "" : number + "｜") + theme +
				(day.isEmpty() ? "" : " · " + day);
		}
	}

	/**
	 * Text that cannot parse as an array yields an empty list; entries without an id or a
	 * non-blank theme are skipped, and for a repeated id the first entry wins.
	 */
	static List<Item> items(String json) {
		List<Item> items = new ArrayList<>();
		Set<String> ids = new LinkedHashSet<>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject source = array.optJSONObject(i);
				if (source == null) continue;
				String id = source.optString("id");
				String theme = source.optString("theme").trim();
				if (id.isEmpty() || theme.isEmpty() || !ids.add(id)) continue;
				Item item = new Item();
				item.id = id;
				item.theme = theme;
				item.number = source.optString("number").trim();
				item.day = source.optString("day").trim();
				item.guests = source.optString("guests").trim();
				items.add(item);
			}
		} catch (Exception ignored) {}
		return items;
	}

	/**
	 * JSON errors are rethrown unchecked; the output reads back through items().
	 */
	static String itemsJson(List<Item> list) {
		JSONArray array = new JSONArray();
		try {
			for (Item item : list)
				array.put(new JSONObject()
					.put("id", item.id).put("theme", item.theme)
					.put("number", item.number).put("day", item.day)
					.put("guests", item.guests));
		} catch (Exception e) { throw new IllegalStateException(e); }
		return array.toString();
	}

	/**
	 * Only PARTIAL and COMPLETE entries are kept, so a missing state (read as 0) drops the entry;
	 * for a repeated id the first entry wins.
	 */
	static List<Viewing> viewings(String json) {
		List<Viewing> list = new ArrayList<>();
		Set<String> ids = new LinkedHashSet<>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject source = array.optJSONObject(i);
				if (source == null) continue;
				String id = source.optString("id");
				int state = source.optInt("state");
				if (!id.isEmpty() && (state == PARTIAL || state == COMPLETE) && ids.add(id))
					list.add(new Viewing(id, source.optString("label"), state));
			}
		} catch (Exception ignored) {}
		return list;
	}

	static String viewingsJson(List<Viewing> list) {
		JSONArray array = new JSONArray();
		try {
			for (Viewing viewing : list)
				array.put(new JSONObject().put("id", viewing.itemId)
					.put("label", viewing.label).put("state", viewing.state));
		} catch (Exception e) { throw new IllegalStateException(e); }
		return array.toString();
	}

	/**
	 * Keys follow item order, each starting at UNWATCHED; viewings for ids not in items are
	 * ignored.
	 */
	static Map<String, Integer> states(List<Item> items, List<Viewing> viewings) {
		Map<String, Integer> states = new LinkedHashMap<>();
		for (Item item : items) states.put(item.id, UNWATCHED);
		merge(states, viewings);
		return states;
	}

	static void merge(Map<String, Integer> states, List<Viewing> viewings) {
		for (Viewing viewing : viewings)
			if (states.containsKey(viewing.itemId))
				states.put(viewing.itemId, Math.max(states.get(viewing.itemId), viewing.state));
	}

	static int count(Map<String, Integer> states, int state) {
		int result = 0;
		for (Integer value : states.values()) if (value == state) result++;
		return result;
	}

	/**
	 * Complete labels A and B with partial C give "看完：A、B；进行中：C"; any state other than COMPLETE
	 * counts as partial, and an empty list gives "".
	 */
	static String summary(List<Viewing> viewings) {
		List<String> complete = new ArrayList<>();
		List<String> partial = new ArrayList<>();
		for (Viewing item : viewings)
			(item.state == COMPLETE ? complete : partial).add(item.label);
		String text = complete.isEmpty() ? "" : "看完：" + String.join("、", complete);
		if (!partial.isEmpty())
			text += (text.isEmpty() ? "" : "；") + "进行中：" +
				String.join("、", partial);
		return text;
	}

	/**
	 * Refreshes labels from current items, keeping the stored label for ids no longer listed; new
	 * Viewing objects leave the inputs unchanged.
	 */
	static List<Viewing> labels(List<Viewing> viewings, List<Item> items) {
		Map<String, String> labels = new LinkedHashMap<>();
		for (Item item : items) labels.put(item.id, item.footprintLabel());
		List<Viewing> result = new ArrayList<>();
		for (Viewing viewing : viewings)
			result.add(new Viewing(viewing.itemId,
				labels.getOrDefault(viewing.itemId, viewing.label),
				viewing.state));
		return result;
	}

	static boolean validDay(String day) { return normalizeDay(day) != null; }

	/**
	 * Accepts Y-M-D, Y.M.D, Y/M/D and Y年M月D日 input and returns ISO YYYY-MM-DD,
	 * "" for blank input, or null when the date is invalid.
	 */
	static String normalizeDay(String raw) {
		// raw must be non-null; after trimming, blank input returns "" rather than null.
		String text = raw.trim();
		if (text.isEmpty()) return "";
		// Every separator becomes '-', so mixed forms such as Y.M/D are also accepted; only a
		// final 日 is removed.
		text = text.replace('.', '-').replace('/', '-').replace('年', '-')
			.replace('月', '-').replaceFirst("日$", "");
		if (!text.matches("[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}")) return null;
		String[] parts = text.split("-");
		try {
			// LocalDate.of rejects month 13 or day 31 in a 30-day month, giving null; toString
			// pads month and day to two digits.
			return LocalDate.of(Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]), Integer.parseInt(parts[2])).toString();
		} catch (Exception e) { return null; }
	}
}
