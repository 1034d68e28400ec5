/*
 * Shows a driver's trip report as a paged list in one of three groupings picked by the num
 * argument: 0 by date, 1 by week, 2 by month. The date and month views share the driverReport
 * list, and the week view uses driverReportByWeek. onActivityCreated empties the list, writes the
 * column header and starts the first load; later pages are started by the scroll listener once the
 * last row is visible. Each load goes through a Call...Task method that allows one AsyncTask at a
 * time. Its background step asks WebService for rows starting at fromIndex, and its onPostExecute
 * appends them and refreshes the list through initReportListView. The loadingMore flag gates
 * paging and is cleared only after a full page of 10 rows arrives.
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
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReport;
import com.valsabex.driver.WebService.DriverReportByWeek;
import com.valsabex.driver.WebService.DriverReportByWeekResult;
import com.valsabex.driver.WebService.DriverReportResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class ReportListFragment extends ListFragment {
	 
	ListView lsv_report;
	TextView tv_header;
	/**
	 * Report grouping taken from the arguments; only 0, 1 and 2 start a load, and any other value
	 * shows an empty list.
	 */
	int mNum;
	/**
	 * Backing rows for both the date and month views. The adapters wrap this same list, so
	 * appending and calling notifyDataSetChanged shows new rows, and click positions index it
	 * directly.
	 */
	List<DriverReport> driverReport;
	ListViewDriverReportByDateAdapter listViewByDateAdapter;	
	List<DriverReportByWeek> driverReportByWeek;
	ListViewDriverReportByWeekAdapter listViewByWeekAdapter;	
	ListViewDriverReportByMonthAdapter listViewByMonthAdapter;	
	
	ProgressDialog progressDialog;
	/**
	 * True while a load is running or no further page is expected. Being true when the listener is
	 * attached keeps the scroll callback fired at that moment from starting a second load.
	 */
	boolean loadingMore = true;
	/**
	 * Offset of the latest request, equal to the list size when its background step began;
	 * initReportListView uses it to tell the first page from later ones.
	 */
	int fromIndex;
	
	/**
	 * Non-null while a task of that kind is pending; the Call...Task methods check it to refuse a
	 * second concurrent request.
	 */
	DriverReportByDateTask driverReportByDateTask = null;
	DriverReportByWeekTask driverReportByWeekTask = null;
	DriverReportByMonthTask driverReportByMonthTask = null;

    
    static ReportListFragment newInstance(int num) {
    	ReportListFragment f = new ReportListFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments the fragment falls back to 0, the by-date report.
        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
        
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View rootView = inflater.inflate(R.layout.fragment_reportlist, container, false);
        
        tv_header = (TextView) rootView.findViewById(R.id.tv_header);
        
        lsv_report = (ListView) rootView.findViewById(android.R.id.list);
        // A new view starts its list again from the first page (setting the listener calls it).
        loadingMore = true;
        lsv_report.setOnScrollListener(mEndlessScrollListener);
   	                       
        return rootView;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Emptying the existing list on each activity creation makes the next load use fromIndex
        // 0, so initReportListView builds a fresh adapter instead of appending to stale rows.
        if (mNum == 0 || mNum == 2) {
        	if (driverReport == null) {
        		driverReport = new ArrayList<DriverReport>();
        	} else {
        		driverReport.clear();
        	}
        } else if (mNum == 1) {
        	if (driverReportByWeek == null) {
        		driverReportByWeek = new ArrayList<DriverReportByWeek>();
        	} else {
        		driverReportByWeek.clear();
        	}
        }        
        
        if (mNum == 0) { // by date        	
            if (tv_header != null) tv_header.setText(getString(R.string.col_date) + "             " + getString(R.string.col_total_trip) + "   " + getString(R.string.col_total_distance) + "    " + getString(R.string.col_total_fare) + "    " + getString(R.string.col_driver_revenue));
        	CallLoadDriverReportByDateTask();
        } else if (mNum == 1) { // by week
        	if (tv_header != null) tv_header.setText(getString(R.string.col_week) + "        " + getString(R.string.col_total_trip) + "   " + getString(R.string.col_total_distance) + "   " + getString(R.string.col_total_fare) + "    " + getString(R.string.col_driver_revenue));
        	CallLoadDriverReportByWeekTask();
        } else if (mNum == 2) { // by month
        	if (tv_header != null) tv_header.setText(getString(R.string.col_month) + "           " + getString(R.string.col_total_trip) + "   " + getString(R.string.col_total_distance) + "    " + getString(R.string.col_total_fare) + "     " + getString(R.string.col_driver_revenue));
        	CallLoadDriverReportByMonthTask();
        } 
	}
    
    @Override
	public void onPause() {
               
    	// dismiss the progress dialog and release the pending tasks
		if (driverReportByDateTask != null) driverReportByDateTask.onCancelled();
        // Calling onCancelled directly only runs its body: the dialog is dismissed and the field
        // cleared, so a later call can start a new task, while the background request keeps
        // running and its onPostExecute still follows.
        if (driverReportByWeekTask != null) driverReportByWeekTask.onCancelled();
        if (driverReportByMonthTask != null) driverReportByMonthTask.onCancelled();
        
		super.onPause();
	}
    
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    	    	    	
        if (mNum == 0 || mNum == 2) { // by date or month
        	// The position indexes the backing list directly because the adapter wraps that same
        	// list.
        	DriverReport selectedDriverReport = driverReport.get(position);            		
    		if (selectedDriverReport != null) {
    			
    			String selectedDate = selectedDriverReport.RequestedDate;
    			
    			if(selectedDate != null && !selectedDate.equals("")) {
    				
    				// The selection reaches ReportDetailsActivity through its static fields, set
    				// before startActivity. The week fields are zeroed so values from an earlier
    				// week selection do not carry over.
    				ReportDetailsActivity.selectedReportDate = selectedDate;
    				ReportDetailsActivity.reportYear = 0;
    				ReportDetailsActivity.reportWeek = 0;
    				ReportDetailsActivity.reportType = mNum;
    				ReportDetailsActivity.totalTrip = selectedDriverReport.TotalTrip;
    				    				
    				Intent intent = new Intent(getActivity().getApplicationContext(), ReportDetailsActivity.class);
	                startActivity(intent);	  
    			}
    		}            		
        } else if (mNum == 1) { // by week
        	DriverReportByWeek selectedDriverReport = driverReportByWeek.get(position);            		
    		if (selectedDriverReport != null) {
    			
    			int reportYear = selectedDriverReport.ReportYear;
    			int reportWeek = selectedDriverReport.ReportWeek;
    			
    			// Rows without a positive year and week open nothing.
    			if( reportYear > 0 && reportWeek > 0 ) {
    				
    				// The date is emptied so an earlier date or month selection does not carry
    				// over.
    				ReportDetailsActivity.selectedReportDate = "";
    				ReportDetailsActivity.reportYear = reportYear;
    				ReportDetailsActivity.reportWeek = reportWeek;
    				ReportDetailsActivity.reportType = mNum;
    				ReportDetailsActivity.totalTrip = selectedDriverReport.TotalTrip;
	                
	                Intent intent = new Intent(getActivity().getApplicationContext(), ReportDetailsActivity.class);
	                startActivity(intent);	
    			}    			    			
    		}
        }                    
    }
    
    private AbsListView.OnScrollListener mEndlessScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// The last row is visible when the rows above the window make up the rest. With 10
			// rows, 6 visible and the first visible at index 4, 10 − 6 = 4 ≤ 4, so the next page
			// is requested. Setting loadingMore first stops further scroll callbacks from starting
			// duplicate requests.
			if(!loadingMore && (totalItemCount - visibleItemCount) <= firstVisibleItem) {
            	loadingMore = true;
            	if (mNum == 0) {            		
            		CallLoadDriverReportByDateTask();
        		} else if (mNum == 1) {
        			CallLoadDriverReportByWeekTask();
        		} else if (mNum == 2) {
        			CallLoadDriverReportByMonthTask();
        		}                       	
            }
            
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
	};
    
    
 	private void CallLoadDriverReportByDateTask(){
 		
 		// While a task is pending the call does nothing. The retry button and the scroll listener
 		// can start a new load only because onPostExecute clears this field.
 		if (driverReportByDateTask == null) {
 			// The dialog text tells the first page apart from later pages by whether rows are
 			// already shown.
 			if (driverReport.size() == 0) {
 				openProgressDialog(getString(R.string.circle_progress_loading_text));
 			} else {
 				openProgressDialog(getString(R.string.circle_progress_loading_more_text));
 			}
				driverReportByDateTask = new DriverReportByDateTask();
 				driverReportByDateTask.execute();
 		}
 	}
    

	// ask driver report from Web Service
	private class DriverReportByDateTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Written on the background thread and read in onPostExecute; it is null when the request
		 * threw.
		 */
		DriverReportResult driverReportResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String token = AppSetting.getCurrent().CurrentLoginToken;
				int driverID = AppSetting.getCurrent().DriverId;
				
				// The current row count is the offset sent to the service, so each page continues
				// after the rows already shown. For example, after one full page of 10 rows the
				// next request asks from 10.
				fromIndex = driverReport.size();
				
				driverReportResult = WebService.getCurrent().GetDriverReportByDate(token, driverID, fromIndex);

				// Any exception here, including one from reading the result, is caught and
				// reported as a failure with a null result.
				return driverReportResult.IsSuccess;
				
			} catch (Exception ex) {	
				
				driverReportResult = null;		
				return false;
			}

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			// An empty message dismisses the dialog opened by CallLoadDriverReportByDateTask.
			openProgressDialog("");

			// The field is cleared before the result is handled, so the retry button below and the
			// scroll listener can start a new task.
			driverReportByDateTask = null;
			// A fragment taken off its activity meanwhile is left alone.
			if (!isAdded()) return;
			
			// A successful response with zero rows skips initReportListView, so loadingMore stays
			// true and paging ends.
			if (success) {
				
				int size = driverReportResult.driverReports.size();
				
				if (size > 0) {
					
					driverReport.addAll( driverReportResult.driverReports );
				
					// update listview					
					initReportListView();
					
				}

			} else {				
				// An INVALID_LOGIN_TOKEN error goes to the app-wide handler instead of a retry
				// dialog.
				if (driverReportResult != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(driverReportResult.ErrorMessage)) {

					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");

				} else if (driverReportByDateTask == null) {
					
					// Other failures, including a thrown exception, show an alert whose button
					// runs the same load again. fromIndex is recomputed from the unchanged list,
					// so the retry asks for the same page.
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.load_report_error)).setMessage(getString(R.string.failed_msg))
	                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	CallLoadDriverReportByDateTask();
	                    	dialog.dismiss();   	                        	                        
	                    }
	                }).create().show(); 					
					
				}	

				
			}
			
		}

		@Override
		protected void onCancelled() {

			// Mirrors the cleanup in onPostExecute, dismissing the dialog and freeing the task
			// slot, and leaves the list untouched.
			openProgressDialog("");

			driverReportByDateTask = null;			
			super.onCancelled();
		}
	}
	
 	/**
 	 * Same flow as the by-date loader, counting rows on the week list.
 	 */
 	private void CallLoadDriverReportByWeekTask(){
 		if (driverReportByWeekTask == null) {
 			if (driverReportByWeek.size() == 0) {
 				openProgressDialog(getString(R.string.circle_progress_loading_text));
 			} else {
 				openProgressDialog(getString(R.string.circle_progress_loading_more_text));
 			}
 			driverReportByWeekTask = new DriverReportByWeekTask();
 			driverReportByWeekTask.execute();
 		}
 	}
    

	// ask driver report from Web Service
	private class DriverReportByWeekTask extends AsyncTask<Void, Void, Boolean> {

		DriverReportByWeekResult driverReportByWeekResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String token = AppSetting.getCurrent().CurrentLoginToken;
				int driverID = AppSetting.getCurrent().DriverId;
				
				// The offset is counted on the week list, which only this grouping fills.
				fromIndex = driverReportByWeek.size();
				
				driverReportByWeekResult = WebService.getCurrent().GetDriverReportByWeek(token, driverID, fromIndex);

				return driverReportByWeekResult.IsSuccess;
				
			} catch (Exception ex) {			
				driverReportByWeekResult = null;			
				return false;
			}

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			openProgressDialog("");

			driverReportByWeekTask = null;		
			if (!isAdded()) return;
		
			if (success) {
				
				int size = driverReportByWeekResult.driverReports.size();
				
				if (size > 0) {
					
					driverReportByWeek.addAll( driverReportByWeekResult.driverReports );
				
					// update listview					
					initReportListView();
					
				}
			} else {
				
				if (driverReportByWeekResult != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(driverReportByWeekResult.ErrorMessage)) {

					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");

				} else {
					
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.load_report_error)).setMessage(getString(R.string.failed_msg))
	                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	CallLoadDriverReportByWeekTask();
	                    	dialog.dismiss();   	                        	                        
	                    }
	                }).create().show(); 					
					
				}	
				
				
			}
			
		}

		@Override
		protected void onCancelled() {

			openProgressDialog("");

			driverReportByWeekTask = null;			
			super.onCancelled();
		}
	}
	
	
 	/**
 	 * The month view pages through driverReport, the same list the date view uses. The two never
 	 * mix because a fragment shows a single grouping.
 	 */
 	private void CallLoadDriverReportByMonthTask(){
 		if (driverReportByMonthTask == null) {
 			if (driverReport.size() == 0) {
 				openProgressDialog(getString(R.string.circle_progress_loading_text));
 			} else {
 				openProgressDialog(getString(R.string.circle_progress_loading_more_text));
 			}
 			driverReportByMonthTask = new DriverReportByMonthTask();
 			driverReportByMonthTask.execute();
 		}
 	}
    

	// ask driver report from Web Service
	private class DriverReportByMonthTask extends AsyncTask<Void, Void, Boolean> {

		DriverReportResult driverReportResult = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String token = AppSetting.getCurrent().CurrentLoginToken;
				int driverID = AppSetting.getCurrent().DriverId;
				
				fromIndex = driverReport.size();
				
				// Month rows come back in the same result type as date rows, which is why both fit
				// in driverReport.
				driverReportResult = WebService.getCurrent().GetDriverReportByMonth(token, driverID, fromIndex);

				return driverReportResult.IsSuccess;
				
			} catch (Exception ex) {			
				driverReportResult = null;			
				return false;
			}

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			openProgressDialog("");

			driverReportByMonthTask = null;		
			if (!isAdded()) return;
		
			if (success) {
				
				int size = driverReportResult.driverReports.size();
				
				if (size > 0) {
					
					driverReport.addAll( driverReportResult.driverReports );
				
					// update listview					
					initReportListView();
					
				}
			} else {
				if (driverReportResult != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(driverReportResult.ErrorMessage)) {

					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");

				} else {
					
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.load_report_error)).setMessage(getString(R.string.failed_msg))
	                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	CallLoadDriverReportByMonthTask();
	                    	dialog.dismiss();   	                        	                        
	                    }
	                }).create().show(); 					
					
				}
				
			}
			
		}

		@Override
		protected void onCancelled() {

			openProgressDialog("");

			driverReportByMonthTask = null;			
			super.onCancelled();
		}
	}
    
    
    /**
     * Called only after rows were appended. When fromIndex is 0 this is the first page, so a new
     * adapter over the backing list is built and set. For later pages the existing adapter is only
     * notified, because the list it wraps has grown.
     */
    private void initReportListView() {
    	int totalLoadNum = 0;
    	if (mNum == 0) {
			totalLoadNum = driverReport.size();
			if (fromIndex == 0) {
				// An exception while building or setting the adapter is swallowed, leaving the
				// list without a new adapter.
				try {
					listViewByDateAdapter = new ListViewDriverReportByDateAdapter(getActivity(), R.layout.list_view_report_selectable, driverReport);					
					setListAdapter(listViewByDateAdapter);
				} catch (Exception e) {				
				}			
			} else if (totalLoadNum > fromIndex) {
				listViewByDateAdapter.notifyDataSetChanged();
			}
		} else if (mNum == 1) {
			totalLoadNum = driverReportByWeek.size();
			if (fromIndex == 0) {
				try {
					listViewByWeekAdapter = new ListViewDriverReportByWeekAdapter(getActivity(), R.layout.list_view_report_selectable, driverReportByWeek);					
					setListAdapter(listViewByWeekAdapter);					
				} catch (Exception e) {				
				}			
			} else if (totalLoadNum > fromIndex) {
				listViewByWeekAdapter.notifyDataSetChanged();
			}
		} else if (mNum == 2) {
			totalLoadNum = driverReport.size();
			if (fromIndex == 0) {
				try {
					listViewByMonthAdapter = new ListViewDriverReportByMonthAdapter(getActivity(), R.layout.list_view_report_selectable, driverReport);					
					setListAdapter(listViewByMonthAdapter);
				} catch (Exception e) {				
				}			
			} else if (totalLoadNum > fromIndex) {
				listViewByMonthAdapter.notifyDataSetChanged();
			}
		}	
    	
    	// Only a page of exactly 10 new rows re-enables paging. Going from 0 to 10 rows gives 10
    	// and clears loadingMore; going from 10 to 17 gives 7 and leaves it true, so scrolling no
    	// longer loads.
    	if ((totalLoadNum - fromIndex) == 10 && totalLoadNum > fromIndex) {// a full page was loaded, allow loading more
			loadingMore = false;
		}
    }
    
    
    /**
     * An empty message dismisses the current dialog, and any other message creates and shows a new
     * indeterminate, non-cancelable one. Only the latest dialog is kept in progressDialog.
     * Exceptions are swallowed, so a dismiss before any dialog exists, while progressDialog is
     * still null, has no effect.
     */
    private void openProgressDialog(String progressMsg) {

		try {

			if (progressMsg.equals("")) {

				progressDialog.dismiss();

			} else {

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle("");
				progressDialog.setMessage(progressMsg);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The content is replaced with the custom layout only after show.
				progressDialog.setContentView(R.layout.progressdialog);

			}
		} catch (Exception ex) {

		}
	}
    
    
}
