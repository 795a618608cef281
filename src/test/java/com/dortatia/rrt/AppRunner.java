/*
 * Points the app's three server addresses at one URL, then starts the launcher activity the
 * package manager resolves. The loop gives each screen four seconds of looper and network time,
 * then builds whatever activity that screen started, and repeats until a screen starts nothing.
 * The server and the last screen's visible texts are printed only after that. The in-JVM server is
 * stopped at the end only when this run started it.
 */
package com.dortatia.rrt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.shownTexts;

/**
 * Starts the app in its host: `mvn -B -q test -Dtest=AppRunner [-Dserver=URL]`. Runs the server stand-in in this
 * JVM unless -Dserver names one, launches the manifest's MAIN/LAUNCHER activity, follows the screens it opens, and
 * prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // server stays null when -Dserver is given, and that null later decides whether the run
        // stops a server.
        SchoolServer server = System.getProperty("server") == null ? SchoolServer.start(0) : null;
        String url = server != null ? server.url() : System.getProperty("server");
        // All three address keys get the same URL, so every kind of request the app makes goes to
        // one server.
        for (String key : new String[]{"server_oauth_address", "server_message_address", "server_file_address"}) {
            app().getPreferenceConfig().setString(key, url);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(launch, 0);
        // Setting the explicit class name gives the intent a component, which start needs in order
        // to load the activity class.
        Activity screen = start(launch.setClassName(app(), launcher.activityInfo.name));
        for (Intent next; ; screen = start(next)) {
            runFor(4000);
            // nextStarted pops the last intent the current screen fired; an implicit intent has no
            // component and cannot be built here, so it ends the walk like null does.
            next = nextStarted(screen);
            if (next == null || next.getComponent() == null) {
                break;
            }
        }
        System.out.println("Server: " + url);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : shownTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Only an intent is known at each step, so the activity class is loaded by name from its
        // component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
