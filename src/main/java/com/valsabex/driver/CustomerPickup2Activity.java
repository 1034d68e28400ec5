/*
 * Runs the driver's pickup screen: it reads the accepted request from the app-wide
 * applicationData, puts the customer on a map and tracks the driver toward them as locations
 * arrive. Each accepted location moves the driver marker, may post the position to the server and
 * may fetch a route, and boundMap then either frames the route or, once close, drops the route for
 * a distance label and a circle. The driver moves forward in a fixed order: confirming arrival
 * swaps the arrive button for the begin button, and beginning opens DriverJourneyActivity, while
 * the cancel button stays available. Each server call runs in its own AsyncTask held in a field,
 * and any server message cancels those still running.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valsabex.driver.ServerMessage.CustomerCancelRequestMessage;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.DriverBeginNewJourneyResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.GoogleAPI;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as mMap, mHandler, mDialog, locationManager and driverLocationUpdateTask are
 * inherited, not declared here; onResume registers this screen as the app's current map activity
 * and onPause clears it.
 */
public class CustomerPickup2Activity extends MapBaseActivity {
	private TextView mPickupLocationTextView;
	private Button btnArriveCustomerLocation;
	private Button btnBegin;
	/**
	 * Server id of the request being served, sent with every cancel, arrive and begin call; values
	 * below 1 are treated as absent when the fields are filled.
	 */
	private long requestID;
	private String pickupAddress;
	private double customerLatitude;
	private double customerLongitude;
	private String customerName;
	private String customerPhoneNumber;
	
	/**
	 * Items of the cancel dialog, rebuilt from applicationData.cancelReasons each time the dialog
	 * opens; it stays empty when no reasons are loaded.
	 */
	private CharSequence[] csCancelReason = {};
	/**
	 * Reason sent by the cancel task: a picked item, overridden by any non-blank typed text. It is
	 * not cleared when the dialog opens again, so a choice from an earlier opening still counts.
	 */
	private String cancelReason;
	private EditText edt;
	
	//MAP PROPERTIES
	private Location driverLocation; // My Location
	//last location on server has been updated
	private Location lastLocationUpdated; 
	private LatLng driverPosition;
	/**
	 * Null until the first location after onResume; that null state decides whether a location is
	 * accepted whatever its accuracy and whether the marker and buttons are shown for the first
	 * time.
	 */
	private Marker markerDriverPosition;
	private LatLng customerPosition;
	Marker markerCustomerPosition;
	private Polyline polyLine;
	//circle around driver when close to customer
	private Circle circle;
	private boolean typeMapBound = false; // false: bound route, true: bound Zoom Level
	private boolean driverOrCustomerZoom = true; // true: customer, false: driver
	private float zoomLevel = ConstantVariable.ZOOM_LEVEL_DEFAULT;
	/**
	 * Metres from driver to customer, written only by boundMap; the arrive button reads it, so it
	 * is 0 until boundMap first runs and no far-away warning can appear before then.
	 */
	private float distanceFromDriverToCustomer = 0;
	/**
	 * Set once any driver location is known, either the stored last one or a live one; the arrive
	 * button ignores clicks until then.
	 */
	private boolean btnArriveCustomerLocationCanClick = false;
	private boolean isGetRouteDirections = false;
	private boolean isRemoveRouteDirections = false; // route removed when driver is close to customer
	//last location updated route
	private Location lastLocationUpdatedRoute;
	//END: MAP PROPERTIES

	ImageButton centerMapImageButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customerpickup2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getActionBar();
		actionBar.hide();
        
		//Fetch information from server message gotten
        GetInfoFromServerMsg();
        
        mPickupLocationTextView = (TextView) findViewById(R.id.ttv_request_info);
		
        Button btnCancelPickupCustomer = (Button) findViewById(R.id.btn_cancel_pickup_customer);
        btnCancelPickupCustomer.setOnClickListener(mButtonCancelPickupCustomerClick);
		
        btnArriveCustomerLocation = (Button) findViewById(R.id.btn_arrive_customer_location);
        btnArriveCustomerLocation.setOnClickListener(mButtonArriveCustomerLocationClick);
        // Arrive stays hidden until the first live location reveals it; begin stays hidden until
        // arrival is confirmed and HideWhenButtons shows it.
        btnArriveCustomerLocation.setVisibility(Button.INVISIBLE);
        
        btnBegin = (Button) findViewById(R.id.btn_begin);
        btnBegin.setOnClickListener(mButtonBeginClick);
        btnBegin.setVisibility(Button.INVISIBLE);
        
        Button btnPhoneCustomer = (Button) findViewById(R.id.btn_phone_customer);
        btnPhoneCustomer.setOnClickListener(mButtonPhoneCustomerClick);
        
        // Registered for call state only; the listener records whether a call went off-hook and
        // returned to idle.
        PhoneCallListener phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
        addListenerOnCenterMapImageButton();
    	
        addListenerOnCheckNetworkImageButton();
    	
    	// This loading indicator is answered by the empty-text showProgress call made when the
    	// first live location arrives.
    	showProgress(getString(R.string.circle_progress_loading_text));
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        ValsaBexDriverApp.setCurrentMapBaseActivity(this);
        
