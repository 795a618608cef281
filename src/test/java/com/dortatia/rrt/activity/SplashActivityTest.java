/*
 * Runs the launcher splash screen against a local stub server and checks where it sends the user.
 * With no session it goes to login, and with a session it goes home and records the user type and
 * push alias. When the server reports a newer version it shows an update dialog. The optional
 * dialog lets the app carry on when cancelled, while the forced one finishes the app or keeps the
 * dialog up. Each test starts its own server in startServer and stops it in stopServer, and
 * pointAt or signIn aims the app at it before the splash screen is built.
 */
package com.dortatia.rrt.activity;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.lastBroadcast;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.pointAt;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Started with SchoolServer.start(0) before each test and stopped after it; tests change its
     * version reply through setVersion before launching.
     */
    private SchoolServer server;

    @Before
    public void startServer() {
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the splash screen as the launcher does and lets its fade-in and version check run. */
    private SplashActivity launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idling one second lets the fade-in and the start of the version check run, but the
        // outcome can arrive later, so callers still poll with waitUntilFinishing or
        // waitForDialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return splash;
    }

    private static void waitUntilFinishing(final SplashActivity splash) throws Exception {
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so delayed work posted by the splash
            // screen gets to run between checks.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return splash.isFinishing();
        });
    }

    private static Dialog waitForDialog() throws Exception {
        // Waits until a dialog exists and returns the latest one; the test checks whether it is
        // still showing with isShowing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutSessionGoesToLogin() throws Exception {
        // With no stored session the splash screen must hand over to LoginActivity.
        pointAt(server);
        SplashActivity splash = launch();
        waitUntilFinishing(splash);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withSessionGoesHomeWithUserTypeAndAlias() throws Exception {
        signIn(server, "parent", "123456");
        SplashActivity splash = launch();
        waitUntilFinishing(splash);
        assertEquals(HomePageActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // The parent's session makes the splash screen broadcast user_type "16" and store the
        // jpush alias "1003", values the stub serves for that account.
        assertEquals("16", lastBroadcast("user_type").getStringExtra("user_type"));
        assertEquals("1003", app().getSharedPreferences("jpush", 0).getString("alias", null));
    }

    @Test
    public void newerVersionAsksAndConfirmOpensTheDownload() throws Exception {
        // setVersion(2, 1) gives the optional dialog titled "版本更新"; setVersion(3, 2) below gives
        // the forced one, "版本强制更新".
        server.setVersion(2, 1);
        pointAt(server);
        SplashActivity splash = launch();
        Dialog dialog = waitForDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "版本更新"));
        findText(dialog.getWindow().getDecorView(), "确定").performClick();
        Intent download = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:8080/download/rrt.apk", download.getDataString());
        // For the optional update, confirming opens the download and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateStaysAfterTheDownloadOpens() throws Exception {
        server.setVersion(3, 2);
        pointAt(server);
        // The controller is kept, so the activity can be taken through a full background and
        // foreground cycle after the download opens.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Dialog dialog = waitForDialog();
        findText(dialog.getWindow().getDecorView(), "确定").performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(controller.get()).getAction());
        // After this pause, stop and restart, two seconds of idling must leave the forced dialog
        // showing, with the activity not finishing and nothing new started.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(controller.get().isFinishing());
        assertEquals(null, nextStarted(controller.get()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateCancelGoesOnUnlessForced() throws Exception {
        server.setVersion(2, 1);
        pointAt(server);
        SplashActivity splash = launch();
        // Cancelling the optional update lets the splash screen go on to login.
        findText(waitForDialog().getWindow().getDecorView(), "取消").performClick();
        waitUntilFinishing(splash);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        server.setVersion(3, 2);
        SplashActivity forced = launch();
        // The text check is needed because the dialog from the first launch stays the latest one
        // until the forced dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "版本强制更新") != null);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        // Cancelling the forced update finishes the splash screen at once, and the two-second idle
        // shows no delayed navigation follows.
        assertTrue(forced.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, nextStarted(forced));
    }
}
