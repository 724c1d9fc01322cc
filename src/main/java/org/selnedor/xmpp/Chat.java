/*
 * Holds the participant address and the message listeners of one conversation. ChatManager calls
 * deliver to hand each incoming message to every listener in turn.
 */
package org.selnedor.xmpp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.selnedor.xmpp.packet.Message;

/**
 * A one-to-one conversation with a participant.
 */
public class Chat {
    private final String participant;
    /**
     * A copy-on-write set, so a listener can be added while a delivery is running. Adding the same
     * listener twice has no effect.
     */
    private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

    Chat(String participant) {
        this.participant = participant;
    }

    public String getParticipant() {
        return participant;
    }

    public void addMessageListener(MessageListener listener) {
        // A null listener is ignored, so a chat can be created with no listener of its own.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    void deliver(Message message) {
        for (MessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }
}
