/*
 * Keeps a local copy of the user's contacts and their last known presence, driven entirely by
 * packets from the connection. The constructor registers two listeners. One passes roster results
 * and pushes to rosterReceived, which updates the entry map. The other passes presences to
 * presenceReceived, which stores them or answers subscribe requests. createEntry and removeEntry
 * only send requests, so the map changes only when the server's roster IQ comes back. Registered
 * RosterListeners are told of each batch of changes after the map is updated.
 */
package org.selnedor.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.IQ;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;
import org.selnedor.xmpp.packet.RosterPacket;
import org.selnedor.xmpp.util.StringUtils;

/**
 * The user's contacts, kept from roster IQs (results and pushes), and their last presence.
 */
public class Roster {

    /**
     * With a single value, presenceReceived's check always answers subscribe requests while the
     * mode is accept_all.
     */
    public enum SubscriptionMode { accept_all }

    /**
     * Static, so it is shared by every Roster. Volatile, so a change made on one thread is seen by
     * the packet thread.
     */
    private static volatile SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

    private final XMPPConnection connection;
    /**
     * Keyed by bare JID, and concurrent because the packet thread writes while callers read.
     */
    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
    /**
     * Holds only the last available or unavailable presence of each bare JID.
     */
    private final Map<String, Presence> presences = new ConcurrentHashMap<String, Presence>();
    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop runs, and
     * it ignores duplicates.
     */
    private final Set<RosterListener> listeners = new CopyOnWriteArraySet<RosterListener>();

    Roster(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                rosterReceived((RosterPacket) packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Gets are not accepted, so only full rosters (result) and pushes (set) change the
                // map.
                return packet instanceof RosterPacket && (((IQ) packet).getType() == IQ.Type.RESULT
                        || ((IQ) packet).getType() == IQ.Type.SET);
            }
        });
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                presenceReceived((Presence) packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // A presence without a sender is dropped, since the sender's bare JID is the map
                // key.
                return packet instanceof Presence && packet.getFrom() != null;
            }
        });
    }

    /** How subscription requests are answered: accept_all accepts them. */
    public static void setDefaultSubscriptionMode(SubscriptionMode mode) {
        defaultSubscriptionMode = mode;
    }

    public Collection<RosterEntry> getEntries() {
        // A snapshot, so later roster changes do not show up in the caller's collection.
        return new ArrayList<RosterEntry>(entries.values());
    }

    public RosterEntry getEntry(String user) {
        // The resource is dropped first, so "bob@host/Smack" finds the entry stored as "bob@host".
        return user == null ? null : entries.get(StringUtils.parseBareAddress(user));
    }

    /** The last presence of the bare JID of user; unavailable when none is known. */
    public Presence getPresence(String user) {
        Presence presence = presences.get(StringUtils.parseBareAddress(user));
        if (presence == null) {
            presence = new Presence(Presence.Type.unavailable);
            presence.setFrom(user);
        }
        return presence;
    }

    /** Asks the server to add the contact and asks the contact for its presence. */
    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        checkLoggedIn();
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        // No entry is added here; it appears when the server's roster push reaches rosterReceived.
        packet.getRosterItems().add(new RosterPacket.Item(user, name, null, groups));
        connection.sendPacket(packet);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(user);
        connection.sendPacket(subscribe);
    }

    /** Asks the server to remove the contact; the server's roster push removes the entry. */
    public void removeEntry(RosterEntry entry) throws XMPPException {
        checkLoggedIn();
        // Nothing is sent for an entry that is no longer in the roster.
        if (!entries.containsKey(entry.getUser())) {
            return;
        }
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        packet.getRosterItems().add(new RosterPacket.Item(entry.getUser(), null, "remove", null));
        connection.sendPacket(packet);
    }

    public void addRosterListener(RosterListener listener) {
        listeners.add(listener);
    }

    public void removeRosterListener(RosterListener listener) {
        listeners.remove(listener);
    }

    private void checkLoggedIn() throws XMPPException {
        if (!connection.isAuthenticated()) {
            throw new XMPPException("Not logged in to server.");
        }
    }

    /** A result is the whole roster; a set changes the items it names. */
    private void rosterReceived(RosterPacket packet) {
        // The changes are collected first, so listeners hear of them only after the map is fully
        // updated.
        List<String> added = new ArrayList<String>();
        List<String> updated = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        Set<String> named = new HashSet<String>();
        for (RosterPacket.Item item : packet.getRosterItems()) {
            String user = StringUtils.parseBareAddress(item.getUser());
            named.add(user);
            // Removing an unknown user changes nothing and is not reported.
            if ("remove".equals(item.getSubscription())) {
                if (entries.remove(user) != null) {
                    deleted.add(user);
                }
            } else if (entries.containsKey(user)) {
                updated.add(user);
            } else {
                entries.put(user, new RosterEntry(user));
                added.add(user);
            }
        }
        // A result is the whole roster, so any entry it does not name is dropped. For example,
        // with entries {a, b} and a result naming {b, c}, c is added, b is updated and a is
        // deleted.
        if (packet.getType() == IQ.Type.RESULT) {
            // Removing while iterating is allowed on a ConcurrentHashMap key set; it throws no
            // ConcurrentModificationException.
            for (String user : entries.keySet()) {
                if (!named.contains(user)) {
                    entries.remove(user);
                    deleted.add(user);
                }
            }
        }
        // Empty lists are skipped, so each listener gets at most three calls, and all listeners
        // share the same list objects.
        for (RosterListener listener : listeners) {
            if (!added.isEmpty()) listener.entriesAdded(added);
            if (!updated.isEmpty()) listener.entriesUpdated(updated);
            if (!deleted.isEmpty()) listener.entriesDeleted(deleted);
        }
    }

    private void presenceReceived(Presence presence) {
        Presence.Type type = presence.getType();
        if (type == Presence.Type.available || type == Presence.Type.unavailable) {
            // A later presence from any resource replaces the stored one for that bare JID.
            presences.put(StringUtils.parseBareAddress(presence.getFrom()), presence);
            for (RosterListener listener : listeners) {
                listener.presenceChanged(presence);
            }
        } else if (type == Presence.Type.subscribe && defaultSubscriptionMode == SubscriptionMode.accept_all) {
            Presence answer = new Presence(Presence.Type.subscribed);
            answer.setTo(presence.getFrom());
            connection.sendPacket(answer);
        }
    }
}
