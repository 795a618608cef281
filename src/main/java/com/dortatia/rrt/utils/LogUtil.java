package com.dortatia.rrt.utils;

import android.util.Log;

/**
 * The app's logger: everything goes to logcat under one tag.
 */
public class LogUtil {

    private static final String TAG = "rrt";
    private static final LogUtil logger = new LogUtil();

    public static LogUtil getLogger() {
        return logger;
    }

    public void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
