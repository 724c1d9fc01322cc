package org.selnedor.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPConnectionTest {
    private final List<XMPPConnection> connections = new ArrayList<>();
    private ChatServer server;
    private Context ctx;

    @Before
    public void startServer() throws IOException {
        server = new ChatServer(0, 0);
        server.start();
        ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("ws_url", "ws://127.0.0.1:" + server.wsPort() + "/ws/").commit();
    }

    @After
    public void stopServer() {
        for (XMPPConnection connection : connections) connection.disconnect();
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void privacyPushReachesListenersAndIsAcknowledged() throws Exception {
        XMPPConnection alice = login("alice");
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
        Peer admin = peer("admin");
        admin.send(new JSONObject().put("PACKET", "<iq type=\"set\" id=\"push-1\" to=\"alice@localhost/Smack\">"
                + "<query xmlns=\"jabber:iq:privacy\"><list name=\"blocked\"><item type=\"jid\" value=\"eve@localhost\""
                + " action=\"deny\" order=\"1\"/></list></query></iq>").toString());
        await(() -> admin.received.stream().anyMatch(text -> text.contains("push-1")), 5000);
        String reply = admin.received.stream().filter(text -> text.contains("push-1")).findFirst().get();
        assertTrue(reply, reply.startsWith("<iq") && reply.contains("type=\"result\""));
        assertEquals("[blocked:1]", lists.toString());
    }

    @Test
    public void connectionClosedByConflictIsNotReconnected() throws Exception {
        XMPPConnection carol = login("carol");
        Recorder recorder = new Recorder();
        carol.addConnectionListener(recorder);
        peer("carol");
        await(() -> !recorder.errors.isEmpty(), 5000);
        assertEquals("conflict", ((XMPPException) recorder.errors.get(0)).getXMPPError().getCondition());
        long end = System.currentTimeMillis() + 3000; // a scheduled reconnect would tick every second
        await(() -> System.currentTimeMillis() > end, 5000);
        assertTrue(recorder.ticks.isEmpty());
        assertFalse(carol.isConnected());
    }

    private XMPPConnection login(String name) throws Exception {
        server.register(name, "pw");
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.wsPort(), "localhost"), ctx);
        connections.add(connection);
        connection.connect();
        connection.login(name, "pw");
        connection.connectSocket();
        await(() -> server.isOnline(name), 5000);
        return connection;
    }

    /** A bare WebSocket client bound to user, speaking the server's protocol directly. */
    private Peer peer(String user) throws Exception {
        Peer peer = new Peer(new URI("ws://127.0.0.1:" + server.wsPort() + "/ws/"));
        assertTrue(peer.connectBlocking());
        peer.send("{\"USER\":\"" + user + "\"}");
        await(() -> peer.received.contains("pong"), 5000);
        return peer;
    }

    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Peer extends WebSocketClient {
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(URI uri) {
            super(uri, new Draft_17());
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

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
