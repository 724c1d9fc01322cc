/*
 * Exercises one-to-one chat end to end. alice logs in through the saved-values path, and bob is a
 * second XMPP client on the same server whose listener records each body he receives. The tests
 * cover the delivered tick, unread counting and the notification while the chat is paused, and the
 * long-press menu with the emoji popup. They also cover packets queued while the app's WebSocket
 * is down and sent after the keep-alive service runs, plus history trimming. All waiting goes
 * through idleUntil polling.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selnedor.xmpp.Chat;
import org.selnedor.xmpp.ChatManagerListener;
import org.selnedor.xmpp.MessageListener;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.packet.Message;

/** One-to-one chat, unsent queue, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport {
    /**
     * Message bodies bob's client has received, in the order they arrived; tests poll it through
     * idleUntil.
     */
    final List<String> bobGot = new ArrayList<>();

    /**
     * Registers and logs in bob, then attaches a message listener to every chat created on his
     * side, whether he started it or an incoming message did, so anything alice sends ends up in
     * bobGot.
     */
    XMPPConnection bob() throws Exception {
        XMPPConnection bob = peer("bob");
        bob.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat chat, Message message) {
                        bobGot.add(message.getBody());
                    }
                });
            }
        });
        return bob;
    }

    /**
     * Logs alice in, builds the contact list and starts a chat with bob's full JID; follow() then
     * builds the ChatActivity that the contact list asked for.
     */
    ChatActivity openChat() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        CBContactList home = Robolectric.buildActivity(CBContactList.class).setup().get();
        home.startChat("bob@localhost/Smack");
        return follow(home);
    }

    /**
     * Sends as a user would: text goes into the message field, then Send is clicked.
     */
    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.textMsg)).setText(text);
        chat.findViewById(R.id.ButtonSend).performClick();
    }

    static void say(XMPPConnection from, String text) {
        // Addressed to alice's full JID with resource Smack and typed chat, so the app treats it
        // as a one-to-one message.
        Message message = new Message("alice@localhost/Smack", Message.Type.chat);
        message.setBody(text);
        from.sendPacket(message);
    }

    @Test
    public void sentMessageReachesTheOtherUserAndGetsItsTick() throws Exception {
        bob();
        ChatActivity chat = openChat();
        assertEquals("bob", chat.getTitle().toString());
        // An empty send must add nothing to the message list.
        type(chat, "");
        assertTrue(chat.messages.isEmpty());
        type(chat, "hi bob");
        assertTrue(idleUntil(() -> bobGot.contains("hi bob"), 10000));
        // Status 2 is the delivered state, drawn as the green tick (0 is waiting and 1 is error,
        // as the status icon test shows).
        assertTrue(idleUntil(() -> chat.messages.size() == 1 && chat.messages.get(0).getStatus() == 2, 5000));
        // The row is built afresh from the adapter, so its icon reflects the message's current
        // status.
        View row = HomeScreenTest.row(chat.chatListView, 0);
        assertEquals(R.drawable.chatting_status_green_tick, HomeScreenTest.iconOf(row, R.id.ivMsgStatus));
    }

    @Test
    public void receivedMessageIsListedNotCountedWhileOpenAndNotifiedWhenAway() throws Exception {
        XMPPConnection bob = bob();
        ChatActivity chat = openChat();
        say(bob, "hello alice");
        assertTrue(idleUntil(() -> chat.messages.size() == 1, 10000));
        assertEquals("hello alice", chat.messages.get(0).getMessage());
        // While the chat with bob is open, his message is listed but not counted as unread.
        assertEquals(0, CBApplication.getUnreadCount("bob"));

        // Pausing the chat and marking the app as not in the foreground is what makes the next
        // message count as unread and raise a notification.
        chat.onPause();
        CBApplication.getInstance().inForeground = false;
        say(bob, "are you there?");
        assertTrue(idleUntil(() -> CBApplication.getUnreadCount("bob") == 1, 10000));
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification leads back into the chat, marked by the HaveChat extra.
        assertTrue(tap.getBooleanExtra("HaveChat", false));
        CBApplication.getInstance().clearNotifications();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void messageMenuCopiesAndDeletesAndEmojiAreAdded() throws Exception {
        XMPPConnection bob = bob();
        ChatActivity chat = openChat();
        say(bob, "copy me");
        assertTrue(idleUntil(() -> chat.messages.size() == 1, 10000));
        // A long press on row 0 opens a menu dialog: item 0 copies the text to the clipboard, and
        // item 1 deletes the message from both the list and the history database.
        chat.onItemLongClick(chat.chatListView, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        chat.onItemLongClick(chat.chatListView, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(chat.messages.isEmpty());
        assertTrue(ChatHistoryDb.getMessages("bob").isEmpty());

        chat.findViewById(R.id.ButtonSmiley).performClick();
        // The emoji popup lives in its own window, so the button is found by polling the window
        // roots rather than the activity's views.
        assertTrue(idleUntil(() -> emojiButton() != null, 3000));
        emojiButton().performClick();
        assertEquals("\uD83D\uDE00", ((EditText) chat.findViewById(R.id.textMsg)).getText().toString());
    }

    /** The first emoji of the shown popup. */
    @SuppressWarnings("unchecked")
    static Button emojiButton() {
        try {
            // WindowManagerGlobal keeps each attached window's root view in its private mViews
            // list; reading that list by reflection reaches popups outside the activity's
            // hierarchy.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : (List<View>) views.get(WindowManagerGlobal.getInstance())) {
                ArrayList<View> buttons = new ArrayList<>();
                // FIND_VIEWS_WITH_TEXT matches on the text a view shows; the first root holding a
                // match supplies the button.
                root.findViewsWithText(buttons, "\uD83D\uDE00", View.FIND_VIEWS_WITH_TEXT);
                if (!buttons.isEmpty())
                    return (Button) buttons.get(0);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Null while no window shows the emoji yet, which keeps idleUntil polling.
        return null;
    }

    @Test
    public void packetsSentWhileTheSocketIsDownGoOutAfterTheKeepAlivePing() throws Exception {
        bob();
        ChatActivity chat = openChat();
        // The server cuts alice off on its side; the test then also waits for the app's own socket
        // to close, so the next send has to be queued rather than sent.
        server.drop("alice");
        assertTrue(idleUntil(() -> !server.isOnline("alice"), 5000));
        assertTrue(idleUntil(() -> !appSocketOpen(), 5000));
        type(chat, "sent while offline");
        // The undelivered packet is kept in the "packets" preference and does not reach bob.
        assertTrue(idleUntil(() -> unsent().contains("sent while offline"), 5000));
        assertFalse(bobGot.contains("sent while offline"));

        AlarmManager alarms = (AlarmManager) chat.getSystemService(Context.ALARM_SERVICE);
        // The keep-alive alarm's PendingIntent is unwrapped to its saved intent and run directly
        // as a GcmService start, instead of waiting for AlarmManager to fire.
        Intent task = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(GcmService.class, task).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> bobGot.contains("sent while offline"), 15000));
        assertTrue(idleUntil(() -> chat.messages.get(0).getStatus() == 2, 5000));
        // Once the packet has gone out, its text is no longer in the queue.
        assertFalse(unsent().contains("sent while offline"));
    }

    /** Whether the app's WebSocket is open (WebSocketSender keeps it to itself). */
    static boolean appSocketOpen() {
        try {
            // Reaches the socket through two private fields, the connection's webSocketSender and
            // the sender's socket, since neither is exposed.
            Object sender = field(XMPPConnection.class, "webSocketSender")
                    .get(ConnectionHandler.getInstance(RuntimeEnvironment.getApplication()).connection);
            return ((WebSocketClient) field(sender.getClass(), "socket").get(sender)).getConnection().isOpen();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The queue WebSocketSender keeps in the default preferences. */
    static String unsent() {
        // Returns an empty string when nothing has ever been queued.
        return String.valueOf(android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("packets", ""));
    }

    @Test
    public void statusIconsUnreadCountingAndHistoryTrimming() throws Exception {
        ChatMessage message = new ChatMessage("x", "alice", "bob");
        // The status codes map to icons: 0 to waiting, 1 to error, and 2 to the green tick.
        message.setStatus(0);
        assertEquals(R.drawable.msg_waiting, message.getStatusIcon());
        message.setStatus(1);
        assertEquals(R.drawable.msg_error, message.getStatusIcon());
        message.setStatus(2);
        assertEquals(R.drawable.chatting_status_green_tick, message.getStatusIcon());

        XMPPConnection bob = bob();
        LoginFlowTest.loginFromSavedValues(this, "alice");
        say(bob, "one");
        say(bob, "two");
        assertTrue(idleUntil(() -> CBApplication.getUnreadCount("bob") == 2, 10000));
        // With bob set as the current chat user, the third message is stored but not counted, so
        // history grows to 3 while the unread count stays at 2.
        CBApplication.getInstance().currentChatUser = "bob";
        say(bob, "three");
        assertTrue(idleUntil(() -> ChatHistoryDb.getMessages("bob").size() == 3, 10000));
        assertEquals(2, CBApplication.getUnreadCount("bob"));

        // Together with the 3 received rows, bob has 103 messages. Reading them back gives 100
        // with the newest last ("m99" at index 99). The poll then waits until the trim has brought
        // the table itself down to 100 rows.
        for (int i = 0; i < 100; i++)
            ChatHistoryDb.saveMessage("m" + i, "bob", "bob", 0, "p" + i);
        ArrayList<ChatMessage> kept = ChatHistoryDb.getMessages("bob");
        assertEquals(100, kept.size());
        assertEquals("m99", kept.get(99).getMessage());
        assertTrue(idleUntil(() -> ChatHistoryDb.getMessages("bob").size() == 100 && countRows() == 100, 5000));
    }

    static long countRows() {
        // Counts the table through a fresh helper, independent of ChatHistoryDb's own per-account
        // filtering.
        return android.database.DatabaseUtils.queryNumEntries(
                new ChatDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "chat_history");
    }
}
