/* Stand-in for the Microsoft SignalR Java client: the platform component needs no loading here; callbacks run on the main looper. */
package microsoft.aspnet.signalr.client;

import android.os.Handler;
import android.os.Looper;

public class Platform {
    public static void loadPlatformComponent(PlatformComponent platformComponent) {
    }

    /** Callers of the library touch views, so every callback is posted to the main looper. */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
