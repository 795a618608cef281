/* Stand-in for the app's base library (com.basecore): string helpers. */
package com.basecore.util.core;

public class StringUtils {
    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True for null or a string of whitespace only. */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
