package org.selnedor.xmpp;

import org.selnedor.xmpp.packet.Packet;

/**
 * Gets the packets its filter accepts.
 */
public interface PacketListener {
    void processPacket(Packet packet);
}
