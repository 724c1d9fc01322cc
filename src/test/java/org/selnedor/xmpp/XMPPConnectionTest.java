package org.selnedor.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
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
import org.selnedor.xmpp.muc.MultiUserChat;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPConnectionTest {
    private static final String ROOM = "world@conference.localhost";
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
    public void chatMessageReachesPeerAndSenderGetsStatus() throws Exception {
        XMPPConnection alice = login("alice"), bob = login("bob");
        List<Message> received = new CopyOnWriteArrayList<>();
        List<Boolean> createdLocally = new CopyOnWriteArrayList<>();
        bob.getChatManager().addChatListener((chat, local) -> {
            createdLocally.add(local);
            chat.addMessageListener((c, message) -> received.add(message));
        });
        List<Intent> delivered = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.add(intent);
            }
        }, new IntentFilter("com.alpha.chatbuzz.GCM_PACKET_DELIVERED"));
        Message message = new Message("bob@localhost", Message.Type.chat);
        message.setBody("hi <bob> & co");
        alice.sendPacket(message);
        await(() -> !received.isEmpty() && !delivered.isEmpty(), 5000);
        assertEquals("hi <bob> & co", received.get(0).getBody());
        assertEquals("alice@localhost/Smack", received.get(0).getFrom());
        assertEquals(List.of(false), createdLocally);
        assertEquals(2, delivered.get(0).getIntExtra("status", 0));
        assertEquals(message.getPacketID(), delivered.get(0).getStringExtra("packetID"));
    }

    @Test
    public void rosterStanzaFillsRosterAndPresenceUpdatesIt() throws Exception {
        XMPPConnection alice = login("alice"), bob = login("bob");
        List<String> added = new CopyOnWriteArrayList<>();
        alice.getRoster().addRosterListener(new RosterListener() {
            public void entriesAdded(Collection<String> addresses) { added.addAll(addresses); }
            public void entriesUpdated(Collection<String> addresses) { }
            public void entriesDeleted(Collection<String> addresses) { }
            public void presenceChanged(Presence presence) { }
        });
        alice.processStanza("<iq type=\"result\" id=\"r1\"><query xmlns=\"jabber:iq:roster\">"
                + "<item jid=\"bob@localhost\" name=\"Bob\" subscription=\"both\"/></query></iq>");
        assertEquals(List.of("bob@localhost"), added);
        assertNotNull(alice.getRoster().getEntry("bob@localhost"));
        assertEquals(Presence.Type.unavailable, alice.getRoster().getPresence("bob@localhost").getType());

        bob.getRoster().createEntry("alice@localhost", "Alice", null);
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        away.setStatus("brb");
        bob.sendPacket(away);
        await(() -> alice.getRoster().getPresence("bob@localhost").getMode() == Presence.Mode.away, 5000);
        assertEquals("brb", alice.getRoster().getPresence("bob@localhost").getStatus());
    }

    @Test
    public void roomJoinShowsOccupantsAndGroupchatReachesAll() throws Exception {
        XMPPConnection alice = login("alice"), bob = login("bob");
        MultiUserChat aliceRoom = new MultiUserChat(alice, ROOM), bobRoom = new MultiUserChat(bob, ROOM);
        List<String> bobSees = new CopyOnWriteArrayList<>();
        bobRoom.addParticipantListener(packet -> bobSees.add(packet.getFrom()));
        List<Packet> aliceGot = new CopyOnWriteArrayList<>(), bobGot = new CopyOnWriteArrayList<>();
        aliceRoom.addMessageListener(aliceGot::add);
        bobRoom.addMessageListener(bobGot::add);
        aliceRoom.join("alice");
        await(aliceRoom::isJoined, 5000);
        bobRoom.join("bob");
        await(bobRoom::isJoined, 5000);
        assertTrue(bobSees.containsAll(List.of(ROOM + "/alice", ROOM + "/bob")));

        aliceRoom.sendMessage("hello room");
        await(() -> aliceGot.size() == 1 && bobGot.size() == 1, 5000);
        assertEquals(ROOM + "/alice", bobGot.get(0).getFrom());
        assertEquals("hello room", ((Message) bobGot.get(0)).getBody());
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
    public void connectionClosedOnErrorIsReconnected() throws Exception {
        XMPPConnection dave = login("dave");
        dave.packetReader.notifyConnectionError(new IOException("network lost"));
        assertFalse(dave.isConnected());
        await(() -> !server.isOnline("dave"), 5000);
        await(() -> dave.isConnected() && server.isOnline("dave"), 20000);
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
