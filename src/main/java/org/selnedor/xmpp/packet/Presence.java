/*
 * Serializes a presence stanza with optional status and show elements. Its type doubles as an
 * availability state and a subscription request.
 */
package org.selnedor.xmpp.packet;

/**
 * A presence stanza: availability, mode (show) and status text, or a subscription request.
 */
public class Presence extends Packet {

    public enum Type { available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error }

    public enum Mode { chat, available, away, xa, dnd }

    private Type type;
    private Mode mode;
    private String status;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toXML() {
        // Available is written with no type attribute; every other type is written as its enum
        // name, such as "unsubscribe".
        StringBuilder buf = new StringBuilder(openTag("presence", type == Type.available ? null : type.name()));
        element(buf, "status", status);
        // A null mode or Mode.available writes no show element; away becomes <show>away</show>.
        if (mode != null && mode != Mode.available) {
            element(buf, "show", mode.name());
        }
        return buf.append(errorXML()).append("</presence>").toString();
    }
}
