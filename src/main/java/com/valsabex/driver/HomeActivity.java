/*
 * Runs the driver's home map screen. On each resume it reads the saved AppSetting and sends the
 * driver to login when no login token is stored. Otherwise it loads the app config, then either
 * restores an unfinished request from the server or resets the pickup status and shows the direct
 * pickup button. Location fixes flow from onLocationChanged into showCurrentLocation, which moves
 * the driver marker and camera, reports the position to the server and refreshes the address
 * label. Each background call runs in an AsyncTask whose running instance is kept in a field; a
 * Call... helper starts a task only while that field is null, and the task clears it when it
 * finishes or is cancelled.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.AppSettingsConfigResult;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.DriverDirectPickupResult;
import com.valsabex.driver.WebService.DriverStateAndCustomerJourneyInfoResult;
import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.WebService.LocationBookmarksResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;
import com.valsabex.driver.entity.IncompleteJourney;
import com.valsabex.driver.entity.RegistrationIntentService;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses inherited members that are not declared here: mMap, mHandler, mDialog, locationManager,
 * addressStr, hasUpdatedLocationToServer, driverLocationUpdateTask and helpers such as
 * showProgress, showToast and updateAppSettingRequestID.
 */
public class HomeActivity extends MapBaseActivity {

	/**
	 * Starts invisible and is shown only on the paths that reset the pickup status, so a driver
	 * with a restored trip does not see it.
	 */
	Button btnPickupDirectCustomer;
	/**
	 * Kept invisible until the first location fix adds the driver marker in showCurrentLocation.
	 */
	ImageButton centerMapImageButton;
	/**
	 * While true, each accepted fix moves the camera to the driver. A tap on the map sets it to
	 * false, and the recenter button sets it back to true.
	 */
	private boolean isSetPosition = true;

	/**
	 * Refreshed from the map's current zoom after the position has been reported. Later follow
	 * moves then keep a zoom the driver chose by hand instead of snapping back to the default.
	 */
	private float zoomLevel = ConstantVariable.ZOOM_LEVEL_DEFAULT;

	/**
	 * driverLocation is the latest fix passed to showCurrentLocation, whether or not it passed the
	 * quality check. getAddressLocation is the fix at which the address was last refreshed; the 4
	 * second callback in callGetCurrentAddressTask sets it.
	 */
	private Location driverLocation, getAddressLocation;
	private LatLng driverPosition;
	private Marker markerDriverPosition;
	/**
	 * The fix last sent to the server through CallDriverLocationUpdateTask(true), used as the
	 * reference for the distance and time thresholds. While it is null, the threshold check in
	 * showCurrentLocation is skipped.
	 */
	private Location lastLocationUpdated;
	/**
	 * Filled by setDriverInfo and read by accountInfo. vehicleType holds the "brand - model" text
	 * and starts as an empty string, so accountInfo can call equals on it without a null check.
	 */
	private String driverName = "", vehicleType = "", plateNumber = "";
	private int vehicleTypeId = 0;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ActionBar actionBar;
	private String[] mMenuItems;
	private TextView mPickupLocationTextView;
	/**
	 * Becomes true once the bookmark markers are drawn. onResume sets it back to false because
	 * setUpMapIfNeeded clears the map, so the markers have to be drawn again.
	 */
	private boolean addLocationBookmarks = false;

