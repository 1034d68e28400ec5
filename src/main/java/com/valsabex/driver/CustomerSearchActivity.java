/*
 * Lets a driver pick a customer, either by searching on typed phone text through the web service
 * or by listing the driver's special customers, and then confirm that customer for a trip. Both
 * sources fill the shared customers list, and bindCustomersListView turns it into list rows whose
 * click positions index back into that list. A confirmed click copies the customer into
 * ValsaBexDriverApp.applicationData and starts one of two background tasks, chosen by the
 * changeCustomer flag: re-assign the customer of the current request, or start a direct pickup and
 * open the journey screen. Location updates run in parallel: they refresh driverLocation and the
 * current address, and they raise or dismiss the no-network and no-GPS dialogs. Network results
 * are read in onPostExecute on the UI thread from fields that doInBackground filled.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.Customer;
import com.valsabex.driver.WebService.CustomerSearchResult;
import com.valsabex.driver.WebService.DriverDirectPickupResult;
import com.valsabex.driver.WebService.MySpecialCustomer;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.NetworkConnectivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * mHandler, mDialog, locationManager, addressStr, showProgress, showToast and
 * loadSpecialCustomersList are inherited from MapBaseActivity.
 */
public class CustomerSearchActivity extends MapBaseActivity {

	ActionBar actionBar;
	ListView lsv_customers;
	EditText edt_enter_customer_phone;
	/**
	 * Gates the address lookup so only one two-stage lookup cycle runs at a time; it is cleared
	 * when a cycle starts and set back four seconds later.
	 */
	boolean getAddressFlag = true;
	/**
	 * Backing list for the ListView; an item click's position is used directly as an index into
	 * it, so it must stay in the same order as listCustomers.
	 */
	List<MySpecialCustomer> customers;
	/**
	 * Display rows in the form "phone - name", built in step with customers by
	 * bindCustomersListView.
	 */
	List<String> listCustomers;
	Location driverLocation;
	/**
	 * Trimmed search text; the background search reads it, and the no-results dialog shows it.
	 */
	String strTextToSearch = "";
	/**
	 * Counts five-second polls while the special customer list is still loading; reset to 0 only
	 * once the list is loaded.
	 */
	int checkCount = 0;
	/**
	 * Non-null while a search is in flight and acts as the guard against starting a second one;
	 * the task sets it back to null when it finishes or is cancelled.
	 */
	SearchCustomersTask searchCustomersTask = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customersearch);
		
		actionBar = getActionBar();
		
		edt_enter_customer_phone = (EditText)findViewById(R.id.edt_enter_customer_phone);
		
		addListenerOnSearchButton();
		addListenerOnSpecialCustomersButton();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the null set in onPause, so the app holds this activity only while it is in
		// the foreground.
		ValsaBexDriverApp.setCurrentMapBaseActivity(this);
		// Marks the driver as not free for as long as this screen is shown.
		ValsaBexDriverApp.applicationData.isDriverFree = false;
		getAddressFlag = true;
		// Seeds driverLocation from the app's last known fix, so a pickup can send coordinates
		// before the first onLocationChanged arrives.
		setLastLocation();
		
		// A new empty list on every resume; results from before the pause are not kept.
		customers = new ArrayList<MySpecialCustomer>();
		setActionBarTitleStyle();
	}
	
    private void setActionBarTitleStyle() {
    	
    	// The leading spaces pad the title text away from the logo icon.
    	actionBar.setTitle(  "   " + getString(R.string.tv_customer_search_title));
    	actionBar.setIcon(R.drawable.logo);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
        // Looks up the platform's own action bar title view by resource name so its colour and
        // size can be set; getIdentifier returns 0 when no resource of that name exists.
        int titleId = getResources().getIdentifier("action_bar_title", "id", 
                        "android");
        TextView actionbarTitle = (TextView)
                        findViewById(titleId);
                actionbarTitle.setTextColor(
                                        getResources().getColor(R.color.white_text));    
                actionbarTitle.setTextSize(20);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		
		// The up arrow enabled in setActionBarTitleStyle only closes this screen.
		case android.R.id.home:
			finish();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		ValsaBexDriverApp.setCurrentMapBaseActivity(null);
	}
	
	@Override
	protected void onDestroy() {
		
		// Drops the cached special customers, so the next visit loads them again from scratch.
		ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = false;
		ValsaBexDriverApp.applicationData.mySpecialCustomersList.clear();
		
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		// Every fix updates driverLocation, which the direct pickup task later sends as the pickup
		// coordinates.
		driverLocation = location;
		
		if (getAddressFlag) callGetCurrentAddressTask();
		
		// Check Internet is connected or not
        if (mDialog != null && mDialog.isShowing()) {
        	// The network check and the GPS check follow the same pattern: while a dialog is
        	// showing, dismiss it once the condition is met again; otherwise raise the dialog if
        	// the condition fails.
        	if (ValsaBexDriverApp.getCurrent().mNetworkConnectivityListener
        		    .getState() == NetworkConnectivityListener.State.CONNECTED)
        		mDialog.dismiss();
        }
        else if (ValsaBexDriverApp.getCurrent().mNetworkConnectivityListener
    			.getState() == NetworkConnectivityListener.State.NOT_CONNECTED) {
    		
    		notificationBySound();
    		
    		openAlertConnectionDialog(getString(R.string.no_network_connection_header),
    				getString(R.string.no_network_connection_content));
        }
        
        // Check Gps is open or not
        if (mDialog != null && mDialog.isShowing()) {
        	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        		mDialog.dismiss();
        }
        else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	
        	notificationBySound();
        	
        	openAlertConnectionDialog(getString(R.string.no_gps_header), 
        			getString(R.string.no_gps_content));
        }
    }
	
	private void callGetCurrentAddressTask() {
		
		 // Cleared first so that fixes arriving during the next four seconds do not start
		 // overlapping lookups; for example, with a fix every second at most one lookup starts per
		 // four-second window.
		 getAddressFlag = false;
		 
		 // First stage: GetAddressTask resolves the Location and fills addressStr when it
		 // succeeds.
		 GetAddressTask mGetAddressTask = new GetAddressTask(CustomerSearchActivity.this);
	     mGetAddressTask.execute(driverLocation);
	     
	     // if no address after 2 seconds, try the second address lookup
	     mHandler.postDelayed(new Runnable() {							
				@Override
				public void run() {
				// Second stage, after 2000 ms: only when the first lookup has produced nothing, a
				// second lookup runs on the same coordinates, given as a LatLng.
				if (addressStr == null || addressStr.equals(""))
					{   
						GetCurrentAddressTask getCurrentAddressTask = new GetCurrentAddressTask();
						getCurrentAddressTask.execute(new LatLng(driverLocation.getLatitude(),driverLocation.getLongitude()));
					}
				}
	     }, 2000);
	     
	     // after 4 seconds store the address found and allow the next lookup
	     mHandler.postDelayed(new Runnable() {							
				@Override
				public void run() {
				if (addressStr != null && !addressStr.equals(""))
					{ 	
						// Only a non-empty address replaces currentAddress, so a failed cycle
						// keeps the previous address for use as the pickup address.
						ValsaBexDriverApp.applicationData.currentAddress = addressStr;
					}
				// Set even when no address was found, so the next location fix can try again.
				getAddressFlag = true;
				}
		 }, 4000);
	}
	
	public void addListenerOnSpecialCustomersButton() {
		Button btn_special_customers = (Button) findViewById(R.id.btn_special_customers);
		btn_special_customers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty list & listView
				if (customers != null)
					customers.clear();
				
				// Clears the rows left from an earlier search before the special list is shown.
				if (lsv_customers != null)
					lsv_customers.setAdapter(null);

				// Empty user-entered text
				edt_enter_customer_phone.setText("");

				// Load Special customers list if data not ready
				if (ValsaBexDriverApp.applicationData != null) {

					// Starts the load only when the cache is not already filled; either way the
					// polling below delivers the list and hides the progress.
					if (!ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers)
						loadSpecialCustomersList();
					
					showProgress(getString(R.string.circle_progress_loading_text));
					checkLoadedSpecialCustomers();
				}
			}

		});
	}

	/**
	 * Polls every 5000 ms until the app reports the special list as loaded. checkCount is not
	 * reset until then, so from the 13th poll (65 seconds) onward each further poll asks
	 * loadSpecialCustomersList to load again.
	 */
	private void checkLoadedSpecialCustomers() {
		if (!ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers) {

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkCount++;
					if (checkCount > 12) {
						loadSpecialCustomersList();
					}
					checkLoadedSpecialCustomers();
				}
			}, 5000);
		} else {
			checkCount = 0;
			
			// An empty string hides the progress indicator; the task callbacks below use the same
			// call for that.
			showProgress("");
			
			// Cleared first: a second tap starts a second polling chain, and each chain ends here.
			customers.clear();
			customers.addAll(ValsaBexDriverApp.applicationData.mySpecialCustomersList);
			
			// An empty list, or a single entry whose client id is 0, counts as having no special
			// customers and shows the notice dialog instead of a list.
			if (customers.size() < 1)
				showAlertDialog();
			else 
			{	
				if (customers.size() == 1)
				{
					MySpecialCustomer aCustomer = customers.get(0);
					
					if (aCustomer.getClientId() == 0)
					{
						showAlertDialog();
					}
					else
						bindCustomersListView();
				}
				else
					bindCustomersListView();
			}
		}
	}
	
	/**
	 * Informational dialog with a single button, which only closes it.
	 */
	private void showAlertDialog() {
		
		new AlertDialog.Builder(CustomerSearchActivity.this)
		.setTitle(getString(R.string.special_customer_result_title))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(getString(R.string.no_special_customer))
		.setPositiveButton(getString(R.string.btn_yes), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						 dialog.dismiss();
					}
			}).create().show();
	}

	public void addListenerOnSearchButton() {
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Taps are ignored while a search is still running.
				if (searchCustomersTask == null) {
					
					if (lsv_customers != null)
						lsv_customers.setAdapter(null);
					
					strTextToSearch = "";
					strTextToSearch = edt_enter_customer_phone.getText().toString().trim();
					
					// Trimming means input made only of spaces is rejected with the toast, just
					// like empty input.
					if (strTextToSearch == null || strTextToSearch.equals(""))
						showToast(getString(R.string.customer_phone_validate), true);
					else { 
						
						// Old rows are cleared because the search result is inserted from index 0
						// onward.
						if (customers != null)
							customers.clear();
						
						callSearchCustomersTask();
					}
				}
			}
		});
	}

	private void setLastLocation() {
		
		if (ValsaBexDriverApp.applicationData != null
				&& ValsaBexDriverApp.applicationData.latestLocation != null)
			driverLocation = ValsaBexDriverApp.applicationData.latestLocation;
	}
	
	private void callSearchCustomersTask() {
		
		// Also reached from the retry button of the search failure dialog, so the in-flight guard
		// is checked here as well.
		if (searchCustomersTask == null) {
			showProgress(getString(R.string.searching_title));
			searchCustomersTask = new SearchCustomersTask();
			searchCustomersTask.execute((Void) null);
		}
	}
	
	/**
	 * Rebuilds the display rows from customers and binds them to the ListView with a click
	 * handler.
	 */
	private void bindCustomersListView() {

        int countCustomers = customers.size();
        int count = 0;
        int remCustomer = -1;
        
		if (countCustomers > 0) 
		{
			listCustomers = new ArrayList<String>();
			
			for (int i=0; i<countCustomers; i++)
			{
				MySpecialCustomer customer = customers.get(i);
				
				// Entries with client id 0 get no row; the index of the last such entry is kept
				// and that entry is removed, so with a single such entry the row positions line up
				// with the customers indices.
				if (customer.getClientId() != 0)
				{
					listCustomers.add(count, (customer.getClientPhone() + " - " + customer.getClientName()));
					count++;
				}
				else
					remCustomer = i;
			}
			
			if (remCustomer != -1)
				customers.remove(remCustomer);
		}

		// Checks listCustomers rather than customers, because listCustomers is only built when
		// customers is non-empty and can still be null on the first call.
		if (listCustomers != null && listCustomers.size() > 0) {

			lsv_customers = (ListView) findViewById(R.id.lsv_customers);
			final StableArrayAdapter adapter = new StableArrayAdapter(
					CustomerSearchActivity.this, android.R.layout.simple_selectable_list_item,
					listCustomers);
			lsv_customers.setAdapter(adapter);
			
			lsv_customers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					// The click position indexes customers directly, which relies on the alignment
					// kept above.
					final MySpecialCustomer selectedCustomer = customers.get(position);
					
					// The changeCustomer flag selects the mode: re-assign the customer of the
					// current request, or begin a new direct pickup. Each mode has its own dialog
					// buttons.
					if (ValsaBexDriverApp.applicationData != null && ValsaBexDriverApp.applicationData.changeCustomer)
						new AlertDialog.Builder(CustomerSearchActivity.this)
							.setTitle(getString(R.string.confirm_pickup_direct_customer))
							.setMessage(
									getString(R.string.customer_name_title) + " " + selectedCustomer.getClientName() + "\n"
									+ getString(R.string.customer_phone_title) + " " + selectedCustomer.getClientPhone())
							.setPositiveButton(getString(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
											
											showProgress(getString(R.string.circle_progress_text));
											
											if (ValsaBexDriverApp.applicationData != null)
											{
												// The chosen customer is written to the shared app
												// data, which the background task and later screens
												// read.
												ValsaBexDriverApp.applicationData.clientID = selectedCustomer.getClientId();
												ValsaBexDriverApp.applicationData.customerName = selectedCustomer.getClientName();
												ValsaBexDriverApp.applicationData.customerPhone = selectedCustomer.getClientPhone();
											}

											CallDriverChangeCustomerOnJourneyTask();
											dialog.dismiss();
										} 
							}).setNeutralButton(getString(R.string.btn_no_confirm), null).create().show();
					else 
						new AlertDialog.Builder(CustomerSearchActivity.this)
							.setTitle(getString(R.string.confirm_pickup_direct_customer))
							.setMessage(
									getString(R.string.customer_name_title) + " " + selectedCustomer.getClientName() + "\n"
									+ getString(R.string.customer_phone_title) + " " + selectedCustomer.getClientPhone())
							.setPositiveButton(getString(R.string.btn_confirm_begin),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
											
											showProgress(getString(R.string.circle_progress_text));
											
											if (ValsaBexDriverApp.applicationData != null)
											{
												ValsaBexDriverApp.applicationData.clientID = selectedCustomer.getClientId();
												ValsaBexDriverApp.applicationData.customerName = selectedCustomer.getClientName();
												ValsaBexDriverApp.applicationData.customerPhone = selectedCustomer.getClientPhone();
											}
											
											// Chained assignment: the pickup address and the
											// journey start address are both set to the address
											// last stored by the location lookup.
											ValsaBexDriverApp.applicationData.customerSetPickupAddress =
											ValsaBexDriverApp.applicationData.beginJourneyAddress =
											ValsaBexDriverApp.applicationData.currentAddress;
											
											CallDriverDirectPickupCustomerTask();
											dialog.dismiss();
										} 
							}).setNeutralButton(getString(R.string.btn_cancel_confirm), null).create().show();
				}
			});
		}
	}
	
	/**
	 * Gives each row a stable id equal to its index in the list passed in. Equal strings map to
	 * the index of their last occurrence, because later put calls overwrite earlier ones.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}
	
	/**
	 * A new task object is created on each call, since an AsyncTask instance can be executed only
	 * once; the retry buttons depend on this.
	 */
	private void CallDriverChangeCustomerOnJourneyTask() {
		DriverChangeCustomerOnJourneyTask driverChangeCustomerOnJourneyTask =
				new DriverChangeCustomerOnJourneyTask();
		driverChangeCustomerOnJourneyTask.execute((Void) null);
	}
	
	private void CallDriverDirectPickupCustomerTask() {
		DriverDirectPickupCustomerTask driverDirectPickupCustomerTask =
				new DriverDirectPickupCustomerTask();
		driverDirectPickupCustomerTask.execute((Void) null);
	}
	
	private class DriverChangeCustomerOnJourneyTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Kept in a field so that onPostExecute can tell a server error from an exception, which
		 * leaves it null.
		 */
		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				
				AppSetting setting = AppSetting.getCurrent();
				
				// Sends the current request id together with the newly chosen client id under the
				// stored login token.
				result = WebService.getCurrent()
						.DriverChangeCustomerOnJourney(setting.CurrentLoginToken,
								ValsaBexDriverApp.applicationData.requestID, ValsaBexDriverApp.applicationData.clientID);

				return result.IsSuccess;
			} catch (Exception e) {
				result = null;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {

			showProgress("");
			
			if (success) 
			{
				// On success the screen closes and control returns to the activity underneath.
				finish();
			} 	
			else 
			{
				if (result != null && result.ErrorMessage != null && !result.ErrorMessage.equals(""))
				{
					// An expired login is passed to the app-level handler instead of being shown
					// as an ordinary error.
					if (result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN"))
					{
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					}
					else
					{	
						new AlertDialog.Builder(CustomerSearchActivity.this)
						.setTitle(R.string.change_customer_error_title)
						.setIcon(android.R.drawable.ic_delete)
						.setMessage(getString(R.string.error_msg) + " " + result.ErrorMessage)
						.setPositiveButton(getString(R.string.btn_yes), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
										 dialog.dismiss();
									}
								}).create().show();
					}
				}
				else
				{
					new AlertDialog.Builder(CustomerSearchActivity.this)
					.setTitle(R.string.change_customer_failed_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Retrying starts a new task through
									// CallDriverChangeCustomerOnJourneyTask after the
									// cancel(false) call.
									cancel(false);
									CallDriverChangeCustomerOnJourneyTask();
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
	
	private class DriverDirectPickupCustomerTask extends AsyncTask<Void, Void, Boolean> {
		
		DriverDirectPickupResult driverDirectPickupResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				AppSetting setting = AppSetting.getCurrent();
				
				// Falls back to currentAddress when no journey start address has been set yet.
				if (ValsaBexDriverApp.applicationData.beginJourneyAddress == null)
					ValsaBexDriverApp.applicationData.beginJourneyAddress = ValsaBexDriverApp.applicationData.currentAddress;

				// If driverLocation is still null, the call throws, the exception is caught, and
				// the task reports failure, which leads to the retry dialog.
				driverDirectPickupResult = WebService.getCurrent()
						.DriverDirectPickupCustomer(setting.CurrentLoginToken,
								ValsaBexDriverApp.applicationData.clientID, driverLocation.getLatitude(),
								driverLocation.getLongitude(), ValsaBexDriverApp.applicationData.beginJourneyAddress);

				return driverDirectPickupResult.IsSuccess;
			} catch (Exception e) {
				driverDirectPickupResult = null;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			showProgress("");
			
			if (success) 
			{
				// The price fields from the reply are passed to UpdatePrice before the journey
				// screen opens.
				UpdatePrice(driverDirectPickupResult.flagDownPrice, driverDirectPickupResult.basicPrice,
				driverDirectPickupResult.basicPriceFromKm, driverDirectPickupResult.extendPrice,
				driverDirectPickupResult.extendPriceFromKm);
				
				if (ValsaBexDriverApp.applicationData != null)
				{
					// The new request id replaces the old one, and any cancel reasons left from an
					// earlier trip are cleared.
					ValsaBexDriverApp.applicationData.requestID = driverDirectPickupResult.requestId;
					ValsaBexDriverApp.applicationData.cancelReasons.clear();
				}
				
				// Persists the request id in app settings, alongside the in-memory copy.
				updateAppSettingRequestID(driverDirectPickupResult.requestId);
				
				Intent intent = new Intent(getApplicationContext(),
						DriverJourneyActivity.class);
				// NEW_TASK is needed because the intent is built from the application context;
				// CLEAR_TOP removes activities above an existing DriverJourneyActivity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				finish();
			} 	
			else 
			{
				if (driverDirectPickupResult != null && driverDirectPickupResult.ErrorMessage != null && ! driverDirectPickupResult.ErrorMessage.equals(""))
				{
					// The server refused because another trip is still open: its request id is
					// adopted in memory and in settings, and the driver is sent to HomeActivity.
					if (driverDirectPickupResult.ErrorMessage.equalsIgnoreCase("DRIVER_HAS_PENDING_TRIP"))
					{
						ValsaBexDriverApp.applicationData.requestID = driverDirectPickupResult.PendingRequestId;
						
						AppSetting setting = AppSetting.getCurrent();
						if (setting != null)
						{
							setting.RequestId = driverDirectPickupResult.PendingRequestId;
							setting.save();
						}
						
						Intent intent = new Intent(getApplicationContext(),
								HomeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
						finish();
					}
					else if (driverDirectPickupResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN"))
					{
						ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
					}
					else
					{	
						new AlertDialog.Builder(CustomerSearchActivity.this)
						.setTitle(R.string.begin_journey_error_title)
						.setIcon(android.R.drawable.ic_delete)
						.setMessage(getString(R.string.error_msg) + " " + driverDirectPickupResult.ErrorMessage)
						.setPositiveButton(getString(R.string.btn_yes), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
										 dialog.dismiss();
									}
								}).create().show();
					}
				}
				else
				{
					new AlertDialog.Builder(CustomerSearchActivity.this)
					.setTitle(R.string.begin_journey_failed_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Retrying starts a new task through
									// CallDriverDirectPickupCustomerTask after the cancel(false)
									// call.
									cancel(false);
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
	
	private class SearchCustomersTask extends AsyncTask<Void, Void, Boolean> {

		CustomerSearchResult customerSearchResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;

				customerSearchResult = WebService.getCurrent()
						.CustomerSearch(loginToken, strTextToSearch);

				return customerSearchResult.IsSuccess;
			} catch (Exception e) {
				customerSearchResult = null;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {

			showProgress("");
			
			// Cleared before the result is handled, so the retry button or the search button can
			// start a new search at once.
			searchCustomersTask = null;
			
			if (success) {
				
				if (customerSearchResult.customers.size() < 1)
					new AlertDialog.Builder(CustomerSearchActivity.this)
						.setTitle(getString(R.string.search_result_title))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.searching_return_null) + " " + strTextToSearch)
						.setPositiveButton(getString(R.string.btn_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int arg1) {
										dialog.dismiss();
									}
						}).create().show();
				else {
					
					List<Customer> customerList = customerSearchResult.customers;
					
					int count = 0, iDriverId = 0;
					iDriverId = AppSetting.getCurrent().DriverId;
					for (Customer customerItem : customerList) {
						
						// Each search hit is wrapped as a MySpecialCustomer, with a running number
						// from 1 upward as the first argument and the logged-in driver's id, so
						// both sources share one binding path.
						MySpecialCustomer specialCustomer = new MySpecialCustomer(
								count + 1,
								iDriverId, customerItem.customerId, customerItem.customerName,
								customerItem.customerPhoneNumber, customerItem.pickupTimes);
						
						// Inserting at count places the results at positions 0, 1, 2 and so on in
						// the list cleared before the search began.
						customers.add(count, specialCustomer);
						count++;
					}
					bindCustomersListView();
				}
			} 
			else if (customerSearchResult != null && 
					 "INVALID_LOGIN_TOKEN".equalsIgnoreCase(customerSearchResult.ErrorMessage))
			{
				ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
			}
			else if (customerSearchResult == null) {
				new AlertDialog.Builder(CustomerSearchActivity.this)
						.setTitle(getString(R.string.searching_return_error))
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(getString(R.string.btn_confirm_again), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										callSearchCustomersTask();
										dialog.dismiss();
									}
						}).create().show();
			}

		}
		
		@Override
		protected void onCancelled() {
			
			showProgress("");
			
			// Cleared here too, so a cancelled search does not block the search button.
			searchCustomersTask = null;
			
			super.onCancelled();			
		}

	}
}
