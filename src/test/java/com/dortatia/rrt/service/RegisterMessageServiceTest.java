/*
 * Checks RegisterMessageService end to end: a second user on the SchoolServer chats or connects,
 * and the parent's service turns what its hub connection receives into broadcasts, a notification
 * and a badge count. Setup leaves the service started and connected; teardown disconnects the
 * shared HubConnectionFactory connection before stopping the server.
 */
package com.dortatia.rrt.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.entity.MessageSend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.lastBroadcast;
import static com.dortatia.rrt.TestSupport.otherUser;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterMessageServiceTest {

    private SchoolServer server;
    private ServiceController<RegisterMessageService> service;

    /** Signs the parent in, opens Home, and builds the service that Home's heartbeat starts, as the host does. */
    @Before
    public void connect() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "parent", "123456");
        // Reports one running task whose top activity belongs to another app, so any foreground
        // check finds some other app in front.
        ActivityManager.RunningTaskInfo elsewhere = new ActivityManager.RunningTaskInfo();
        elsewhere.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        // Gives the default notification sound a 300 ms entry in ShadowMediaPlayer, which
        // otherwise rejects a data source it has no info for.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(elsewhere));
        Robolectric.buildActivity(HomePageActivity.class).setup();
        runFor(2500);
        // The next lines fail if the heartbeat has not asked for the service within the 2.5 s run.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(RegisterMessageService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService, so create and startCommand are run by hand with
        // the recorded intent; this is start id 1, and the token test sends 2.
        service = Robolectric.buildService(RegisterMessageService.class, start).create().startCommand(0, 1);
        // A non-null connection ID on the shared connection means the parent is connected before
        // any test acts.
        waitFor(() -> HubConnectionFactory.getInstance().getHubConnection().getConnectionId() != null);
    }

    @After
    public void stop() {
        HubConnectionFactory.getInstance().disconnect();
        server.stop();
    }


    /**
     * The teacher's own hub client sends a type 0 chat through imhub's Send. The parent's service
     * broadcasts it as a list under get_new_message and shows a notification titled 教育云通, with
     * sender name, colon and text as its body and a tap intent; the badge broadcast carries 1.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aChatFromAnotherUserIsBroadcastNotifiedAndBadged() throws Exception {
        HubConnection teacher = otherUser(server, "teacher", "123456");
        MessageSend send = new MessageSend();
        send.setType(0);
        send.setC("明天带尺子");
        send.setSid("U1003:1001");
        send.setBid("1003");
        send.setCid("1");
        teacher.createHubProxy("imhub").invoke("Send", send);
        waitFor(() -> lastBroadcast("get_new_message") != null);

        List<MessageEntity> received = (List<MessageEntity>) lastBroadcast("get_new_message")
                .getSerializableExtra("newMessage");
        assertEquals("U1003:1001", received.get(0).getSid());
        assertEquals("明天带尺子", received.get(0).getMsg().getC());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("教育云通", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("王芳:明天带尺子", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.contentIntent);
        assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", 0));
        teacher.disconnect();
    }

    /**
     * The teacher connecting yields a send_online_stata list whose first entry has uid 1001 and ct
     * true. Emptying the static accessToken and starting the service again with id 2 leaves the
     * shared connection without an ID 200 ms later.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void onlineChangesAreBroadcastAndAnEmptyTokenDisconnects() throws Exception {
        HubConnection teacher = otherUser(server, "teacher", "123456");
        waitFor(() -> lastBroadcast("send_online_stata") != null);
        HashMap<String, Object> online = ((List<HashMap<String, Object>>) lastBroadcast("send_online_stata")
                .getSerializableExtra("onlineinfo")).get(0);
        assertEquals("1001", String.valueOf(online.get("uid")));
        assertEquals("true", String.valueOf(online.get("ct")));
        teacher.disconnect();

        RegisterMessageService.accessToken = "";
        service.startCommand(0, 2);
        runFor(200);
        assertEquals(null, HubConnectionFactory.getInstance().getHubConnection().getConnectionId());
    }
}
