package com.dortatia.rrt.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.service.RegisterMessageService;
import com.dortatia.rrt.utils.BadgeUtil;
import com.dortatia.rrt.widget.NoScrollViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.lastBroadcast;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {

    private SchoolServer server;
    /**
     * The controller is kept so tests can drive the lifecycle; home is its activity.
     */
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity home;

    @Before
    public void open() throws Exception {
        server = SchoolServer.start(0);
        signIn(server, "teacher", "123456");
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
        runFor(1000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void tabsChangeThePageTitleAndGoButtonAndAskForFreshData() throws Exception {
        NoScrollViewPager pager = (NoScrollViewPager) home.findViewById(R.id.fragment_activity_main_viewpager);
        // Five pages; 消息 is the title of the first one shown.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("消息", title());

        // The circle tab selects page 3 and shows the go button; moving to it also broadcasts
        // refresh_message.
        home.findViewById(R.id.circle).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("圈子", title());
        assertEquals(View.VISIBLE, home.findViewById(R.id.go).getVisibility());
        assertNotNull(lastBroadcast("refresh_message"));

        // The contact tab selects page 2, hides go and broadcasts refresh_contacts.
        home.findViewById(R.id.contact).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("通讯录", title());
        assertEquals(View.GONE, home.findViewById(R.id.go).getVisibility());
        assertNotNull(lastBroadcast("refresh_contacts"));

        // A 350-pixel leftward drag that would flip an ordinary ViewPager; page 2 must stay
        // selected.
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        runFor(500);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void heartbeatStartsTheMessageServiceUntilTheScreenIsDestroyed() throws Exception {
        // 2.1 s of run time is enough for the heartbeat to start the message service at least
        // once.
        runFor(2100);
        assertEquals(RegisterMessageService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Drains the queued starts, so only starts made after destroy can be found below.
        while (shadowOf(app()).getNextStartedService() != null) {
            // drops the starts made before destroy
        }
        // 4.1 s with no new start shows the heartbeat stopped with the activity.
        runFor(4100);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void backSendsTheTaskBackAndReturningClearsNotificationsAndBadge() {
        // Back moves the task to the back and does not finish the activity.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        BadgeUtil.setBadgeCount(app(), 3);
        // A full stop, restart and resume cycle must cancel the posted notification and broadcast
        // a badge count of 0, replacing the 3 set above; -1 means the extra was missing.
        controller.pause().stop().restart().start().resume();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
    }
}
