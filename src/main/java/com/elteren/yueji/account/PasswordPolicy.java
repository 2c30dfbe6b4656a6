package com.elteren.yueji.account;

/** 密码规则：至少 8 位，含大写、小写、数字、符号中的至少三种。 */
public final class PasswordPolicy {
    private PasswordPolicy() {}

    /**
     * Length counts code points. A symbol is any character that is neither a letter, a digit nor
     * whitespace.
     */
    public static boolean valid(String password) {
        if (password.codePointCount(0, password.length()) < 8) return false;
        boolean upper = false, lower = false, digit = false, symbol = false;
        for (int index = 0; index < password.length(); ) {
            int point = password.codePointAt(index);
            index += Character.charCount(point);
            if (Character.isUpperCase(point)) upper = true;
            else if (Character.isLowerCase(point)) lower = true;
            else if (Character.isDigit(point)) digit = true;
            else if (!Character.isLetter(point) && !Character.isWhitespace(point)) symbol = true;
        }
        return (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0) >= 3;
    }
}
