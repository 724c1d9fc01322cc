/*
 * Stands in for the app's chat/HTTP backend, which cannot be had here: a WebSocket router for
 * the app's JSON frames ({"USER":..}, {"PACKET":..}, {"LASTSEEN":..}) with rosters, presence and
 * chat rooms, plus the HTTP API of HttpApi. Accounts, rosters and avatars live in memory.
 * Binds 127.0.0.1 only. Run: java chatserver.ChatServer <wsPort> <httpPort>
 */
package chatserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

public class ChatServer {
    static final String DOMAIN = "localhost";
    static final String ROOMS = "conference." + DOMAIN;
    static final String CONFLICT = "<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>";
    static final String SHUTDOWN = "<stream:error><system-shutdown xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>";

    final Map<String, String> accounts = new LinkedHashMap<>();            // name -> password
    final Map<String, Map<String, String>> rosters = new HashMap<>();      // name -> contact JID -> name
    final Map<String, Long> lastSeen = new HashMap<>();                    // name -> millis
    public final List<String[]> reports = new ArrayList<>();                      // {user, touser}
    public final Map<String, byte[]> avatars = new HashMap<>();                   // JID -> image
    final Map<String, String> avatarTypes = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();        // name -> bound socket
    private final Map<WebSocket, String> users = new HashMap<>();
    private final Map<String, Element> presences = new HashMap<>();        // name -> last broadcast presence
    private final Map<String, Map<String, String>> rooms = new HashMap<>(); // room -> nick -> name
    private final Map<String, String> pendingIqs = new HashMap<>();        // iq id -> name of the asker

    private final WebSocketServer ws;
    private final HttpServer http;

