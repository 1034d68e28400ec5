/*
 * Lets the driver pick a from and a to date, fetches a driver report for that range in the
 * background, and shows its four totals in a panel. Tapping the panel opens ReportDetailsActivity.
 * One date picker and calendar serve both fields, and two flags record which field it should fill.
 * A click on Calculate checks the range, and CallLoadDriverReportByOtherTask runs one task at a
 * time. The task's onPostExecute stores the result, and initReportListView draws it. Header text
 * and the totals panel are filled only when mNum is 3.
 */
package com.valsabex.driver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReportByOtherResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.Calendar;
import java.util.Date;

public class ReportByOtherFragment extends ListFragment {
    int mNum;
    // Store instance variables
    EditText edt_fromDate, edt_toDate;
    Button btn_calculate_report;
    /**
     * Copied from the fields on Calculate and read by the background task. They are emptied after
     * a success and kept after a failure, so a retry sends the same range.
     */
    String selectedFromDate, selectedToDate;
    TextView tv_header, tv_text1, tv_text2, tv_text3, tv_text4;
    FrameLayout fl_reportResult;
    DriverReportByOtherResult driverReportByOthers;
    ProgressDialog progressDialog;
    /**
     * Set by the field click listeners, so exactly one is true while the picker is open.
     * updateLabel fills the marked field and then clears both.
     */
    boolean edt_fromDate_click = false;
	boolean edt_toDate_click = false;

    static ReportByOtherFragment newInstance(int num) {
    	ReportByOtherFragment f = new ReportByOtherFragment();

        // Supply num as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Shared by both fields, so the picker opens on the last date picked for either one.
     */
    Calendar myCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener getDate = new DatePickerDialog.OnDateSetListener() {
    	@Override public void onDateSet(DatePicker view, int year, int monthOfYear,
    			int dayOfMonth) {
    		myCalendar.set(Calendar.YEAR, year);
    		myCalendar.set(Calendar.MONTH, monthOfYear);
    		myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
    	}

    };
    
    /**
     * Non-null while a fetch runs; CallLoadDriverReportByOtherTask starts nothing while it is set.
     */
    DriverReportByOtherTask driverReportByOtherTask = null;

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
    }

    /**
     * The Fragment's UI is a fragment_reportbyother.xml inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_reportbyother, container, false);
        
        tv_header = (TextView) v.findViewById(R.id.tv_header); 
        
        btn_calculate_report = (Button)v.findViewById(R.id.btn_calculate_report);
        btn_calculate_report.setOnClickListener(btn_calculate_report_clickListener);
        
        tv_text1 = (TextView) v.findViewById(R.id.Text1);
        tv_text2 = (TextView) v.findViewById(R.id.Text2);
        tv_text3 = (TextView) v.findViewById(R.id.Text3);
        tv_text4 = (TextView) v.findViewById(R.id.Text4);
        
        fl_reportResult = (FrameLayout)v.findViewById(R.id.fl1);
		fl_reportResult.setOnClickListener(fl_reportResult_clickListener);
		// Hidden until initReportListView has totals to show.
		fl_reportResult.setVisibility(FrameLayout.INVISIBLE);
        
        String strFromDate = utils.dateFormat(new Date());		
		edt_fromDate = (EditText)v.findViewById(R.id.edt_fromDate);		
		edt_fromDate.setText(strFromDate);
		edt_fromDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				edt_fromDate_click = true;
				edt_toDate_click = false;
				openDatePickerDialog();				
			}
			
		});
		
		edt_toDate = (EditText)v.findViewById(R.id.edt_toDate);
		// Both fields start at today, so the default range is one day.
		edt_toDate.setText(strFromDate);
		edt_toDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				edt_toDate_click = true;
				edt_fromDate_click = false;
				openDatePickerDialog();				
			}
			
		});

        return v;
    }
    
    private void openDatePickerDialog()
	{
		new DatePickerDialog(getActivity(), getDate,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
    
    /**
     * Example: tapping the to field and picking a date writes only edt_toDate. Clearing both flags
     * means a later date set with no field marked changes neither field.
     */
    private void updateLabel() {    	
    	Date fromDate = myCalendar.getTime();
    	String strFromDate = utils.dateFormat(fromDate);
		if (edt_fromDate_click)
		{
			edt_fromDate.setText(strFromDate);
		}
		if (edt_toDate_click)
		{
			edt_toDate.setText(strFromDate);
		}
		
		edt_fromDate_click = false;
		edt_toDate_click = false;
    }
    
