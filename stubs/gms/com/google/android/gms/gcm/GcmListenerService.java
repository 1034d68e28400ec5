// Stand-in for Google Play services (the GCM part of the host program on the phone), not the real library.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives a downstream message: an intent with action com.google.android.c2dm.intent.RECEIVE
 * whose extras are the message data and "from" the sender. The data (without "from") goes to
 * onMessageReceived, then the service stops itself.
 */
public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
