/*
 * Manages the app's XMPP connection: building it, logging in, announcing presence, loading the
 * roster and reporting state through local broadcasts. reconnect is the main entry. It stores the
 * credentials and runs login (create, connect, authenticate, register with the application, send
 * presence). On success it saves a logged-in flag, loads chat history and starts the socket and
 * the repeating GCM task, and it broadcasts the state either way. loginFromPrefs drives reconnect
 * from saved credentials and then requests the roster, applying the cached copy first and then a
 * fresh HTTP reply that also refreshes the cache.
 */
package com.alpha.chatbuzzer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.selnedor.xmpp.ConnectionConfiguration;
import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.XMPPException;
import org.selnedor.xmpp.packet.Presence;

public class ConnectionHandler {

	/**
	 * This shared instance is created lazily by getInstance; the constructor is public as well, so
	 * other instances can also be made.
	 */
	private static ConnectionHandler instance;
	public XMPPConnection connection;
	public boolean connected = false;
	public String username = "", password = "";

	Context context;
	CBApplication app;
	public ConnectionHandler(Context context) {
		this.context = context;
		// The application context must be a CBApplication, or this cast throws ClassCastException.
		app = (CBApplication) context.getApplicationContext();

	}

	/**
	 * The Context from the first call is kept for the instance's lifetime, and later arguments are
	 * ignored.
	 */
	public static ConnectionHandler getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectionHandler(context);
			Log.i("ConnectionHandler"," crated");
		}
		return instance;
	}

	/**
	 * Receivers in this process get the status code and packet id under the extras status and
	 * packetID.
	 */
	void broadcastMessageStatus(int status, String packetID){
		Intent intent = new Intent(
				"com.alpha.chatbuzz.MESSAGESTATUS")
				.putExtra("status", status)
				.putExtra("packetID",packetID);

		LocalBroadcastManager.getInstance(
				context).sendBroadcast(intent);

	}

    void saveRoster(String roster)
    {
        // The stanza is applied to the live connection before it is cached, so connection must
        // already exist.
        connection.processStanza(roster);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "rosterCache", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("roster", roster);
        // commit writes synchronously, so the cache is stored before this returns.
        editor.commit();
    }

	public final void reconnect(String username, String password) {

		this.username = username;
		this.password = password;

		try {

			login();
			Log.i("ConnectionHandler","reConnection Success " + CBApplication.serverDomain);
		} catch (Exception e) {
			// Login failures are logged and not rethrown; success is judged afterwards by
			// isConnected.
			Log.e("ConnectionHandler", "Error while connecting asynchronously",
					e);
		}

		// The state is recomputed rather than assumed, because login can fail partway after the
		// connection exists.
		connected = isConnected();
		if (connected )
		{
			saveLoginState();
			ChatHistoryDb.loadChatSafely();
		}

		// The connected broadcast is sent whether or not login succeeded, and its extra carries
		// the current state.
		broadcastConnected();

        if ( connected  )
        {
           // connectSocket and the GcmService repeating task start only after a successful login.
           connection.connectSocket();
           GcmService.scheduleRepeatingTask(context);
        }

	}

    public boolean isGcmLoggedIn() {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "savedValues", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("gcmLoggedIn", false);

    }

	/**
	 * disconnect runs on a new thread, so the caller does not wait for it, and any exception it
	 * throws is discarded.
	 */
	void disconnectAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}
		).start();
	}


	/**
	 * Missing preferences yield an empty user name and password, which are passed to reconnect
	 * unchanged.
	 */
	void loginFromPrefs() {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"savedValues", Context.MODE_PRIVATE);

		String un = sharedPref.getString("uname", "");
		String pw = sharedPref.getString("pw", "");

		try {
			reconnect(un, pw);
			// requestRoster runs whether or not reconnect logged in.
			requestRoster();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any previous connection is disconnected first, with its errors ignored, and openChats is
	 * cleared whenever the connection is replaced.
	 */
	void createConnection() {
		if (connection != null)
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		// Port 5222 is the standard XMPP client port.
		connection = new XMPPConnection(new ConnectionConfiguration(
				CBApplication.serverDomain,
				5222, CBApplication.conferenceDomain), context);
		app.setConnection(connection);
		CBApplication.openChats.clear();
	}

	/**
	 * The order matters: the connection is created and connected before login, and presence goes
	 * out only once authenticated.
	 */
	void login() throws XMPPException {
		Log.i("ConnectionHandler","Connecting");
		createConnection();
		connection.connect();
		Log.i("ConnectionHandler","Logging In un = " + username);
		connection.login(username, password);
        app.onLoggedIn(connection);
		// Subscription requests from other users are accepted automatically.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		sendPresence();
	}

	public boolean isConnected() {
		// Both a live socket and completed authentication are required, and the result is false
		// while connection is null.
		return connection != null && connection.isConnected()
				&& connection.isAuthenticated();
	}

	void saveLoginState(){
		SharedPreferences sharedPref = context.getSharedPreferences(
				"savedValues", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		// Only this flag is stored, and isGcmLoggedIn reads it back with false as the default.
		editor.putBoolean("gcmLoggedIn", true);
		editor.commit();
		Log.i("ConnectionHandler", "Login Savwed ");
	}
	void broadcastConnected() {
		Intent intent = new Intent("com.alpha.chatbuzz.CONNECTED")
				.putExtra("isConnected", isConnected());

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				intent);
	}
	void sendPresence() {
		Presence presence = new Presence(Presence.Type.available);

		// 3 = online, 1 = away, 2 = do not disturb, anything else = offline
		switch (CBContactList.presenceStatus) {
			case 3:
				presence.setMode(Presence.Mode.available);

				break;
			case 1:
				presence.setMode(Presence.Mode.away);
				break;
			case 2:
				presence.setMode(Presence.Mode.dnd);
				break;
			default:
				presence.setType(Presence.Type.unavailable);
				break;
		}

		// The status message is attached in every case, including an unavailable presence.
		presence.setStatus(CBContactList.myStatusMessage);
		connection.sendPacket(presence);
		Log.i("Presense send ", presence.toXML());
	}
	void requestRoster()
	{
        // The cached roster is applied at once, before the network reply arrives; a null or empty
        // cache is skipped.
        String cacheRoster = getSavedRoster();
        if (!TextUtils.isEmpty(cacheRoster))
        {
            connection.processStanza(cacheRoster);
        }
        // key1 is the POST target, so initKeys must have run before this.
        String url = SecureStore.key1;
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("ConnectionHandler", "Roster Response: " + response.toString());

						if (response != null) {
							// Only replies containing the roster namespace jabber:iq:roster are
							// applied and cached, and all others are just logged.
							if (response.contains("jabber:iq:roster")) {

								saveRoster(response);

							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the cached roster stays as it was.
						Log.e("ConnectionHandler", "Login Error: " + error.getMessage());

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// The form posts the current username field together with type getRoster.
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);

				params.put("type", "getRoster");

				return params;
			}
		};
		// This sets a 10-second timeout with one retry, and the multiplier of 1.0 keeps the
		// retry's timeout at the same 10 seconds.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				1,
				1.0F));
		CBApplication.getInstance().addToRequestQueue(jsObjRequest, "req_roster");


	}

    String getSavedRoster() {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "rosterCache", Context.MODE_PRIVATE);
        // Returns null when nothing has been cached yet.
        return sharedPref.getString("roster", null);

    }


}
