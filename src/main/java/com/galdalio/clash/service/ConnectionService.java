/*
 * An Android service that logs its lifecycle and, on each start, stores the delivered intent and
 * posts one log-only tick to a handler.
 */
package com.galdalio.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class ConnectionService extends Service {

    public final Handler handler = new Handler();
    public final Runnable tickTask = () -> Log.d("TimerService", "Service tick");
    public Intent startIntent;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("TimerService", "Service onBind");
        // Returning null means binding is refused; clients must use startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TimerService", "Service onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a tick still queued so it cannot run after destruction.
        handler.removeCallbacks(tickTask);
        Log.d("TimerService", "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TimerService", "Service onStartCommand");

        startIntent = intent;

        handler.post(tickTask);
        // START_STICKY lets the system restart the service, possibly with a null intent, so
        // startIntent may become null.
        return START_STICKY;
    }
}
