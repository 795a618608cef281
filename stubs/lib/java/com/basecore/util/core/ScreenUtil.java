/* Stand-in for the app's base library (com.basecore): screen unit conversion. */
package com.basecore.util.core;

import android.content.res.Resources;

public class ScreenUtil {
    /** dp to pixels at the device density. */
    public static int dip2px(int dpValue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
