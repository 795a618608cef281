/* Stand-in for the app's base library (com.basecore): platform version checks. */
package com.basecore.util.core;

import android.os.Build;

public class AndroidVersionCheckUtils {
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
