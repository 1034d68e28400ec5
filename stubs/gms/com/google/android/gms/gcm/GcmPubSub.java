// Stand-in for Google Play services (the GCM part of the host program on the phone), not the real library.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

/** Records each subscription in the SharedPreferences file "GcmPubSub": key topic, value token. */
public final class GcmPubSub {
    public static final String PREFS_NAME = "GcmPubSub";

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        prefs.edit().putString(topic, registrationToken).commit();
    }
}
