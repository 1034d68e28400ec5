/*
 * Shows a driver an incoming ride request on a map and makes them accept or refuse it before a
 * countdown runs out. onCreate copies the pending request from the shared
 * ValsaBexDriverApp.applicationData. If the message has no coordinates, it geocodes the pickup
 * address instead. onResume starts the countdown, ringtone and vibration once per screen, then
 * places the driver and customer markers after a short delay. Accepting runs a background web call
 * whose result either opens CustomerPickup2Activity or shows a dialog chosen by error code.
 * Refusing, timing out or a customer cancel message closes the screen.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valsabex.driver.ServerMessage.CustomerCancelRequestMessage;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.ServerMessage.VehicleRequestMessage;
import com.valsabex.driver.WebService.ConfirmPickupCustomerResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.io.IOException;
import java.util.List;

/**
 * mMap, mHandler, showProgress, notificationBySound, calculateDistanceBetween and
 * updateAppSettingRequestID are used here without being declared, so they come from the superclass
 * chain.
 */
public class CustomerPickup1Activity extends MapBaseActivity {
	/**
	 * Latitude and longitude both zero means the pickup point is unknown, and every map branch
	 * then falls back to showing the driver only.
	 */
	private double customerLatitude;
	private double customerLongitude;
	/**
	 * Stays null until showCurrentLocation has placed the customer, so it also marks that
	 * placement as done.
	 */
	private LatLng customerPosition;
	private Location driverLocation;
	private LatLng driverPosition;
	/**
	 * Null means the driver marker must be added rather than animated, so onStop resets it after
	 * clearing the map.
	 */
	private Marker markerDriverPosition;
	ImageButton centerMapImageButton;
	/**
	 * Format string for the pickup button, where %d receives the whole seconds left.
	 */
	private String message;
	private Ringtone ringtone;
	private Vibrator vibrator;
	private AlertDialog mTimeOutDialog;
	// 0: driver and customer, 1: customer only, 2: driver only
	private int typeMapBound = 0;
	/**
	 * First holds the accept countdown, then the auto-close timer that replaces it. Cancelling
	 * this field stops whichever one is current.
	 */
	private CountDownTimer countDownTimer;