    private View.OnClickListener btn_calculate_report_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// Old totals are hidden first, so a rejected range never shows results from an earlier
			// range.
			fl_reportResult.setVisibility(FrameLayout.INVISIBLE);
			
			selectedFromDate = edt_fromDate.getText().toString().trim();
			selectedToDate = edt_toDate.getText().toString().trim();
			// If either field is blank, nothing happens and no message is shown.
			if (selectedFromDate != null && !selectedFromDate.equals("")
					&& selectedToDate != null && !selectedToDate.equals(""))
			{
				Date fromDate = utils.dateFormatVi(selectedFromDate);
				Date toDate = utils.dateFormatVi(selectedToDate);

				// Only a from date after the to date is rejected; equal dates pass as a one-day
				// report.
				if (fromDate.compareTo(toDate) > 0)
				{
					if (tv_header != null)
					{
						tv_header.setText(getString(R.string.from_date_after_to_date));
					}
				}
				else
				{
					CallLoadDriverReportByOtherTask();
				}
			}
		}
	};
	
	private View.OnClickListener fl_reportResult_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// Works only once a report is loaded. It passes the range the server echoed back, not
			// the field text, through ReportDetailsActivity's static fields, set before the
			// activity starts. Year and week are zero, and reportType is mNum.
			if (driverReportByOthers != null)
			{
				String selectedFromDate = driverReportByOthers.RequestedFromDate.trim();
				String selectedToDate = driverReportByOthers.RequestedToDate.trim();
				if (selectedFromDate != null && !selectedFromDate.equals("")
						&& selectedToDate != null && !selectedToDate.equals(""))
				{
					ReportDetailsActivity.selectedReportDate = "";
					ReportDetailsActivity.reportFromDate = selectedFromDate;
					ReportDetailsActivity.reportToDate = selectedToDate;
					ReportDetailsActivity.reportYear = 0;
					ReportDetailsActivity.reportWeek = 0;
					ReportDetailsActivity.reportType = mNum;
					ReportDetailsActivity.totalTrip = driverReportByOthers.TotalTrip;
					
					Intent intent = new Intent(getActivity().getApplicationContext(), ReportDetailsActivity.class);
		        	startActivity(intent);				
				}
			}
		}
	};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Reset so a panel tap before any load does nothing.
        driverReportByOthers = null;
        
        if (mNum == 3)
		{			
			if (tv_header != null)
			{
				tv_header.setText(getString(R.string.other_report_header_hint));
			}			
		}
    }
    
    private void initReportListView() 
	{		
    	if (mNum == 3)
    	{    		
    		if (driverReportByOthers != null)
    		{   
	    		if (tv_header != null)
	    		{
					// The column titles go into the header, with fixed runs of spaces to line them
					// up over the four values below.
					tv_header.setText(getString(R.string.col_total_trip)
							+ "     "
							+ getString(R.string.col_total_distance)
							+ "       "
							+ getString(R.string.col_total_fare)
							+ "       "
							+ getString(R.string.col_driver_revenue));
	    		}
					
				tv_text1.setText(String.valueOf(driverReportByOthers.TotalTrip));						
				tv_text2.setText(String.valueOf(utils.decimalFormat(driverReportByOthers.TotalDistance, "#,###.#")));						
				tv_text3.setText(String.valueOf(utils.decimalFormat(driverReportByOthers.TotalFare, "#,###")));						
				tv_text4.setText(String.valueOf(utils.decimalFormat(driverReportByOthers.DriverRevenue, "#,###")));						
							 															
				fl_reportResult.setVisibility(FrameLayout.VISIBLE);
    		}
    		else
    		{
    			if (tv_header != null)
    			{
    				tv_header.setText(getString(R.string.have_no_record_msg));
    			}
    			// With no stored result, the no-record text shows and the panel stays hidden.
    			fl_reportResult.setVisibility(FrameLayout.INVISIBLE);
    		}
    	}
	}
    
    private void CallLoadDriverReportByOtherTask()
	{
    	if (driverReportByOtherTask == null)
		{
    		// Cleared before the fetch, so a failed or rejected answer can't leave the previous
    		// report in place.
    		driverReportByOthers = null;
    		
    		openProgressDialog(getString(R.string.circle_progress_loading_text));
    		
			driverReportByOtherTask = new DriverReportByOtherTask();
			driverReportByOtherTask.execute();
		}		
	}
    
    private class DriverReportByOtherTask extends AsyncTask<Void, Void, Boolean>
	{
    	DriverReportByOtherResult driverReportByOtherResult = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess;
			try
			{
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;
				int DriverID = AppSetting.getCurrent().DriverId;
				// The range strings are sent as typed, together with the login token and driver id
				// from the app settings.
				driverReportByOtherResult = WebService.getCurrent().GetDriverReportByOther(loginToken, DriverID, selectedFromDate, selectedToDate);						
				isSuccess = driverReportByOtherResult.IsSuccess;			
			}
			catch(Exception ex)
			{
				driverReportByOtherResult = null;
				isSuccess = false;	
			}
	        
			return isSuccess;		
		}
		
		@Override
		protected void onPostExecute(final Boolean success)
		{			 
			// Dismisses the dialog and frees the task slot before anything else, so the retry
			// button can start a new fetch.
			openProgressDialog("");
			driverReportByOtherTask = null;
			// A fragment taken off its activity meanwhile is left alone.
			if (!isAdded()) return;

			if (success)
			{
				// A result whose DriverId is not above 0 is not stored. driverReportByOthers stays
				// null from CallLoadDriverReportByOtherTask, so initReportListView shows the
				// no-record message.
				selectedFromDate = selectedToDate = "";
				if (driverReportByOtherResult.DriverId > 0)
				{
					driverReportByOthers = driverReportByOtherResult;
				}				
				
				initReportListView();
			}
			else
			{
				// An invalid token goes to the app. Any other failure offers a retry, which reuses the
				// range because it is not emptied on failure.
				if (driverReportByOtherResult != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(driverReportByOtherResult.ErrorMessage))
				{
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", 
							"INVALID_LOGIN_TOKEN");
				}
				else
				{
					new AlertDialog.Builder(getActivity())
	    			.setTitle(getString(R.string.load_report_error))
	    			.setMessage(getString(R.string.failed_msg))
	    			.setPositiveButton(getString(R.string.btn_confirm_again), new android.content.DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					CallLoadDriverReportByOtherTask();
	    					dialog.dismiss();
	    				}
	    			})				
	    			.create().show();					
				}
			}		
		}	
		
		@Override
		protected void onCancelled()
		{
			// Does the same dialog and field cleanup as onPostExecute, so another fetch can start.
			openProgressDialog("");
			driverReportByOtherTask = null;
			super.onCancelled();
		}
	}
	
	/**
	 * An empty message dismisses the current dialog, and any other message opens a new
	 * non-cancelable one in its place. Any exception is swallowed, including a dismiss before any
	 * dialog exists.
	 */
	private void openProgressDialog(String msg)
    {
    	try
		{
    		if (msg.equals(""))
    		{
    			progressDialog.dismiss();
    		}
    		else
    		{
    			progressDialog = new ProgressDialog(getActivity());

    			progressDialog.setTitle("");
    			progressDialog.setMessage(msg);
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(false); //block BACK button on device
    			progressDialog.show();    			
    			progressDialog.setContentView(R.layout.progressdialog);
    		}
		}
		catch (Exception ex)
		{			
		}
    }
}
