/*
 * Tests the sign-in screen under Robolectric against a stub school server. Before each test a new
 * server starts and the app is pointed at it, and only then is the activity built, so the
 * activity's requests reach that server. Each test fills both fields and clicks through enter. It
 * then checks what the screen left behind: the session in preferences, the activity it started, a
 * toast, or the saved-names popup.
 */
package com.dortatia.rrt.activity;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dortatia.rrt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.pointAt;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SchoolServer server;
    private LoginActivity login;

    @Before
    public void open() {
        // Port 0 lets the server take a free port, so every expected URL is built from
        // server.url() rather than a fixed address.
        server = SchoolServer.start(0);
        pointAt(server);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void enter(String name, String password) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        // The click runs the activity's own checks and, if they pass, its request. Nothing is sent
        // just by setting the text.
        login.findViewById(R.id.login_btn).performClick();
    }

    private String pref(String key) {
        // The default is "", so a key that was never written compares equal to "" (as in the
        // refusal test) instead of being null.
        return app().getPreferenceConfig().getString(key, "");
    }

    @Test
    public void signsInStoresTheSessionAndOpensHome() throws Exception {
        enter("student", "123456");
        // The activity finishing marks the end of the sign-in round trip. Every assertion below
        // relies on that.
        waitFor(() -> login.isFinishing());
        assertEquals(HomePageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(pref("access_token").length() > 0);
        assertTrue(pref("refresh_token").length() > 0);
        assertEquals("1002", pref("userid"));
        assertEquals("8", pref("user_type"));
        assertEquals(server.url() + "/fs/PlatformAvatar/ao-z2-d1/1002?r=0", pref("user_photo"));
        // Idling the main looper runs the work posted after sign-in, so the push alias and the
        // server's push client can be checked.
        ShadowLooper.idleMainLooper();
        assertEquals("1002", app().getSharedPreferences("jpush", 0).getString("alias", null));
        assertTrue(server.hasPushClient("1002", JPushInterface.getRegistrationID(app())));
    }

    @Test
    public void refusesBlankFieldsAndShowsTheServersMessage() throws Exception {
        // A name of one space is refused like an empty name, so a whitespace-only name counts as
        // blank.
        enter(" ", "123456");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        enter("student", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        enter("student", "wrong");
        // Only this case reaches the server, so its message arrives later and must be waited for.
        // The two blank cases are checked right after the click.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pref("access_token"));
        assertNull(nextStarted(login));
    }

    @Test
    public void offersTheNamesThatSignedInBefore() throws Exception {
        // Saved names are a JSON array string. The activity is built again after writing it, so
        // the new instance starts with these names.
        app().getPreferenceConfig().setString("user_names", "[\"teacher\",\"parent\"]");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_more).performClick();
        PopupWindow popup = org.robolectric.Shadows.shadowOf(app()).getLatestPopupWindow();
        ListView names = (ListView) popup.getContentView();
        // The popup's list is measured and laid out by hand at 400x400, so its rows exist as child
        // views for findText to search.
        names.measure(0, 0);
        names.layout(0, 0, 400, 400);
        findText(names, "parent").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("parent", ((EditText) login.findViewById(R.id.login_name)).getText().toString());

        login.findViewById(R.id.login_more).performClick();
        // The same list view is laid out again after the popup reopens, so the rows reflect the
        // current names.
        names.measure(0, 0);
        names.layout(0, 0, 400, 400);
        ((android.view.ViewGroup) findText(names, "teacher").getParent()).findViewById(R.id.delImage).performClick();
        // The delImage click inside the teacher row removes only that name, and the stored array
        // keeps parent.
        ShadowLooper.idleMainLooper();
        assertEquals("[\"parent\"]", pref("user_names"));
    }
}
