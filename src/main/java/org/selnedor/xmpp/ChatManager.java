/*
 * Registers a packet listener on the connection as soon as it is built. That listener takes
 * one-to-one messages, finds the chat by the sender's bare address and delivers the message to it.
 * create stores the new chat and tells every ChatManagerListener before returning. This is how a
 * listener can attach its message listener before the first message is delivered.
 */
package org.selnedor.xmpp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.selnedor.xmpp.filter.PacketFilter;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.util.StringUtils;

/**
 * Creates chats and hands incoming one-to-one messages to the chat of their sender, creating it
 * when there is none yet.
 */
public class ChatManager {
    /**
     * Keyed by bare address, so messages from different resources of one sender share a single
     * chat.
     */
    private final Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
    private final Set<ChatManagerListener> listeners = new CopyOnWriteArraySet<ChatManagerListener>();

    ChatManager(Connection connection) {
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                String from = message.getFrom();
                Chat chat = chats.get(StringUtils.parseBareAddress(from));
                if (chat == null) {
                    // A chat created by an incoming message has no listener of its own and keeps
                    // the full sender address as its participant.
                    chat = create(from, null, false);
                }
                chat.deliver(message);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Accepts messages that have a sender and are neither groupchat nor headline,
                // since room messages are handled elsewhere.
                return packet instanceof Message && packet.getFrom() != null
                        && ((Message) packet).getType() != Message.Type.groupchat
                        && ((Message) packet).getType() != Message.Type.headline;
            }
        });
    }

    public Chat createChat(String jid, MessageListener listener) {
        return create(jid, listener, true);
    }

    public void addChatListener(ChatManagerListener listener) {
        listeners.add(listener);
    }

    private Chat create(String participant, MessageListener listener, boolean createdLocally) {
        Chat chat = new Chat(participant);
        chat.addMessageListener(listener);
        // If a chat already exists for this bare address, it is replaced.
        chats.put(StringUtils.parseBareAddress(participant), chat);
        // Runs before the chat is returned, so in the incoming case deliver runs after every
        // listener has seen the new chat.
        for (ChatManagerListener l : listeners) {
            l.chatCreated(chat, createdLocally);
        }
        return chat;
    }
}
