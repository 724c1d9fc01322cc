package com.alpha.chatbuzzer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.o;
import com.a.a.t;

import java.util.HashMap;
import java.util.Map;

import org.selnedor.xmpp.ad;
import org.selnedor.xmpp.ae;
import org.selnedor.xmpp.c_2;
import org.selnedor.xmpp.u;

public class ConnectionHandler {

	private static ConnectionHandler instance;
	public ad connection;
	public boolean connected = false;
	public String username = "", password = "";

	Context context;
	CBApplication app;
	public ConnectionHandler(Context context) {
		this.context = context;
		app = (CBApplication) context.getApplicationContext();

	}

	public static ConnectionHandler getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectionHandler(context);
			Log.i("ConnectionHandler"," crated");
		}
		return instance;
	}

	void broadcastMessageStatus(int status, String packetID){
		Intent intent = new Intent(
				"com.alpha.chatbuzz.MESSAGESTATUS")
				.putExtra("status", status)
				.putExtra("packetID",packetID);

		android.support.v4.b.c.a(
				context).a(intent);

	}

    void saveRoster(String roster)
    {
        connection.b(roster);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "rosterCache", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("roster", roster);
        editor.commit();
    }

	public final void reconnect(String username, String password) {

		this.username = username;
		this.password = password;

		try {

			login();
			Log.i("ConnectionHandler","reConnection Success " + CBApplication.serverDomain);
		} catch (Exception e) {
			Log.e("ConnectionHandler", "Error while connecting asynchronously",
					e);
		}

		connected = isConnected();
		if (connected )
		{
			saveLoginState();
			ChatHistoryDb.loadChatSafely();
		}

		broadcastConnected();

        if ( connected  )
        {
           connection.D();
           GcmService.scheduleRepeatingTask(context);
        }

	}

    public boolean isGcmLoggedIn() {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "savedValues", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("gcmLoggedIn", false);

    }

	void disconnectAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (connection != null) {
					try {
						connection.n();
					} catch (Exception e) {
					}
				}
			}
		}
		).start();
	}


	void loginFromPrefs() {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"savedValues", Context.MODE_PRIVATE);

		String un = sharedPref.getString("uname", "");
		String pw = sharedPref.getString("pw", "");

		try {
			reconnect(un, pw);
			requestRoster();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void createConnection() {
		if (connection != null)
			try {
				connection.n();
			} catch (Exception e) {
			}
		connection = new ad(new c_2(
				CBApplication.serverDomain,
				5222, CBApplication.conferenceDomain), context);
		app.setConnection(connection);
		CBApplication.openChats.clear();
	}

	void login() throws ae {
		Log.i("ConnectionHandler","Connecting");
		createConnection();
		connection.j();
		Log.i("ConnectionHandler","Logging In un = " + username);
		connection.a(username, password);
        app.onLoggedIn(connection);
		u.a(u.d.accept_all);
		sendPresence();
	}

	public boolean isConnected() {
		return connection != null && connection.f()
				&& connection.g();
	}

	void saveLoginState(){
		SharedPreferences sharedPref = context.getSharedPreferences(
				"savedValues", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("gcmLoggedIn", true);
		editor.commit();
		Log.i("ConnectionHandler", "Login Savwed ");
	}
	void broadcastConnected() {
		Intent intent = new Intent("com.alpha.chatbuzz.CONNECTED")
				.putExtra("isConnected", isConnected());

		android.support.v4.b.c.a(context).a(
				intent);
	}
	void sendPresence() {
		org.b.a.c.h presence = new org.b.a.c.h(org.b.a.c.h.b.available);
		org.b.a.c.h.a_2 presenceMode = org.b.a.c.h.a_2.available;

		// 3 = online, 1 = away, 2 = do not disturb, anything else = offline
		switch (CBContactList.presenceState) {
			case 3:
				presenceMode = org.b.a.c.h.a_2.available;
				presence.a(presenceMode);

				break;
			case 1:
				presenceMode = org.b.a.c.h.a_2.away;

				presence.a(presenceMode);
				break;
			case 2:
				presenceMode = org.b.a.c.h.a_2.dnd;

				presence.a(presenceMode);
				break;
			default:
				presence.a(org.b.a.c.h.b.unavailable);
				break;
		}

		presence.a(CBContactList.statusMessage);
		connection.a(presence);
		Log.i("Presense send ", presence.f());
	}
	void requestRoster()
	{
        String cacheRoster = getSavedRoster();
        if (!TextUtils.isEmpty(cacheRoster))
        {
            connection.b(cacheRoster);
        }
        String url = SecureStore.key1;
        l jsObjRequest = new l(
                1, url, new o.b<String>() {

					@Override
					public void a(String response) {
						Log.d("ConnectionHandler", "Roster Response: " + response.toString());

						if (response != null) {
							if (response.contains("jabber:iq:roster")) {

								saveRoster(response);

							}
						}
					}

				}, new o.a_2() {

					@Override
					public void a(t error) {
						Log.e("ConnectionHandler", "Login Error: " + error.getMessage());

					}
				}) {

			@Override
			protected Map<String, String> a() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);

				params.put("type", "getRoster");

				return params;
			}
		};
		jsObjRequest.a(new com.a.a.e(
				10000,
				1,
				1.0F));
		CBApplication.getInstance().addToRequestQueue(jsObjRequest, "req_roster");


	}

    String getSavedRoster() {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "rosterCache", Context.MODE_PRIVATE);
        String defaultValue = null;
        String roster = sharedPref.getString("roster", defaultValue);

        return roster;

    }


}
