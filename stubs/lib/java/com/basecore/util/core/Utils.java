/* Stand-in for the app's base library (com.basecore): the HTTP user agent. */
package com.basecore.util.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    /** "package/version" followed by the platform's http.agent. */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep it empty
        }
        String agent = context.getPackageName() + "/" + version;
        String system = System.getProperty("http.agent");
        return system == null ? agent : agent + " " + system;
    }
}
