/*
 * Serializes an iq stanza with its type as an attribute, followed by the subclass's child element
 * and any error.
 */
package org.selnedor.xmpp.packet;

/**
 * An info/query stanza; subclasses give its child element.
 */
public abstract class IQ extends Packet {

    public enum Type { GET, SET, RESULT, ERROR }

    /**
     * A new IQ is a get until setType changes it.
     */
    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        // The enum name is lowercased, so RESULT is written as type="result".
        StringBuilder buf = new StringBuilder(openTag("iq", type.name().toLowerCase()));
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        return buf.append(errorXML()).append("</iq>").toString();
    }
}
