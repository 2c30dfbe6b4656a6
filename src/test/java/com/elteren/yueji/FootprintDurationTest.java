/*
 * Tests the static helpers of FootprintDuration. parse reads timing notations in a footprint's
 * text into milliseconds, and thoughtsOnly strips those notations out. resolveForWork chooses a
 * footprint's duration from the work's type, status, length, source, note and measured time.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FootprintDurationTest {
    private static final long MINUTE = 60_000;

    @Test
    public void readsTheNotationsTheGuideShows() {
        assertEquals(30 * MINUTE, FootprintDuration.parse("计时：30分钟"));
        assertEquals(30 * MINUTE, FootprintDuration.parse("t:30min"));
        assertEquals(112 * MINUTE, FootprintDuration.parse("好看\n计时：1小时52分"));
        assertEquals(90 * MINUTE, FootprintDuration.parse("T：1.5h"));
        // Several notations in one text add up: 20 plus 25 gives 45 minutes, and a bare t:25
        // counts as minutes.
        assertEquals(45 * MINUTE, FootprintDuration.parse("计时：20分钟 又看了 t:25"));
        assertEquals(0, FootprintDuration.parse("计时：还没开始"));
        // A t that ends a longer word, as in Part:3 or at:5min, is not read as a notation.
        assertEquals(0, FootprintDuration.parse("Part:3 at:5min"));
    }

    @Test
    public void thoughtsOnlyDropsTheNotationAndItsEmptyLine() {
        // Dropping the notation's line leaves a single blank line before 第二段.
        assertEquals("雨夜里的信。\n\n第二段", FootprintDuration.thoughtsOnly("雨夜里的信。\n计时：25分钟\n\n第二段"));
        assertEquals("看完 很满足", FootprintDuration.thoughtsOnly("看完 t:30min 很满足"));
        assertEquals("计时：还没开始", FootprintDuration.thoughtsOnly("计时：还没开始"));
    }

    @Test
    public void filmsCountTheirLengthOnceCompleted() {
        // A completed film takes its length, so 112分钟 gives 112 minutes; the same film still in
        // progress gets 0.
        assertEquals(112 * MINUTE, FootprintDuration.resolveForWork("电影", "已完成", "112分钟", "manual", "", "", 0));
        assertEquals(0, FootprintDuration.resolveForWork("电影", "进行中", "112", "manual", "", "", 0));
        // A written note and a measured time both win over the default length.
        assertEquals(20 * MINUTE, FootprintDuration.resolveForWork("电影", "已完成", "112", "manual", "计时：20分钟", "", 0));
        assertEquals(7 * MINUTE, FootprintDuration.resolveForWork("电影", "已完成", "112", "manual", "", "", 7 * MINUTE));
        // The default from an earlier completed save goes when the status changes.
        assertEquals(0, FootprintDuration.resolveForWork("电影", "弃看", "112", "movie_default", "", "", 112 * MINUTE));
        // A book with no length keeps the 5 minutes that were measured.
        assertEquals(5 * MINUTE, FootprintDuration.resolveForWork("书籍", "已完成", "", "manual", "", "", 5 * MINUTE));
    }
}
