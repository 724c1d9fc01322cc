package org.selnedor.xmpp;

import org.selnedor.xmpp.packet.Message;

/**
 * Gets the messages of a chat.
 */
public interface MessageListener {
    void processMessage(Chat chat, Message message);
}
