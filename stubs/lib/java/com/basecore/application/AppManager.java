/* Stand-in for the app's base library (com.basecore): the stack of open activities. */
package com.basecore.application;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    private final List<Activity> activities = new ArrayList<Activity>();

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The number of open activities. */
    public int getActivities() {
        return activities.size();
    }

    /** Finishes every open activity and empties the stack; the process itself is left to the host. */
    public void AppExit(Context context, boolean isBackground) {
        List<Activity> open = new ArrayList<Activity>(activities);
        activities.clear();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).isFinishing()) {
                open.get(i).finish();
            }
        }
    }
}
