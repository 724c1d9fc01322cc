/*
 * Tests the XMPP layer by itself, with a plain Application so the app's own Application class is
 * not run. A privacy list pushed through the server must reach a PrivacyListener, and the push
 * must be answered with a result IQ. A session pushed out by a second login as the same user must
 * report a conflict and must not be reconnected. Peer is a bare WebSocket client that sends the
 * server's JSON frames directly, and Recorder captures connection callbacks.
 */
package org.selnedor.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alpha.chatbuzzer.AppTestSupport;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The layer's privacy pushes and conflict errors, on the chat server stand-in (no app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPConnectionTest extends AppTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void privacyPushReachesListenersAndIsAcknowledged() throws Exception {
        XMPPConnection alice = peer("alice");
        // The listener is added by reflection: the static instances map gives alice's
        // PrivacyManager, and its listeners list gets the new listener. The test breaks if either
        // field is renamed or changes type.
        java.lang.reflect.Field instances = PrivacyManager.class.getDeclaredField("instances");
        java.lang.reflect.Field listeners = PrivacyManager.class.getDeclaredField("listeners");
        instances.setAccessible(true);
        listeners.setAccessible(true);
        List<String> lists = new CopyOnWriteArrayList<>();
        ((List<PrivacyListener>) listeners.get(((java.util.Map<Connection, PrivacyManager>) instances.get(null)).get(alice)))
                .add(new PrivacyListener() {
                    public void onListUpdated(String listName, List<org.selnedor.xmpp.packet.PrivacyItem> items) {
                        lists.add(listName + ":" + items.size());
                    }

                    public void onListEmpty(String listName) {
                        lists.add(listName + ":0");
                    }
                });
        Peer admin = bareClient("admin");
        // admin sends a raw privacy set IQ inside the JSON PACKET field, addressed to alice's
        // resource Smack; the list blocked holds one item, so the listener should record
        // blocked:1.
        admin.send(new JSONObject().put("PACKET", "<iq type=\"set\" id=\"push-1\" to=\"alice@localhost/Smack\">"
                + "<query xmlns=\"jabber:iq:privacy\"><list name=\"blocked\"><item type=\"jid\" value=\"eve@localhost\""
                + " action=\"deny\" order=\"1\"/></list></query></iq>").toString());
        assertTrue(idleUntil(() -> admin.received.stream().anyMatch(text -> text.contains("push-1")), 5000));
        String reply = admin.received.stream().filter(text -> text.contains("push-1")).findFirst().get();
        // The reply to push-1 must be an IQ of type result; the reply text doubles as the failure
        // message.
        assertTrue(reply, reply.startsWith("<iq") && reply.contains("type=\"result\""));
        assertEquals("[blocked:1]", lists.toString());
    }

    @Test
    public void connectionClosedByConflictIsNotReconnected() throws Exception {
        XMPPConnection carol = peer("carol");
        Recorder recorder = new Recorder();
        carol.addConnectionListener(recorder);
        // A second login as carol makes the server close carol's first session with a conflict
        // error.
        bareClient("carol");
        assertTrue(idleUntil(() -> !recorder.errors.isEmpty(), 5000));
        assertEquals("conflict", ((XMPPException) recorder.errors.get(0)).getXMPPError().getCondition());
        // Used as a plain three-second wait; the condition is never true, so the result is
        // ignored.
        idleUntil(() -> false, 3000); // a scheduled reconnect would tick every second
        assertTrue(recorder.ticks.isEmpty());
        assertFalse(carol.isConnected());
    }

    /** A bare WebSocket client bound to user, speaking the server's protocol directly. */
    private Peer bareClient(String user) throws Exception {
        // Connects with the Draft_17 handshake and blocks until the socket is open; the USER frame
        // binds the socket to the user, and the pong reply marks that binding as done.
        Peer peer = new Peer(new URI("ws://127.0.0.1:" + server.wsPort() + "/ws/"));
        assertTrue(peer.connectBlocking());
        peer.send("{\"USER\":\"" + user + "\"}");
        assertTrue(idleUntil(() -> peer.received.contains("pong"), 5000));
        return peer;
    }

    static class Peer extends WebSocketClient {
        /**
         * Every text frame is appended as it arrives; copy-on-write lets tests stream over the
         * list while frames are still coming in.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(URI uri) {
            super(uri, new Draft_17());
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    /**
     * Keeps only errors and reconnect countdown ticks, and ignores the other callbacks.
     */
    static class Recorder implements ConnectionListener {
        final List<Exception> errors = new CopyOnWriteArrayList<>();
        final List<Integer> ticks = new CopyOnWriteArrayList<>();

        @Override public void connectionClosedOnError(Exception e) { errors.add(e); }
        @Override public void reconnectingIn(int seconds) { ticks.add(seconds); }
        @Override public void connectionClosed() { }
        @Override public void reconnectionSuccessful() { }
        @Override public void reconnectionFailed(Exception e) { }
    }
}
