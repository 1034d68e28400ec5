/*
 * Shows one booking sent to the driver by a push notification and lets the driver confirm or
 * reject it. onCreate reads the booking number from the "GCM" bundle of the launching intent; if
 * no login token is stored, it sends the driver to LoginActivity with that bundle instead.
 * onResume loads the booking details, and the buttons start confirm or reject requests, each in
 * its own AsyncTask. Each task's field also works as a running flag that is cleared when the task
 * finishes or is cancelled. A successful answer swaps the choice buttons for back and exit, while
 * a failure either goes to the app's invalid-token handler or offers a retry dialog.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.BookingDetails;
import com.valsabex.driver.WebService.BookingDetailsResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.List;

public class BookingGCMNotifyActivity extends BaseActivity{
	
	String[] arrBookingNo;
	/**
	 * Booking number read from the notification bundle, or empty when the bundle has no BookNo;
	 * all three requests send this value.
	 */
	private String bookNo = "";
	private Button btn_confirm_booking, btn_reject_booking, 
					btn_back_booking_calendar, btn_exit_booking_confirm;
	private TextView tv_note_gcm_activity, tv_gmc_activity_title;
	/**
	 * Each task field is non-null only while its request runs, and the Call methods check it, so
	 * repeated taps start no second request.
	 */
	DriverConfirmBookingTask driverConfirmBookingTask = null;
	DriverRejectBookingTask driverRejectBookingTask = null;
	LoadBookingDetailsTask loadBookingDetailsTask = null;
	/**
	 * Kept so the same notification bundle can be passed on to LoginActivity when the token is
	 * missing.
	 */
	private Bundle data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookinggcmnotify);
		ActionBar actionBar = getActionBar();
		actionBar.hide();		
		// The launching intent must carry a "GCM" bundle; its BookNo entry is read below.
		data = getIntent().getBundleExtra("GCM");
		AppSetting setting = AppSetting.getCurrent();
		String loginToken = setting.CurrentLoginToken;
		// The views and listeners are wired only when a non-empty token exists; otherwise this
		// screen is replaced by the login screen.
		if(loginToken != null && !loginToken.equals("")){
			tv_note_gcm_activity = (TextView) findViewById(R.id.tv_note_gcm_activity);
			tv_gmc_activity_title = (TextView) findViewById(R.id.tv_gmc_activity_title);
			bookNo = data.getString("BookNo", "");
			
			btn_confirm_booking = (Button) findViewById(R.id.btn_confirm_booking);
			btn_confirm_booking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallDriverConfirmBookingTask();				
				}
			});
			
			btn_reject_booking = (Button) findViewById(R.id.btn_reject_booking);
			btn_reject_booking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallDriverRejectBookingTask();
				}
			});
			
			btn_back_booking_calendar = (Button) findViewById(R.id.btn_back_booking_calendar);
			btn_back_booking_calendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BookingGCMNotifyActivity.this, BookingActivity.class);
					// CLEAR_TOP brings an existing BookingActivity to the front and closes the
					// activities above it, rather than stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});
			
			btn_exit_booking_confirm = (Button) findViewById(R.id.btn_exit_booking_confirm);
			btn_exit_booking_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValsaBexDriverApp.getCurrent().onSignOut(true);
				}
			});
			
		}else{
			NeedReLoginToResetToken();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here lets the application object reach this screen while it is in front;
		// onPause clears the registration again.
		ValsaBexDriverApp.setCurrentActivity(this);
		// Marks the driver as not free for as long as this screen is shown.
		ValsaBexDriverApp.applicationData.isDriverFree = false;
		// Back and exit stay hidden until a confirm or reject succeeds, which hides the choice
		// buttons; a resume after that keeps the outcome shown.
		if(btn_confirm_booking.getVisibility() == View.VISIBLE){
			tv_note_gcm_activity.setText("");
			btn_back_booking_calendar.setVisibility(View.INVISIBLE);
			btn_exit_booking_confirm.setVisibility(View.INVISIBLE);
		}
		// Details are reloaded on every resume; the guard in CallLoadBookingDetailsTask skips the
		// load if one is already running.
		CallLoadBookingDetailsTask();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ValsaBexDriverApp.setCurrentActivity(null);
	}
	
	@Override
	protected void onDestroy() {
		arrBookingNo = null;
		// A request still running must not reach this screen once it is gone.
		if(driverConfirmBookingTask!=null){
			driverConfirmBookingTask.cancel(true);
		}
		if(driverRejectBookingTask!=null){
			driverRejectBookingTask.cancel(true);
		}
		if(loadBookingDetailsTask!=null){
			loadBookingDetailsTask.cancel(true);
		}
		super.onDestroy();
	}
	
	private void showBookingDetailsToScreen(BookingDetails item){
		if(item != null) {
		     // Known status codes are 0 to 4, 9 and 10; any other value leaves the status text
		     // empty after the title.
		     int bstatus = item.BookingStatus;
		     
		     String strBookingStatus ="";
		     if(bstatus == 0){
		    	 strBookingStatus = getString(R.string.booking_status_0);
		     } else if(bstatus == 1){
		    	 strBookingStatus = getString(R.string.booking_status_1);
			 } else if(bstatus == 2){
				 strBookingStatus = getString(R.string.booking_status_2);
		     } else if(bstatus == 3){
		    	 strBookingStatus = getString(R.string.booking_status_3);
		     } else if(bstatus == 4){
		    	 strBookingStatus = getString(R.string.booking_status_4);
		     } else if(bstatus == 9){
		    	 strBookingStatus = getString(R.string.booking_status_9);
		     } else if(bstatus == 10){
		    	 strBookingStatus = getString(R.string.booking_status_10);
		     } 
		     
		     TextView text = (TextView)findViewById(R.id.tv_booking_header);
		     text.setText(getString(R.string.booking_number_title) + " " +
		    		 		item.BookingNo + " - " + getString(R.string.booking_status_title) + " " + strBookingStatus);
		     text.setTypeface(text.getTypeface(), Typeface.BOLD);
		      
		     // show booking details
		     int disPercent=item.DiscountPercent;
		     double baseFare = item.BaseFare;
		     
		     // Computes the discounted price in double arithmetic because baseFare is a double.
		     // For example, a base fare of 1,500,000 at 10 percent gives 1,500,000 - 150,000 =
		     // 1,350,000.
		     double discountPrice = baseFare - (disPercent*baseFare)/100;
		     String strBookingExtraInfo = "\t" + getString(R.string.booking_route_title) + " " + item.FromPoint + " - " + item.ToPoint 
		    		 						+ " (" + (item.IsTwoWay?getString(R.string.route_two_way):getString(R.string.route_one_way)) + ")\n\t"
		    		 						+ getString(R.string.route_max_service) + " " + String.valueOf(item.MaxKm) + " "
		    		 						+ getString(R.string.route_km_title) + ", " + String.valueOf(item.MaxHour) + " "
		    		 						+ getString(R.string.route_hour_title) + "\n\t"
		    		 						+ getString(R.string.base_fare_price_title) + " " 
		    		 						+ utils.decimalFormat(baseFare, "#,###") + " " + getString(R.string.vnd);
				     
		     // The discount part is added only for a positive percentage, so zero shows the base
		     // fare alone.
		     if(disPercent > 0 ){
		    	 strBookingExtraInfo = strBookingExtraInfo + ". "
		    			 + getString(R.string.booking_discount_percent_title) + " " + String.valueOf(disPercent) + "% "
		    			 + getString(R.string.booking_discount_price_title) + " "
		    			 + utils.decimalFormat(discountPrice, "#,###") + " " + getString(R.string.vnd);
		     }
		     
		     // Sums the extra days, extra hours and weekend fee, for example 200,000 + 100,000 + 0
		     // = 300,000. Only a positive sum adds the extra-cost line and the booking's
		     // TotalCost.
		     double overCost = item.ExtraDaysCost + item.ExtraHoursCost + item.WeekendFeeCalculated;
		     if(overCost > 0){		    	 
			     strBookingExtraInfo = strBookingExtraInfo 
			    		 				+ "\n\t" + getString(R.string.booking_extra_cost_title) + " "
			    		 				+ utils.decimalFormat(overCost, "#,###") + " " + getString(R.string.vnd)
			    		 				+ ". "+ getString(R.string.booking_total_cost_title) + " " 
			    		 				+ utils.decimalFormat(item.TotalCost.doubleValue(), "#,###") + " " + getString(R.string.vnd);
		     }
		     
		     // The customer, time, pickup and note lines are always appended, each on its own
		     // tab-indented line.
		     strBookingExtraInfo = strBookingExtraInfo + "\n\t" + getString(R.string.booking_customer_name_title) + " " + item.CustomerName + "\n\t"
		    		 			+ getString(R.string.booking_customer_phone_title) + " " + item.CustomerPhone + "\n\t"
		    		 			+ getString(R.string.booking_customer_email_title) + " " + item.CustomerEmail + "\n\t"
		    		 			+ getString(R.string.booking_depart_time_title) + " " + utils.dateTimeFormatVi(item.DepartDateTime) + "\n\t"
		    		 			+ getString(R.string.booking_end_time_title) + " " + utils.dateTimeFormatVi(item.ReturnDateTime) + "\n\t"
		    		 			+ getString(R.string.booking_pickup_address_title) + " " + item.PickupLocation + "\n\t"
		    		 			+ getString(R.string.booking_note_title) + " " + item.PickupComment;
		     
		     text = (TextView)findViewById(R.id.tv_booking_detail);
		     text.setText(strBookingExtraInfo);
		 }
	}
	
	
	/**
	 * Passes the notification bundle on so the login screen gets the same booking data, then
	 * finishes this screen so it does not stay underneath.
	 */
	private void NeedReLoginToResetToken() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("GCM", data);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Shows the progress indicator and starts a confirm request, unless one is already running.
	 */
	private void CallDriverConfirmBookingTask(){
		if(driverConfirmBookingTask==null){	
			showProgress(getString(R.string.circle_progressing_text));
			driverConfirmBookingTask = new DriverConfirmBookingTask();
			driverConfirmBookingTask.execute();
		}
	}
		
	/**
	 * Same guard as the confirm call, applied to the reject request.
	 */
	private void CallDriverRejectBookingTask(){
		if(driverRejectBookingTask==null){	
			showProgress(getString(R.string.circle_progressing_text));
			driverRejectBookingTask = new DriverRejectBookingTask();
			driverRejectBookingTask.execute();
		}
	}
	
	/**
	 * Same guard, applied to the details load.
	 */
	private void CallLoadBookingDetailsTask(){
		if(loadBookingDetailsTask==null){	
			showProgress(getString(R.string.circle_progressing_text));
			loadBookingDetailsTask = new LoadBookingDetailsTask();
			loadBookingDetailsTask.execute();
		}
	}
	
	/**
	 * Sends the driver's confirmation for bookNo with the stored login token. doInBackground runs
	 * off the UI thread, while onPostExecute and onCancelled run on it and update the views.
	 */
	private class DriverConfirmBookingTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult result;

		@Override
		protected Boolean doInBackground(Void ... para) {
	    	boolean returnValue = false; 
			try {
				AppSetting setting = AppSetting.getCurrent();
				result = WebService.getCurrent().ConfirmRentalBooking(setting.CurrentLoginToken, bookNo);
				// Any exception, including a null reply failing here, is caught and reported as
				// failure with result set to null. A null result is what opens the retry dialog
				// below.
				returnValue = result.IsSuccess;
			} catch (Exception e) {
				result = null;
				returnValue = false;
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that a retry from the dialog can start a new task.
			driverConfirmBookingTask = null;
			showProgress("");
			if (success) {				
			    	showToast(getString(R.string.driver_confirm_booking), false);
			    	// Hiding the choice buttons stops a second answer and makes onResume keep the
			    	// outcome on screen.
			    	btn_confirm_booking.setVisibility(View.INVISIBLE);
			    	btn_reject_booking.setVisibility(View.INVISIBLE);
			    	
			    	btn_back_booking_calendar.setVisibility(View.VISIBLE);
					btn_exit_booking_confirm.setVisibility(View.VISIBLE);
					tv_note_gcm_activity.setText(getString(R.string.driver_confirm_booking));
					tv_gmc_activity_title.setText(getString(R.string.driver_confirm_booking));
									
			} else {	
				// Only two failures are handled. An invalid-token reply goes to the app's token
				// handler, and a call that threw gets a retry dialog; any other unsuccessful reply
				// only closes the progress indicator.
				if(result!=null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)){
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				}else if(result==null){					
					new AlertDialog.Builder(BookingGCMNotifyActivity.this)
					.setTitle(getString(R.string.driver_confirm_booking_error))
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							CallDriverConfirmBookingTask();
							dialog.dismiss();
						}
					}).create().show();
				}				
			}
		}

		@Override
		protected void onCancelled() {
			// Resetting the flag lets a later tap start a fresh request after cancellation.
			driverConfirmBookingTask = null;
			showProgress("");
			super.onCancelled();
		}
	}
	/**
	 * Follows the confirm task step by step, but calls RejectRentalBooking and shows the reject
	 * strings.
	 */
	private class DriverRejectBookingTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult result;

		@Override
		protected Boolean doInBackground(Void ... para) {
	    	boolean returnValue = false; 
			try {
				AppSetting setting = AppSetting.getCurrent();
				result = WebService.getCurrent().RejectRentalBooking(setting.CurrentLoginToken, bookNo);
				returnValue = result.IsSuccess;
			} catch (Exception e) {
				result = null;
				returnValue = false;
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			driverRejectBookingTask = null;
			showProgress("");
			if (success) {	
				showToast(getString(R.string.driver_reject_booking), false);
				btn_confirm_booking.setVisibility(View.INVISIBLE);
		    	btn_reject_booking.setVisibility(View.INVISIBLE);
		    	
		    	btn_back_booking_calendar.setVisibility(View.VISIBLE);
				btn_exit_booking_confirm.setVisibility(View.VISIBLE);
				tv_note_gcm_activity.setText(getString(R.string.driver_reject_booking));
				tv_gmc_activity_title.setText(getString(R.string.driver_reject_booking));
									
			} else {	
				if(result!=null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)){
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				}else if(result==null){					
					new AlertDialog.Builder(BookingGCMNotifyActivity.this)
					.setTitle(getString(R.string.driver_reject_booking_error))
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							CallDriverRejectBookingTask();
							dialog.dismiss();
						}
					}).create().show();
				}				
			}
		}

		@Override
		protected void onCancelled() {
			driverRejectBookingTask = null;
			showProgress("");
			super.onCancelled();
		}
	}
	
	/**
	 * Asks for the details of a one-element list holding bookNo, and shows the first entry
	 * returned.
	 */
	private class LoadBookingDetailsTask extends AsyncTask<Void, Void, Boolean> {
		BookingDetailsResult result = null;

		@Override
		protected Boolean doInBackground(Void ... para) {
	    	boolean returnValue = false; 
			try {
				List<String> listBookingNo = new ArrayList<String>();
				listBookingNo.add(bookNo);
				
				AppSetting setting = AppSetting.getCurrent();
				result = WebService.getCurrent().GetRentalBookingDetails(setting.CurrentLoginToken, listBookingNo);
				returnValue = result.IsSuccess;
				
			} catch (Exception e) {
				result = null;
				returnValue = false;
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			// Clearing the flag lets the next resume or the retry dialog start another load.
			loadBookingDetailsTask = null;
			if (success) {				
			    	// A successful reply with an empty list leaves whatever the screen already
			    	// shows.
			    	int count = result.listBookingDetails.size();
					if (count > 0) {
						BookingDetails item = result.listBookingDetails.get(0);	// just show first details if any
						if(item!=null){												
							showBookingDetailsToScreen(item);
						}												
					}
										
			} else {	
				if(result!=null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)){
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				}else if(result==null){
					new AlertDialog.Builder(BookingGCMNotifyActivity.this)
					.setTitle(getString(R.string.load_booking_request_error))
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// load again
							CallLoadBookingDetailsTask();
							dialog.dismiss();
						}
					}).create().show();
				}
				
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			// Clearing the flag lets a later resume load the details again.
			loadBookingDetailsTask = null;
			super.onCancelled();
		}
	}
	
}
