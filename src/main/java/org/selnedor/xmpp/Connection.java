/*
 * Holds the listener lists that every connection shares: a static list for creation listeners,
 * plus per-instance connection listeners and packet listeners with their filters. The static block
 * loads two classes so that they can add their creation listeners once the static list exists.
 * Subclasses provide connect, isConnected and sendPacket.
 */
package org.selnedor.xmpp;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.Packet;

/**
 * A connection to the chat server: its connection and packet listeners.
 */
public abstract class Connection {
    /**
     * A copy-on-write list, so iterating over it uses a snapshot even while listeners are being
     * added.
     */
    static final Collection<ConnectionCreationListener> connectionEstablishedListeners =
            new CopyOnWriteArrayList<ConnectionCreationListener>();
    static final AtomicInteger connectionCounter = new AtomicInteger(0);

    static {
        // ReconnectionManager and PrivacyManager register their creation listeners in their own
        // static blocks; load them once the list above exists.
        try {
            Class.forName("org.selnedor.xmpp.ReconnectionManager");
            Class.forName("org.selnedor.xmpp.PrivacyManager");
        } catch (ClassNotFoundException e) {
            // Wrapping the exception makes Connection itself fail to load if either class is
            // missing.
            throw new ExceptionInInitializerError(e);
        }
    }

    final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    final Map<PacketListener, PacketFilter> recvListeners = new ConcurrentHashMap<PacketListener, PacketFilter>();

    public static void addConnectionCreationListener(ConnectionCreationListener listener) {
        connectionEstablishedListeners.add(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // Adding the same listener twice leaves a single entry.
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        // Keyed by listener, so adding a listener again replaces its filter. Each listener has
        // exactly one filter.
        recvListeners.put(listener, filter);
    }

    public boolean isReconnectionAllowed() {
        // Always true here; a subclass can override it.
        return true;
    }

    public abstract void connect() throws XMPPException;

    public abstract boolean isConnected();

    public abstract void sendPacket(Packet packet);
}
