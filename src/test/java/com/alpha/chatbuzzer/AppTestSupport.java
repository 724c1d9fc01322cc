package com.alpha.chatbuzzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the chat server stand-in on loopback and points the started app at it. */
public abstract class AppTestSupport {
    protected ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, 0);
        server.start();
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

    /** The app keeps its state in statics; a new test starts from a new app. */
    @After
    public void stopServer() throws Exception {
        ConnectionHandler handler = (ConnectionHandler) field(ConnectionHandler.class, "instance").get(null);
        if (handler != null && handler.connection != null)
            handler.connection.disconnect();
        field(ConnectionHandler.class, "instance").set(null, null);
        field(ChatHistoryDb.class, "database").set(null, null);
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        CBApplication.chatsByJid.clear();
        CBApplication.unreadCounts.clear();
        CBApplication.openChats.clear();
        CBApplication.joinedRooms.clear();
        CBContactList.presenceStatus = 3;
        CBContactList.myStatusMessage = "";
        Glide.tearDown();
        server.stop();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Idles the main looper until the condition holds, for at most timeoutMs. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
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
