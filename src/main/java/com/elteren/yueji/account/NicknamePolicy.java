package com.elteren.yueji.account;

/** 昵称长度：最多 8 个中文或 16 个英文字符，即中文记 2 个单位、英文记 1 个，共 16 个单位。 */
public final class NicknamePolicy {
    static final int MAX_UNITS = 16;

    private NicknamePolicy() {}

    /**
     * Latin and other narrow scripts below U+1100 take 1 unit; CJK, full-width forms and
     * everything above (emoji included) take 2.
     */
    private static int units(int point) {
        return point < 0x1100 ? 1 : 2;
    }

    /** Units of s[start, end), walked by code point so a surrogate pair counts once. */
    public static int length(CharSequence s, int start, int end) {
        int total = 0;
        for (int index = start; index < end; ) {
            int point = Character.codePointAt(s, index);
            total += units(point);
            index += Character.charCount(point);
        }
        return total;
    }

    /**
     * The largest index up to end whose prefix from start fits in budget units. It only stops
     * between code points, so a surrogate pair is kept whole or left out.
     */
    public static int prefixEnd(CharSequence s, int start, int end, int budget) {
        int index = start;
        while (index < end) {
            int point = Character.codePointAt(s, index);
            if (units(point) > budget) break;
            budget -= units(point);
            index += Character.charCount(point);
        }
        return Math.min(index, end);
    }

    public static boolean fits(String s) {
        return length(s, 0, s.length()) <= MAX_UNITS;
    }
}
