/*
 * Drives Home's circle tab, where the student is signed in, and the screens it opens against a
 * local stub server: post detail, user pages, the photo wall and the post composer. Posts and
 * comments are seeded straight over HTTP with publish and http, so each test controls the feed's
 * contents. openCircle builds Home, switches tabs and waits for a given row count. row scrolls the
 * wrapped ListView until a row is on screen before it is read. drag sends touch events that
 * trigger a pull-down reload or a pull-up page. Assertions cover shown texts, started intents and
 * the server's stored state.
 */
package com.dortatia.rrt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.BlogDetailActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.OwnerPageActivity;
import com.dortatia.rrt.activity.PhotoShowActivity;
import com.dortatia.rrt.activity.PhotoWallActivity;
import com.dortatia.rrt.activity.SendCircleActivity;
import com.dortatia.rrt.widget.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.http;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.seedData;
import static com.dortatia.rrt.TestSupport.shownTexts;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.startServerWith;
import static com.dortatia.rrt.TestSupport.token;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circle tab of the home screen (student 李明 signed in; posts by teacher 王芳) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class CircleFragmentTest {
    /**
     * A fresh stub server per test; emptyFeedShowsCircleNull replaces it with one started from
     * modified seed data.
     */
    private SchoolServer server;
    /**
     * Kept so a test can pause, stop and destroy Home and then check the circle tab's receiver is
     * gone.
     */
    private ActivityController<HomePageActivity> homeController;
    private HomePageActivity home;
    /**
     * The circle tab's pull-to-refresh list, set by openCircle or directly by a test before
     * waitForRows or row use it.
     */
    private PullToRefreshListView feed;

    @Before
    public void startServer() {
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String publish(String user, String json) throws Exception {
        // Posts the JSON to the stub's /Blog/Publish with a token for that user (password
        // "123456") and returns the new post's id from the reply.
        return JSON.parseObject(http(server.url() + "/Blog/Publish", token(server, user, "123456"), json)).getString("id");
    }

    private JSONObject detail(String user, String id) throws Exception {
        // Fetches a post's detail JSON from the server as that user, so tests can check what a tap
        // changed on the server.
        return JSON.parseObject(http(server.url() + "/Blog/Detail?id=" + id, token(server, user, "123456"), null));
    }

    /** Signs in as the student, opens Home and its circle tab, and waits for the feed (header row + posts), if any. */
    private void openCircle(int rows) throws Exception {
        signIn(server, "student", "123456");
        // visible() attaches and lays out the window, so the feed's list gets child views for
        // row() to read.
        homeController = Robolectric.buildActivity(HomePageActivity.class).setup().visible();
        home = homeController.get();
        home.findViewById(R.id.circle).performClick();
        feed = (PullToRefreshListView) home.findViewById(R.id.circle_list);
        // Passing 0 skips the wait, for feeds expected to stay empty or fail to load.
        if (rows > 0) {
            waitForRows(rows);
        }
    }

    /** Turns the device's network off or back on. */
    private static void online(boolean on) {
        // Flips the connection status of the shadowed active network, which the app sees on its
        // next connectivity check.
        shadowOf(((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionStatus(on);
    }

    private void waitForRows(final int rows) throws Exception {
        // The adapter count runs one above the row count. On the seeded feed, openCircle(2) means
        // the header plus one post, with an adapter count of 3. This matches row()'s n + 1
        // positions. The extra 200 ms lets the new rows lay out before they are read.
        waitFor(() -> feed.getRefreshableView().getAdapter() != null
                && feed.getRefreshableView().getAdapter().getCount() == rows + 1);
        runFor(200);
    }

    private View root() {
        // Two levels above the feed is the layout that holds the comment bar, its text field and
        // its send button, which sit outside the list.
        return (View) feed.getParent().getParent();
    }

    /** The shown view of feed row n (0 = my header, 1 = newest post), scrolled to if out of sight. */
    private View row(int n) {
        ListView list = feed.getRefreshableView();
        // Scrolls 200 px at a time toward list position n + 1 until that position lies between the
        // first and last visible ones. getChildAt counts from the first visible child, so position
        // 22 with position 18 first shown is child 4.
        while (n + 1 < list.getFirstVisiblePosition() || n + 1 > list.getLastVisiblePosition()) {
            scroll(list, n + 1 < list.getFirstVisiblePosition() ? -200 : 200, 1);
        }
        return list.getChildAt(n + 1 - list.getFirstVisiblePosition());
    }

    private static void scroll(ListView list, int dy, int times) {
        for (int i = 0; i < times; i++) {
            // Idling after each step lets the list lay out the rows it scrolled in before the next
            // visibility check.
            list.scrollListBy(dy);
            ShadowLooper.idleMainLooper();
        }
    }

    private void drag(View view, float fromY, float toY) throws Exception {
        // One finger at x 100 moves from fromY to toY in 150 ms. Upward (400 to 100) at the bottom
        // of the list is a pull-up for the next page. Downward (100 to 400) at the top is a
        // pull-down reload. The 2.5 s run covers the release and the request it starts.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
        runFor(2500);
    }

    @Test
    public void feedShowsHeaderAndPostsAndReloadsAndPages() throws Exception {
        // 20 new posts plus the seeded one make 21, but the first page holds 20, so openCircle(21)
        // waits for the header and 20 posts.
        for (int i = 1; i <= 20; i++) {
            publish("teacher", "{\"t\":\"帖子" + i + "\",\"c\":\"内容\",\"mtype\":1,\"scope\":0,\"state\":1}");
        }
        openCircle(21);
        // The header row shows the signed-in student's name and school, and the buttons for their
        // page and album.
        assertEquals(Arrays.asList("李明", "实验小学", "我的主页", "相册"), shownTexts(row(0)));
        assertNotNull(findText(row(1), "帖子20"));
        assertNotNull(findText(row(1), "王芳"));

        ListView list = feed.getRefreshableView();
        // Scrolling to the bottom first makes the upward drag a pull-up. It adds the 21st post,
        // the seeded "春游通知", as row 21.
        scroll(list, 400, 30);
        drag(feed, 400, 100);
        waitForRows(22);
        assertNotNull(findText(row(21), "春游通知"));

        publish("teacher", "{\"t\":\"下拉新帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        // Back at the top, a pull-down reloads only the first page, so the feed drops back to 21
        // rows with the new post first.
        scroll(list, -400, 40);
        drag(feed, 100, 400);
        waitForRows(21);
        assertNotNull(findText(row(1), "下拉新帖"));

        publish("teacher", "{\"t\":\"广播新帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        // An "init_circle" broadcast also makes the tab reload its feed.
        home.sendBroadcast(new Intent("init_circle"));
        waitFor(() -> findText(row(1), "广播新帖") != null);

        // Leaving Home stops its circle tab listening.
        homeController.pause().stop().destroy();
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("init_circle")).isEmpty());
    }

    @Test
    public void aFeedOpenedOfflineTakesAPullUpAndLoadsOnPullDown() throws Exception {
        // The feed is opened with no network, so openCircle(0) waits for nothing. With the network
        // back, the pull-up and then the pull-down must still bring in the header and the seeded
        // post.
        online(false);
        openCircle(0);
        online(true);
        drag(feed, 400, 100);
        runFor(12500); // the pull-up's page comes after its 2 s wait
        drag(feed, 100, 400);
        waitForRows(2);
    }

    @Test
    public void aReloadCutOffBeforeItsHeaderKeepsTheShownFeed() throws Exception {
        publish("teacher", "{\"t\":\"新帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        // Header, the new post and the seeded post make three rows.
        openCircle(3);
        row(1).performClick();
        // Cancelling the detail screen makes Home reload the feed, which the network cut then
        // interrupts.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        online(false); // the reload's list request has left; its header request finds no network
        runFor(500);
        // The comment bar narrows the feed, which draws its rows again.
        row(1).findViewById(R.id.circle_comm_botton).performClick();
        runFor(200);
        // After the redraw, the header and the earlier posts still show their old content.
        assertEquals(Arrays.asList("李明", "实验小学", "我的主页", "相册"), shownTexts(row(0)));
        assertNotNull(findText(row(1), "新帖"));
    }

    @Test
    public void emptyFeedShowsCircleNull() throws Exception {
        // The server is restarted from seed data with no posts, so the tab must show its
        // circle_null view.
        server.stop();
        JSONObject seed = JSON.parseObject(seedData());
        seed.put("posts", new Object[0]);
        server = startServerWith(seed.toJSONString());
        signIn(server, "student", "123456");
        home = Robolectric.buildActivity(HomePageActivity.class).setup().visible().get();
        home.findViewById(R.id.circle).performClick();
        waitFor(() -> home.findViewById(R.id.circle_null).getVisibility() == View.VISIBLE);

        publish("teacher", "{\"t\":\"第一帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        home.sendBroadcast(new Intent("init_circle"));
        feed = (PullToRefreshListView) home.findViewById(R.id.circle_list);
        // The first post, loaded through the broadcast, gives two rows and hides the empty view.
        waitForRows(2);
        assertEquals(View.GONE, home.findViewById(R.id.circle_null).getVisibility());
        publish("teacher", "{\"t\":\"第二帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        drag(feed, 100, 400);
        waitForRows(3);
        assertNotNull(findText(row(1), "第二帖"));
    }

    @Test
    public void postRowShowsItsPartsAndOpensPicturesAndFiles() throws Exception {
        // mtype 6 posts carry a JSON list of attachments (t, s, id); mtype 2 posts carry
        // comma-separated picture ids. Newest first, the feed is 计划 (row 1), 照片 (row 2), 说明 (row
        // 3), then the seeded post.
        publish("teacher", "{\"t\":\"说明\",\"media\":\"[{\\\"t\\\":\\\"说明书\\\",\\\"s\\\":10,\\\"id\\\":\\\"78\\\"}]\",\"mtype\":6,\"scope\":0,\"state\":1}");
        String longText = "很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。很长的内容。";
        publish("teacher", "{\"t\":\"照片\",\"c\":\"" + longText + "\",\"media\":\"11,12\",\"mtype\":2,\"scope\":0,\"state\":1,"
                + "\"tags\":[\"运动会\",\"三年级\"]}");
        String file = publish("teacher", "{\"t\":\"计划\",\"media\":\"[{\\\"t\\\":\\\"plan.pdf\\\",\\\"s\\\":2048,\\\"id\\\":\\\"77\\\"}]\","
                + "\"mtype\":6,\"scope\":0,\"state\":1}");
        // A comment by the parent on the attachment post shows in its row as "李强: ".
        http(server.url() + "/Blog/SendComment?id=" + file + "&content=" + "%E6%94%B6%E5%88%B0", token(server, "parent", "123456"), null);
        openCircle(5);
        // Row 3's attachment text ends with its size, 10, and nothing after the format label.
        assertTrue(shownTexts(row(3)).stream().anyMatch(t -> t.endsWith(" 大小：10  格式：")));

        View files = row(1);
        assertNotNull(findText(files, "plan.pdf"));
        assertTrue(shownTexts(files).contains("李强: "));
        files.findViewById(R.id.circle_fj_view).performClick();
        Intent view = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping the attachment opens an ACTION_VIEW on the server's file URL for id 77 with the
        // query shown.
        assertEquals(server.url() + "/fs/rtfiles/77?dl=true&convertType=mp3", view.getDataString());

        View pictures = row(2);
        // The content is 11 copies of a six-character phrase, 66 characters in all, so the row
        // shows the first 65 followed by "...".
        assertNotNull(findText(pictures, longText.substring(0, 65) + "..."));
        // Each tag is shown with a leading "#" and a trailing space.
        assertNotNull(findText(pictures, "#运动会 #三年级 "));
        GridView grid = (GridView) pictures.findViewById(R.id.fb_tp);
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping picture 1 opens PhotoShowActivity with both picture URLs, built from ids 11 and
        // 12, and position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent show = nextStarted(home);
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(Arrays.asList(server.url() + "/fs/RTAlbums/11", server.url() + "/fs/RTAlbums/12"),
                show.getSerializableExtra("imageList"));
        assertEquals(1, show.getIntExtra("position", -1));
    }

    @Test
    public void praiseTogglesCountAndIcon() throws Exception {
        // Header plus the seeded post 1.
        openCircle(2);
        ImageButton praise = (ImageButton) row(1).findViewById(R.id.circle_z_pic);
        final TextView count = (TextView) row(1).findViewById(R.id.circle_z_view);
        praise.performClick();
        // Praising sets the count to 1 and the icon to foo, and the server's detail shows pid 1.
        // Praising again goes back to 0 and fop, with pc 0 on the server.
        waitFor(() -> count.getText().toString().equals(" 1 人觉得很赞"));
        assertEquals(R.drawable.foo, shadowOf(praise.getDrawable()).getCreatedFromResId());
        assertEquals(1, detail("student", "1").getIntValue("pid"));
        praise.performClick();
        waitFor(() -> count.getText().toString().equals(" 0 人觉得很赞"));
        assertEquals(R.drawable.fop, shadowOf(praise.getDrawable()).getCreatedFromResId());
        assertEquals(0, detail("student", "1").getIntValue("pc"));
    }

    @Test
    public void scrolledRowsShowThePraisedIconOnlyOnPraisedPosts() throws Exception {
        // Posts 3, 6, 9 and 12 are praised by the student before the feed opens. The 13 posts plus
        // the header make 14 rows, and row n shows 帖子(13 − n).
        for (int i = 1; i <= 12; i++) {
            String id = publish("teacher", "{\"t\":\"帖子" + i + "\",\"mtype\":1,\"scope\":0,\"state\":1}");
            if (i % 3 == 0) {
                http(server.url() + "/Blog/Praise?id=" + id, token(server, "student", "123456"), null);
            }
        }
        openCircle(14);
        // Walking down and back up reuses recycled row views, and each must show foo only on a
        // praised post. For example, row 4 is 帖子9 with foo and row 5 is 帖子8 with fop.
        for (int n : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 6, 5, 4, 3, 2, 1}) {
            assertNotNull(findText(row(n), "帖子" + (13 - n)));
            ImageButton praise = (ImageButton) row(n).findViewById(R.id.circle_z_pic);
            assertEquals((13 - n) % 3 == 0 ? R.drawable.foo : R.drawable.fop,
                    shadowOf(praise.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void commentGoesUnderThatPost() throws Exception {
        // Row 1 is the new post and row 2 the seeded post 1. The comment sent from row 2 must show
        // only there and reach post 1 on the server.
        publish("teacher", "{\"t\":\"新帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        openCircle(3);
        row(2).findViewById(R.id.circle_comm_botton).performClick();
        View bar = root().findViewById(R.id.message_list_input_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((TextView) root().findViewById(R.id.circle_comm_text)).setText("好的");
        root().findViewById(R.id.message_send).performClick();
        waitFor(() -> bar.getVisibility() == View.GONE);
        runFor(200);
        assertTrue(shownTexts(row(2)).contains("李明: "));
        assertNull(findText(row(1), "李明: "));
        assertEquals("好的", detail("student", "1").getJSONArray("comm").getJSONObject(0).getString("c"));
    }

    @Test
    public void aCommentSentJustBeforeAScrollShowsUnderItsPost() throws Exception {
        // Eight posts plus the seeded one give 10 rows, with row n showing 帖子(9 − n). Row 3 is
        // 帖子6, which already has the parent's comment, and row 2 is 帖子7, which has none.
        for (int i = 1; i <= 8; i++) {
            String id = publish("teacher", "{\"t\":\"帖子" + i + "\",\"mtype\":1,\"scope\":0,\"state\":1}");
            if (i == 6) {
                http(server.url() + "/Blog/SendComment?id=" + id + "&content=%E6%94%B6%E5%88%B0", token(server, "parent", "123456"), null);
            }
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user taps the screen
        openCircle(10);
        // Scrolling down to row 8 and back recycles the row views before any comment is sent.
        row(8);
        row(2);
        for (int n : new int[]{3, 2}) {
            row(n).findViewById(R.id.circle_comm_botton).performClick();
            ((TextView) root().findViewById(R.id.circle_comm_text)).setText("好的");
            root().findViewById(R.id.message_send).performClick();
            // Right after sending, a short scroll closes the comment bar before the feed is drawn again.
            long t = SystemClock.uptimeMillis();
            feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 130, 0));
            feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 130, 0));
            runFor(500);
            // Despite the scroll, the comment must land in the row it was sent from.
            assertTrue("row " + n, shownTexts(row(n)).contains("李明: "));
        }
    }

    @Test
    public void publishFromHomeWithPicturesTagsAndScopeReloadsTheFeed() throws Exception {
        openCircle(2);
        // The compose button starts SendCircleActivity for result with request code 8.
        home.findViewById(R.id.go).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(8, compose.requestCode);
        SendCircleActivity send = Robolectric.buildActivity(SendCircleActivity.class, compose.intent).setup().visible().get();
        final HorizontalListView tags = (HorizontalListView) send.findViewById(R.id.circle_tag_view);
        // The tag list holds one tag, loaded from the server, before the form is used.
        waitFor(() -> tags.getChildCount() == 1);
        // Submitting with no title, content or picture is refused locally.
        send.findViewById(R.id.go).performClick();
        assertEquals("标题、内容、图片不可同时为空！", ShadowToast.getTextOfLatestToast());

        for (String picture : new String[]{"pic1", "pic2", "pic3"}) {
            addPicture(send, picture);
        }
        // Deleting the first picture twice removes pic1 and pic2 and keeps pic3.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) send.findViewById(R.id.send_circle_img_list)).getChildAt(0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.delete_praise).performClick();
        }
        // pic4 is deleted before its upload returns.
        pickPicture(send, "pic4");
        ((ViewGroup) send.findViewById(R.id.send_circle_img_list)).getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_praise).performClick();
        waitFor(() -> "图片上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Picks the loaded tag at index 0, then types "春游" and adds it.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        ((TextView) send.findViewById(R.id.send_cricle_tag)).setText("春游");
        send.findViewById(R.id.send_tag_bm).performClick();
        ((TextView) send.findViewById(R.id.send_circle_title)).setText("我的春游");
        ((TextView) send.findViewById(R.id.send_notice_content)).setText("很开心");
        send.findViewById(R.id.go).performClick();
        waitFor(send::isFinishing);
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        // The composer finishes with result code 8, the code Home is given back below.
        assertEquals(8, shadowOf(send).getResultCode());

        JSONObject post = JSON.parseArray(http(server.url() + "/Blog/List?uid=1002&start=0",
                token(server, "student", "123456"), null)).getJSONObject(0);
        // The server stored scope 1, mtype 2 and only the "春游" tag. Its media resolves to the
        // bytes "pic3", so the deleted pictures, pic4 included, were left out.
        assertEquals(1, post.getIntValue("scope"));
        assertEquals(2, post.getIntValue("mtype"));
        assertEquals(Arrays.asList("春游"), post.getJSONArray("tags"));
        assertEquals("pic3", http(server.url() + "/fs/RTAlbums/z0/" + post.getString("media"), null, null));

        // Passing the composer's result back to Home reloads the feed with the new post first.
        shadowOf(home).receiveResult(compose.intent, 8, shadowOf(send).getResultIntent());
        waitFor(() -> findText(row(1), "我的春游") != null);
    }

    private void addPicture(SendCircleActivity send, String content) throws Exception {
        // Waits for the success toast of this upload; pickPicture resets the toasts, so an earlier
        // one cannot match.
        pickPicture(send, content);
        waitFor(() -> "图片上传成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void pickPicture(SendCircleActivity send, String content) throws Exception {
        // The click must raise no toast, which shows the picture cap has not been reached.
        ShadowToast.reset();
        send.findViewById(R.id.upload_pic).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the menu's item at index 1, which leads to a picture pick for result, answered
        // below with a temp file whose bytes are the given content.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        File file = File.createTempFile("pic", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        // Reset again so a caller's wait sees only the toast from this upload.
        ShadowToast.reset();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pictureCapCountsThePicturesKept() throws Exception {
        signIn(server, "student", "123456");
        SendCircleActivity send = Robolectric.buildActivity(SendCircleActivity.class).setup().visible().get();
        // Ten kept pictures reach the cap, so the next click is refused with "图片数量达到上限！". After
        // one deletion another upload is accepted, so the cap counts the pictures kept, not the
        // uploads made.
        for (int i = 0; i < 10; i++) {
            addPicture(send, "pic" + i);
        }
        send.findViewById(R.id.upload_pic).performClick();
        assertEquals("图片数量达到上限！", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) send.findViewById(R.id.send_circle_img_list)).getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_praise).performClick();
        addPicture(send, "pic10");
    }

    @Test
    public void openingAPostShowsItAndBackReloadsTheFeed() throws Exception {
        // The parent comments on seeded post 1 before the feed opens, so the detail screen has a
        // comment to show.
        http(server.url() + "/Blog/SendComment?id=1&content=%E6%94%B6%E5%88%B0", token(server, "parent", "123456"), null);
        openCircle(2);
        row(1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BlogDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        // The "datas" bundle carries blogId 1 and bolgUid 1001, the post's author.
        assertEquals(1, open.intent.getBundleExtra("datas").getInt("blogId"));
        assertEquals(1001, open.intent.getBundleExtra("datas").getInt("bolgUid"));

        final BlogDetailActivity blog = Robolectric.buildActivity(BlogDetailActivity.class, open.intent).setup().visible().get();
        waitFor(() -> findText(blog.getWindow().getDecorView(), "李强: 收到") != null);
        assertTrue(shownTexts(blog.getWindow().getDecorView()).containsAll(Arrays.asList("日志详情", "王芳",
                "2024-04-01 09:00:00", "春游通知", "本周五全班去植物园春游，请同学们带好水和午餐。", " 0 人觉得很赞")));
        blog.findViewById(R.id.back).performClick();
        assertTrue(blog.isFinishing());

        publish("teacher", "{\"t\":\"返回后新帖\",\"mtype\":1,\"scope\":0,\"state\":1}");
        // Cancelling the detail screen makes Home reload, which brings in the post published
        // meanwhile.
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> findText(row(1), "返回后新帖") != null);
    }

    @Test
    public void aPostThatCannotBeLoadedSaysSo() throws Exception {
        signIn(server, "student", "123456");
        Bundle datas = new Bundle();
        datas.putInt("blogId", 999);
        // No post 999 exists on the server, so the detail screen must report a load failure.
        Robolectric.buildActivity(BlogDetailActivity.class, new Intent().putExtra("datas", datas)).setup();
        waitFor(() -> "加载失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void authorAndHeaderButtonsOpenUserPagesAndPhotoWall() throws Exception {
        // Rows are 我的照片 (the student's, row 1), 照片墙 (the teacher's, row 2) and the seeded post,
        // with the header on top.
        publish("teacher", "{\"t\":\"照片墙\",\"media\":\"21,22\",\"mtype\":2,\"scope\":0,\"state\":1}");
        publish("student", "{\"t\":\"我的照片\",\"media\":\"31\",\"mtype\":2,\"scope\":0,\"state\":1}");
        openCircle(4);
        // Tapping row 2's author opens the teacher's page, which lists only the teacher's posts.
        row(2).findViewById(R.id.circle_title_view).performClick();
        final OwnerPageActivity owner = Robolectric.buildActivity(OwnerPageActivity.class, nextStarted(home)).setup().visible().get();
        waitFor(() -> findText(owner.getWindow().getDecorView(), "春游通知") != null);
        List<String> texts = shownTexts(owner.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("王芳", "实验小学", "照片墙")));
        assertTrue(!texts.contains("我的照片"));
        ListView posts = ((PullToRefreshListView) owner.findViewById(R.id.owner_list)).getRefreshableView();
        // Position 0 of the page's list is the pull-to-refresh header, so position 1 is the newest
        // post, 照片墙.
        posts.performItemClick(posts.getChildAt(1), 1, 0);
        Intent detail = nextStarted(owner);
        assertEquals(BlogDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("照片墙", detail("student", String.valueOf(detail.getBundleExtra("datas").getInt("blogId"))).getString("t"));

        // The header's buttons open the student's own page, with uid "1002" and their name, and
        // their photo wall.
        row(0).findViewById(R.id.circle_zy_button).performClick();
        Bundle mine = nextStarted(home).getBundleExtra("datas");
        assertEquals("1002", mine.getString("uid"));
        assertEquals("李明", mine.getString("name"));

        row(0).findViewById(R.id.circle_xc_button).performClick();
        Intent wallIntent = nextStarted(home);
        assertEquals(PhotoWallActivity.class.getName(), wallIntent.getComponent().getClassName());
        final PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, wallIntent).setup().visible().get();
        final GridView grid = (GridView) wall.findViewById(R.id.photo_wall_grid);
        // The wall has one cell, for the student's single picture post, labelled with that post's
        // ut value from the server list.
        waitFor(() -> grid.getChildCount() == 1);
        String date = JSON.parseArray(http(server.url() + "/Blog/List?uid=1002&start=0", token(server, "student", "123456"),
                null)).getJSONObject(0).getString("ut");
        assertNotNull(findText(grid.getChildAt(0), date));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent show = nextStarted(wall);
        assertEquals(Arrays.asList(server.url() + "/fs/RTAlbums/31"), show.getSerializableExtra("imageList"));
    }

    @Test
    public void userPageLoadsTheNextPageOnPullUp() throws Exception {
        for (int i = 1; i <= 20; i++) {
            publish("teacher", "{\"t\":\"帖子" + i + "\",\"mtype\":1,\"scope\":0,\"state\":1}");
        }
        signIn(server, "student", "123456");
        Bundle datas = new Bundle();
        datas.putString("uid", "1001");
        OwnerPageActivity owner = Robolectric.buildActivity(OwnerPageActivity.class, new Intent().putExtra("datas", datas))
                .setup().visible().get();
        final PullToRefreshListView list = (PullToRefreshListView) owner.findViewById(R.id.owner_list);
        // getCount includes the list's header view, so 21 is the header plus a first page of 20. A
        // pull-up at the bottom adds the 21st post, for 22.
        waitFor(() -> list.getRefreshableView().getCount() == 21);
        scroll(list.getRefreshableView(), 400, 30);
        drag(list, 400, 100);
        waitFor(() -> list.getRefreshableView().getCount() == 22);
    }
}
