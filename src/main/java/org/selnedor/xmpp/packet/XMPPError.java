package org.selnedor.xmpp.packet;

/**
 * An XMPP error condition, such as "conflict" or "item-not-found".
 */
public class XMPPError {
    private final String condition;

    public XMPPError(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }
}