	private String pickupAddress;
	private TextView mPickupLocationTextView;
	private long requestID;
	/**
	 * Set from the request's maxSecondsToConfirm. It is raised by one before each timer starts, so
	 * 30 gives a 31 s countdown and then a 32 s auto-close.
	 */
	private int countDownBySecond;
	private int countDownRemained;
	/**
	 * Clicks on the pickup button do nothing until onResume has finished setting up.
	 */
	private boolean btnPickupCustomerCanClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customerpickup1);

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// Must run before onResume, because it fills requestID, the countdown length and the
		// customer coordinates used there and in the map code.
		GetInfoFromServerMsg();

		mPickupLocationTextView = (TextView) findViewById(R.id.ttv_request_info);

		addListenerOnPickupCustomerButton();
		addListenerOnRefusePickupCustomerButton();
		addListenerOnCenterMapImageButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers this activity with the application only while it is in the foreground; onPause
		// sets it back to null.
		ValsaBexDriverApp.setCurrentMapBaseActivity(this);

		setNeedSendToBackGround();

		setUpMapIfNeeded();

		setLastLocation();

		// onResume runs again after every pause. This shared flag keeps the timer, ringtone and
		// vibration from starting twice for one request, and onDestroy clears it for the next
		// request.
		if (!ValsaBexDriverApp.applicationData.isOpeningCustomerPickup) {
			ValsaBexDriverApp.applicationData.isOpeningCustomerPickup = true;

			message = getString(R.string.btn_pickup_customer) + " (%ds)";
			// One second is added to the server's limit, so 30 becomes a 31,000 ms timer that
			// ticks every 1,000 ms.
			countDownBySecond = countDownBySecond + 1;
			countDownTimer = new CountDownTimer(countDownBySecond * 1000, 1000) {
				public void onTick(long millisUntilFinished) {
					try {
						// Integer division drops the fraction, so 12,400 ms remaining shows as 12.
						countDownRemained = (int) millisUntilFinished / 1000;
						((Button) findViewById(R.id.btn_pickup_customer)).setText(String.format(message, countDownRemained));
						// Replays the ringtone whenever it has stopped, so it sounds for the whole
						// countdown. The null check covers ticks before ringtone is set, or when
						// setting it failed.
						if (ringtone != null && !ringtone.isPlaying()) {
							ringtone.play();
						}
					} catch (Exception ex) {
					}
				}

				// On timeout, silences the alerts, shows the timeout dialog and swaps in the
				// auto-close timer, so the screen also closes if the driver never answers.
				public void onFinish() {
					try {
						if (ringtone != null && ringtone.isPlaying()) {
							ringtone.stop();
						}
						if (vibrator != null) {
							vibrator.cancel();
						}

						final AlertDialog.Builder builder = new AlertDialog.Builder(
								CustomerPickup1Activity.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.confirm_time_out);
						builder.setPositiveButton(getString(R.string.btn_yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										mTimeOutDialog.dismiss();
										countDownTimer.cancel();
										finish();
									}
								});
						// Dismisses any earlier timeout dialog before the field is pointed at the
						// new one.
						if (mTimeOutDialog != null && mTimeOutDialog.isShowing())
							mTimeOutDialog.dismiss();
						mTimeOutDialog = builder.create();
						mTimeOutDialog.show();
						autoCloseDialogIfNotClick();
					} catch (Exception ex) {
					}
				}
			}.start();

			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				// Assigned only here and inside this try, so every other use of ringtone checks it
				// for null.
				ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
				ringtone.play();

				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// Vibrates for twice the countdown, for example 31 s gives 62,000 ms. Accepting,
				// refusing, timing out or onDestroy cancel it sooner.
				vibrator.vibrate(countDownBySecond * 2 * 1000);
			} catch (Exception ex) {
			}
		}
		
		btnPickupCustomerCanClick = true;

		// Tell the server the confirm/refuse screen is displayed
		ServerMessage serverMsg = new ServerMessage();
		// Sent on every resume, not only the first, to tell the server the accept/refuse screen is
		// visible.
		serverMsg.Type = "Driver.VehicleRequest";
		serverMsg.Message = "Displayed the screen to confirm/refuse pickup client.";
		DriverReceivedMessageTask driverReceivedMessageTask = new DriverReceivedMessageTask();
		driverReceivedMessageTask.execute(serverMsg);
	}

	/**
	 * Stops the current timer and starts one of countDownBySecond plus one seconds that only
	 * closes the activity when it ends. Each call raises the field again, so 31 becomes 32.
	 */
	private void autoCloseDialogIfNotClick() {
		if (countDownTimer != null)
			countDownTimer.cancel();

		countDownBySecond = countDownBySecond + 1;
		countDownTimer = new CountDownTimer(countDownBySecond * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				finish();
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Keeps the application from routing to this activity while it is not in the foreground.
		ValsaBexDriverApp.setCurrentMapBaseActivity(null);
	}

	@Override
	protected void onStop() {
		if (mMap != null)
			mMap.clear();
		// The markers went with the clear, so the next resume adds both again and shows the
		// center button once they are back.
		markerDriverPosition = null;
		customerPosition = null;
		centerMapImageButton.setVisibility(View.INVISIBLE);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag lets the next request's screen start its own countdown and alerts.
		ValsaBexDriverApp.applicationData.isOpeningCustomerPickup = false;

		if (countDownTimer != null)
			countDownTimer.cancel();

		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored, so the screen ends only by accepting, refusing, timing out or a cancel
		// from the customer.
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onServerMessageReceived(ServerMessage message) {
		super.onServerMessageReceived(message);

		// Only the customer-cancel type is handled here. The cast depends on that type always
		// arriving as a CustomerCancelRequestMessage.
		if (message.Type.equalsIgnoreCase("VehicleRequest.Canceled")) {
			String customerCancelReason = ((CustomerCancelRequestMessage) message).cancelReason;
			// Wraps the server's reason between two fixed lines of text; with no reason the
			// message is left as it is.
			if (customerCancelReason != null)
				customerCancelReason = getString(R.string.customer_canceled_request1)
						+ "\n"
						+ customerCancelReason
						+ "\n"
						+ getString(R.string.customer_canceled_request2);

			notificationBySound();

			// create dialog
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(" ")
					.setIcon(R.drawable.logo)
					.setMessage(customerCancelReason)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Puts the driver back in the free state and stops the
									// countdown before the screen closes.
									ValsaBexDriverApp.applicationData.isDriverFree = true;
									countDownTimer.cancel();
									dialog.dismiss();
									finish();
								}
							}).create();

			// show dialog
			dlg.show();
		}
	}

	/**
	 * Copies the request into this activity and into applicationData, where the pickup,
	 * destination and payment values are kept. For any other message type the fields keep their
	 * defaults, including a countdown of 0 and zero coordinates.
	 */
	private void GetInfoFromServerMsg() {
		ServerMessage message = ValsaBexDriverApp.applicationData.message;

		if (message != null && message.Type.equalsIgnoreCase("Driver.VehicleRequest")) {
			requestID = ((VehicleRequestMessage) message).requestID;
			ValsaBexDriverApp.applicationData.requestID = requestID;

			pickupAddress = ((VehicleRequestMessage) message).pickupAddress;
			ValsaBexDriverApp.applicationData.customerSetPickupAddress = pickupAddress;

			ValsaBexDriverApp.applicationData.customerSetDestinationAddress = ((VehicleRequestMessage) message).destinationAddress;
			ValsaBexDriverApp.applicationData.customerSetDestinationLat = ((VehicleRequestMessage) message).destinationLatitude;
			ValsaBexDriverApp.applicationData.customerSetDestinationLong = ((VehicleRequestMessage) message).destinationLongitude;
			ValsaBexDriverApp.applicationData.paymentMethodId = ((VehicleRequestMessage) message).paymentMethodId;

			// Uses the message coordinates only when both are non-zero; otherwise it derives them
			// from the pickup address.
			if ((((VehicleRequestMessage) message).latitude != 0)
					&& (((VehicleRequestMessage) message).longitude != 0)) {
				customerLatitude = ((VehicleRequestMessage) message).latitude;
				customerLongitude = ((VehicleRequestMessage) message).longitude;

				ValsaBexDriverApp.applicationData.customerSetPickupLat = customerLatitude;
				ValsaBexDriverApp.applicationData.customerSetPickupLong = customerLongitude;
			} else {
				getPickupLocationFromAddress();
			}

			countDownBySecond = ((VehicleRequestMessage) message).maxSecondsToConfirm;
		}
	}

	/**
	 * Asks the Geocoder for up to 5 matches and keeps the first. An empty or "null" address, no
	 * matches or an IOException leave the coordinates at zero, so the map shows the driver and the
	 * text shows the address.
	 */
	private void getPickupLocationFromAddress() {
		if (pickupAddress != null && !pickupAddress.equals("")
				&& !pickupAddress.equalsIgnoreCase("null")) {
			Geocoder coder = new Geocoder(this);

			try {
				List<Address> listAddress = coder.getFromLocationName(
						pickupAddress, 5);
				if (listAddress != null && listAddress.size() > 0) {
					customerLatitude = listAddress.get(0).getLatitude();
					customerLongitude = listAddress.get(0).getLongitude();

					ValsaBexDriverApp.applicationData.customerSetPickupLat = customerLatitude;
					ValsaBexDriverApp.applicationData.customerSetPickupLong = customerLongitude;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * When enabled, stops the countdown and alerts, restores the plain label, starts the confirm
	 * call and shows progress until onPostExecute or onCancelled ends it.
	 */
	public void addListenerOnPickupCustomerButton() {
		Button btnPickupCustomer = (Button) findViewById(R.id.btn_pickup_customer);
		btnPickupCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btnPickupCustomerCanClick) {
					countDownTimer.cancel();
					if (ringtone != null && ringtone.isPlaying()) {
						ringtone.stop();
					}
					if (vibrator != null) {
						vibrator.cancel();
					}

					((Button) findViewById(R.id.btn_pickup_customer)).setText(R.string.btn_pickup_customer);

					// call confirm customer here
					CallConfirmPickupCustomerTask();
					showProgress(getString(R.string.circle_progress_text));
				}
			}
		});
	}

	/**
	 * Asks for confirmation first. The negative button has no listener, so it only closes the
	 * dialog and leaves the countdown running.
	 */
	public void addListenerOnRefusePickupCustomerButton() {
		Button btnRefusePickupCustomer = (Button) findViewById(R.id.btn_refuse);
		btnRefusePickupCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(
						CustomerPickup1Activity.this)
						.setTitle(
								getString(R.string.btn_refuse_pickup_customer))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getString(R.string.refuse_pickup_customer_msg))
						.setPositiveButton(getString(R.string.btn_confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (countDownTimer != null)
											countDownTimer.cancel();

										if (ringtone != null
												&& ringtone.isPlaying()) {
											ringtone.stop();
										}
										if (vibrator != null) {
											vibrator.cancel();
										}
										// Refusing puts the driver back in the free state before
										// the screen closes.
										ValsaBexDriverApp.applicationData.isDriverFree = true;
										dialog.dismiss();
										finish();
									}
								})
						.setNegativeButton(getString(R.string.btn_tiny_cancel),
								null).create();
				dialog.show();
			}
		});
	}

	/**
	 * The button stays hidden until showCurrentLocation has placed the markers. Each click moves
	 * the view in turn: the first zooms to the customer and sets 1, the second zooms to the driver
	 * and sets 2. Every later click fits both points and leaves typeMapBound at 2.
	 */
	public void addListenerOnCenterMapImageButton() {
		centerMapImageButton = (ImageButton) findViewById(R.id.ibtn_center_map);
		centerMapImageButton
				.setImageResource(android.R.drawable.ic_menu_mylocation);
		centerMapImageButton.setBackgroundColor(Color.TRANSPARENT);
		centerMapImageButton.setVisibility(View.INVISIBLE);
		centerMapImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no pickup coordinates, there is only the driver to centre on.
				if (customerLatitude == 0 && customerLongitude == 0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, ConstantVariable.ZOOM_LEVEL_DEFAULT), 200, null);
				} else if (typeMapBound == 0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18), 200, null);
					typeMapBound = 1;
				} else if (typeMapBound == 1) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, 18), 200, null);
					typeMapBound = 2;
				} else {
					// If the two points are within MIN_DISTANCE_CAN_ZOOM, it zooms on the customer
					// at level 18 instead of fitting bounds.
					float distance = calculateDistanceBetween(driverPosition, customerPosition);
					if (distance <= ConstantVariable.MIN_DISTANCE_CAN_ZOOM) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18), 200, null);
					} else {
						LatLngBounds bounds = LatLngBounds.builder()
								.include(driverPosition)
								.include(customerPosition).build();
						// The bounds padding in pixels depends on direction: 45 when the driver is
						// north of the customer, 100 otherwise.
						if (driverLocation.getLatitude() > customerLatitude) {
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45));
						} else {
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
						}
					}
				}
			}
		});
	}

	/**
	 * Turns isRunningInBackground into a single needSendToBackground request when the screen comes
	 * back.
	 */
	private void setNeedSendToBackGround() {
		if (ValsaBexDriverApp.applicationData.isRunningInBackground) {
			ValsaBexDriverApp.applicationData.isRunningInBackground = false;
			ValsaBexDriverApp.applicationData.needSendToBackground = true;
		}
	}

	/**
	 * Callers below check mMap for null, since obtaining the map here may not give one.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the MapFragment.
			mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		}
	}

	/**
	 * Moves the camera to the last stored location, then adds markers 1,200 ms later. If no
	 * location is stored, markers and the center button stay absent until a later resume finds
	 * one.
	 */
	private void setLastLocation() {
		if (ValsaBexDriverApp.applicationData != null
				&& ValsaBexDriverApp.applicationData.latestLocation != null) {
			final Location lastLocation = ValsaBexDriverApp.applicationData.latestLocation;
			LatLng latLngLastLocation = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());

			if (mMap != null)
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						latLngLastLocation,
						ConstantVariable.ZOOM_LEVEL_DEFAULT), 100, null);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCurrentLocation(lastLocation);
				}
			}, 1200);
		}
	}

	/**
	 * Adds the driver marker the first time and animates it afterward. It places the customer and
	 * sets the distance text only while customerPosition is null, which is once per map after each
	 * onStop.
	 */
	private void showCurrentLocation(Location location) {
		if (mMap != null && location != null) {
			driverLocation = location;
			driverPosition = new LatLng(driverLocation.getLatitude(), driverLocation.getLongitude());

			// Add map marker for driver current position
			if (markerDriverPosition == null) {
				addDriverMapMarker();
			} else {
				AnimateDriverMarker(markerDriverPosition, driverPosition);
			}

			if (customerPosition == null) {
				// Add map marker for customer position
				// Get edit distance to show pickup location
				if (customerLatitude == 0 && customerLongitude == 0) {
					mPickupLocationTextView.setText(getString(R.string.new_request_has_address)
							+ " " + pickupAddress);

					// Reusing the driver's point gives the bounds code a non-null customer
					// position and stops this block from running again.
					customerPosition = driverPosition;
				} else {
					addCustomerMapMarker();

					float distance = calculateDistanceBetween(driverPosition, customerPosition);

					String strDistance = "";
					// Distances of 1,000 m or more are shown in km with pattern #.##, so 1,500 m
					// becomes 1.5 km. Shorter distances stay in whole metres, such as 850 m.
					if (distance >= 1000) {
						double dDistance = distance / 1000;
						strDistance = utils.decimalFormat(dDistance, "#.##") + " km";
					} else {
						strDistance = utils.decimalFormat(distance, "###") + " m";
					}

					mPickupLocationTextView.setText(getString(R.string.new_request_no_address)
							+ " " + strDistance);
				}

				// The button appears only once positions exist, because its click handler uses
				// both of them.
				centerMapImageButton.setVisibility(View.VISIBLE);
			}
			// Move camera
			boundMap();
		}
	}

	/**
	 * Makes the same choice as the center button for the current typeMapBound, but never changes
	 * it. State 0, the default, fits driver and customer together.
	 */
	private void boundMap() {
		if (customerLatitude == 0 && customerLongitude == 0) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, ConstantVariable.ZOOM_LEVEL_DEFAULT), 200, null);
		} else if (typeMapBound == 1) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18), 200, null);
		} else if (typeMapBound == 2) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, 18), 200, null);
		} else {
			float distance = calculateDistanceBetween(driverPosition, customerPosition);
			if (distance <= ConstantVariable.MIN_DISTANCE_CAN_ZOOM) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18), 200, null);
			} else {
				LatLngBounds bounds = LatLngBounds.builder()
						.include(driverPosition)
						.include(customerPosition).build();
				if (driverLocation.getLatitude() > customerLatitude) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45));
				} else {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				}
			}
		}
	}

	/**
	 * Setting customerPosition here is what showCurrentLocation checks to avoid adding a second
	 * customer marker.
	 */
	private void addCustomerMapMarker() {
		customerPosition = new LatLng(customerLatitude, customerLongitude);
		Marker markerCustomerPosition = mMap.addMarker(new MarkerOptions()
				.position(customerPosition)
				.title(getString(R.string.customer_position))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_customer)));
		markerCustomerPosition.showInfoWindow();
	}

	/**
	 * Removes any earlier driver marker first. Its info window opens only when there is no
	 * customer marker.
	 */
	private void addDriverMapMarker() {
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(driverPosition);
		markerOption.title(getString(R.string.driver_position));
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi));
		if (markerDriverPosition != null) {
			markerDriverPosition.remove();
		}
		markerDriverPosition = mMap.addMarker(markerOption);
		if (customerLatitude == 0 && customerLongitude == 0) {
			markerDriverPosition.showInfoWindow();
		}
	}

	private void CallConfirmPickupCustomerTask() {
		ConfirmPickupCustomerTask confirmPickupCustomerTask = new ConfirmPickupCustomerTask();
		confirmPickupCustomerTask.execute((Void) null);
	}

	/**
	 * pickupCustomerResult is filled on the background thread and read in onPostExecute. Null
	 * there means the web call threw.
	 */
	private class ConfirmPickupCustomerTask extends AsyncTask<Void, Void, Boolean> {
		ConfirmPickupCustomerResult pickupCustomerResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				pickupCustomerResult = WebService.getCurrent().ConfirmPickupCustomer(appSetting.CurrentLoginToken, requestID);
				// A result counts as success only when the server sets IsSuccess.
				isSuccess = pickupCustomerResult.IsSuccess;
			} catch (Exception e) {
				pickupCustomerResult = null;
				isSuccess = false;
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			if (success) {
				countDownTimer.cancel();

				if (ValsaBexDriverApp.applicationData != null) {
					// Saves the customer's id, name and phone for the next screen, with
					// surrounding spaces trimmed.
					ValsaBexDriverApp.applicationData.clientID = pickupCustomerResult.clientID;
					ValsaBexDriverApp.applicationData.customerName = pickupCustomerResult.customerName.trim();
					ValsaBexDriverApp.applicationData.customerPhone = pickupCustomerResult.customerPhone.trim();
				}

				updateAppSettingRequestID(requestID);

				// Open pickup activity
				Intent intent = new Intent(getApplicationContext(),
						CustomerPickup2Activity.class);
				// Starts the next screen with NEW_TASK and CLEAR_TOP and then finishes this one,
				// so it does not come back.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				// An exception or empty error text offers a retry. The countdown is not cancelled
				// in this case, so a timeout can still close the screen.
				if (pickupCustomerResult == null
						|| pickupCustomerResult.ErrorMessage == null
						|| pickupCustomerResult.ErrorMessage.equals("")) {
					new AlertDialog.Builder(CustomerPickup1Activity.this).setTitle(getString(R.string.confirm_customer_fail_title)).setMessage(getString(R.string.failed_msg))
							.setPositiveButton(getString(R.string.btn_confirm_again),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// Retries with a new task, since an AsyncTask
													// instance can be executed only once.
													ConfirmPickupCustomerTask.this.cancel(false);
													CallConfirmPickupCustomerTask();
													dialog.dismiss();
												}
											}).create().show();
				}

				else {
					// Any known error stops the countdown, so only the dialog decides when the
					// screen closes.
					countDownTimer.cancel();

					if (pickupCustomerResult.ErrorMessage.equalsIgnoreCase("CONFIRM_LATE")) {
						try {
							AlertDialog alertDialog = new AlertDialog.Builder(
									CustomerPickup1Activity.this)
									.setTitle(
											getString(R.string.confirm_customer_fail_title))
									.setMessage(
											getString(R.string.confirm_time_out))
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											}).create();
							alertDialog.show();
						} catch (Exception ex) {
							// If the dialog cannot be shown, the screen closes straight away.
							finish();
						}
					} else if (pickupCustomerResult.ErrorMessage
							.equalsIgnoreCase("OTHER_DRIVER_CONFIRMED")) {
						try {
							AlertDialog alertDialog = new AlertDialog.Builder(
									CustomerPickup1Activity.this)
									.setTitle(
											getString(R.string.confirm_customer_fail_title))
									.setMessage(
											getString(R.string.other_driver_picked_up))
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											}).create();
							alertDialog.show();
						} catch (Exception ex) {
							finish();
						}
					} else if (pickupCustomerResult.ErrorMessage
							.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
						// Passes an invalid login token to the application-level handler; this
						// activity does not finish itself here.
						ValsaBexDriverApp.getCurrent()
								.DriverReceivedInvalidTokenMessage(
										"ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else {
						try {
							// Any other error code is shown to the driver as text after the
							// generic error message.
							AlertDialog alertDialog = new AlertDialog.Builder(
									CustomerPickup1Activity.this)
									.setTitle(
											getString(R.string.confirm_customer_error_title))
									.setIcon(android.R.drawable.ic_delete)
									.setMessage(
											getString(R.string.error_msg)
													+ " "
													+ pickupCustomerResult.ErrorMessage)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											}).create();
							alertDialog.show();
						} catch (Exception ex) {
							finish();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Ends the progress display here as well, so a cancelled task does not leave it
			// showing.
			showProgress("");
			super.onCancelled();
		}
	}
}
