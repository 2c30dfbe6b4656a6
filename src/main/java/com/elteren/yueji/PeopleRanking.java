/*
 * Ranks people by how they score across finished works. scores() turns completion records into one
 * WorkScore per work, optionally limited to records whose day starts with a month prefix. people()
 * joins those scores to creator names, sums ratings and repeats per name, averages them and sorts
 * by the chosen key. filtered() then trims the ranked list, and previews() picks up to four works
 * to show for one person. Sort index 1 selects works count, 2 selects repeats, and any other value
 * selects average.
 */
package com.elteren.yueji;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PeopleRanking {
	static final String[] LIST_NAMES = {"最喜欢的演员", "最喜欢的主役", "最喜欢的作者"};
	static final String[] SORT_NAMES = {"平均分", "完成作品数", "复刷次数"};

	static final class Completion {
		final long workId, id;
		final int round;
		final String day;
		final double rating;

		Completion(long workId, long id, int round, String day, double rating) {
			this.workId = workId;
			this.id = id;
			this.round = round;
			this.day = day;
			this.rating = rating;
		}
	}

	/**
	 * completed counts the work's records that pass the month filter; repeats counts those among
	 * them that are not the work's first completion overall.
	 */
	static final class WorkScore {
		final long workId;
		int completed;
		int repeats;
		double rating;
		Completion latest;

		WorkScore(long workId) {
			this.workId = workId;
		}
	}

	static final class Person {
		final String name;
		final List<WorkScore> works = new ArrayList<>();
		double average;
		int repeats;

		Person(String name) {
			this.name = name;
		}

		/**
		 * Two works is the same floor that filtered() enforces, so a single-work person never
		 * ranks.
		 */
		boolean qualified() {
			return works.size() >= 2;
		}
	}

	/**
	 * Returns the role string at the same index as the matching list name, so the second list name
	 * gives the second role; a name matching none gives "".
	 */
	static String role(String list) {
		for (int i = 0; i < LIST_NAMES.length; i++)
			if (LIST_NAMES[i].equals(list))
				return new String[]{"主演", "主役", "作者"}[i];
		return "";
	}

	/**
	 * A record is one complete round. The 2nd+ completion of a work is a
	 * repeat. The score comes from the latest completed round.
	 */
	static Map<Long, WorkScore> scores(List<Completion> source, String month) {
		// Sorting a copy leaves the caller's list untouched; ordering by work, then round, then id
		// makes the first record seen for each work its earliest round.
		List<Completion> sorted = new ArrayList<>(source);
		sorted.sort(Comparator
			.comparingLong((Completion record) -> record.workId)
			.thenComparingInt(record -> record.round)
			.thenComparingLong(record -> record.id));
		Map<Long, WorkScore> map = new LinkedHashMap<>();
		Set<Long> started = new HashSet<>();
		for (Completion record : sorted) {
			// started is updated before the month filter, so an out-of-month first round still
			// marks later rounds as repeats: round 1 in one month and round 2 in the filtered
			// month give completed 1, repeats 1.
			boolean first = started.add(record.workId);
			if (!month.isEmpty() && !record.day.startsWith(month)) continue;
			WorkScore score = map.computeIfAbsent(record.workId, WorkScore::new);
			score.completed++;
			if (!first) score.repeats++;
			// Latest is picked by comparing day text, then round, then id, so days must be in a
			// lexically sortable form; the rating always follows the latest record.
			if (score.latest == null ||
					record.day.compareTo(score.latest.day) > 0 ||
					(record.day.equals(score.latest.day) &&
						(record.round > score.latest.round ||
							(record.round == score.latest.round &&
								record.id > score.latest.id)))) {
				score.latest = record;
				score.rating = record.rating;
			}
		}
		// Drops works whose latest rating is not positive.
		map.values().removeIf(score -> score.rating <= 0);
		return map;
	}

	/**
	 * Works with no creator entry are skipped; names are deduplicated per work and then trimmed,
	 * and blank names are dropped.
	 */
	static List<Person> people(Map<Long, WorkScore> scores,
			Map<Long, List<String>> creatorsByWork, int sort) {
		Map<String, Person> byName = new HashMap<>();
		for (WorkScore score : scores.values()) {
			List<String> names = creatorsByWork.get(score.workId);
			if (names == null) continue;
			for (String raw : new HashSet<>(names)) {
				String name = raw.trim();
				if (name.isEmpty()) continue;
				Person person = byName.computeIfAbsent(name, Person::new);
				// Trimming can merge two raw names into one, so this guard keeps a work from being
				// counted twice for the same person.
				if (person.works.stream().noneMatch(it -> it.workId == score.workId)) {
					person.works.add(score);
					person.average += score.rating;
					person.repeats += score.repeats;
				}
			}
		}
		List<Person> result = new ArrayList<>(byName.values());
		// average holds the rating sum until here; every person was created together with one
		// added work, so the divisor is at least 1.
		for (Person person : result)
			person.average /= person.works.size();
		Collator collator = Collator.getInstance(Locale.CHINA);
		// The chosen key comes first, then average, works, repeats, all descending, then name
		// ascending by Chinese collation; with sort 2, two people with 3 repeats each fall back to
		// comparing averages.
		result.sort((left, right) -> {
			int value;
			if (sort == 1)
				value = Integer.compare(right.works.size(), left.works.size());
			else if (sort == 2)
				value = Integer.compare(right.repeats, left.repeats);
			else
				value = Double.compare(right.average, left.average);
			if (value == 0) value = Double.compare(right.average, left.average);
			if (value == 0) value = Integer.compare(right.works.size(), left.works.size());
			if (value == 0) value = Integer.compare(right.repeats, left.repeats);
			if (value == 0) value = collator.compare(left.name, right.name);
			return value;
		});
		return result;
	}

	/**
	 * Top four works of a person: by repeats when sorting by repeat count,
	 * otherwise by rating.
	 */
	static List<WorkScore> previews(Person person, int sort) {
		// Sorting by repeats breaks ties on rating, otherwise on repeats; workId ascending makes
		// the order total.
		List<WorkScore> list = new ArrayList<>(person.works);
		list.sort((left, right) -> {
			int value = sort == 2
				? Integer.compare(right.repeats, left.repeats)
				: Double.compare(right.rating, left.rating);
			if (value == 0)
				value = sort == 2
					? Double.compare(right.rating, left.rating)
					: Integer.compare(right.repeats, left.repeats);
			if (value == 0) value = Long.compare(left.workId, right.workId);
			return value;
		});
		// Copying the sublist detaches the result from the sorted list; fewer than four works
		// returns them all.
		return new ArrayList<>(list.subList(0, Math.min(4, list.size())));
	}

	static List<Person> filtered(List<Person> list, int minWorks,
			double minAverage, int repeats, int max) {
		List<Person> result = new ArrayList<>();
		for (Person person : list) {
			// At least two works are always required, whatever the minWorks argument says. Input is
			// expected to be ranked already.
			if (person.works.size() < Math.max(2, minWorks)
					|| person.average < minAverage || person.repeats < repeats) continue;
			result.add(person);
			// A max of zero or below is treated as 1, so at least one qualifying person is
			// returned.
			if (result.size() >= Math.max(1, max)) break;
		}
		return result;
	}
}
