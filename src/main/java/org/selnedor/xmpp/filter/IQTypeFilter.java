/*
 * Accepts a packet only when it is an IQ whose type equals the one given to the constructor;
 * anything else is rejected.
 */
package org.selnedor.xmpp.filter;

import org.selnedor.xmpp.packet.IQ;
import org.selnedor.xmpp.packet.Packet;

/**
 * Accepts IQ packets of one type.
 */
public class IQTypeFilter implements PacketFilter {
    private final IQ.Type type;

    public IQTypeFilter(IQ.Type type) {
        this.type = type;
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof IQ && ((IQ) packet).getType() == type;
    }
}
