/*
 * Shows a past trip's route on a Google map together with its distance and fare. The trip comes
 * from the static tripDetails field, which onResume reads to show the totals and to fetch the
 * recorded track from the web service in a background task. The returned location text is parsed
 * into points, which become start and end markers, one blue polyline and a camera fitted to their
 * bounds. onStop clears the map and onDestroy cancels a pending fetch; going back drops
 * tripDetails.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.DriverReportTripDetails;
import com.valsabex.driver.WebService.DriverReportTripMapResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;

public class DriverJourneyHistoryActivity extends BaseActivity {
	GoogleMap mMap;
	float zoomLevel = ConstantVariable.ZOOM_LEVEL_DEFAULT;
	/**
	 * Static selection read by setTripInfo and the load task; if it is null, the request throws,
	 * which ends in the retry dialog.
	 */
	public static DriverReportTripDetails tripDetails = null;
	Marker markerDeparturePosition;
	Marker markerDestinationPosition;
	
    /**
     * Raw track text from the last successful load.
     */
    String strTripHistory;
	/**
	 * Parsed route points; the first and last become the markers.
	 */
	ArrayList<LatLng> lisLatLng;
	Polyline polyLine;
	
	ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driverjourneyhistory);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		actionBar = getActionBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ValsaBexDriverApp.setCurrentActivity(this);
		// Viewing history marks the driver free again.
		ValsaBexDriverApp.applicationData.isDriverFree = true;
     	
		setActionBarTitleStyle();

		setUpMapIfNeeded();
		
		setTripInfo();
		
		// Old points are dropped before each reload, and the list is rebuilt from the new text.
		if (lisLatLng != null) {
			lisLatLng.clear();
		}

		CallLoadJourneyHistoryTask();
	}
	
	private void setActionBarTitleStyle() {
		actionBar.setTitle(" "+ getString(R.string.title_activity_journey_history) + " " );
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Actionbar title style
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionbarTitle = (TextView) findViewById(titleId);
		actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
		actionbarTitle.setTextSize(20);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		ValsaBexDriverApp.setCurrentActivity(null);
	}

	@Override
	protected void onStop() {
		if (mMap != null) {
			mMap.clear();
			// The cleared polyline must be recreated when the route is drawn again
			polyLine = null;
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// A load still running must not reach this screen once it is gone.
		if (loadJourneyHistoryTask != null) {
			loadJourneyHistoryTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Clears the selection before leaving, so the next opening relies on a new value being
		// set.
		tripDetails = null;
		
		super.onBackPressed();
	}
	
	@Override
	protected void onServerMessageReceived(ServerMessage msg) {
		super.onServerMessageReceived(msg);
	}
	
	private void setUpMapIfNeeded() {
    	// Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = ((MapFragment) getFragmentManager()
            						.findFragmentById(R.id.map))
                            		.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	mMap.getUiSettings().setCompassEnabled(false);

            	Location location = ValsaBexDriverApp.applicationData.latestLocation;
            	if (location != null) {
            		LatLng setPosition = new LatLng(location.getLatitude(), location.getLongitude());
            		
        			// Centers on the last known location one zoom step wider than the default,
        			// animated over 200 ms, until the route bounds replace the view.
        			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(setPosition, zoomLevel - 1), 200, null);
            	}
            }
        }
    }
	
	private void setTripInfo () {
		if (tripDetails != null) {
			TextView tv_trip_info = (TextView)findViewById(R.id.tv_trip_info);
			
			String strTripInfo = "";
			
			strTripInfo += getString(R.string.tv_total_km) + " "	+ utils.decimalFormat(tripDetails.Distance, "#,###.#");
			// Distance and fare go on two lines of one text view.
			strTripInfo += "\n" + getString(R.string.tv_total_cash) + " "	+ utils.decimalFormat(tripDetails.Fare, "#,###");
			
			tv_trip_info.setText(strTripInfo);
		}
	}
	
	LoadJourneyHistoryTask loadJourneyHistoryTask = null;
	private void CallLoadJourneyHistoryTask() {
		// A non-null task means a load is running; the field is cleared again in onPostExecute or
		// onCancelled.
		if (loadJourneyHistoryTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			
			loadJourneyHistoryTask = new LoadJourneyHistoryTask();
			loadJourneyHistoryTask.execute((Void) null);
		}
	}
	
	// Locations are "lat;lng" pairs separated by '#'
	private void LoadMapOfJourneyHistory() {
		try {
			// Text of one character or less is treated as no track.
			if (strTripHistory.length() > 1) {
				lisLatLng = new ArrayList<LatLng>();
				
				// Example: "10.5;106.7#10.6;106.8" splits into two pieces, and each piece splits
				// on ';' into latitude 10.5 with longitude 106.7, then 10.6 with 106.8.
				String[] listStrLatLng = strTripHistory.split("#");
				int count = listStrLatLng.length;
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						String strLatLng = listStrLatLng[i].toString();
						// Pieces of five characters or fewer are skipped as too short to hold a
						// pair.
						if ((strLatLng != null) && (strLatLng.length() > 5)) {
							String[] latAndLng = strLatLng.split(";");
							LatLng latLng = new LatLng(Double.parseDouble(latAndLng[0].toString().trim()), Double.parseDouble(latAndLng[1].toString().trim()));
							
							lisLatLng.add(latLng);
						}
					}
					
					// If no piece yielded a point, get(0) in the marker step throws and the catch
					// leaves the map without a route; a malformed number stops parsing the same
					// way.
					addDeparturePositionMarker();
					addDestinationPositionMarker();

					// The polyline is created once and then reused by replacing its points, until
					// onStop clears the map.
					if (polyLine == null) {
						PolylineOptions polylineOptions = new PolylineOptions();
						polylineOptions.width(5);
						polylineOptions.color(Color.BLUE);

						polyLine = mMap.addPolyline(polylineOptions);
					}
					polyLine.setPoints(lisLatLng);

					boundMap();
				}
			}
		} catch(Exception ex) {
			
		}
	}

    private void addDeparturePositionMarker() {
		// Removes the previous marker so reloads do not stack duplicates.
		if (markerDeparturePosition != null) {
			markerDeparturePosition.remove();
		}

		markerDeparturePosition = mMap.addMarker(new MarkerOptions()
												.position(lisLatLng.get(0))
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dep_pos)));
		markerDeparturePosition.showInfoWindow();
	}
    
    private void addDestinationPositionMarker() {
		if (markerDestinationPosition != null) {
			markerDestinationPosition.remove();
		}

		markerDestinationPosition = mMap.addMarker(new MarkerOptions()
												.position(lisLatLng.get(lisLatLng.size() - 1))
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_des_pos)));
		markerDestinationPosition.showInfoWindow();
	}
    
	private void boundMap() {
		if (lisLatLng != null) {
			LatLngBounds.Builder  builder = new LatLngBounds.Builder();
			for (LatLng latlng : lisLatLng) {
				builder.include(latlng);
			}
			LatLngBounds bounds = builder.build();
			// Fits every route point into view with 54 pixels of padding; moveCamera jumps there
			// without animation.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
		}
	}
	
	private class LoadJourneyHistoryTask extends AsyncTask<Void, Void, Boolean> {
		DriverReportTripMapResult result = null;
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			try {
				AppSetting settings = AppSetting.getCurrent();
				// Fetches the recorded track for the selected trip id.
				result = WebService.getCurrent().GetDriverReportTripMap(settings.CurrentLoginToken, tripDetails.TripId);

				return result.IsSuccess;
			}
			catch (Exception ex) {
				result = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			loadJourneyHistoryTask = null;

			if (success) {
				strTripHistory = result.Locations;
				
				LoadMapOfJourneyHistory();
			} else {
				// Comparing from the constant's side keeps a null ErrorMessage from throwing;
				// other server failures show nothing further.
				if ((result != null) && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if (result == null) {
					new AlertDialog.Builder(DriverJourneyHistoryActivity.this)
					.setTitle(getString(R.string.load_history_journey_error))
			    	.setMessage(getString(R.string.failed_msg))
			    	.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry goes through the guard method, which can start a new task
							// because onPostExecute already cleared the field.
							CallLoadJourneyHistoryTask();

							dialog.dismiss();
						}
					}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			// Clearing the field lets a later call start a fresh load after a cancel.
			loadJourneyHistoryTask = null;
			
			super.onCancelled();
		}
	}
}
