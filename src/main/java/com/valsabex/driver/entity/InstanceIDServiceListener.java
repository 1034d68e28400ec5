/*
 * When the instance ID token is refreshed, blanks the stored GCM token and starts
 * RegistrationIntentService, whose empty-token check then fetches and registers a new one.
 */
package com.valsabex.driver.entity;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDServiceListener extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
    	AppSetting appSetting = AppSetting.getCurrent();
    	appSetting.GCMToken = "";
    	appSetting.save();
    	
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
