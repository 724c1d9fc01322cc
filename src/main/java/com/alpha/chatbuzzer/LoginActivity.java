/*
 * Logs the user in in two stages. First it posts the credentials to a server with Volley. If the
 * JSON reply has "error" false, it asks the bound CBService to log in, then waits for a local
 * "CONNECTED" broadcast to open the contact list or report failure. If the login starts before the
 * service binder arrives, loginPending defers it to onServiceConnected. Otherwise that callback
 * tries automatic login. Form values are saved in the "savedValues" preferences, and the password
 * is kept only when the remember box is checked. An existing connection at creation skips straight
 * to the contact list.
 */
package com.alpha.chatbuzzer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements
		View.OnClickListener {
	
	/**
	 * A new dialog is made for each attempt. It is closed on every failure path and on a
	 * successful "CONNECTED" broadcast.
	 */
	ProgressDialog progressDialog;

	/**
	 * Returns false when no network is active, as well as when the active one is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return (networkInfo != null)
				&& networkInfo.isConnected();
	}

	/**
	 * Trims the text, so a field holding only spaces reads as empty and fails
	 * readCredentialsFromForm.
	 */
	String readText(EditText txt) {
		return txt.getText().toString().trim();
	}

	/**
	 * The gcmToken argument is posted as the "token" parameter.
	 */
	void performLogin(final String gcmToken) {

		StringRequest strReq = new StringRequest(Request.Method.POST,
				SecureStore.key1,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("ActivityLogin",
								"Login Response: "
										+ response
												.toString());

						try {
							JSONObject jObj = new JSONObject(
									response);
							// getBoolean throws JSONException if "error" is missing or not a
							// boolean, which leads to the catch branch below.
							boolean error = jObj
									.getBoolean("error");

							if (!error) {
								// The progress dialog stays open here, because the result of the
								// service login arrives later as a "CONNECTED" broadcast.
								connectAndAuthenticate();

							} else {

								// Error
								String errorMsg = jObj
										.getString("message");
								Toast.makeText(
										getApplicationContext(),
										errorMsg,
										Toast.LENGTH_LONG)
										.show();
								dismissProgressDialog();

							}
						} catch (JSONException e) {
							// JSON error
							e.printStackTrace();
							Toast.makeText(
									getApplicationContext(),
									"Json error: "
											+ e.getMessage(),
									Toast.LENGTH_LONG)
									.show();
							dismissProgressDialog();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("ActivityLogin",
								"Login Error: "
										+ error.getMessage());
						Toast.makeText(
								getApplicationContext(),
								"Connectionr error!",
								Toast.LENGTH_LONG).show();
						dismissProgressDialog();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to login url
				Map<String, String> params = new HashMap<String, String>();
				// getParams runs when Volley builds the request body, so it sends the username and
				// password fields as they are at that moment.
				params.put("username", username);
				params.put("password", password);
				params.put("resource", "Smack");

				params.put("token", gcmToken);

				params.put("type", "login");

				return params;
			}

		};

		// A 20-second timeout with one retry. The multiplier of 1.0 keeps the retry's timeout at
		// 20 seconds.
		strReq.setRetryPolicy(new DefaultRetryPolicy(20000,
				1, 1.0F));

		CBApplication.getInstance().addToRequestQueue(
				strReq, "req_login");

	}

	private CBService.CBServiceBinder service;
	private boolean bound = false;
	/**
	 * Set when a login is wanted before the service is bound; onServiceConnected clears it and
	 * continues the login.
	 */
	private boolean loginPending = false;
	private final ServiceConnection connection = new ServiceConnectionImpl();

	private class ServiceConnectionImpl implements
			ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName cname,
				IBinder binder) {
			service = (CBService.CBServiceBinder) binder;
			bound = true;
			// A pending login takes priority. Otherwise every bind, including the one made on each
			// resume, checks for a saved automatic login.
			if (loginPending) {
				loginPending = false;
				connectAndAuthenticate();
			} else
				autoLoginIfSaved();
		}

		@Override
		public void onServiceDisconnected(ComponentName cname) {
			service = null;
			bound = false;
			Log.i("ActivityLogin", "Service disconnected");
		}
	}

	boolean isNotEmpty(String text) {
		return !TextUtils.isEmpty(text);
	}

	private ConnectedReceiver receiver;

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(connection);
		if (receiver != null) {
			LocalBroadcastManager
					.getInstance(this)
					.unregisterReceiver(receiver);
		}

	}

	private class ConnectedReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				Intent intent) {
			// The receiver is registered only for this action, and the check also guards against
			// other intents.
			if (intent.getAction().equals(
					"com.alpha.chatbuzz.CONNECTED")) {
				boolean connected = intent.getBooleanExtra(
						"isConnected", false);
				if (connected) {
					Toast.makeText(LoginActivity.this,
							"Logged In As " + username,
							Toast.LENGTH_LONG).show();

					dismissProgressDialog();

					// Opening the contact list also finishes this activity.
					openContactList();
				} else {
					Toast.makeText(LoginActivity.this,
							"Login Failed",
							Toast.LENGTH_LONG).show();
					dismissProgressDialog();
				}
			}
		}
	}

	void setupAds() {
		AdView adView = (AdView) this
				.findViewById(R.id.adView);
		// The two test devices are read from string resources.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getString(R.string.test_device))
				.addTestDevice(getString(R.string.test_device1))
				.build();
		adView.loadAd(adRequest);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A single receiver is created once and re-registered on each resume, matching the
		// unregister in onPause.
		if (receiver == null)
			receiver = new ConnectedReceiver();

		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(receiver,
						new IntentFilter(
								"com.alpha.chatbuzz.CONNECTED"));
		Intent serviceIntent = new Intent(this,
				CBService.class);
		bindService(serviceIntent, connection,
				Context.BIND_AUTO_CREATE);
	}

	void autoLoginIfSaved() {

		SharedPreferences prefs = getSharedPreferences(
				"savedValues", MODE_PRIVATE);

		boolean alreadyConnected = prefs.getBoolean(
				"gcmLoggedIn", false);

		// Automatic login needs the saved flag and no live ConnectionHandler connection.
		// attemptLogin reads the form that loadSavedCredentials filled. If the password was not
		// remembered, the field is empty and the attempt stops with the "Enter Username And
		// Password" toast.
		if (alreadyConnected
				&& !ConnectionHandler.getInstance(this).connected)
			attemptLogin();
	}

	void loadSavedCredentials() {
		SharedPreferences prefs = getSharedPreferences(
				"savedValues", MODE_PRIVATE);

		// Missing keys give empty fields, and the remember box defaults to checked.
		String uname = prefs.getString("uname", "");
		TextView txt = (TextView) findViewById(R.id.textuname);
		txt.setText(uname);

		String pw = prefs.getString("pw", "");
		txt = (TextView) findViewById(R.id.textpw);
		txt.setText(pw);

		CheckBox cb = (CheckBox) findViewById(R.id.cbRemPv);
		cb.setChecked(prefs.getBoolean("cbRemChecked",
				true));

	}

	void attemptLogin() {

		String errorMessage = null;

		// Checks run in order: network first, then the form. The first failure picks the toast
		// message.
		if (!isNetworkAvailable(this))
			errorMessage = "No Network Connection Available!";
		else if (!readCredentialsFromForm()) {
			errorMessage = "Enter Username And Password";
		} else {
			String regId = "dummy";

			if (!TextUtils.isEmpty(regId)) {

				showProgressDialog();

				// Credentials are saved before the request is sent, so they are stored even if the
				// server rejects them.
				saveCredentials();
				performLogin("dummy");
				return;
			} else
				errorMessage = "Unknown error";
		}

		Toast.makeText(this, errorMessage,
				Toast.LENGTH_SHORT).show();
	}

	void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loggin in ...");

		// Not cancelable, so only dismissProgressDialog can close it.
		progressDialog.setCancelable(false);

		progressDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		// 101 is the request code used by openAccountCreator. A new account reloads the saved form
		// values and logs in with them at once.
		if (requestCode == 101
				&& resultCode == RESULT_OK)
			if (data
					.getBooleanExtra("isCreated", false)) {
				Toast.makeText(this, "New account created",
						Toast.LENGTH_SHORT).show();
				loadSavedCredentials();
				attemptLogin();
			}

	}

	@Override
	public void onClick(View v) {
		// Only the login and create-account buttons are registered, so any click other than
		// create-account starts a login.
		if (v.getId() == R.id.butCreateAccount)
			openAccountCreator();
		else
			attemptLogin();
	}

	String username = null;
	String password = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An existing connection skips the login screen. finish and return stop the layout from
		// being inflated.
		if (ConnectionHandler.getInstance(this).connected) {
			startActivity(new Intent(this,
					CBContactList.class));
			finish();
			return;
		}

		setContentView(R.layout.login_activity);

		MobileAds.initialize(this,
				"ca-app-pub-0000000000000000~0000000000");

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

		setSupportActionBar(toolbar);
		this.setTitle(R.string.login_dlg_title);

		Button bt = (Button) findViewById(R.id.butlogin);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.butCreateAccount);
		bt.setOnClickListener(this);
		loadSavedCredentials();
		setupAds();
	}

	void connectAndAuthenticate() {
		try {
			// Not bound: mark the login as pending and bind, and onServiceConnected continues it.
			// Bound with a binder: log in now. Bound without a binder: do nothing.
			if (!bound) {
				Log.i("ActivityLogin", "starting service");
				loginPending = true; // sent from onServiceConnected
				bindChatService();
			} else if (service != null) {
				service.login(username, password);
			} else
				return;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void bindChatService() {
		Intent serviceIntent = new Intent(this,
				CBService.class);
		bindService(serviceIntent, connection,
				Context.BIND_AUTO_CREATE);

	}

	void saveCredentials() {
		CheckBox cb = (CheckBox) findViewById(R.id.cbRemPv);
		SharedPreferences.Editor editor = getSharedPreferences(
				"savedValues", MODE_PRIVATE).edit();

		// The username is always saved. The password is saved as "" when the box is unchecked,
		// which overwrites any password remembered earlier.
		editor.putString("uname", username);

		String pw = "";
		if (cb.isChecked()) {
			pw = password;
		}

		editor.putString("pw", pw);
		editor.putBoolean("cbRemChecked",
				cb.isChecked());
		// commit writes synchronously, so the values are on disk before the login request is
		// queued.
		editor.commit();
	}

	void openAccountCreator() {
		startActivityForResult(new Intent(this,
				ActivityAccountCreator.class), 101);
	}

	boolean readCredentialsFromForm() {
		username = readText((EditText) findViewById(R.id.textuname));
		password = readText((EditText) findViewById(R.id.textpw));
		// Both trimmed values must be non-empty. The fields are set even when this returns false.
		return isNotEmpty(username)
				&& isNotEmpty(password);
	}

	void openContactList() {
		startActivity(new Intent(LoginActivity.this,
				CBContactList.class));
		// Finishing removes the login screen from the back stack.
		finish();
	}

	void dismissProgressDialog() {
		// Errors from dismissing, such as a dialog whose window is already gone, are ignored.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception ex) {
		}

	}

}
