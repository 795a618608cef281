package com.dortatia.rrt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dortatia.rrt.R;
import com.dortatia.rrt.connection.HubConnectionFactory;

import org.apache.commons.codec.binary.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.connectHub;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.http;
import static com.dortatia.rrt.TestSupport.lastBroadcast;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.swipe;
import static com.dortatia.rrt.TestSupport.token;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of one type of notice or app message, as the parent (a member of the class group) sees it. */
@RunWith(RobolectricTestRunner.class)
public class AppMessageListActivityTest {

    /**
     * Text of a row the type-900 list shows; it tells that list apart from the notice list.
     */
    private static final String APP_MESSAGE = "李明本周的作业已全部完成。";

    private SchoolServer server;

    /**
     * Signing in before any list is built stores the token and user id that the lists load with.
     */
    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "parent", "123456");
    }

    @After
    public void stopServer() {
        // The hub connection comes from a shared factory instance, so it is dropped here before
        // the server it points at goes away.
        HubConnectionFactory.getInstance().disconnect();
        server.stop();
    }

    /** The teacher sends a notice of that type to the class group. */
    private void notice(String mt, String c) throws Exception {
        // Posted with the teacher's token; mt is the notice type and c its text, as the parameters
        // show, and the send is aimed at group 301.
        http(server.url() + "/Notice/Send", token(server, "teacher", "123456"),
                "{\"mt\":\"" + mt + "\",\"c\":\"" + c + "\",\"d\":\"\",\"group\":\"301\"}");
    }

    private static ActivityController<AppMessageListActivity> list(String msgType) {
        // setup and visible bring the activity to a resumed, attached state, so list rows are laid
        // out and findText can reach them.
        return Robolectric.buildActivity(AppMessageListActivity.class, new Intent().putExtra("msgType", msgType))
                .setup().visible();
    }

    private static View shown(AppMessageListActivity list, String text) throws Exception {
        final View root = list.getWindow().getDecorView();
        // Fails after waitFor's 10 s limit if the text never shows.
        waitFor(() -> findText(root, text) != null);
        return root;
    }

    @Test
    public void showsItsTypeFromTheServerAndFromItsCache() throws Exception {
        notice("001", "周五开家长会");
        ActivityController<AppMessageListActivity> notices = list("001");
        View root = shown(notices.get(), "来自王芳的通知");
        assertNotNull(findText(root, "周五开家长会"));
        assertNull(findText(root, APP_MESSAGE));
        // The notice appears under type 001 only, and the app message under type 900 only.
        assertNull(findText(shown(list("900").get(), APP_MESSAGE), "周五开家长会"));

        notice("001", "带好雨伞");
        // A pause and resume reloads the list, which is how the second notice appears.
        notices.pause().resume();
        shown(notices.get(), "带好雨伞");
        notice("001", "明天放假");
        // The refresh broadcast is the other reload path, bringing in the third notice.
        app().sendBroadcast(new Intent("refresh_notice_message"));
        shown(notices.get(), "明天放假");
        // The cache is Base64 of UTF-8 text, so it is decoded before looking for the newest
        // notice.
        waitFor(() -> new String(Base64.decodeBase64(app().getPreferenceConfig().getString("message_notice_cache", "")
                .getBytes()), StandardCharsets.UTF_8).contains("明天放假"));

        // Server gone: each list still shows its own cached rows, at once.
        server.stop();
        // With the server stopped, a single idle of the main looper is enough, so these rows come
        // from the cache; type 002 has nothing cached and shows its empty text.
        View cachedNotices = list("001").get().getWindow().getDecorView();
        View cachedApps = list("900").get().getWindow().getDecorView();
        View cachedHomework = list("002").get().getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(cachedNotices, "明天放假"));
        assertNull(findText(cachedNotices, APP_MESSAGE));
        assertNotNull(findText(cachedApps, APP_MESSAGE));
        assertNotNull(findText(cachedHomework, "暂无消息"));
    }

    @Test
    public void tapOpensTheThreadAndZeroesItsBadge() throws Exception {
        notice("001", "周五开家长会");
        AppMessageListActivity notices = list("001").get();
        shown(notices, "周五开家长会");
        ListView rows = (ListView) notices.findViewById(R.id.example_lv_list);
        TextView badge = (TextView) rows.getChildAt(0).findViewById(R.id.item_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // Taps row 0, which carries an unread badge of 1 from the one notice.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent thread = nextStarted(notices);
        assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
        // 1001 is also the userId extra, the sender the thread is with.
        assertTrue(thread.getStringExtra("sid").startsWith("F1001:1003:"));
        assertEquals("001", thread.getStringExtra("msgType"));
        assertEquals("1001", thread.getStringExtra("userId"));
        assertEquals("来自王芳的通知", thread.getStringExtra("userName"));
        assertFalse(thread.getBooleanExtra("isGroup", true));
        // A short run lets the badge reset reach the row's view.
        runFor(200);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.item_new).getVisibility());

        AppMessageListActivity apps = list("900").get();
        shown(apps, "家校通");
        ListView appRows = (ListView) apps.findViewById(R.id.example_lv_list);
        // App-type rows open MessageAppListActivity rather than the thread screen.
        appRows.performItemClick(appRows.getChildAt(0), 0, 0);
        Intent app = nextStarted(apps);
        assertEquals(MessageAppListActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("A7", app.getStringExtra("sid"));
        assertEquals("900", app.getStringExtra("msgType"));
        assertEquals("家校通", app.getStringExtra("userName"));
    }

    /** The unread count of the newest row in the parent's /Latest on the server. */
    private String newestNum() {
        try {
            String token = app().getPreferenceConfig().getString("access_token", "");
            return JSON.parseArray(http(server.url() + "/Latest", token, null)).getJSONObject(0).getString("num");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void swipeMarksReadDeletesTheThreadAndBackCloses() throws Exception {
        // Connects the parent's hub as the message service would, before the swipe actions whose
        // server-side effects are checked below.
        connectHub(server, "parent");
        notice("001", "周五开家长会");
        AppMessageListActivity notices = list("001").get();
        shown(notices, "周五开家长会");
        ListView rows = (ListView) notices.findViewById(R.id.example_lv_list);
        View row = rows.getChildAt(0);
        swipe(rows, row);
        // swipe has opened the row's menu, so 已读 is looked up inside that row.
        findText(row, "已读").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.item_new).getVisibility());
        // The server is polled until its newest /Latest row reports 0 unread.
        waitFor(() -> "0".equals(newestNum()));

        // The row is looked up again because the list may have rebuilt its views after marking it
        // read.
        row = rows.getChildAt(0);
        swipe(rows, row);
        findText(row, "删除").performClick();
        shown(notices, "暂无消息");
        // The deleted thread's id prefix must be gone from the server's /Latest.
        assertTrue(http(server.url() + "/Latest", app().getPreferenceConfig().getString("access_token", ""), null)
                .indexOf("F1001:1003:") < 0);
        assertNotNull(lastBroadcast("refresh_message"));

        notices.findViewById(R.id.back).performClick();
        assertTrue(notices.isFinishing());
    }
}
