/*
 * Schedules a persisted periodic task with GcmNetworkManager, and sends heartbeat broadcasts each
 * time that task runs. scheduleRepeatingTask and cancelTask are static entry points for other
 * components. onRunTask is called by the task service and acts only on the tag used when
 * scheduling. pingServer runs only when the "gcmLoggedIn" flag in the "savedValues" preferences is
 * set and a network is connected. It then sends two system heartbeat intents and a local
 * "com.alpha.chatbuzz.GCM_PING_REQUEST" broadcast.
 */
package com.alpha.chatbuzzer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.PeriodicTask;

public class GcmService extends com.google.android.gms.gcm.GcmTaskService  {

	private static final String TAG = GcmService.class
			.getSimpleName();

	public static void scheduleRepeatingTask(
			Context context) {
		try {
			// Runs about every 30 seconds with a 10-second flex window, and survives reboots.
			// setUpdateCurrent replaces an existing task with the same tag instead of adding a
			// second one.
			PeriodicTask periodic = new PeriodicTask.Builder()
					.setService(GcmService.class)
					.setPeriod(30L).setFlex(10L)
					.setTag("repeat|[7200,1800]").setPersisted(true)
					.setUpdateCurrent(true).setRequiredNetwork(0).setRequiresCharging(false).build();

			com.google.android.gms.gcm.GcmNetworkManager
					.getInstance(context).schedule(periodic);
			Log.i(TAG, "repeating task scheduled");
		} catch (Exception e) {
			Log.e(TAG, "scheduling failed");
			e.printStackTrace();
		}
	}

	public static void cancelTask(Context context) {
		// Cancels every task scheduled for this service class, not only the repeating one.
		com.google.android.gms.gcm.GcmNetworkManager.getInstance(context)
				.cancelAllTasks(GcmService.class);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null) && ni.isConnected();
	}

	@Override
	public int onRunTask(com.google.android.gms.gcm.TaskParams params) {
		String tag = params.getTag();
		// The tag must match the one set in scheduleRepeatingTask exactly; other tags do nothing.
		// Returning 0 reports success to the task service in every case.
		if (tag.equals("repeat|[7200,1800]")) {

			pingServer();
		}
		return 0;
	}

	@Override
	public void onInitializeTasks() {
		super.onInitializeTasks();
	}

	protected void pingServer() {
		SharedPreferences prefs = getSharedPreferences(
				"savedValues", MODE_PRIVATE);
		// The same preferences file and flag that LoginActivity reads for automatic login.
		if (prefs.getBoolean("gcmLoggedIn", false)) {
			if (isNetworkAvailable()) {
				getApplicationContext().sendBroadcast(
						new Intent(
								"com.google.android.intent.action.GTALK_HEARTBEAT"));
				getApplicationContext().sendBroadcast(
						new Intent(
								"com.google.android.intent.action.MCS_HEARTBEAT"));

				LocalBroadcastManager
						.getInstance(this)
						.sendBroadcast(
								new Intent(
										"com.alpha.chatbuzz.GCM_PING_REQUEST"));
				Log.i(TAG, "On new intent ping");
			}
		}
	}
}
