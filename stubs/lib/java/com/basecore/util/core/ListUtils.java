/* Stand-in for the app's base library (com.basecore): list helpers. */
package com.basecore.util.core;

import java.util.List;

public class ListUtils {
    /** True for a null or empty list. */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
