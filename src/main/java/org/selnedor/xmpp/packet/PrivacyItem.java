package org.selnedor.xmpp.packet;

/**
 * One rule of a privacy list: whom it matches (type and value), whether it allows or denies,
 * and its order in the list.
 */
public class PrivacyItem {
    private final String type;
    private final String value;
    private final boolean allow;
    private final int order;

    public PrivacyItem(String type, String value, boolean allow, int order) {
        this.type = type;
        this.value = value;
        this.allow = allow;
        this.order = order;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<item");
        Packet.attribute(buf, "type", type);
        Packet.attribute(buf, "value", value);
        Packet.attribute(buf, "action", allow ? "allow" : "deny");
        Packet.attribute(buf, "order", Integer.toString(order));
        return buf.append("/>").toString();
    }
}
