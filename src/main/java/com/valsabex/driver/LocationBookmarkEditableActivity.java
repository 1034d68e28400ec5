/*
 * Lets a driver add a new location bookmark or edit the one selected in the shared application
 * data, on a two-tab screen holding a text form and a map. On resume it starts a background fetch
 * of location types and copies the selected bookmark from the application data. After a short
 * delay it wires the buttons and fills the form once, and the type spinner is filled by polling
 * until the fetch has filled the list. Saving checks the form, writes the values into the selected
 * bookmark when editing, and runs a background add or update call. Static fields carry the
 * coordinates, the picked address and the form widgets, and the background tasks read them
 * together with the instance fields.
 */
package com.valsabex.driver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.WebService.LocationType;
import com.valsabex.driver.WebService.LocationTypesResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the tab listener for the action bar and as the item listener for the type spinner. A
 * null selectedLocationBookmark means add mode, and any other value means edit mode.
 */
public class LocationBookmarkEditableActivity extends FragmentActivity implements ActionBar.TabListener,
		AdapterView.OnItemSelectedListener {
	
	/**
	 * Null in add mode. In edit mode it is the same object as
	 * applicationData.selectedLocationBookmark, so the setters in setValuesAndSaveLocationBookmark
	 * change that object before the server replies.
	 */
	public static LocationBookmark selectedLocationBookmark = null;
	/**
	 * These coordinates are sent with every save. Edit mode loads them from the bookmark in
	 * setInfoToScreen, and as statics they keep their last values for the life of the process.
	 */
	public static double lat = 0.0;
	public static double lng = 0.0;
	/**
	 * This is the address text that the set-location button appends after the typed street number.
	 */
	public static String setAddress = "";
	
	/**
	 * These widgets of both tab pages are used here only from the delayed runnables and the click
	 * handlers, never from onCreate.
	 */
	public static Button btn_save_lb;
	public static Spinner spinner;
	public static EditText edt_lb_name;
	public static TextView tv_lb_address;
	public static EditText edt_lb_notes;
	public static Button btn_cancel_lb;
	public static Button btn_find_location;
	
	public static EditText edt_street_number;
	public static Button btn_set_location;
	
	ViewPager viewPager;
	TabsEditLocationBookmarkAdapter mAdapter;
	ActionBar actionBar;

	Handler mHandler;
	List<LocationType> locationTypes;
	String[] locationTypeNames;
	/**
	 * Index of the edited bookmark in applicationData.locationBookmarks, which the save task uses
	 * to write it back. indexOf gives -1 when the bookmark is absent.
	 */
	int selectedLocationBookmarkPos = 0;
	/**
	 * Spinner position of the chosen type. It also indexes locationTypes, because the spinner
	 * names are built in the same order.
	 */
	int selectedLocationTypePos = 0;
	
	/**
	 * locationTypeID, mName, mAddress and mNotes hold the checked form values that the add call in
	 * the save task sends.
	 */
	int locationTypeID = 0;
	boolean isInfoShown = false;
	String mName = "";
	String mAddress = "";
	String mNotes = "";
	
	private CircleProcessingDialog processingDialog;
	/**
	 * Each task field is non-null only while its task runs, and that is what holds back a second
	 * load or save.
	 */
	SaveLocationBookmarkTask saveLocationBookmarkTask = null;
	LocationBookmarkTypeTask loadLocationBookmarkTypeTask = null;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locationbookmark);
		
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabsEditLocationBookmarkAdapter(getSupportFragmentManager());
 
        viewPager.setAdapter(mAdapter);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        String[] tabs = { getString(R.string.info_tab), 
        		getString(R.string.map_tab) };
 
        LayoutInflater inflater = LayoutInflater.from(this);
        
        for (String tab_name : tabs) {
        	View customView = inflater.inflate(R.layout.tab_title, null);
        	TextView titleTV = (TextView) customView.findViewById(R.id.action_custom_title);
        	titleTV.setText(tab_name);
        	
        	// Each tab gets a custom title view and reports selection back to this activity, which
        	// then moves the pager.
        	actionBar.addTab(actionBar.newTab().setCustomView(customView).setTabListener(this));
        }
 
        // Swiping the pager selects the matching tab, and selecting a tab sets the pager item, so
        // the two stay in step either way.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
        });
        
        // Starts empty. The load task swaps in the server list, and an empty list is the condition
        // the spinner poll and the save check wait on.
        locationTypes = new ArrayList<LocationType>();
        mHandler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared free flag while the driver is on this screen.
		ValsaBexDriverApp.applicationData.isDriverFree = false;
		
		// The load starts here, before the 100 ms delayed step, which sets the listeners and fills
		// the form after onResume has returned.
		loadLocationBookmarkTypeList();
		initialVariables();
		setActionBarTitleStyle();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addListenerOnCancelButton();
				addListenerOnSaveButton();
				addListenerOnFindLocationButton();
				addListenerOnSetLocationButton();
				
				// The form is filled once; a later resume keeps the driver's edits.
				if (!isInfoShown) {
					setInfoToScreen();
					isInfoShown = true;
				}
			}
		}, 100);
	}

	@Override
	protected void onDestroy() {
		// A type load still running ends in onCancelled, not on this closed screen.
		if (loadLocationBookmarkTypeTask != null)
			loadLocationBookmarkTypeTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Chooses the edit title when a bookmark is selected and the add title otherwise, prefixed
	 * with three spaces. It also shows the logo and an up arrow.
	 */
	private void setActionBarTitleStyle() {
		if (selectedLocationBookmark != null)
			actionBar.setTitle("   " + getString(R.string.title_activity_location_bookmark_editable));
		else
			actionBar.setTitle("   " + getString(R.string.title_activity_location_bookmark_add_new));
		
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Looks up the framework's own action bar title view by name. If no such id exists, the
		// lookup gives null and the title keeps its style.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView actionbarTitle = (TextView) findViewById(titleId);
		if (actionbarTitle != null) {
			actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
			actionbarTitle.setTextSize(20);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the screen without saving.
		case android.R.id.home:finish();
		return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab positions match pager pages: 0 is the text form and 1 is the map.
		viewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
	
	/**
	 * A fixed two-page adapter. getItem builds a new fragment each time the pager asks for a page.
	 */
	private static class TabsEditLocationBookmarkAdapter extends FragmentPagerAdapter {
        public TabsEditLocationBookmarkAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int index) {
        	Fragment fragment = null;
        	
            // Only 0 and 1 are requested, because getCount returns 2.
            switch (index) {
            case 0: fragment = new LocationBookmarkEditTextFragment();
            		break;
            case 1: fragment = new LocationBookmarkEditMapFragment();
            		break;
            }
            
            return fragment;
        }
 
        @Override
        public int getCount() {
            return 2;
        }
    }
	
	private void initialVariables() {
		// With no application data, the previous static selection is kept.
		if (ValsaBexDriverApp.applicationData == null)
			return;
		
		selectedLocationBookmark = ValsaBexDriverApp.applicationData.selectedLocationBookmark;
		// When no bookmark is selected, the previous position is left as it is. The save task uses
		// it only in edit mode.
		if (selectedLocationBookmark != null)
			selectedLocationBookmarkPos = ValsaBexDriverApp.applicationData.locationBookmarks
				.indexOf(selectedLocationBookmark);
	}
	
	private void setInfoToScreen() {
		
		// Edit mode copies the bookmark into the form and into the static coordinates, while add
		// mode leaves the fields as they are. In both modes the spinner is filled.
		if (selectedLocationBookmark != null) {
			edt_lb_name.setText(selectedLocationBookmark.getLBName());
			tv_lb_address.setText(selectedLocationBookmark.getAddress());
			edt_lb_notes.setText(selectedLocationBookmark.getNotes());
			
			lat = selectedLocationBookmark.getLat();
			lng = selectedLocationBookmark.getLng();
		}
		
		loadSpinnerLocationTypeNames();
	}
	
	// Polls until the location types have been loaded, then fills the spinner.
	private void loadSpinnerLocationTypeNames() { 
		// Re-posts itself every 500 ms for as long as locationTypes stays empty, and fills the
		// spinner on the first pass that finds types.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (locationTypes.size() == 0)
					loadSpinnerLocationTypeNames();
				else {
					// Finds the spinner row for the edited bookmark's type by id. With ids 3, 5
					// and 8 and a type id of 5 it picks row 1; no match leaves row 0, and repeated
					// ids give the last match. The id is read from applicationData's selection,
					// which initialVariables copied into the static field.
					int iTypeID = 0;
					int count = locationTypes.size();
					locationTypeNames = new String[count];
					for (int i = 0; i < count; i++) {
						LocationType locationType = locationTypes.get(i);
						if (selectedLocationBookmark != null) {
							if (locationType.getId() == ValsaBexDriverApp.applicationData.
									selectedLocationBookmark.getTypeId())
								iTypeID = i;
						}
						
						locationTypeNames[i] = locationType.getName();
					}
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							LocationBookmarkEditableActivity.this, android.R.layout.simple_spinner_item,
							locationTypeNames); 
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					   
					// Until onItemSelected runs, selectedLocationTypePos stays 0, which is the
					// first type.
					spinner.setAdapter(adapter);
					spinner.setOnItemSelectedListener(LocationBookmarkEditableActivity.this);
					spinner.setSelection(iTypeID);
				}
			}
		}, 500);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		selectedLocationTypePos = pos;	
		
		// Child 0 of the spinner is the view showing the current choice, and it is restyled black
		// at size 18 on each selection.
		TextView tv_selected_text = (TextView) parent.getChildAt(0);
		tv_selected_text.setTextColor(Color.BLACK);
		tv_selected_text.setTextSize(18);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
	private void addListenerOnCancelButton() {
		btn_cancel_lb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	private void addListenerOnSaveButton() {
		btn_save_lb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setValuesAndSaveLocationBookmark();
			}
		});
	}
	
	private void addListenerOnFindLocationButton() {
		btn_find_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moving to tab 1 also moves the pager, through onTabSelected.
				actionBar.setSelectedNavigationItem(1);
			}
		});
	}
	
	private void addListenerOnSetLocationButton() {
		btn_set_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With street number 12 and setAddress "Main St", the address becomes "12 Main
				// St". An empty number gives setAddress alone. The info tab is then shown again.
				String strStreetNumber = edt_street_number.getText().toString().trim();
				if (strStreetNumber == null || strStreetNumber.equals(""))
					strStreetNumber = setAddress;
				else
					strStreetNumber = strStreetNumber + " " + setAddress;
				tv_lb_address.setText(strStreetNumber);
				
				actionBar.setSelectedNavigationItem(0);
			}
		});
	}
	
	private void setValuesAndSaveLocationBookmark() {
		// Needs the location types to be loaded; without them the driver is told and nothing is
		// saved.
		if (locationTypes.size() == 0) {
			showToast(getString(R.string.load_type_location_bookmark_error), true);
			return;
		}
		// The spinner position indexes locationTypes directly, since the names array was built in
		// that order.
		locationTypeID = locationTypes.get(selectedLocationTypePos).getId();
		
		// Name and address must be non-empty after trimming, while notes may be empty. The first
		// check that fails shows a long toast and stops the save.
		mName = edt_lb_name.getText().toString().trim();
		if (mName.equals("")) {
			showToast(getString(R.string.input_lb_name_validate), true);
			return;
		}
		
		mAddress = tv_lb_address.getText().toString().trim();
		if (mAddress.equals("")) {
			showToast(getString(R.string.input_lb_address_validate), true);
			return;
		}
		
		mNotes = edt_lb_notes.getText().toString().trim();
		
		// In edit mode the form values go into the bookmark object itself, and the update call
		// reads them back from it. Add mode passes mName, mAddress and mNotes instead.
		if (selectedLocationBookmark != null) {
			selectedLocationBookmark.setTypeId(locationTypeID);
			selectedLocationBookmark.setLBName(mName);
			selectedLocationBookmark.setAddress(mAddress);
			selectedLocationBookmark.setNotes(mNotes);
			selectedLocationBookmark.setLat(lat);
			selectedLocationBookmark.setLng(lng);
		}
		
		saveLocationBookmark();
	}
	
	private void saveLocationBookmark() {
		// If a save is already running, a second tap does nothing. The task field is cleared again
		// in onPostExecute or onCancelled.
		if (saveLocationBookmarkTask == null) {
			showProgress(getString(R.string.circle_progressing_text));
			
			saveLocationBookmarkTask = new SaveLocationBookmarkTask();
			saveLocationBookmarkTask.execute();
		}
	}
	
	private void loadLocationBookmarkTypeList() {
		// Fetches only when no fetch is running and no types are held, so later resumes reuse the
		// loaded list.
		if (loadLocationBookmarkTypeTask == null && locationTypes.size() < 1) {
			showProgress(getString(R.string.circle_progress_loading_text));
			
			loadLocationBookmarkTypeTask = new LocationBookmarkTypeTask();
			loadLocationBookmarkTypeTask.execute();
		}
	}
	
	private void showProgress(String strMsg) {
		// Any open dialog is closed first, and an empty message only closes it. A non-empty
		// message is stored in applicationData.processingMsg before the dialog is shown.
		// Exceptions here are caught and ignored.
		try {
			if (processingDialog != null)
				processingDialog.dismiss();
			
			if (!strMsg.equals("")) {
				ValsaBexDriverApp.applicationData.processingMsg = strMsg;
				FragmentManager fragmentManager = getFragmentManager();
				processingDialog = new CircleProcessingDialog();
				
				processingDialog.show(fragmentManager, "processing");
			}
		}
		catch(Exception e) {
		}

	}
	
	private void showToast(String strMsg, boolean timeToShow) {
		// true picks a long toast and false a short one, and both appear centered.
		Toast toast = Toast.makeText(getApplicationContext(), strMsg,
				timeToShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private class LocationBookmarkTypeTask extends
			AsyncTask<Void, Void, Boolean> {
		LocationTypesResult locationTypesResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bSuccessful = false;

			try {
				// Any exception, including a null reply, becomes a failure with a null result,
				// which onPostExecute answers with a retry dialog.
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;
				
				locationTypesResult = WebService
						.getCurrent().GetLocationTypes(loginToken);
				bSuccessful = locationTypesResult.IsSuccess;
			} catch (Exception e) {
				bSuccessful = false;
				locationTypesResult = null;
			}

			return bSuccessful;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			loadLocationBookmarkTypeTask = null;

			if (success) {
				// A successful but empty reply leaves the list empty, so the spinner poll keeps
				// waiting.
				int count = locationTypesResult.locationTypes.size();
				if (count > 0)
					locationTypes = locationTypesResult.locationTypes;
			} else {
				// An invalid token is handed to the app-wide handler. A null result offers a retry
				// that calls loadLocationBookmarkTypeList again. A non-null result with any other
				// error message shows nothing.
				if (locationTypesResult != null
						&& locationTypesResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", 
							"INVALID_LOGIN_TOKEN");
				} else if (locationTypesResult == null) {
					new AlertDialog.Builder(LocationBookmarkEditableActivity.this)
							.setTitle(
									getString(R.string.load_type_location_bookmark_error))
							.setMessage(getString(R.string.failed_msg))
							.setPositiveButton(
									getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											loadLocationBookmarkTypeList();

											dialog.dismiss();
										}
									}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the field lets a later load start.
			showProgress("");
			loadLocationBookmarkTypeTask = null;
			super.onCancelled();
		}
	}
	
	private class SaveLocationBookmarkTask extends
			AsyncTask<Void, Void, Boolean> {
		BaseResult result = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bSuccessful = false;

			try {
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;
				// Update sends the fields already written into the selected bookmark plus the
				// static coordinates. Add sends the checked form values, with the driver and city
				// ids taken from the settings.
				if (selectedLocationBookmark != null)  {
					result = WebService.getCurrent().UpdateLocationBookmark(loginToken, 
						selectedLocationBookmark.getId(), selectedLocationBookmark.getTypeId(), lat, lng, 
						selectedLocationBookmark.getLBName(), selectedLocationBookmark.getAddress(), 
						selectedLocationBookmark.getNotes());
				} else {
					int driverId = AppSetting.getCurrent().DriverId;
					int cityId = AppSetting.getCurrent().CityId;
					
					result = WebService.getCurrent().AddNewLocationBookmark(loginToken, 
							driverId, cityId, locationTypeID, lat, lng, 
							mName, mAddress, mNotes);
				}
				
				bSuccessful = result.IsSuccess;
			} catch (Exception e) {
				bSuccessful = false;
				result = null;
			}

			return bSuccessful;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			saveLocationBookmarkTask = null;

			if (success) {
				// On success, an edit puts the bookmark back at its stored position and clears the
				// shared selection, while an add empties the cached list. In both cases the screen
				// then closes.
				if (selectedLocationBookmark != null) {
					ValsaBexDriverApp.applicationData.locationBookmarks.set(selectedLocationBookmarkPos,
							selectedLocationBookmark);
					
					ValsaBexDriverApp.applicationData.selectedLocationBookmark = null;
				}
				else ValsaBexDriverApp.applicationData.locationBookmarks.clear();
				
				finish();
			} else {
				// Failures are handled as in the type load. Here the retry calls
				// saveLocationBookmark, which starts a new task because the field was just
				// cleared.
				if (result != null
						&& result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", 
							"INVALID_LOGIN_TOKEN");
				} else if (result == null) {
					new AlertDialog.Builder(LocationBookmarkEditableActivity.this)
							.setTitle(
									getString(R.string.save_location_bookmark_error))
							.setMessage(getString(R.string.failed_msg))
							.setPositiveButton(
									getString(R.string.btn_confirm_again),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											saveLocationBookmark();

											dialog.dismiss();
										}
									}).create().show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Closes the dialog and clears the task field so that a later save can run.
			showProgress("");
			saveLocationBookmarkTask = null;
			super.onCancelled();
		}
	}
}
