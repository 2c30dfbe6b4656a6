/*
 * Tests CategoryFields directly, with no Android runtime. It covers the JSON round trip, the
 * defaults for fields never set, and forRule, which builds the fields for a named rule from stored
 * JSON.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CategoryFieldsTest {
    @Test
    public void jsonRoundTripKeepsVisibilityLabelsAndSchedule() {
        // Fields that were never set serialize to an empty object.
        assertEquals("{}", new CategoryFields().json());
        CategoryFields fields = new CategoryFields();
        fields.set("cast", false, "嘉宾");
        fields.set("tags", false, "");
        fields.setProgramSchedule(true);
        CategoryFields copy = new CategoryFields(fields.json());
        assertFalse(copy.visible("cast"));
        assertFalse(copy.visible("tags"));
        assertTrue(copy.visible("creator"));
        assertEquals("嘉宾", copy.label("cast", "主演"));
        assertTrue(copy.programSchedule());
        // Marking a field visible with an empty label clears its rename, so label falls back to
        // the default it is given.
        copy.set("cast", true, "");
        assertTrue(copy.visible("cast"));
        assertFalse(copy.renamed("cast"));
        assertEquals("主演", copy.label("cast", "主演"));
        // Text that cannot be parsed gives default fields, in which cast is visible.
        assertTrue(new CategoryFields("not json").visible("cast"));
    }

    @Test
    public void programmeRuleKeepsUserLabels() {
        CategoryFields renamed = new CategoryFields();
        renamed.set("cast", false, "常驻");
        // The 综艺 rule turns on the programme schedule and adds its own episode_count label. It
        // keeps the user's cast label and hidden state, while 电视剧 leaves {} unchanged.
        CategoryFields programme = CategoryFields.forRule("综艺", renamed.json());
        assertTrue(programme.programSchedule());
        assertEquals("常驻", programme.label("cast", ""));
        assertFalse(programme.visible("cast"));
        assertEquals("总期数", programme.label("episode_count", ""));
        assertEquals("{}", CategoryFields.forRule("电视剧", "{}").json());
    }
}