	/**
	 * Copies of the saved login token and request id, taken in onResume. GetAppSettingsConfigTask
	 * and CheckDriverStateAndRestoreTask send these copies rather than reading AppSetting again.
	 */
	private String loginTokenInAppSetting = "";
	private long requestIdInAppSetting = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds only the drawer, action bar and buttons here. Loading the map and data is left to
		// onResume so that it reruns each time the screen comes back to the front.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Keeps the display on while this screen is in front, so the map stays visible during
		// driving.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.setIcon(R.drawable.logo);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer callbacks are empty; the toggle is needed only to drive the home icon and its
		// open and closed state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// The drawer click handler matches the clicked label text against string resources. An
		// entry that matches none of them only closes the drawer.
		mMenuItems = getResources().getStringArray(R.array.menu_items);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				mMenuItems));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mPickupLocationTextView = (TextView) findViewById(R.id.home_pickup_location);

		// Each of these looks up its view and sets its listener. The center map and check network
		// buttons start hidden; the pickup button is hidden by
		// addListenerOnPickupDirectCustomerButton.
		addListenerOnCenterMapImageButton();
		addListenerOnCheckNetworkImageButton();
		addListenerOnPickupDirectCustomerButton();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// syncState has to run after the state restore, otherwise the drawer icon can show the
		// wrong open or closed state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Checks on every start that Google Play services, which the map needs, is usable. On any
		// other result it shows the library's own dialog to install or update it, with request
		// code 0.
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		if (result != ConnectionResult.SUCCESS) {
			// offer the user a dialog to install or update Google Play services
			Dialog updateDialog = GooglePlayServicesUtil.getErrorDialog(result,
					this, 0);
			updateDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen so app-wide callbacks can reach it; onPause unregisters it.
		ValsaBexDriverApp.setCurrentMapBaseActivity(this);
		// Marks the driver free and resets the journey history counter each time the home screen
		// resumes.
		ValsaBexDriverApp.applicationData.isDriverFree = true;
		ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory = 0;
		SetActivityCanLockScreen();
		
		// Clears the address label and the bookmark flag, because setUpMapIfNeeded below clears
		// the map. The next fix fills the address again.
		mPickupLocationTextView.setText("");
		addLocationBookmarks = false;
		
		AppSetting app_setting = AppSetting.getCurrent();
		loginTokenInAppSetting = app_setting.CurrentLoginToken;
		if (loginTokenInAppSetting != null && !loginTokenInAppSetting.equals("")) {
			requestIdInAppSetting = app_setting.RequestId;
			// A saved driverCollectionPayment of 1 sets the flag that
			// CheckDriverStateAndRestoreTask reads to open DriverCollectPaymentActivity. That task
			// runs only when a request id above zero is saved.
			if (app_setting.driverCollectionPayment==1) {
				ValsaBexDriverApp.applicationData.isGoToDriverCollectionPayment = true;
			}
			// Setting the field to null lets CallGetAppSettingsConfigTask start a fresh task even
			// if a reference from an earlier resume is still held, since it only starts a task
			// while the field is null.
			getAppSettingsConfigTask = null;
			CallGetAppSettingsConfigTask();

			//Check session exist
			if (loginTokenInAppSetting != null && !loginTokenInAppSetting.equals("")) {
				// A saved request id above zero means a trip may be in progress, so the server is
				// asked for the driver's state. With zero, the saved id is cleared and the pickup
				// status is reset.
				if (requestIdInAppSetting > 0) {
					checkDriverStateAndRestoreTask = null;
					CallCheckDriverStateAndRestoreTask();
				} else {
					// Clearing this makes the next fix report the position again, because
					// showCurrentLocation calls CallDriverLocationUpdateTask while the flag is
					// false.
					hasUpdatedLocationToServer = false;
					updateAppSettingRequestID(0);
					resetPickupCustomerStatusTask = null;
					CallResetPickupCustomerStatusTask();
					btnPickupDirectCustomer.setVisibility(View.VISIBLE);
				}
			}

			// This order matters. setUpMapIfNeeded gets the map or clears it, which drops the
			// driver marker so the next fix adds it again. setLastLocation can only move the
			// camera once the map exists.
			setUpMapIfNeeded();
			setLastLocation();
			setDriverInfo();
			
			// Init Google Cloud Messaging Service
			String GCMToken = app_setting.GCMToken;
			// With no stored messaging token, RegistrationIntentService is started to obtain one.
			if (GCMToken==null || GCMToken.equals("")) {
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
			}
				
		} else {
			NeedReLoginToResetToken();
		}		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters so app-wide callbacks do not reach a paused screen.
		ValsaBexDriverApp.setCurrentMapBaseActivity(null);
	}

	@Override
	protected void onStop() {
		// The map may be null if it was never ready. onResume clears the map again and resets the
		// marker reference.
		if (mMap != null) {
			mMap.clear();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen; it offers to sign out instead.
		openAlertDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// check if the drawer and action bar send the event for the icon, handle it
		if (mDrawerToggle.onOptionsItemSelected(item)) {
		  return true;
		}

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_direct_pickup_customer:
			pickupDirectCustomer();
			return true;

		case R.id.action_place_directory:
			openLocationBookmarkActivity();
			return true;

		case R.id.action_center_news:
			// The news item only shows a toast.
			showToast(getString(R.string.function_not_complete), true);
			return true;

		case R.id.action_report:
			openReportActivity();
			return true;

		case R.id.action_loyal_customers:
			openLoyalCustomersActivity();
			return true;

		case R.id.action_account:
			accountInfo();
			return true;

		case R.id.action_logout:
			openAlertDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onServerMessageReceived(ServerMessage msg) {
		// No handling beyond the superclass.
		super.onServerMessageReceived(msg);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each callback fix goes to showCurrentLocation as a location update. After that, if the
		// GPS provider is off and mDialog is not showing, it plays a sound and opens the no-GPS
		// dialog. If GPS is back on while mDialog is showing, the dialog is dismissed.
		showCurrentLocation(location, true);
		if ((mDialog == null || !mDialog.isShowing())
				&& !locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			// Notify by sound
			notificationBySound();

			String messageHeader = getString(R.string.no_gps_header);
			String messageDetail = getString(R.string.no_gps_content);

			openAlertConnectionDialog(messageHeader, messageDetail);
		} else if (mDialog != null && mDialog.isShowing()
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mDialog.dismiss();
		}
	}

	private void openLocationBookmarkActivity() {
		// Each screen is opened with NEW_TASK and CLEAR_TOP. If an instance is already in the
		// task, it comes back to the front and the activities above it are closed.
		Intent intent = new Intent(getApplicationContext(),
				LocationBookmarkActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openBookingCalendarActivity() {
		Intent intent = new Intent(getApplicationContext(), BookingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openReportActivity() {
		Intent intent = new Intent(getApplicationContext(), ReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void openLoyalCustomersActivity() {
		Intent intent = new Intent(getApplicationContext(), LoyalCustomersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	/**
	 * Binds the direct pickup button. A click opens the same three-way dialog as the action bar
	 * item.
	 */
	public void addListenerOnPickupDirectCustomerButton() {
		btnPickupDirectCustomer = (Button) findViewById(R.id.btn_pickup_direct_customer);
		btnPickupDirectCustomer.setVisibility(View.INVISIBLE);
		btnPickupDirectCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pickupDirectCustomer();
			}
		});
	}

	private void pickupDirectCustomer() {
		// Confirm starts a direct pickup with no known customer, search opens
		// CustomerSearchActivity, and cancel just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.direct_pickup_dialog_title))
				.setMessage(getString(R.string.direct_pickup_dialog_msg))
				.setPositiveButton(
						getString(R.string.btn_confirm_begin_journey),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The progress indicator stays until the pickup task's
								// onPostExecute.
								showProgress(getString(R.string.circle_progress_text));
								if (ValsaBexDriverApp.applicationData != null) {
									ValsaBexDriverApp.applicationData.clientID = 0;
									ValsaBexDriverApp.applicationData.customerName = "";
									ValsaBexDriverApp.applicationData.customerPhone = "";
								}
								
								// Both the pickup and the begin journey address take the last
								// address that callGetCurrentAddressTask published.
								ValsaBexDriverApp.applicationData.customerSetPickupAddress = ValsaBexDriverApp.applicationData.beginJourneyAddress
										= ValsaBexDriverApp.applicationData.currentAddress;
								CallDriverDirectPickupCustomerTask();
								dialog.dismiss();
							}
						}).setNeutralButton(getString(R.string.search_customer), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getApplicationContext(), CustomerSearchActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Recenter makes the camera follow again and reopens the driver's info window. It passes false
	 * so the camera moves even when the last fix failed the quality check, and no report is
	 * triggered.
	 */
	public void addListenerOnCenterMapImageButton() {
		centerMapImageButton = (ImageButton) findViewById(R.id.ibtn_center_map);
		centerMapImageButton
				.setImageResource(android.R.drawable.ic_menu_mylocation);
		centerMapImageButton.setBackgroundColor(Color.TRANSPARENT);
		centerMapImageButton.setVisibility(View.INVISIBLE);
		centerMapImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isSetPosition = true;
				if (markerDriverPosition != null) {
					markerDriverPosition.showInfoWindow();
				}
				// Before the first fix driverLocation is null and showCurrentLocation does
				// nothing. The button is hidden until then in any case.
				showCurrentLocation(driverLocation, false);
			}
		});
	}

	public void addListenerOnCheckNetworkImageButton() {
		// Starts hidden; a tap only shows the network failure toast.
		ibtn_check_network = (ImageButton) findViewById(R.id.ibtn_check_network);
		ibtn_check_network.setVisibility(View.INVISIBLE);
		ibtn_check_network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showToast(getString(R.string.network_connection_fail), true);
			}
		});
	}

	private void accountInfo() {
		// Builds one line for each non-empty value. City and country are joined as "city, country"
		// when both are set, and either one is shown alone otherwise. Vehicle type id 1 adds a 4
		// seat line, 2 adds a 7 seat line, and any other id adds none. The plate line comes last,
		// with no trailing newline.
		String message = "";
		
		String ownerName = "";
		String driverPhone = "";
		String city = "";
		String country = "";
		
		AppSetting app_setting = AppSetting.getCurrent();
		// When either source is null, the owner, phone, city and country lines are all left out.
		if (ValsaBexDriverApp.applicationData != null && app_setting != null) {
			ownerName = app_setting.OwnerName;
			driverPhone = app_setting.DriverPhone;
			city = app_setting.City;
			country = app_setting.Country;
		}
		
		if (ownerName != null && !ownerName.equals("")) {
			message += getString(R.string.owner_name_title) + " " + ownerName
					+ "\n";
		}
		if (driverName != null && !driverName.equals("")) {
			message += getString(R.string.driver_name_title) + " " + driverName
					+ "\n";
		}

		if (driverPhone != null && !driverPhone.equals("")) {
			message += getString(R.string.driver_phone_title) + " " + driverPhone + "\n";
		}

		if (city != null && !city.equals("")) {
			if (country != null && !country.equals("")) {
				message += getString(R.string.driver_city_zone_title) + " " + city+", "+country + "\n";	
			} else {
				message += getString(R.string.driver_city_zone_title) + " " + city + "\n";
			}							
		} else {
			if (country != null && !country.equals("")) {
				message += getString(R.string.driver_city_zone_title) + " " + country + "\n";
			}
		}
		
		if (!vehicleType.equals("")) {
			message += getString(R.string.vehicle_type_title) + " " + vehicleType + "\n";
		}
		if (vehicleTypeId == 1) {
			message += getString(R.string.number_seat_title) + " " + "4\n";  
		} else if (vehicleTypeId == 2) {
			message += getString(R.string.number_seat_title) + " " + "7\n";  
		}
		if (plateNumber != null && !plateNumber.equals("")) {
			message += getString(R.string.vehicle_number_title) + " " + plateNumber;
		}

		new AlertDialog.Builder(this)
				.setTitle(" ")
				.setIcon(R.drawable.logo)
				.setMessage(message)
				.setPositiveButton(getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();

	}
	
	private void setLastLocation() {
		// Moves the camera to the app's last known location at zoomLevel over 100 ms. It does
		// nothing when there is no map or no stored location.
		if (ValsaBexDriverApp.applicationData != null) {
			if (ValsaBexDriverApp.applicationData.latestLocation != null) {
				Location lastLocation = ValsaBexDriverApp.applicationData.latestLocation;
				LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				if (mMap != null) {
					// Move the camera to the last known position and zoom
					mMap.animateCamera(
							CameraUpdateFactory.newLatLngZoom(lastLatLng,
									zoomLevel), 100, null);
				}
			}
		}
	}

	private void openAlertDialog() {
		// Sign-out confirmation: yes calls onSignOut(false), and cancel closes the dialog with no
		// listener.
		new AlertDialog.Builder(this)
				.setTitle(" ")
				.setIcon(R.drawable.logo)
				.setMessage(getString(R.string.sign_out))
				.setPositiveButton(getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ValsaBexDriverApp.getCurrent().onSignOut(false);
							}
						})
				.setNegativeButton(getString(R.string.btn_cancel), null)
				.create().show();
	}

	/**
	 * The first call takes the map from the fragment; getMap returns null while the map is not
	 * ready, and the next resume tries again. Later calls clear every overlay and drop the marker
	 * reference so showCurrentLocation adds a fresh driver marker.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// maps
		if (mMap == null) {
			// Try to obtain the map from the MapFragment
			mMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap();
			if (mMap != null) {

				final UiSettings mSetting = mMap.getUiSettings();
				// Zoom buttons are on and the compass is off. The click listeners stop camera
				// following and open bookmark details.
				mSetting.setCompassEnabled(false);
				mSetting.setZoomControlsEnabled(true);

				// listener for click event
				mMap.setOnMapClickListener(mGoogleMapOnMapClickListener);
				mMap.setOnMarkerClickListener(mGoogleMapOnMarkerClickListener);

			}
		} else {
			mMap.clear();
			markerDriverPosition = null;
		}
	}

	/**
	 * Builds the title as "name - plate" and vehicleType as "brand - model". A missing part is
	 * dropped together with its separator: brand "A" with an empty model gives "A", and an empty
	 * name with plate "P" gives "P".
	 */
	private void setDriverInfo() {
		AppSetting app_setting = AppSetting.getCurrent();
		if (app_setting != null) {
			String driver_info = "";
			vehicleTypeId = app_setting.VehicleTypeId;
			driverName = app_setting.DriverName;
			if (driverName != null && !driverName.equals("")) {
				driver_info = driverName;
			}
			
			String vehicleBrand = app_setting.VehicleBrand;
			String vehicleModel = app_setting.VehicleModel;
			String vehicle_info = "";
			if (vehicleBrand != null && !vehicleBrand.equals("")) { 
				vehicle_info = vehicleBrand;
			}
			if (vehicleModel != null && !vehicleModel.equals("")) {
				if (vehicle_info.equals("")) {
					vehicle_info = vehicleModel;
				} else {
					vehicle_info += " - "+vehicleModel;
				}
			}
			vehicleType = vehicle_info;
			plateNumber = app_setting.PlateNumber;
			if (plateNumber != null && !plateNumber.equals("")) {
				if (driver_info.equals(""))	{		
					driver_info = plateNumber;
				} else {
					driver_info += " - "+plateNumber;
				}
			}

			// The three leading spaces push the title away from the logo icon.
			actionBar.setTitle("   "+driver_info);
		}
		// Runs even when no AppSetting exists, so the empty title still gets its style.
		setActionBarTitleStyle();

	}
	
	private void setActionBarTitleStyle() {
		// Looks up the platform's own action bar title view by resource name, then sets it to
		// white text at 19 sp, the unit TextView.setTextSize uses by default.
		int titleId = getResources().getIdentifier("action_bar_title",
				"id", "android");
		TextView yourTextView = (TextView) findViewById(titleId);
		yourTextView.setTextColor(getResources().getColor(
				R.color.white_text));
		yourTextView.setTextSize(19);
	}

	private void addDriverMapMarker() {
		// An anchor of (0.5, 0) pins the top middle of the taxi icon to the position, so the icon
		// hangs below the point. The info window is opened at once.
		markerDriverPosition = mMap.addMarker(new MarkerOptions()
			.position(driverPosition).anchor(0.5f, 0)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));
		markerDriverPosition.showInfoWindow();
	}

	/**
	 * isFromLocationUpdate is true for fixes from location callbacks and false for a manual recenter. A
	 * recenter moves the camera even if isGoodLocation rejects the fix, and it never triggers a
	 * distance- or time-based report.
	 */
	private void showCurrentLocation(Location driverNewLocation,
			boolean isFromLocationUpdate) {
		// A missing map or a null fix makes the whole method do nothing.
		if (mMap != null && driverNewLocation != null) {
			// validate current location
			boolean isShowLocation = utils.isGoodLocation(driverNewLocation,
					driverLocation);

			// save current location
			driverLocation = driverNewLocation;
			
			// Threshold reports apply only to callback fixes and only after a first report. The
			// fix is reported when it is more than MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER
			// from lastLocationUpdated, or when more than MAX_TIME_NEED_UPDATE_LOCATION has passed
			// between the two fix times in milliseconds.
			if (isFromLocationUpdate && lastLocationUpdated!=null) {
				
				float distanceTravelled = calculateDistanceBetween(lastLocationUpdated, driverLocation);
				long timeElipse = driverNewLocation.getTime()-lastLocationUpdated.getTime();
				boolean needReport = timeElipse>ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION;
				
				// Report driver location to server after enough distance or time
				if ((distanceTravelled > ConstantVariable.MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER) || needReport) {
					
					// If an update task is already running, nothing starts and lastLocationUpdated
					// stays put, so the next fix checks the thresholds again against the same
					// point.
					CallDriverLocationUpdateTask(true);
				}
			}
			
			// Get latitude and longtitude from driverNewLocation
			driverPosition = new LatLng(driverLocation.getLatitude(),
					driverLocation.getLongitude());

			// Add driver marker to map for first location
			if (markerDriverPosition == null) {
				addDriverMapMarker();
				// get current driver address
				callGetCurrentAddressTask();
				centerMapImageButton.setVisibility(View.VISIBLE);
				CallDriverLocationUpdateTask(true);
			} else {
				AnimateDriverMarker(markerDriverPosition, driverPosition);

				// Update current zoom level
				if (hasUpdatedLocationToServer) {
					// The zoom is taken only after a report has gone through; before that, follow
					// moves keep the stored zoom.
					zoomLevel = mMap.getCameraPosition().zoom;
				}
				
				// Report driver location to server if not reported yet
				if (!hasUpdatedLocationToServer) {
					CallDriverLocationUpdateTask(true);
				}
			}
			
			// The camera follows only while following is on, and only for a fix that passed the
			// quality check or a manual recenter. The bearing turns the map to the direction of
			// travel.
			if (isSetPosition && (isShowLocation || !isFromLocationUpdate)) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(driverPosition).zoom(zoomLevel)
						.bearing(driverLocation.getBearing()).build();

				mMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
			
			// The address is fetched on the first fix and afterwards whenever
			// MIN_TIME_TO_UPDATE_ROUTE has passed since getAddressLocation. Until the 4 second
			// callback sets getAddressLocation, each fix that reaches here starts another lookup.
			if (getAddressLocation == null) {
				callGetCurrentAddressTask();						
			} else {
				long timeElipse = driverNewLocation.getTime()-getAddressLocation.getTime();
				if (timeElipse>ConstantVariable.MIN_TIME_TO_UPDATE_ROUTE) {
					// get current driver address
					callGetCurrentAddressTask();
				}
			}
		}
	}

	/**
	 * Starts GetAddressTask on the current fix. After 2 s, if the inherited addressStr is still
	 * empty, it starts GetCurrentAddressTask on driverPosition as a second source. After 4 s it
	 * publishes any non-empty addressStr to the app data and the label.
	 */
	private void callGetCurrentAddressTask() {		
		// get current driver address
		GetAddressTask mGetAddressTask = new GetAddressTask(this);
		mGetAddressTask.execute(driverLocation);
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (addressStr==null || addressStr.equals("")) {
					GetCurrentAddressTask getCurrentAddressTask = new GetCurrentAddressTask();
					getCurrentAddressTask.execute(driverPosition);
				}
			}
		}, 2000);
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (addressStr !=null && !addressStr.equals("")) {
					ValsaBexDriverApp.applicationData.currentAddress = addressStr;
					mPickupLocationTextView.setText(addressStr);
				}
				// The reference fix is recorded even when no address was found, so the next
				// attempt waits the full interval.
				getAddressLocation = driverLocation;
			}
		}, 4000);		
		
	}

	// Navigation Drawer
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		/**
		 * Matches the clicked label against each menu string. Any click, matched or not, closes
		 * the drawer.
		 */
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			String menuStr = mMenuItems[position];
			if (menuStr.equals(getString(R.string.menu_place_directory))) {
				openLocationBookmarkActivity();
			} else if (menuStr.equals(getString(R.string.menu_booking_calendar))) {
				openBookingCalendarActivity();
			} else if (menuStr.equals(getString(R.string.menu_report))) {
				openReportActivity();
			}  else if (menuStr.equals(getString(R.string.menu_loyal_customers))) {
				openLoyalCustomersActivity();
			} else if (menuStr.equals(getString(R.string.menu_account_title))) {
				accountInfo();
			} else if (menuStr.equals(getString(R.string.menu_logout))) {
				openAlertDialog();
			} else if (menuStr.equals(getString(R.string.menu_debug))) {
				// The debug item flips the app-wide showLog flag and shows a toast for the new
				// state.
				if (!ValsaBexDriverApp.applicationData.showLog) {
					showToast("Hien thi log de kiem tra", true);
					ValsaBexDriverApp.applicationData.showLog = true;
				} else {
					showToast("Khong hien thi log", true);
					ValsaBexDriverApp.applicationData.showLog = false;
				}
			}

			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Holds the running config task; null means none is running. It is set by
	 * CallGetAppSettingsConfigTask and cleared in onPostExecute and onCancelled.
	 */
	GetAppSettingsConfigTask getAppSettingsConfigTask = null;
	private class GetAppSettingsConfigTask extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * Read in onPostExecute; it stays null when the web call threw an exception.
		 */
		AppSettingsConfigResult appSettingsConfigResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				if (loginTokenInAppSetting == null
						|| loginTokenInAppSetting.equals("")) {
					getAppSettingsConfigTask.cancel(true);

					NeedReLoginToResetToken();
				}

				// Success means only that the result's IsSuccess is true; the config contents are
				// not read in this class.
				appSettingsConfigResult = WebService.getCurrent()
						.GetAppSettingsConfig(loginTokenInAppSetting);
				if (appSettingsConfigResult.IsSuccess)
					return true;
				else
					return false;
			} catch (Exception ex) {
				appSettingsConfigResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The field is cleared first so that a retry from the dialog below can start a new
			// task.
			getAppSettingsConfigTask = null;
			showProgress("");

			if (success) {
				// Bookmark loading waits until the config has loaded successfully.
				CallLoadListOfLocationBookmarks();				
			} else {
				// A null result means the call threw, so the driver can retry. The
				// INVALID_LOGIN_TOKEN error, in any letter case, goes to the app-wide handler. Any
				// other message, including null because equalsIgnoreCase(null) is false, is shown
				// and then signs the driver out.
				if (appSettingsConfigResult == null) {
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(getString(R.string.error_title))
							.setMessage(
									getString(R.string.failed_msg))
							.setPositiveButton(
									getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											CallGetAppSettingsConfigTask();
											dialog.dismiss();
										}
									}).create().show();
				} else {
					if ("INVALID_LOGIN_TOKEN"
							.equalsIgnoreCase(appSettingsConfigResult.ErrorMessage)) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else {
						new AlertDialog.Builder(HomeActivity.this)
								.setTitle(getString(R.string.error_title))
								.setMessage(
										appSettingsConfigResult.ErrorMessage)
								.setPositiveButton(
										getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												ValsaBexDriverApp.getCurrent().onSignOut(false);
												dialog.dismiss();
											}
										}).create().show();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			getAppSettingsConfigTask = null;
			super.onCancelled();
		}
	}
	
	// Reset pickup customer status if driver start app
	ResetPickupCustomerStatusTask resetPickupCustomerStatusTask = null;
	private class ResetPickupCustomerStatusTask extends
			AsyncTask<Void, Void, Boolean> {
		BaseResult baseResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reads the token straight from AppSetting rather than from
				// loginTokenInAppSetting.
				AppSetting app_setting = AppSetting.getCurrent();
				String loginToken = app_setting.CurrentLoginToken;
				if (loginToken == null || loginToken.equals("")) {
					resetPickupCustomerStatusTask.cancel(true);
					NeedReLoginToResetToken();
				}

				this.baseResult = WebService.getCurrent().ResetPickupCustomerStatus(loginToken);
				if (baseResult.IsSuccess)
					return true;
				else
					return false;
			} catch (Exception ex) {
				this.baseResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			resetPickupCustomerStatusTask = null;
			showProgress("");

			// Success needs no further action. Failures are handled as in the config task: retry
			// on an exception, the app-wide handler for an invalid token, and sign-out for any
			// other error.
			if (!success) {
				if (baseResult == null) {
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(getString(R.string.error_title))
							.setMessage(getString(R.string.failed_msg))
							.setPositiveButton(getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											CallResetPickupCustomerStatusTask();
											dialog.dismiss();
										}
									}).create().show();
				} else {
					if ("INVALID_LOGIN_TOKEN".equalsIgnoreCase(baseResult.ErrorMessage)) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else {
						new AlertDialog.Builder(HomeActivity.this)
								.setTitle(
										getString(R.string.error_title))
								.setMessage(baseResult.ErrorMessage)
								.setPositiveButton(
										getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												ValsaBexDriverApp.getCurrent().onSignOut(false);
												dialog.dismiss();
											}
										}).create().show();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			resetPickupCustomerStatusTask = null;
			super.onCancelled();
		}
	}
	
	/**
	 * Not tracked in a field, so each confirm or retry starts a separate task.
	 */
	private class DriverDirectPickupCustomerTask extends
			AsyncTask<Void, Void, Boolean> {
		DriverDirectPickupResult driverDirectPickupResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting app_setting = AppSetting.getCurrent();

				// When no begin journey address is set, the current address is used instead.
				if (ValsaBexDriverApp.applicationData.beginJourneyAddress == null) {
					ValsaBexDriverApp.applicationData.beginJourneyAddress =
							ValsaBexDriverApp.applicationData.currentAddress;
				}

				// When no fix has arrived yet, driverLocation is null and this call throws. The
				// result then stays null, and onPostExecute offers the retry dialog.
				this.driverDirectPickupResult = WebService.getCurrent()
						.DriverDirectPickupCustomer(
								app_setting.CurrentLoginToken,
								ValsaBexDriverApp.applicationData.clientID,
								driverLocation.getLatitude(),
								driverLocation.getLongitude(),
								ValsaBexDriverApp.applicationData.beginJourneyAddress);

				if (driverDirectPickupResult.IsSuccess) {
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				this.driverDirectPickupResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");

			if (success) {			
				// On success it stores the fare parts, saves the new request id both in the app
				// data and in AppSetting, clears the cancel reasons and opens the journey screen.
				UpdatePrice(driverDirectPickupResult.flagDownPrice, driverDirectPickupResult.basicPrice, 
						driverDirectPickupResult.basicPriceFromKm, driverDirectPickupResult.extendPrice, 
						driverDirectPickupResult.extendPriceFromKm);
				// init application data request
				if (ValsaBexDriverApp.applicationData != null) {
					ValsaBexDriverApp.applicationData.requestID = driverDirectPickupResult.requestId;
					ValsaBexDriverApp.applicationData.cancelReasons.clear();
				}
				
				updateAppSettingRequestID(driverDirectPickupResult.requestId);
				// navigate to driver journey
				Intent intent = new Intent(getApplicationContext(),
						DriverJourneyActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				if (driverDirectPickupResult != null
						&& driverDirectPickupResult.ErrorMessage != null
						&& !driverDirectPickupResult.ErrorMessage.equals("")) {
					// When the driver already has a trip, the server returns its id. The id is
					// saved and the state-restore task reopens that trip instead of starting a new
					// one.
					if (driverDirectPickupResult.ErrorMessage.equalsIgnoreCase("DRIVER_HAS_PENDING_TRIP")) {
						requestIdInAppSetting = driverDirectPickupResult.PendingRequestId;
						AppSetting app_setting = AppSetting.getCurrent();
						if (app_setting != null) {
							app_setting.RequestId = requestIdInAppSetting;
							app_setting.save();
						}
						CallCheckDriverStateAndRestoreTask();
					} else if (driverDirectPickupResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else {
						new AlertDialog.Builder(HomeActivity.this)
								.setTitle(R.string.begin_journey_error_title)
								.setIcon(android.R.drawable.ic_delete)
								.setMessage(
										getString(R.string.error_msg)
												+ " "
												+ driverDirectPickupResult.ErrorMessage)
								.setPositiveButton(
										getString(R.string.btn_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
					}
				} else {
					// A null result, or one with no error message, offers a retry that starts a
					// new pickup task.
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(R.string.begin_journey_failed_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.failed_msg))
							.setPositiveButton(
									getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											DriverDirectPickupCustomerTask.this
													.cancel(false);
											CallDriverDirectPickupCustomerTask();
											dialog.dismiss();
										}
									}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			super.onCancelled();
		}
	}
	
	private void CallGetAppSettingsConfigTask() {
		// Starts a task only when none is running, and shows the loading indicator until it ends.
		if (getAppSettingsConfigTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			getAppSettingsConfigTask = new GetAppSettingsConfigTask();
			getAppSettingsConfigTask.execute((Void) null);
		}
	}
	
	private void CallDriverLocationUpdateTask(boolean isUpdateLatestLocation) {
		// Needs an idle update task and a known fix. With isUpdateLatestLocation true, the sent
		// fix becomes the new reference point for the threshold check in showCurrentLocation.
		if (driverLocationUpdateTask == null && driverLocation != null) {
			driverLocationUpdateTask = new DriverLocationUpdateTask();
			driverLocationUpdateTask.execute(driverLocation);
			if (isUpdateLatestLocation) {
				lastLocationUpdated = driverLocation;
			}
		}
	}
	
	private void CallResetPickupCustomerStatusTask() {
		// The pickup button is shown even when a reset task is already running and no new one
		// starts.
		btnPickupDirectCustomer.setVisibility(View.VISIBLE);
		if (resetPickupCustomerStatusTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			resetPickupCustomerStatusTask = new ResetPickupCustomerStatusTask();
			resetPickupCustomerStatusTask.execute((Void) null);
		}
	}
	
	private void CallDriverDirectPickupCustomerTask() {
		// No running-task guard, unlike the other Call... helpers.
		DriverDirectPickupCustomerTask driverDirectPickupCustomerTask = new DriverDirectPickupCustomerTask();
		driverDirectPickupCustomerTask.execute((Void) null);
	}
	
	private void CallCheckDriverStateAndRestoreTask() {
		// Same null-means-idle guard as the other Call... helpers.
		if (checkDriverStateAndRestoreTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			checkDriverStateAndRestoreTask = new CheckDriverStateAndRestoreTask();
			checkDriverStateAndRestoreTask.execute((Void) null);
		}
	}
	
	CheckDriverStateAndRestoreTask checkDriverStateAndRestoreTask = null;
	/**
	 * Asks the server for the driver's state for the saved request, then opens the screen that
	 * matches it or falls back to the idle home state.
	 */
	private class CheckDriverStateAndRestoreTask extends
			AsyncTask<Void, Void, Boolean> {
		DriverStateAndCustomerJourneyInfoResult result = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (loginTokenInAppSetting == null
						|| loginTokenInAppSetting.equals("")) {
					checkDriverStateAndRestoreTask.cancel(true);
					NeedReLoginToResetToken();
				}

				this.result = WebService.getCurrent().GetDriverStateAndCustomerJourneyInfo(
						loginTokenInAppSetting, requestIdInAppSetting);
				if (this.result.IsSuccess)
					return true;
				else
					return false;

			} catch (Exception ex) {
				this.result = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			showProgress("");
			checkDriverStateAndRestoreTask = null;

			if (success) {
				
				// A request id from the server above zero replaces the saved one, both in memory
				// and in AppSetting.
				if (result.requestID > 0) {
					requestIdInAppSetting = result.requestID;
					AppSetting app_setting = AppSetting.getCurrent();
					if (app_setting != null) {
						app_setting.RequestId = requestIdInAppSetting;
						app_setting.save();
					}
				}
				
				int driverState = result.driverState;
				
				// Set application data
				if (driverState==1 || driverState==2 || driverState==6 || ValsaBexDriverApp.applicationData.isGoToDriverCollectionPayment) {
					ValsaBexDriverApp.applicationData.clientID = result.customerID;		
					String customerName = result.customerName;
					if (customerName==null || customerName.equalsIgnoreCase("null")) {
						customerName = "";
					}
					ValsaBexDriverApp.applicationData.customerName = customerName;
					ValsaBexDriverApp.applicationData.customerPhone = result.customerPhoneNumber;
					ValsaBexDriverApp.applicationData.requestID = requestIdInAppSetting;
					ValsaBexDriverApp.applicationData.customerSetPickupAddress = result.pickupAddress;
					ValsaBexDriverApp.applicationData.customerSetPickupLat = result.requestPickupLatitude;
					ValsaBexDriverApp.applicationData.customerSetPickupLong = result.requestPickupLongitude;
				}
				
				// setup UI
				if(driverState==1 || driverState==6) {
					if (driverState==6) { 
						ValsaBexDriverApp.applicationData.isGoToDriverConfirmArrivedCustomerLocation = true;
					}
					Intent intent = new Intent(getApplicationContext(), CustomerPickup2Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
                } else if (ValsaBexDriverApp.applicationData.isGoToDriverCollectionPayment) {
                	// With no saved CollectionPaymentState, the payment screen opens with whatever
                	// journey fields the app data already holds.
                	CollectionPaymentState collectionPaymentState = CollectionPaymentState.getCurrent();
					if (collectionPaymentState != null) {
						ValsaBexDriverApp.applicationData.beginJourneyAddress = collectionPaymentState.beginJourneyAddress;
						LatLng endJourneyPosition = new LatLng(collectionPaymentState.destinationLatitude,
								collectionPaymentState.destinationLongitude);
						ValsaBexDriverApp.applicationData.endJourneyPosition = endJourneyPosition;
                    	ValsaBexDriverApp.applicationData.endJourneyAddress = collectionPaymentState.endJourneyAddress;
                    	ValsaBexDriverApp.applicationData.totalDistance = collectionPaymentState.totalDistance;
                    	ValsaBexDriverApp.applicationData.totalFare = collectionPaymentState.totalFare;
                	}
                	Intent intent = new Intent(getApplicationContext(),
                    		DriverCollectPaymentActivity.class);
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	startActivity(intent);
                } else if (driverState == 2) {
                		// need init customerSetDestinationLat and customerSetDestinationLong
                		ValsaBexDriverApp.applicationData.customerSetDestinationLat = result.requestDestinationLatitude;
                		ValsaBexDriverApp.applicationData.customerSetDestinationLong = result.requestDestinationLongitude;

	                	ValsaBexDriverApp.applicationData.customerSetPickupAddress = result.pickupAddress;
	                	ValsaBexDriverApp.applicationData.beginJourneyAddress = result.pickupAddress;
	                	// The restored route list starts with the request's pickup point as its
	                	// only entry.
	                	ArrayList<LatLng> incompleteTripList = new ArrayList<LatLng>();			
	        			incompleteTripList.add(new LatLng(result.requestPickupLatitude, result.requestPickupLongitude));
	        			ValsaBexDriverApp.applicationData.incompleteJourney = incompleteTripList;
						restoreIncompleteJourney();
				} else {
					hasUpdatedLocationToServer = false;
					resetPickupCustomerStatusTask = null;
					CallResetPickupCustomerStatusTask();
					updateAppSettingRequestID(0);
					btnPickupDirectCustomer.setVisibility(View.VISIBLE);
				}
				
			} else {

				// A server error message is shown and the check repeats when the driver presses
				// OK. A result with no message is retried silently after 2 s. A null result, which
				// means the call threw, shows a connection dialog that also retries on OK.
				if (result != null) {
					
					if (result.ErrorMessage != null
							&& !result.ErrorMessage.equals("")) {
						new AlertDialog.Builder(HomeActivity.this).setTitle(
								getString(R.string.error_title)).setIcon(
								android.R.drawable.ic_delete).setMessage(
								getString(R.string.error_msg) + " "
										+ result.ErrorMessage)
								.setPositiveButton("OK",

								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										CallCheckDriverStateAndRestoreTask();
									}
								}).create().show();
					} else {
						// Asked again after a pause, not at once, so a failing server is not asked
						// in a tight loop.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CallCheckDriverStateAndRestoreTask();
							}
						}, 2000);
					}
				} else {
					try {
						// The dialog is wrapped because it can fail to show, for example after the
						// activity has closed; the retry is then simply dropped.
						new AlertDialog.Builder(HomeActivity.this).setTitle(
								R.string.app_name).setIcon(
								android.R.drawable.ic_dialog_alert)
								.setMessage(
										getString(R.string.connection_fail))
								.setPositiveButton("OK",

								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										CallCheckDriverStateAndRestoreTask();
									}
								}).create().show();
					} catch (Exception ex) {
						// ignore when the dialog cannot be shown
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			checkDriverStateAndRestoreTask = null;
			super.onCancelled();
		}
	}
	
	/**
	 * Loads the saved journey data, then opens DriverJourneyActivity with NEW_TASK and CLEAR_TOP.
	 */
	private void restoreIncompleteJourney() {
    	
		// Load the saved incomplete journey before opening the journey screen
    	IncompleteJourney incompleteJourneyEntity = new IncompleteJourney();
    	incompleteJourneyEntity.loadIncompleteJourneyInfo();
    	Intent intent = new Intent(getApplicationContext(),
                DriverJourneyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
	
	/**
	 * Holds the running bookmark fetch; null means none is running.
	 */
	LoadListOfLocationBookmarksTask loadListOfLocationBookmarksTask = null;

	private void CallLoadListOfLocationBookmarks() {
	
		// Runs only while the markers are not yet drawn and the SHOW_LOCATION_BOOKMARK setting is
		// 1. A non-empty cached list is drawn without a network call; otherwise a fetch starts
		// unless one is already running.
		if (!addLocationBookmarks && ConstantVariable.SHOW_LOCATION_BOOKMARK == 1) {
			
			if (ValsaBexDriverApp.applicationData.locationBookmarks.size() > 0) {
				addLocationBookmarkMarkers();
			} else if (loadListOfLocationBookmarksTask == null) {
				loadListOfLocationBookmarksTask = new LoadListOfLocationBookmarksTask();
				loadListOfLocationBookmarksTask.execute();
			}
		}
	}

	private class LoadListOfLocationBookmarksTask extends AsyncTask<Void, Void, Boolean> {
		LocationBookmarksResult locationBookmarksResult = null;
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			try {
		        AppSetting app_setting = AppSetting.getCurrent();
		        String loginToken = app_setting.CurrentLoginToken;
				if (loginToken == null || loginToken.equals("")) {
					
					loadListOfLocationBookmarksTask.cancel(true);
					
					NeedReLoginToResetToken();
				}
				
		        // The bookmarks are fetched for this driver's id and city id from AppSetting.
		        int driverId = AppSetting.getCurrent().DriverId;
		        int cityId = AppSetting.getCurrent().CityId;
		        
				// get list of location bookmarks for the driver's city
				locationBookmarksResult = WebService.getCurrent().GetAllBookmarkLocations(loginToken, driverId, cityId);
				
				return locationBookmarksResult.IsSuccess;
			
			} catch (Exception ex) {
				locationBookmarksResult = null;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			loadListOfLocationBookmarksTask = null;
			if (success) {
				// An empty list from the server leaves the cache and the map unchanged and does
				// not retry. addLocationBookmarks stays false, so the next resume asks again.
				int intTotal = locationBookmarksResult.locationBookmarks.size();
				if (intTotal>0) {
					ValsaBexDriverApp.applicationData.locationBookmarks = locationBookmarksResult.locationBookmarks;					
					addLocationBookmarkMarkers();
				}
			} else {
				// An invalid token goes to the app-wide handler. Other failures retry every 2 s
				// through CallLoadListOfLocationBookmarks, which stops once the markers are drawn.
				if (locationBookmarksResult != null
						&& "INVALID_LOGIN_TOKEN".equalsIgnoreCase(locationBookmarksResult.ErrorMessage)) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else {
					// Tried again after a pause, not at once, so a failing server is not asked
					// in a tight loop.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CallLoadListOfLocationBookmarks();
						}
					}, 2000);
				}	
			}
		}

		@Override
		protected void onCancelled() {
			loadListOfLocationBookmarksTask = null;
			super.onCancelled();
		}
	}

	/**
	 * Each marker's title is set to its bookmark id as text so the marker click listener can find
	 * the bookmark again. The icon drawable is looked up by name: "personal" for this driver's own
	 * bookmarks and "center" for the rest.
	 */
	private void addLocationBookmarkMarkers() {
		
		int myID =  AppSetting.getCurrent().DriverId;
		String iconStr;
		List<LocationBookmark> list = ValsaBexDriverApp.applicationData.locationBookmarks;
		LatLng latLng;
		
		for (LocationBookmark item : list) {
		
			try {
				latLng = new LatLng(item.getLat(), item.getLng());
				// personal icon for the driver's own bookmarks, center icon for the rest
				if (item.getDriverId() == myID) {
					iconStr = "personal";
				} else {
					iconStr = "center";
				}
				mMap.addMarker(new MarkerOptions().position(latLng).title(String.valueOf(item.getId()))
						.icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(iconStr,
								"drawable", getPackageName()))));
			} catch (Exception ex) {
            	// ignore
			}
		}
		// Set after the loop even if some markers were skipped, so the list is not drawn twice.
		addLocationBookmarks = true;
	}
	
	/**
	 * Opens the login screen and finishes this one, so Back does not return to a session without a
	 * token.
	 */
	private void NeedReLoginToResetToken() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private GoogleMap.OnMapClickListener mGoogleMapOnMapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng arg0) {
			// Any tap on the map stops the camera from following until the recenter button is
			// pressed.
			isSetPosition = false;
		}
	};

	private GoogleMap.OnMarkerClickListener mGoogleMapOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Parses the marker title as a bookmark id: title "12" finds the bookmark with id 12
			// and shows its name, address and notes. The driver marker has no title, so parsing
			// throws and the method returns false. The map then keeps its default behaviour for
			// that marker, while bookmark markers suppress it by returning true.
			boolean handled = false;
			try {
		        int itemID = Integer.parseInt(marker.getTitle().trim());
				if (itemID>=0 && ValsaBexDriverApp.applicationData.locationBookmarks!=null) {
					// get bookmark location
					List<LocationBookmark> locationBookmarks = ValsaBexDriverApp.applicationData.locationBookmarks;
					LocationBookmark bookmarkLocation = null;
					for (LocationBookmark item : locationBookmarks) {
						if (item.getId()==itemID) {
							bookmarkLocation = item;
							break;
						}
					}
					if (bookmarkLocation != null) {
						new AlertDialog.Builder(HomeActivity.this)
							.setTitle(bookmarkLocation.getLBName())
							.setMessage(
									bookmarkLocation.getAddress() + "\n"
											+ bookmarkLocation.getNotes())
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
					}
				}
				handled = true;
			} catch (Exception ex) {
				// marker without a numeric bookmark id
			}
			return handled;
		}
	};
	
}
