/*
 * Base activity for the driver screens. On creation it sends the user to the login screen when no
 * login token is stored. When a vehicle-request message arrives, it opens the pickup screen only
 * if the driver is free and no request is stored; otherwise it reports the refusal to the server
 * in the background. It also saves the request id and collection payment to AppSetting, loads the
 * special-customers list with limited retries, and shows toasts, progress dialogs and a
 * notification sound. Its state is shared with other screens through the flags in
 * ValsaBexDriverApp.applicationData.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.MySpecialCustomersResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

public class BaseActivity extends Activity{

	/**
	 * Only one dialog is tracked; each show call dismisses the previous one before creating
	 * another.
	 */
	private CircleProcessingDialog processingDialog;
	
	/**
	 * Created in onCreate, so it is bound to the looper of the thread that runs onCreate.
	 */
	protected Handler mHandler;
	
	/**
	 * Kept so that notificationBySound does not restart a sound that is still playing.
	 */
	Ringtone ringtone;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        AppSetting appSetting;
        String currentLoginToken;
        
    	appSetting = AppSetting.getCurrent(); 
        
    	currentLoginToken = appSetting.CurrentLoginToken;
        // A null or empty token means no one is logged in, so the login screen is started in a new
        // cleared task and this activity finishes.
        if (currentLoginToken == null || currentLoginToken.equals("")){
        	Intent mainIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
        	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(mainIntent);
        	finish();
        }
        
        mHandler = new Handler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lock-screen window flags are added on each resume while needSendToBackground is set.
		ShowActivityToTopWindow();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	
	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void onServerConnectionServiceConnected() {
		
	}

	protected void onServerMessageReceived(ServerMessage message) {
		// Only vehicle-request messages are handled; other types are ignored here.
		if (message.Type.equals("Driver.VehicleRequest")){		
			AppSetting appSetting = AppSetting.getCurrent();
			
			// The request is accepted only when the driver is free and RequestId is 0. The free
			// flag is cleared before the screen starts, so a second request arriving meanwhile
			// takes the refusal branch.
			if (ValsaBexDriverApp.applicationData.isDriverFree && appSetting.RequestId == 0){
				ValsaBexDriverApp.applicationData.isDriverFree = false;
				
				Intent mainIntent = new Intent(this.getApplicationContext(), CustomerPickup1Activity.class);
	        	// These flags bring an existing pickup activity to the front instead of stacking a
	        	// new copy.
	        	mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	startActivity(mainIntent);
			}else{
				// The message text is replaced with the refusal reason and then sent to the server
				// off the UI thread.
				message.Message = "Do not send vehicle request because: RequestId=" + appSetting.RequestId +" and Driver is free=" +ValsaBexDriverApp.applicationData.isDriverFree;
				
				(new DriverReceivedMessageTask()).execute(message);
			}
		}
	}

	/**
	 * When isResetStatus is true, the collection payment is also reset to 0, and the restored payment
	 * is no longer pending in memory; nothing is saved if there are no settings.
	 */
	protected void updateAppSettingRequestID(long requestID, boolean isResetStatus){
		AppSetting appSetting = AppSetting.getCurrent();
		if(appSetting != null) {
			appSetting.RequestId = requestID;
			if(isResetStatus) {
				appSetting.driverCollectionPayment = 0;
				ValsaBexDriverApp.applicationData.isGoToDriverCollectionPayment = false;
			}
			appSetting.save();
		}
	}
	
	/**
	 * Does nothing when there is no current AppSetting; otherwise it saves right away.
	 */
	protected void updateAppSettingDriverCollectionPayment(int app_driverCollectionPayment){
		AppSetting appSetting = AppSetting.getCurrent();
		if(appSetting != null) {
			appSetting.driverCollectionPayment = app_driverCollectionPayment;
			appSetting.save();
		}
	}
	
	/**
	 * Plays the sound, marks a login conflict and signs out without the reset flag; any exception
	 * is swallowed so the caller continues.
	 */
	public void onSignOutServerMessageReceived(){		
		try {
			notificationBySound();
			ValsaBexDriverApp.applicationData.isLoginConflict = true;
			ValsaBexDriverApp.getCurrent().onSignOut(false);			
		}catch(Exception e) {}
	}
	
			
	/**
	 * Reports a received message to the server. It yields the server's IsSuccess, or false when
	 * there is no token, no message, or any exception.
	 */
	private class DriverReceivedMessageTask extends AsyncTask<ServerMessage, Void, Boolean> {

		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(ServerMessage... params) {
			try{
	        	AppSetting appSetting = AppSetting.getCurrent();
	            String currentLoginToken = appSetting.CurrentLoginToken;	            
	            if (currentLoginToken == null || currentLoginToken.equals(""))
	            	return false;

	            ServerMessage driverReceivedMessage = params[0];
	            if(driverReceivedMessage == null)
	            	return false;
	            
	            result = WebService.getCurrent().DriverReceivedMessage(currentLoginToken, driverReceivedMessage.Type, driverReceivedMessage.Message);
	            
	            return result.IsSuccess;
	        } catch (Exception e) {
	        	
	        }
	        result = null;
	        return false;

		}
	}	
		
	/**
	 * Allows at most one load at a time; the field is cleared again in onPostExecute and
	 * onCancelled.
	 */
	protected void loadSpecialCustomersList(){
		if(loadSpecialCustomersListTask == null){
			loadSpecialCustomersListTask = new LoadSpecialCustomersListTask();
			loadSpecialCustomersListTask.execute();			
		}
	}
	
	LoadSpecialCustomersListTask loadSpecialCustomersListTask = null;
	/**
	 * Counts consecutive retries after failed requests; it resets on success or when the limit is
	 * reached.
	 */
	int reCallLoadSpecialCustomersListTask = 0;
	
	private class LoadSpecialCustomersListTask extends AsyncTask<Void, Void, Boolean> {

		MySpecialCustomersResult mySpecialCustomersResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
	        	String currentLoginToken = AppSetting.getCurrent().CurrentLoginToken;
	        	int driverID = AppSetting.getCurrent().DriverId;
	        	
	            // When this check fails, the result stays null, so reading IsSuccess throws, the
	            // catch reports false, and onPostExecute takes the retry branch.
	            if (!currentLoginToken.equals("") && driverID > 0)
	            	mySpecialCustomersResult = WebService.getCurrent().GetMySpecialCustomers(currentLoginToken, driverID);
	            
	            return mySpecialCustomersResult.IsSuccess;
	        } catch (Exception e) {
	        }
	        mySpecialCustomersResult = null;
	        return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			// Must be cleared before the retry below, or loadSpecialCustomersList would see a
			// pending task and start nothing.
			loadSpecialCustomersListTask = null;
			
			if(success){
				
				// The stored list is replaced only when the server returns entries, so an empty
				// reply keeps the previous list but still marks the list as loaded.
				int totalCustomerInList = mySpecialCustomersResult.mySpecialCustomers.size();
				if(totalCustomerInList > 0){
					ValsaBexDriverApp.applicationData.mySpecialCustomersList = mySpecialCustomersResult.mySpecialCustomers;
				}
				
				ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = true;
				
				reCallLoadSpecialCustomersListTask = 0;
			}else if(mySpecialCustomersResult != null && mySpecialCustomersResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")){
				ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
			}else if(mySpecialCustomersResult == null){
				// retry a limited number of times when the request failed
				if(reCallLoadSpecialCustomersListTask < 10){
					// The first attempt plus 10 retries makes at most 11 requests; at count 10 the
					// counter resets to 0 and loading stops.
					reCallLoadSpecialCustomersListTask++;
					loadSpecialCustomersList();
				}else
					reCallLoadSpecialCustomersListTask = 0;
			}
		}

		@Override
		protected void onCancelled() {
			loadSpecialCustomersListTask = null;
			super.onCancelled();
		}
	}
	
	protected void showToast(String strMsg, boolean timeToShow){
		
		// true gives a long toast and false a short one; the toast is centred on screen.
		Toast toast = Toast.makeText(this.getApplicationContext(), strMsg, timeToShow?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * An empty message only dismisses the current dialog. The text reaches the dialog through
	 * applicationData.processingMsg, and exceptions are swallowed.
	 */
	protected void showProgress(String strMsg) {
		try{
			if(processingDialog != null)
				processingDialog.dismiss();
			if(!strMsg.equals("")){
				ValsaBexDriverApp.applicationData.processingMsg = strMsg;
				FragmentManager fragmentManager = getFragmentManager();
				processingDialog = new CircleProcessingDialog();
				processingDialog.show(fragmentManager, "processing");
			}				
			
		}catch(Exception e){}
	}
    
	/**
	 * Same flow as showProgress, but it also stores countDownTime and uses a different fragment
	 * tag.
	 */
	protected void showCountDownProgress(String strMsg, long countDownTime) {

		if(processingDialog != null)
			processingDialog.dismiss();
		if(!strMsg.equals("")){	
			ValsaBexDriverApp.applicationData.processingMsg = strMsg;
			ValsaBexDriverApp.applicationData.countDownTime = countDownTime;
			FragmentManager fragmentManager = getFragmentManager();
			processingDialog = new CircleProcessingDialog();
			processingDialog.show(fragmentManager, "count_down_processing");
		}
	}
	
	protected void notificationBySound(){
		try{		
			// A new default notification sound starts only when none has played yet or the last
			// one has stopped.
			if(ringtone == null || !ringtone.isPlaying()){
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
		        ringtone.play();
			}
		}catch(Exception e){}
	}
	
	
	protected void ShowActivityToTopWindow(){
		// These flags let the window appear over the lock screen, turn the screen on and keep it
		// on.
		if(ValsaBexDriverApp.applicationData.needSendToBackground){
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					);
		}
	}
}
