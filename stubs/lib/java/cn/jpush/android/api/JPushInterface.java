/* Stand-in for the JPush SDK: keeps the push state in the "jpush" SharedPreferences file instead of a push service. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class JPushInterface {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        getRegistrationID(context);
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        // Only stores a flag here; the JPush SDK also stops its push service.
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    /** days: 0 (Sunday) to 6; null = every day. */
    public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (days == null) {
            editor.remove("push_days");
        } else {
            editor.putString("push_days", TextUtils.join(",", new TreeSet<Integer>(days)));
        }
        editor.putInt("start_hour", startHour).putInt("end_hour", endHour).apply();
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    /** Keeps the alias ("" clears it); the callers pass no tags. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
            final TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always reports code 0 for any alias, where the SDK can report failure codes.
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
