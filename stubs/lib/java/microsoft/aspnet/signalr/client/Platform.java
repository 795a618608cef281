/* Stand-in for the Microsoft SignalR Java client: holds the loaded platform component and runs callbacks on the main looper. */
package microsoft.aspnet.signalr.client;

import android.os.Handler;
import android.os.Looper;

public class Platform {
    private static PlatformComponent component;

    public static void loadPlatformComponent(PlatformComponent platformComponent) {
        component = platformComponent;
    }

    public static PlatformComponent getPlatformComponent() {
        return component;
    }

    /** Callers of the library touch views, so every callback is posted to the main looper. */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
