/*
 * Serializes a privacy query: one list element per named list, holding that list's items.
 */
package org.selnedor.xmpp.packet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A jabber:iq:privacy query: privacy lists by name.
 */
public class Privacy extends IQ {
    /**
     * Insertion order is kept, so the lists are written in the order they were added.
     */
    private final Map<String, List<PrivacyItem>> itemLists = new LinkedHashMap<String, List<PrivacyItem>>();

    public Map<String, List<PrivacyItem>> getItemLists() {
        return itemLists;
    }

    @Override
    public boolean hasExtension(String elementName, String namespace) {
        return "query".equals(elementName) && "jabber:iq:privacy".equals(namespace);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:privacy\">");
        for (Map.Entry<String, List<PrivacyItem>> list : itemLists.entrySet()) {
            buf.append("<list");
            // The list name is escaped as XML text, and a null name leaves out the name attribute.
            attribute(buf, "name", list.getKey());
            buf.append('>');
            for (PrivacyItem item : list.getValue()) {
                buf.append(item.toXML());
            }
            buf.append("</list>");
        }
        return buf.append("</query>").toString();
    }
}
