/*
 * Tests the Messages tab by seeding the server with an extra app message, signing in, and creating
 * traffic through other users' hub connections and the /Notice/Send endpoint before building
 * HomePageActivity. Rows are found by their title in the fragment's list, and expected times and
 * unread counts are read back from the server's /Latest data through latest() and time(). Tests
 * follow rows into the chat, notice-list and app-list screens and use the swipe menus to mark rows
 * read or delete them. Every extra hub connection is kept in others so that stopServer can close
 * it. HomePageMessageFragment.noticeMap is static, so it is cleared to keep one test's notice
 * groups out of the next.
 */
package com.dortatia.rrt.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.basecore.util.bitmap.CoreImageLoader;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.AppMessageListActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.MessageAppListActivity;
import com.dortatia.rrt.activity.MessageListActivity;
import com.dortatia.rrt.activity.MessageNoticeListActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageSend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.connectHub;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.http;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.otherUser;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.seedData;
import static com.dortatia.rrt.TestSupport.shownTexts;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.startServerWith;
import static com.dortatia.rrt.TestSupport.swipe;
import static com.dortatia.rrt.TestSupport.token;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Messages tab (HomePageMessageFragment in HomePageActivity) and the notice list it opens, against the server
 * stand-in. The parent (1003) has two app messages from the teacher (1001) seeded: A7 (家校通) and A8 (成长册).
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageMessageFragmentTest {

    /** Subjects "1" (hidden, t 7) and "0" (shown), in another order than the placeholders name them. */
    private static final String SUBJECTS =
            "[{\"1\":{\"c\":\"语文\",\"t\":\"7\"}},{\"0\":{\"c\":\"数学\",\"t\":\"0\"}}]";
    private SchoolServer server;
    /**
     * Filled by user(); stopServer closes every connection in it.
     */
    private final List<HubConnection> others = new ArrayList<>();
    /**
     * Kept so a test can pause and resume the activity to trigger the reload that happens on
     * return.
     */
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity home;
    /**
     * page and list are found again by each openHome() call, so they always belong to the latest
     * activity.
     */
    private View page;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        // Inserts A8 as the first entry of the seed's messages array by rewriting the array's
        // opening text. A8 has the same sender and type as the seeded A7 and a later time.
        server = startServerWith(seedData().replace("\"messages\": [", "\"messages\": [{\"sid\": \"A8\", \"uid\": \"1001\", \"to\": [\"1003\"], "
                        + "\"mt\": \"900\", \"type\": \"1\", \"time\": \"2024-04-02 10:00:00\", \"c\": \"照片\", "
                        + "\"app\": {\"name\": \"成长册\", \"url\": \"x,8\"}},"));
        // A new process starts with no notice groups.
        HomePageMessageFragment.noticeMap.clear();
    }

    @After
    public void stopServer() {
        HubConnectionFactory.getInstance().disconnect();
        for (HubConnection hub : others) {
            hub.disconnect();
        }
        server.stop();
    }

    @Test
    public void listShowsConversationsAndStartsFromTheCache() throws Exception {
        signIn(server, "parent", "123456");
        // Type 0 with text: a plain chat from the teacher to the parent.
        chat(user("teacher"), "1003", false, 0, "你好", null);
        // Type 1 with media "5" and no text. The group row shows it as the image marker after the
        // sender's name.
        chat(user("student"), "301", true, 1, "", "5");
        Thread.sleep(1100);
        // Each placeholder takes the subject under its own name; one with none is dropped.
        notice("005", "请完成〼0◎和〼1◎〼2◎", SUBJECTS);
        openHome();
        // Four rows: the notice, the teacher's chat, the group and the A7/A8 app row.
        waitFor(() -> list.getChildCount() == 4);
        // Reading the notice row: "0" names the shown subject, "1" is hidden and "2" has none.
        // Only the first placeholder yields a subject, which gives "请完成数学和".
        assertEquals(Arrays.asList("1", time("F1001:1003:"), "来自王芳的表扬", "请完成数学和"),
                shownTexts(list.getChildAt(0)));
        assertEquals(Arrays.asList("1", time("U1003:1001"), "王芳", "你好"), shownTexts(row("王芳")));
        assertEquals(Arrays.asList("1", time("G301"), "三年级二班", "李明:[图片]"), shownTexts(row("三年级二班")));
        // A7 and A8 come from one sender with one type: one row, the newer message, both unread counted.
        assertEquals(Arrays.asList("2", "2024-04-02 10:00:00", "成长册", "[图片]照片"), shownTexts(list.getChildAt(3)));
        // The total badge is the sum of the row counts: 1 + 1 + 1 + 2 = 5.
        assertEquals("5", home.messageNew.getText().toString());
        for (String avatar : new String[]{"/fs/GroupAvatar/z2-d2/301?r=0", "/fs/AppIcons/8",
                "/fs/PlatformAvatar/ao-z2-d2/1001?r=0"}) {
            // Each avatar is checked through the image loader's memory-cache keys, which contain
            // the full server URL and path followed by "_".
            waitFor(() -> CoreImageLoader.getInstance().getMemoryCache().keys().toString()
                    .contains(server.url() + avatar + "_"));
        }
        // Waits until the list has been written to the message_cache preference before the next
        // start reads it.
        waitFor(() -> app().getPreferenceConfig().getString("message_cache", "").length() > 1000);

        // Next start, in a new process, while the server refuses the old session: the cached list shows as it was.
        HomePageMessageFragment.noticeMap.clear();
        // The server rejects this token, so the next start can show only what is in the cache.
        app().getPreferenceConfig().setString("access_token", "expired");
        List<String> before = shownTexts(list);
        openHome();
        runFor(500);
        // The second start must show the same texts and the same badge as the first.
        assertEquals(before, shownTexts(list));
        assertEquals("5", home.messageNew.getText().toString());
    }

    @Test
    public void tappingRowsOpensTheirScreens() throws Exception {
        signIn(server, "parent", "123456");
        HubConnection teacher = user("teacher");
        chat(teacher, "1003", false, 0, "你好", null);
        chat(user("student"), "301", true, 0, "大家好", null);
        notice("001", "明天放假", "");
        openHome();
        waitFor(() -> list.getChildCount() == 4);

        Intent chat = tap("王芳");
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("U1003:1001", chat.getStringExtra("sid"));
        assertEquals("000", chat.getStringExtra("msgType"));
        assertEquals("1001", chat.getStringExtra("userId"));
        assertEquals("王芳", chat.getStringExtra("userName"));
        // isOnline is true because the teacher's hub connection from user() is still open.
        assertTrue(chat.getBooleanExtra("isOnline", false));
        assertFalse(chat.getBooleanExtra("isGroup", true));
        // Opening the chat clears that row's unread badge.
        assertFalse(shownTexts(row("王芳")).contains("1"));

        Intent notices = tap("来自王芳的通知");
        assertEquals(MessageNoticeListActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals("001", notices.getStringExtra("msgType"));
        assertEquals("1001", notices.getStringExtra("userId"));
        assertEquals("来自王芳的通知", notices.getStringExtra("userName"));

        // The app row opens the newer message, A8, though it groups A7 as well.
        Intent apps = tap("成长册");
        assertEquals(MessageAppListActivity.class.getName(), apps.getComponent().getClassName());
        assertEquals("A8", apps.getStringExtra("sid"));
        assertEquals("900", apps.getStringExtra("msgType"));
        assertEquals("1001", apps.getStringExtra("userId"));
        assertEquals("成长册", apps.getStringExtra("userName"));
        assertTrue(apps.getBooleanExtra("isOnline", false));

        Intent group = tap("三年级二班");
        assertEquals("G301", group.getStringExtra("sid"));
        assertTrue(group.getBooleanExtra("isGroup", false));
        // Back from the group chat, which reports its thread read: the reload on return keeps that row read.
        chat(teacher, "1003", false, 0, "在吗", null);
        home.sendBroadcast(new Intent("read_message_finsh").putExtra("sid", "G301"));
        // Pausing and resuming is what triggers the reload on return.
        controller.pause().resume();
        waitFor(() -> findText(row("王芳"), "在吗") != null);
        assertEquals("2", shownTexts(row("王芳")).get(0));
        // The group row has no badge, so its first text is the time.
        assertEquals(Arrays.asList(time("G301"), "三年级二班", "李明:大家好"), shownTexts(row("三年级二班")));
    }

    @Test
    public void homeworkPlaceholdersShowTheirSubjectsInEachScreen() throws Exception {
        signIn(server, "parent", "123456");
        // The same subjects as the notice in the first test, with the homework type. Every screen
        // must show the same substituted text, "请完成数学和".
        notice("002", "请完成◎0◎和◎1◎◎2◎", SUBJECTS);
        openHome();
        waitFor(() -> row("来自王芳的作业") != null);
        assertTrue(shownTexts(row("来自王芳的作业")).contains("请完成数学和"));
        MessageNoticeListActivity notices = Robolectric.buildActivity(MessageNoticeListActivity.class,
                tap("来自王芳的作业")).setup().visible().get();
        ListView items = (ListView) notices.findViewById(R.id.example_lv_list);
        assertTrue(shownTexts(items.getChildAt(0)).contains("请完成数学和"));
        // Tapping an item starts MessageListActivity; the test then builds it from the recorded
        // intent to read the thread.
        items.performItemClick(items.getChildAt(0), 0, 0);
        runFor(100);
        View thread = Robolectric.buildActivity(MessageListActivity.class, nextStarted(notices)).setup().get()
                .getWindow().getDecorView();
        waitFor(() -> findText(thread, "请完成数学和") != null);
        // "002" is the homework type, the same code the App tab's homework button passes.
        View homework = Robolectric.buildActivity(AppMessageListActivity.class, new Intent().putExtra("msgType", "002"))
                .setup().visible().get().getWindow().getDecorView();
        waitFor(() -> findText(homework, "请完成数学和") != null);
    }

    @Test
    public void noticeOfAnotherTypeIsMarkedReadAndDeletedBySwipe() throws Exception {
        signIn(server, "parent", "123456");
        // "006" is not a type used elsewhere in these tests, yet its row is still titled by the
        // sender and offers both menu actions.
        notice("006", "校车改线", "");
        // The parent's own hub is connected before the tab opens. Both actions are then checked on
        // the server through latest().
        connectHub(server, "parent");
        openHome();
        waitFor(() -> row("王芳") != null);
        swipeAndTap("王芳", "已读");
        // Marking read shows on the server as a num of "0".
        waitFor(() -> "0".equals(latest("parent", "F1001:1003:").getString("num")));
        swipeAndTap("王芳", "删除");
        waitFor(() -> row("王芳") == null);
        assertNull(latest("parent", "F1001:1003:"));
    }

    @Test
    public void swipeMenuMarksReadAndDeletes() throws Exception {
        signIn(server, "parent", "123456");
        chat(user("teacher"), "1003", false, 0, "你好", null);
        connectHub(server, "parent");
        openHome();
        // Two rows: the teacher's chat and the A7/A8 app row.
        waitFor(() -> list.getChildCount() == 2);

        swipeAndTap("王芳", "已读");
        waitFor(() -> "0".equals(latest("parent", "U1003:1001").getString("num")));
        assertFalse(shownTexts(row("王芳")).contains("1"));
        // Only the app row's two unread messages are left in the total badge.
        assertEquals("2", home.messageNew.getText().toString());

        swipeAndTap("成长册", "已读");
        // Marking the grouped row read marks both A8 and A7 on the server.
        waitFor(() -> "0".equals(latest("parent", "A8").getString("num"))
                && "0".equals(latest("parent", "A7").getString("num")));
        // At zero unread, the total badge is hidden rather than showing 0.
        assertEquals(View.GONE, home.messageNew.getVisibility());
        MessageNoticeListActivity notices = Robolectric.buildActivity(MessageNoticeListActivity.class,
                tap("成长册")).setup().visible().get();
        // Both app messages are listed newest first, and neither shows an unread badge any more.
        assertEquals(Arrays.asList("2024-04-02 10:00:00", "成长册", "[图片]照片", "2024-04-01 10:00:00", "家校通",
                "李明本周的作业已全部完成。"), shownTexts(notices.findViewById(R.id.example_lv_list)));

        swipe(list, row("王芳"));
        // A row already read offers only delete in its swipe menu.
        assertNull(findText(row("王芳"), "已读"));
        findText(row("王芳"), "删除").performClick();
        waitFor(() -> row("王芳") == null);
        assertNull(latest("parent", "U1003:1001"));

        // Deleting the grouped row deletes both app messages, which leaves /Latest empty and shows
        // the empty text.
        swipeAndTap("成长册", "删除");
        waitFor(() -> list.getVisibility() == View.GONE);
        assertEquals(0, JSON.parseArray(http(server.url() + "/Latest", token(server, "parent", "123456"), null)).size());
        assertNotNull(findText(page, "暂无消息"));
    }

    @Test
    public void noticeListShowsOneSendersMessagesNewestFirst() throws Exception {
        signIn(server, "parent", "123456");
        connectHub(server, "parent");
        openHome();
        waitFor(() -> list.getChildCount() == 1);
        MessageNoticeListActivity notices = Robolectric.buildActivity(MessageNoticeListActivity.class,
                tap("成长册")).setup().visible().get();
        ListView items = (ListView) notices.findViewById(R.id.example_lv_list);
        assertEquals("成长册", ((TextView) notices.findViewById(R.id.title)).getText().toString());
        // Inside the notice list, each message keeps its own unread badge.
        assertEquals(Arrays.asList("1", "2024-04-02 10:00:00", "成长册", "[图片]照片"), shownTexts(items.getChildAt(0)));
        assertEquals(Arrays.asList("1", "2024-04-01 10:00:00", "家校通", "李明本周的作业已全部完成。"),
                shownTexts(items.getChildAt(1)));

        items.performItemClick(items.getChildAt(1), 1, 1);
        runFor(100);
        Intent app = nextStarted(notices);
        assertEquals(MessageAppListActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("A7", app.getStringExtra("sid"));
        assertEquals("900", app.getStringExtra("msgType"));
        assertEquals("1001", app.getStringExtra("userId"));
        assertEquals("家校通", app.getStringExtra("userName"));
        // Opening A7 clears its own badge only.
        assertFalse(shownTexts(items.getChildAt(1)).contains("1"));

        swipe(items, items.getChildAt(0));
        findText(items.getChildAt(0), "已读").performClick();
        runFor(100);
        waitFor(() -> "0".equals(latest("parent", "A8").getString("num")));
        // Marking A8 read from this list clears its badge in place.
        assertFalse(shownTexts(items.getChildAt(0)).contains("1"));

        // Deleting A8 there reloads the Messages tab: the group row now shows A7.
        swipe(items, items.getChildAt(0));
        findText(items.getChildAt(0), "删除").performClick();
        waitFor(() -> items.getCount() == 1 && row("家校通") != null);
        assertNull(latest("parent", "A8"));
        assertNull(row("成长册"));
    }

    @Test
    public void twoNoticesCountTwoAndEachOpensItsOwnThread() throws Exception {
        signIn(server, "parent", "123456");
        notice("001", "周五开家长会", "");
        notice("001", "明天放假", "");
        openHome();
        waitFor(() -> list.getChildCount() == 2);
        // Two notices from one sender share one row with a count of 2.
        assertEquals("2", shownTexts(row("来自王芳的通知")).get(0));
        // The total is 2 for the notices plus 2 for A7 and A8, giving 4.
        assertEquals("4", home.messageNew.getText().toString());
        MessageNoticeListActivity notices = Robolectric.buildActivity(MessageNoticeListActivity.class,
                tap("来自王芳的通知")).setup().visible().get();
        ListView items = (ListView) notices.findViewById(R.id.example_lv_list);
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < 2; i++) {
            // No order between the two items is assumed: first records which notice this item
            // holds, and the thread it opens must contain only that notice.
            boolean first = shownTexts(items.getChildAt(i)).contains("周五开家长会");
            assertTrue(first || shownTexts(items.getChildAt(i)).contains("明天放假"));
            items.performItemClick(items.getChildAt(i), i, i);
            runFor(100);
            View thread = Robolectric.buildActivity(MessageListActivity.class, nextStarted(notices)).setup().get()
                    .getWindow().getDecorView();
            waitFor(() -> findText(thread, first ? "周五开家长会" : "明天放假") != null);
            assertNull(findText(thread, first ? "明天放假" : "周五开家长会"));
        }
    }

    @Test
    public void myNoticesToAGroupShareOneRowAndAreDeletedTogether() throws Exception {
        signIn(server, "teacher", "123456");
        notice("001", "明天放假", "");
        openHome();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("我发送的通知", "明天放假"), shownTexts(row("我发送的通知")).subList(1, 3));
        assertEquals(View.GONE, home.messageNew.getVisibility());
        MessageNoticeListActivity notices = Robolectric.buildActivity(MessageNoticeListActivity.class,
                tap("我发送的通知")).setup().visible().get();
        ListView items = (ListView) notices.findViewById(R.id.example_lv_list);
        // The notice went to group 301. It is listed once for each recipient whose row is deleted
        // below, 1002 and 1003.
        assertEquals(2, items.getChildCount());
        assertEquals(Arrays.asList("我发送的通知", "明天放假"), shownTexts(items.getChildAt(1)).subList(1, 3));

        swipeAndTap("我发送的通知", "删除");
        waitFor(() -> list.getVisibility() == View.GONE);
        // Deleting the shared row removes the teacher's notice row for every recipient.
        assertNull(latest("teacher", "F1001:1002:"));
        assertNull(latest("teacher", "F1001:1003:"));
    }

    @Test
    public void newMessageReloadsAndBadgesCapAt99() throws Exception {
        signIn(server, "parent", "123456");
        HubConnection teacher = user("teacher");
        chat(teacher, "1003", false, 0, "你好", null);
        openHome();
        waitFor(() -> row("王芳") != null);
        List<SignalRFuture<Void>> sent = new ArrayList<>();
        // Sent without waiting one by one, and then all awaited, which keeps the test short.
        for (int i = 0; i < 98; i++) {
            sent.add(send(teacher, "1003", false, 0, "第" + i + "条", null));
        }
        for (SignalRFuture<Void> f : sent) {
            waitFor(f::isDone);
        }
        // 1 + 98 + 1 = 100 unread messages, more than the 99 that a badge shows.
        chat(teacher, "1003", false, 0, "最后一条", null);
        // This broadcast is what makes the tab reload while it is showing.
        home.sendBroadcast(new Intent("get_new_message"));
        waitFor(() -> findText(row("王芳"), "最后一条") != null);
        assertEquals("99+", shownTexts(row("王芳")).get(0));
        // The total badge shows the ninenine_plus string once the cap is passed.
        assertEquals(home.getString(R.string.ninenine_plus), home.messageNew.getText().toString());
    }

    // ---- helpers ----

    private HubConnection user(String name) throws Exception {
        HubConnection hub = otherUser(server, name, "123456");
        others.add(hub);
        return hub;
    }

    /**
     * Returns the future without waiting, so that callers can have many sends in flight at once.
     */
    private SignalRFuture<Void> send(HubConnection from, String to, boolean group, int type, String c, String media) {
        MessageSend m = new MessageSend();
        m.setType(type);
        m.setC(c);
        m.setMedia(media);
        m.setBid(to);
        m.setGroup(group);
        return from.createHubProxy("imhub").invoke("Send", m);
    }

    private void chat(HubConnection from, String to, boolean group, int type, String c, String media)
            throws Exception {
        // Blocks until the send completes, so the caller's next step sees the message.
        SignalRFuture<Void> f = send(from, to, group, type, c, media);
        waitFor(f::isDone);
    }

    /** The teacher posts a notice of type mt to class group 301. */
    private void notice(String mt, String c, String d) throws Exception {
        // d carries the subjects JSON used by placeholders, or "" for none. Every notice goes to
        // class group 301.
        JSONObject body = new JSONObject();
        body.put("mt", mt);
        body.put("c", c);
        body.put("d", d);
        body.put("group", "301");
        http(server.url() + "/Notice/Send", token(server, "teacher", "123456"), body.toJSONString());
    }

    /** The server's first /Latest row for that user whose sid starts with sid (F1001:1003: for a notice), or null. */
    private JSONObject latest(String name, String sid) {
        // Checked exceptions are wrapped so that the waitFor lambdas, which cannot throw them, can
        // call this method.
        try {
            JSONArray rows = JSON.parseArray(http(server.url() + "/Latest", token(server, name, "123456"), null));
            for (int i = 0; i < rows.size(); i++) {
                // A prefix match, because notice sids continue past "F1001:1003:".
                if (rows.getJSONObject(i).getString("sid").startsWith(sid)) {
                    return rows.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String time(String sid) {
        // Reads the time the server recorded. It fails with a NullPointerException if the parent
        // has no row for that sid.
        return latest("parent", sid).getJSONObject("msg").getString("time");
    }

    private void openHome() {
        // Each call builds a new activity. The first test calls it twice to start again from the
        // cache.
        controller = Robolectric.buildActivity(HomePageActivity.class).setup().visible();
        home = controller.get();
        // Finds the Messages fragment among the activity's fragments to reach its view and list.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomePageMessageFragment) {
                page = f.getView();
                list = (ListView) page.findViewById(R.id.example_lv_list);
            }
        }
    }

    /** The shown Messages row with that title, or null. */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            // A list that is not visible counts as having no rows, so after everything is deleted
            // this returns null even if old children remain.
            if (list.getVisibility() == View.VISIBLE && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private Intent tap(String title) throws InterruptedException {
        View row = row(title);
        // getPositionForView gives the position performItemClick needs for the row found by title.
        list.performItemClick(row, list.getPositionForView(row), 0);
        runFor(100);
        return nextStarted(home);
    }

    private void swipeAndTap(String title, String item) throws InterruptedException {
        // Swiping opens that row's menu. The action is then found by its text inside the same row.
        swipe(list, row(title));
        findText(row(title), item).performClick();
        runFor(100);
    }
}
