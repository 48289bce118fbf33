// Stand-in for the maker's string library, which no registry serves.
package net.myoji_yurai.util.string;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Trims leading and trailing spaces, the full-width space (U+3000) too.
     */
    public static String trimUni(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isSpace(s.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return c <= ' ' || c == '\u3000';
    }

    /**
     * True when the string is one or more ASCII digits.
     */
    public static boolean isNumber(String s) {
        return s != null && s.matches("[0-9]+");
    }
}
