/*
 * Carries an XMPP connection's outgoing packets over a WebSocket on Android. sendPacket runs the
 * interceptors, sets the sender and passes the XML to MessageSender. Its background task writes
 * the XML as JSON when the socket is open and a pong came within 35 seconds, and otherwise stores
 * it in default shared preferences under packets. Incoming text is either a pong, which resends
 * the stored packets, an XML stanza broadcast locally, or a JSON delivery status. pingOrReconnect
 * keeps the socket alive and rebuilds it after a local IP change or when it is not open. A writer
 * thread takes packets from a bounded queue and dispatches whatever is left when it closes.
 */
package org.selnedor.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.selnedor.xmpp.packet.Message;
import org.selnedor.xmpp.packet.Packet;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebSocketSender {
    /**
     * flag to indicate if writing/writer thread is closing connection
     **/
    private boolean closed;
    /**
     * Replaced by every connect call; null until the first one.
     */
    private WebSocketClient socket;
    private XMPPConnection connection;
    private Thread writerThread;
    private Thread listenerThread;
    /**
     * Starts at construction time, so sends go straight to an open socket for the first 35 seconds
     * even before any pong.
     */
    private long lastPongTime = System.currentTimeMillis();
    /**
     * Local address seen at connect, compared in pingOrReconnect to spot a network change.
     */
    private String lastIp = null;
    /**
     * Also the lock that sendPacket and the writer's final flush hold while dispatching.
     */
    MessageSender messageSender;
    private long lastActivityTime = System.currentTimeMillis(); // last time a packet was taken from the queue
    /**
     * Holds at most 500 packets; fair mode lets blocked threads in by arrival order.
     */
    private final BlockingQueue<Packet> outgoingQueue


            = new ArrayBlockingQueue<Packet>(500,
            true);
    Context context;
    protected WebSocketSender(XMPPConnection connection, Context context) {
        this.connection = connection;
        messageSender = new MessageSender();
        this.context = context;
        createWriterThread();
    }


    /**
     * Reads a JSON array of strings stored under key; a missing key or unparsable JSON gives an
     * empty list.
     */
    public static ArrayList<String> readStringList(Context context, String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        ArrayList<String> list = new ArrayList<String>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static void saveStringList(Context context, String key,
                                      ArrayList<String> list) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        // An empty list stores null, which Android's editor treats as removing the key, so a later
        // read returns an empty list.
        String json = !list.isEmpty() ? array.toString() : null;
        editor.putString(key, json);
        editor.commit();
    }

    private void writePackets(Thread thisThread) {
        try {
            openStream();
            // Take packets from the queue.
            while (!closed && (writerThread == thisThread)) {
                Packet packet = nextPacket();
                if (packet != null) {
                    synchronized (messageSender) {
                        lastActivityTime = System.currentTimeMillis();

                    }
                }
            }
            try {
                synchronized (messageSender) {
                    // Flush out the rest of the queue.

                    while (!outgoingQueue.isEmpty()) {
                        Packet packet = outgoingQueue.remove();
                        dispatchPacket(packet.toXML(), packet.getPacketID());

                    }
                }
            }
            catch (Exception e){

                e.printStackTrace();
            }
            outgoingQueue.clear();
        }
        catch (IOException ioe) {
            // Only report the error if the connection was not closed on purpose.
            if (!(closed || connection.isSocketClosed())) {
                // Setting closed first also makes sendPacket ignore later packets.
                closed = true;
                if (connection.packetReader != null) {
                    connection.packetReader.notifyConnectionError(ioe);
                }
            }
        }

    }

    /**
     * Returns the first non-loopback address found while walking the interfaces in enumeration
     * order, which may be IPv6; null when there is none or the interfaces cannot be listed.
     */
    public static String getLocalIp() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr
                            .nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toString();
                        Log.i("IP address", "" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("GetIP error", ex.toString());

        }
        return null;
    }

    /**
     * Returns the next available packet from the queue for writing.
     *
     * @return the next packet for writing.
     */
    private Packet nextPacket() {
        Packet packet = null;
        // Wait until there's a packet or we're done.
        while (!closed && (packet = outgoingQueue.poll()) == null) {
            try {
                synchronized (outgoingQueue) {
                    outgoingQueue.wait();
                }
            }
            catch (InterruptedException ie) {
                // Do nothing
            }
        }
        return packet;
    }

    protected void createWriterThread() {
        closed = false;
        writerThread = new Thread() {
            @Override
            public void run() {
                // Passing the thread itself lets writePackets notice when it has been replaced.
                writePackets(this);
            }
        };
        writerThread.setName("Smack Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }

    void setWriter(Writer writer) {

    }

    /**
     * Examples: pong updates lastPongTime and resends stored packets; text starting with < is
     * broadcast locally under PACKET; {"STATUS":"m7"} reports packet m7 as delivered. JSON without
     * STATUS is ignored, and other text fails to parse and is only logged.
     */
    void handleMessage(String message) {

        if (message != null) {
            try {

                if (message.equals("pong")) {
                    lastPongTime = System.currentTimeMillis();
                    Log.i("Websocket", "Ping successss");
                    // Resending right after the pong means MessageSender's 35-second check passes,
                    // so stored packets go out directly while the socket is open.
                    resendUnsent();

                    return;
                } else if (message.startsWith("<")) {
                    Intent intent = new Intent("com.alpha.chatbuzz.GCM_PACKET");
                    intent.putExtra("PACKET", message);
                    LocalBroadcastManager.getInstance(connection.context)
                            .sendBroadcast(intent);
                    Log.i("Websocket packet ", message);
                } else {
                    JSONObject response = new JSONObject(message);
                    if (response.has("STATUS")) {
                        notifyDelivered(true, response.getString("STATUS"));
                        Log.i("Websocket status for ", response.getString("STATUS"));


                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each call starts its own background send task; id is used only to report a failed delivery.
     */
    void dispatchPacket(String source, String id) {
        Bundle data = new Bundle();
        data.putString("PACKET", source);
        messageSender.send(data, id);

    }

    public void sendPacket(final Packet packet) {
        if(!closed) {
            // Invoke interceptors for the new packet that is about to be sent. Interceptors
            // may modify the content of the packet.
            connection.firePacketInterceptors(packet);
            try {
                synchronized (messageSender) {
                    // The sender is set to the connection's user before the packet is serialised.
                    packet.setFrom(connection.getUser());

                    String id = null;
                    // Only message packets pass their ID on, so only they can get a
                    // failed-delivery notice.
                    if (packet instanceof Message) {
                        id = packet.getPacketID();

                    }

                    dispatchPacket(packet.toXML(), id);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // On failure the sending listeners below are not fired.
                return;
            }
            // Invoke packet listeners for the new packet that was sent.
            connection.firePacketSendingListeners(packet);
        }
    }

    void notifyDelivered(boolean status, String packetID) {
        Intent intent = new Intent("com.alpha.chatbuzz.GCM_PACKET_DELIVERED");
        // 2 for a delivered status, 1 otherwise.
        intent.putExtra("status", status ? 2 : 1);
        intent.putExtra("packetID", packetID);
        LocalBroadcastManager.getInstance(connection.getContext()).sendBroadcast(
                intent);

    }

    String getUsername() {
        String from = connection.getUser();
        // Keeps the part before the first @, so user@host/res gives user; with no @, or @ first,
        // the whole string is kept.
        from = from.indexOf('@') > 0 ? from.substring(0, from.indexOf('@'))
                : from;
        return from;
    }

    String extractPacketId(String packet) {
        if (!packet.contains("<message")) {
            return null;
        } else {
            if (packet.contains("id=")) {
                // Skips the four characters id=" and reads up to the next double quote, so
                // <message id="m7" ...> gives m7. Only message stanzas with a double-quoted id
                // yield a value, and the first id= in the text is the one read.
                int start = packet.indexOf("id=") + 4;
                return packet.substring(start, packet.indexOf("\"", start));
            } else {
                return null;
            }
        }
    }

    public void connect() {
        URI url = null;
        try {
            // The endpoint comes from the ws_url preference, with a built-in default; an invalid
            // URI leaves the old socket in place and returns.
            url = new URI(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("ws_url", "ws://messaging.example:7070/ws/"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        socket = new WebSocketClient(url,
                new Draft_17()) {

            @Override
            public void onError(Exception ex) {

                Log.i("Websocket", "Error " + ex.getMessage());
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.i("Websocket", "Opened");

                // On open the client identifies the user with {"USER":"name"}; pingOrReconnect
                // sends the same message as its keepalive.
                WebSocketSender.this.socket.send("{\"USER\":\""
                        + getUsername() + "\"}");

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void onMessage(String message) {
                handleMessage(message);

            }

        };
        // connect starts the client's own thread and returns before the socket opens, so lastIp is
        // recorded at once.
        socket.connect();

        lastIp = getLocalIp();
    }

    void saveUnsentPacket(String packet) {
        // Appends by reading the stored list, adding the packet and writing the list back.
        ArrayList<String> list = readStringList(context, "packets");
        list.add(packet);
        saveStringList(context, "packets", list);

    }

    void resendUnsent() {
        ArrayList<String> packets = readStringList(context, "packets");
        // Cleared before the sends, so a packet the send task saves again is kept.
        clearSavedPackets();
        for (String packet : packets) {
            dispatchPacket(packet, extractPacketId(packet));
            Log.i("Unsent packet via ws " + extractPacketId(packet), packet);

        }
    }

    /**
     * Setting closed stops sendPacket and the writer loop; notifyAll frees the writer if it waits
     * in nextPacket.
     */
    public void shutdown() {
        closed = true;
        // Wake up the writer thread.
        synchronized (outgoingQueue) {
            outgoingQueue.notifyAll();
        }
        // Wake up the listener thread.
        if (listenerThread != null) {
            listenerThread.interrupt();

        }
    }

    void clearAndClose() {
        // Drops the connection's interceptors and send listeners, then closes the socket; closed
        // is left unchanged.
        connection.interceptors
                .clear();
        connection.sendListeners
                .clear();
        if (socket != null) {
            socket.close();
        }
    }

    void sendLastSeen() {
        Bundle data = new Bundle();

        // The LASTSEEN bundle has no ID, and if the socket is not live it is neither sent nor
        // stored.
        data.putString("LASTSEEN", connection.getUser());
        messageSender.send(data, null);
    }

    void reconnectOnIpChange() {
        Log.i("wsPing", "ip changed");

        // Closes the old socket, then builds and opens a fresh one from the current preference
        // URL.
        if (socket != null) {
            socket.close();
        }
        connect();

    }


    void pingOrReconnect() {
        try {
            synchronized (socket) {
                String ip = getLocalIp();
                // A change counts only when both addresses are known, so a null address alone does
                // not force a reconnect.
                if (ip != null && lastIp != null && !ip.equals(lastIp)) {

                    reconnectOnIpChange();
                } else {

                    // An open socket gets the identify message as a ping; a socket that is not
                    // open is rebuilt.
                    if (socket != null && socket.getConnection().isOpen()) {
                        socket.send("{\"USER\":\""
                                + getUsername() + "\"}");
                        Log.i("wsPing", "send ping");

                    } else if (socket != null && !socket.getConnection().isOpen()) {
                        reconnectOnIpChange();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the XMPP stream header; it is not sent anywhere.
    void openStream() throws IOException {

        StringBuilder stream = new StringBuilder();
        stream.append("<stream:stream");
        stream.append(" to=\"").append(connection.getServiceName()).append("\"");


        stream.append(" xmlns=\"jabber:client\"");


        stream.append(" xmlns:stream=\"http://etherx.jabber.org/streams\"");


        stream.append(" version=\"1.0\">");

    }

    void clearSavedPackets() {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("packets")
                .commit();
    }

    /**
     * Sends each bundle on a fresh AsyncTask; task holds only the most recent one and is cleared
     * when it finishes.
     */
    public class MessageSender {

        AsyncTask<Void, Void, String> task;
        AtomicInteger messageCounter = new AtomicInteger();

        public void send(final Bundle bundle, final String id) {
            task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String msgId = Integer
                            .toString(messageCounter.incrementAndGet());
                    // Example: with a pong at 0 s, a send at 30 s goes straight out, and one at 40
                    // s is stored until a later pong resends it.
                    try {

                        // Send directly only while the socket is open and a pong arrived within 35 seconds.
                        if (socket != null && socket.getConnection().isOpen() && lastPongTime > System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(35)) {
                            JSONObject jsonparams = new JSONObject();

                            // PACKET takes precedence over LASTSEEN.
                            if (bundle.containsKey("PACKET")) {
                                jsonparams.put("PACKET", bundle
                                        .get("PACKET"));
                            } else if (bundle.containsKey("LASTSEEN")) {
                                jsonparams.put("LASTSEEN", bundle
                                        .get("LASTSEEN"));
                            }

                            socket.send(jsonparams.toString());

                            Log.d("MessageSender",
                                    "We  bsocket send packet: "
                                            + jsonparams.toString());

                        } else {

                            // Only PACKET bundles are stored for later; others are dropped.
                            if (bundle.containsKey("PACKET")) {
                                saveUnsentPacket(bundle.getString("PACKET"));
                            }
                        }
                    } catch (Exception e) {
                        Log.d("MessageSender", "Exception: " + e);
                        e.printStackTrace();
                        // The failure notice goes only to sends with an ID, which come only from
                        // message packets.
                        if (id != null && id.trim() != "") {
                            notifyDelivered(false,
                                    id);

                        }

                    }

                    return "Message ID: " + msgId + " Sent.";
                }

                @Override
                protected void onPostExecute(String result) {

                    task = null;
                }

            };

            task.execute(null, null, null);
        }
    }
}
