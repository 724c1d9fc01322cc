/*
 * Validates the typed username and password, then posts a register request through the
 * application's Volley queue. The two fields are written on each click and read later, both by the
 * request's getParams and by saveAndReturn after a successful reply. Any other outcome, including
 * no network, empty input, a server error message, an unparsable reply or a network failure, only
 * shows a toast and leaves the screen open.
 */
package com.alpha.chatbuzzer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new account, saves its credentials where the login screen reads them and returns
 * isCreated=true to the login screen (request 101).
 */
public class ActivityAccountCreator extends AppCompatActivity implements View.OnClickListener {

	/**
	 * These hold the trimmed input from the last click and stay set after the request has been
	 * sent.
	 */
	String username, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_creator);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setTitle("Create Account");
		findViewById(R.id.butRegister).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Because the input is trimmed, a field holding only spaces counts as empty in the check
		// below.
		username = ((EditText) findViewById(R.id.etUsername)).getText().toString().trim();
		password = ((EditText) findViewById(R.id.etPassword)).getText().toString().trim();
		// The network check runs first, so with no connection the empty-field message is never
		// shown.
		if (!LoginActivity.isNetworkAvailable(this)) {
			Toast.makeText(this, "No Network Connection Available!", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, "Enter Username And Password", Toast.LENGTH_SHORT).show();
		} else {
			register();
		}
	}

	void register() {
		// The URL comes from SecureStore.key1. Volley calls both listeners on the main thread,
		// which is why they can show toasts directly.
		StringRequest strReq = new StringRequest(Request.Method.POST, SecureStore.key1,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jObj = new JSONObject(response);
							// If "error" is missing or is not a boolean, getBoolean throws
							// JSONException and the catch below shows it.
							if (!jObj.getBoolean("error")) {
								saveAndReturn();
							} else {
								Toast.makeText(getApplicationContext(), jObj.getString("message"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "Connectionr error!",
								Toast.LENGTH_LONG).show();
					}
				}) {
			// Volley calls this when it builds the request body, so it reads the username and
			// password fields at that moment.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				params.put("type", "register");
				return params;
			}
		};
		// The timeout is 20000 ms with one retry. With a multiplier of 1.0, the retry timeout
		// becomes 20000 + 20000 = 40000 ms.
		strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
		// The tag "req_register" lets requests be cancelled by tag through the queue.
		CBApplication.getInstance().addToRequestQueue(strReq, "req_register");
	}

	void saveAndReturn() {
		SharedPreferences.Editor editor = getSharedPreferences("savedValues", MODE_PRIVATE).edit();
		editor.putString("uname", username);
		editor.putString("pw", password);
		// commit writes to storage before returning, so the saved credentials are there by the
		// time the login screen handles the result.
		editor.commit();
		setResult(RESULT_OK, new Intent().putExtra("isCreated", true));
		finish();
	}
}
