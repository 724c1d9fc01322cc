/*
 * startup registers two local broadcast receivers, and shutdown removes them. The packet receiver
 * passes each PACKET extra to processStanza. processStanza parses the root element into a Message,
 * Presence or IQ, drops packets addressed to another account, and passes the rest to
 * XMPPConnection.fire together with the connection's listener map. A stream:error root closes the
 * connection through notifyConnectionError. The ping receiver calls pingOrReconnect only while the
 * connection is connected and authenticated. nextChild and skip keep the pull parser positioned on
 * element boundaries, so each parse method reads only the direct children of its element.
 */
package org.selnedor.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.selnedor.xmpp.packet.IQ;
import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.selnedor.xmpp.packet.Presence;
import org.selnedor.xmpp.packet.Privacy;
import org.selnedor.xmpp.packet.PrivacyItem;
import org.selnedor.xmpp.packet.RosterPacket;
import org.selnedor.xmpp.packet.XMPPError;
import org.selnedor.xmpp.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives the stanzas that the WebSocketSender broadcasts, parses them into packets and hands
 * them to the connection's packet listeners; also answers the periodic ping request.
 */
class PacketReader {
    private final XMPPConnection connection;
    /**
     * Guards against registering twice, so repeated calls to startup register only once until
     * shutdown clears the flag.
     */
    private boolean registered;

