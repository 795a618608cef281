/* Stand-in for the app's base library (com.basecore): time formatting. */
package com.basecore.util.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** The time as "yyyy-MM-dd HH:mm:ss" in the local time zone. */
    public static String compareTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
