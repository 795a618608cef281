/* Stand-in for the app's base library (com.basecore): string settings kept in the "config" SharedPreferences file. */
package com.basecore.application;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceConfig {
    private final SharedPreferences prefs;

    public PreferenceConfig(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
