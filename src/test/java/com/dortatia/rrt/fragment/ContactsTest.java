/*
 * Exercises the contacts tab of the home screen, the contact search screen and the contact detail
 * screen under Robolectric, each test against its own SchoolServer. Most tests have other users
 * send chat messages through their own hub connections, sign in as the teacher, build
 * HomePageActivity and switch to the contacts tab. Its recent, group and tree sub-pages share one
 * container, and page() returns whichever child is visible, so every text read and row tap acts on
 * the page currently shown. Loads finish asynchronously, so each click is followed by runFor or
 * waitFor before anything is asserted.
 */
package com.dortatia.rrt.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.ContactDetailActivity;
import com.dortatia.rrt.activity.ContactSearchActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.MessageListActivity;
import com.dortatia.rrt.activity.UserInfoActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageSend;
import com.dortatia.rrt.entity.PersionEntity;
import com.dortatia.rrt.service.RegisterMessageService;
import com.dortatia.rrt.utils.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalDb;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import stubserver.SchoolServer;

import static com.dortatia.rrt.TestSupport.app;
import static com.dortatia.rrt.TestSupport.findText;
import static com.dortatia.rrt.TestSupport.nextStarted;
import static com.dortatia.rrt.TestSupport.otherUser;
import static com.dortatia.rrt.TestSupport.pointAt;
import static com.dortatia.rrt.TestSupport.runFor;
import static com.dortatia.rrt.TestSupport.shownTexts;
import static com.dortatia.rrt.TestSupport.signIn;
import static com.dortatia.rrt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Created before each test by startServer and stopped in stopServer.
     */
    private SchoolServer server;
    /**
     * Set by openContacts, or directly in onlineLabelsFollowAnotherUser. page(), tapContactTab()
     * and openTreeGroup() read it, so one of those must run first.
     */
    private HomePageActivity home;

    @Before
    public void startServer() {
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        // Closes the app's shared hub connection before the server stops, so a connection opened
        // in this test is not left attached to a stopped server.
        HubConnectionFactory.getInstance().disconnect();
        server.stop();
    }

    /** A chat message from user to bid (a user id, or a group number when group). */
    private void chat(String user, String bid, boolean group) throws Exception {
        // Signs this user in on a hub connection of its own, separate from the app's connection.
        HubConnection hub = otherUser(server, user, "123456");
        MessageSend send = new MessageSend();
        send.setC("你好");
        send.setBid(bid);
        send.setGroup(group);
        // invoke only starts the call; waiting on isDone means the Send has finished before the
        // caller goes on to load any list.
        SignalRFuture<Void> sent = hub.createHubProxy("imhub").invoke("Send", send);
        waitFor(sent::isDone);
        // An open hub connection is what marks a user online (see onlineLabelsFollowAnotherUser),
        // so closing it here leaves the sender offline for the assertions that follow.
        hub.disconnect();
    }

    /** The teacher's home screen on the contacts tab, loaded. */
    private void openContacts() throws Exception {
        // The session must be stored before the activity is built, because the home screen loads
        // with it.
        signIn(server, "teacher", "123456");
        // setup().visible() runs the activity through create, start and resume and attaches its
        // window, so views can be found and clicked.
        home = Robolectric.buildActivity(HomePageActivity.class).setup().visible().get();
        tapContactTab();
    }

    /** Taps the contacts tab and waits for the sub-pages it reloads. */
    private void tapContactTab() throws Exception {
        // Waits for a first page so that before is never null; with a null before, the second wait
        // would pass on any page at all.
        waitFor(() -> page() != null);
        View before = page();
        // Clicking the tab replaces the sub-pages. The next wait compares by identity, so it
        // passes only once a new view has replaced the one captured above.
        home.findViewById(R.id.contact).performClick();
        waitFor(() -> page() != null && page() != before);
        runFor(200);
    }

    /** The sub-page shown under the tabs. */
    private View page() {
        // Returns the first visible child, or null while no page is visible yet.
        ViewGroup pages = (ViewGroup) home.findViewById(R.id.contact_container);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
                return pages.getChildAt(i);
            }
        }
        return null;
    }

    private List<String> pageTexts() {
        return shownTexts(page());
    }

    /** The text shown right after a name: its online label. */
    private String labelOf(String name) {
        List<String> texts = pageTexts();
        // Assumes the label comes right after the name. For ["name", "[离线]"], indexOf gives 0 and
        // index 1 is returned. If the name is absent, indexOf is -1 and the first shown text is
        // returned instead.
        return texts.get(texts.indexOf(name) + 1);
    }

    private void tapRow(View listWrapper, int row) {
        ListView list = ((PullToRefreshListView) listWrapper).getRefreshableView();
        // Each row index is shifted by one: data row 0 is taken as child 1 at position 1 of the
        // refreshable ListView, because the code treats child 0 as not being a data row.
        list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
    }

    /** Expands department dept of the tree (the others close), then the group in it; returns the group's list. */
    private ExpandableListView openTreeGroup(int dept, int group) throws Exception {
        // Switches to the tree page first, so every call starts from that page whatever tab was
        // shown before.
        home.findViewById(R.id.tab_notes).performClick();
        runFor(200);
        ExpandableListView tree = (ExpandableListView) page().findViewById(R.id.expand_list_view);
        // Department 0 is always row 0. Department 1 is row 2 while department 0 is open, since
        // that department's child row sits at row 1, and row 1 otherwise. Example: after
        // openTreeGroup(0, 0), a call to openTreeGroup(1, 0) clicks row 2.
        int position = dept == 0 ? 0 : tree.isGroupExpanded(0) ? 2 : 1;
        tree.performItemClick(tree.getChildAt(position), position, position);
        runFor(200);
        // Only one department stays open, so the open department's nested list is the row right
        // after its header. For dept 1 this is child 2 once department 0 has closed.
        ExpandableListView inner = (ExpandableListView) tree.getChildAt(dept + 1);
        // Expands the group inside the nested list. Its people then follow the group's own row,
        // which is why callers tap child 1 for the first person.
        inner.performItemClick(inner.getChildAt(group), group, group);
        runFor(200);
        return inner;
    }

    @Test
    public void contactsTabShowsRecentsGroupsTreeAndReloads() throws Exception {
        // Gives the recent list one conversation before the tab loads.
        chat("teacher", "1003", false);
        openContacts();
        // The recent page shows the contact together with its offline label.
        assertEquals(Arrays.asList("李强", "[离线]"), pageTexts());
        home.findViewById(R.id.tab_group).performClick();
        runFor(200);
        assertEquals(Arrays.asList("三年级二班"), pageTexts());
        home.findViewById(R.id.tab_notes).performClick();
        runFor(200);
        assertEquals(Arrays.asList("实验小学教师", "三年级二班"), pageTexts());

        // A second conversation, sent to the teacher this time. The reload that follows must put
        // it at the top.
        chat("student", "1001", false);
        tapContactTab();
        home.findViewById(R.id.tab_recent).performClick();
        runFor(200);
        List<String> texts = pageTexts();
        assertEquals("李明", texts.get(0));
        // Index 2 rather than 1 because each name on the recent page is followed by its label.
        assertEquals("李强", texts.get(2));
        // Every load replaces the stored people: three, once each.
        List<PersionEntity> stored = FinalDb.create(app(), "rrt", true, Constants.DB_VERSION, null)
                .findAll(PersionEntity.class);
        assertEquals(3, stored.size());
    }

    /** The teacher's chat with the student 李明 (1002). */
    private static void assertChatWithLiMing(Intent chat) {
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        // Chats carry msgType "000", the same type the group chat in
        // recentAndGroupRowsOpenTheirChats carries.
        assertEquals("U1002:1001", chat.getStringExtra("sid"));
        assertEquals("000", chat.getStringExtra("msgType"));
        assertEquals("1002", chat.getStringExtra("userId"));
        assertEquals("李明", chat.getStringExtra("userName"));
        assertFalse(chat.getBooleanExtra("isGroup", true));
    }

    @Test
    public void recentAndGroupRowsOpenTheirChats() throws Exception {
        // One direct message and one group message, so the recent list has one row of each kind.
        chat("teacher", "1002", false);
        chat("teacher", "301", true);
        openContacts();
        // The group conversation, sent last, comes first; direct rows are followed by their online
        // label and group rows are not.
        assertEquals(Arrays.asList("三年级二班", "李明", "[离线]"), pageTexts());
        tapRow(page().findViewById(R.id.main_pull_refresh_view), 1);
        Intent chat = nextStarted(home);
        assertChatWithLiMing(chat);

        tapRow(page().findViewById(R.id.main_pull_refresh_view), 0);
        chat = nextStarted(home);
        // The group's sid is "G" followed by the group number, here 301.
        assertEquals("G301", chat.getStringExtra("sid"));
        assertEquals("三年级二班", chat.getStringExtra("userName"));
        assertTrue(chat.getBooleanExtra("isGroup", false));

        home.findViewById(R.id.tab_group).performClick();
        runFor(200);
        tapRow(page().findViewById(R.id.main_pull_refresh_view), 0);
        chat = nextStarted(home);
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("G301", chat.getStringExtra("sid"));
        assertEquals("000", chat.getStringExtra("msgType"));
        assertTrue(chat.getBooleanExtra("isGroup", false));
    }

    @Test
    public void treeOpensOneDepartmentAtATimeAndItsPeople() throws Exception {
        openContacts();
        // The reload replaced the first tree page, which let go of its online-state receiver.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent("send_online_stata")).size());
        ExpandableListView inner = openTreeGroup(0, 0);
        assertTrue(pageTexts().contains("王芳"));
        // Child 1 is the first person under the opened group. It opens UserInfoActivity, as the
        // teacher's own entry does in searchFindsTheStoredPeople, whereas another person's entry
        // opens ContactDetailActivity below.
        inner.performItemClick(inner.getChildAt(1), 1, 1);
        assertEquals(UserInfoActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Opening department 1 must close department 0, which the next asserts and the
        // disappearance of its people check.
        inner = openTreeGroup(1, 0);
        ExpandableListView tree = (ExpandableListView) page().findViewById(R.id.expand_list_view);
        assertFalse(tree.isGroupExpanded(0));
        assertTrue(tree.isGroupExpanded(1));
        assertFalse(pageTexts().contains("王芳"));
        inner.performItemClick(inner.getChildAt(1), 1, 1);
        Intent detail = nextStarted(home);
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("userId"));
    }

    @Test
    public void onlineLabelsFollowAnotherUser() throws Exception {
        chat("teacher", "1003", false);
        signIn(server, "teacher", "123456");
        home = Robolectric.buildActivity(HomePageActivity.class).setup().visible().get();
        // Lets the home screen's startup work run long enough for it to request
        // RegisterMessageService.
        runFor(2100);
        // Robolectric only records startService calls, so the service is built and created here by
        // hand from the recorded intent.
        Robolectric.buildService(RegisterMessageService.class, shadowOf(app()).getNextStartedService()).create();
        // A non-null connection id shows that the app's own hub is connected and able to receive
        // online-state changes.
        waitFor(() -> HubConnectionFactory.getInstance().getHubConnection().getConnectionId() != null);
        tapContactTab();
        // Group 1 of department 1 lists user 1003, whose label the rest of the test follows.
        openTreeGroup(1, 1);
        assertEquals("[离线]", labelOf("李强"));

        HubConnection parent = otherUser(server, "parent", "123456");
        // The label changes on the page already shown, without any reload, once another connection
        // signs in as that user.
        waitFor(() -> "[在线]".equals(labelOf("李强")));
        // 发消息 on that person's details opens the chat with the state the tab shows.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("userId", "1003")).setup().get();
        detail.findViewById(R.id.send_message).performClick();
        // isOnline is set from the state the tab shows, so it is true while the other connection
        // is up.
        assertTrue(nextStarted(detail).getBooleanExtra("isOnline", false));
        home.findViewById(R.id.tab_recent).performClick();
        runFor(200);
        assertEquals("[在线]", labelOf("李强"));

        parent.disconnect();
        // Closing that connection turns the label back, and the tree page shows the same state
        // after the switch.
        waitFor(() -> "[离线]".equals(labelOf("李强")));
        home.findViewById(R.id.tab_notes).performClick();
        runFor(200);
        assertEquals("[离线]", labelOf("李强"));
    }

    private ContactSearchActivity search(String key) throws Exception {
        // Typing into the input runs the search. runFor(200) gives the results time to show before
        // the caller reads them.
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class).setup().visible().get();
        ((EditText) search.findViewById(R.id.search_input)).setText(key);
        runFor(200);
        return search;
    }

    private View results(Activity activity) {
        // Results use the same pull-to-refresh id as the contacts lists, so tapRow works on them
        // too.
        return activity.findViewById(R.id.main_pull_refresh_view);
    }

    @Test
    public void searchFindsTheStoredPeople() throws Exception {
        openContacts();
        home.findViewById(R.id.contact_search).performClick();
        assertEquals(ContactSearchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // Searches the people stored by the contacts load above; two of the three match.
        ContactSearchActivity search = search("李");
        assertEquals(Arrays.asList("李明", "李强"), shownTexts(results(search)));
        tapRow(results(search), 0);
        Intent detail = nextStarted(search);
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("userId"));
        ((EditText) search.findViewById(R.id.search_input)).setText("王");
        runFor(200);
        // The only match is the signed-in teacher, whose row opens UserInfoActivity rather than a
        // detail screen.
        tapRow(results(search), 0);
        assertEquals(UserInfoActivity.class.getName(), nextStarted(search).getComponent().getClassName());
    }

    @Test
    public void searchIgnoresCaseShowsEachUserOnceAndClears() throws Exception {
        // Sets the current user id directly, without the server, because this test works on the
        // stored people only.
        app().getPreferenceConfig().setString("userid", "1001");
        FinalDb db = FinalDb.create(app(), "rrt", true, Constants.DB_VERSION, null);
        // Clears the stored people so that only the rows saved below are searched.
        db.deleteAll(PersionEntity.class);
        // Includes a duplicate 1002 row and a row with a null id, to check that each user appears
        // once and that a missing id is still listed.
        String[][] people = {{"1001", "Lily"}, {"1002", "li ming"}, {"1002", "li ming"}, {"1003", "Wang"}, {null, "Lin"}};
        for (String[] p : people) {
            PersionEntity persion = new PersionEntity();
            persion.setUserId(p[0]);
            persion.setName(p[1]);
            db.save(persion);
        }
        ContactSearchActivity search = search("LI");
        // "LI" matches regardless of case: "Lily", "li ming" (once, though stored twice) and "Lin"
        // are shown, and "Wang" is not. The current user's own row is still listed.
        assertEquals(Arrays.asList("Lily", "li ming", "Lin"), shownTexts(results(search)));

        EditText input = (EditText) search.findViewById(R.id.search_input);
        input.setText("zz");
        runFor(200);
        // With no match, the empty notice shows and the list is GONE.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_info).getVisibility());
        assertEquals(View.GONE, results(search).getVisibility());

        search.findViewById(R.id.delete).performClick();
        assertEquals("", input.getText().toString());
        // After clearing, the empty notice is INVISIBLE rather than GONE and the list stays
        // hidden, so nothing shows for an empty key.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.empty_info).getVisibility());
        assertEquals(View.GONE, results(search).getVisibility());
        search.findViewById(R.id.cancle).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void detailShowsThePersonAndOpensTheChat() throws Exception {
        signIn(server, "teacher", "123456");
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("userId", "1002")).setup().visible().get();
        // The person's details arrive from the server after setup, so the test waits for the name
        // to appear.
        waitFor(() -> findText(detail.getWindow().getDecorView(), "李明") != null);
        // School and class are shown as one text joined by a space.
        assertTrue(shownTexts(detail.getWindow().getDecorView()).contains("实验小学 三年级二班"));
        detail.findViewById(R.id.send_message).performClick();
        assertChatWithLiMing(nextStarted(detail));
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailWithoutSessionSaysSo() throws Exception {
        // Points the app at the server without signing in, so the request below goes out with the
        // empty token.
        pointAt(server);
        app().getPreferenceConfig().setString("access_token", "");
        Robolectric.buildActivity(ContactDetailActivity.class, new Intent().putExtra("userId", "1002")).setup();
        // The failure is reported only as a toast, so the test waits for that toast's text.
        waitFor(() -> "获取用户信息失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