        //reset - parameter using for add driver location marker
        markerDriverPosition = null;
        // Allows route requests again; boundMap sets this back once the driver is within
        // MIN_DISTANCE_CAN_ZOOM.
        isRemoveRouteDirections = false;
        //set up map
        setUpMapIfNeeded();
        //set driver the last location
        setLastLocation();
        //set customer info content
        setCustomerInfo();
        //add customer marker to map
        addCustomerMapMarker();
        
        if (ValsaBexDriverApp.applicationData != null) {
        	// Marks the driver as busy with this request; the customer-cancel, successful cancel
        	// and invalid-request paths set it back to true.
        	ValsaBexDriverApp.applicationData.isDriverFree = false;
        	loadCancelReasons();	
		}
        
        // arrival at customer location already confirmed: switch to waiting state
    	if (ValsaBexDriverApp.applicationData.isGoToDriverConfirmArrivedCustomerLocation) {
    		ValsaBexDriverApp.applicationData.isGoToDriverConfirmArrivedCustomerLocation = false;
    		// Arrival was already confirmed when the screen came up, so after a 1 second delay the
    		// buttons switch to the waiting state with begin visible.
    		mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					HideWhenButtons();
				}
			}, 1000);
    	}
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Clears the app-wide reference set in onResume while this screen is not in front.
		ValsaBexDriverApp.setCurrentMapBaseActivity(null);
    }
	
	/**
	 * Removes every marker, line and circle. onResume and the next fix draw them again, the route
	 * included.
	 */
	@Override
	protected void onStop() {
		if (mMap != null) {
			mMap.clear();
		}
		polyLine = null;
		circle = null;
		isGetRouteDirections = false;
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onServerMessageReceived(ServerMessage message) {
		super.onServerMessageReceived(message);
		
		//stop task cancel or press button
		if (mDriverCancelPickupTask != null) {
			// cancel(false) lets the background call run to its end, but AsyncTask then runs
			// onCancelled instead of onPostExecute, so the result is dropped and the task field
			// cleared. This happens for every server message, not only cancellations.
			mDriverCancelPickupTask.cancel(false);
		}
		if (confirmArrivedCustomerLocationTask != null) {
			confirmArrivedCustomerLocationTask.cancel(false);
		}
		if (driverBeginNewJourneyTask != null) {
			driverBeginNewJourneyTask.cancel(false);
		}
		
		// Only a customer cancellation is handled further; other message types just stop the tasks
		// above.
		if (message.Type.equalsIgnoreCase("VehicleRequest.Canceled")) {
			// show cancel message
			CustomerCancelRequestMessage requestCanceledMessage = (CustomerCancelRequestMessage) message;
			String customerCancelReason = requestCanceledMessage.cancelReason;
			// Only a non-null reason is wrapped between the two fixed strings; a null one is
			// passed to the dialog as it is.
			if (customerCancelReason != null) {
				customerCancelReason = getString(R.string.customer_canceled_request1) + "\n" 
						+ customerCancelReason + "\n"
						+ getString(R.string.customer_canceled_request2);
			}
			//notify sound
			notificationBySound();
	
			new AlertDialog.Builder(this)
				.setTitle(" ")
				.setIcon(R.drawable.logo)
				.setMessage(customerCancelReason)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The driver is freed, the stored request id set to 0 and the screen
						// closed only when OK is tapped.
						ValsaBexDriverApp.applicationData.isDriverFree = true;
						
						updateAppSettingRequestID(0L);
						
						dialog.dismiss();
						CustomerPickup2Activity.this.finish();
					}
				}).create().show();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (markerDriverPosition != null) {
			// Accuracy is the radius in metres truncated to int; after the first location, one is
			// drawn only when this lies above 0 and at most MAX_LOCATION_ACCURACY_VALIDATE, so 0.7
			// truncates to 0 and is dropped, as is a location reporting no accuracy.
			int accuracyDelta = (int) location.getAccuracy();
			if (accuracyDelta > 0 && accuracyDelta <= ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE) {
				showCurrentLocation(location, true);	
			}
		} else {
			// The first location after onResume is taken whatever its accuracy, so the marker and
			// buttons appear without waiting for a precise reading.
			showCurrentLocation(location, true);
			
			showProgress("");
		}
		
		/*
		 * Check GPS
		 */
		if (mDialog == null || !mDialog.isShowing()) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				notificationBySound();
				openAlertConnectionDialog(getString(R.string.no_gps_header), getString(R.string.no_gps_content));
			}
		} else {
			if (mDialog.isShowing() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mDialog.dismiss();
			}
		}
		/*END: Check GPS */
	}
	
	private void GetInfoFromServerMsg() {
		// A request id below 1 here, such as 0, falls back to the id saved in AppSetting; the
		// customer data below is copied without such a fallback.
		requestID = ValsaBexDriverApp.applicationData.requestID;
		//if no request id from server msg, fall back to the stored one
		if (requestID < 1) {
			requestID = AppSetting.getCurrent().RequestId;
		}
		
		pickupAddress = ValsaBexDriverApp.applicationData.customerSetPickupAddress;
		
		customerLatitude = ValsaBexDriverApp.applicationData.customerSetPickupLat;
		customerLongitude = ValsaBexDriverApp.applicationData.customerSetPickupLong;
		
		customerName = ValsaBexDriverApp.applicationData.customerName;
		customerPhoneNumber = ValsaBexDriverApp.applicationData.customerPhone;
	}
	
	// add Listener OnCenterMapImageButton
	public void addListenerOnCenterMapImageButton() {
		// Starts hidden; the first live location shows it. Each click toggles typeMapBound between
		// framing and following, and following alternates its target, so clicks cycle: follow
		// driver, frame, follow customer, frame, follow driver again. While following, boundMap
		// keeps the camera on that target at each location.
		centerMapImageButton = (ImageButton) findViewById(R.id.ibtn_center_map);
		centerMapImageButton.setImageResource(android.R.drawable.ic_menu_mylocation);
		centerMapImageButton.setBackgroundColor(Color.TRANSPARENT);
		centerMapImageButton.setVisibility(Button.INVISIBLE);
		
		centerMapImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (typeMapBound) {
					// Local value only; the field read by the arrive button is updated by boundMap
					// alone.
					float distanceFromDriverToCustomer = calculateDistanceBetween(driverPosition, customerPosition);
					// Within MIN_DISTANCE_CAN_ZOOM framing is a fixed zoom of 18 on the customer
					// instead of bounds.
					if (distanceFromDriverToCustomer <= ConstantVariable.MIN_DISTANCE_CAN_ZOOM) {
						// animate the zoom process
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18f), 200, null);
					} else {
						//enhance performance: get LatLng point by LatLngBounds.builder()
						List<LatLng> polyPoints = new ArrayList<LatLng>();
						int polySize = 0;
						if (polyLine != null) {
							polyPoints = polyLine.getPoints();
							polySize = polyPoints.size();
						}
						
					    LatLngBounds bounds;
					    // With no route points the bounds span just driver and customer; otherwise
					    // every point of the line, which the route task fills from driver to
					    // customer.
					    if (polySize == 0) {
					    	bounds = LatLngBounds.builder()
					            	.include(driverPosition)
					            	.include(customerPosition)
					            	.build();
					    } else {
					    	// driver current route
					    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
					    	for (LatLng latLng : polyPoints) {
					    		builder.include(latLng);
					    	}
					    	bounds = builder.build();
					    }
				        
				        //camera to bounds when driver and customer location appear at center map
				        if (driverLocation.getLatitude() > customerLatitude) {
					        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45)); //45: padding
				        } else {
				        	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100)); //100: padding
				        }
					}
					
					typeMapBound = false;
				} else {
					if (!driverOrCustomerZoom && customerPosition != null) {
						// animate the zoom process
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, zoomLevel), 200, null);
						
						driverOrCustomerZoom = true;
					} else {
						// Following the driver uses the saved zoomLevel and rotates the map to the
						// driver's bearing.
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(driverPosition) // Sets the center of the map to current location
								.zoom(zoomLevel) 
								.bearing(driverLocation.getBearing())
								.build();
						
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						
						driverOrCustomerZoom = false;
					}
					
					typeMapBound = true;
				}
			}
		});
	}
	
	// add Listener OnCheckNetworkImageButton
	public void addListenerOnCheckNetworkImageButton() {
		// Starts hidden; a click only repeats the network-failure toast.
		ibtn_check_network = (ImageButton) findViewById(R.id.ibtn_check_network);
		ibtn_check_network.setVisibility(Button.INVISIBLE);
		
		ibtn_check_network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showToast(getString(R.string.network_connection_fail), true);
			}
		});
	}
	
	/*
	 * MAP FUNCTIONS
	 */
	/**
     * Obtains the map from the map fragment if it has not already been instantiated,
     * and enables the compass and zoom controls.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	UiSettings mSetting = mMap.getUiSettings();
            	mSetting.setCompassEnabled(true);
            	mSetting.setZoomControlsEnabled(true);
            }
        }
    }
    
    /**
     * Uses the app's stored last location, when present, to center the map before any live
     * location and to set the arrive flag; then creates the empty blue route line, once per map
     * lifetime, since onStop clears the map and nulls polyLine.
     */
    private void setLastLocation() {
    	if (ValsaBexDriverApp.applicationData != null && ValsaBexDriverApp.applicationData.latestLocation != null) {
			Location lastLocation = ValsaBexDriverApp.applicationData.latestLocation;
			btnArriveCustomerLocationCanClick = true;
			
			LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    		if (mMap != null) {
    			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoomLevel), 100, null);
    		}
		}
    	
    	//initialize polyline object
        if (mMap != null && polyLine == null) {
        	PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.width((float) 5);
			polylineOptions.color(Color.BLUE);
			polyLine = mMap.addPolyline(polylineOptions);
        }
    }
	
	private void setCustomerInfo() {
		// Null or empty name and phone leave the layout's own text in those views.
		if ((customerName != null) && !(customerName.equals(""))) {
			TextView tv_customer_name = (TextView) findViewById(R.id.tv_customer_name);
			tv_customer_name.setText(getString(R.string.customer_name_header) + " " + customerName);
		}
		
		//check valid phone number
        if ((customerPhoneNumber != null) && !(customerPhoneNumber.equals(""))) {
        	TextView tv_customer_phone = (TextView) findViewById(R.id.tv_customer_phone);
			tv_customer_phone.setText(getString(R.string.customer_phone_header) + " " + customerPhoneNumber);
		}
	}
	
	//use when change location
	private void showCurrentLocation(Location location, boolean updateLocationToServer) {
		if (mMap != null && location != null) {
			driverLocation = location;
			if (!btnArriveCustomerLocationCanClick) {
				btnArriveCustomerLocationCanClick = true;
			}
			
			//send driver location to server
			if (updateLocationToServer) {
				// The first location is always posted; later ones only when more than
				// MIN_TIME_TO_UPDATE_ROUTE milliseconds passed since the last posted one and no
				// update task is held. lastLocationUpdated moves only when a task starts, so a
				// blocked location is followed by another attempt on the next one.
				if (lastLocationUpdated == null) {
					driverLocationUpdateTask = new DriverLocationUpdateTask();
					driverLocationUpdateTask.execute(driverLocation);
					
					lastLocationUpdated = location;
				} else {
					long timeDelta = location.getTime() - lastLocationUpdated.getTime();
					if (timeDelta > ConstantVariable.MIN_TIME_TO_UPDATE_ROUTE) {
						if (driverLocationUpdateTask == null) {
							driverLocationUpdateTask = new DriverLocationUpdateTask();
							driverLocationUpdateTask.execute(driverLocation);
							
							lastLocationUpdated = location;
						}
						/*
						 * refresh polyLine
						 */
						List<LatLng> polyPoints = new ArrayList<LatLng>();
						int polySize = 0;
						if (polyLine != null) {
							polyPoints = polyLine.getPoints();
							polySize = polyPoints.size();
						}
						
						if (polySize > 0) {
							polyLine.setPoints(polyPoints);
						}
						/*END: refresh polyLine*/
					}
				}
			}
			
			//UPDATE MAP
			//begin add driver marker
			driverPosition = new LatLng(driverLocation.getLatitude(), driverLocation.getLongitude());
			
			// First location after onResume: creates the marker, reveals the arrive and center
			// buttons and takes this location as the route start, so the distance test below gives
			// 0 and only the no-route-yet condition can start a request.
			if (markerDriverPosition == null) {
				// adds an arrow marker to the map indicating your position
				addDriverMapMarker();
				//set status button arrive customer location
				btnArriveCustomerLocation.setVisibility(Button.VISIBLE);
				centerMapImageButton.setVisibility(Button.VISIBLE);
				//starting point for route updates
				lastLocationUpdatedRoute = driverLocation;
			} else {
				// Later locations move the existing marker instead of recreating it.
				AnimateDriverMarker(markerDriverPosition, driverPosition);
				
				//continue save zoom level map
				if (typeMapBound) {
					zoomLevel = mMap.getCameraPosition().zoom;
				}
			}
			
			// Normally set in onResume; drawn here if still missing.
			if (customerPosition == null) {
				addCustomerMapMarker();
			}
			
			boolean isBoundMap = false;
			
			//get direction route
			if (lastLocationUpdatedRoute != null && !isRemoveRouteDirections) {
				int maxAccuracy = (int) location.getAccuracy();
				if ((maxAccuracy > 0 && maxAccuracy <= 5) || (!isGetRouteDirections)) {
					float updatedDistance = calculateDistanceBetween(lastLocationUpdatedRoute, location);
					
					if (updatedDistance > ConstantVariable.MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER
						|| (!isGetRouteDirections)) {
						if (driverGetRouteDirections == null) {
							driverGetRouteDirections = new DriverGetRouteDirectionsTask();
							driverGetRouteDirections.execute((Void) null);
							
							lastLocationUpdatedRoute = driverLocation;
							// Framing for this location is left to the route task's onPostExecute.
							isBoundMap = true;
						}
					}
				}
			}
			
			if (!isBoundMap) {
				boundMap();
			}
		}
	}
	
	/**
	 * Recomputes the driver-customer distance, switches to the close-up display within
	 * MIN_DISTANCE_CAN_ZOOM, then moves the camera: to the target chosen by the center button
	 * while following, else a zoom on the customer or a frame of the route.
	 */
	private void boundMap() {
	    distanceFromDriverToCustomer = calculateDistanceBetween(driverPosition, customerPosition);
		if (distanceFromDriverToCustomer <= ConstantVariable.MIN_DISTANCE_CAN_ZOOM) {
			/*
			 * Remove polyLine
			 * Replace marker Customer with distance title
			 * Add circle
			 */
			//remove
			isRemoveRouteDirections = true;
			// No line is held when a route request ends after onStop.
			if (polyLine != null) {
				polyLine.remove();
			}
			
			if (markerCustomerPosition != null) {
				markerCustomerPosition.remove();
			}
			
			MarkerOptions markerOptions = new MarkerOptions(); 
			markerOptions.position(customerPosition);
			
			// Title shows the distance rounded to whole metres, e.g. 37.6 gives 38m; the customer
			// marker is recreated on each call so the label stays current.
			String StrTitle = getString(R.string.current_distance) + " "
				+ String.format("%.0f", distanceFromDriverToCustomer) + "m";
			
			markerOptions.title(StrTitle);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_customer));
			
			markerCustomerPosition = mMap.addMarker(markerOptions);
			markerCustomerPosition.showInfoWindow();
			
			// Centred on the driver with the distance as radius in metres, so its edge passes
			// through the customer and it shrinks as the driver approaches; it is created once and
			// then moved and resized.
			if (circle == null) {
				circle = mMap.addCircle(new CircleOptions().center(driverPosition)
						.radius(distanceFromDriverToCustomer)
						.strokeColor(Color.GRAY)
						.strokeWidth(3));
			} else {
				circle.setCenter(driverPosition);
				circle.setRadius(distanceFromDriverToCustomer);
			}
		}
		
		//BEGIN: Bound Map
		if (typeMapBound) {
			// Keeps following the point that the center button chose last.
			if (driverOrCustomerZoom && customerPosition != null) {
				// animate the zoom process
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, zoomLevel), 200, null);
			} else {
				CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(driverPosition) // Sets the center of the map to current location
					.zoom(zoomLevel) 
					.bearing(driverLocation.getBearing())
                    .build();
				
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		} else {
			// Framing mode: close up a fixed zoom of 18 on the customer, otherwise bounds of the
			// line's points, or of driver and customer when it has none, with the same
			// north-dependent padding as the center button.
			if (distanceFromDriverToCustomer <= ConstantVariable.MIN_DISTANCE_CAN_ZOOM) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerPosition, 18f), 200, null);
			} else {
				//enhance performance: get LatLng point by LatLngBounds.builder()
				List<LatLng> polyPoints = new ArrayList<LatLng>();
				int polySize = 0;
				if (polyLine != null) {
					polyPoints = polyLine.getPoints();
					polySize = polyPoints.size();
				}
				
			    LatLngBounds bounds;
			    if (polySize == 0) {
			    	bounds = LatLngBounds.builder()
			            	.include(driverPosition)
			            	.include(customerPosition)
			            	.build();
			    } else {
			    	// driver current route
			    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
			    	for (LatLng latLng : polyPoints) {
			    		builder.include(latLng);
			    	}
			    	bounds = builder.build();
			    }
		        
		        //camera to bounds when driver and customer location appear at center map
		        if (driverLocation.getLatitude() > customerLatitude) {
			        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45)); //45: padding
		        } else {
		        	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100)); //100: padding
		        }
			}
		}
		//END: Bound Map
	}
	
	/**
	 * Also writes the pickup address into the header text; any earlier customer marker is removed
	 * first so only one is on the map.
	 */
	private void addCustomerMapMarker() {
		//begin set passenger marker
		mPickupLocationTextView.setText(getString(R.string.ttv_request_info) + " " + pickupAddress);
		customerPosition = new LatLng(customerLatitude, customerLongitude);
		
		MarkerOptions markerOptions = new MarkerOptions(); 
		markerOptions.position(customerPosition);
		markerOptions.title(getString(R.string.customer_position));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_customer));
		if (markerCustomerPosition != null) {
			markerCustomerPosition.remove();
		}
		markerCustomerPosition = mMap.addMarker(markerOptions);
		markerCustomerPosition.showInfoWindow();
	}
	
	private void addDriverMapMarker() {
		// adds a custom icon marker to the map
		MarkerOptions markerOptions = new MarkerOptions(); 
		markerOptions.position(driverPosition);
		// Anchor (0.5, 0) puts the icon's top centre on the position, so the icon hangs below the
		// point.
		markerOptions.anchor(0.5f, 0f);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_running_taxi));
		if (markerDriverPosition != null) {
			markerDriverPosition.remove();
		}
		markerDriverPosition = mMap.addMarker(markerOptions); 
	}
	/*END: MAP FUNCTIONS*/
	
	
	/*
	 * PHONE CALL
	 */
	// listen for phone call state  
	private class PhoneCallListener extends PhoneStateListener {
	    /**
	     * Set on OFFHOOK and cleared on the next IDLE; nothing outside this class reads it.
	     */
	    private boolean isPhoneCalling = false;

	    public void onCallStateChanged(int state, String incomingNumber) {
	    	if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
	    		// phone call started..
	    		isPhoneCalling = true;
	    	}

	        if (state == TelephonyManager.CALL_STATE_IDLE) {
	        	// phone call ended
	        	if (isPhoneCalling) {
	        		isPhoneCalling = false;
	        	}
	        }
	    }
	}
	/*END: PHONE CALL*/
	
	/*
	 * BUTTONS CLASSES
	 */
    //Cancel pickup button
    private View.OnClickListener mButtonCancelPickupCustomerClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Rebuilds the reason list on each opening; if applicationData has none,
			// loadCancelReasons is called and the count read again at once, and when it is still
			// zero the dialog offers only the text field.
			csCancelReason = new CharSequence[0];
			int totalCancelReasons = 0;
			
			if (ValsaBexDriverApp.applicationData != null) {
				totalCancelReasons = ValsaBexDriverApp.applicationData.cancelReasons.size();
			}
			
			if ((ValsaBexDriverApp.applicationData != null) && (totalCancelReasons == 0)) {
				// load cancel reasons data
				loadCancelReasons();
				
				totalCancelReasons = ValsaBexDriverApp.applicationData.cancelReasons.size();
			}
			
			if ((ValsaBexDriverApp.applicationData != null) && (totalCancelReasons > 0)) {
				csCancelReason = ValsaBexDriverApp.applicationData.cancelReasons
						.toArray(new CharSequence[totalCancelReasons]);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(CustomerPickup2Activity.this);
			builder.setTitle(getString(R.string.cancel_reason_title));

			int checkedItem = -1; // -1: nothing is selected
			// No item is preselected (-1); tapping an item only records it and leaves the dialog
			// open.
			builder.setSingleChoiceItems(csCancelReason, checkedItem, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        cancelReason = csCancelReason[which].toString();
			    }
			});
			
			edt = new EditText(CustomerPickup2Activity.this);
			//limit max 100 characters
			edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
			edt.setHint(getString(R.string.cancel_other_reason));
			
			builder.setView(edt);
			
			// handled below so the dialog stays open when no reason is given
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            }
	        });
			builder.setNegativeButton(R.string.btn_cancel, null);
			
			// The positive button's handler is swapped after show(), since getButton returns the
			// button only once the dialog is shown and the builder's own handler always closes the
			// dialog.
			final AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed typed text wins over a picked item; whitespace alone leaves the
					// picked or earlier reason in place.
					String inputCancelReason = edt.getText().toString()
							.trim();
					if (inputCancelReason.length() > 0) {
						cancelReason = inputCancelReason;
					}
					
					if ((cancelReason == null) || (cancelReason.length() <= 0)) {
						showToast(getString(R.string.cancel_reason_required), true);
					} else {
						CallDriverCancelPickupTask();
						dialog.dismiss();
						showProgress(getString(R.string.circle_progress_cancel_text));
					}
				}
			});
		}
	};
	
	private void CallDriverCancelPickupTask() {
		// A fresh task each time, since an AsyncTask instance can run only once.
		mDriverCancelPickupTask = new DriverCancelPickupTask();
		mDriverCancelPickupTask.execute((Void) null);
	}
	
	/**
	 * Asynchronous task that cancels the pickup of the current request on the server.
	 */
	DriverCancelPickupTask mDriverCancelPickupTask = null;
	private class DriverCancelPickupTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult driverCancelPickupResult = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception, including a null result, gives false with no result kept, which
			// onPostExecute turns into the retry dialog.
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				
				driverCancelPickupResult = WebService.getCurrent()
						.DriverCancelPickup(appSetting.CurrentLoginToken, requestID, cancelReason);
				
				return driverCancelPickupResult.IsSuccess;
			} catch (Exception e) {
				driverCancelPickupResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			mDriverCancelPickupTask = null;
			
			// Success and INVALID_REQUEST_ID end alike: reasons cleared, driver freed, stored
			// request id set to 0 and the screen closed.
			if (success) {
				if (ValsaBexDriverApp.applicationData != null) {
					ValsaBexDriverApp.applicationData.cancelReasons.clear();
					ValsaBexDriverApp.applicationData.isDriverFree = true;
				}
				
				updateAppSettingRequestID(0L);
				
				CustomerPickup2Activity.this.finish();
			} else {
				if (driverCancelPickupResult != null
						&& driverCancelPickupResult.ErrorMessage != null
						&& !driverCancelPickupResult.ErrorMessage.equals("")) {
					// An invalid token goes to the app-wide handler; this task does not close the
					// screen for it.
					if (driverCancelPickupResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else if (driverCancelPickupResult.ErrorMessage.equalsIgnoreCase("INVALID_REQUEST_ID")) {
						if (ValsaBexDriverApp.applicationData != null) {
							ValsaBexDriverApp.applicationData.cancelReasons.clear();
							ValsaBexDriverApp.applicationData.isDriverFree = true;
						}
						
						updateAppSettingRequestID(0L);
						
						CustomerPickup2Activity.this.finish();
					} else {
						new AlertDialog.Builder(CustomerPickup2Activity.this)
							.setTitle(R.string.cancel_pickup_customer_error_title)
							.setIcon(android.R.drawable.ic_delete)
							.setMessage(getString(R.string.error_msg) + " "
									+ driverCancelPickupResult.ErrorMessage)
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
							}).create().show();
					}
				} else {
					// No server message, as after an exception: the dialog offers a retry that
					// starts a new task; cancelling this finished one has no effect.
					new AlertDialog.Builder(CustomerPickup2Activity.this)
						.setTitle(R.string.cancel_pickup_customer_failed_title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(getString(R.string.btn_confirm_again),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										DriverCancelPickupTask.this.cancel(false);
										CallDriverCancelPickupTask();
										dialog.dismiss();
									}
						}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel(false), e.g. from
			// onServerMessageReceived, so no result is applied.
			showProgress("");
			mDriverCancelPickupTask = null;
			super.onCancelled();
		}
	}
	
	//Arrived Customer Location
	private View.OnClickListener mButtonArriveCustomerLocationClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Clicks do nothing before any location is known. Beyond
			// MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER the driver must confirm in a dialog showing the
			// distance: 2345 m is divided to 2.345 and formatted with #.## plus km, while 640 m
			// uses ### plus m.
			if (btnArriveCustomerLocationCanClick) {
				//force check distance
				if (distanceFromDriverToCustomer > ConstantVariable.MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER) {
					//convert unit m to km when > 1000 m
					String strDistance = "";
		            if (distanceFromDriverToCustomer >= 1000) {
			            double dblDistance = distanceFromDriverToCustomer / 1000;
			            strDistance = utils.decimalFormat(dblDistance, "#.##") + " km";
		            } else {
		            	strDistance = utils.decimalFormat(distanceFromDriverToCustomer, "###") + " m";
		            }
					
					new AlertDialog.Builder(CustomerPickup2Activity.this)
						.setTitle(getString(R.string.max_distance_from_driver_to_customer_title))
						.setMessage(getString(R.string.max_distance_from_driver_to_customer_msg_1)
								+ " " + strDistance
								+ getString(R.string.max_distance_from_driver_to_customer_msg_2))
						.setPositiveButton(getString(R.string.btn_confirm),
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//enter details server, then set progress after
									showProgress(getString(R.string.circle_progress_text));
									CallConfirmArrivedCustomerLocationTask();
									dialog.dismiss();
								}
						}).setNeutralButton(getString(R.string.btn_tiny_cancel), null).create().show();
				} else {
					//enter details server, then set progress after
					showProgress(getString(R.string.circle_progress_text));
					CallConfirmArrivedCustomerLocationTask();
				}
			}
		}
	};
	
	/**
	 * Switches to the waiting state: arrive hidden, begin shown and the header set to the waiting
	 * text with the address; used after a confirmed arrival and from onResume.
	 */
	private void HideWhenButtons() {
		btnArriveCustomerLocation.setVisibility(Button.INVISIBLE);
		btnBegin.setVisibility(Button.VISIBLE);
		
		mPickupLocationTextView.setText(getString(R.string.ttv_waiting_for_pickup_customer)
				+ " " + pickupAddress);
	}
	
    private void CallConfirmArrivedCustomerLocationTask() {
    	confirmArrivedCustomerLocationTask = new ConfirmArrivedCustomerLocationTask();
    	confirmArrivedCustomerLocationTask.execute((Void) null);
	}
	
	/**
	 * Asynchronous task that confirms on the server that the driver
	 * has arrived at the customer location.
	 */
    ConfirmArrivedCustomerLocationTask confirmArrivedCustomerLocationTask = null;
	private class ConfirmArrivedCustomerLocationTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult confirmArrivedCustomerLocationResult = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				
				// Sends the live driver position; driverLocation is set only when a live location
				// is drawn.
				confirmArrivedCustomerLocationResult = WebService.getCurrent()
						.DriverConfirmArrivedCustomerLocation(appSetting.CurrentLoginToken, requestID,
							driverLocation.getLatitude(), driverLocation.getLongitude());
				
				return confirmArrivedCustomerLocationResult.IsSuccess;
			} catch (Exception e) {
				confirmArrivedCustomerLocationResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			confirmArrivedCustomerLocationTask = null;
			
			// On success the progress stays up 3 seconds after the buttons switch and is then
			// cleared through mHandler; failures clear it at once.
			if (success) {
				HideWhenButtons();
				
				//delay next code a few seconds
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showProgress("");	
					}
				}, 3000); // 3 seconds
			} else {
				showProgress("");
				if (confirmArrivedCustomerLocationResult != null
						&& confirmArrivedCustomerLocationResult.ErrorMessage != null
						&& !confirmArrivedCustomerLocationResult.ErrorMessage.equals("")) {
					if (confirmArrivedCustomerLocationResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else if (confirmArrivedCustomerLocationResult.ErrorMessage.equalsIgnoreCase("INVALID_REQUEST_ID")) {
						// Unlike the cancel task, an invalid request id is shown first, and the
						// driver is freed only when the dialog is confirmed.
						new AlertDialog.Builder(CustomerPickup2Activity.this)
							.setTitle(R.string.confirm_arrived_customer_location_failed_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.invalid_request_id_msg))
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
											// The request is gone: the driver is free and no request id is kept.
											ValsaBexDriverApp.applicationData.isDriverFree = true;
											updateAppSettingRequestID(0L);
											
											CustomerPickup2Activity.this.finish();
										}
							}).create().show();
					} else {
						new AlertDialog.Builder(CustomerPickup2Activity.this)
							.setTitle(R.string.confirm_arrived_customer_location_error_title)
							.setIcon(android.R.drawable.ic_delete)
							.setMessage(getString(R.string.error_msg) + " "
									+ confirmArrivedCustomerLocationResult.ErrorMessage)
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
							}).create().show();
					}
				} else {
					new AlertDialog.Builder(CustomerPickup2Activity.this)
						.setTitle(R.string.confirm_arrived_customer_location_failed_title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(getString(R.string.btn_confirm_again),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The retry starts a new task; cancelling this finished
										// one has no effect.
										ConfirmArrivedCustomerLocationTask.this.cancel(false);
										CallConfirmArrivedCustomerLocationTask();
										dialog.dismiss();
									}
						}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			confirmArrivedCustomerLocationTask = null;
			super.onCancelled();
		}
	}
	
	//begin pickup button
    private View.OnClickListener mButtonBeginClick = new View.OnClickListener() {
		public void onClick(View view) {
			//enter details server, then set progress after
			showProgress(getString(R.string.circle_progress_text));	
			// Progress is shown before the call; onPostExecute or onCancelled clears it.
			CallDriverBeginNewJourneyTask();
		}
	};
	
	private void CallDriverBeginNewJourneyTask() {
		driverBeginNewJourneyTask = new DriverBeginNewJourneyTask();
		driverBeginNewJourneyTask.execute((Void) null);
	}
	
	/**
	 * Asynchronous task that starts the journey with the picked up customer on the server.
	 */
    DriverBeginNewJourneyTask driverBeginNewJourneyTask = null;
	private class DriverBeginNewJourneyTask extends AsyncTask<Void, Void, Boolean> {
		DriverBeginNewJourneyResult driverBeginNewJourneyResult = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting appSetting = AppSetting.getCurrent();
				
				// Also sends the live position as the start of the journey.
				driverBeginNewJourneyResult = WebService.getCurrent().DriverBeginNewJourney(appSetting.CurrentLoginToken,
								requestID, driverLocation.getLatitude(), driverLocation.getLongitude());
				
				return driverBeginNewJourneyResult.IsSuccess;
			} catch (Exception e) {
				driverBeginNewJourneyResult = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			driverBeginNewJourneyTask = null;
			
			if (success) {
				//store price used to calculate the fare
				UpdatePrice(driverBeginNewJourneyResult.flagDownPrice, driverBeginNewJourneyResult.basicPrice, driverBeginNewJourneyResult.basicPriceFromKm, driverBeginNewJourneyResult.extendPrice, driverBeginNewJourneyResult.extendPriceFromKm);
				
				// The pickup address becomes the journey's start address and the cancel reasons
				// are cleared.
				if (ValsaBexDriverApp.applicationData != null) {
					// store start journey point
					ValsaBexDriverApp.applicationData.beginJourneyAddress = pickupAddress;
					
					ValsaBexDriverApp.applicationData.cancelReasons.clear();
				}
				
				Intent intent = new Intent(getApplicationContext(), DriverJourneyActivity.class);
				// NEW_TASK allows starting from the application context; CLEAR_TOP removes
				// activities above an existing instance of the journey screen. This screen then
				// finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				CustomerPickup2Activity.this.finish();
			} else {
				if (driverBeginNewJourneyResult != null
						&& driverBeginNewJourneyResult.ErrorMessage != null
						&& !driverBeginNewJourneyResult.ErrorMessage.equals("")) {
					if (driverBeginNewJourneyResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					} else if (driverBeginNewJourneyResult.ErrorMessage.equalsIgnoreCase("INVALID_REQUEST_ID")) {
						new AlertDialog.Builder(CustomerPickup2Activity.this)
							.setTitle(R.string.begin_journey_failed_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.invalid_request_id_msg))
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
											// The request is gone: the driver is free and no request id is kept.
											ValsaBexDriverApp.applicationData.isDriverFree = true;
											// Same ending as the arrival task's invalid-request
											// path: driver freed and stored request id set to 0
											// only after the dialog is confirmed.
											updateAppSettingRequestID(0L);
											
											CustomerPickup2Activity.this.finish();
										}
							}).create().show();
					} else {
						new AlertDialog.Builder(CustomerPickup2Activity.this)
							.setTitle(R.string.begin_journey_error_title)
							.setIcon(android.R.drawable.ic_delete)
							.setMessage(getString(R.string.error_msg) + " "
									+ driverBeginNewJourneyResult.ErrorMessage)
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
							}).create().show();
					}
				} else {
					new AlertDialog.Builder(CustomerPickup2Activity.this)
						.setTitle(R.string.begin_journey_failed_title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(getString(R.string.btn_confirm_again),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The retry starts a new task; cancelling this finished
										// one has no effect.
										DriverBeginNewJourneyTask.this.cancel(false);
										CallDriverBeginNewJourneyTask();
										dialog.dismiss();
									}
						}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			driverBeginNewJourneyTask = null;
			super.onCancelled();
		}
	}
	
	//calling customer phone
    private View.OnClickListener mButtonPhoneCustomerClick = new View.OnClickListener() {
		public void onClick(View view) {
			//check valid phone number
	        if ((customerPhoneNumber != null) && !(customerPhoneNumber.equals(""))) {
	        	String phoneNumberFormat = "tel:" + customerPhoneNumber;
		        
	        	Intent callIntent = new Intent(Intent.ACTION_CALL);
	        	callIntent.setData(Uri.parse(phoneNumberFormat));
		        
	        	startActivity(callIntent); 
			} else {
				showToast(getString(R.string.get_customer_phone_number_err), true);
			}
		}
	};
    /*END: BUTTONS CLASSES*/
    
    /*
	 * BACKGROUNDS
	 */
	//Draw Route Directions Background
	DriverGetRouteDirectionsTask driverGetRouteDirections = null;
    private class DriverGetRouteDirectionsTask extends AsyncTask<Void, Void, GoogleAPI.Route> {
		@Override
		protected GoogleAPI.Route doInBackground(Void... params) {
			// Asks GoogleAPI for a route from the driver position to the customer's pickup
			// coordinates.
			return GoogleAPI.getCurrent().GetRoute(driverPosition.latitude,
					driverPosition.longitude, customerLatitude,
					customerLongitude);
		}

		@Override
		protected void onPostExecute(final GoogleAPI.Route routeDirections) {
			driverGetRouteDirections = null;

			// An empty responseStatus counts as success. The line becomes driver position, route
			// points, customer position; isGetRouteDirections turns true only when points came
			// back, so an empty or failed route keeps forcing requests on later locations.
			if (routeDirections != null
					&& routeDirections.responseStatus.equals("")) {
				// polyLine is null here when onStop ran while the request was out.
				if (polyLine == null) {
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.width((float) 5);
					polylineOptions.color(Color.BLUE);
					polyLine = mMap.addPolyline(polylineOptions);
				}
				
				List<LatLng> polyLinePoints = new ArrayList<LatLng>(); 
				
				List<LatLng> routePoints = routeDirections.getPolylinePoints();
				int intRoutePoints = routePoints.size();
				
				if (intRoutePoints > 0) {
					polyLinePoints.add(driverPosition);
					polyLinePoints.addAll(routePoints);
					polyLinePoints.add(customerPosition);
					
					polyLine.setPoints(polyLinePoints);
					
					isGetRouteDirections = true;
				}
			}
			
			// Needed here because showCurrentLocation skipped boundMap when it started this
			// request, whether a route came back or not.
			boundMap();
		}

		@Override
		protected void onCancelled() {
			// Cleared so showCurrentLocation can start the next request.
			driverGetRouteDirections = null;
			super.onCancelled();
		}
	}
}
