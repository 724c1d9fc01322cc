/*
 * Runs the settings screen: a PreferenceFragment loads one of two XML preference sets, chosen by
 * OS version, and sends taps on named entries to methods of this activity for sharing, store
 * links, cache clearing, the privacy page, notification channel settings and logout. Logout has
 * two steps. requestLogout posts to a server with Volley, and only a non-error JSON reply leads to
 * clearSession. clearSession disconnects through the bound CBService, wipes the stored password
 * and cached roster, and finishLogout returns RESULT_OK with "isLogedOut" to the caller. The
 * service is bound in onResume and unbound in onPause, and onStop copies the sound, notification
 * and vibration switches into static CBApplication flags.
 */
package com.alpha.chatbuzzer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    /**
     * Set by ServiceLink when binding completes; clearSession uses it to disconnect.
     */
    private CBService.CBServiceBinder service;
    private boolean bound;
    private final ServiceConnection connection = new ServiceLink();
    ProgressDialog progressDialog;
    /**
     * Opens a share chooser whose text is a Play Store link built from this app's package name.
     */
    void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download App From Google Play");
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(sendIntent, "Share This App"));
    }
    /**
     * A market: URI opens only if some store app handles it; otherwise ActivityNotFoundException
     * ends in a toast.
     */
    void openMarketSearch(){
        Uri uri = Uri.parse("market://search?q=pub:ExampleDev");
        Intent appstore = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(appstore);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    "Unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }
    void openRatePage(){
        // Opens the store's detail page for this app's own package name.
        Uri uri = Uri.parse("market://details?id=" +
                getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    "Unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only "Yes" starts requestLogout; "No" or backing out cancels the dialog and changes nothing.
     */
    void confirmLogout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to logout now ?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    requestLogout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    void showLogoutProgress(){
        // The four-argument show is indeterminate and not cancelable, so the dialog stays until
        // hideLogoutProgress dismisses it. Each call replaces the stored reference.
        progressDialog = ProgressDialog.show(this, "", "Logging Out ...", true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref_with_actionbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment())
                .commit();
        setTitle("Settings");

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // bound is not reset here; onResume overwrites it with the next bindService result.
        if(bound)unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this,CBService.class);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }
    @Override
    protected void onStop() {
        Log.i("SettingActivity","SETTINGS stoped");
        super.onStop();
        // Runs every time the screen stops, so preference edits reach the CBApplication flags once
        // the user leaves settings.
        loadPreferences(this);
    }
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on Android O and later is the notificationSet entry wired, to open the system
            // channel settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Load the preferences from an XML resource
                addPreferencesFromResource(R.xml.settings_o);
               Preference notificationSettingsPref = findPreference("notificationSet");
                notificationSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The cast and the call sit in try/catch, so any exception, such as one
                        // from a null getActivity(), is dropped and the click still counts as
                        // handled.
                        try{((SettingActivity) getActivity()).openChannelSettings();}catch(Exception e){}
                        return true;
                    }
                });
            }
            else {
                // Load the preferences from an XML resource
                addPreferencesFromResource(R.xml.settings);
            }
            // The keys more, rate, share, logout, clearCache and privacy must exist in both XML
            // files, since the findPreference results are used without null checks.
            Preference more = findPreference("more");

            more.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity) getActivity()).openMarketSearch();}catch(Exception e)
                    {}
                    return true;
                }
            });
            Preference rate = findPreference("rate");

            rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity) getActivity()).openRatePage();}catch(Exception e)
                    {}
                    return true;
                }
            });
            Preference share = findPreference("share");

            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity)getActivity()).shareApp();}catch(Exception e){

                    }
                    return true;
                }
            });
            Preference logout = findPreference("logout");

            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity)getActivity()).confirmLogout();}catch(Exception e){

                    }
                    return true;
                }
            });
            Preference clearCache = findPreference("clearCache");

            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity) getActivity()).clearCache();}catch(Exception e)
                    {}
                    return true;
                }
            });
            Preference privacy = findPreference("privacy");

            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try{((SettingActivity) getActivity()).openPrivacyPolicy();}catch(Exception e)
                    {}
                    return true;
                }
            });
        }

    }
    void hideLogoutProgress(){
        // Works when no dialog was ever shown, and ignores any exception from dismiss.
        try{
            if(progressDialog!=null)
                progressDialog.dismiss();
        }catch(Exception e){}
    }
    /**
     * The response must be JSON with a boolean "error". On false the session is cleared and the
     * screen closes. On true the "message" text is shown. A missing field takes the JSONException
     * path. Every path dismisses the progress dialog.
     */
    void requestLogout(){
        showLogoutProgress();
        // This tag labels the request when it is added to the application's request queue.
        String tag_string_req = "req_login";

        // Posts the form fields from getParams to the endpoint held in SecureStore.key1. With
        // DefaultRetryPolicy(20000, 1, 1.0f), the first attempt times out after 20000 ms and the
        // single retry after 20000 + 20000 × 1.0 = 40000 ms, so the error listener can fire about
        // 60 s after the tap.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SecureStore.key1, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("requestLogOut", "Logout Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {

                        // The dialog is closed before clearSession, which ends in finish() through
                        // finishLogout.
                        hideLogoutProgress();
                        clearSession();
                    } else {

                        String errorMsg = jObj.getString("message");

                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                        hideLogoutProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    hideLogoutProgress();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on network failure or after both timed-out attempts; only a toast is
                // shown, and the session is kept.
                Log.e("requestLogOut", "Logout Error: " + error.getMessage());
                Toast.makeText(getApplicationContext()
                        ,"Connectionr error!"  , Toast.LENGTH_LONG).show();
                hideLogoutProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // The server receives the current nickname as username and the fixed type
                // "logout".
                params.put("username", CBApplication.nickname);
                params.put("type", "logout");
                return params;
            }

        };



        // setting tineout for 20 seconds
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                1, 1.0f));

        // Adding request to request queue
        CBApplication.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * service.disconnect runs on its own thread, while the local state is cleared right away. commit
     * writes synchronously, so the password and cached roster are gone before finishLogout
     * returns.
     */
    void clearSession(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                service.disconnect();
            }
        }).start();

        // Marks the ConnectionHandler singleton as disconnected without waiting for the background
        // disconnect to finish.
        ConnectionHandler.getInstance(this).connected =false;
        SharedPreferences saveValues = getSharedPreferences("savedValues",MODE_PRIVATE);
           SharedPreferences.Editor editor= saveValues.edit();
        // Clears the gcmLoggedIn flag and removes the saved password "pw" from the "savedValues"
        // store.
        editor.putBoolean("gcmLoggedIn", false);
        editor.remove("pw");
            editor.commit();
        SharedPreferences roster = getSharedPreferences("rosterCache", MODE_PRIVATE);

        // Drops the cached roster so the next login does not show the previous account's contacts.
        roster.edit().remove("roster").commit();
        finishLogout();
    }

    void finishLogout(){
        // The caller reads the "isLogedOut" extra together with RESULT_OK.
        Intent result = new Intent();
        result.putExtra("isLogedOut",true);
        setResult(RESULT_OK, result);
        finish();
        // finish() only schedules the close, so cancelTask still runs inside this call.
        GcmService.cancelTask(this);
    }
    public static void loadPreferences(Context context) {
        // Reads the default shared preferences, where the PreferenceFragment stores its values.
        // Missing keys default to sound on, notifications on and vibration off.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Loading saved  values

        CBApplication.soundEnabled= sharedPreferences.getBoolean("sound",true);
        CBApplication.notificationsEnabled= sharedPreferences.getBoolean("notification", true);
        CBApplication.vibrationEnabled= sharedPreferences.getBoolean("vibration", false);

    }
    private class ServiceLink implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = (CBService.CBServiceBinder) iBinder;
            bound = true;

        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            // Unlike the room screen's connection, this one also clears bound when the service
            // drops.
            bound = false;
        }
    }
    void clearCache(){
        // Glide's clearDiskCache must not run on the main thread, so it runs on a new thread. The
        // toast appears at once, before the clearing ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(SettingActivity.this).clearDiskCache();
            }
        }).start();
        Toast.makeText(SettingActivity.this, "Cache Cleared", Toast.LENGTH_SHORT).show();
    }
    void openChannelSettings(){
        android.content.Intent intent;
        // ACTION_CHANNEL_NOTIFICATION_SETTINGS and EXTRA_CHANNEL_ID need API 26, and the only
        // caller is the Android O branch of SettingsFragment.
        intent = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.getPackageName());
        // The channel id comes from the application's notificationChannelId field.
        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, ((CBApplication)getApplication()).notificationChannelId);
        startActivity(intent);
    }
    void openPrivacyPolicy(){

        // Opens the Policy activity within the app.
        startActivity(new Intent(this, Policy.class));
    }
}