    private final BroadcastReceiver packetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processStanza(intent.getStringExtra("PACKET"));
        }
    };

    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connection.isConnected() && connection.isAuthenticated()) {
                connection.webSocketSender.pingOrReconnect();
            }
        }
    };

    PacketReader(XMPPConnection connection) {
        this.connection = connection;
    }

    synchronized void startup() {
        if (!registered) {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(connection.context);
            broadcasts.registerReceiver(packetReceiver, new IntentFilter("com.alpha.chatbuzz.GCM_PACKET"));
            broadcasts.registerReceiver(pingReceiver, new IntentFilter("com.alpha.chatbuzz.GCM_PING_REQUEST"));
            registered = true;
        }
    }

    synchronized void shutdown() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(connection.context);
        broadcasts.unregisterReceiver(packetReceiver);
        broadcasts.unregisterReceiver(pingReceiver);
        registered = false;
    }

    /** Closes the connection after an error and tells the connection listeners. */
    void notifyConnectionError(Exception e) {
        // The connection is marked closed before the sender is stopped and closed, and only then
        // are the listeners told.
        connection.connected = false;
        connection.webSocketSender.shutdown();
        connection.webSocketSender.clearAndClose();
        for (ConnectionListener listener : connection.connectionListeners) {
            listener.connectionClosedOnError(e);
        }
    }

    void processStanza(String xml) {
        // A broadcast without a PACKET extra is ignored.
        if (xml == null) {
            return;
        }
        Packet packet;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // plain names: "stream:error" and xmlns read as attributes
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // nextTag moves the parser to the start tag of the root element, and its name selects
            // the parser to use.
            parser.nextTag();
            String name = parser.getName();
            if ("message".equals(name)) {
                packet = parseMessage(parser);
            } else if ("presence".equals(name)) {
                packet = parsePresence(parser);
            } else if ("iq".equals(name)) {
                packet = parseIQ(parser);
            } else {
                // Any other root element is ignored; only stream:error closes the connection.
                if ("stream:error".equals(name)) {
                    notifyConnectionError(new XMPPException(parseError(parser)));
                }
                return;
            }
        } catch (XmlPullParserException | IOException | IllegalArgumentException e) {
            Log.w("PacketReader", "Unreadable stanza " + xml, e);
            return;
        }
        String user = connection.getUser();
        // The check applies only when both the to address and the user are known, and compares
        // their bare addresses without regard to case.
        if (packet.getTo() != null && user != null && !StringUtils.parseBareAddress(packet.getTo())
                .equalsIgnoreCase(StringUtils.parseBareAddress(user))) {
            return; // addressed to another account
        }
        XMPPConnection.fire(connection.recvListeners, packet);
    }

    private static Message parseMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A message with no type attribute gets the type normal.
        String type = parser.getAttributeValue(null, "type");
        Message message = new Message(parser.getAttributeValue(null, "to"),
                type == null ? Message.Type.normal : Message.Type.valueOf(type));
        addresses(parser, message);
        // Children other than body and error are skipped whole, so nested elements are never read
        // as children. nextText leaves the parser on the body's end tag, ready for the next call.
        while (nextChild(parser)) {
            if ("body".equals(parser.getName())) {
                message.setBody(parser.nextText());
            } else if ("error".equals(parser.getName())) {
                message.setError(parseError(parser));
            } else {
                skip(parser);
            }
        }
        return message;
    }

    private static Presence parsePresence(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getAttributeValue(null, "type");
        Presence presence = new Presence(type == null ? Presence.Type.available : Presence.Type.valueOf(type));
        addresses(parser, presence);
        while (nextChild(parser)) {
            if ("show".equals(parser.getName())) {
                // The show text is trimmed before lookup, so surrounding whitespace is accepted.
                presence.setMode(Presence.Mode.valueOf(parser.nextText().trim()));
            } else if ("status".equals(parser.getName())) {
                presence.setStatus(parser.nextText());
            } else if ("error".equals(parser.getName())) {
                presence.setError(parseError(parser));
            } else {
                skip(parser);
            }
        }
        return presence;
    }

    private static IQ parseIQ(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getAttributeValue(null, "type");
        String id = parser.getAttributeValue(null, "id");
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        IQ iq = null;
        XMPPError error = null;
        // If several roster or privacy queries appear, the last one wins. An error child is kept
        // separately and attached at the end.
        while (nextChild(parser)) {
            String namespace = parser.getAttributeValue(null, "xmlns");
            if ("query".equals(parser.getName()) && "jabber:iq:roster".equals(namespace)) {
                iq = parseRoster(parser);
            } else if ("query".equals(parser.getName()) && "jabber:iq:privacy".equals(namespace)) {
                iq = parsePrivacy(parser);
            } else if ("error".equals(parser.getName())) {
                error = parseError(parser);
            } else {
                skip(parser);
            }
        }
        if (iq == null) {
            // Any other query, or no child at all, produces a placeholder IQ whose child XML is
            // null, so it still carries its type, id and addresses.
            iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
        }
        // A missing type becomes "GET", and other values are upper-cased, so "result" becomes
        // RESULT.
        iq.setType(IQ.Type.valueOf(type == null ? "GET" : type.toUpperCase()));
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setError(error);
        return iq;
    }

    private static RosterPacket parseRoster(XmlPullParser parser) throws XmlPullParserException, IOException {
        RosterPacket roster = new RosterPacket();
        while (nextChild(parser)) {
            if ("item".equals(parser.getName())) {
                // An item's attributes are read at its start tag. The skip below then moves past
                // its end tag, and also past any child that is not an item.
                roster.getRosterItems().add(new RosterPacket.Item(parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "subscription"), null));
            }
            skip(parser);
        }
        return roster;
    }

    private static Privacy parsePrivacy(XmlPullParser parser) throws XmlPullParserException, IOException {
        Privacy privacy = new Privacy();
        while (nextChild(parser)) {
            if ("list".equals(parser.getName())) {
                String listName = parser.getAttributeValue(null, "name");
                List<PrivacyItem> items = new ArrayList<PrivacyItem>();
                // Reads the items of one list. A missing order gives 0, and the action is true
                // only for "allow".
                while (nextChild(parser)) {
                    if ("item".equals(parser.getName())) {
                        String order = parser.getAttributeValue(null, "order");
                        items.add(new PrivacyItem(parser.getAttributeValue(null, "type"),
                                parser.getAttributeValue(null, "value"),
                                "allow".equals(parser.getAttributeValue(null, "action")),
                                order == null ? 0 : Integer.parseInt(order)));
                    }
                    skip(parser);
                }
                // The item lists are keyed by list name, so a later list with the same name
                // replaces the earlier one.
                privacy.getItemLists().put(listName, items);
            } else {
                skip(parser);
            }
        }
        return privacy;
    }

    /** The condition of an error element: its first child other than text. */
    private static XMPPError parseError(XmlPullParser parser) throws XmlPullParserException, IOException {
        String condition = null;
        while (nextChild(parser)) {
            // For example, <error><item-not-found/><text>x</text></error> gives "item-not-found".
            // An error with no child except text gives a null condition.
            if (condition == null && !"text".equals(parser.getName())) {
                condition = parser.getName();
            }
            skip(parser);
        }
        return new XMPPError(condition);
    }

    private static void addresses(XmlPullParser parser, Packet packet) {
        packet.setPacketID(parser.getAttributeValue(null, "id"));
        packet.setTo(parser.getAttributeValue(null, "to"));
        packet.setFrom(parser.getAttributeValue(null, "from"));
    }

    /** Moves to the next child element of the current one; false at the current one's end. */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        // Text and other events are passed over. An END_TAG here belongs to the current element,
        // because every child is finished with skip or nextText before the next call.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
        return false;
    }

    /** Moves to the end tag of the current element. */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth starts at 1 for the current start tag. For <a><b/></a> entered at <a>: <b> makes
        // it 2, </b> makes it 1 and </a> makes it 0. END_DOCUMENT also decrements, so a truncated
        // stanza ends the loop.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                depth--;
            }
        }
    }
}
