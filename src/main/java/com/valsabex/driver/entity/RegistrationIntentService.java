/*
 * Gets a GCM token when AppSetting holds none, sends it to the server in an AsyncTask, and
 * subscribes to the driver's booking topic. The token is saved to AppSetting.GCMToken only after
 * the server accepts it, or at once when no one is logged in. Because of that, a non-empty stored
 * token makes onHandleIntent skip the whole flow. sendGCMTokenToServerTask allows only one send at
 * a time and is cleared when the task ends. A send that ends with no result object is retried
 * after RETRY_DELAY_MILLIS.
 */
package com.valsabex.driver.entity;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.valsabex.driver.ValsaBexDriverApp;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.WebService;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * 30000 ms, so 30 seconds between retries.
     */
    private static final int RETRY_DELAY_MILLIS = 30000;
	/**
	 * Non-null while a send is pending.
	 */
	SendGCMTokenToServerTask sendGCMTokenToServerTask = null;
    /**
     * Token of the latest send. onPostExecute saves it on success, and the retry sends it again.
     */
    private String mGCMToken = ""; 

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
        	AppSetting appSetting = AppSetting.getCurrent();
        	String registeredGCMToken = appSetting.GCMToken;
        	// A stored token means an earlier registration finished, so nothing is fetched.
        	if (registeredGCMToken == null || registeredGCMToken.equals(""))
        	{
	            InstanceID instanceID = InstanceID.getInstance(this);
	            // getToken blocks on network I/O. That is allowed because onHandleIntent runs on
	            // the IntentService worker thread.
	            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
	            CallSendGCMTokenToServerTask(token);
	            // The topic subscription runs straight after the send starts and does not wait for
	            // the server's answer.
	            subscribeTopics(token);
        	}
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    private void CallSendGCMTokenToServerTask(String tokenParam) {
		// Drops the call while a send is still pending.
		if (sendGCMTokenToServerTask == null)
		{
			sendGCMTokenToServerTask = new SendGCMTokenToServerTask();
			sendGCMTokenToServerTask.execute(new String[] { tokenParam });
			mGCMToken = tokenParam ;
		}
	}
    
    
    private void subscribeTopics(String token) {
    	try {
        	AppSetting appSetting = AppSetting.getCurrent();
    		GcmPubSub pubSub = GcmPubSub.getInstance(this);
	        // The topic is "/topics/booking-" followed by the driver ID. For example, a DriverId
	        // of 42 gives "/topics/booking-42".
	        pubSub.subscribe(token, "/topics/booking-" + appSetting.DriverId, null);
    	} catch (IOException e) {
            Log.e(TAG, e.toString());
    	}
    }
    
    
	private class SendGCMTokenToServerTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Server reply, which onPostExecute uses to tell a refused login from a failed request. It
		 * stays null after an exception.
		 */
		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			try
			{
				String GCMToken = params[0];
	        	AppSetting appSetting = AppSetting.getCurrent();
	        	
	            // With no login token, the GCM token is only saved locally. result stays non-null,
	            // so the retry branch in onPostExecute, which needs a null result, is not taken.
	            if (appSetting.CurrentLoginToken.equals(""))
	            {
	            	appSetting.GCMToken = GCMToken;
	            	appSetting.save();
	            	result = new BaseResult();
	            	result.IsSuccess = false;
	            	isSuccess = false;
	            }
	            else
	            {
	            	WebService webs = WebService.getCurrent();
					result = webs.RegisterDevice(appSetting.CurrentLoginToken, GCMToken, "Android");
					isSuccess = result.IsSuccess;
	            }
			}
			catch (Exception ex) { 
				result = null;
				isSuccess = false;
				}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first so the pending-task guard in CallSendGCMTokenToServerTask does not
			// drop the scheduled retry.
			sendGCMTokenToServerTask = null;
			if (result)
			{
				AppSetting appSetting = AppSetting.getCurrent();
				appSetting.GCMToken = mGCMToken;
				appSetting.save();
			}
			else
			{
				// A refused login is passed to the app instead of being retried.
				if (this.result != null && this.result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN"))
				{
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				}
				else if (this.result == null && !mGCMToken.equals(""))
				{
					// The request failed without a result (e.g. no network), so send the token again a while later
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							CallSendGCMTokenToServerTask(mGCMToken);
						}
					}, RETRY_DELAY_MILLIS);
				}
			}
		}
		@Override
		protected void onCancelled() {
			sendGCMTokenToServerTask = null;
			super.onCancelled();
		}
	}
    
}
