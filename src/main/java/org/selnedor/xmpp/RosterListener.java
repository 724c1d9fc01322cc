package org.selnedor.xmpp;

import java.util.Collection;

import org.selnedor.xmpp.packet.Presence;

/**
 * Told about roster changes and presence changes of contacts.
 */
public interface RosterListener {
    void entriesAdded(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void presenceChanged(Presence presence);
}
