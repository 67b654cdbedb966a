package com.github.welrarex.monitor.util;

public class Utils {

    /**
     * True when the string is not null and holds a character that is not whitespace.
     */
    public static boolean isNotBlank(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        // An empty string also ends here and counts as blank.
        return false;
    }
}
