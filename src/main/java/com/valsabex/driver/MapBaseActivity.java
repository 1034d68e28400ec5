/*
 * Base activity that the driver's map screens build on. It checks the login on create, reacts to
 * server messages and connection changes, and runs web-service calls and address lookups in
 * background AsyncTasks. It also animates markers and offers small UI helpers. Tasks write their
 * results into shared state: ValsaBexDriverApp.applicationData, the persisted AppSetting, or
 * protected fields such as addressStr and hasUpdatedLocationToServer. An INVALID_LOGIN_TOKEN error
 * from the special-customers or location-update task is passed to the application's
 * DriverReceivedInvalidTokenMessage. Several tasks clear the field that holds them when they
 * finish or are cancelled, so another one can be started.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valsabex.driver.SQLDataStorage.LogRecord;
import com.valsabex.driver.SQLDataStorage.SQLHelper;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.CancelReasonResult;
import com.valsabex.driver.WebService.MySpecialCustomersResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.GoogleAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

public class MapBaseActivity extends Activity{
	protected GoogleMap mMap;
	protected LocationManager locationManager;

	/**
	 * Filled in by GetCurrentAddressTask or GetAddressTask when they finish, and set to an empty
	 * string when either is cancelled.
	 */
	protected String addressStr;
	protected AlertDialog mDialog;
	protected Handler mHandler;
	/**
	 * Holds the location-update task in flight; the task sets it back to null when it finishes or
	 * is cancelled.
	 */
	protected DriverLocationUpdateTask driverLocationUpdateTask = null;
	/**
	 * Set to true after the first successful location upload; nothing here resets it.
	 */
	protected boolean hasUpdatedLocationToServer = false;
	protected ImageButton ibtn_check_network;

	/**
	 * Starts true, so the first disconnected report shows the network button and plays a sound,
	 * but a first connected report does nothing.
	 */
	private boolean isNetworkOn = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a login token the user is sent to LoginActivity and this activity finishes.
		// finish() does not return, so mHandler is still created below.
		String loginToken = AppSetting.getCurrent().CurrentLoginToken;
		if (loginToken == null || loginToken.equals("")) {
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			finish();
		}
		mHandler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetched on every start rather than once in onCreate.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	protected void onPause() {
		super.onPause();
	};

	public void onLocationChanged(Location location) {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 9000:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d("XeCuaToi(Driver)", getString(R.string.resolved));
				break;
			default:
				Log.d("XeCuaToi(Driver)", getString(R.string.no_resolution));

				break;
			}
			Log.d("XeCuaToi(Driver)", getString(R.string.unknown_activity_request_code, requestCode));
			break;

		default:
			Log.d("XeCuaToi(Driver)", getString(R.string.unknown_activity_request_code, requestCode));
			break;
		}
	}

	protected float calculateDistanceBetween(Location lcStart, Location lcEnd) {
		float distance = 0;
		float[] results = new float[1];
		// distanceBetween fills results[0] with the distance in meters; with a one-element array
		// the last index is 0.
		Location.distanceBetween(lcStart.getLatitude(), lcStart.getLongitude(), lcEnd.getLatitude(), lcEnd.getLongitude(), results);
		if (results.length > 0) {
			distance = results[results.length - 1];
		}
		return distance;
	}

	protected float calculateDistanceBetween(LatLng lcStart, LatLng lcEnd) {
		float distance = 0;
		float[] results = new float[1];
		// Same computation as the Location overload, taking raw latitude and longitude from the
		// LatLng values.
		Location.distanceBetween(lcStart.latitude, lcStart.longitude, lcEnd.latitude, lcEnd.longitude, results);
		if (results.length > 0) {
			distance = results[results.length - 1];
		}
		return distance;
	}

	// ================================================================================================/
	LoadSpecialCustomersListTask loadSpecialCustomersListTask = null;
	/**
	 * Counts retries after failures that leave no result. It is reset to 0 on success or after the
	 * tenth retry.
	 */
	int reCallLoadSpecialCustomersListTask = 0;

	protected void loadSpecialCustomersList() {
		// The field acts as a guard, so only one load runs at a time; it is cleared in
		// onPostExecute and onCancelled.
		if (loadSpecialCustomersListTask == null) {
			loadSpecialCustomersListTask = new LoadSpecialCustomersListTask();
			loadSpecialCustomersListTask.execute();
		}
	}

	protected void loadCancelReasons() {
		// No guard here, so each call starts a new request.
		LoadCancelReasonsTask loadCancelReasonsTask = new LoadCancelReasonsTask();
		loadCancelReasonsTask.execute();
	}

	private class LoadCancelReasonsTask extends AsyncTask<Void, Void, CancelReasonResult> {
		@Override
		protected CancelReasonResult doInBackground(Void... params) {
			CancelReasonResult result = null;
			try {
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;
				// Any exception leaves result null, and onPostExecute then leaves the stored
				// reasons unchanged.
				result = WebService.getCurrent().GetCancelReasons(loginToken);
			} catch (Exception ex) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(final CancelReasonResult result) {
			// Reasons are stored only when the call succeeded and the shared application data
			// exists.
			if (result != null && result.IsSuccess && ValsaBexDriverApp.applicationData != null) {
				ValsaBexDriverApp.applicationData.cancelReasons = result.reasons;
			}
		}
	}

	private class LoadSpecialCustomersListTask extends AsyncTask<Void, Void, Boolean> {

		MySpecialCustomersResult mySpecialCustomersResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				String loginToken = appSetting.CurrentLoginToken;
				int driverId = appSetting.DriverId;
				// If the token is empty or driverId is not positive, the result stays null. The
				// dereference below then throws, and the catch returns false, which takes the
				// null-result retry path in onPostExecute.
				if (!loginToken.equals("") && driverId > 0) {
					mySpecialCustomersResult = WebService.getCurrent().GetMySpecialCustomers(loginToken, driverId);
				}

				return mySpecialCustomersResult.IsSuccess;
			} catch (Exception ex) {
				mySpecialCustomersResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The field is cleared first so that the retry call to loadSpecialCustomersList below
			// can start a new task.
			loadSpecialCustomersListTask = null;

			if (success) {
				int count = mySpecialCustomersResult.mySpecialCustomers.size();
				// An empty list from the server keeps the previously stored list, but the data is
				// still marked as loaded.
				if (count > 0) {
					ValsaBexDriverApp.applicationData.mySpecialCustomersList = mySpecialCustomersResult.mySpecialCustomers;
				}
				ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = true;
				reCallLoadSpecialCustomersListTask = 0;
			} else if (mySpecialCustomersResult != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(mySpecialCustomersResult.ErrorMessage)) {
				ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
			} else if (mySpecialCustomersResult == null) {
				// Retry a limited number of times before giving up
				if (reCallLoadSpecialCustomersListTask < 10) {
					// Up to 10 more tasks are started, one after another. After the tenth failed
					// retry the counter goes back to 0 and loading stops until called again.
					reCallLoadSpecialCustomersListTask++;
					loadSpecialCustomersList();
				} else {
					reCallLoadSpecialCustomersListTask = 0;
				}
			}
		}

		@Override
		protected void onCancelled() {
			loadSpecialCustomersListTask = null;
			super.onCancelled();
		}
	}

	// ================================================================================================/

	protected void onServerConnectionServiceConnected() {
	};

	protected void onServerConnectionChanged(boolean isConnected) {
		// The button is looked up lazily; if the layout has no such view it stays null and the
		// lookup is repeated on the next call.
		if (ibtn_check_network == null) {
			try {
				ibtn_check_network = (ImageButton) findViewById(R.id.ibtn_check_network);
			} catch (Exception ex) {
				ibtn_check_network = null;
			}
		}

		if (ibtn_check_network != null) {
			// Only a change of state acts: reconnecting hides the button, and losing the
			// connection shows it and plays the notification sound once.
			if (!isNetworkOn && isConnected) {
				ibtn_check_network.setVisibility(View.INVISIBLE);
				isNetworkOn = true;
			} else if (isNetworkOn && !isConnected) {
				ibtn_check_network.setVisibility(View.VISIBLE);
				notificationBySound();
				isNetworkOn = false;
			}
		}
	};

	protected void onServerMessageReceived(ServerMessage message) {
		if (message.Type.equals("Driver.VehicleRequest")) {
			AppSetting appSetting = AppSetting.getCurrent();

			// The driver must be free and have no current request (RequestId 0). The driver is
			// marked busy before the pickup screen starts, so a second request that arrives
			// meanwhile takes the else branch.
			if (ValsaBexDriverApp.applicationData.isDriverFree && appSetting.RequestId == 0) {
				ValsaBexDriverApp.applicationData.isDriverFree = false;

				Intent customerPickup1Intent = new Intent(getApplicationContext(), CustomerPickup1Activity.class);
				customerPickup1Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(customerPickup1Intent);
			} else {
				// The message text is replaced with the reason it was not handled, and the message
				// is reported back to the server in the background.
				message.Message = "Do not send vehicle request because: RequestId=" + appSetting.RequestId + " and Driver is free=" + ValsaBexDriverApp.applicationData.isDriverFree;

				DriverReceivedMessageTask driverReceivedMessageTask = new DriverReceivedMessageTask();
				driverReceivedMessageTask.execute(message);
			}
		}
	}

	public void onSignOutServerMessageReceived() {
		try {
			notificationBySound();
			// Marks a login conflict in shared data before signing out; onSignOut is called with
			// false.
			ValsaBexDriverApp.applicationData.isLoginConflict = true;
			ValsaBexDriverApp.getCurrent().onSignOut(false);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reports a received server message, with its type and text, to the web service. Its Boolean
	 * result is not used by onPostExecute here.
	 */
	protected class DriverReceivedMessageTask extends AsyncTask<ServerMessage, Void, Boolean> {

		BaseResult result = null;

		@Override
		protected Boolean doInBackground(ServerMessage... params) {
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				String loginToken = appSetting.CurrentLoginToken;
				// An empty token or a null message returns false without calling the service.
				if (loginToken == null || loginToken.equals("")) {
					return false;
				}
				ServerMessage serverMessage = params[0];
				if (serverMessage == null) {
					return false;
				}
				result = WebService.getCurrent().DriverReceivedMessage(loginToken, serverMessage.Type, serverMessage.Message);

				return result.IsSuccess;
			} catch (Exception ex) {
				result = null;
				return false;
			}
		}
	}

	protected class DriverLocationUpdateTask extends AsyncTask<Location, Void, Boolean> {
		BaseResult driverLocationUpdateResult = null;

		@Override
		protected Boolean doInBackground(Location... params) {
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				String loginToken = appSetting.CurrentLoginToken;
				if (loginToken == null || loginToken.equals("")) {
					return false;
				}
				// Only the first Location passed to execute() is sent.
				driverLocationUpdateResult = WebService.getCurrent().DriverLocationUpdate(loginToken, params[0].getLatitude(), params[0].getLongitude());

				return driverLocationUpdateResult.IsSuccess;
			} catch (Exception ex) {
				driverLocationUpdateResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before anything else, so the next update can be assigned even if the error
			// handling below throws.
			driverLocationUpdateTask = null;

			if (success) {
				hasUpdatedLocationToServer = true;
			} else {
				try {
					// Only an INVALID_LOGIN_TOKEN error triggers the token handler; other failures
					// are dropped.
					if (driverLocationUpdateResult != null && driverLocationUpdateResult.ErrorMessage != null) {
						if (driverLocationUpdateResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
							ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
						}
					}
				} catch (Exception ex) {
				}
			}

		}

		@Override
		protected void onCancelled() {
			driverLocationUpdateTask = null;
			super.onCancelled();
		}
	}

	protected void updateAppSettingRequestID(long requestId) {
		AppSetting appSetting = AppSetting.getCurrent();

		if (appSetting != null) {
			// The new request id is persisted right away through save(); a null AppSetting skips
			// the update.
			appSetting.RequestId = requestId;
			appSetting.save();
		}
	}

	/**
	 *
	 * Method open dialog alert
	 *
	 * @param strTilte
	 * @param strMsg
	 */
	protected void openAlertConnectionDialog(String strTilte, String strMsg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(android.R.drawable.ic_delete);

		dialogBuilder.setTitle(strTilte);

		dialogBuilder.setMessage(strMsg);

		dialogBuilder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses through the mDialog field, which is assigned below before the dialog
				// is shown.
				mDialog.dismiss();
			}
		});
		mDialog = dialogBuilder.create();
		mDialog.show();
	}

	protected void showToast(String strMsg, boolean timeToShow) {
		int timeToShowToast = 0;
		// false maps to Toast.LENGTH_SHORT and true to Toast.LENGTH_LONG; the toast is centered on
		// screen.
		timeToShowToast = (timeToShow == false) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(getApplicationContext(), strMsg, timeToShowToast);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private File filePath = null;

	public void SaveLogFile(String strtext,String fileName) {
		if (filePath == null) {
			// The app's external files directory is resolved once and reused on later calls.
			filePath = this.getExternalFilesDir(null);
			filePath.mkdirs();
		}

		File YourFile = new File(filePath, fileName);
		try {

			// The true flag opens the file for appending, so each call adds to the end of
			// fileName. IOExceptions are swallowed.
			FileOutputStream fos = new FileOutputStream(YourFile, true);
			OutputStreamWriter oos = new OutputStreamWriter(fos);
			oos.write(strtext);
			oos.flush();
			oos.close();
		} catch (IOException e) {

		}
	}

	private CircleProcessingDialog processingDialog;

	protected void showProgress(String msg) {
		try {
			// Any dialog already shown is dismissed first, so showProgress("") just hides the
			// progress dialog.
			if (processingDialog != null) {
				processingDialog.dismiss();
			}

			if (!msg.equals("")) {
				// The text goes into shared application data before the dialog is shown; no
				// message is passed to the dialog directly.
				ValsaBexDriverApp.applicationData.processingMsg = msg;
				android.app.FragmentManager fm = getFragmentManager();
				processingDialog = new CircleProcessingDialog();
				processingDialog.show(fm, "processing");
			}
		} catch (Exception ex) {
		}
	}

	protected void insertLogRecord (LogRecord logRecord) {
		// A new helper is opened, initialised and closed for every record.
		SQLHelper sqlHelper = new SQLHelper(getApplicationContext());
		sqlHelper.init();
		sqlHelper.insertNewLogRecord(logRecord);
		sqlHelper.close();
	}

	Ringtone ringtone;

	protected void notificationBySound() {
		try {
			boolean isNeedPlay = ringtone == null;

			// A new ringtone is played only when none exists or the last one has stopped, so
			// overlapping calls do not stack sounds.
			if (ringtone == null || !ringtone.isPlaying()) {
				isNeedPlay = true;
			}

			if (isNeedPlay) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
				ringtone.play();
			}
		} catch (Exception ex) {
		}
	}

	protected void ShowActivityToTopWindow() {
		// Lets this window show over the lock screen, turn the screen on and keep it on, but only
		// while needSendToBackground is set.
		if (ValsaBexDriverApp.applicationData.needSendToBackground) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	protected void SetActivityCanLockScreen() {
		if (ValsaBexDriverApp.applicationData.needSendToBackground) {
			if (ValsaBexDriverApp.getCurrent().keyguardLock != null) {
				// The keyguard is re-enabled and the wake lock released after 2000 ms on the UI
				// handler; the flag below is cleared at once, so repeated calls do not schedule
				// this again.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ValsaBexDriverApp.getCurrent().keyguardLock.reenableKeyguard();
						ValsaBexDriverApp.getCurrent().releaseWakeLock();
					}
				}, 2000);
			}

			ValsaBexDriverApp.applicationData.needSendToBackground = false;
		}
	}

	protected class GetCurrentAddressTask extends AsyncTask<LatLng, Void, GoogleAPI.Address> {

		@Override
		protected GoogleAPI.Address doInBackground(LatLng... params) {
			// Looks up the address for the first LatLng only.
			GoogleAPI.Address address = GoogleAPI.getCurrent().GetAddress(params[0].latitude, params[0].longitude);
			return address;
		}

		@Override
		protected void onPostExecute(final GoogleAPI.Address address) {
			addressStr = "";

			if (address != null) {
				try {
					String streetNumber = "", street = "", ward = "", district = "";
					streetNumber = address.StreetNumber;
					street = address.Street;

					String stage1 = (streetNumber + " " + street).trim();
					if (stage1 == null) {
						stage1 = "";
					}

					ward = address.Ward;
					if (ward == null) {
						ward = "";
					}
					ward = ward.trim();
					district = address.District;
					if (district == null) {
						district = "";
					}
					district = district.trim();

					// The street part gets a trailing comma only when a ward or district follows,
					// and the ward gets one only when a district follows. For "12 Main St", ward
					// "W1" and district "D1" the result is "12 Main St,  W1,  D1", with the
					// format's spaces after each comma.
					if (!stage1.equals("") && (!ward.equals("") || !district.equals(""))) {
						stage1 = stage1 + ", ";
					}

					if (!ward.equals("") && !district.equals("")) {
						ward = ward + ", ";
					}

					// Unlike GetAddressTask, this result is not trimmed, so missing parts leave
					// extra spaces.
					addressStr = String.format("%1$s %2$s %3$s", stage1, ward, district);
				} catch (Exception ex) {
				}
			}
		}

		@Override
		protected void onCancelled() {
			addressStr = "";

			super.onCancelled();
		}
	}

	protected class GetAddressTask extends AsyncTask<Location, Void, String> {
		/**
		 * The context used to build the Geocoder.
		 */
		Context localContext;

		public GetAddressTask(Context context) {
			super();
			localContext = context;
		}

		// Get a Geocoder instance, get the latitude and longitude
		// look up the address, and return it
		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
			String strAddress = "";

			Location location = params[0];

			// Create a list to contain the result address
			List<Address> addressResults = null;

			try {
				// Asks for at most one result. Network or I/O errors and invalid coordinates are
				// logged, and an empty string is returned.
				addressResults = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException exception1) {

				Log.e("XeCuaToi(Driver)", getString(R.string.IO_Exception_getFromLocation));
				exception1.printStackTrace();

				return strAddress;
			} catch (IllegalArgumentException exception2) {

				// Constructs an error message
				String errorString = getString(R.string.illegal_argument_exception, location.getLatitude(), location.getLongitude());

				// Logs the error and prints the stack trace
				Log.e("XeCuaToi(Driver)", errorString);
				exception2.printStackTrace();

				return strAddress;
			}

			if (addressResults != null && addressResults.size() > 0) {
				try {
					Address address = addressResults.get(0);

					String adminArea, locality, subAdminArea;

					if (address.getMaxAddressLineIndex() >= 0) {
						adminArea = address.getAddressLine(0);
					} else {
						adminArea = "";
					}

					if (adminArea == null) {
						adminArea = "";
					}

					locality = address.getSubLocality();
					if (locality == null) {
						locality = "";
					}

					subAdminArea = address.getSubAdminArea();
					if (subAdminArea == null) {
						subAdminArea = "";
					}

					// Commas are joined as in GetCurrentAddressTask; for "A", "L" and "S" this
					// gives "A,  L,  S", and the trim removes only leading and trailing spaces.
					if (!adminArea.equals("") && (!locality.equals("") || !subAdminArea.equals(""))) {
						adminArea = adminArea + ", ";
					}

					if (!locality.equals("") && !subAdminArea.equals("")) {
						locality = locality + ", ";
					}

					strAddress = String.format("%1$s %2$s %3$s", adminArea, locality, subAdminArea).trim();
				} catch (Exception ex) {
				}
			}
			return strAddress;
		}

		@Override
		protected void onPostExecute(String address) {
			addressStr = "";
			// Runs on the UI thread, so addressStr is only written there.
			addressStr = address;
		}

		@Override
		protected void onCancelled() {
			addressStr = "";

			super.onCancelled();
		}
	}

	public void AnimateDriverMarker(final Marker m, final LatLng finalPosition) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = mMap.getProjection();
		// The start position is projected to a screen point and back, so it snaps to the map's
		// current pixel grid.
		Point startPoint = proj.toScreenLocation(m.getPosition());
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 500;
		final Interpolator interpolator = new LinearInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// Linear over 500 ms: at 250 ms elapsed t is 0.5 and the marker sits at the
				// midpoint. Math.min caps t at 1 so it never passes the target.
				float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
				double lng = t * finalPosition.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * finalPosition.latitude + (1 - t) * startLatLng.latitude;
				m.setPosition(new LatLng(lat, lng));
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				} else {
					m.setVisible(true);
				}
			}
		});
	}

	protected void UpdatePrice(double iFlagDownPrice, double iBasicPrice, double iBasicPriceFromKm, double iExtendPrice, double iExtendPriceFromKm) {

		AppSetting appSetting = AppSetting.getCurrent();
		// All four basic and extend values must be positive for the change to be saved.
		// flagDownPrice is not checked, so zero is accepted; for example, (0, 10000, 2, 12000, 30)
		// is saved.
		if (appSetting != null && iBasicPrice > 0 && iBasicPriceFromKm > 0 && iExtendPrice > 0 && iExtendPriceFromKm > 0) {
			appSetting.flagDownPrice = iFlagDownPrice;
			appSetting.basicPrice = iBasicPrice;
			appSetting.basicPriceFromKm = iBasicPriceFromKm;
			appSetting.extendPrice = iExtendPrice;
			appSetting.extendPriceFromKm = iExtendPriceFromKm;
			appSetting.save();
		}
	}


}