    public ChatServer(int wsPort, int httpPort) throws IOException {
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }
        };
        http = HttpApi.create(this, new InetSocketAddress("127.0.0.1", httpPort));
    }

    /** Starts both servers and waits (at most 5 s) until the WebSocket port accepts. */
    public void start() throws IOException {
        ws.start();
        http.start();
        for (int i = 0; i < 100; i++) {
            if (ws.getPort() > 0) {
                try (Socket probe = new Socket("127.0.0.1", ws.getPort())) {
                    return;
                } catch (IOException notYet) {
                    // not listening yet
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("WebSocket server did not start");
    }

    /**
     * Sends each open socket a system-shutdown stream error, as a server going down does, then stops
     * both; the WebSocket server from a daemon thread, since its stop can hang.
     */
    public void stop() {
        synchronized (this) {
            for (WebSocket socket : users.keySet()) {
                try {
                    socket.send(SHUTDOWN);
                } catch (WebsocketNotConnectedException closing) {
                    // already closed or closing
                }
            }
        }
        http.stop(0);
        Thread stopper = new Thread(() -> {
            try {
                ws.stop();
            } catch (Exception ignored) {
                // stopping anyway
            }
        });
        stopper.setDaemon(true);
        stopper.start();
        try {
            stopper.join(3000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public int wsPort() {
        return ws.getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Registers an account; false for an empty or taken name. */
    public synchronized boolean register(String name, String password) {
        if (name == null || name.isEmpty() || accounts.containsKey(name)) {
            return false;
        }
        accounts.put(name, password == null ? "" : password);
        lastSeen.put(name, System.currentTimeMillis());
        return true;
    }

    /** Closes the user's socket, as a dropped network would. */
    public void drop(String name) {
        WebSocket socket;
        synchronized (this) {
            socket = sockets.get(name);
        }
        if (socket != null) {
            socket.close(CloseFrame.GOING_AWAY);
        }
    }

    public synchronized boolean isOnline(String name) {
        return sockets.containsKey(name);
    }

    synchronized boolean checkLogin(String name, String password) {
        return name != null && accounts.containsKey(name) && accounts.get(name).equals(password);
    }

    /** The stored roster of name as a roster result IQ. */
    synchronized String rosterXml(String name) {
        StringBuilder xml = new StringBuilder("<iq type=\"result\" id=\"roster-" + System.currentTimeMillis()
                + "\" to=\"" + esc(jid(name)) + "\"><query xmlns=\"jabber:iq:roster\">");
        for (Map.Entry<String, String> item : rosterOf(name).entrySet()) {
            xml.append("<item jid=\"").append(esc(item.getKey())).append("\" name=\"").append(esc(item.getValue()))
                    .append("\" subscription=\"both\"/>");
        }
        return xml.append("</query></iq>").toString();
    }

    private synchronized void closed(WebSocket conn) {
        String name = users.remove(conn);
        if (name != null && sockets.get(name) == conn) {
            sockets.remove(name);
            lastSeen.put(name, System.currentTimeMillis());
        }
    }

    private synchronized void received(WebSocket conn, String text) {
        String[] pair = firstPair(text);
        if ("USER".equals(pair[0])) {
            bind(conn, pair[1]);
        } else if ("LASTSEEN".equals(pair[0])) {
            lastSeen.put(name(pair[1]), System.currentTimeMillis());
        } else if ("PACKET".equals(pair[0]) && users.containsKey(conn)) {
            route(users.get(conn), pair[1]);
        }
    }

    /** Binds the socket to the user; an older socket of the user gets a conflict stream error. */
    private void bind(WebSocket conn, String name) {
        WebSocket old = sockets.put(name, conn);
        users.put(conn, name);
        lastSeen.put(name, System.currentTimeMillis());
        conn.send("pong");
        if (old != conn) {
            if (old != null) {
                users.remove(old);
                if (old.isOpen()) {
                    old.send(CONFLICT);
                }
            }
            for (String contact : contactsOf(name)) {
                if (presences.containsKey(contact) && sockets.containsKey(contact)) {
                    deliver(name, addressed(presences.get(contact), jid(name)));
                }
            }
        }
    }

    private void route(String user, String xml) {
        Element stanza = parse(xml);
        if (stanza == null) {
            return;
        }
        String kind = stanza.getTagName();
        String to = stanza.getAttribute("to");
        String type = stanza.getAttribute("type");
        String id = stanza.getAttribute("id");
        if (to.isEmpty() || to.equals(DOMAIN)) {
            if (kind.equals("presence")) {
                presences.put(user, stanza);
                deliverEach(contactsOf(user), stanza);
            } else if (kind.equals("iq")) {
                serverIq(user, stanza, type, id);
            }
        } else if (domain(to).equals(ROOMS)) {
            room(user, stanza, kind, to, type);
        } else {
            if (kind.equals("iq") && (type.equals("get") || type.equals("set"))) {
                pendingIqs.put(id, user);
            } else if (kind.equals("iq")) {
                pendingIqs.remove(id);
            }
            deliver(name(to), xml);
        }
        if (kind.equals("message") && !id.isEmpty()) {
            deliver(user, "{\"STATUS\":\"" + jsonEsc(id) + "\"}");
        }
    }

    /** A roster change of the user, or an answer to an IQ routed earlier. */
    private void serverIq(String user, Element iq, String type, String id) {
        Element query = firstChild(iq);
        if (type.equals("set") && query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))) {
            Map<String, String> roster = rosterOf(user);
            for (Node n = query.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals("item")) {
                    Element item = (Element) n;
                    String contact = bare(item.getAttribute("jid"));
                    if (item.getAttribute("subscription").equals("remove")) {
                        roster.remove(contact);
                    } else {
                        roster.put(contact, item.getAttribute("name"));
                    }
                }
            }
            deliver(user, addressed(iq, jid(user)));
        } else if (type.equals("result") || type.equals("error")) {
            String asker = pendingIqs.remove(id);
            if (asker != null) {
                deliver(asker, serialize(iq));
            }
        }
    }

    private void room(String user, Element stanza, String kind, String to, String type) {
        String room = bare(to);
        Map<String, String> occupants = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
        if (kind.equals("presence")) {
            String nick = to.substring(to.indexOf('/') + 1);
            if (!to.contains("/") || nick.isEmpty() || (occupants.containsKey(nick) && !occupants.get(nick).equals(user))) {
                return;
            }
            if (type.equals("unavailable")) {
                if (occupants.containsKey(nick)) {
                    stanza.setAttribute("from", room + "/" + nick);
                    deliverEach(occupants.values(), stanza);
                    occupants.remove(nick);
                }
                return;
            }
            for (String other : occupants.keySet()) {
                if (!other.equals(nick)) {
                    deliver(user, "<presence from=\"" + esc(room + "/" + other) + "\" to=\"" + esc(jid(user)) + "\"/>");
                }
            }
            occupants.put(nick, user);
            stanza.setAttribute("from", room + "/" + nick);
            deliverEach(occupants.values(), stanza);
        } else if (kind.equals("message") && type.equals("groupchat")) {
            for (Map.Entry<String, String> sender : occupants.entrySet()) {
                if (sender.getValue().equals(user)) {
                    stanza.setAttribute("from", room + "/" + sender.getKey());
                    deliverEach(occupants.values(), stanza);
                    return;
                }
            }
        }
    }

    /** The user's roster contacts and the users whose roster holds the user. */
    private Set<String> contactsOf(String name) {
        Set<String> contacts = new LinkedHashSet<>();
        for (String contact : rosterOf(name).keySet()) {
            contacts.add(name(contact));
        }
        for (Map.Entry<String, Map<String, String>> roster : rosters.entrySet()) {
            if (roster.getValue().containsKey(jid(name))) {
                contacts.add(roster.getKey());
            }
        }
        return contacts;
    }

    private Map<String, String> rosterOf(String name) {
        return rosters.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    private void deliver(String name, String text) {
        WebSocket socket = sockets.get(name);
        if (socket != null && socket.isOpen()) {
            socket.send(text);
        }
    }

    /** The stanza to each of the users, addressed to each. */
    private void deliverEach(Collection<String> names, Element stanza) {
        for (String name : names) {
            deliver(name, addressed(stanza, jid(name)));
        }
    }

    static String jid(String name) {
        return name + "@" + DOMAIN;
    }

    static String name(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String domain(String jid) {
        String bare = bare(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String addressed(Element stanza, String to) {
        stanza.setAttribute("to", to);
        return serialize(stanza);
    }

    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String jsonEsc(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The first "key":"value" pair of a JSON object such as {"PACKET":"<message .../>"}. */
    static String[] firstPair(String json) {
        StringBuilder[] parts = {new StringBuilder(), new StringBuilder()};
        int part = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (!inString) {
                if (c == '"') {
                    inString = true;
                    if (++part == 2) {
                        break;
                    }
                }
                continue;
            }
            if (c == '"') {
                inString = false;
                continue;
            }
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: c = e;
                }
            }
            parts[part].append(c);
        }
        return new String[] {parts[0].toString(), parts[1].toString()};
    }
}
