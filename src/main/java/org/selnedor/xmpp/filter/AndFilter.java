package org.selnedor.xmpp.filter;

import org.selnedor.xmpp.packet.Packet;

/**
 * Accepts a packet that every one of its filters accepts.
 */
public class AndFilter implements PacketFilter {
    private final PacketFilter[] filters;

    public AndFilter(PacketFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter filter : filters) {
            if (!filter.accept(packet)) return false;
        }
        return true;
    }
}
