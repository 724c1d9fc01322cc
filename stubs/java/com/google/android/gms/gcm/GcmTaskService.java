// Stand-in for the GCM Network Manager (com.google.android.gms.gcm.GcmTaskService); not the real library.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class GcmTaskService extends Service {
    /** Intent extra (String) carrying the task tag; set by GcmNetworkManager's alarm. */
    public static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() { }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (tag == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result of onRunTask is ignored in this stub, so RESULT_RESCHEDULE does
                    // not reschedule the task as in the GCM Network Manager.
                    onRunTask(new TaskParams(tag));
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() { stopSelf(startId); }
                    });
                }
            }
        }, "GcmTaskService-" + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
