package org.selnedor.xmpp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.Packet;

/**
 * The connection to the chat server: packets go out through the WebSocket of a
 * WebSocketSender, and come in as local broadcasts that the PacketReader parses.
 */
public class XMPPConnection extends Connection {
    final int connectionCounterValue = connectionCounter.getAndIncrement();
    final Context context;
    final Map<PacketListener, PacketFilter> interceptors = new ConcurrentHashMap<PacketListener, PacketFilter>();
    final Map<PacketListener, PacketFilter> sendListeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
    final WebSocketSender webSocketSender;
    final PacketReader packetReader;
    volatile boolean connected;
    private final ConnectionConfiguration config;
    private final Roster roster;
    private final ChatManager chatManager;
    private volatile boolean authenticated;
    private volatile boolean socketClosed;
    private volatile String user;

    public XMPPConnection(ConnectionConfiguration config, Context context) {
        this.config = config;
        this.context = context;
        webSocketSender = new WebSocketSender(this, context);
        packetReader = new PacketReader(this);
        roster = new Roster(this);
        chatManager = new ChatManager(this);
        for (ConnectionCreationListener listener : connectionEstablishedListeners) {
            listener.connectionCreated(this);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getServiceName() {
        return config.serviceName;
    }

    /** The full JID (user@service/Smack) once logged in, else null. */
    public String getUser() {
        return user;
    }

    boolean isSocketClosed() {
        return socketClosed;
    }

    /**
     * Makes the connection usable. The WebSocket needs the user name, so the first one opens in
     * connectSocket() after login; a later connect (after an error) opens it again here.
     */
    @Override
    public void connect() throws XMPPException {
        if (connected) {
            return;
        }
        webSocketSender.createWriterThread();
        packetReader.startup();
        socketClosed = false;
        connected = true;
        if (authenticated) {
            webSocketSender.connect();
        }
    }

    /** The password is checked by the server's HTTP login; the WebSocket only names the user. */
    public void login(String username, String password) throws XMPPException {
        if (!connected) {
            throw new XMPPException("Not connected to server.");
        }
        if (username == null || username.isEmpty()) {
            throw new XMPPException("No user name.");
        }
        user = username + "@" + getServiceName() + "/Smack";
        authenticated = true;
    }

    public void connectSocket() {
        webSocketSender.connect();
    }

    public void sendLastSeen() {
        webSocketSender.sendLastSeen();
    }

    @Override
    public void sendPacket(Packet packet) {
        webSocketSender.sendPacket(packet);
    }

    /** Feeds a stanza that came by other means (e.g. the roster over HTTP) to the listeners. */
    public void processStanza(String xml) {
        packetReader.processStanza(xml);
    }

    public void disconnect() {
        socketClosed = true;
        webSocketSender.shutdown();
        webSocketSender.clearAndClose();
        packetReader.shutdown();
        connected = false;
        authenticated = false;
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Roster getRoster() {
        return roster;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    void firePacketInterceptors(Packet packet) {
        fire(interceptors, packet);
    }

    void firePacketSendingListeners(Packet packet) {
        fire(sendListeners, packet);
    }

    static void fire(Map<PacketListener, PacketFilter> listeners, Packet packet) {
        for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
            if (entry.getValue().accept(packet)) {
                entry.getKey().processPacket(packet);
            }
        }
    }
}
