package com.dortatia.rrt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.basecore.application.BaseApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
