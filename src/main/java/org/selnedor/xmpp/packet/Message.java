/*
 * Serializes a message stanza with an optional body element.
 */
package org.selnedor.xmpp.packet;

/**
 * A message stanza.
 */
public class Message extends Packet {

    public enum Type { normal, chat, groupchat, headline, error }

    private final Type type;
    private String body;

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toXML() {
        // The normal type is written with no type attribute, and a null body writes no body
        // element, so a normal message with no body has only the id and addressing attributes.
        StringBuilder buf = new StringBuilder(openTag("message", type == Type.normal ? null : type.name()));
        element(buf, "body", body);
        return buf.append(errorXML()).append("</message>").toString();
    }
}
