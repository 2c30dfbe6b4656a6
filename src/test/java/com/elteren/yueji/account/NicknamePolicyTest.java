/*
 * Checks NicknamePolicy's width count, where a Chinese character or an emoji takes 2 units and an
 * ASCII letter 1. fits allows at most 16 units. prefixEnd returns the end index of the longest
 * prefix within a budget that does not cut a surrogate pair.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NicknamePolicyTest {
    @Test
    public void chineseTakesTwoUnitsOfSixteen() {
        // Eight Chinese characters are 16 units and fit; one more letter makes 17.
        assertTrue(NicknamePolicy.fits("八个中文字符正好"));
        assertFalse(NicknamePolicy.fits("八个中文字符正好a"));
        assertTrue(NicknamePolicy.fits("abcdefghijklmnop"));
        assertFalse(NicknamePolicy.fits("abcdefghijklmnopq"));
        // "x阅记" from 0 to 3 is 1 + 2 + 2 = 5 units; from 1 to 2 it is the single 阅, 2 units.
        assertEquals(5, NicknamePolicy.length("x阅记", 0, 3));
        assertEquals(2, NicknamePolicy.length("x阅记", 1, 2));
    }

    @Test
    public void prefixNeverSplitsASurrogatePair() {
        String typed = "ab\uD83D\uDE00c";
        // a and b are 1 unit each, the emoji's two chars count 2 units together, and c is 1, for
        // 5.
        assertEquals(5, NicknamePolicy.length(typed, 0, typed.length()));
        // A budget of 3 ends at index 2: taking the emoji would need 4 units, and index 3 would
        // cut its pair.
        assertEquals(2, NicknamePolicy.prefixEnd(typed, 0, typed.length(), 3));
        assertEquals(4, NicknamePolicy.prefixEnd(typed, 0, typed.length(), 4));
        assertEquals(5, NicknamePolicy.prefixEnd(typed, 0, typed.length(), 16));
        // A zero or negative budget returns the start index itself, here 1.
        assertEquals(1, NicknamePolicy.prefixEnd(typed, 1, typed.length(), 0));
        assertEquals(1, NicknamePolicy.prefixEnd(typed, 1, typed.length(), -3));
    }
}
