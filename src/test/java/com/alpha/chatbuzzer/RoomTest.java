package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnedor.xmpp.PacketListener;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;
import org.selnedor.xmpp.muc.MultiUserChat;

/** Chat room. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest extends AppTestSupport {
    /**
     * Written by bob's packet listeners and read inside idleUntil polls; JUnit makes a new
     * instance for each test method, so each test starts with both lists empty.
     */
    final List<String> bobGot = new ArrayList<>();
    final List<String> bobSaw = new ArrayList<>();

    MultiUserChat bobInRoom() throws Exception {
        MultiUserChat room = new MultiUserChat(peer("bob"), "world@conference.localhost");
        room.addMessageListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                bobGot.add(((Message) packet).getBody());
            }
        });
        room.addParticipantListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                bobSaw.add(packet.getFrom() + " " + ((Presence) packet).getType());
            }
        });
        room.join("bob");
        return room;
    }

    /**
     * alice enters through the home menu, and follow is used to pick up the room activity that
     * home started. The wait makes sure alice's own join is in the shared participant list before
     * bob joins.
     */
    RoomChatActivity enterRoom(CBContactList home) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chatRooms));
        RoomChatActivity room = follow(home);
        assertTrue(idleUntil(() -> CBApplication.roomParticipants.contains("alice"), 10000));
        return room;
    }

    @Test
    public void joinTalkListParticipantsAndLeave() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        CBContactList home = Robolectric.buildActivity(CBContactList.class).setup().get();
        RoomChatActivity room = enterRoom(home);
        MultiUserChat bob = bobInRoom();
        assertTrue(idleUntil(() -> CBApplication.roomParticipants.contains("bob"), 10000));

        bob.sendMessage("hi room");
        assertTrue(idleUntil(() -> room.messages.size() == 1, 10000));
        // Room lines are kept as nick:body, so bob's message reads bob:hi room, and alice's own
        // message becomes the second entry.
        assertEquals("bob:hi room", room.messages.get(0).getRawText());
        ((TextView) room.findViewById(R.id.textMsg)).setText("hello all");
        room.findViewById(R.id.ButtonSend).performClick();
        assertTrue(idleUntil(() -> bobGot.contains("hello all") && room.messages.size() == 2, 10000));
        assertEquals("alice:hello all", room.messages.get(1).getRawText());

        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_list));
        Dialog users = ShadowDialog.getLatestDialog();
        ListView list = (ListView) users.findViewById(R.id.lvUsers);
        // Two rows, alice and bob, with bob at index 1; clicking that row and taking item 1 of the
        // action dialog opens bob's profile.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("bob", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.uname)).getText().toString());
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // View Profile
        assertEquals("Username : bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvUn)).getText().toString());

        // Leaving finishes the activity and sends an unavailable presence that bob sees; after
        // that the user list can no longer be built, so showUserList only shows a toast.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_room));
        assertTrue(room.isFinishing());
        assertTrue(idleUntil(() -> bobSaw.contains("world@conference.localhost/alice unavailable"), 10000));
        room.showUserList();
        assertEquals("UserList Not Available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomMessagesWhileAwayAreCountedOnTheMenuBadge() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        CBContactList home = Robolectric.buildActivity(CBContactList.class).setup().get();
        RoomChatActivity room = enterRoom(home);
        MultiUserChat bob = bobInRoom();
        assertTrue(idleUntil(() -> CBApplication.roomParticipants.contains("bob"), 10000));
        // onPause is called directly so the two messages that follow arrive while the room is not
        // in front and are counted as new.
        room.onPause();
        bob.sendMessage("one");
        bob.sendMessage("two");
        assertTrue(idleUntil(() -> CBApplication.getInstance().getNewMessageCount() == 2, 10000));
        TextView badge = (TextView) home.findViewById(R.id.hotlist_hot);
        assertEquals("2", badge.getText().toString());
        assertEquals(android.view.View.VISIBLE, badge.getVisibility());
        CBApplication.getInstance().getOrCreateRoom("world");
        assertEquals(0, CBApplication.getInstance().getNewMessageCount());
    }
}
