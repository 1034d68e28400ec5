/*
 * Shows one day-off period and lets the driver create, edit or delete it through the web service.
 * The static selectedDayOff chooses the mode: null opens a new entry in edit mode, otherwise the
 * period is shown read-only with Adjust, Delete and Exit. onResume wires the buttons first and
 * then sets visibility and labels, because those later steps use the button fields. Save checks
 * the two date fields and starts SaveDayOffTask, and Delete starts DeleteSelectedDayOffTask. Both
 * tasks report back on the UI thread, and after a successful add or delete the screen returns to
 * DayOffActivity.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.DayOff;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.Calendar;
import java.util.Date;

public class DayOffDetailActivity extends BaseActivity {

	ActionBar actionBar;
	int driverID = 0;
	TextView tv_day_off_from, tv_day_off_to;
	EditText edt_day_off_from, edt_day_off_to;
	Button btn_save_do, btn_delete_do, btn_adjust_do, btn_exit_do,
			btn_cancel_do;
	/**
	 * Shared with other screens, which set it before opening this one. It is reset to null in
	 * onDestroy and after a successful add or delete, so a later visit does not see a stale entry.
	 */
	public static DayOff selectedDayOff = null;
	/**
	 * Set when the screen opens without a selected entry and never set back to false here.
	 */
	boolean isAddNew = false;
	/**
	 * Built by Save in add mode and read by SaveDayOffTask. A retry after a failure resends this
	 * same object.
	 */
	DayOff newDayOff;

	/**
	 * Tell updateLabel which edit field receives the picked date; each field's click handler sets
	 * its own flag and clears the other.
	 */
	boolean edt_day_off_from_click = false;
	boolean edt_day_off_to_click = false;

	/** For the date picker **/
	Calendar myCalendar = Calendar.getInstance();
	/**
	 * Stores the picked date in myCalendar, which both fields share, so each picker opens on the
	 * last date chosen in either field.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayoffdetail);

		actionBar = getActionBar();
		tv_day_off_from = (TextView) findViewById(R.id.tv_day_off_from);
		tv_day_off_to = (TextView) findViewById(R.id.tv_day_off_to);

		String strToDay = utils.dateFormat(new Date());

		edt_day_off_from = (EditText) findViewById(R.id.edt_day_off_from);
		edt_day_off_from.setText(strToDay);
		edt_day_off_from.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePickerDialog();
				// The flag is set after show() because show() does not wait for the pick. It is
				// only read later, in onDateSet. A cancelled picker leaves the other field's flag
				// set, so it is cleared here.
				edt_day_off_from_click = true;
				edt_day_off_to_click = false;
			}
		});

		edt_day_off_to = (EditText) findViewById(R.id.edt_day_off_to);
		edt_day_off_to.setText(strToDay);
		edt_day_off_to.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePickerDialog();
				// Same ordering and clearing as the from field, with the roles swapped.
				edt_day_off_to_click = true;
				edt_day_off_from_click = false;
			}
		});

	}

	/**
	 * The picker starts at myCalendar's date, which is the current date until the first pick.
	 */
	private void openDatePickerDialog() {

		new DatePickerDialog(DayOffDetailActivity.this, getDate,
				myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
				myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Writes the formatted date into the field whose flag is set, then clears both flags so a
	 * later callback with no click behind it changes nothing.
	 */
	private void updateLabel() {

		Date selectedDate = myCalendar.getTime();
		String strSelectedDate = utils.dateFormat(selectedDate);
		if (edt_day_off_from_click)
			edt_day_off_from.setText(strSelectedDate);

		if (edt_day_off_to_click)
			edt_day_off_to.setText(strSelectedDate);

		edt_day_off_from_click = false;
		edt_day_off_to_click = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers this screen as the app's current activity; onPause clears it again.
		ValsaBexDriverApp.setCurrentActivity(this);
		ValsaBexDriverApp.applicationData.isDriverFree = false;

		// The button fields are looked up inside these methods, so they must run before
		// initialVariables, which changes those buttons' visibility.
		addListenerOnDeleteButton();
		addListenerOnSaveButton();
		addListenerOnAdjustButton();
		addListenerOnExitButton();
		addListenerOnCancelButton();

		// Customize the Action bar.
		setActionBarTitleStyle();

		// Runs on every resume, so coming back to the screen restores the mode chosen by
		// selectedDayOff and hides any unfinished edit.
		initialVariables();
		setInfoToScreen();
	}

	private void setActionBarTitleStyle() {
		actionBar.setTitle("   "
				+ getString(R.string.title_activity_day_off_detail));
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The platform's action bar title view is found by resource name. When the lookup finds
		// nothing, the default styling stays.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView actionbarTitle = (TextView) findViewById(titleId);
		if (actionbarTitle != null) {
			actionbarTitle.setTextColor(getResources().getColor(
					R.color.white_text));
			actionbarTitle.setTextSize(20);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ValsaBexDriverApp.setCurrentActivity(null);
	}

	@Override
	protected void onDestroy() {
		// Clearing the static here means the next launch opens in add mode unless a caller sets it
		// again.
		selectedDayOff = null;
		super.onDestroy();
	}

	/**
	 * With no selected entry, the editable fields are shown with Save and Cancel. Otherwise the
	 * read-only labels are shown with Adjust, Delete and Exit.
	 */
	private void initialVariables() {
		if (selectedDayOff == null) {
			isAddNew = true;

			// Set hide fields
			SetHideWhenFields(isAddNew);

			// Set hide buttons
			SetHideWhenButtons(false);
		} else {

			// Set hide fields
			SetHideWhenFields(false);

			// Set hide buttons
			SetHideWhenButtons(true);
		}
	}

	/**
	 * Fills the read-only labels. It is also called after a successful update to show the saved
	 * dates.
	 */
	private void setInfoToScreen() {
		if (selectedDayOff != null) {
			tv_day_off_from.setText(utils
					.dateFormat(selectedDayOff.OffFromDate));
			tv_day_off_to.setText(utils.dateFormat(selectedDayOff.OffToDate));

			// Set hide fields
			SetHideWhenFields(false);
		}
	}

	/**
	 * Copies the stored dates into the edit fields, overwriting the current date set in onCreate,
	 * so Adjust starts from the saved values.
	 */
	private void setInfoToEditScreen() {
		if (selectedDayOff != null) {
			edt_day_off_from.setText(utils
					.dateFormat(selectedDayOff.OffFromDate));
			edt_day_off_to.setText(utils.dateFormat(selectedDayOff.OffToDate));
		}
	}

	public void addListenerOnDeleteButton() {

		btn_delete_do = (Button) findViewById(R.id.btn_delete_do);

		// Asks for confirmation first; the neutral button has no listener and only closes the
		// dialog. The message shows the period as the from date, then the to date.
		btn_delete_do.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ask for confirmation before deleting
				new AlertDialog.Builder(DayOffDetailActivity.this)
						.setTitle(getString(R.string.delete_do_dialog_title))
						.setMessage(
								getString(R.string.tv_day_off_from_title)
										+ " "
										+ utils.dateFormat(selectedDayOff.OffFromDate)
										+ " - "
										+ getString(R.string.tv_day_off_to_title)
										+ " "
										+ utils.dateFormat(selectedDayOff.OffToDate))
						.setIcon(android.R.drawable.ic_delete)
						.setPositiveButton(
								getString(R.string.btn_yes),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										CallDeleteSelectedDayOffTask();
										dialog.dismiss();
									}
								})
						.setNeutralButton(
								getString(R.string.btn_cancel_confirm), null)
						.create().show();
			}

		});

	}

	public void addListenerOnSaveButton() {

		btn_save_do = (Button) findViewById(R.id.btn_save_do);

		btn_save_do.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// get selected value on button click event.
				String selectedFromDate = edt_day_off_from.getText()
						.toString().trim();
				String selectedToDate = edt_day_off_to.getText().toString()
						.trim();

				// An empty field is reported with the from-after-to message.
				if (selectedFromDate == null || selectedFromDate.equals("")
						|| selectedToDate == null || selectedToDate.equals("")) {
					showToast(
							getString(R.string.from_date_after_to_date), true);
					return;
				}

				Date fromDate = utils.dateFormatVi(selectedFromDate);
				// get only dd/MM/yyyy to compare
				String strToDay = utils.dateFormat(new Date());
				// The current date is formatted and parsed back to drop the time of day. At 14:30,
				// a from date of today parses to midnight and would otherwise compare as earlier
				// than now and be rejected.
				Date today = utils.dateFormatVi(strToDay);

				// here check if select from date is greater than today.
				// if not then show error.
				if (fromDate.compareTo(today) < 0) {
					showToast(getString(R.string.from_date_from_now), true);
					return;
				}

				Date toDate = utils.dateFormatVi(selectedToDate);

				// here check if from date is greater than to date
				// then show error
				if (fromDate.compareTo(toDate) > 0) {
					showToast(getString(R.string.from_date_after_to_date), true);
					return;
				}

				// if user click New, and gave correct from date, to date then
				// create new instance
				if (isAddNew) {
					newDayOff = new DayOff(fromDate, toDate);
				} else {
					// update selectedDayOff
					selectedDayOff.OffFromDate = fromDate;
					// In edit mode the shared entry is changed in place before the request.
					// UpdateOffSchedule sends this same object, and setInfoToScreen shows these
					// dates after success.
					selectedDayOff.OffToDate = toDate;
				}

				// call save method
				CallSaveDayOffTask();
			}

		});

	}

	public void addListenerOnAdjustButton() {

		btn_adjust_do = (Button) findViewById(R.id.btn_adjust_do);

		btn_adjust_do.setOnClickListener(new View.OnClickListener() {

			// Switches to edit mode, with Save and Cancel visible and the editable fields filled
			// with the stored dates.
			@Override
			public void onClick(View arg0) {

				// set hiden buttons
				SetHideWhenButtons(false);

				// set hiden feilds
				SetHideWhenFields(true);

				// update information to edit
				setInfoToEditScreen();

			}
		});

	}

	public void addListenerOnExitButton() {

		btn_exit_do = (Button) findViewById(R.id.btn_exit_do);

		btn_exit_do.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// exit activity
				finish();
			}
		});

	}

	public void addListenerOnCancelButton() {

		btn_cancel_do = (Button) findViewById(R.id.btn_cancel_do);

		btn_cancel_do.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// For an existing entry, Cancel returns to read-only mode without copying anything
				// back; in add mode it closes the screen.
				if (!isAddNew) {
					// set hiden buttons
					SetHideWhenButtons(true);
					// set hiden feilds
					SetHideWhenFields(false);
				} else {
					// exit DayOff page
					finish();
				}
			}
		});

	}

	/**
	 * INVISIBLE keeps each hidden view's layout space, so switching modes does not shift the rest
	 * of the layout.
	 */
	private void SetHideWhenFields(boolean editable) {
		if (editable) {
			tv_day_off_from.setVisibility(View.INVISIBLE);
			tv_day_off_to.setVisibility(View.INVISIBLE);
			edt_day_off_from.setVisibility(View.VISIBLE);
			edt_day_off_to.setVisibility(View.VISIBLE);
		} else {
			tv_day_off_from.setVisibility(View.VISIBLE);
			tv_day_off_to.setVisibility(View.VISIBLE);
			edt_day_off_from.setVisibility(View.INVISIBLE);
			edt_day_off_to.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Read-only mode shows Adjust, Delete and Exit; edit mode shows only Save and Cancel.
	 */
	private void SetHideWhenButtons(boolean adjustable) {
		if (adjustable) {
			btn_adjust_do.setVisibility(View.VISIBLE);
			btn_delete_do.setVisibility(View.VISIBLE);
			btn_exit_do.setVisibility(View.VISIBLE);

			btn_save_do.setVisibility(View.INVISIBLE);
			btn_cancel_do.setVisibility(View.INVISIBLE);
		} else {
			btn_adjust_do.setVisibility(View.INVISIBLE);
			btn_delete_do.setVisibility(View.INVISIBLE);
			btn_exit_do.setVisibility(View.INVISIBLE);

			btn_save_do.setVisibility(View.VISIBLE);
			btn_cancel_do.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each field is non-null while its task runs, and the Call methods start nothing while it is
	 * set, so a double tap cannot send two requests. onPostExecute and onCancelled set it back to
	 * null.
	 */
	SaveDayOffTask saveDayOffTask = null;
	DeleteSelectedDayOffTask deleteSelectedDayOffTask = null;

	/**
	 * The progress indicator shown here is paired with a showProgress("") call when the task
	 * finishes or is cancelled.
	 */
	private void CallDeleteSelectedDayOffTask() {
		if (deleteSelectedDayOffTask == null) {
			showProgress(getString(R.string.circle_progressing_text));
			deleteSelectedDayOffTask = new DeleteSelectedDayOffTask();
			deleteSelectedDayOffTask.execute();
		}
	}

	private void CallSaveDayOffTask() {
		if (saveDayOffTask == null) {
			showProgress(getString(R.string.circle_progressing_text));
			saveDayOffTask = new SaveDayOffTask();
			saveDayOffTask.execute();
		}
	}

	private void openDayOffActivity() {
		Intent intent = new Intent(getApplicationContext(), DayOffActivity.class);
		// NEW_TASK is needed because the start uses the application context. CLEAR_TOP brings an
		// existing DayOffActivity in the task to the front and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// Asynchronous background task for saving a DayOff
	private class SaveDayOffTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Stays null when the request threw, which onPostExecute treats as a connection failure
		 * and offers a retry. A non-null result with IsSuccess false carries the server's error
		 * message.
		 */
		BaseResult result = null;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// get app setting instance
				AppSetting setting = AppSetting.getCurrent();

				if (isAddNew) {
					// call saving a new day off
					result = WebService.getCurrent().AddOffSchedule(
							setting.CurrentLoginToken, newDayOff);
				} else {
					// update selected day off
					result = WebService.getCurrent().UpdateOffSchedule(
							setting.CurrentLoginToken, selectedDayOff);
				}

				// A null result from the web service throws here and is caught, which ends with
				// result null and a return of false.
				return result.IsSuccess;
			} catch (Exception e) {
				result = null;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			showProgress("");
			saveDayOffTask = null;

			// On success, an update refreshes the labels and returns to read-only mode, while an
			// add closes this screen and reopens the day-off list. On a failure that has a result,
			// an invalid-token message goes to the app-wide handler and any other non-empty
			// message is shown. An empty message shows nothing.
			if (success) {
				// successfully
				// update screen
				if (!isAddNew) {
					setInfoToScreen();
					SetHideWhenFields(false);
					SetHideWhenButtons(true);
				} 
				else {
					// exit edit mode and back on DayOffActivity with reload
					// data
					selectedDayOff = null;
					finish();
					openDayOffActivity();
				}
			} else if (result == null) {
				// failed
				new AlertDialog.Builder(DayOffDetailActivity.this)
						.setTitle(getString(R.string.save_day_off_error))
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(
								getString(R.string.btn_confirm_again),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The retry resends the same DayOff that was built or
										// changed on the first Save.
										CallSaveDayOffTask();
										dialog.dismiss();
									}
								}).create().show();
			} else if (result.ErrorMessage
					.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
				ValsaBexDriverApp
						.getCurrent()
						.DriverReceivedInvalidTokenMessage("ErrorMessage",
								"INVALID_LOGIN_TOKEN");
			} else if (!result.ErrorMessage.equals("")) {
				new AlertDialog.Builder(DayOffDetailActivity.this)
						.setTitle(getString(R.string.save_day_off_error))
						.setMessage(result.ErrorMessage)
						.setPositiveButton(
								getString(R.string.btn_ok),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		}

		/**
		 * Runs instead of onPostExecute when the task is cancelled, so the progress indicator and
		 * the running-task field are reset here as well.
		 */
		@Override
		protected void onCancelled() {
			showProgress("");
			saveDayOffTask = null;
			super.onCancelled();
		}
	}

	// Asynchronous background task for deleting selected DayOff
	private class DeleteSelectedDayOffTask extends
			AsyncTask<Void, Void, Boolean> {

		BaseResult result = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only the entry's Id is sent. A null selectedDayOff or a null result throws and is
			// caught, which leaves result null.
			try {

				// get app setting instance
				AppSetting setting = AppSetting.getCurrent();

				// call delete
				result = WebService.getCurrent().DeleteOffSchedule(
						setting.CurrentLoginToken, selectedDayOff.Id);
				return result.IsSuccess;
			} catch (Exception e) {
				result = null;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			deleteSelectedDayOffTask = null;

			// On success the static entry is cleared before returning to the day-off list.
			// Failures are handled in the same order as in SaveDayOffTask.
			if (success) {
				// exit edit mode and back on DayOffActivity with reload data
				selectedDayOff = null;
				finish();
				openDayOffActivity();
			} else if (result == null) {
				// failed
				new AlertDialog.Builder(DayOffDetailActivity.this)
						.setTitle(getString(R.string.delete_day_off_error))
						.setMessage(getString(R.string.failed_msg))
						.setPositiveButton(
								getString(R.string.btn_confirm_again),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The retry deletes the same selected entry again.
										CallDeleteSelectedDayOffTask();
										dialog.dismiss();
									}
								}).create().show();
			} else if (result.ErrorMessage
					.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
				ValsaBexDriverApp
						.getCurrent()
						.DriverReceivedInvalidTokenMessage("ErrorMessage",
								"INVALID_LOGIN_TOKEN");
			} else if (!result.ErrorMessage.equals("")) {
				new AlertDialog.Builder(DayOffDetailActivity.this)
						.setTitle(getString(R.string.delete_day_off_error))
						.setMessage(result.ErrorMessage)
						.setPositiveButton(
								getString(R.string.btn_ok),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			deleteSelectedDayOffTask = null;
			super.onCancelled();
		}
	}
}
