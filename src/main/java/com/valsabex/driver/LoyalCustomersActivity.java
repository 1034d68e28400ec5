/*
 * Shows the driver's loyal customers as a multiple-choice list and deletes the checked ones
 * through the web service. On resume it calls loadSpecialCustomersList if the shared
 * isLoadedSpecialCustomers flag is false, then polls that flag every five seconds through mHandler
 * until it is true, and only then binds the list. Each row's checked state is held in its
 * MySpecialCustomer's selected flag: row clicks and the adapter's getView use it, and the delete
 * button collects from it. A successful delete clears the shared list and flag, requests the list
 * again and restarts the polling. onDestroy resets the flag and list, so the next opening of this
 * screen loads them afresh.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.MySpecialCustomer;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoyalCustomersActivity extends BaseActivity {

	ListView lsv_customers;
	List<String> listCustomers;
	List<MySpecialCustomer> customers;

	ActionBar actionBar;

	/**
	 * Counts the polls that found the list not yet loaded; it is reset only once loading succeeds.
	 */
	int checkCount = 0;
	/**
	 * Non-null while a delete request is running; the delete button ignores taps until
	 * onPostExecute or onCancelled sets it back to null.
	 */
	RemoveSelectedCustomersTask removeSelectedCustomersTask = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_loyalcustomers);
		addListenerOnDeleteButton();
		actionBar = getActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ValsaBexDriverApp.setCurrentActivity(this);
		ValsaBexDriverApp.applicationData.isDriverFree = true;
		if (!ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers) {
			loadSpecialCustomersList();
		}
		// The progress indicator stays up until checkLoadedSpecialCustomers sees the list loaded
		// and calls showProgress with an empty string.
		showProgress(getString(R.string.circle_progress_loading_text));
		checkLoadedSpecialCustomers();
		setActionBarTitleStyle();
	}

	private void setActionBarTitleStyle()
	{
		actionBar.setTitle("   "+getString(R.string.tv_loyal_customers_title));
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		        
		// Finds the platform's own action bar title view by resource name; it may not exist, so
		// the styling is applied only when it is found.
		int titleId = getResources().getIdentifier("action_bar_title","id", "android");
		TextView actionbarTitle = (TextView)findViewById(titleId);
		if (actionbarTitle != null) {
			actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
			actionbarTitle.setTextSize(20);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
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
		// The polling below stops while the screen is away; onResume starts it again.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		// Resetting the shared flag and list makes the next instance of this screen call
		// loadSpecialCustomersList again instead of reusing stale data.
		ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = false;
		ValsaBexDriverApp.applicationData.mySpecialCustomersList.clear();
		super.onDestroy();
	}

	public void addListenerOnDeleteButton() {
		Button btnDeleteSelectedCustomers;
		btnDeleteSelectedCustomers = (Button) findViewById(R.id.btn_delete_selected_customers);
		btnDeleteSelectedCustomers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<MySpecialCustomer> selectedCustomers = new ArrayList<MySpecialCustomer>();
				int count = customers.size();
				for (int i = 0; i < count; i++) {
					MySpecialCustomer customer = customers.get(i);
					if (customer.isSelected()) {
						selectedCustomers.add(customer);
					}
				}

				if (selectedCustomers.size() > 0) {
					// remove customers
					if (removeSelectedCustomersTask == null) {
						// isDriverFree stays false for the length of the delete request;
						// onPostExecute and onCancelled set it back to true.
						ValsaBexDriverApp.applicationData.isDriverFree = false;
						showProgress(getString(R.string.circle_progressing_text));
						removeSelectedCustomersTask = new RemoveSelectedCustomersTask();
						removeSelectedCustomersTask.execute(selectedCustomers);
					}
				} else {
					showToast(
							getString(R.string.delete_customer_validate),
							true);
				}
			}

		});
	}

	/**
	 * Reposts itself every five seconds until the flag is true; from the 13th poll (checkCount 13,
	 * about 65 s in) every further poll also calls loadSpecialCustomersList, because checkCount
	 * keeps growing.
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
			}, 5 * 1000);// 5s
		} else {
			checkCount = 0;
			loadListViewData();
			showProgress("");
		}
	}

	/**
	 * A list holding a single entry with client id 0 is treated the same as an empty one: the
	 * dialog is shown and nothing is bound.
	 */
	private void loadListViewData() {
		if (ValsaBexDriverApp.applicationData != null) {
			customers = ValsaBexDriverApp.applicationData.mySpecialCustomersList;
			if (customers.size() < 1) {
				showAlertDialog();
			} else {
				if (customers.size() == 1) {
					MySpecialCustomer customer = customers.get(0);
					if (customer.getClientId() == 0) {
						showAlertDialog();
						return;
					}
				}
				bindCustomersListView();
			}
		}
	}
	private void showAlertDialog()
	{
		// The only button dismisses the dialog and closes the screen.
		new AlertDialog.Builder(LoyalCustomersActivity.this)
		.setTitle(getString(R.string.special_customer_result_title))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(getString(R.string.no_special_customer))
		.setPositiveButton(getString(R.string.btn_yes), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		})
		.create().show();
	}
	/**
	 * Builds a two-line label for each customer with a non-zero client id. The index of a zero-id
	 * entry is recorded and that entry is removed after the loop, so row positions match indexes
	 * in customers. Example: [A(1), X(0), B(2)] gives labels A and B, X at index 1 is removed, and
	 * row 1 then maps to B.
	 */
	private void bindCustomersListView() {
		listCustomers = new ArrayList<String>();
		int j = 0;
		int nonresidentCustomer = -1;
		int count = customers.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				MySpecialCustomer customer = customers.get(i);
				if (customer.getClientId() != 0) {
					listCustomers.add(j, customer.getClientName()
							+ "\n"+getString(R.string.phone_title)+" "
							+ customer.getClientPhone() 
							+ " - "+getString(R.string.call_taxi_title)+" "
							+ customer.getPickupTimes()
							+ " "+getString(R.string.call_taxi_times));
					j++;
				} else {
					nonresidentCustomer = i;
				}
			}
			if (nonresidentCustomer != -1) {
				customers.remove(nonresidentCustomer);
			}
		}

		lsv_customers = (ListView) findViewById(R.id.lsv_customers);
		StableArrayAdapter adapter = new StableArrayAdapter(
				LoyalCustomersActivity.this,
				android.R.layout.simple_list_item_multiple_choice,
				listCustomers);
		lsv_customers.setAdapter(adapter);
		lsv_customers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Each tap flips the row's check mark and copies the new state into the customer's
				// selected flag at the same position.
				CheckedTextView chItem = (CheckedTextView) view;
				boolean isChecked = chItem.isChecked();

				MySpecialCustomer customer;
				if (isChecked) {
					chItem.setChecked(false);
					customer = customers.get(position);
					customer.setSelected(false);
				} else {
					chItem.setChecked(true);
					customer = customers.get(position);
					customer.setSelected(true);
				}
			}

		});
	}

	/**
	 * Adapter whose item ids come from a map of label text to list index, built once in the
	 * constructor, so it reports stable ids.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			int count = objects.size();
			for (int i = 0; i < count; ++i) {
				// If two labels are identical, the later put overwrites the earlier one and both
				// rows share the later index.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row, new or recycled, shows its customer's selected flag, which the delete button reads.
			CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
			// Without this, a recycled row view could keep the check mark of whichever customer it
			// showed before.
			row.setChecked(customers.get(position).isSelected());
			return row;
		}
	}

	/**
	 * Sends the ids of the selected customers to the web service in one call; the list reload
	 * after a successful delete happens on the UI thread in onPostExecute.
	 */
	private class RemoveSelectedCustomersTask extends
			AsyncTask<List<MySpecialCustomer>, Void, Boolean> {

		BaseResult result;

		RemoveSelectedCustomersTask() {
			result = null;
		}

		@Override
		protected Boolean doInBackground(List<MySpecialCustomer>... params) {
			try {
				List<MySpecialCustomer> selectedCustomers = params[0];
				int count = selectedCustomers.size();
				if (count > 0) {
					// Ids are joined with commas in selection order, e.g. ids 5, 9 and 12 give
					// "5,9,12".
					String strIDs = "";
					MySpecialCustomer customer;
					for (int i = 0; i < count; i++) {
						customer = selectedCustomers.get(i);
						if (i == 0) {
							strIDs = String.valueOf(customer.getId());
						} else {
							strIDs += "," + String.valueOf(customer.getId());
						}
					}
					AppSetting setting = AppSetting.getCurrent();
					result = WebService.getCurrent()
							.DeleteSelectedSpecialCustomers(
									setting.CurrentLoginToken,
									strIDs);
					// Any exception thrown while building the ids or making the call is caught
					// below, and the task then reports false.
					return result.IsSuccess;
				}
			} catch (Exception e) {
				result = null;
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the field lets the button start another delete.
			removeSelectedCustomersTask = null;
			ValsaBexDriverApp.applicationData.isDriverFree = true;
			// The deleted rows are not removed locally; the whole list is reloaded and rebound
			// once polling sees it loaded.
			if (success) {
				ValsaBexDriverApp.applicationData.mySpecialCustomersList
						.clear();
				ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers = false;
				loadSpecialCustomersList();
				checkLoadedSpecialCustomers();
			} else {
				// On failure only the progress indicator is hidden; the customers' selected flags
				// stay as they were, so the delete can be retried.
				showProgress("");
			}
		}

		@Override
		protected void onCancelled() {
			// Does the same clean-up as onPostExecute, so the button works again after a cancelled
			// delete.
			showProgress("");
			removeSelectedCustomersTask = null;
			ValsaBexDriverApp.applicationData.isDriverFree = true;
			super.onCancelled();
		}
	}

}
