package org.selnedor.xmpp.packet;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.selnedor.xmpp.util.StringUtils;

/**
 * Base of the XMPP stanzas: message, presence and iq.
 */
public abstract class Packet {
    private static final String prefix = Integer.toString(10000000 + new Random().nextInt(50000000), 36) + "-";
    private static final AtomicLong id = new AtomicLong();

    private String packetID = prefix + id.incrementAndGet();
    private String to;
    private String from;
    private XMPPError error;

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    /** True when the stanza carries the child element elementName in the namespace. */
    public boolean hasExtension(String elementName, String namespace) {
        return false;
    }

    public abstract String toXML();

    /** The opening tag with the id, to, from and type attributes that are set. */
    String openTag(String name, String type) {
        StringBuilder buf = new StringBuilder("<").append(name);
        // the id comes first: the sender reads it back from the text
        attribute(buf, "id", packetID);
        attribute(buf, "to", to);
        attribute(buf, "from", from);
        attribute(buf, "type", type);
        return buf.append('>').toString();
    }

    String errorXML() {
        return error == null ? "" : "<error><" + error.getCondition() + "/></error>";
    }

    static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    static void element(StringBuilder buf, String name, String text) {
        if (text != null) {
            buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
        }
    }
}
