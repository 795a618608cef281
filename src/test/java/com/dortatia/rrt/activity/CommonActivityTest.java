package com.dortatia.rrt.activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.http;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    private SchoolServer server;
    private CommonActivity screen;

    @Before
    public void open() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "teacher", "123456");
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String pref(String key) {
        return app().getPreferenceConfig().getString(key, "");
    }

    @Test
    public void onlyA401TradesTheRefreshTokenForNewTokens() throws Exception {
        String access = pref("access_token");
        String refresh = pref("refresh_token");
        screen.refreshToken(200);
        runFor(500);
        assertEquals(access, pref("access_token"));

        screen.refreshToken(401);
        waitFor(() -> !access.equals(pref("access_token")));
        assertNotEquals(refresh, pref("refresh_token"));
        assertTrue(http(server.url() + "/users/detail", pref("access_token"), null).contains("\"UserId\":\"1001\""));
    }

    @Test
    public void keepsTheFileTokenAsItComes() throws Exception {
        screen.getFileToken("RTFiles");
        waitFor(() -> pref("file_token").length() > 0);
        assertTrue(pref("file_token").matches("\"[^\"]+\""));
    }
}
