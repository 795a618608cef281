/*
 * Changes the signed-in teacher's password through the settings tab and checks both the screen and
 * the stub server. open walks from Home's settings tab to UpdatePwdActivity and keeps Home in a
 * field. submit fills the three fields and taps go. A successful change clears the stored token
 * and push alias, closes both screens and starts login. Local refusals and a wrong old password
 * leave the server's password as it was.
 */
package com.dortatia.rrt.activity;

import android.content.Intent;
import android.widget.EditText;

import com.dortatia.rrt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.token;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdatePwdActivityTest {

    private SchoolServer server;
    /**
     * Set by open and kept so the success test can check that changing the password also finishes
     * Home.
     */
    private HomePageActivity home;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "teacher", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Settings tab → 修改密码, as the user gets there. */
    private UpdatePwdActivity open() {
        // Builds Home, switches to its settings tab and taps the change-password entry, then
        // builds the activity from the intent Home started, so the screen gets the same extras a
        // user's tap would give.
        home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.setting).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.update_pwd).performClick();
        Intent next = nextStarted(home);
        assertEquals(UpdatePwdActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdatePwdActivity.class, next).setup().get();
    }

    /**
     * Every call overwrites all three fields, so one screen can be reused for a series of cases.
     */
    private static void submit(UpdatePwdActivity screen, String old, String pwd, String sure) {
        ((EditText) screen.findViewById(R.id.source_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.sure_pwd)).setText(sure);
        screen.findViewById(R.id.go).performClick();
    }

    @Test
    public void changeLogsOutAndNewPasswordLogsIn() throws Exception {
        UpdatePwdActivity screen = open();
        submit(screen, "123456", "654321", "654321");
        // The change goes through the server, so the test polls for the success toast before
        // checking that the stored access_token and jpush alias were set to empty strings.
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", app().getPreferenceConfig().getString("access_token", null));
        assertEquals("", app().getSharedPreferences("jpush", 0).getString("alias", null));
        assertTrue(home.isFinishing());
        assertTrue(screen.isFinishing());
        Intent next = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After the change, only the new password gets a token from the server.
        assertNull(token(server, "teacher", "123456"));
        assertNotNull(token(server, "teacher", "654321"));
    }

    @Test
    public void refusalsAndWrongOldPassword() throws Exception {
        UpdatePwdActivity screen = open();
        // Each row holds the old, new and confirm input and the expected toast. A lone space
        // counts as missing, like an empty field. Lengths 5 and 17 fall outside the 6–16 range.
        // The toast is checked right after the click, so each refusal happens without a server
        // round trip.
        String[][] cases = {
                {" ", "654321", "654321", "请输入原密码"},
                {"123456", "", "654321", "请输入新密码"},
                {"123456", "12345", "12345", "密码长度最低6位"},
                {"123456", "12345678901234567", "12345678901234567", "密码长度最长16位"},
                {"123456", "654321", " ", "请输入确认密码"},
                {"123456", "654321", "654322", "两次新密码输入不一致"}};
        for (String[] c : cases) {
            submit(screen, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Resetting the toasts means the wait below can only match the reply to this attempt.
        ShadowToast.reset();
        submit(screen, "1234567", "654321", "654321");
        // The new-password field is already empty right after the click, before the server has
        // answered.
        assertEquals("", ((EditText) screen.findViewById(R.id.pwd)).getText().toString());
        waitFor(() -> "修改失败，输入原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password keeps the screen open and leaves the server accepting only the old
        // password.
        assertFalse(screen.isFinishing());
        assertNotNull(token(server, "teacher", "123456"));
        assertNull(token(server, "teacher", "654321"));
    }
}
