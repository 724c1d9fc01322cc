package org.selnedor.xmpp.filter;

import org.selnedor.xmpp.packet.Packet;

/**
 * Decides which packets a listener gets.
 */
public interface PacketFilter {
    boolean accept(Packet packet);
}
