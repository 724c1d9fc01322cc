package org.selnedor.xmpp.filter;

import org.selnedor.xmpp.packet.Packet;

/**
 * Accepts packets that carry a child element of the given name and namespace.
 */
public class PacketExtensionFilter implements PacketFilter {
    private final String elementName;
    private final String namespace;

    public PacketExtensionFilter(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public boolean accept(Packet packet) {
        return packet.hasExtension(elementName, namespace);
    }
}
