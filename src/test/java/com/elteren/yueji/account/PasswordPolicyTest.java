/*
 * Checks PasswordPolicy. A valid password has at least 8 code points and at least three of four
 * kinds: capitals, small letters, digits and symbols.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordPolicyTest {
    @Test
    public void needsEightCharactersOfThreeKinds() {
        // Each of these three has a different mix of three kinds.
        assertTrue(PasswordPolicy.valid("Abcdefg1"));
        assertTrue(PasswordPolicy.valid("abcdef1!"));
        assertTrue(PasswordPolicy.valid("ABCDEF1#"));
        // This has all four kinds, but only 7 characters.
        assertFalse(PasswordPolicy.valid("Abcde1!"));
        // These two have only two kinds each.
        assertFalse(PasswordPolicy.valid("abcdefg1"));
        assertFalse(PasswordPolicy.valid("abcdefg!"));
        // Spaces are not symbols.
        assertFalse(PasswordPolicy.valid("abcdef 1"));
    }

    @Test
    public void countsCodePointsNotChars() {
        // Seven code points, eight chars: the emoji is one symbol.
        assertFalse(PasswordPolicy.valid("Abcde1\uD83D\uDE00"));
        // The same as above with one more letter makes 8 code points, now with all four kinds.
        assertTrue(PasswordPolicy.valid("Abcdef1\uD83D\uDE00"));
    }
}
