/*
 * Application subclass that holds process-wide state and routes three event sources to whichever
 * activity is current: a network connectivity listener, a background server-connection service
 * that delivers messages through a Handler, and fused location updates from Google Play services.
 * onCreate starts the connectivity listener, starts the server service when a login token is
 * stored, and connects the location client. Each incoming server message is parsed and stored in
 * the shared ApplicationData, reported to the web service by a background task, and forwarded to
 * the current map activity, else the current plain activity; with neither, the app wakes the
 * screen and launches an activity itself. Location fixes go to a live map activity; otherwise they
 * are throttled and uploaded directly. Sign-out tears down connections, notifies the web service,
 * and after a delay clears session data and returns to the login screen.
 */
package com.valsabex.driver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.WebService.MySpecialCustomer;
import com.valsabex.driver.WebService.PaymentMethod;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.NetworkConnectivityListener;
import com.valsabex.driver.entity.ServerConnectionService;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the GoogleApiClient's connection, failure and location listener, so all
 * location-side events arrive on this one object.
 */
public class ValsaBexDriverApp extends Application implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	public static Context context;
	/**
	 * Shared session state, recreated in each onCreate; other code reads and writes its public
	 * fields directly through this static.
	 */
	public static ApplicationData applicationData;

	public NetworkConnectivityListener mNetworkConnectivityListener;
	protected ServerConnectionService mServerConnectionService;
	/**
	 * Receives both connectivity events (code 100) and server-service events, and is also used to
	 * post the short delayed dispatches to activities.
	 */
	protected Handler mMessageHandler;
	// Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The last fix handed to an upload task; onLocationChanged measures its throttle interval from
	 * this, not from the latest fix received.
	 */
	private Location lastLocationUpdated;

	/**
	 * Set in onCreate so that getCurrent works for every later call.
	 */
	private static ValsaBexDriverApp _currentApp;
	/**
	 * Activities register themselves through the static setters; each dispatch re-checks for null
	 * and isFinishing because these references can be stale.
	 */
	private static BaseActivity currentActivity;
	private static MapBaseActivity currentMapBaseActivity;

	/**
	 * Created by createWakeLocks but only acquired in awakeApplication.
	 */
	public PowerManager.WakeLock fullWakeLock;
	public KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Used for the longer sign-out and background-launch delays; it is created only after
	 * connectServer has run.
	 */
	private Handler mHandler;

	/**
	 * Order matters: _currentApp and applicationData must exist before any listener or service
	 * callback can reach code that uses them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		_currentApp = this;

		context = getApplicationContext();
		applicationData = new ApplicationData();
		mMessageHandler = new MessageHandler();

		mNetworkConnectivityListener = new NetworkConnectivityListener();
		mNetworkConnectivityListener.startListening(context);
		// The code 100 registered here is the value MessageHandler switches on for connectivity
		// changes.
		mNetworkConnectivityListener.registerHandler(mMessageHandler, 100);

		this.connectServer();
		mHandler = new Handler();
		// This class handles resources at the application level. (singleton
		// mode)

		connectLocationClient();
	}

	public static ValsaBexDriverApp getCurrent() {
		return _currentApp;
	}

	public static void setCurrentActivity(BaseActivity mCurrentActivity) {
		currentActivity = mCurrentActivity;
	}

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentMapBaseActivity(
			MapBaseActivity mCurrentMapBaseActivity) {
		currentMapBaseActivity = mCurrentMapBaseActivity;
	}

	public static MapBaseActivity getCurrentMapBaseActivity() {
		return currentMapBaseActivity;
	}

	/**
	 * On bind, registers the message handler with the service and connects it only if a non-empty
	 * token is stored; 100 ms later both current activities are told the service is available.
	 */
	protected ServiceConnection mServerConnectionServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServerConnectionService.ServerConnectionServiceBinder mLocalBinder = (ServerConnectionService.ServerConnectionServiceBinder) binder;
			mServerConnectionService = mLocalBinder.getService();
			mServerConnectionService
					.registerCallbackHandler(mMessageHandler);
			AppSetting appSetting = AppSetting.getCurrent();
			String loginToken = appSetting.CurrentLoginToken;
			// A null or empty token skips connect, but the activities are still notified below.
			if (loginToken != null && !loginToken.equals("")) {
				mServerConnectionService.connect(
						appSetting.CoordinatorServerAddress,
						appSetting.CoordinatorServerPort, loginToken);
			}
			mMessageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (currentActivity != null)
						currentActivity.onServerConnectionServiceConnected();
					if (currentMapBaseActivity != null)
						currentMapBaseActivity
								.onServerConnectionServiceConnected();
				}
			}, 100);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Does nothing without a stored token; otherwise starts the service with address, port and
	 * token as extras.
	 */
	public void connectServer() {
		AppSetting appSetting = AppSetting.getCurrent();
		String loginToken = appSetting.CurrentLoginToken;

		if (!TextUtils.isEmpty(loginToken)) {
			Intent serverIntent = new Intent(getApplicationContext(),
					ServerConnectionService.class);
			serverIntent.putExtra("SERVER_ADDRESS",
					appSetting.CoordinatorServerAddress);
			serverIntent.putExtra("SERVER_PORT",
					appSetting.CoordinatorServerPort);
			serverIntent.putExtra("LOGIN_TOKEN", loginToken);
			startService(serverIntent);
			// mServerConnectionService stays null until the bind callback runs, so on a first
			// start this direct reconnect is skipped and only an existing, disconnected service is
			// reconnected here.
			if (mServerConnectionService != null) {
				if (!mServerConnectionService.IsConnected()) {
					if (loginToken != null && !loginToken.equals("")) {
						mServerConnectionService.connect(
								appSetting.CoordinatorServerAddress,
								appSetting.CoordinatorServerPort, loginToken);
					}
				}
			}
		}
	}

	/**
	 * Builds the client once and reuses it; a successful connect leads to onConnected, which
	 * starts the periodic updates.
	 */
	public void connectLocationClient() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Stops the connectivity listener, then the server service and the location client; the static
	 * getCurrent() resolves to this same instance once onCreate has run.
	 */
	public void disconnectAllConnections() {
		if (mNetworkConnectivityListener != null) {
			mNetworkConnectivityListener.stopListening();
		}

		getCurrent().disconnectServer();
		getCurrent().disconnectLocationClient();
	}

	/**
	 * Stops the service by intent first, then closes the bound service's connection if a binding
	 * exists.
	 */
	public void disconnectServer() {		
		Intent serverIntent = new Intent(getApplicationContext(),
				ServerConnectionService.class);
		stopService(serverIntent);
		
		if (mServerConnectionService != null) {			
			mServerConnectionService.disconnect();
		}
	}

	public void disconnectLocationClient() {
		if (mGoogleApiClient != null)
			if (mGoogleApiClient.isConnected())
				mGoogleApiClient.disconnect();
	}

	/**
	 * The token is read before anything is cleared, since the delayed step below empties it; the
	 * sign-out request runs in the background in parallel with the 2000 ms wait. With closeApp
	 * true no login screen opens and only the current activity is finished.
	 */
	public void onSignOut(final boolean closeApp) {
		final AppSetting appSetting = AppSetting.getCurrent();
		String loginToken = appSetting.CurrentLoginToken;

		getCurrent().disconnectAllConnections();
		if (loginToken != null && !loginToken.equals("")) {
			DriverSignOutTask mAuthTask = new DriverSignOutTask();
			mAuthTask.execute(loginToken);
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				appSetting.CurrentLoginToken = "";
				appSetting.save();
				// Exceptions while resetting the cached customer and bookmark data are swallowed
				// so the navigation steps below still run.
				try {
					applicationData.isLoadedSpecialCustomers = false;
					applicationData.mySpecialCustomersList.clear();
					applicationData.locationBookmarks.clear();
				} catch (Exception ex) {
				}
				if (closeApp == false) {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// A stored user name is passed to the login screen under the EMAIL extra; an
					// empty or null name adds no extra.
					if (appSetting.CurrentUserName != null
							&& !appSetting.CurrentUserName.equals("")) {
						intent.putExtra("com.valsabex.driver.extra.EMAIL",
								appSetting.CurrentUserName);
					}
					startActivity(intent);
				}
				// At most one activity is finished: the map activity when live, otherwise the
				// plain activity.
				if (currentMapBaseActivity != null
						&& !currentMapBaseActivity.isFinishing()) {
					currentMapBaseActivity.finish();
				} else if (currentActivity != null
						&& !currentActivity.isFinishing()) {
					currentActivity.finish();
				}
			}
		}, 2000);
	}

	/**
	 * Only the map activity is told of connection changes, 100 ms later, and only if it is not
	 * finishing.
	 */
	public void serverConnected() {
		mMessageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentMapBaseActivity != null
						&& !currentMapBaseActivity.isFinishing()) {
					currentMapBaseActivity.onServerConnectionChanged(true);
				}
			}
		}, 100);
	}

	public void serverDisconnected() {
		mMessageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentMapBaseActivity != null
						&& !currentMapBaseActivity.isFinishing()) {
					currentMapBaseActivity.onServerConnectionChanged(false);
				}
			}
		}, 100);
	}

	/**
	 * Also reached outside the Handler path; msg and its Type are dereferenced without checks, so
	 * parseMessage is expected to return a message with a non-null Type.
	 */
	public void receiveServerMessage(String stringMessage) {
		final ServerMessage msg = ServerMessage.parseMessage(stringMessage);
		// Each message clears the background flag; only the no-activity branch below sets it
		// again.
		applicationData.message = msg;
		applicationData.isRunningInBackground = false;

		// These three types are reported to the web service at once, before any activity sees
		// them.
		if (msg.Type.equalsIgnoreCase("Driver.VehicleRequest")
				|| msg.Type.equalsIgnoreCase("VehicleRequest.Canceled")
				|| msg.Type.equalsIgnoreCase("Client.Payment.Confirmed")) {
			DriverReceivedMessageTask drmt = new DriverReceivedMessageTask();
			drmt.execute(msg);
		}
		if (currentMapBaseActivity != null
				&& !currentMapBaseActivity.isFinishing()) {
			currentMapBaseActivity.onServerMessageReceived(msg);
		} else if (currentActivity != null && !currentActivity.isFinishing()) {
			currentActivity.onServerMessageReceived(msg);
		} else {
			// With no live activity, 1 s later a wake lock is prepared and an activity is launched
			// in a new task; 1 s after that the screen is woken, so the user sees it about 2 s
			// after the message.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					createWakeLocks();
					applicationData.isRunningInBackground = true;
					Class<?> nextClass = HomeActivity.class;
					// Example: a Driver.VehicleRequest opens CustomerPickup1Activity and is
					// reported a second time with this note as its text; any other type opens
					// HomeActivity.
					if (msg.Type.equalsIgnoreCase("Driver.VehicleRequest")) {
						nextClass = CustomerPickup1Activity.class;
						msg.Message = "Called when Driver is running in background.";
						DriverReceivedMessageTask drmt = new DriverReceivedMessageTask();
						drmt.execute(msg);
					}
					Intent intent = new Intent(getApplicationContext(),
							nextClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							awakeApplication();
						}
					}, 1000);
				}
			}, 1000);
		}
	}

	/**
	 * Disconnects first, then detaches the handler and unbinds only when a service was bound.
	 */
	@Override
	public void onTerminate() {
		getCurrent().disconnectAllConnections();
		if (mServerConnectionService != null) {
			mServerConnectionService
					.removeCallbackHandler(mMessageHandler);
			unbindService(mServerConnectionServiceConnection);
		}
		super.onTerminate();
	}

	/**
	 * Reports the event with the stored token, driver id and user name appended, when settings
	 * exist. If a plain activity is live it is told to sign out; if no live map activity exists,
	 * onInvalidTokenAlert also runs, so both paths can fire together.
	 */
	public void DriverReceivedInvalidTokenMessage(String msgType,
			String msgContent) {
		String mMsgContent = msgContent;
		AppSetting appSetting = AppSetting.getCurrent();
		if (appSetting != null) {
			mMsgContent = mMsgContent + ": "
					+ appSetting.CurrentLoginToken + "; DriverID: "
					+ appSetting.DriverId + "; UserName: "
					+ appSetting.CurrentUserName;
		}
		ServerMessage msg = new ServerMessage(msgType, mMsgContent);
		DriverReceivedMessageTask drmt = new DriverReceivedMessageTask();
		drmt.execute(msg);
		if (currentActivity != null && !currentActivity.isFinishing()) {
			currentActivity.onSignOutServerMessageReceived();
		}
		if (currentMapBaseActivity != null
				&& !currentMapBaseActivity.isFinishing()) {
			currentMapBaseActivity.onSignOutServerMessageReceived();
		} else {
			onInvalidTokenAlert();
		}
	}

	/**
	 * Flags a background login conflict, then signs out with closeApp false, which returns to the
	 * login screen.
	 */
	private void onInvalidTokenAlert() {
		applicationData.isRunningInBackground = true;
		applicationData.isLoginConflict = true;
		ValsaBexDriverApp.getCurrent().onSignOut(false);
	}

	/**
	 * Create a full wake lock that turns the screen on when acquired.
	 */
	@SuppressWarnings("deprecation")
	private void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		releaseWakeLock();

		fullWakeLock = pm.newWakeLock(
				(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP), "WAKE iValsabex Driver");
	}

	/**
	 * Releases any held lock, re-acquires fullWakeLock, disables the keyguard and brings the task
	 * forward; an exception at any step skips the remaining steps silently.
	 */
	public void awakeApplication() {
		try {
			releaseWakeLock();
			if (fullWakeLock != null) {
				fullWakeLock.acquire();
			}
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("TAG");
			keyguardLock.disableKeyguard();
			moveAppToTop();
		} catch (Exception ex) {
		}
	}

	/**
	 * Brings this app's task to front, thus hiding any other currently
	 * showing apps.
	 */
	private void moveAppToTop() {
		// Scans running tasks in the order returned and moves the first one whose top activity is
		// in this package to the front; if none matches, nothing happens.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		for (int i = 0; i < tasks.size(); i++) {
			String packageName = tasks.get(i).topActivity.getPackageName();
			if (packageName.equals(getPackageName())) {
				am.moveTaskToFront(tasks.get(i).id,
						ActivityManager.MOVE_TASK_WITH_HOME);
				return;
			}
		}
	}

	/**
	 * The isHeld check matters because releasing a wake lock that is not held throws.
	 */
	public void releaseWakeLock() {
		if (fullWakeLock != null && fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
	}

	/**
	 * Plain mutable holder with no synchronization; values persist for the process lifetime and
	 * are reset only where code does it explicitly, as sign-out does for the customer and bookmark
	 * data.
	 */
	public class ApplicationData {
		public double customerSetPickupLat;
		public double customerSetPickupLong;
		public double customerSetDestinationLat;
		public double customerSetDestinationLong;
		public String customerSetPickupAddress;
		public String customerSetDestinationAddress;
		public Location latestLocation;
		public ServerMessage message;
		public String processingMsg;
		public long requestID;
		public int clientID;
		public boolean isDriverFree = true;
		public long countDownTime = 0;
		public String currentAddress = "";
		public String beginJourneyAddress;
		public String endJourneyAddress;
		public LatLng endJourneyPosition;
		public double totalDistance;
		public double totalFare;
		public String customerName;
		public String customerPhone;
		public boolean changeCustomer = false;
		public int paymentMethodId = 0;
		public boolean isLoadedSpecialCustomers = false;
		public List<MySpecialCustomer> mySpecialCustomersList = new ArrayList<MySpecialCustomer>();
		public LocationBookmark selectedLocationBookmark = null;
		public List<LocationBookmark> locationBookmarks = new ArrayList<LocationBookmark>();
		public List<String> cancelReasons = new ArrayList<String>();
		/**
		 * Null means no route is being recorded; onLocationChanged appends fixes only while this
		 * list exists and no map activity is live.
		 */
		public List<LatLng> wayPoints = null;
		public int intLastUpdatedJourneyHistory = 0;
		public ArrayList<LatLng> incompleteJourney = new ArrayList<LatLng>();
		public boolean isGoToDriverConfirmArrivedCustomerLocation = false;
		public List<PaymentMethod> paymentMethodsList = new ArrayList<PaymentMethod>();
		public boolean isGoToDriverCollectionPayment = false;
		public boolean isOpeningCustomerPickup = false;
		/**
		 * Set true by the background launch and invalid-token paths, cleared by each
		 * receiveServerMessage call.
		 */
		public boolean isRunningInBackground = false;
		public boolean needSendToBackground = false;
		public boolean isLoginConflict = false;
		public boolean showLog = false;
	}
	
	/**
	 * Uploads the latitude and longitude of params[0]; a missing token or any exception yields
	 * false. Clearing the owning field on finish or cancel lets the next upload start, so at most
	 * one runs at a time.
	 */
	private class DriverLocationUpdateTask extends
			AsyncTask<Location, Void, Boolean> {

		BaseResult driverLocationUpdateResult = null;

		@Override
		protected Boolean doInBackground(Location... params) {
			boolean result = false;

			try {
				// Get login token
				AppSetting appSetting = AppSetting.getCurrent();
				String loginToken = appSetting.CurrentLoginToken;

				if (loginToken != null && !loginToken.equals("")) {
					driverLocationUpdateResult = WebService
							.getCurrent()
							.DriverLocationUpdate(loginToken,
									params[0].getLatitude(),
									params[0].getLongitude());

					// IsSuccess from the web service becomes the task's result; a null result
					// throws and is caught as false.
					result = driverLocationUpdateResult.IsSuccess;
				} else {
					result = false;
				}

			} catch (Exception ex) {
				result = false;
				driverLocationUpdateResult = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			driverLocationUpdateTask = null;
		}

		@Override
		protected void onCancelled() {
			driverLocationUpdateTask = null;
			super.onCancelled();
		}
	}

	/**
	 * Reports a message's type and text to the web service; it has no onPostExecute, so callers
	 * get no outcome and failures only produce false.
	 */
	private class DriverReceivedMessageTask extends
			AsyncTask<ServerMessage, Void, Boolean> {

		BaseResult result = null;

		@Override
		protected Boolean doInBackground(ServerMessage... params) {
			boolean resultCall = false;

			try {
				// Get login token
				AppSetting appSetting = AppSetting.getCurrent();
				String loginToken = appSetting.CurrentLoginToken;

				if (loginToken != null && !loginToken.equals("")) {
					ServerMessage msg = params[0];
					// A null message is not sent; the result is false.
					if (msg == null) {
						resultCall = false;
					} else {
						result = WebService.getCurrent()
								.DriverReceivedMessage(loginToken, msg.Type,
										msg.Message);
						resultCall = result.IsSuccess;
					}
				} else {
					resultCall = false;
				}

			} catch (Exception ex) {
				resultCall = false;
				result = null;
			}

			return resultCall;
		}
	}

	/**
	 * Takes the token as its parameter, so it does not depend on the stored token, which onSignOut
	 * clears 2 seconds later.
	 */
	private class DriverSignOutTask extends AsyncTask<String, Void, Boolean> {
		BaseResult driverSignOutResult = null;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			try {
				// Get login token
				String loginToken = params[0];

				if (loginToken != null && !loginToken.equals("")) {
					driverSignOutResult = WebService.getCurrent()
							.DriverSignOut(loginToken);

					result = driverSignOutResult.IsSuccess;
				} else {
					result = false;
				}

			} catch (Exception ex) {
				result = false;
				driverSignOutResult = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Non-null while an upload is running; CallDriverLocationUpdateTask uses it as the guard.
	 */
	private DriverLocationUpdateTask driverLocationUpdateTask = null;

	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ServerConnectionService.MESSAGE_RECEIVED:
				// The service puts the JSON text under the MESSAGE key; it is parsed, stored and
				// reported immediately, and handed to an activity 100 ms later.
				String jSonMessage = msg.getData().getString("MESSAGE");
				final ServerMessage message = ServerMessage
						.parseMessage(jSonMessage);
				applicationData.message = message;

				DriverReceivedMessageTask drmt = new DriverReceivedMessageTask();
				drmt.execute(message);

				mMessageHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (currentMapBaseActivity != null
								&& !currentMapBaseActivity.isFinishing()) {
							currentMapBaseActivity
									.onServerMessageReceived(message);
						} else if (currentActivity != null
								&& !currentActivity.isFinishing()) {
							currentActivity.onServerMessageReceived(message);
						} else {
							// This overwrites the text of the same object already stored in
							// applicationData.message, then reports it again.
							message.Message = "App could not call onServerMessageReceived because Activity is null or finishing.";
							DriverReceivedMessageTask drmt = new DriverReceivedMessageTask();
							drmt.execute(message);
						}
					}
				}, 100);
				break;
			// Invalid-token handling is deferred 100 ms, off the current message dispatch.
			case ServerConnectionService.INVALID_LOGIN_TOKEN:
				mMessageHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DriverReceivedInvalidTokenMessage(
								"HandleMessage", "INVALID_LOGIN_TOKEN");
					}
				}, 100);
				break;
			// Only the NOT_CONNECTED state acts: the open socket is closed when the service is
			// connected; other states are ignored.
			case 100:
				// check network connection
				if (mNetworkConnectivityListener.getState() == NetworkConnectivityListener.State.NOT_CONNECTED) {
					if(mServerConnectionService != null && mServerConnectionService.IsConnected()){
						mServerConnectionService.closeCurrentSocket();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Seeds latestLocation with the last known fix, which may be null, then requests high-accuracy
	 * updates at the ConstantVariable intervals, delivered to onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		if (applicationData != null) {
			Location currentLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			applicationData.latestLocation = currentLocation;
		}
		// Start periodic location updates
		mLocationRequest = LocationRequest.create();
		mLocationRequest
				.setInterval(ConstantVariable.UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest
				.setFastestInterval(ConstantVariable.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	/**
	 * Resolution is attempted only through a live map activity, with request code 9000 returned to
	 * its result callback; with no such activity a resolvable error is silently dropped.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				if (currentMapBaseActivity != null
						&& currentMapBaseActivity.isFinishing() == false)
					// Start an Activity that tries to resolve the error
					connectionResult.startResolutionForResult(
							currentMapBaseActivity, 9000);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, log the error.
			Log.d("XeCuaToi(Driver)",
					GooglePlayServicesUtil.getErrorString(connectionResult
							.getErrorCode()));
		}
	}

	/**
	 * Reconnects the same client; onConnected then requests updates again.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		disconnectLocationClient();
		connectLocationClient();
	}

	/**
	 * previousLocation is captured before latestLocation is overwritten so the waypoint filter can
	 * compare consecutive fixes. A live map activity receives the fix instead of the upload and
	 * waypoint logic.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Location previousLocation = null;
		if (applicationData != null) {
			previousLocation = applicationData.latestLocation;
			applicationData.latestLocation = location;
		}
		if (currentMapBaseActivity != null
				&& currentMapBaseActivity.isFinishing() == false) {
			currentMapBaseActivity.onLocationChanged(location);
		} else {
			// The first fix uploads at once; later fixes upload only when their time exceeds that
			// of the last uploaded fix by more than MAX_TIME_NEED_UPDATE_LOCATION. Example with a
			// 30000 ms threshold: a fix 20 s after the last upload is skipped, one 31 s after is
			// sent.
			if (lastLocationUpdated == null) {
				CallDriverLocationUpdateTask(location);
			} else {
				long detaTime = location.getTime()
						- lastLocationUpdated.getTime();
				boolean isNeedUpdate = detaTime > ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION;
				if (isNeedUpdate) {
					CallDriverLocationUpdateTask(location);
				}
			}

			if (applicationData.wayPoints != null) {
				// Fixes rejected by isGoodLocation against the previous fix are left out of the
				// route.
				if (utils.isGoodLocation(location, previousLocation)) {
					applicationData.wayPoints.add(new LatLng(
							location.getLatitude(), location.getLongitude()));
				}
			}
		}
	}

	/**
	 * lastLocationUpdated moves only when a task actually starts, so fixes skipped while an upload
	 * runs do not reset the throttle clock.
	 */
	private void CallDriverLocationUpdateTask(Location location) {
		if (driverLocationUpdateTask == null && location != null) {
			driverLocationUpdateTask = new DriverLocationUpdateTask();
			driverLocationUpdateTask.execute(location);
			lastLocationUpdated = location;
		}
	}
}
