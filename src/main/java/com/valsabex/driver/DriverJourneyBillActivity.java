/*
 * Shows the fare summary at the end of a journey and saves the passenger as one of the driver's
 * special customers when the driver completes it. onCreate copies trip values from the shared
 * ValsaBexDriverApp.applicationData into fields and puts them on screen. onResume starts or waits
 * for the driver's special-customer list, polling until the shared isLoadedSpecialCustomers flag
 * turns true. The loaded list decides whether the complete button adds a new record or updates the
 * matching one with a raised pickup count. A successful save wipes the trip fields in the shared
 * data and closes the screen; a failed call offers a retry, and an invalid token is passed to the
 * app.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.MySpecialCustomer;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.List;

public class DriverJourneyBillActivity extends BaseActivity  {
	/**
	 * Id of the matching special-customer record, set only when the loaded list holds this
	 * clientID; the update call sends it.
	 */
	private int mySpecialCustomerID = 0;
	private int	clientID = 0;
	private String customerName = "";
	private String customerPhoneNumber = "";
	private double totalDistance = 0;
	private double totalFare = 0;
	private String beginJourneyAddress = "";
	private String endJourneyAddress = "";
	
	/**
	 * Starts true and turns false once a record with this clientID is found, which switches the
	 * save from add to update.
	 */
	private boolean isAddNew = true;
	/**
	 * Pickup count sent on update, which is the stored count plus one.
	 */
	private int timesToPickup = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driverjourneybill);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		initialVariables();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ValsaBexDriverApp.setCurrentActivity(this);
		// The driver counts as busy while the bill is shown; the history screen sets the flag back
		// to true.
		ValsaBexDriverApp.applicationData.isDriverFree = false;
     	
		// Runs on every resume, so the list check and the button wiring repeat after the screen
		// comes back.
		checkIsNewCustomer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ValsaBexDriverApp.setCurrentActivity(null);
	}
	
	@Override
	public void onBackPressed() {
		// Returning without calling super gives the back key no effect, so in this code the screen
		// closes only after a successful save.
		return;
	}
	
	@Override
	protected void onDestroy() {
		if (ValsaBexDriverApp.applicationData != null) {
			// Clearing the list and its flag makes the next check on a bill screen start a new
			// load instead of reusing this one.
			ValsaBexDriverApp.applicationData.mySpecialCustomersList.clear();
			ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = false;
		}
		
		super.onDestroy();
	}

	/**
	 * With no shared data the fields keep their defaults and nothing is put on screen.
	 */
	private void initialVariables() {
		if (ValsaBexDriverApp.applicationData != null) {
			clientID = ValsaBexDriverApp.applicationData.clientID;
			customerName = ValsaBexDriverApp.applicationData.customerName;
			if (customerName == null) {
				customerName = "";
			}
			customerPhoneNumber = ValsaBexDriverApp.applicationData.customerPhone;
			if (customerPhoneNumber == null) {
				customerPhoneNumber = "";
			}
			totalDistance = ValsaBexDriverApp.applicationData.totalDistance;
			totalFare = ValsaBexDriverApp.applicationData.totalFare;
			beginJourneyAddress = ValsaBexDriverApp.applicationData.customerSetPickupAddress;
			// The pickup address the customer set takes priority; an empty one falls back to the
			// address recorded when the journey began.
			if (beginJourneyAddress.equals("")) {
				beginJourneyAddress = ValsaBexDriverApp.applicationData.beginJourneyAddress;
			}
			endJourneyAddress = ValsaBexDriverApp.applicationData.endJourneyAddress;

			setInfoToScreen();
		}
	}
	
	private void setInfoToScreen() {
		TextView tv_customer_name = (TextView)findViewById(R.id.tv_customer_name);
		tv_customer_name.setText(customerName);
		// A walk-in fare with no client id and no name hides the name label so an empty name gets
		// no title.
		if ((clientID == 0) && customerName.equals("")) {
			TextView tv_customer_name_title = (TextView)findViewById(R.id.tv_customer_name_title);
			tv_customer_name_title.setVisibility(View.INVISIBLE);
		}
		TextView tv_total_distance = (TextView)findViewById(R.id.tv_total_distance);
		tv_total_distance.setText(utils.decimalFormat(totalDistance, "#.#"));
		TextView tv_total_fare = (TextView)findViewById(R.id.tv_total_fare);
		tv_total_fare.setText(utils.decimalFormat(totalFare, "#,###,###,###"));
		TextView tv_begin_journey = (TextView)findViewById(R.id.tv_begin_journey);
		tv_begin_journey.setText(beginJourneyAddress);
		TextView tv_end_journey = (TextView)findViewById(R.id.tv_end_journey);
		tv_end_journey.setText(endJourneyAddress);
	}

	public void addListenerOnSaveSpecialCustomerButton() {
		final Button btnSaveSpecialCustomer = (Button) findViewById(R.id.btn_save_special_customer);
		// The condition reduces to isAddNew true and clientID nonzero; only then is the save tied
		// to a tap, and in every other case the save starts at once.
		if ((isAddNew == true) && ((isAddNew == false) || (clientID != 0))) {
			btnSaveSpecialCustomer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AddOrUpdateSpecialCustomer();
				}

			});
		} else {
			AddOrUpdateSpecialCustomer();
		}
	}
	
	public void addListenerOnCompleteButton() {
		final Button btnComplete = (Button) findViewById(R.id.btn_complete);
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AddOrUpdateSpecialCustomer();
			}

		});
	}

	/**
	 * Number of 5-second polls since the last successful load; it goes back to zero when the list
	 * arrives.
	 */
	int checkCount = 0;
	/**
	 * Starts a load only if none has finished, then shows the spinner and hands off to the polling
	 * check, which hides it once the flag is set.
	 */
	private void checkIsNewCustomer() {
		if (ValsaBexDriverApp.applicationData != null) {
			if (ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers == false) {
				loadSpecialCustomersList();
			}
			
			showProgress(getString(R.string.circle_progress_loading_text));

			checkLoadedSpecialCustomers();
		}
	}
	
	private void checkLoadedSpecialCustomers() {
		if (ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers == false) {
			// Poll every 5 seconds; after 12 checks, request the list again
			mHandler.postDelayed( new Runnable() {
	            public void run() {
	            	checkCount ++;
	            	// checkCount is not reset here, so from the 13th poll (about 65 seconds in)
	            	// every further poll requests the list again until it arrives.
	            	if (checkCount > 12) {
	            		loadSpecialCustomersList();
	            	}
	        		checkLoadedSpecialCustomers();
	            }
	        }, 5000);
    	} else {
    		checkCount = 0;
    		
    		showProgress("");
    		
    		List<MySpecialCustomer> customers = ValsaBexDriverApp.applicationData.mySpecialCustomersList;
    		int count = customers.size();
    		if (count > 0) {
    			MySpecialCustomer customer;
    			for (int i = 0; i < count; i++) {
    				customer = customers.get(i);
    				if (clientID == customer.getClientId()) {
    					mySpecialCustomerID = customer.getId();
    					// For example, a stored pickup count of 3 is sent as 4 on update.
    					timesToPickup = customer.getPickupTimes();
    					timesToPickup++;
    					
    					isAddNew = false;
    					break;
    				}
    			}
    		}
    		
			// The complete button is wired only after the list check, so the add-or-update choice
			// it triggers sees the final isAddNew.
			addListenerOnCompleteButton();
    	}
	}
	
    private void AddOrUpdateSpecialCustomer() {
    	// A nameless walk-in is saved under the localized non-resident label, and the field keeps
    	// that label for any retry.
    	if ((clientID == 0) && customerName.equals("")) {
    		customerName = getString(R.string.nonresident_customer);
    	}
    	
    	if (isAddNew) {
    		callAddNewSpecialCustomerTask();
    	} else {
    		callUpdateSpecialCustomerTask();
    	}
    }
    
    AddNewSpecialCustomerTask addNewSpecialCustomerTask = null;
    private void callAddNewSpecialCustomerTask() {
		// A non-null task means a save is running, so further taps are ignored until onPostExecute
		// or onCancelled clears the field.
		if (addNewSpecialCustomerTask == null) {
			showProgress(getString(R.string.save_processing));
			
			addNewSpecialCustomerTask = new AddNewSpecialCustomerTask();
			addNewSpecialCustomerTask.execute();
		}
	}
    
    UpdateSpecialCustomerTask updateSpecialCustomerTask = null;
    private void callUpdateSpecialCustomerTask() {
		if (updateSpecialCustomerTask == null) {
			showProgress(getString(R.string.save_processing));
			
			updateSpecialCustomerTask = new UpdateSpecialCustomerTask();
			updateSpecialCustomerTask.execute();
		}
	}
    
	private class AddNewSpecialCustomerTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			try {
				AppSetting settings = AppSetting.getCurrent();
				// Sends the driver id with the trip's client, name and phone; any exception, a
				// null result included, becomes false with result null, which selects the retry
				// dialog below.
				result = WebService.getCurrent().AddNewSpecialCustomer(settings.CurrentLoginToken,
																		settings.DriverId,
																		clientID,
																		customerName,
																		customerPhoneNumber);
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
			addNewSpecialCustomerTask = null;

			if (success) {
				// Shared trip data is wiped before finishing so the next job does not inherit this
				// customer.
				cleanTempData();
				
				showToast(getString(R.string.completed_notice), true);
				
				finish();
			} else {
				// An invalid token is passed to the app; a null result means the call itself
				// failed and the driver is offered a retry; a server failure with any other
				// message shows nothing further.
				if ((result != null) && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if (result == null) {
					new AlertDialog.Builder(DriverJourneyBillActivity.this)
					.setTitle(getString(R.string.update_special_customer_error))
			    	.setMessage(getString(R.string.failed_msg))
			    	.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry goes through the guard method, which can start a new task
							// because onPostExecute already cleared the field.
							callAddNewSpecialCustomerTask();

							dialog.dismiss();
						}
					}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			addNewSpecialCustomerTask = null;
			
			super.onCancelled();
		}
	}
    
	private class UpdateSpecialCustomerTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult result = null;

		@Override
		protected Boolean doInBackground(Void... urls) {
			try {
				AppSetting settings = AppSetting.getCurrent();
				// Update sends the record id and the raised pickup count in place of the driver
				// and client ids.
				result = WebService.getCurrent().UpdateSpecialCustomer(settings.CurrentLoginToken,
																		mySpecialCustomerID,
																		customerName,
																		customerPhoneNumber,
																		timesToPickup);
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
			updateSpecialCustomerTask = null;

			if (success) {
				cleanTempData();
				
				showToast(getString(R.string.completed_notice), true);
				
				finish();
			} else {
				if ((result != null) && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if (result == null) {
					new AlertDialog.Builder(DriverJourneyBillActivity.this)
					.setTitle(getString(R.string.update_special_customer_error))
			    	.setMessage(getString(R.string.failed_msg))
			    	.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callUpdateSpecialCustomerTask();

							dialog.dismiss();
						}
					}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			updateSpecialCustomerTask = null;
			
			super.onCancelled();
		}
	}

	private void cleanTempData() {
		if (ValsaBexDriverApp.applicationData != null) {
			ValsaBexDriverApp.applicationData.requestID = 0;

			// clientID becomes -1 rather than 0, while the ids, amounts, coordinates and payment
			// method go to zero.
			ValsaBexDriverApp.applicationData.clientID = -1;
			ValsaBexDriverApp.applicationData.customerName = "";
			ValsaBexDriverApp.applicationData.customerPhone = "";
			ValsaBexDriverApp.applicationData.paymentMethodId = 0;
		    ValsaBexDriverApp.applicationData.paymentMethodsList.clear();
			ValsaBexDriverApp.applicationData.customerSetPickupAddress = "";
			ValsaBexDriverApp.applicationData.customerSetPickupLat = 0 ;
			ValsaBexDriverApp.applicationData.customerSetPickupLong = 0;
			
			ValsaBexDriverApp.applicationData.customerSetDestinationAddress = "";
			ValsaBexDriverApp.applicationData.customerSetDestinationLat = 0;
			ValsaBexDriverApp.applicationData.customerSetDestinationLong = 0;
			
			ValsaBexDriverApp.applicationData.changeCustomer = false;
			ValsaBexDriverApp.applicationData.beginJourneyAddress = "";
			ValsaBexDriverApp.applicationData.endJourneyAddress = "";
			ValsaBexDriverApp.applicationData.totalDistance = 0;
			ValsaBexDriverApp.applicationData.totalFare = 0;
		}
	}
}
