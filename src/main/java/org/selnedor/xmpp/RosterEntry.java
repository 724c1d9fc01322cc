package org.selnedor.xmpp;

/**
 * A contact in the roster.
 */
public class RosterEntry {
    private final String user;

    RosterEntry(String user) {
        this.user = user;
    }

    /** The contact's bare JID. */
    public String getUser() {
        return user;
    }
}
