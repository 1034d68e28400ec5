/*
 * Shows the driver's bookings as a month calendar grid, with a side drawer for moving to other
 * screens. onCreate builds the drawer, a weekday header grid and the calendar grid around one
 * shared `month` Calendar. The previous and next arrows and the month-year picker change `month`,
 * then call refreshCalendar, which redraws the day cells, updates the title and starts a load.
 * onResume checks the stored login token, empties listCalendarSummary and starts a load.
 * LoadListOfBookingTripsTask fetches the summaries for the month it was created for, appends them
 * to listCalendarSummary and posts calendarUpdater, which hands them to the adapter.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsabex.driver.WebService.CalendarSummary;
import com.valsabex.driver.WebService.CalendarSummaryResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingActivity extends BaseActivity {

	/**
	 * Summaries for the shown month. onResume creates or empties it, the load task appends to it,
	 * and calendarUpdater passes it to the adapter. It stays null until the first onResume, which
	 * is why calendarUpdater checks for null.
	 */
	private List<CalendarSummary> listCalendarSummary;

	/**
	 * Filled from AppSetting in onResume. A null or empty value sends the driver to the login
	 * screen.
	 */
	private String loginTokenInAppSetting = "";

	private ActionBar actionBar;
	private TextView tv_Title;

	private CalendarAdapter adapter;
	/**
	 * The month on screen. The navigation handlers, the date listener, the title and the adapter
	 * all use it, and each new load task reads its year and month when the task is created.
	 */
	private Calendar month;
	/**
	 * Created on the main thread in onCreate, so the runnables posted to it run on the main
	 * thread.
	 */
	private Handler handler;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private String[] mMenuItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		actionBar = getActionBar();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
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
				GravityCompat.START);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Drawer entries are matched by their text in DrawerItemClickListener, so each entry that
		// should act must equal one of the menu_* strings.
		mMenuItems = getResources().getStringArray(R.array.submenu_items);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				mMenuItems));

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// get week day items data from resource array
		String[] strWeekDays = getResources().getStringArray(
				R.array.weekdays_items);
		ArrayList<String> listWeekDays = new ArrayList<String>();
		for (int i = 0; i < strWeekDays.length; i++) {
			listWeekDays.add(strWeekDays[i]);
		}

		GridView grv_day_of_week = (GridView) findViewById(R.id.grv_day_of_week);
		GridAdapter dayOfWeekAdapter = new GridAdapter(listWeekDays);
		grv_day_of_week.setAdapter(dayOfWeekAdapter);

		// month
		Date today = new Date();
		month = Calendar.getInstance();
		month.setTime(today);

		// The adapter is given the same Calendar object that the handlers below change.
		// refreshCalendar calls adapter.refreshDays after each change so the cells follow it.
		adapter = new CalendarAdapter(this, month);

		GridView grv_calendar = (GridView) findViewById(R.id.grv_calendar);
		grv_calendar.setAdapter(adapter);

		handler = new Handler();

		tv_Title = (TextView) findViewById(R.id.title);
		tv_Title.setText(getString(R.string.calendar_title) + " "
				+ utils.monthFormat(month.getTime()));
		tv_Title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePickerDialogWithoutDay().show();
			}
		});

		TextView previous = (TextView) findViewById(R.id.previous);
		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the shown month is January, the view moves to December of the year before
				// and sets the day to 1. For example, January 2024 becomes December 2023. In any
				// other month only MONTH is decreased by one.
				if (month.get(Calendar.MONTH) == month
						.getActualMinimum(Calendar.MONTH)) {
					month.set(month.get(Calendar.YEAR) - 1,
							month.getActualMaximum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
				}
				refreshCalendar();
			}
		});

		TextView next = (TextView) findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the shown month is December, the view moves to January of the next year
				// with day 1. For example, December 2024 becomes January 2025. In any other month
				// MONTH is increased by one.
				if (month.get(Calendar.MONTH) == month
						.getActualMaximum(Calendar.MONTH)) {
					month.set(month.get(Calendar.YEAR) + 1,
							month.getActualMinimum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
				}
				refreshCalendar();

			}
		});

		// set date click event
		grv_calendar.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {

				TextView tv_booking_info = (TextView) v
						.findViewById(R.id.tv_booking_info);

				// The instanceof test also rejects a null result, which happens when the tapped
				// cell has no tv_booking_info view.
				if (tv_booking_info instanceof TextView
						&& !tv_booking_info.getText().equals("")) {

					String listBookingNo = tv_booking_info.getText().toString()
							.trim();

					// Blank cells and cells showing the day-off title do not open anything. Any
					// other cell passes its trimmed text on as "ListBookingNo".
					if (!listBookingNo.equals("")
							&& !listBookingNo
							.equals(getString(R.string.dayoff_cell_title))) {
						Intent intent = new Intent(v.getContext(),
								BookingDetailActivity.class);
						intent.putExtra("ListBookingNo", listBookingNo);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				}
			}
		});
	}

	private DatePickerDialog openDatePickerDialogWithoutDay() {
		// The dialog opens on the shown year and month with day 1. Its result comes back through
		// getDate.
		DatePickerDialog dpDialog = new DatePickerDialog(BookingActivity.this,
				getDate, month.get(Calendar.YEAR), month.get(Calendar.MONTH),
				1);

		DatePicker datePicker = dpDialog.getDatePicker();

		// If the platform "day" view cannot be found, the exception that follows is swallowed and
		// the dialog keeps all three columns.
		try {
			// hide the day column so only month and year can be picked
			int id = Resources.getSystem().getIdentifier("day", "id", "android");
			View mDayView = datePicker.findViewById(id);
			mDayView.setVisibility(View.GONE);

		} catch (Exception e) {
		}

		return dpDialog;
	}

	/**
	 * Only the picked year and month are copied into `month`. dayOfMonth is ignored.
	 */
	DatePickerDialog.OnDateSetListener getDate = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			month.set(Calendar.YEAR, year);
			month.set(Calendar.MONTH, monthOfYear);

			refreshCalendar();
		}
	};

	/**
	 * Steps run in this order: rebuild the day cells for the new month, post calendarUpdater to
	 * reapply the summaries held now, update the title, then start a load. If a load is already
	 * running, the new call is dropped, and the running task loads again when it finishes because
	 * the month has changed.
	 */
	public void refreshCalendar() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater);

		tv_Title.setText(getString(R.string.calendar_title) + " "
				+ utils.monthFormat(month.getTime()));
		CallLoadListOfBookingTrips();
	}

	/**
	 * Runs on the main thread through handler. The null check covers a post made before onResume
	 * has created the list.
	 */
	public Runnable calendarUpdater = new Runnable() {

		@Override
		public void run() {

			if (listCalendarSummary != null) {
				adapter.setItems(listCalendarSummary);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as the current activity for app-wide code. onPause clears it
		// again.
		ValsaBexDriverApp.setCurrentActivity(this);
		ValsaBexDriverApp.applicationData.isDriverFree = false;

		AppSetting appSetting = AppSetting.getCurrent();

		if (appSetting != null) {
			loginTokenInAppSetting = appSetting.CurrentLoginToken;
		}

		// With no token the driver is sent to login and this activity finishes. The code below
		// still runs, and the load task checks the token again itself.
		if (loginTokenInAppSetting == null || loginTokenInAppSetting.equals("")) {
			NeedReLoginToResetToken();
		}

		setActionBarTitleStyle();

		// Emptied on every resume so that the fresh load does not append to the entries from an
		// earlier load.
		if (listCalendarSummary == null) {
			listCalendarSummary = new ArrayList<CalendarSummary>();
		} else {
			listCalendarSummary.clear();
		}

		CallLoadListOfBookingTrips();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ValsaBexDriverApp.setCurrentActivity(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A tap on the home/up icon opens or closes the drawer, and returning true marks the tap
		// as handled.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
								long id) {
			// The tapped entry's text is compared with each menu string. Text that matches none of
			// them only closes the drawer. The home entry also finishes this activity.
			String title = mMenuItems[position];

			if (title.equals((getString(R.string.menu_offer_by_date)))) {
				openListOffersByDateActivity();
			} else if (title.equals((getString(R.string.menu_special_deal)))) {
				openSpecialDealActivity();
			} else if (title.equals((getString(R.string.menu_dayoff)))) {
				openDayOffActivity();
			} else if (title.equals((getString(R.string.menu_home)))) {

				Intent goHomeActivity = new Intent(BookingActivity.this,
						HomeActivity.class);
				goHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goHomeActivity);
				BookingActivity.this.finish();
			}

			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	private void openListOffersByDateActivity() {
		Intent goOfferActivity = new Intent(getApplicationContext(),
				OfferActivity.class);
		goOfferActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goOfferActivity);
	}

	private void openSpecialDealActivity() {
		Intent goSpecialDealActivity = new Intent(getApplicationContext(),
				SpecialDealActivity.class);
		goSpecialDealActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goSpecialDealActivity);
	}

	private void openDayOffActivity() {
		Intent goDayOffActivity = new Intent(getApplicationContext(),
				DayOffActivity.class);
		goDayOffActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goDayOffActivity);
	}

	@Override
	protected void showToast(String strMsg, boolean timeToShow) {
		// When timeToShow is true the toast uses LENGTH_LONG, otherwise LENGTH_SHORT. Either way
		// it is centred on screen.
		Toast toast = Toast.makeText(getApplicationContext(), strMsg,
				(timeToShow) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER, 0, 0);

		toast.show();
	}

	private void setActionBarTitleStyle() {
		actionBar.setTitle(" " + getString(R.string.title_activity_booking));
		actionBar.setIcon(R.drawable.logo);

		// Finds the platform's action bar title view by its resource name, then recolours and
		// resizes it.
		int titleId = getResources().getIdentifier("action_bar_title",
				"id", "android");
		TextView actionbarTitle = (TextView) findViewById(titleId);

		actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
		actionbarTitle.setTextSize(19);
	}

	/**
	 * Feeds the weekday header grid. Each input string is split on commas and its spaces are
	 * removed, but getCount reports the number of input strings.
	 */
	private static final class GridAdapter extends BaseAdapter {
		final int mCount;
		final ArrayList<String> mItems;

		private GridAdapter(ArrayList<String> items) {
			mCount = items.size() * 1;
			mItems = new ArrayList<String>(mCount);
			for (String it : items) {
				String[] parts = it.split(",");
				for (String s : parts) {
					mItems.add(s.replace(" ", ""));
				}
			}
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public android.view.View getView(int position,
										 android.view.View convertView, android.view.ViewGroup parent) {
			android.view.View v;

			// Reuses the recycled row when the grid offers one, and inflates a new one only when
			// it does not.
			if (convertView == null) {
				v = android.view.LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent,
								false);
			} else {
				v = convertView;
			}
			android.widget.TextView tv = (android.widget.TextView) v
					.findViewById(android.R.id.text1);
			tv.setText(mItems.get(position));
			tv.setTextSize(15);
			tv.setWidth(60);
			return v;
		}
	}

	// region LoadListOfBookingTripsTask

	LoadListOfBookingTripsTask loadListOfBookingTripsTask = null;

	/**
	 * Starts a load only when no task is held, showing the loading indicator first.
	 */
	private void CallLoadListOfBookingTrips() {
		// Only one load runs at a time, and calls made while it runs are dropped; a load that ends
		// after the month changed loads the month shown. The field is cleared again in
		// onPostExecute and onCancelled, which lets the next call start a new task.
		if (loadListOfBookingTripsTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			loadListOfBookingTripsTask = new LoadListOfBookingTripsTask();
			loadListOfBookingTripsTask.execute();
		}
	}

	/**
	 * Opens login with CLEAR_TOP and finishes this activity, so this screen is closed rather than
	 * left behind the login screen.
	 */
	private void NeedReLoginToResetToken() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private class LoadListOfBookingTripsTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Set in the background and read in onPostExecute. It stays null when the request throws.
		 */
		CalendarSummaryResult calendarSummaryResult = null;
		// The month asked for, as the driver may change month while the load runs.
		final int year = month.get(Calendar.YEAR), monthOfYear = month.get(Calendar.MONTH);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			try {

				// If AppSetting.getCurrent() returns null, the exception lands in the catch and
				// the task reports failure.
				String currentLoginToken = AppSetting.getCurrent().CurrentLoginToken;

				if (currentLoginToken == null || currentLoginToken.equals("")) {
					// cancel(true) marks the task cancelled, so onCancelled runs in place of
					// onPostExecute. The request below is still made.
					loadListOfBookingTripsTask.cancel(true);
					NeedReLoginToResetToken();
				}

				// Calendar months run from 0 to 11, so one is added. For example, March is MONTH 2
				// and is sent as 3.
				calendarSummaryResult = WebService.getCurrent()
						.GetCalendarSummary(currentLoginToken, year, monthOfYear + 1);
				isSuccess = calendarSummaryResult.IsSuccess;
			} catch (Exception e) {
				calendarSummaryResult = null;
				return false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			showProgress("");
			// The field is cleared before the month check so the reload on the following lines can
			// start a new task.
			loadListOfBookingTripsTask = null;
			// If the driver moved on while this task ran, its result is dropped and the month now
			// shown is loaded. For example, a load started for May that ends while June is shown
			// discards May and loads June.
			if (year != month.get(Calendar.YEAR) || monthOfYear != month.get(Calendar.MONTH)) {
				CallLoadListOfBookingTrips();
				return;
			}
			if (success) {

				// The new summaries are appended to the list that onResume emptied. An empty
				// result leaves the list and the grid as they are.
				int length = calendarSummaryResult.listCalendarSummary.size();
				if (length > 0) {
					listCalendarSummary
							.addAll(calendarSummaryResult.listCalendarSummary);
					if(listCalendarSummary != null && listCalendarSummary.size()>0){
						handler.post(calendarUpdater);
					}
				}
			} else {
				// An INVALID_LOGIN_TOKEN reply is passed on to the application. Any other failure
				// offers a retry.
				if (calendarSummaryResult != null
						&& "INVALID_LOGIN_TOKEN".equalsIgnoreCase(calendarSummaryResult.ErrorMessage)) {
					ValsaBexDriverApp.getCurrent()
							.DriverReceivedInvalidTokenMessage("ErrorMessage",
									"INVALID_LOGIN_TOKEN");
				} else {

					// The confirm button runs CallLoadListOfBookingTrips again, then closes the
					// dialog.
					new AlertDialog.Builder(BookingActivity.this)
							.setTitle(getString(R.string.load_booking_error))
							.setMessage(getString(R.string.failed_msg))
							.setPositiveButton(
									getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											CallLoadListOfBookingTrips();
											dialog.dismiss();
										}
									}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			showProgress("");
			// Cleared so that a later CallLoadListOfBookingTrips can start a new task after a
			// cancelled one.
			loadListOfBookingTripsTask = null;
			super.onCancelled();
		}

	}

	// endregion
}
