/*
 * Shows the driver's day-off records as a list that grows page by page as the user scrolls, with
 * the rows fetched from the web service by a background task. onResume empties the shared list and
 * starts the first load. Each task sends the current list size as its offset, appends the rows it
 * gets back, and then either builds the adapter or refreshes it. The fields loadingMore and
 * listDayOffTask are the gates: the first lets the scroll listener ask for the next page, and the
 * second allows only one load at a time. Tapping a row or the add button opens
 * DayOffDetailActivity, with the chosen record passed through its static field.
 */
package com.valsabex.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.DayOff;
import com.valsabex.driver.WebService.DayOffResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class DayOffListFragment extends ListFragment {
	ProgressDialog progressDialog;
	TextView tv_header;
	
	int mNum;
	/**
	 * Holds the list size when the current request began. It is the offset sent to the service,
	 * and initListView uses it to tell the first page from a later one.
	 */
	int fromIndex;
	/**
	 * While this is true, scrolling cannot trigger a load. It starts true, so nothing is fetched
	 * by scrolling until a full page has arrived.
	 */
	boolean loadingMore=true;
	List<DayOff> listDayOff;
	/**
	 * Not null while a load is running, and LoadListDayOffTask starts a new task only when it is
	 * null.
	 */
	ListDayOffTask listDayOffTask=null;
	
	ListView lsv_dayoff;
	ListViewDayOffAdapter listViewDayOffAdapter;
	Button btn_add_day_off;
	/**
     * Create a new instance of DayOffListFragment, providing "num"
     * as an argument.
     */
    static DayOffListFragment newInstance(int num) {
    	DayOffListFragment f = new DayOffListFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0 when the fragment was created without arguments.
        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dayofflist, container, false);
		tv_header = (TextView) v.findViewById(R.id.tv_header);
		lsv_dayoff = (ListView) v.findViewById(android.R.id.list);
		lsv_dayoff.setOnScrollListener(mEndlessScrollListener);
		
		btn_add_day_off = (Button) v.findViewById(R.id.btn_add_day_off);
		addListenerOnAddButton();
        return v;
    }
	
	//add the listener to the add day off button
  	private void addListenerOnAddButton() {
  		btn_add_day_off.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {				
  				// Clears the shared selection that onListItemClick sets, so the detail screen is
  				// not handed a record chosen earlier.
  				DayOffDetailActivity.selectedDayOff=null;
  				Intent intent = new Intent(getActivity().getApplicationContext(), DayOffDetailActivity.class);
  			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	            startActivity(intent);
  			}
  		});
  	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The list object is kept and cleared rather than replaced, because the adapter holds this
		// same list. Emptying it makes the next offset 0, so the adapter is built again.
		if(listDayOff== null) {
			listDayOff = new ArrayList<DayOff>();
		} else {
			listDayOff.clear();
		}
		
		LoadListDayOffTask();
	}
	
	@Override
	public void onPause() {
		// The task is cancelled, so its result never reaches this fragment. Calling onCancelled
		// directly dismisses the dialog and clears listDayOffTask at once, so the next
		// LoadListDayOffTask can start a new task.
		if(listDayOffTask!=null) {
			listDayOffTask.cancel(true);
			listDayOffTask.onCancelled();			
		}
		
		super.onPause();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes listDayOff directly, because the adapter is built over that same
		// list.
		DayOff selectedDayOff = listDayOff.get(position);		
		if(selectedDayOff!= null) {
			DayOffDetailActivity.selectedDayOff = selectedDayOff;			
			
			Intent intent = new Intent(getActivity().getApplicationContext(), DayOffDetailActivity.class);
            startActivity(intent);
		}
	}
	
	private void LoadListDayOffTask() {
		// The dialog text depends on whether this is the first page or a further one.
		if(listDayOffTask==null) {
			if(listDayOff.size()==0) {
				openProgressDialog(getString(R.string.circle_progress_loading_text));
			} else {
				openProgressDialog(getString(R.string.circle_progress_loading_more_text));
			}
			listDayOffTask = new ListDayOffTask();
			listDayOffTask.execute();
		}
	}
	
	private class ListDayOffTask extends AsyncTask<Void, Void, Boolean> {
		DayOffResult dayOffResult =null;
		@Override
		protected Boolean doInBackground(Void... params) {
			// This runs in a background thread
			boolean is_success=true;
			try {
				String loginToken=AppSetting.getCurrent().CurrentLoginToken;
				// This is set on the background thread. For example, after two pages of 10 rows
				// the offset is 20.
				fromIndex=listDayOff.size();				
				
				dayOffResult =null;
				dayOffResult=WebService.getCurrent().GetOffSchedules(loginToken,fromIndex);
				
				// A null result throws here, and the catch turns that into a failure with
				// dayOffResult set to null.
				is_success=dayOffResult.IsSuccess;
			} catch (Exception e) {
				dayOffResult =null;
				is_success=false;
			}
			return is_success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The empty message dismisses the dialog. Clearing the field first lets the retry
			// button or a later scroll start a new task.
			openProgressDialog("");
			listDayOffTask = null;
			
			if (success) {
				if(dayOffResult.listDayOff != null) {
					int count=dayOffResult.listDayOff.size();
					
					if(count>0) {
						listDayOff.addAll(dayOffResult.listDayOff);						
						initListView();
						
						// Returning here skips the no-record header, which is meant only for a
						// list that is still empty.
						return;
					}
				}
				
				if(listDayOff!=null && listDayOff.size()<1) {					
					tv_header.setText(getString(R.string.no_record_msg));
				}
			} else {
				if(dayOffResult!=null && dayOffResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")){
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");					
				}else {
					// The retry dialog appears only when no result came back at all. A failed
					// result with any other message shows nothing.
					if(dayOffResult==null) {
						new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.load_day_off_error))
								.setMessage(getString(R.string.failed_msg))
								.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LoadListDayOffTask();
								dialog.dismiss();
							}
						}).create().show();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			// Only while this task is still the current one: the call AsyncTask makes after the
			// cancel must not close a newer task's dialog or clear its field.
			if(listDayOffTask==this) {
				openProgressDialog("");
				listDayOffTask = null;
			}
			super.onCancelled();
		}
	};
	
	private void initListView() {		
		int count = listDayOff.size();
		// An offset of 0 means the first page, so the adapter is created over listDayOff. A later
		// page only notifies the adapter, and only if rows were added.
		if(fromIndex==0) {
			try {
				listViewDayOffAdapter = new ListViewDayOffAdapter(getActivity(),R.layout.listview_dayoff,listDayOff);	
				this.setListAdapter(listViewDayOffAdapter);
			} catch (Exception e) {
			}
		} else if(count>fromIndex) {
			listViewDayOffAdapter.notifyDataSetChanged();
		}
		
		// a full page of 10 items means more may be available
		if((count-fromIndex)==10 && count>fromIndex) {
			loadingMore=false;
		}
	}
	
	private AbsListView.OnScrollListener mEndlessScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        	
	        // This fires once the last row is on screen. For example, with 20 rows, 8 visible and
	        // the first visible at 12, 20 - 8 = 12 ≤ 12.
	        if(!loadingMore && (totalItemCount - visibleItemCount) <= firstVisibleItem) {
	            loadingMore = true;
	            
	            LoadListDayOffTask();
	        }
        }
    };
        
    private void openProgressDialog(String msg) {
    	try {
    		// An empty message means dismiss, and any other text creates a new dialog. Exceptions
    		// are ignored, such as a dismiss when no dialog was ever created.
    		if(msg.equals("")) {
    			progressDialog.dismiss();
    		} else {
    			progressDialog = new ProgressDialog(getActivity());
    			progressDialog.setTitle("");
    			progressDialog.setMessage(msg);
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    			// This is called after show, and it replaces the dialog's default view with the
    			// custom progress layout.
    			progressDialog.setContentView(R.layout.progressdialog);
    		}
    	} catch (Exception e) {
    	}
	}
}
