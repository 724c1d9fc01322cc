package org.selnedor.xmpp.util;

/**
 * JID and XML text helpers.
 */
public class StringUtils {

    /** The user part of a JID (before '@'), or "" when there is none. */
    public static String parseName(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        return at <= 0 ? "" : jid.substring(0, at);
    }

    /** The JID without its resource (user@domain). */
    public static String parseBareAddress(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** Escapes text for use in XML content and attribute values. */
    public static String escapeForXML(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
