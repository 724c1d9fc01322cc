package org.selnedor.xmpp;

import org.selnedor.xmpp.packet.XMPPError;

/**
 * A failure of the XMPP layer, possibly with the XMPP error that caused it.
 */
public class XMPPException extends Exception {
    private XMPPError error;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(XMPPError error) {
        super(error.getCondition());
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
