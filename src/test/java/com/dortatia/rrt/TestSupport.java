package com.dortatia.rrt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.basecore.application.BaseApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatia.rrt.connection.HubConnectionFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;
import stubserver.SchoolServer;

import static org.junit.Assert.assertTrue;

/** Helpers the tests share: pointing the app at the server stand-in, a session, and waiting on the main looper. */
public class TestSupport {

    public static BaseApplication app() {
        return (BaseApplication) RuntimeEnvironment.getApplication();
    }

    public static void pointAt(SchoolServer server) {
        for (String key : new String[]{"server_oauth_address", "server_message_address", "server_file_address"}) {
            app().getPreferenceConfig().setString(key, server.url());
        }
    }

    /** An access token of that user, straight from the server. */
    public static String token(SchoolServer server, String userName, String password) throws Exception {
        return JSON.parseObject(http(server.url() + "/token", null,
                "grant_type=password&username=" + userName + "&password=" + password)).getString("access_token");
    }

    /** Connects the app's hub as that user, as RegisterMessageService does. */
    public static void connectHub(SchoolServer server, String userName) throws Exception {
        SignalRFuture<Void> f = HubConnectionFactory.getInstance().connect(server.url(), token(server, userName, "123456"));
        waitFor(f::isDone);
    }

    /** A finger moving left across a list's row, which opens its swipe menu. */
    public static void swipe(ListView listView, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Another user's hub client (the other side of a chat), connected. */
    public static HubConnection otherUser(SchoolServer server, String userName, String password) throws Exception {
        final HubConnection hub = new HubConnection(server.url(), "access_token=" + token(server, userName, password),
                true, null);
        hub.createHubProxy("imhub");
        hub.start(new ServerSentEventsTransport(null));
        waitFor(() -> hub.getConnectionId() != null);
        return hub;
    }

    /** Signs in through the server's token and detail calls and stores the session as the login screen does. */
    public static void signIn(SchoolServer server, String userName, String password) throws Exception {
        pointAt(server);
        JSONObject tokens = JSON.parseObject(http(server.url() + "/token", null,
                "grant_type=password&username=" + userName + "&password=" + password));
        String token = tokens.getString("access_token");
        JSONObject user = JSON.parseObject(http(server.url() + "/users/detail", token, null));
        app().getPreferenceConfig().setString("access_token", token);
        app().getPreferenceConfig().setString("refresh_token", tokens.getString("refresh_token"));
        app().getPreferenceConfig().setString("userid", user.getString("UserId"));
        app().getPreferenceConfig().setString("user_type", user.getString("UserType"));
    }

    /** The server stand-in's own data file, as text. */
    public static String seedData() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8");
    }

    /** Starts the server stand-in on the given data (the text of a data file) instead of its own. */
    public static SchoolServer startServerWith(String data) throws Exception {
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.getBytes("UTF-8"));
        System.setProperty("data", file.toString());
        try {
            return SchoolServer.start(0);
        } finally {
            System.clearProperty("data");
        }
    }

    /** A plain HTTP call: GET, or POST of a form body when body is given. */
    public static String http(String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            c.setRequestProperty("authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The activity the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The last broadcast the app sent with that action, or null. */
    public static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : org.robolectric.Shadows.shadowOf(app()).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /** The shown view (a TextView) whose text equals text, searched from root; null if none. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every non-empty text shown under root, in layout order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(shownTexts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Lets the app run for the given time: the main looper's clock and the network both move on. */
    public static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
