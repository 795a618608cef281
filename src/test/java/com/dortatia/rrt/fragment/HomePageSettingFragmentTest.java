/*
 * Drives the settings tab of HomePageActivity under Robolectric. Each test runs against a fresh
 * SchoolServer with the teacher signed in. Tests act through clicks, popup menus and dialogs, then
 * check labels, toasts, started intents and the "jpush" SharedPreferences. Calling openSettings
 * again builds a new Home, which shows whether a choice was kept and not just displayed.
 */
package com.dortatia.rrt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.AboutActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.LoginActivity;
import com.dortatia.rrt.activity.SplashActivity;
import com.dortatia.rrt.activity.UserInfoActivity;
import com.dortatia.rrt.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.shownTexts;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomePageSettingFragmentTest {

    private SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        // Zeroes the static update fields so an update found in an earlier test cannot carry over;
        // the first check in versionLabelAndUpdateCheck expects none.
        Constants.UPDATEURL = "";
        Constants.VERSION = 0;
        Constants.MINVERSION = 0;
        signIn(server, "teacher", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes Home through create, start and resume; idling the main looper after the click
     * runs what the click posted before the caller reads views.
     */
    private static HomePageActivity openSettings() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.setting).performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the last popup menu Robolectric saw, so call it right after the click that opens one;
     * the item is passed straight to the menu's listener, and no match throws AssertionError.
     */
    private static void choose(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().equals(title)) {
                org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Waits until the latest showing dialog contains the text, so an older dialog does not satisfy
     * it.
     */
    private static Dialog waitForDialog(final String text) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper lets the click's posted work run; a text not in the dialog gives
     * NullPointerException.
     */
    private static void click(Dialog dialog, String button) {
        findText(dialog.getWindow().getDecorView(), button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Renders the stored push state as "stopped days start-end", with * and -1 for missing keys;
     * push on, days removed and hours 0 to 23 read "false * 0-23".
     */
    private static String pushTime() {
        SharedPreferences jpush = app().getSharedPreferences("jpush", 0);
        return jpush.getBoolean("stopped", false) + " " + jpush.getString("push_days", "*") + " "
                + jpush.getInt("start_hour", -1) + "-" + jpush.getInt("end_hour", -1);
    }

    /**
     * Starts with v1.0 and 已是最新版本 (already latest). After server.setVersion(2, 1), clicking the
     * label opens 版本更新; 取消 closes only the dialog, and a new page labels it 发现新版本 (new version
     * found).
     */
    @Test
    public void versionLabelAndUpdateCheck() throws Exception {
        HomePageActivity home = openSettings();
        assertEquals("v1.0", text(home, R.id.update_version));
        home.findViewById(R.id.update_layout).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        server.setVersion(2, 1);
        home.findViewById(R.id.update_version).performClick();
        Dialog dialog = waitForDialog("版本更新");
        click(dialog, "取消");
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertEquals("发现新版本", text(openSettings(), R.id.update_version));
    }

    /**
     * With setVersion(3, 2) the dialog is 版本强制更新 (forced update): 确定 starts a VIEW intent yet the
     * dialog stays, back does not close it, and 取消 finishes Home.
     */
    @Test
    public void forcedUpdateStaysUntilCancelExits() throws Exception {
        server.setVersion(3, 2);
        HomePageActivity home = openSettings();
        home.findViewById(R.id.update_layout).performClick();
        Dialog dialog = waitForDialog("版本强制更新");
        click(dialog, "确定");
        Intent view = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8080/download/rrt.apk", view.getDataString());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, "取消");
        assertTrue(home.isFinishing());
    }

    @Test
    public void pushModesSetPushAndAreKept() throws Exception {
        HomePageActivity home = openSettings();
        assertEquals("正常推送模式", text(home, R.id.push_info));
        home.findViewById(R.id.push_layout).performClick();
        // Stopping push also hides the night mode row, unpush_layout.
        choose("关闭推送");
        assertEquals("关闭推送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(JPushInterface.isPushStopped(app()));
        assertEquals(View.GONE, home.findViewById(R.id.unpush_layout).getVisibility());

        // The new Home keeps the label 关闭推送 with the night row and push_warn hidden.
        home = openSettings();
        assertEquals("关闭推送", text(home, R.id.push_info));
        assertEquals(View.GONE, home.findViewById(R.id.unpush_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.push_warn).getVisibility());
        home.findViewById(R.id.push_info).performClick();
        // Night mode resumes push limited to days 0 to 6 and hours 8 to 23, and the night row
        // returns.
        choose("夜间防打扰模式");
        assertEquals("false 0,1,2,3,4,5,6 8-23", pushTime());
        assertEquals(View.VISIBLE, home.findViewById(R.id.unpush_layout).getVisibility());
        home.findViewById(R.id.push_layout).performClick();
        // Normal mode removes the day list and sets hours 0 to 23.
        choose("正常推送模式");
        assertEquals("false * 0-23", pushTime());
        assertEquals("正常推送模式", text(home, R.id.push_info));

        // Turning night mode on from its own row gives end hour 22, not the menu's 23, and leaves
        // the mode label at normal.
        home.findViewById(R.id.unpush_layout).performClick();
        choose("开启");
        assertEquals("false 0,1,2,3,4,5,6 8-22", pushTime());
        home = openSettings();
        assertEquals("正常推送模式", text(home, R.id.push_info));
        assertEquals("开启", text(home, R.id.unpush_info));
        home.findViewById(R.id.unpush_info).performClick();
        // Turning it off restores all days and 0 to 23, and 关闭 is kept on a new Home.
        choose("关闭");
        assertEquals("夜间防打扰模式关闭", ShadowToast.getTextOfLatestToast());
        assertEquals("false * 0-23", pushTime());
        assertEquals("关闭", text(openSettings(), R.id.unpush_info));
    }

    /**
     * About shows rrt and v1.0 and finishes on back. The profile page fills in after it opens, so
     * the test waits for a name before checking the teacher's fields.
     */
    @Test
    public void aboutAndMyProfile() throws Exception {
        HomePageActivity home = openSettings();
        home.findViewById(R.id.about).performClick();
        Intent next = nextStarted(home);
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertTrue(shownTexts(about.getWindow().getDecorView()).contains("rrt"));
        assertEquals("v1.0", text(about, R.id.about_version));
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());

        home.findViewById(R.id.introduce).performClick();
        next = nextStarted(home);
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
        waitFor(() -> text(info, R.id.user_name).length() > 0);
        assertEquals("王芳", text(info, R.id.user_name));
        assertEquals("teacher", text(info, R.id.user_login));
        assertEquals("实验小学 三年级二班", text(info, R.id.user_org));
        assertEquals("女", text(info, R.id.user_gender));
        assertEquals("13800000001", text(info, R.id.user_mobile));
        assertEquals("wangfang@school.example", text(info, R.id.user_email));
        info.findViewById(R.id.back).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void logoutAfterConfirmEndsSession() throws Exception {
        // The test posts its own password grant to /token with the registration ID as a header, so
        // the server lists that ID as a push client of user 1001.
        String clientId = JPushInterface.getRegistrationID(app());
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/token").openConnection();
        c.setRequestProperty("registrationID", clientId);
        c.setDoOutput(true);
        c.getOutputStream().write("grant_type=password&username=teacher&password=123456".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        assertTrue(server.hasPushClient("1001", clientId));
        // Seeded so the logout check below can see it emptied.
        app().getSharedPreferences("jpush", 0).edit().putString("alias", "1001").commit();

        HomePageActivity home = openSettings();
        // Cancelling leaves Home open and starts nothing.
        home.findViewById(R.id.logout).performClick();
        click(waitForDialog("确定要退出当前账号吗?"), "取消");
        assertFalse(home.isFinishing());
        assertNull(nextStarted(home));
        home.findViewById(R.id.logout).performClick();
        // Confirming drops the server's push client, empties both tokens and the alias, finishes
        // Home and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
        click(waitForDialog("确定要退出当前账号吗?"), "确定");
        waitFor(() -> !server.hasPushClient("1001", clientId));
        assertEquals("", app().getPreferenceConfig().getString("access_token", null));
        assertEquals("", app().getPreferenceConfig().getString("refresh_token", null));
        assertEquals("", app().getSharedPreferences("jpush", 0).getString("alias", null));
        assertTrue(home.isFinishing());
        Intent next = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // With the tokens empty, a new Splash goes to LoginActivity; each check idles the main
        // looper by 100 ms so Splash's delayed work can run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return splash.isFinishing();
        });
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
