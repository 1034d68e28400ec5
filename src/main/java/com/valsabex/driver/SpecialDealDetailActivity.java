/*
 * Shows one special deal, which is a percentage discount on a route's base fare, and lets the
 * driver add, edit or delete it. The caller picks the mode through the two static fields, and the
 * first onResume fills the screen from them. The screen switches between a read-only mode (labels
 * with Delete, Adjust and Exit) and an edit mode (input fields with Save, Cancel and Calculate) by
 * toggling visibility. Save checks the input, builds an add or update request and sends it through
 * an AsyncTask, and delete works the same way; on success the screen either refreshes the stored
 * deal or returns to SpecialDealActivity.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.RouteInfo;
import com.valsabex.driver.WebService.SpecialDealInfo;
import com.valsabex.driver.WebService.SpecialDeal_AddInfo;
import com.valsabex.driver.WebService.SpecialDeal_UpdateInfo;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpecialDealDetailActivity extends BaseActivity {

	/**
	 * Shared with the caller, which sets one of these before opening this screen. A non-null deal
	 * opens it in view/edit mode. A null deal with a non-null route opens it in add mode. Both are
	 * cleared in onDestroy when the screen finishes.
	 */
	public static RouteInfo selectedRouteInfo;
	/**
	 * On a successful update save, its offer dates, discount and disabled flag are overwritten
	 * with the saved values, so the read-only view and a later Cancel show the new data.
	 */
	public static SpecialDealInfo selectedSpecialDealInfo;

	int driverID = 0;
	/**
	 * Set to true only by initialVariables, and only when no deal is given but a route is. It
	 * picks the add or update request, where the base fare for Calculate comes from, and whether
	 * Cancel closes the screen or reverts it.
	 */
	boolean isAddNew = false;
	/**
	 * Set after the first fill in onResume so the fields are not refilled on later resumes.
	 */
	boolean isFilled = false;

	TextView tv_sd_info;
	TextView tv_sd_from;
	TextView tv_sd_to;
	TextView tv_sd_discount_percent;

	EditText edt_sd_from;
	EditText edt_sd_from_time;
	EditText edt_sd_to;
	EditText edt_sd_to_time;
	EditText edt_discount;
	
	RadioButton rdb_yes;
	RadioButton rdb_no;

	/**
	 * These record which field opened the shared picker, so the picker callback knows which field
	 * to write. Each click sets its own flag and clears the paired one.
	 */
	boolean edt_sd_from_click = false;
	boolean edt_sd_to_click = false;
	boolean edt_sd_from_time_click = false;
	boolean edt_sd_to_time_click = false;
	TextView tv_sd_basefare_discount;
	

	/**
	 * One calendar is shared by the date and time pickers. Each picker opens at the last value
	 * chosen in either field, not at the text the field holds, and keeps its result for the next
	 * opening.
	 */
	Calendar myCalendar = Calendar.getInstance();
	/**
	 * Stores the chosen date in the shared calendar and leaves its time of day as it was, then
	 * writes the date into the flagged field.
	 */
	DatePickerDialog.OnDateSetListener getDate = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel();			
		}
	};
	
	/**
	 * Stores the chosen hour and minute in the shared calendar, then writes the time into the
	 * flagged field.
	 */
	TimePickerDialog.OnTimeSetListener getTime = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			myCalendar.set(Calendar.MINUTE, minute);
	        updateTimeLabel();			
		}
	};
	
	Button btn_save_sd, btn_cancel_sd, btn_calculate_discount;
	Button btn_adjust_sd, btn_delete_sd, btn_exit_sd;
	
	/**
	 * Each task field is non-null while its request is running. The Call methods start nothing
	 * while it is set, and the task resets it to null when it finishes or is cancelled.
	 */
	SaveSpeciaDealTask saveSpeciaDealTask = null;
	DeleteSelectedSpecialDealTask deleteSelectedSpecialDealTask = null;
	
	/**
	 * Built by the Save button just before the task runs and read by SaveSpeciaDealTask on its
	 * background thread. Only the one that matches isAddNew is set.
	 */
	SpecialDeal_AddInfo newSpecialDeal;
	SpecialDeal_UpdateInfo updateSpecialDeal;

	// ================= Activity life cycle =====================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_specialdealdetail);
		
		tv_sd_info = (TextView) findViewById(R.id.tv_sd_info);
		tv_sd_from = (TextView) findViewById(R.id.tv_sd_from);
		tv_sd_to = (TextView) findViewById(R.id.tv_sd_to);
		tv_sd_discount_percent = (TextView) findViewById(R.id.tv_sd_discount_percent);
		tv_sd_basefare_discount = (TextView) findViewById(R.id.tv_sd_basefare_discount);

		// Defaults for add mode are today's date for both ends, 00:00 for both times, a discount
		// of 0 and "yes" (active). The default 0 is outside 1–99, so Save rejects it until the
		// driver changes it.
		String strToDay = utils.dateFormat(new Date());
		edt_sd_from = (EditText) findViewById(R.id.edt_sd_from);
		edt_sd_from.setText(strToDay);
		edt_sd_from.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDatePickerDialog();
				// The flag is set after show() returns, but the picker only calls back once the
				// driver confirms, so the flag is already in place when updateLabel reads it.
				edt_sd_from_click = true;
				edt_sd_to_click = false;
			}
		});

		edt_sd_to = (EditText) findViewById(R.id.edt_sd_to);
		edt_sd_to.setText(strToDay);
		edt_sd_to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDatePickerDialog();
				edt_sd_to_click = true;
				edt_sd_from_click = false;
			}
		});

		edt_sd_from_time = (EditText) findViewById(R.id.edt_sd_from_time);
		edt_sd_from_time.setText("00:00");
		edt_sd_from_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTimePickerDialog();
				edt_sd_from_time_click = true;
				edt_sd_to_time_click = false;
			}
		});

		edt_sd_to_time = (EditText) findViewById(R.id.edt_sd_to_time);
		edt_sd_to_time.setText("00:00");
		edt_sd_to_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTimePickerDialog();
				edt_sd_to_time_click = true;
				edt_sd_from_time_click = false;
			}
		});

		edt_discount = (EditText) findViewById(R.id.edt_discount);
		edt_discount.setText("0");

		rdb_yes = (RadioButton) findViewById(R.id.rdb_yes);
		rdb_yes.setChecked(true);
		rdb_no = (RadioButton) findViewById(R.id.rdb_no);		
		rdb_no.setChecked(false);
	}

	/**
	 * Opens at the date held in the shared calendar, which starts as now.
	 */
	private void openDatePickerDialog() {
		new DatePickerDialog(this, getDate, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Writes the picked date only into the field whose flag is set, then clears both flags so a
	 * later pick cannot land in the wrong field. For example, a click on "to" sets only
	 * edt_sd_to_click, so only edt_sd_to changes.
	 */
	private void updateLabel() {
		Date selectedDate = myCalendar.getTime();
		String strSelectedDate = utils.dateFormat(selectedDate);
		if(edt_sd_from_click) {
			edt_sd_from.setText(strSelectedDate);
		}
		if(edt_sd_to_click) {
			edt_sd_to.setText(strSelectedDate);
		}
		edt_sd_from_click = false;
		edt_sd_to_click = false;
	}

	private void openTimePickerDialog() {
		// The true argument asks for a 24-hour picker, which matches the "HH:mm" form that Save
		// checks.
		new TimePickerDialog(this, getTime, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
	}

	/**
	 * Works like updateLabel for the two time fields, formatting only the time part of the shared
	 * calendar.
	 */
	private void updateTimeLabel() {
		Date selectedDate = myCalendar.getTime();
		String strSelectedTime = utils.timeFormat(selectedDate);
		if(edt_sd_from_time_click) {
			edt_sd_from_time.setText(strSelectedTime);
		}
		if(edt_sd_to_time_click) {
			edt_sd_to_time.setText(strSelectedTime);
		}
		edt_sd_from_time_click = false;
		edt_sd_to_time_click = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ValsaBexDriverApp.setCurrentActivity(this);
		ValsaBexDriverApp.applicationData.isDriverFree = false;
		
		// These run before initialVariables because SetHideWhenButtons reads the button fields
		// that these methods assign; in the other order those fields would still be null on the
		// first resume. On later resumes each setOnClickListener replaces the previous listener,
		// so the listeners do not stack up.
		addListenerOnDeleteButton();
		addListenerOnSaveButton();
		addListenerOnAdjustButton();
		addListenerOnExitButton();
		addListenerOnCancelButton();
		addListenerOnCalculateDiscountButton();
		
		setActionBarTitleStyle();
		
		// The screen is filled on the first resume only, so a return to it keeps the driver's
		// unsaved edits.
		if (!isFilled) {
			initialVariables();
			
			setSpecialDealInfoToScreen();
			isFilled = true;
		}
	}

	private void setActionBarTitleStyle() 
	{
		ActionBar actionBar = getActionBar();
        actionBar.setTitle( "   " + getString(R.string.title_activity_special_deal_detail));
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar's title view is looked up by the platform's id name, so its color and
        // size can be changed.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTitle = (TextView) findViewById(titleId);
       	actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
        actionbarTitle.setTextSize(20);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow in the action bar closes the screen.
	        case android.R.id.home:
	        	finish();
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
	protected void onDestroy() {
		// Cleared so the shared fields do not keep this screen's route or deal once it is gone
		// for good; a screen recreated after a rotation still needs them.
		if (isFinishing()) {
			selectedRouteInfo = null;
			selectedSpecialDealInfo = null;
		}
		super.onDestroy();
	}
	
	/**
	 * When both static fields are null, neither branch runs and the views keep the visibility set
	 * in the layout. Add mode opens in edit mode with the route summary shown; view mode opens
	 * read-only.
	 */
	private void initialVariables() {
		if (selectedSpecialDealInfo == null && selectedRouteInfo != null) {
			isAddNew = true;
			setRouteInfoToScreen();
			SetHideWhenFields(isAddNew);
			SetHideWhenButtons(false);
		} else if (selectedSpecialDealInfo != null) {
			SetHideWhenFields(false);
			SetHideWhenButtons(true);
		}
	}

	private void setSpecialDealInfoToScreen() 
	{
		if (selectedSpecialDealInfo != null)
		{
			int discountPercent = selectedSpecialDealInfo.DiscountPercent;
			double baseFareOriginal = selectedSpecialDealInfo.BaseFare;
			// Worked example: a base fare of 500000 with a discount of 20 gives 500000 - (20 *
			// 500000) / 100.0 = 400000.
			double baseFareDiscount = baseFareOriginal - (discountPercent * baseFareOriginal) / 100.0 ;
			tv_sd_info.setText(
					getString( R.string.route_title ) + " " +
					selectedSpecialDealInfo.FromPoint + " - " +
					selectedSpecialDealInfo.ToPoint + " (" + 
					(selectedSpecialDealInfo.IsTwoWay ? getString( R.string.route_two_way ) : getString( R.string.route_one_way)) 
					+ ")" + 
					"\n\t" +
					getString(R.string.route_max_service) + " " + 
					String.valueOf(selectedSpecialDealInfo.MaxKm) + " " + 
					getString(R.string.route_km_title) + ", " +
					String.valueOf(selectedSpecialDealInfo.MaxHour) + " " + 
					getString(R.string.route_hour_title) + " - " +					
					getString( R.string.base_fare_price_title ) + " " + 
					utils.decimalFormat(baseFareOriginal, "#,###") + " " +  
					getString( R.string.vnd )
				);
			
			// The read-only labels show the full date-time, while the edit fields split it into a
			// date part and a time part, which Save later joins back together.
			tv_sd_from.setText(utils.dateTimeFormatVi(selectedSpecialDealInfo.OfferFrom));
			edt_sd_from.setText(utils.dateFormat(selectedSpecialDealInfo.OfferFrom));
			edt_sd_from_time.setText(utils.timeFormat(selectedSpecialDealInfo.OfferFrom));

			tv_sd_to.setText(utils.dateTimeFormatVi(selectedSpecialDealInfo.OfferTo));
			edt_sd_to.setText(utils.dateFormat(selectedSpecialDealInfo.OfferTo));
			edt_sd_to_time.setText(utils.timeFormat(selectedSpecialDealInfo.OfferTo));

			tv_sd_discount_percent.setText(String.valueOf(discountPercent));
			tv_sd_basefare_discount.setText( 
					getString( R.string.base_fare_discount_price_title ) + " " + 
					utils.decimalFormat(baseFareDiscount, "#,###") + " " +  
					getString( R.string.vnd )
				);
			
			edt_discount.setText(String.valueOf(discountPercent));			
			// "No" stands for a disabled deal, the same meaning Save uses when it sends
			// rdb_no.isChecked() as the disabled flag.
			if (selectedSpecialDealInfo.IsDisabled) {
				rdb_no.setChecked(true);
			} else {
				rdb_yes.setChecked(true);
			}
		}
	}

	private void setRouteInfoToScreen() 
	{
		if (selectedRouteInfo != null)
		{
				// In add mode only the route summary is shown; the discounted fare label is filled
				// later by the Calculate button.
				tv_sd_info.setText(
						getString( R.string.route_title ) + " " +
						selectedRouteInfo.FromPoint + " - " +
						selectedRouteInfo.ToPoint + " (" + 
						(selectedRouteInfo.IsTwoWay ? getString( R.string.route_two_way ) : getString( R.string.route_one_way)) 
						+ ")" + 
						"\n" +
						getString(R.string.route_max_service) + " " + 
						String.valueOf(selectedRouteInfo.MaxKm) + getString(R.string.route_km_title) + ", " +
						String.valueOf(selectedRouteInfo.MaxHour) + getString(R.string.route_hour_title) 
						+ " - " +
						getString( R.string.base_fare_price_title ) + " " + 
						utils.decimalFormat(selectedRouteInfo.BaseFare.doubleValue(), "#,###") + " " +  
						getString( R.string.vnd )
					);
		}
	}

	/**
	 * Delete is visible only in read-only mode, which is entered only with a deal set. The dialog
	 * names the deal's route; Yes starts the delete task, and the neutral button has no listener,
	 * so it just closes the dialog.
	 */
	public void addListenerOnDeleteButton() {
		btn_delete_sd = (Button) findViewById(R.id.btn_delete_sd);
	 
		btn_delete_sd.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  new AlertDialog.Builder(SpecialDealDetailActivity.this)
				.setTitle(getString(R.string.delete_sd_dialog_title))
				.setMessage(
					selectedSpecialDealInfo.FromPoint + " - " +
					selectedSpecialDealInfo.ToPoint + " (" + 
					(selectedSpecialDealInfo.IsTwoWay ? getString( R.string.route_two_way ) : getString( R.string.route_one_way)) 
					+ ")"
				)
				.setIcon(android.R.drawable.ic_delete)
			    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			    		CallDeleteSelectedSpecialDealTask();
			        	dialog.dismiss();			        	
			        }

			    })
			    .setNeutralButton( getString(R.string.btn_cancel_confirm), null  )
			    .create()
			    .show();
		  }
		});
	}

	/**
	 * The checks run in a fixed order, and the first one that fails shows its message and stops:
	 * both dates present, both times present, times five characters long, start date not before
	 * today, start not after end, times ordered when both dates fall on the same day, and discount
	 * within range. Only when all of them pass is a request built and sent.
	 */
	public void addListenerOnSaveButton() {
		btn_save_sd = (Button) findViewById(R.id.btn_save_sd);
	 
		btn_save_sd.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  String selectedFromDate = edt_sd_from.getText().toString().trim();
			  String selectedToDate = edt_sd_to.getText().toString().trim();
			  if (selectedFromDate == null || selectedFromDate.equals("") || selectedToDate == null || selectedToDate.equals("")) {
			    	showToast(getString(R.string.select_from_date_to_date), true);
			  } else {
				  String selectedFromTime = edt_sd_from_time.getText().toString().trim();
				  String selectedToTime = edt_sd_to_time.getText().toString().trim();
				  if (selectedFromTime == null || selectedFromTime.equals("") || selectedToTime == null || selectedToTime.equals("")) {
				    	showToast(getString(R.string.select_from_time_to_time), true);
				  } else {
					  // Times must be in "HH:mm" form
					  if (selectedFromTime.length() != 5 || selectedToTime.length() != 5) {
					    	showToast(getString(R.string.time_from_to_validate), true);
					  } else {
						  selectedFromTime = selectedFromTime.substring(0, 5);
						  selectedToTime = selectedToTime.substring(0, 5);
						  Date fromDate = utils.dateFormatVi(selectedFromDate);
						  // Today is formatted to a date string and parsed back so that its time
						  // of day is dropped. This way a start date of today compares equal
						  // rather than earlier and is accepted.
						  Date today = utils.dateFormatVi(utils.dateFormat(new Date()));
						  if (fromDate.compareTo(today) < 0) {
							  showToast(getString(R.string.from_date_from_now), true);
						  } else {
							  Date toDate = utils.dateFormatVi(selectedToDate);
							  if (fromDate.compareTo(toDate) > 0) {
								  showToast(getString(R.string.from_date_after_to_date), true);
							  } else {
								  // Times are compared only when the range falls on a single day.
								  // For example, 10:00 on one day to 09:00 on the next day passes.
								  if (fromDate.compareTo(toDate) == 0) {
									  String pattern = "HH:mm";
									  SimpleDateFormat sdf =  new SimpleDateFormat(pattern);
									  try{
											Date fromTime = sdf.parse(selectedFromTime);
											Date toTime = sdf.parse(selectedToTime);
											// Equal times are rejected too, so 08:00 to 08:00 on
											// the same day fails.
											if (fromTime.compareTo(toTime) >= 0) {
												  showToast(getString(R.string.time_from_to_validate), true);
												  return;
											}
									  }
									  catch(Exception e) {
										  showToast(getString(R.string.time_from_to_validate), true);
										  return;
									  }
								  }
								  // ":00" seconds are appended to build the full date-time text
								  // that dateTimeFormatVi parses, for example the date text
								  // followed by " 08:30:00".
								  Date fromDateTime = utils.dateTimeFormatVi(selectedFromDate + " " + selectedFromTime + ":00");
								  Date toDateTime = utils.dateTimeFormatVi(selectedToDate + " " + selectedToTime + ":00");
								  int discountPercent;
								  try {
									  discountPercent = Integer.parseInt(edt_discount.getText().toString().trim());
								  } catch (NumberFormatException e) {
									  discountPercent = 0;
								  }
								  // The discount must be from 1 to 99 inclusive, so 0 and 100 are
								  // both rejected, and so is empty or non-numeric text, read as 0.
								  if (discountPercent < 1 || discountPercent > 99) {
									  showToast(getString(R.string.input_discount_percent_incorrect), true);
								  } else {
									  // The disabled flag is sent only with an update; the add
									  // request has no argument for it.
									  boolean isDisable = rdb_no.isChecked();
									  if (isAddNew) {
										  newSpecialDeal = new SpecialDeal_AddInfo(selectedRouteInfo.RouteId, fromDateTime, toDateTime, discountPercent);
									  } else {
										  // An update keeps the route and id of the stored deal
										  // and replaces only its dates, discount and disabled
										  // flag.
										  updateSpecialDeal = new SpecialDeal_UpdateInfo(selectedSpecialDealInfo.RouteId, fromDateTime, toDateTime, discountPercent, selectedSpecialDealInfo.Id, isDisable);  
									  }
									  CallSaveSpeciaDealTask();
								  }
							  }
						  }
					  }
				  }
			  }
		  }  
		});
	}

	/**
	 * Switches to edit mode. The edit fields still hold the deal's values from
	 * setSpecialDealInfoToScreen, so editing starts from the saved deal.
	 */
	public void addListenerOnAdjustButton() {
		btn_adjust_sd = (Button) findViewById(R.id.btn_adjust_sd);
	 
		btn_adjust_sd.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  SetHideWhenButtons(false);
			  SetHideWhenFields(true);
		  }  

		});
	}
	
	public void addListenerOnExitButton() {
		btn_exit_sd = (Button) findViewById(R.id.btn_exit_sd);
	 
		btn_exit_sd.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  finish();
		  }  

		});
	}

	/**
	 * In edit mode, Cancel discards the driver's edits by refilling every field from the stored
	 * deal before going back to read-only mode. In add mode there is nothing to go back to, so it
	 * closes the screen.
	 */
	public void addListenerOnCancelButton() {
		btn_cancel_sd = (Button) findViewById(R.id.btn_cancel_sd);
	 
		btn_cancel_sd.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  if( !isAddNew ) {
				  SetHideWhenButtons(true);
	  			  SetHideWhenFields(false);
	  			  setSpecialDealInfoToScreen();
			  } else {
				  finish(); 
			  }
	 	  }
		});
	}

	/**
	 * Previews the discounted fare with the same 1–99 check that Save uses, and sends nothing. For
	 * example, 15 on a fare of 200000 shows 170000.
	 */
	public void addListenerOnCalculateDiscountButton() {
		btn_calculate_discount = (Button) findViewById(R.id.btn_calculate_discount);
	 
		btn_calculate_discount.setOnClickListener(new View.OnClickListener() {
	 	
		  @Override
		  public void onClick(View arg0) {
			  int discountPercent;
			  try {
				  discountPercent = Integer.parseInt(edt_discount.getText().toString().trim());
			  } catch (NumberFormatException e) {
				  discountPercent = 0;
			  }
			  if (discountPercent < 1 || discountPercent > 99) {
				  showToast(getString(R.string.input_discount_percent_incorrect), true);
			  } else {
				  double baseFareOriginal;
				  if( isAddNew ) {
					  // In add mode there is no deal yet, so the fare comes from the route.
					  baseFareOriginal = SpecialDealDetailActivity.selectedRouteInfo.BaseFare;
				  } else {
					  baseFareOriginal = SpecialDealDetailActivity.selectedSpecialDealInfo.BaseFare;
				  }
	
				  double baseFareDiscount = baseFareOriginal - (discountPercent * baseFareOriginal) / 100.0 ;
	
					tv_sd_basefare_discount.setText( 
							getString( R.string.base_fare_discount_price_title ) + " " + 
							utils.decimalFormat(baseFareDiscount, "#,###") + " " +  
							getString( R.string.vnd )
						);
			  }
		  }
		});
	}

	/**
	 * INVISIBLE hides a view but keeps its space, so the labels and the edit fields, which are
	 * shown one set at a time, do not make the layout jump. The radio buttons stay visible but can
	 * be changed only in edit mode.
	 */
	private void SetHideWhenFields(boolean editable)  
	{
		if(editable) {
			tv_sd_from.setVisibility( View.INVISIBLE );
			tv_sd_to.setVisibility( View.INVISIBLE );
			tv_sd_discount_percent.setVisibility( View.INVISIBLE );

			edt_sd_from.setVisibility(View.VISIBLE);
			edt_sd_from_time.setVisibility(View.VISIBLE);
			edt_sd_to.setVisibility(View.VISIBLE);
			edt_sd_to_time.setVisibility(View.VISIBLE);
			edt_discount.setVisibility(View.VISIBLE);

			rdb_yes.setClickable(true);
			rdb_no.setClickable(true);
		} else {
			tv_sd_from.setVisibility( View.VISIBLE );
			tv_sd_to.setVisibility( View.VISIBLE );
			tv_sd_discount_percent.setVisibility( View.VISIBLE );

			edt_sd_from.setVisibility(View.INVISIBLE);
			edt_sd_from_time.setVisibility(View.INVISIBLE);
			edt_sd_to.setVisibility(View.INVISIBLE);
			edt_sd_to_time.setVisibility(View.INVISIBLE);
			edt_discount.setVisibility(View.INVISIBLE);

			rdb_yes.setClickable(false);
			rdb_no.setClickable(false);
		}
	}

	/**
	 * The two button sets are never shown together: Delete, Adjust and Exit for read-only mode,
	 * and Calculate, Save and Cancel for edit mode.
	 */
	private void SetHideWhenButtons(boolean adjustable)  
	{
		if(adjustable) {
			btn_delete_sd.setVisibility( View.VISIBLE );
			btn_adjust_sd.setVisibility( View.VISIBLE );
			btn_exit_sd.setVisibility( View.VISIBLE );
			btn_calculate_discount.setVisibility( View.INVISIBLE );
			btn_save_sd.setVisibility( View.INVISIBLE );
			btn_cancel_sd.setVisibility( View.INVISIBLE );
		} else {
			btn_delete_sd.setVisibility( View.INVISIBLE );
			btn_adjust_sd.setVisibility( View.INVISIBLE );
			btn_exit_sd.setVisibility( View.INVISIBLE );
			btn_calculate_discount.setVisibility( View.VISIBLE );
			btn_save_sd.setVisibility( View.VISIBLE );
			btn_cancel_sd.setVisibility( View.VISIBLE );
		}
		
		
	}
	
	/**
	 * Skips the call while a save is running, so repeated taps cannot send the same request twice.
	 */
	private void CallSaveSpeciaDealTask() {
		if( saveSpeciaDealTask == null ) 
		{				
			showProgress( getString(R.string.circle_progressing_text) );
			saveSpeciaDealTask = new SaveSpeciaDealTask();
			saveSpeciaDealTask.execute();
		}
	}

	private void CallDeleteSelectedSpecialDealTask() {
		if( deleteSelectedSpecialDealTask == null ) 
		{				
			showProgress( getString(R.string.circle_progressing_text) );
			deleteSelectedSpecialDealTask = new DeleteSelectedSpecialDealTask();
			deleteSelectedSpecialDealTask.execute();
		}
	}
	
	/**
	 * Deletes the stored deal by its id through the web service. Any exception, including a null
	 * result, is turned into a null result and false, and onPostExecute uses that null to choose
	 * the retry dialog.
	 */
	private class DeleteSelectedSpecialDealTask extends AsyncTask<Void, Void, Boolean> {

		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting setting = AppSetting.getCurrent();
				this.result = WebService.getCurrent().DeleteSpecialDeal(setting.CurrentLoginToken, selectedSpecialDealInfo.Id);
				return this.result.IsSuccess;
			} catch(Exception ex) {
				this.result = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress( "" );
			// Cleared before any branch, because the retry dialog calls
			// CallDeleteSelectedSpecialDealTask, which starts a new task only when this field is
			// null.
			deleteSelectedSpecialDealTask = null;
			if( success ) {
				// Cleared before finish(), so the deleted deal is not left in the shared field,
				// and then the list screen is brought back.
				SpecialDealDetailActivity.selectedSpecialDealInfo = null;
				finish();
				openSpecialDealActivity();
			} else {
				// There are three failure outcomes: no result (an exception) offers a retry; an
				// invalid login token is passed to the app-wide handler; any other non-empty
				// message is shown. A failure with an empty message shows nothing.
				if( this.result == null ) {
					new AlertDialog.Builder(SpecialDealDetailActivity.this)
					.setTitle(getString(R.string.delete_special_deal_error))
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				    		CallDeleteSelectedSpecialDealTask();
				        	dialog.dismiss();			        	
				        }
	
				    })
				    .create()
				    .show();					
				} else if( this.result.ErrorMessage.equalsIgnoreCase( "INVALID_LOGIN_TOKEN" ) ) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if( !this.result.ErrorMessage.equals("") ) {
					new AlertDialog.Builder(SpecialDealDetailActivity.this)
					.setTitle(getString(R.string.delete_special_deal_error))
					.setMessage(this.result.ErrorMessage)
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        }
	
				    })
				    .create()
				    .show();					
				}				
			}
		}

		/**
		 * Resets the task field here as well, so that cancelling the task does not block later
		 * deletes.
		 */
		@Override
		protected void onCancelled() {
			showProgress( "" );
			deleteSelectedSpecialDealTask = null;
			super.onCancelled();
		}
		
	}	
	
	/**
	 * Sends the add or the update request that the Save button built, chosen by isAddNew. Failures
	 * are handled the same way as in DeleteSelectedSpecialDealTask.
	 */
	private class SaveSpeciaDealTask extends AsyncTask<Void, Void, Boolean> {

		BaseResult result = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				AppSetting setting = AppSetting.getCurrent();
				if(isAddNew) {
					this.result = WebService.getCurrent().AddSpecialDeal(setting.CurrentLoginToken, newSpecialDeal);
				} else {
					this.result = WebService.getCurrent().UpdateSpecialDeal(setting.CurrentLoginToken, updateSpecialDeal);
				}
				return this.result.IsSuccess;
			} catch(Exception ex) {
				this.result = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress( "" );
			// Cleared first so that the retry dialog below can start a new save.
			saveSpeciaDealTask = null;
			if( success ) {
				// After an update the screen stays open: the saved values are copied into the
				// stored deal, the labels are refilled and the screen returns to read-only mode.
				if( !isAddNew ) {
					selectedSpecialDealInfo.OfferFrom = updateSpecialDeal.OfferFrom; 
					selectedSpecialDealInfo.OfferTo = updateSpecialDeal.OfferTo;
					selectedSpecialDealInfo.DiscountPercent = updateSpecialDeal.DiscountPercent;
					selectedSpecialDealInfo.IsDisabled = updateSpecialDeal.IsDisabled;
					setSpecialDealInfoToScreen();
					SetHideWhenFields(false);
					SetHideWhenButtons(true);
				} else {
					// After an add, both shared fields are cleared and the list screen is
					// reopened.
					selectedSpecialDealInfo = null;
					selectedRouteInfo = null;
					finish();
					openSpecialDealActivity();
				}								
			} else {
				if( this.result == null ) {
					new AlertDialog.Builder(SpecialDealDetailActivity.this)
					.setTitle(getString(R.string.save_special_deal_error))
					.setMessage(getString(R.string.failed_msg))
					.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				    		CallSaveSpeciaDealTask();
				        	dialog.dismiss();			        	
				        }
	
				    })
				    .create()
				    .show();					
				} else if( this.result.ErrorMessage.equalsIgnoreCase( "INVALID_LOGIN_TOKEN" ) ) {
					// A rejected login token goes to the app-wide handler, the same as for delete.
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if( !this.result.ErrorMessage.equals("") ) {
					new AlertDialog.Builder(SpecialDealDetailActivity.this)
					.setTitle(getString(R.string.save_special_deal_error))
					.setMessage(this.result.ErrorMessage)
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        }
	
				    })
				    .create()
				    .show();					
				}				
			}
		}

		@Override
		protected void onCancelled() {
			showProgress( "" );
			saveSpeciaDealTask = null;
			super.onCancelled();
		}
		
	}

	/**
	 * CLEAR_TOP brings an existing SpecialDealActivity to the front and closes the screens above
	 * it. NEW_TASK is added because the intent is started with the application context.
	 */
	private void openSpecialDealActivity() {
		Intent intent = new Intent(getApplicationContext(), SpecialDealActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
