/*
 * Drives the home screen, CBContactList, with alice logged in through the saved-values path and
 * bob as a second XMPP client. It covers adding a contact and showing his presence, the guards on
 * adding, roster ordering and refresh throttling, and the chats tab with its unread badge and
 * long-press menu. It also covers the ProfileView opened from a contact. The helpers build list
 * rows straight from adapters and read which drawable resource an ImageView was created from.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Presence;

/** Contacts tab, add contact, chats tab, contact profile. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestSupport {

    /**
     * Waits until the contact list has an adapter, since the helpers below read rows and counts
     * through it.
     */
    CBContactList home() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        CBContactList home = Robolectric.buildActivity(CBContactList.class).setup().get();
        idleUntil(() -> home.contactListView.getAdapter() != null, 5000);
        return home;
    }

    /**
     * Goes through the options menu and the dialog's text field as a user would; the wait expects
     * exactly one row, so it suits only the first contact added.
     */
    static void addContact(CBContactList home, String name) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> home.contactListView.getAdapter().getCount() == 1, 10000));
    }

    static View row(android.widget.ListView list, int position) {
        // Asks the adapter for a new row view, so the check works whether or not the ListView has
        // laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    static int iconOf(View row, int id) {
        // Robolectric records the resource id a drawable was created from, which lets tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void sendPresence(XMPPConnection peer, Presence.Mode mode, String status) {
        // Sends an available presence with a mode and status text from the peer, so the app gets a
        // presence update for that contact.
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(mode);
        presence.setStatus(status);
        peer.sendPacket(presence);
    }

    @Test
    public void addedContactIsListedWithItsPresence() throws Exception {
        XMPPConnection bob = peer("bob");
        CBContactList home = home();
        assertEquals("alice", ((TextView) home.findViewById(R.id.tvMyName)).getText().toString());
        // With myStatusMessage empty, the header shows this placeholder.
        assertEquals("No Status Set", ((TextView) home.findViewById(R.id.tvMyStatus)).getText().toString());

        // Typed as "Bob" but listed as "bob".
        addContact(home, "Bob");
        assertEquals("bob", ((TextView) row(home.contactListView, 0).findViewById(R.id.tvContName)).getText().toString());
        sendPresence(bob, Presence.Mode.away, "at work");
        assertTrue(idleUntil(() -> "at work".equals(((TextView) row(home.contactListView, 0)
                .findViewById(R.id.tvStatus)).getText().toString()), 10000));
        // The away mode is shown with the small away icon.
        assertEquals(R.drawable.presence_away_small, iconOf(row(home.contactListView, 0), R.id.ivStatus));
    }

    @Test
    public void addContactIgnoresShortNamesAndNeedsAConnection() throws Exception {
        CBContactList home = home();
        // A one-letter name is dropped without any toast.
        home.sendAddRequest("b");
        assertNull(ShadowToast.getLatestToast());
        // With the connection gone, even opening the add dialog is refused with a toast.
        ConnectionHandler.getInstance(home).connection.disconnect();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        assertEquals("Not connected and logged in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsComeHighestPresenceFirstAndRefreshesAreThrottled() throws Exception {
        CBContactList home = home();
        Contact offline = new Contact("a@localhost", false), online = new Contact("b@localhost", false);
        offline.presence = offline.OFFLINE;
        // The contact left at its constructed presence sorts before the one set to OFFLINE.
        assertTrue(home.new RosterPriorityComparator().compare(online, offline) < 0);

        // The first call records its time in lastRosterRefresh; a second call 20 ms later must
        // leave that mark unchanged.
        home.scheduleRosterRefresh();
        long next = home.lastRosterRefresh;
        Thread.sleep(20); // an unthrottled refresh would move the mark on
        home.scheduleRosterRefresh();
        assertEquals(next, home.lastRosterRefresh);
    }

    @Test
    public void incomingChatIsListedWithUnreadBadgeAndCanBeMarkedOrDeleted() throws Exception {
        XMPPConnection bob = peer("bob");
        CBContactList home = home();
        Message message = new Message("alice@localhost/Smack", Message.Type.chat);
        message.setBody("hello alice");
        bob.sendPacket(message);
        assertTrue(idleUntil(() -> home.chatListView.getAdapter().getCount() == 1, 10000));
        View row = row(home.chatListView, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.uname)).getText().toString());
        assertEquals("hello alice", ((TextView) row.findViewById(R.id.lastMsg)).getText().toString());
        assertEquals("1", home.chatBadge.getText().toString());
        assertEquals(View.VISIBLE, home.chatBadge.getVisibility());

        // Clearing the count first lets the test see Mark as Unread raise the total from 0 to 1.
        CBApplication.removeUnreadCount("bob");
        home.onItemLongClick(home.chatListView, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Mark as Unread
        assertEquals(1, CBApplication.getTotalUnreadCount());

        home.onItemLongClick(home.chatListView, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Delete Conversation
        assertEquals(0, home.chatListView.getAdapter().getCount());
        // With no chats left, the badge is hidden entirely.
        assertEquals(View.GONE, home.chatBadge.getVisibility());
        assertTrue(ChatHistoryDb.getMessages("bob").isEmpty());
    }

    @Test
    public void contactProfileShowsTheContactOpensChatAndDeletes() throws Exception {
        XMPPConnection bob = peer("bob");
        CBContactList home = home();
        addContact(home, "bob");
        sendPresence(bob, Presence.Mode.available, "hi there");
        idleUntil(() -> "hi there".equals(((TextView) row(home.contactListView, 0).findViewById(R.id.tvStatus)).getText().toString()), 10000);
        // A 40x30 PNG is uploaded for bob so the profile's full-size avatar has something to load;
        // its width of 40 is checked later.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Hashtable<String, String> fields = new Hashtable<>();
        fields.put("user", "bob@localhost");
        new MultipartUploader(SecureStore.key3, fields, "file", "bob.png", "image/png", png.toByteArray()).send();

        // Clicking contact row 0 starts ProfileView, which follow() then builds.
        home.onItemClick(home.contactListView, null, 0, 0);
        ProfileView profile = follow(home);
        assertEquals("bob", ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("hi there", ((TextView) profile.findViewById(R.id.tvStatusMsg)).getText().toString());
        assertEquals(R.drawable.presence_online, shadowOf(((ImageView) profile.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());

        profile.findViewById(R.id.avatar).performClick();
        // The dialog hides its progress bar once the download ends, and by then avatarBitmap holds
        // the image.
        assertTrue(idleUntil(() -> profile.avatarDialog.progressBar.getVisibility() == View.INVISIBLE, 10000));
        assertEquals(40, profile.avatarBitmap.getWidth());
        profile.avatarDialog.dismiss();

        // The chat button starts the chat with bob's full JID and registers that chat with the
        // application.
        profile.findViewById(R.id.butChat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals("bob@localhost/Smack", chat.getStringExtra("USER"));
        assertTrue(CBApplication.getInstance().hasChatWith("bob@localhost/Smack"));

        // Only created, so the service is not bound yet and delete fails with a toast. The next
        // profile goes through setup(), and confirming its dialog removes bob, which the home
        // screen shows as an empty contact list.
        ProfileView unbound = Robolectric.buildActivity(ProfileView.class, new Intent().putExtra("USER", "bob")).create().get();
        unbound.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_user)); // before the service is bound
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        ProfileView again = Robolectric.buildActivity(ProfileView.class, new Intent().putExtra("USER", "bob")).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_user));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> home.contactListView.getAdapter().getCount() == 0, 10000));
    }
}
