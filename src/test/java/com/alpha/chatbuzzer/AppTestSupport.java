package com.alpha.chatbuzzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selnedor.xmpp.ConnectionConfiguration;
import org.selnedor.xmpp.XMPPConnection;

/** Starts the chat server stand-in on loopback and points the started app at it. */
public abstract class AppTestSupport {
    protected ChatServer server;
    private final List<XMPPConnection> peers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, 0);
        server.start();
        pointAppAt(server);
    }

    /** What a run sets after the app has started: the stand-in's addresses. */
    static void pointAppAt(ChatServer server) {
        String http = "http://127.0.0.1:" + server.httpPort();
        SecureStore.key1 = http + "/api";
        SecureStore.key2 = http + "/users";
        SecureStore.key3 = http + "/upload";
        SecureStore.key4 = http + "/avatar/full/";
        SecureStore.key5 = http + "/avatar/";
        SecureStore.key6 = http + "/report?";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ws_url", "ws://127.0.0.1:" + server.wsPort() + "/ws/").commit();
    }

    /** Another user, logged in through the app's XMPP layer as a second client on the stand-in. */
    protected XMPPConnection peer(String name) throws Exception {
        server.register(name, "secret");
        XMPPConnection peer = new XMPPConnection(new ConnectionConfiguration(CBApplication.serverDomain, 5222,
                CBApplication.conferenceDomain), RuntimeEnvironment.getApplication());
        peers.add(peer);
        peer.connect();
        peer.login(name, "secret");
        peer.connectSocket();
        idleUntil(() -> server.isOnline(name), 10000);
        return peer;
    }

    /** The app keeps its state in statics; a new test starts from a new app. */
    @After
    public void stopServer() throws Exception {
        for (XMPPConnection peer : peers)
            peer.disconnect();
        ConnectionHandler handler = (ConnectionHandler) field(ConnectionHandler.class, "instance").get(null);
        if (handler != null && handler.connection != null)
            handler.connection.disconnect();
        field(ConnectionHandler.class, "instance").set(null, null);
        // Trims still pending would delete rows of the next test's database.
        ((Timer) field(ChatHistoryDb.class, "timer").get(null)).cancel();
        field(ChatHistoryDb.class, "timer").set(null, new Timer());
        field(ChatHistoryDb.class, "database").set(null, null);
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        CBApplication.chatsByJid.clear();
        CBApplication.unreadCounts.clear();
        CBApplication.openChats.clear();
        CBApplication.roomParticipants.clear();
        CBContactList.presenceStatus = 3;
        CBContactList.myStatusMessage = "";
        Glide.tearDown();
        server.stop();
    }

    /** Robolectric creates no service on bind: create CBService as the host would and hand on its binder. */
    static CBService startChatService() {
        CBService service = Robolectric.buildService(CBService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CBService.class), service.onBind(null));
        return service;
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds, for at most timeoutMs. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Starts the activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The view tree with each view's id and text, one view a line. */
    static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0)
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
                    out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
        return out.toString();
    }
}
