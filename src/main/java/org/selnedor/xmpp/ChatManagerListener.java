package org.selnedor.xmpp;

/**
 * Told about every new chat, whether the user or a message from a participant created it.
 */
public interface ChatManagerListener {
    void chatCreated(Chat chat, boolean createdLocally);
}
