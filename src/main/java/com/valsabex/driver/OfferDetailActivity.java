/*
 * Shows one rental offer and lets the driver add a timed discount (special deal) for it. Callers
 * first hand over the offer and a date through the static setSelectedOffer, and then start the
 * screen. onCreate binds the views and connects the four date and time fields to pickers that
 * share one Calendar. onResume wires the buttons and fills the form from the offer once. Save
 * checks the dates, times and percent, builds a SpecialDeal_AddInfo once Add New has been pressed,
 * and hands it to a background task that posts it to the web service with the stored login token.
 * The saveSpecialDealTask field stops a second save from starting while one is still running.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.RentalOfferInfo;
import com.valsabex.driver.WebService.SpecialDeal_AddInfo;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OfferDetailActivity extends BaseActivity {
	ActionBar actionBar;
	/**
	 * Static, so the values must be set before the activity starts, and they outlive any one
	 * instance; every screen method reads the offer from here.
	 */
	private static RentalOfferInfo selectedOffer;
	private static Date selectedDate;
	int driverID = 0;
	
	public static void setSelectedOffer(RentalOfferInfo rentalOfferInfo, Date sDate) {
		OfferDetailActivity.selectedOffer = rentalOfferInfo;
		OfferDetailActivity.selectedDate = sDate;
	}
	
	/**
	 * Holds the running save; it is non-null only from CallAddSpecialDealTask until onPostExecute
	 * or onCancelled resets it.
	 */
	SaveSpecialDealTask saveSpecialDealTask = null;
	/**
	 * Becomes true when Add New is pressed; Save builds a new SpecialDeal_AddInfo only while this
	 * is true.
	 */
	boolean isAddNew = false;
	boolean isFilled = false;
	
	// Define the offer info control for display in the screen
	TextView tv_offer_info;
    TextView tv_offer_from;
    TextView tv_offer_to;
    TextView tv_offer_weekdays;
    TextView tv_offer_time;
    TextView tv_offer_basefare;
    TextView tv_offer_extradayfare;
    TextView tv_offer_extrahourfare;
    TextView tv_offer_weekendfee;
    
    // Define the special deal info control for display in the screen
    TextView tv_offer_discount_header;
    /**
     * Contains the deal entry fields; SetHideWhen shows or hides it as a block.
     */
    RelativeLayout rll_special_deal_info;
    TextView tv_offer_basefare_discount;
    EditText edt_offer_discount_from;
    EditText edt_offer_discount_from_time;
    EditText edt_offer_discount_to;
    EditText edt_offer_discount_to_time;
    EditText edt_discount;
    
    // Define the button
    Button btn_calculate_discount;
    Button btn_save_special_deal;
    Button btn_add_new_special_deal;
    Button btn_exit_offer;
    
    // Define the SpecialDeal_AddInfo object
    SpecialDeal_AddInfo newSpecialDeal;
    
    // declare variable using for displaying Date Time Control
    boolean edt_offer_discount_from_click = false;
    /**
     * Each flag marks which field opened the shared picker, so the picked value is written only
     * into that field.
     */
    boolean edt_offer_discount_to_click = false;
    boolean edt_offer_discount_from_time_click = false;
    boolean edt_offer_discount_to_time_click = false;
    
 	/**
 	 * One Calendar serves both pickers, so a picked time keeps the last picked date and a picked
 	 * date keeps the last picked time; each picker also opens at the last value picked, not at the
 	 * field's text.
 	 */
 	Calendar myCalendar = Calendar.getInstance();
 	
 	DatePickerDialog.OnDateSetListener getDate = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months start at 0, like Calendar.MONTH, so the value is stored as given.
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel();
		}
 		
 	};
 	
 	TimePickerDialog.OnTimeSetListener getTime = new TimePickerDialog.OnTimeSetListener(){

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			myCalendar.set(Calendar.MINUTE, minute);
			updateTimeLabel();
		}
 		
 	};
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offerdetail);
		// This code used for make screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Kept so setActionBarTitleStyle can restyle it on each resume.
		actionBar = getActionBar();
		
		tv_offer_info = (TextView) findViewById(R.id.tv_offer_info);
	    tv_offer_from = (TextView) findViewById(R.id.tv_offer_from);
	    tv_offer_to = (TextView) findViewById(R.id.tv_offer_to);
	    tv_offer_weekdays = (TextView) findViewById(R.id.tv_offer_weekdays);
	    tv_offer_time = (TextView) findViewById(R.id.tv_offer_time);
	    tv_offer_basefare = (TextView) findViewById(R.id.tv_offer_basefare);
	    tv_offer_extradayfare = (TextView) findViewById(R.id.tv_offer_extradayfare);
	    tv_offer_extrahourfare = (TextView) findViewById(R.id.tv_offer_extrahourfare);
	    tv_offer_weekendfee = (TextView) findViewById(R.id.tv_offer_weekendfee);
	    
	    tv_offer_discount_header = (TextView) findViewById(R.id.tv_offer_discount_header);
	    rll_special_deal_info = (RelativeLayout) findViewById(R.id.rll_special_deal_info);
	    tv_offer_basefare_discount = (TextView) findViewById(R.id.tv_offer_basefare_discount);
	    edt_discount = (EditText) findViewById(R.id.edt_discount);

	    // Defaults of today and "00:00" apply only when no offer is set;
	    // setSpecialDealInfoToScreen overwrites them with the offer's values.
	    String strToDay = utils.dateFormat(new Date());
	    edt_offer_discount_from = (EditText) findViewById(R.id.edt_offer_discount_from);
	    edt_offer_discount_from.setText(strToDay);
	    edt_offer_discount_from.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				openDatePickerDialog();
				// The flags are set after show() because the dialog does not block, and the date
				// is only delivered later through getDate.
				edt_offer_discount_from_click = true;
				edt_offer_discount_to_click = false;
	        }
	    });
	    
	    edt_offer_discount_to = (EditText) findViewById(R.id.edt_offer_discount_to);
	    edt_offer_discount_to.setText(strToDay);
	    edt_offer_discount_to.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				openDatePickerDialog();
				edt_offer_discount_to_click = true;
				edt_offer_discount_from_click = false;
	        }
	    });
	    
	    // Time fields open a time picker
	    edt_offer_discount_from_time = (EditText) findViewById(R.id.edt_offer_discount_from_time);
	    edt_offer_discount_from_time.setText("00:00");
	    edt_offer_discount_from_time.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				openTimePickerDialog();
				edt_offer_discount_from_time_click = true;
				edt_offer_discount_to_time_click = false;
	        }
	    });
	    
	    edt_offer_discount_to_time = (EditText) findViewById(R.id.edt_offer_discount_to_time);
	    edt_offer_discount_to_time.setText("00:00");
	    edt_offer_discount_to_time.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				openTimePickerDialog();
				edt_offer_discount_to_time_click = true;
				edt_offer_discount_from_time_click = false;
	        }
	    });
	}

	/**
	 * The dialog opens at myCalendar's current date, which is today at first and the last picked
	 * date after that.
	 */
	private void openDatePickerDialog() {
		new DatePickerDialog(OfferDetailActivity.this, getDate, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	private void updateLabel(){
			Date dDate = myCalendar.getTime();
			String strSelectedDate = utils.dateFormat(dDate);
		// Both flags are cleared afterwards so a later pick cannot write into a field the driver
		// did not click.
		if(edt_offer_discount_from_click)
			edt_offer_discount_from.setText(strSelectedDate);
		if(edt_offer_discount_to_click)
			edt_offer_discount_to.setText(strSelectedDate);
		// Set flag used for displaying Date Time Control
		edt_offer_discount_from_click = false;
		edt_offer_discount_to_click = false;
	}
	
	/**
	 * The last argument selects a 24-hour picker, matching the "HH:mm" text that Save expects.
	 */
	private void openTimePickerDialog() {
		new TimePickerDialog(OfferDetailActivity.this, getTime, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
	}
	
	/**
	 * The from-time flag is cleared before the to-time check, but the two flags are never both
	 * true, so at most one field changes.
	 */
	private void updateTimeLabel(){
			Date dDate = myCalendar.getTime();
			String strSelectedTime = utils.timeFormat(dDate);
		if(edt_offer_discount_from_time_click)
			edt_offer_discount_from_time.setText(strSelectedTime);
		// Set flag used for displaying Date Time Control
		edt_offer_discount_from_time_click = false;
		if(edt_offer_discount_to_time_click)
			edt_offer_discount_to_time.setText(strSelectedTime);
		// Set flag used for displaying Date Time Control
		edt_offer_discount_to_time_click = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ValsaBexDriverApp.setCurrentActivity(this);
		// set the Application to busy and does not receive any Service Request
    	ValsaBexDriverApp.applicationData.isDriverFree = false;
    	
    	// The buttons are looked up and their listeners set again on every resume; each call
    	// replaces the previous listener.
    	addListenerOnAddNewSDButton();
    	addListenerOnSaveButton();
    	addListenerOnExitButton();
    	addListenerOnCalculateDiscountButton();
    	
		// The form is filled only on the first resume.
		setActionBarTitleStyle();
		// The form is filled from the selected offer on the first resume only, so a return to the
		// screen keeps the driver's unsaved edits.
		if(!isFilled){
			initialVariables();
			
			setSpecialDealInfoToScreen();
			isFilled = true;
		}
	}

	private void setActionBarTitleStyle() {
		// The leading spaces keep the title text apart from the logo icon.
		actionBar.setTitle("   " + getString(R.string.title_activity_offer_detail));
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Set text color and text size for Action Bar Title
	    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
	    TextView actionbarTitle = (TextView) findViewById(titleId);
	    actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
	    actionbarTitle.setTextSize(20);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Up closes the screen the same way the Exit button does.
	    case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	    	finish();
	        return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The activity registers itself as current in onResume and clears that entry here.
		ValsaBexDriverApp.setCurrentActivity(null);
	}

	@Override
	protected void onDestroy() {
		// Only the offer is cleared here, and only when the screen closes for good: a screen
		// recreated after a rotation still needs it. selectedDate keeps its last value until
		// setSelectedOffer() is called again.
		if (isFinishing())
			OfferDetailActivity.selectedOffer = null;
		super.onDestroy();
	}
	
	/***
	 * Initial variables
	 */
	private void initialVariables() {
		// With an offer present, the entry form starts hidden and only Add New is shown.
		if(OfferDetailActivity.selectedOffer != null){
			isAddNew = false;
			SetHideWhen(isAddNew);
		}
	}
	
	/**
	 * Fill data of special deal to layout 
	 */
	private void setSpecialDealInfoToScreen() {
		if(OfferDetailActivity.selectedOffer != null){
	        // Fares are doubles, so the percent math is done in floating point; for example, a
	        // base fare of 1,000,000 with 15 percent gives 1,000,000 - 150,000 = 850,000.
	        int discountPercent = OfferDetailActivity.selectedOffer.DiscountPercent;
	        
	        double baseFareOriginal = OfferDetailActivity.selectedOffer.BaseFare;
	        double baseFareDiscount = baseFareOriginal - (discountPercent * baseFareOriginal /100);
	        
			tv_offer_info.setText(getString(R.string.route_title) + " " + OfferDetailActivity.selectedOffer.FromPoint + " - " + OfferDetailActivity.selectedOffer.ToPoint
						+ " (" + (OfferDetailActivity.selectedOffer.IsTwoWay ? getString(R.string.route_two_way) : getString(R.string.route_one_way)) + ")" + "\n\t"
						+ getString(R.string.route_max_service) + " " + String.valueOf(OfferDetailActivity.selectedOffer.MaxKm) + " " + getString(R.string.route_km_title) + ", "
						+ String.valueOf(OfferDetailActivity.selectedOffer.MaxHour) + " "  + getString(R.string.route_hour_title));
	        tv_offer_from.setText(utils.dateFormat(OfferDetailActivity.selectedOffer.OfferFrom));
	        tv_offer_to.setText(utils.dateFormat(OfferDetailActivity.selectedOffer.OfferTo));
	        if(OfferDetailActivity.selectedOffer.IsRunAllWeekDays){
	        	tv_offer_weekdays.setText(getString(R.string.offer_all_week_days));
	        }
	        else{
	        	// RunWeekDays holds comma-separated English day names; each name becomes its
	        	// localized short form and each comma gets a space, so "Monday,Friday" shows as
	        	// the col_mon text, a comma and a space, then the col_fri text.
	        	String daysInWeek = OfferDetailActivity.selectedOffer.RunWeekDays;
	        	daysInWeek = daysInWeek.trim();
	        	if(!daysInWeek.equals("")){
		        	daysInWeek = daysInWeek.replace("Monday", getString(R.string.col_mon));
		        	daysInWeek = daysInWeek.replace("Tuesday", getString(R.string.col_tue));
		        	daysInWeek = daysInWeek.replace("Wednesday", getString(R.string.col_wed));
		        	daysInWeek = daysInWeek.replace("Thursday", getString(R.string.col_thu));
		        	daysInWeek = daysInWeek.replace("Friday", getString(R.string.col_fri));
		        	daysInWeek = daysInWeek.replace("Saturday", getString(R.string.col_sat));
		        	daysInWeek = daysInWeek.replace("Sunday", getString(R.string.col_sunday));
		        	daysInWeek = daysInWeek.replaceAll(",", ", ");
	        	}
	        	tv_offer_weekdays.setText(getString(R.string.offer_days_in_week) + " " + daysInWeek);
	        }
	        // A pickup window of "00:00" to "00:00" means pickup at any hour.
	        if(OfferDetailActivity.selectedOffer.PickupTimeFrom.equals("00:00") && OfferDetailActivity.selectedOffer.PickupTimeTo.equals("00:00"))
	        	tv_offer_time.setText(getString(R.string.offer_pickup_all_time));
	        else
		        tv_offer_time.setText(getString(R.string.offer_time_pickup_customer) + " " + OfferDetailActivity.selectedOffer.PickupTimeFrom + " " + getString(R.string.tv_offer_to_title) + " " + OfferDetailActivity.selectedOffer.PickupTimeTo);
	        tv_offer_basefare.setText(utils.decimalFormat(baseFareOriginal, "#,###") + " " + getString(R.string.vnd));
	        tv_offer_extradayfare.setText(utils.decimalFormat(OfferDetailActivity.selectedOffer.ExtraDayFare.doubleValue(), "#,###") + " " + getString(R.string.vnd));
	        tv_offer_extrahourfare.setText(utils.decimalFormat(OfferDetailActivity.selectedOffer.ExtraHourFare.doubleValue(), "#,###") + " " + getString(R.string.vnd));
	        tv_offer_weekendfee.setText(utils.decimalFormat(OfferDetailActivity.selectedOffer.WeekendFee.doubleValue(), "#,###") + " " + getString(R.string.vnd));
	        
	        // The price after discount is shown only when the offer already carries a discount.
	        if(discountPercent > 0)
	        	tv_offer_basefare_discount.setText(getString(R.string.tv_offer_price_after_discount) + " " + utils.decimalFormat(baseFareDiscount, "#,###") + " " + getString(R.string.vnd));
	        else
	        	tv_offer_basefare_discount.setText("");
	        
	        // The entry fields start from the offer's current discount, the selected date for both
	        // ends, and the offer's pickup hours.
	        edt_discount.setText(String.valueOf(discountPercent));
	        edt_offer_discount_from.setText(utils.dateFormat(OfferDetailActivity.selectedDate));
	        edt_offer_discount_from_time.setText(OfferDetailActivity.selectedOffer.PickupTimeFrom);
	        edt_offer_discount_to.setText(utils.dateFormat(OfferDetailActivity.selectedDate));
	        edt_offer_discount_to_time.setText(OfferDetailActivity.selectedOffer.PickupTimeTo);
		}
	}

	/**
	 * This method handles "Add New" button click event
	 */
	public void addListenerOnAddNewSDButton() {
		// Add New opens the entry form and hides its own button.
		btn_add_new_special_deal = (Button) findViewById(R.id.btn_add_new_special_deal);
		btn_add_new_special_deal.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View arg0) {
				isAddNew = true;
				SetHideWhen(isAddNew);
			}
        });
	}
	
	/**
	 * This method handles "Save" button click event
	 */
	public void addListenerOnSaveButton() {
		btn_save_special_deal = (Button) findViewById(R.id.btn_save_special_deal);
		btn_save_special_deal.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View arg0) {
				// Each check below shows a message and stops at the first failure, so nothing is
				// sent until every field passes.
				String selectedFromDate = edt_offer_discount_from.getText().toString().trim();
				String selectedToDate = edt_offer_discount_to.getText().toString().trim();
				if(selectedFromDate == null || selectedFromDate.equals("") ||
					selectedToDate == null || selectedToDate.equals("")){
					showToast(getString(R.string.select_from_date_to_date), true);
					return;
				}
				String selectedFromTime = edt_offer_discount_from_time.getText().toString().trim();
				String selectedToTime = edt_offer_discount_to_time.getText().toString().trim();
				if(selectedFromTime == null || selectedFromTime.equals("") ||
					selectedToTime == null || selectedToTime.equals("")){
					showToast(getString(R.string.select_from_time_to_time), true);
					return;
				}
				// Times must be exactly five characters, such as "08:30"; "8:30" is rejected here.
				if(selectedFromTime.length() != 5 || selectedToTime.length() != 5){
					showToast(getString(R.string.time_from_to_validate), true);
					return;
				}
				selectedFromTime = selectedFromTime.substring(0, 5);
				selectedToTime = selectedToTime.substring(0, 5);
				Date fromDate = utils.dateFormatVi(selectedFromDate);
				// Today is formatted to the same date text used in the fields and parsed back, so
				// the check compares dates as entered and a from-date of today passes.
				Date today = utils.dateFormatVi(utils.dateFormat(new Date()));
				if(fromDate.compareTo(today) < 0){
					showToast(getString(R.string.from_date_from_now), true);
					return;
				}
				Date toDate = utils.dateFormatVi(selectedToDate);
				if(fromDate.compareTo(toDate) > 0){
					showToast(getString(R.string.from_date_after_to_date), true);
					return;
				}
				// On a one-day deal the from time must be strictly earlier; "08:00" to "08:00" is
				// rejected, and a time that fails to parse as HH:mm is rejected too.
				if(fromDate.compareTo(toDate) == 0){
					String pattern = "HH:mm";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					try {
						Date fromTime = sdf.parse(selectedFromTime.toString());
						Date toTime = sdf.parse(selectedToTime.toString());
						if(fromTime.compareTo(toTime) >= 0){
							showToast(getString(R.string.time_from_to_validate), true);
							return;
						}
					}
					catch (Exception ex) {
						showToast(getString(R.string.time_from_to_validate), true);
						return;
					}
				}
				// The date text, the time and ":00" seconds are joined into one date-time string,
				// for example the date, then " 08:30:00".
				Date fromDateTime = utils.dateTimeFormatVi(selectedFromDate + " " + selectedFromTime + ":00");
				Date toDateTime = utils.dateTimeFormatVi(selectedToDate + " " + selectedToTime + ":00");
				int discountPercent;
				try {
					discountPercent = Integer.parseInt(edt_discount.getText().toString().trim());
				} catch (NumberFormatException e) {
					discountPercent = 0;
				}
				// The discount must be a whole number from 1 to 99; 0 and 100 are both rejected,
				// and so is empty or non-numeric text, read as 0.
				if(discountPercent < 1 || discountPercent > 99){
					showToast(getString(R.string.input_discount_percent_incorrect), true);
					return;
				}
				// The deal is built here from the offer's route and the checked values, and the
				// background task sends it.
				if(isAddNew)
					newSpecialDeal = new SpecialDeal_AddInfo(OfferDetailActivity.selectedOffer.RouteId, fromDateTime, toDateTime, discountPercent);
				CallAddSpecialDealTask();
			}
 
		});
 
	}
	
	/**
	 * This method handles "Exit" button click event
	 */
	public void addListenerOnExitButton() {
		btn_exit_offer = (Button) findViewById(R.id.btn_exit_offer);
		btn_exit_offer.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View arg0) {
				finish();
			}
 
		});
 
	}

	/**
	 * This method handles "Calculate Discount" button click event
	 */
	public void addListenerOnCalculateDiscountButton() {
		// The preview uses the same 1 to 99 rule as Save and writes into the same line that
		// setSpecialDealInfoToScreen fills.
		btn_calculate_discount = (Button) findViewById(R.id.btn_calculate_discount);
		btn_calculate_discount.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View arg0) {
				int discountPercent;
				try {
					discountPercent = Integer.parseInt(edt_discount.getText().toString().trim());
				} catch (NumberFormatException e) {
					discountPercent = 0;
				}
				if(discountPercent < 1 || discountPercent > 99){
					showToast(getString(R.string.input_discount_percent_incorrect), true);
					return;
				}
				
		        double baseFareOriginal = OfferDetailActivity.selectedOffer.BaseFare;
		        // For example, a base fare of 500,000 with 20 percent gives 500,000 - 100,000 =
		        // 400,000, shown with thousands separators.
		        double baseFareDiscount = baseFareOriginal - (discountPercent * baseFareOriginal /100);
		        tv_offer_basefare_discount.setText(getString(R.string.tv_offer_price_after_discount) + " " + utils.decimalFormat(baseFareDiscount, "#,###") + " " + getString(R.string.vnd));
			}
        });
	}
	
	/**
	 * true shows the deal header, entry block, Save and Exit and hides Add New; false does the
	 * reverse. INVISIBLE keeps each view's space in the layout, so the screen does not shift.
	 */
	private void SetHideWhen(boolean editable) {
		if(editable){
			tv_offer_discount_header.setVisibility(View.VISIBLE);
			btn_add_new_special_deal.setVisibility(View.INVISIBLE);
			rll_special_deal_info.setVisibility(View.VISIBLE);
			btn_save_special_deal.setVisibility(View.VISIBLE);
			btn_exit_offer.setVisibility(View.VISIBLE);
		}
		else{
			tv_offer_discount_header.setVisibility(View.INVISIBLE);
			btn_add_new_special_deal.setVisibility(View.VISIBLE);
			rll_special_deal_info.setVisibility(View.INVISIBLE);
			btn_save_special_deal.setVisibility(View.INVISIBLE);
			btn_exit_offer.setVisibility(View.INVISIBLE);
		}
	}
	
	 private void CallAddSpecialDealTask() {
         // A tap while a save is running is ignored; the field is reset when the task finishes or
         // is cancelled.
         if (saveSpecialDealTask == null) {
         	showProgress(getString(R.string.circle_progressing_text));
         	saveSpecialDealTask = new SaveSpecialDealTask();
         	saveSpecialDealTask.execute();
         }
     }
	 
     /**
      * Sends newSpecialDeal off the main thread and returns whether the server reported success.
      */
     private class SaveSpecialDealTask extends AsyncTask<Void, Void, Boolean> {
		BaseResult result = null;
             @Override
             protected Boolean doInBackground(Void... params) {
                     try {
         				AppSetting setting = AppSetting.getCurrent();
         				// Any exception, including one from a missing result, ends in false with
         				// result set to null, which onPostExecute reads as a failed call.
         				result = WebService.getCurrent().AddSpecialDeal(setting.CurrentLoginToken, newSpecialDeal);
                     	return result.IsSuccess;
                     } catch (Exception error) {
                     	
                     	result = null;
                     }
                     return false;

             }

             @Override
             protected void onPostExecute(final Boolean success) {
             	showProgress("");
             	// Resetting the task field lets CallAddSpecialDealTask start again, which the
             	// retry dialog below relies on.
             	saveSpecialDealTask = null;

                 // After a successful save the date fields stop opening pickers and the Calculate
                 // and Save buttons disappear, so the same deal cannot be sent twice.
                 if (success) {
                 	edt_offer_discount_from.setOnClickListener(null);
                 	edt_offer_discount_to.setOnClickListener(null);
                 	edt_discount.setClickable(false);
                 	btn_calculate_discount.setVisibility(View.INVISIBLE);
                 	btn_save_special_deal.setVisibility(View.INVISIBLE);
                 } else {
                     // An expired login token is handed to the application object; a null result,
                     // meaning the call itself failed, offers a retry; any other server error ends
                     // here without a message.
                     if(result != null && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN"))
                     	ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                     else{
                     	if(result == null)
                     		new AlertDialog.Builder(OfferDetailActivity.this)
                     			.setTitle(getString(R.string.add_special_deal_error))
         						.setMessage(getString(R.string.failed_msg))
         						.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
         							@Override
         							public void onClick(DialogInterface dialog, int which) {
         								// The retry resends the same newSpecialDeal object through
         								// the normal guarded path.
         								CallAddSpecialDealTask();
         								dialog.dismiss();
         							}
         						})
         						.create()
         						.show();
                     }
                 }
             }

             @Override
             protected void onCancelled() {
             	showProgress("");
             	saveSpecialDealTask = null;
                 super.onCancelled();
             }
     }
}
