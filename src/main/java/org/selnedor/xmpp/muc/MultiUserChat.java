/*
 * Joins one chat room and passes the room's traffic to separate message and participant listeners.
 * A single connection listener, filtered by the sender's bare address, splits groupchat messages
 * from occupant presences. join sends a presence to room/nickname. The room's echo of that
 * presence, matched against the stored nickname, sets the joined flag that leave depends on.
 */
package org.selnedor.xmpp.muc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.selnedor.xmpp.PacketListener;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.XMPPException;
import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;
import org.selnedor.xmpp.util.StringUtils;

/**
 * A chat room (room@conference.domain): joining it under a nickname, its messages and the
 * presences of its occupants (from room/nickname).
 */
public class MultiUserChat {
    private final XMPPConnection connection;
    private final String room;
    private final Set<PacketListener> messageListeners = new CopyOnWriteArraySet<PacketListener>();
    private final Set<PacketListener> participantListeners = new CopyOnWriteArraySet<PacketListener>();
    private volatile String nickname;
    private volatile boolean joined;

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Messages from the room that are not of type groupchat reach no listener.
                if (packet instanceof Message && ((Message) packet).getType() == Message.Type.groupchat) {
                    for (PacketListener listener : messageListeners) {
                        listener.processPacket(packet);
                    }
                } else if (packet instanceof Presence) {
                    // Only our own occupant presence changes the flag; an unavailable echo clears
                    // it.
                    if (packet.getFrom().equals(room + "/" + nickname)) {
                        joined = ((Presence) packet).getType() != Presence.Type.unavailable;
                    }
                    for (PacketListener listener : participantListeners) {
                        listener.processPacket(packet);
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet.getFrom() != null && room.equals(StringUtils.parseBareAddress(packet.getFrom()));
            }
        });
    }

    public String getRoom() {
        return room;
    }

    /** Sends our presence to room/nickname; the room's echo of it marks the room joined. */
    public void join(String nickname) throws XMPPException {
        if (!connection.isAuthenticated()) {
            throw new XMPPException("Not logged in to server.");
        }
        // The nickname is stored before sending, so the echo can be matched when it arrives.
        this.nickname = nickname;
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(room + "/" + nickname);
        connection.sendPacket(presence);
    }

    public boolean isJoined() {
        return joined;
    }

    public void sendMessage(String text) throws XMPPException {
        // Addressed to the room's bare JID; the room relays it to its occupants.
        Message message = new Message(room, Message.Type.groupchat);
        message.setBody(text);
        connection.sendPacket(message);
    }

    public void leave() {
        // Nothing is sent until the join echo has arrived.
        if (!joined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        connection.sendPacket(presence);
        // The flag is cleared at once, without waiting for the room's echo.
        joined = false;
    }

    /** Gets the groupchat messages of this room. */
    public void addMessageListener(PacketListener listener) {
        messageListeners.add(listener);
    }

    /** Gets the presences of the room's occupants. */
    public void addParticipantListener(PacketListener listener) {
        participantListeners.add(listener);
    }
}
