/*
 * Routes boot-completed and the connection service's broadcasts into the app. After boot, it
 * restarts ServerConnectionService with the stored coordinator address, port and login token when
 * a token is saved. Server messages and connect or disconnect events are forwarded to
 * ValsaBexDriverApp. The invalid-token value goes to DriverReceivedInvalidTokenMessage instead of
 * receiveServerMessage.
 */
package com.valsabex.driver.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valsabex.driver.ValsaBexDriverApp;

public class ServerMessageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
    		AppSetting setting = AppSetting.getCurrent();
	    	String loginToken = setting.CurrentLoginToken;
	    	
	    	// With no saved login token the service is not started, since it would have nothing to
	    	// log in with.
	    	if (!TextUtils.isEmpty(loginToken)) {
	    		Intent startServiceIntent = new Intent(context, ServerConnectionService.class);
	    		startServiceIntent.putExtra(ServerConnectionService.SERVER_ADDRESS_BUNDLE_KEY, setting.CoordinatorServerAddress);
	    		startServiceIntent.putExtra(ServerConnectionService.SERVER_PORT_BUNDLE_KEY, setting.CoordinatorServerPort);
	    		startServiceIntent.putExtra(ServerConnectionService.LOGIN_TOKEN_BUNDLE_KEY, loginToken);
	    		context.startService(startServiceIntent);
	    	}
    	}
    	else if (action.equals(ServerConnectionService.MESSAGE_BROADCAST_ACTION))
    	{
    		Bundle extras = intent.getExtras();
            if (extras != null)
            {
            	String message = extras.getString(ServerConnectionService.MESSAGE_DATA_BUNDLE_KEY);
            	// Compared as plain text, so a pushed server message whose text is exactly
            	// INVALID_LOGIN_TOKEN takes this path too.
            	if (message.equals(ServerConnectionService.MESSAGE_INVALID_LOGIN_TOKEN)) {
            		ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("", message);
                }
            	else {
            		ValsaBexDriverApp.getCurrent().receiveServerMessage(message);
                }
            }
    	}
    	else if (action.equals(ServerConnectionService.CONNECTED_BROADCAST_ACTION)) {
    		// The connected and disconnected broadcasts carry no data and only notify the app.
    		ValsaBexDriverApp.getCurrent().serverConnected();
    	}
    	else if (action.equals(ServerConnectionService.DISCONNECTED_BROADCAST_ACTION)) {
    		ValsaBexDriverApp.getCurrent().serverDisconnected();
    	}
    }
}
