/*
 * Tests the chat screens under Robolectric, signed in as the teacher, with the student as a second
 * SignalR hub client on a stub server. Peer messages go out through send, which invokes the hub's
 * Send. Every sr_Receive the student gets lands in studentGot and is read back through studentMsg.
 * Tests that need live delivery call startService before open. open builds the chat with the
 * conversation list's extras and waits for loading to finish. At the end, both hub connections are
 * dropped and the server is stopped.
 */
package com.dortatia.rrt.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageSend;
import com.dortatia.rrt.service.RegisterMessageService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.otherUser;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.seedData;
import static com.dortatia.rrt.TestSupport.shownTexts;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.startServerWith;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, signed in as the teacher (1001), with the student (1002) as a second hub client. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
    /**
     * This id names both the student (1002) and the teacher (1001). Both sides send into it, and
     * the teacher's chat opens on it.
     */
    private static final String SID = "U1002:1001";
    private SchoolServer server;
    private HubConnection student;
    /** The sr_Receive payloads the student got. */
    private final List<String> studentGot = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Each test gets a fresh server with its own seed data, so messages from one test never
        // reach another.
        server = SchoolServer.start(0);
        signIn(server, "teacher", "123456");
        student = otherUser(server, "student", "123456");
        student.received(json -> {
            // A raw hub frame carries the method name in "M". Filtering on it means studentGot
            // indexes count only sr_Receive deliveries, in arrival order.
            if ("sr_Receive".equals(json.getAsJsonObject().get("M").getAsString())) {
                studentGot.add(json.toString());
            }
        });
    }

    @After
    public void stop() {
        student.disconnect();
        // The app's hub connection is held by the factory rather than by an activity, so it is
        // closed here explicitly, along with the student's.
        HubConnectionFactory.getInstance().disconnect();
        server.stop();
    }

    /** The message of the student's i-th sr_Receive. */
    private JsonObject studentMsg(int i) {
        // Takes the first entry of the frame's argument array "A" and returns its "msg" object,
        // where the tests read "c", "type", "sid" and "media".
        return JsonParser.parseString(studentGot.get(i)).getAsJsonObject().getAsJsonArray("A").get(0)
                .getAsJsonObject().getAsJsonObject("msg");
    }

    /** That user's hub Send into sid, as a chat sends it. */
    private static void send(HubConnection from, String sid, int type, String c, String media) throws Exception {
        MessageSend m = new MessageSend();
        m.setType(type);
        m.setC(c);
        m.setMedia(media);
        m.setSid(sid);
        // bid and cid are fixed for every sender, including the parent and the student. Only sid,
        // type, c and media vary; the tests send type 0 with text and type 1 with comma-joined
        // photo ids.
        m.setBid("1001");
        m.setCid("1");
        SignalRFuture<Void> sent = from.createHubProxy("imhub").invoke("Send", m);
        // Waiting for the invoke future means the message has been handed to the server before the
        // test moves on.
        waitFor(sent::isDone);
    }

    /** Starts the hub service as HomePageActivity does, with the chat on top of the task. */
    private void startService() throws Exception {
        new RegisterMessageService(server.url(), app().getPreferenceConfig().getString("access_token", ""));
        Robolectric.buildService(RegisterMessageService.class).create();
        // A non-null connection id means the app's hub connection is up, so later sends can reach
        // the teacher live.
        waitFor(() -> HubConnectionFactory.getInstance().getHubConnection().getConnectionId() != null);
        // The ActivityManager shadow then reports one task whose top activity is the chat, as on a
        // device while the chat is showing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MessageListActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Opens a chat as the conversation list does; it shows rows messages (plus the list's header row) once loaded. */
    private static <T extends MessageListActivity> T open(Class<T> type, String sid, String userId, String name,
                                                          String msgType, int rows) throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user taps the screen
        // isGroup comes from the sid alone: "G301" opens as a group chat, while "U…", "F…" and
        // "A…" sids do not.
        Intent intent = new Intent(app(), type).putExtra("sid", sid).putExtra("userId", userId)
                .putExtra("userName", name).putExtra("msgType", msgType).putExtra("isGroup", sid.startsWith("G"))
                .putExtra("isOnline", true);
        T chat = Robolectric.buildActivity(type, intent).setup().get();
        // As on a device for the app's target SDK, the first focusable view (the input) has focus.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.message_input));
        // open needs the chat to have shown a dialog while loading, since getLatestDialog would
        // otherwise be null. runFor(100) then lets the loaded rows draw.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        runFor(100);
        // A header row is counted only when there are messages. So 20 messages give 21 items, and
        // an empty chat gives 0, not 1.
        assertEquals(rows == 0 ? 0 : rows + 1, list(chat).getCount());
        return chat;
    }

    private static ListView list(Activity chat) {
        // The pull-to-refresh view wraps the real ListView. Row counts, selection and children all
        // come from the inner list.
        return ((PullToRefreshListView) chat.findViewById(R.id.main_pull_refresh_view)).getRefreshableView();
    }

    /** The texts of the last shown row. */
    private static List<String> lastRow(Activity chat) {
        ListView list = list(chat);
        // Uses the last visible child, not the last adapter item, so it gives the newest message
        // only while the list is scrolled to the bottom.
        return shownTexts(list.getChildAt(list.getChildCount() - 1));
    }

    private static View lastRowView(Activity chat, int id) {
        ListView list = list(chat);
        return list.getChildAt(list.getChildCount() - 1).findViewById(id);
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and x is always 10. Only the action and y change
        // between the steps of a gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    /**
     * Searches depth first: the view itself, then its children in order. It returns the first
     * match, or null when no view of that type exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void typeText(MessageListActivity chat, String text) {
        EditText input = chat.findViewById(R.id.message_input);
        // A down and up tap on the input comes before setText, so the activity's touch handling
        // for the input runs as it would for a real user.
        touch(input, MotionEvent.ACTION_DOWN, 5);
        touch(input, MotionEvent.ACTION_UP, 5);
        input.setText(text);
    }

    @Test
    public void chatShowsLatestLoadsOlderAndExchangesMessagesBothWays() throws Exception {
        // With 25 messages waiting and 20 shown at first, the 5 oldest are left for the pull to
        // load.
        for (int i = 1; i <= 25; i++) {
            send(student, SID, 0, "消息" + i, "");
        }
        startService();
        MessageListActivity chat = open(MessageListActivity.class, SID, "1002", "李明", "000", 20);
        ListView list = list(chat);
        assertEquals("李明", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals("在线", ((TextView) chat.findViewById(R.id.sub_title)).getText().toString());
        // Position 20 is the header at 0 plus 20 rows, so the list opens at the newest message.
        assertEquals(20, list.getLastVisiblePosition());
        assertTrue(lastRow(chat).contains("消息25"));

        // The list is scrolled to the top first, because the pull library starts a refresh only
        // from the top of the list.
        list.setSelection(0);
        runFor(100);
        PullToRefreshListView ptr = chat.findViewById(R.id.main_pull_refresh_view);
        // A drag from y 20 down to 200 before release pulls the header far enough to start loading
        // older messages.
        touch(ptr, MotionEvent.ACTION_DOWN, 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 60);
        touch(ptr, MotionEvent.ACTION_MOVE, 200);
        touch(ptr, MotionEvent.ACTION_UP, 200);
        // 26 is the header plus all 25 messages, so exactly the 5 older ones were added.
        waitFor(() -> list.getCount() == 26);
        runFor(100);
        assertTrue(shownTexts(list).contains("消息5"));
        // Selection 1 skips the header at position 0, so child 0 is the oldest message.
        list.setSelection(1);
        runFor(100);
        assertTrue(shownTexts(list.getChildAt(0)).contains("消息1"));

        typeText(chat, "你好，李明");
        TextView sendButton = chat.findViewById(R.id.message_send);
        // The button reads 发送 only while the input has text. With empty input the same button
        // opens the voice bar, as in the voice test.
        assertEquals("发送", sendButton.getText().toString());
        sendButton.performClick();
        // 27 is the 26 earlier items plus the teacher's own message, shown without waiting for the
        // server to echo it.
        waitFor(() -> list.getCount() == 27);
        runFor(100);
        assertTrue(lastRow(chat).contains("你好，李明"));
        assertEquals("", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
        waitFor(() -> !studentGot.isEmpty());
        assertEquals("你好，李明", studentMsg(0).get("c").getAsString());

        // The user leaves the chat and comes back: the reply shows once.
        Instrumentation screen = ShadowInstrumentation.getInstrumentation();
        screen.callActivityOnPause(chat);
        screen.callActivityOnStop(chat);
        screen.callActivityOnRestart(chat);
        screen.callActivityOnStart(chat);
        screen.callActivityOnResume(chat);
        send(student, SID, 0, "收到，王老师", "");
        // After pause, stop, restart, start and resume, the reply must add one item, giving 28.
        waitFor(() -> list.getCount() == 28);
        runFor(100);
        // The count is checked again after runFor(100), so a second copy arriving late would show
        // as 29.
        assertEquals(28, list.getCount());
        assertTrue(lastRow(chat).contains("收到，王老师"));
    }

    @Test
    public void panelsCopyPeerAndBack() throws Exception {
        // No startService here. The message is already on the server and loads when the chat
        // opens, so no live hub connection is needed.
        send(student, SID, 0, "复制我", "");
        Activity below = Robolectric.buildActivity(CommonActivity.class).create().get();
        MessageListActivity chat = open(MessageListActivity.class, SID, "1002", "李明", "000", 1);
        EditText input = chat.findViewById(R.id.message_input);
        TextView sendButton = chat.findViewById(R.id.message_send);
        chat.findViewById(R.id.message_emoj).performClick();
        View emojis = chat.findViewById(R.id.emojicons);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        GridView grid = find(emojis, GridView.class);
        // Each item click appends one emoji. The grid parent's first child deletes, and it removes
        // a whole two-char emoji, leaving 😀 rather than a broken half.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("😀😁", input.getText().toString());
        ((ViewGroup) grid.getParent()).getChildAt(0).performClick();
        assertEquals("😀", input.getText().toString());
        assertEquals("发送", sendButton.getText().toString());

        // The more panel and the emoji panel exclude each other: opening one hides the other, and
        // a second click closes it.
        chat.findViewById(R.id.message_add).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(View.GONE, emojis.getVisibility());
        chat.findViewById(R.id.message_add).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.bottom_layout).getVisibility());

        lastRowView(chat, R.id.play_voice).performLongClick();
        // The long press opens a popup. Clicking its content view copies the bubble's text to the
        // clipboard.
        shadowOf(app()).getLatestPopupWindow().getContentView().performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clipboard.getText().toString());

        chat.findViewById(R.id.go).performClick();
        Intent peer = nextStarted(chat);
        assertEquals(ContactDetailActivity.class.getName(), peer.getComponent().getClassName());
        assertEquals("1002", peer.getStringExtra("userId"));

        chat.findViewById(R.id.back).performClick();
        assertTrue(chat.isFinishing());
        // Index 0 is the first broadcast of the test. Back sends read_message_finsh with the
        // chat's sid before finishing.
        Intent read = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("read_message_finsh", read.getAction());
        assertEquals(SID, read.getStringExtra("sid"));
        below.finish();
    }

    @Test
    public void photosFromCameraAndGalleryAreSentShownAndOpened() throws Exception {
        startService();
        MessageListActivity chat = open(MessageListActivity.class, SID, "1002", "李明", "000", 0);
        // Uploads need a stored file_token, so the photo steps start only once it has arrived.
        waitFor(() -> app().getPreferenceConfig().getString("file_token", "").length() > 0);
        chat.findViewById(R.id.message_add).performClick();
        chat.findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries the output Uri in EXTRA_OUTPUT. The test fills that file
        // itself and returns RESULT_OK with no data, as a camera app does.
        writeFile(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // 2 is the header plus the sent photo. The student's copy arrives with type "1" and the
        // uploaded file id as media.
        waitFor(() -> list(chat).getCount() == 2);
        waitFor(() -> studentGot.size() == 1);
        assertEquals("1", studentMsg(0).get("type").getAsString());
        String id = studentMsg(0).get("media").getAsString();
        waitFor(() -> ((ImageView) lastRowView(chat, R.id.item_content_img)).getDrawable() != null);
        lastRowView(chat, R.id.item_content_img).performClick();
        Intent show = nextStarted(chat);
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        // The viewer gets a one-item list whose URL is the server URL, then /fs/rtalbums/, then
        // the media id.
        assertEquals(Collections.singletonList(server.url() + "/fs/rtalbums/" + id),
                show.getSerializableExtra("imageList"));

        chat.findViewById(R.id.choice_picture).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picked = new File(app().getCacheDir(), "picked.jpg");
        writeFile(picked.getPath());
        // The gallery result, unlike the camera's, carries the picked file's Uri as its data.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> studentGot.size() == 2);
        assertEquals("1", studentMsg(1).get("type").getAsString());

        // A media value of two comma-joined ids shows as one row with a two-column grid. 4 is the
        // header plus two sent photos plus this one.
        send(student, SID, 1, "", id + "," + id);
        waitFor(() -> list(chat).getCount() == 4);
        runFor(300);
        GridView grid = (GridView) lastRowView(chat, R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getNumColumns());
        // Clicking the second cell opens the viewer at position 1 with both URLs.
        grid.getChildAt(1).performClick();
        show = nextStarted(chat);
        assertEquals(1, show.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) show.getSerializableExtra("imageList")).size());

        PhotoShowActivity photos = Robolectric.buildActivity(PhotoShowActivity.class, show).setup().get();
        ViewPager pager = photos.findViewById(R.id.photo_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ImageView shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen, here
            // item 1. The loop keeps the last such child.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = (ImageView) pager.getChildAt(i);
            }
        }
        // An effectively final copy, so the lambda below can use it.
        ImageView page = shown;
        waitFor(() -> page.getDrawable() != null);
    }

    private static void writeFile(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes eight fixed bytes, creating or replacing the file at path.
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
    }

    /** Holds the mic button for a while with the recorder writing the fixed file; the player reports length ms. */
    private static void record(MessageListActivity chat, int length) throws Exception {
        // Every data source reports length ms as its duration. The screen measures the recording
        // from this: 400 ms is refused, and 3000 ms shows as 3''.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
        View mic = chat.findViewById(R.id.luyin_button);
        touch(mic, MotionEvent.ACTION_DOWN, 5);
        runFor(800);
        // After 800 ms the chronometer no longer shows the hold-to-talk prompt, so recording has
        // started before the file is written and the button released.
        assertFalse("按住说话".equals(((TextView) chat.findViewById(R.id.chronometer)).getText().toString()));
        writeFile("/sdcard/yuyin.amr");
        touch(mic, MotionEvent.ACTION_UP, 5);
        runFor(100);
    }

    @Test
    public void voiceIsRecordedSentAndPlayed() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        File sdcard = new File("/sdcard");
        assertTrue("the recorder's fixed path needs a writable /sdcard (.ci/run makes it)",
                sdcard.isDirectory() || sdcard.mkdirs());
        // Every player created is collected in creation order, so players.get(0) is the one that
        // plays the first bubble tapped.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startService();
        MessageListActivity chat = open(MessageListActivity.class, SID, "1002", "李明", "000", 0);
        waitFor(() -> app().getPreferenceConfig().getString("file_token", "").length() > 0);
        // With the input empty, the send button opens the voice bar instead of sending.
        chat.findViewById(R.id.message_send).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bottom_luyin_layout).getVisibility());
        View sendVoice = chat.findViewById(R.id.voice_fs_btn);

        record(chat, 400);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        // A too-short recording gets a toast, and the send-voice button stays hidden.
        assertEquals(View.GONE, sendVoice.getVisibility());

        record(chat, 3000);
        assertEquals(View.VISIBLE, sendVoice.getVisibility());
        sendVoice.performClick();
        waitFor(() -> list(chat).getCount() == 2);
        runFor(100);
        assertTrue(lastRow(chat).contains("3''"));
        waitFor(() -> studentGot.size() == 1);
        assertEquals("2", studentMsg(0).get("type").getAsString());
        JsonObject voice = JsonParser.parseString(studentMsg(0).get("media").getAsString()).getAsJsonObject();
        // Voice media is a JSON string. Its voiceLength is whole seconds, so 3000 ms gives "3".
        assertEquals("3", voice.get("voiceLength").getAsString());

        View bubble = lastRowView(chat, R.id.play_voice);
        ImageView icon = (ImageView) lastRowView(chat, R.id.item_content_img_v);
        bubble.performClick();
        runFor(200);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Playback streams the uploaded id from /fs/rtfiles/ with convertType=mp3. Meanwhile the
        // icon's background is a running animation.
        assertEquals(DataSource.toDataSource(server.url() + "/fs/rtfiles/" + voice.get("id").getAsString()
                + "?convertType=mp3"), player.getDataSource());
        assertTrue(((AnimationDrawable) icon.getBackground()).isRunning());
        // A second tap on the same bubble stops playback. The animation is replaced, and the
        // player leaves STARTED.
        bubble.performClick();
        assertFalse(icon.getBackground() instanceof AnimationDrawable);
        assertTrue(player.getState() != ShadowMediaPlayer.State.STARTED);
        // Removes the fixed recording file so a later run starts without it.
        new File("/sdcard/yuyin.amr").delete();
    }

    @Test
    public void voiceNoticeInTheOldFormShowsItsLengthAndPlays() throws Exception {
        server.stop();
        // The server restarts with one extra voice message at the head of the seed messages. Its
        // media is "v1,75" in the old comma form rather than JSON.
        server = startServerWith(seedData().replace("\"messages\": [", "\"messages\": [{\"sid\": \"F1001:1002:1\", \"uid\": \"1001\", \"to\": [\"1002\"], "
                        + "\"mt\": \"002\", \"mf\": \"1\", \"type\": \"2\", \"time\": \"2024-04-02 10:00:00\", "
                        + "\"media\": \"v1,75\"},"));
        signIn(server, "teacher", "123456");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 75000 ms is shown as 1 '15'', and the id v1 is taken from before the comma for the
        // playback URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        MessageListActivity notice = open(MessageListActivity.class, "F1001:1002:1", "1001", "我发送的作业", "002", 1);
        assertTrue(lastRow(notice).contains("1 '15''"));
        // The notice row uses play_voice_t, not the chat bubble's play_voice.
        lastRowView(notice, R.id.play_voice_t).performClick();
        runFor(200);
        assertEquals(DataSource.toDataSource(server.url() + "/fs/rtfiles/v1?convertType=mp3"),
                players.get(0).getDataSource());
    }

    @Test
    public void appMessagesShowWithoutInputBar() throws Exception {
        signIn(server, "parent", "123456");
        // An app sid opens MessageAppListActivity. The row shows, but the input bar is hidden, so
        // the user cannot reply.
        MessageAppListActivity apps = open(MessageAppListActivity.class, "A7", "1001", "家校通", "900", 1);
        assertEquals("家校通", ((TextView) apps.findViewById(R.id.title)).getText().toString());
        assertTrue(lastRow(apps).contains("李明本周的作业已全部完成。"));
        assertEquals(View.GONE, apps.findViewById(R.id.input_layout).getVisibility());
    }

    @Test
    public void groupChatReachesMembersAndOtherChatsStayOut() throws Exception {
        // The parent is a third hub client, used only to send into a different chat.
        HubConnection parent = otherUser(server, "parent", "123456");
        startService();
        MessageListActivity group = open(MessageListActivity.class, "G301", "", "三年级二班", "000", 0);
        // A group has no peer, so go is invisible and the online subtitle is gone.
        assertEquals(View.INVISIBLE, group.findViewById(R.id.go).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.sub_title).getVisibility());
        // While the group chat is still empty, another chat's message stays out and its own comes in.
        send(parent, "U1003:1001", 0, "另一段对话", "");
        send(student, "G301", 0, "好的", "");
        waitFor(() -> list(group).getCount() == 2);
        runFor(500);
        assertEquals(2, list(group).getCount());
        assertTrue(lastRow(group).contains("好的"));

        typeText(group, "明天春游");
        group.findViewById(R.id.message_send).performClick();
        waitFor(() -> studentGot.size() == 1);
        assertEquals("G301", studentMsg(0).get("sid").getAsString());
        // The same check is repeated once the group has rows. 4 is the header plus 好的, 明天春游 and
        // 收到, with no row from the parent.
        send(parent, "U1003:1001", 0, "又一段对话", "");
        send(student, "G301", 0, "收到", "");
        waitFor(() -> lastRow(group).contains("收到"));
        assertEquals(4, list(group).getCount());
        parent.disconnect();
    }

    @Test
    public void failedSendKeepsTextAndMyOwnProfileOpens() throws Exception {
        startService();
        // The userId is the teacher's own id, so go opens UserInfoActivity instead of
        // ContactDetailActivity.
        MessageListActivity chat = open(MessageListActivity.class, "U1001:1001", "1001", "王芳", "000", 0);
        chat.findViewById(R.id.go).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted(chat).getComponent().getClassName());

        // With the server stopped, the send fails: the list stays empty, the text stays in the
        // input, and the button stays enabled for a retry.
        server.stop();
        typeText(chat, "发不出去");
        TextView sendButton = chat.findViewById(R.id.message_send);
        sendButton.performClick();
        waitFor(() -> "服务器连接失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(chat).getCount());
        assertEquals("发不出去", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
        assertTrue(sendButton.isEnabled());
        // A new server is started so the stop in stop() has one to stop.
        server = SchoolServer.start(0);
    }
}
