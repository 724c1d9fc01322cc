// Stand-in for the GCM Network Manager (com.google.android.gms.gcm.GcmNetworkManager); not the real library.
// Schedules for real through AlarmManager (ELAPSED_REALTIME, repeating) and a service PendingIntent.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {
    private final Context context;

    private GcmNetworkManager(Context context) { this.context = context; }

    public static GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GcmNetworkManager(app != null ? app : context);
    }

    public void schedule(Task task) {
        // Only a period is read, so a one-off task fires at once and network, charging and flex
        // settings are ignored, whereas the real GcmNetworkManager lets Google Play services run
        // tasks under those constraints.
        long periodMs = task instanceof PeriodicTask ? ((PeriodicTask) task).getPeriod() * 1000L : 0L;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pendingIntent(task.getServiceName(), task.getTag());
        if (periodMs > 0) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + periodMs, periodMs, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pi);
        }
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent().setComponent(new ComponentName(context, service));
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi == null) return; // nothing scheduled
        am.cancel(pi);
        pi.cancel();
    }

    // Intent filterEquals ignores extras, so one PendingIntent per service class: cancel matches it.
    private PendingIntent pendingIntent(String serviceName, String tag) {
        Intent intent = new Intent().setComponent(new ComponentName(context, serviceName));
        intent.putExtra(GcmTaskService.EXTRA_TAG, tag);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
