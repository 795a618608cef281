/*
 * Tests the teacher's send screens under Robolectric against a stub server, signed in as the
 * teacher before each test. Each screen is built, shown, given its groups and content, and sent
 * through the go button. Results are checked in two ways. One is another user's UI, after signing
 * in again. The other is the JSON array that server.url()/Latest returns for a user's token.
 * Screens started by a click are built from the intent that nextStarted hands back.
 */
package com.dortatia.rrt.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dortatia.rrt.R;
import com.dortatia.rrt.fragment.HomePageMessageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.http;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.token;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The teacher's send screens: notice, homework, comment and praise to a group. */
@RunWith(RobolectricTestRunner.class)
public class SendNoticeActivityTest {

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

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() creates and resumes the activity, and visible() also shows its window, as for a
        // screen the user sees.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static Spinner groupsOf(Activity send) throws Exception {
        final Spinner groups = (Spinner) send.findViewById(R.id.send_notice_group);
        // The group spinner fills only after the server answers, so tests wait for at least one
        // group before sending.
        waitFor(() -> groups.getCount() > 0);
        return groups;
    }

    private static void send(Activity send, String content) {
        ((EditText) send.findViewById(R.id.send_notice_content)).setText(content);
        send.findViewById(R.id.go).performClick();
    }

    private JSONArray latestOf(String user) throws Exception {
        // Gets a token for that user, fetches /Latest with it, and parses the reply as a JSON
        // array. Entry 0 is read as the newest.
        return JSON.parseArray(http(server.url() + "/Latest", token(server, user, "123456"), null));
    }

    @Test
    public void teacherSendsANoticeTheStudentFindsIt() throws Exception {
        HomePageActivity home = open(HomePageActivity.class, null);
        home.findViewById(R.id.notice).performClick();
        home.findViewById(R.id.sendNoticeText).performClick();
        // The click only records the started intent. The screen is built from that intent so it
        // gets the extras home passed.
        SendNoticeActivity send = open(SendNoticeActivity.class, nextStarted(home));
        assertEquals("发通知", ((TextView) send.findViewById(R.id.title)).getText().toString());
        // The teacher's first group is selected without any choice by the user.
        assertEquals("三年级二班", groupsOf(send).getSelectedItem());
        send(send, "周五下午开家长会");
        waitFor(send::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        signIn(server, "student", "123456");
        HomePageActivity studentHome = open(HomePageActivity.class, null);
        View messages = null;
        for (Fragment f : studentHome.getSupportFragmentManager().getFragments()) {
            // The loop keeps the view of the last HomePageMessageFragment among the fragments, or
            // null if there is none.
            messages = f instanceof HomePageMessageFragment ? f.getView() : messages;
        }
        final View messageTab = messages;
        waitFor(() -> findText(messageTab, "来自王芳的通知") != null);
        assertNotNull(findText(messageTab, "周五下午开家长会"));

        studentHome.findViewById(R.id.notice).performClick();
        studentHome.findViewById(R.id.app_notice).performClick();
        AppMessageListActivity list = open(AppMessageListActivity.class, nextStarted(studentHome));
        final View listView = list.getWindow().getDecorView();
        waitFor(() -> findText(listView, "来自王芳的通知") != null);
        assertNotNull(findText(listView, "周五下午开家长会"));
    }

    @Test
    public void theOtherScreensSendTheirOwnType() throws Exception {
        // Each row holds the screen class, its expected title, and the mt code its message must
        // carry.
        Object[][] screens = {{SendHomeWorkActivity.class, "发作业", "002"}, {SendPraiseActivity.class, "发表扬", "005"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity send = open((Class<? extends Activity>) s[0], null);
            assertEquals(s[1], ((TextView) send.findViewById(R.id.title)).getText().toString());
            groupsOf(send);
            send(send, "内容" + s[2]);
            waitFor(send::isFinishing);
            JSONArray latest = latestOf("parent");
            // Each pass reads the newest entry of the parent's feed, so the check always matches
            // the screen that sent last.
            assertEquals(s[2], latest.getJSONObject(0).getJSONObject("msg").getString("mt"));
            assertEquals("内容" + s[2], latest.getJSONObject(0).getJSONObject("msg").getString("c"));
        }
        // Each notice keeps its own row beside the app message, so a later one doesn't hide an earlier one.
        assertEquals(3, latestOf("parent").size());
    }

    @Test
    public void blankContentOrNoGroupIsRefused() throws Exception {
        SendNoticeActivity send = open(SendNoticeActivity.class, null);
        groupsOf(send);
        // Content of only spaces is refused like empty content. runFor(500) leaves time for a
        // request, and the screen stays open.
        send(send, "  ");
        runFor(500);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());

        // An expired session: the groups don't load (the tokens are renewed), and nothing can be sent.
        app().getPreferenceConfig().setString("access_token", "expired");
        SendNoticeActivity again = open(SendNoticeActivity.class, null);
        waitFor(() -> !"expired".equals(app().getPreferenceConfig().getString("access_token", "")));
        assertEquals("群组加载失败", ShadowToast.getTextOfLatestToast());
        send(again, "周五下午开家长会");
        runFor(500);
        // With no group loaded, sending is refused. The student's empty feed shows that nothing
        // reached the server.
        assertEquals("请选择群组", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(0, latestOf("student").size());
    }
}
