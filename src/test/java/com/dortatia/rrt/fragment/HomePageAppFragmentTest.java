/*
 * Checks the App tab of the home screen. Each test signs in as the teacher on a fresh
 * SchoolServer, builds HomePageActivity and opens the tab with the notice button. User-type
 * changes reach the tab as "user_type" broadcasts, and ShadowLooper.idleMainLooper runs the posted
 * work before any view is read. Each button click is checked through the intent it starts.
 */
package com.dortatia.rrt.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.AppMessageListActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.SendCommentActivity;
import com.dortatia.rrt.activity.SendHomeWorkActivity;
import com.dortatia.rrt.activity.SendNoticeActivity;
import com.dortatia.rrt.activity.SendPraiseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

/** The App tab of the home screen: its rows by user type, and the screens its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class HomePageAppFragmentTest {

    private SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "teacher", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static HomePageActivity appTab() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().visible().get();
        // The notice button is what switches the home screen to the App tab.
        home.findViewById(R.id.notice).performClick();
        // Runs the work posted by the tab switch so that the rows' visibility is final before
        // callers read it.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static String rows(HomePageActivity home) {
        // Encodes which sections are visible. Both gives "send receive", receive only gives
        // "receive", and neither gives "". A send-only result would be "send " with a trailing
        // space.
        return (home.findViewById(R.id.app_send_layout).getVisibility() == View.VISIBLE ? "send " : "")
                + (home.findViewById(R.id.app_student).getVisibility() == View.VISIBLE ? "receive" : "");
    }

    @Test
    public void rowsFollowTheUserType() {
        // Set before the activity is built, so the tab first loads with type "1" and shows neither
        // section.
        app().getPreferenceConfig().setString("user_type", "1");
        HomePageActivity home = appTab();
        assertEquals("", rows(home));
        // Both sections show for "5", "20" and "4", only receive for "17", "8" and "16", and
        // neither for "1" or the unknown "99". The "1" case checks that a broadcast can hide
        // sections again after they were shown.
        String[][] cases = {{"5", "send receive"}, {"17", "receive"}, {"20", "send receive"}, {"8", "receive"},
                {"4", "send receive"}, {"16", "receive"}, {"1", ""}, {"99", ""}};
        for (String[] c : cases) {
            // The broadcast updates the tab that is already shown; the activity is not rebuilt.
            home.sendBroadcast(new Intent("user_type").putExtra("user_type", c[0]));
            ShadowLooper.idleMainLooper();
            // The type code is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], rows(home));
        }
    }

    @Test
    public void sendButtonsOpenTheFourSendScreens() {
        HomePageActivity home = appTab();
        // No user_type is set here, so the tab uses the signed-in teacher's own type, which shows
        // both sections.
        assertEquals("send receive", rows(home));
        // Both the image and the text of each send action open the same screen.
        Object[][] buttons = {{R.id.sendNoticeImg, SendNoticeActivity.class}, {R.id.sendNoticeText, SendNoticeActivity.class},
                {R.id.sendHomeworkImg, SendHomeWorkActivity.class}, {R.id.sendHomeworkText, SendHomeWorkActivity.class},
                {R.id.sendCommentImg, SendCommentActivity.class}, {R.id.sendCommentText, SendCommentActivity.class},
                {R.id.sendPraiseImg, SendPraiseActivity.class}, {R.id.sendPraiseText, SendPraiseActivity.class}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            assertEquals(((Class<?>) b[1]).getName(), nextStarted(home).getComponent().getClassName());
        }
    }

    @Test
    public void receiveButtonsOpenTheListOfTheirType() {
        HomePageActivity home = appTab();
        // Each receive button passes its msgType code, and the opened list screen titles itself
        // from that code.
        Object[][] buttons = {{R.id.app_notice, "001", "通知"}, {R.id.app_homework, "002", "作业"},
                {R.id.app_comment, "004", "评语"}, {R.id.app_praise, "005", "表扬"}, {R.id.app_results, "003", "成绩"},
                {R.id.app_msg, "900", "短信"}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            Intent next = nextStarted(home);
            assertEquals(AppMessageListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(b[1], next.getStringExtra("msgType"));
            // Builds the list screen from the recorded intent, because its title is read only
            // after it starts.
            AppMessageListActivity list = Robolectric.buildActivity(AppMessageListActivity.class, next).setup().get();
            assertEquals(b[2], ((TextView) list.findViewById(R.id.title)).getText().toString());
        }
    }
}
