/*
 * Tests the all-users directory screen against the test server: paging, keeping the page across
 * pause and resume, and the add, chat and report actions. It also covers closing the screen when
 * no list comes back, duplicate and ordering rules, and the wording of last-seen times. Actions
 * are chosen by clicking item positions in the latest alert dialog.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** All users. */
@RunWith(RobolectricTestRunner.class)
public class AllUsersTest extends AppTestSupport {

    /**
     * Logs alice in with the saved values first, then runs the screen through its full setup
     * lifecycle.
     */
    AllUserSearch openDirectory() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        return Robolectric.buildActivity(AllUserSearch.class).setup().get();
    }

    @Test
    public void directoryIsPagedAndEachUserCanBeAddedChattedOrReported() throws Exception {
        peer("bob");
        for (int i = 0; i < 49; i++)
            server.register("user" + i, "pw");
        LoginFlowTest.loginFromSavedValues(this, "alice");
        ActivityController<AllUserSearch> screen = Robolectric.buildActivity(AllUserSearch.class).setup();
        screen.pause().resume(); // while the first download runs
        AllUserSearch search = screen.get();
        ListView list = (ListView) search.findViewById(R.id.lvSearchResult);
        // The first page is expected to hold 50 rows; action_next later leaves a single row, so
        // the directory is bigger than one page.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 50, 10000));
        // No dialog may still be showing once the list is filled.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(R.id.lastSeen)).getText().toString().startsWith("last seen "));
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        assertEquals(1, list.getAdapter().getCount());
        String user = search.pageUsers.get(0).address;
        screen.pause().resume(); // the shown page stays, with no new download
        // Only one dialog has been shown over the whole run, so neither resume opened another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(user, search.pageUsers.get(0).address);
        assertFalse(search.isFinishing());

        search.onItemClick(list, null, 0, 0);
        // Position 2 reports the user; the server records the reported user at index 1 of its
        // report entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Report Picture
        assertEquals("Picture Reported!", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> server.reports.size() == 1, 5000));
        assertEquals(user, server.reports.get(0)[1]);

        search.onItemClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Add User To Contacts
        org.selnedor.xmpp.Roster roster = ConnectionHandler.getInstance(search).connection.getRoster();
        // Roster entries appear only when the server's roster push arrives, so the test waits
        // rather than checking at once.
        assertTrue(idleUntil(() -> roster.getEntry(user) != null, 10000));

        search.onItemClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Chat
        Intent chat = shadowOf(search).getNextStartedActivity();
        // The chat screen gets the contact's full JID, with the /Smack resource appended.
        assertEquals(user + "/Smack", chat.getStringExtra("USER"));
    }

    @Test
    public void emptyDirectoryClosesTheScreen() throws Exception {
        // Set before the screen opens, so its download reads from the test server's /none path;
        // the screen then shows the toast and finishes.
        SecureStore.key2 = "http://127.0.0.1:" + server.httpPort() + "/none";
        AllUserSearch search = openDirectory();
        assertTrue(idleUntil(search::isFinishing, 10000));
        assertEquals("User list not available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineEntriesWinOverDuplicatesAndTheListIsSortedByLastSeen() throws Exception {
        // The activity is built without setup, so no lifecycle runs and the lists start empty.
        AllUserSearch search = Robolectric.buildActivity(AllUserSearch.class).get();
        search.users.add(search.new UserEntry(true, "5", search.toEmailAddress("bob-5")));
        // bob-700 counts as already listed because an entry for bob-5 exists; a name with no dash
        // yields id "0".
        assertTrue(search.isAlreadyListed("bob-700"));
        assertEquals("0", search.getUserId("nodash"));
        AllUserSearch.UserEntry a = search.new UserEntry(false, "90", "a"), b = search.new UserEntry(true, "7", "b");
        // b, built with true and "7", sorts ahead of a, built with false and "90".
        assertTrue(search.new UserComparator().compare(b, a) < 0);
    }

    @Test
    public void lastSeenIsWordedFromSeconds() {
        assertEquals("last seen 30 sec ago", AllUserSearch.formatLastSeen("30"));
        assertEquals("last seen 5 min ago", AllUserSearch.formatLastSeen("300"));
        assertEquals("last seen 2 hours ago", AllUserSearch.formatLastSeen("7200"));
        // 100000 seconds, about 27.8 hours, is worded as Yesterday, and the expected text has two
        // spaces before it.
        assertEquals("last seen  Yesterday", AllUserSearch.formatLastSeen("100000"));
        assertEquals("last seen 3 days ago", AllUserSearch.formatLastSeen("259200"));
        // 5184000 seconds is 60 days, which is worded as 2 months.
        assertEquals("last seen 2 months ago", AllUserSearch.formatLastSeen("5184000"));
    }
}
