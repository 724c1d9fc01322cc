/*
 * Serializes a roster query. Each item becomes an element carrying jid, name and subscription
 * attributes, with one group child per group name. Roster builds these packets to add or remove
 * contacts, and reads the items of incoming ones.
 */
package org.selnedor.xmpp.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * A jabber:iq:roster query: the roster items it carries.
 */
public class RosterPacket extends IQ {
    /**
     * Callers add items straight to this list; it is the one returned by getRosterItems.
     */
    private final List<Item> items = new ArrayList<Item>();

    public List<Item> getRosterItems() {
        return items;
    }

    @Override
    public boolean hasExtension(String elementName, String namespace) {
        // Matches the query child in the jabber:iq:roster namespace, which is what this packet's
        // XML carries.
        return "query".equals(elementName) && "jabber:iq:roster".equals(namespace);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
        for (Item item : items) {
            buf.append("<item");
            // Null fields are skipped, so a removal item carries only jid and
            // subscription="remove".
            attribute(buf, "jid", item.user);
            attribute(buf, "name", item.name);
            attribute(buf, "subscription", item.subscription);
            buf.append('>');
            // A null group array writes no group elements; each group name is escaped.
            if (item.groups != null) {
                for (String group : item.groups) {
                    element(buf, "group", group);
                }
            }
            buf.append("</item>");
        }
        return buf.append("</query>").toString();
    }

    /** One contact of the roster; subscription "remove" asks for its removal. */
    public static class Item {
        private final String user;
        private final String name;
        private final String subscription;
        private final String[] groups;

        public Item(String user, String name, String subscription, String[] groups) {
            this.user = user;
            this.name = name;
            this.subscription = subscription;
            this.groups = groups;
        }

        public String getUser() {
            return user;
        }

        public String getSubscription() {
            return subscription;
        }
    }
}
