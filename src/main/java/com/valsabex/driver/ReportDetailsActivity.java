/*
 * Shows one period's driver trip report as a list that loads page by page from the web service.
 * The public static fields hold the report parameters, which the background task reads to choose a
 * web service call. onResume empties the list and starts the first load. Each
 * LoadListOfTripDetailsTask asks for the trips after those already held, appends them and rebinds
 * the list. Scrolling to the end starts the next page while fewer than totalTrip trips are loaded.
 * Tapping a trip passes it through a static field to DriverJourneyHistoryActivity.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReportTripDetails;
import com.valsabex.driver.WebService.DriverReportTripDetailsResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsActivity extends FragmentActivity {
    /**
     * Any value outside 0 to 3 matches no branch in doInBackground, so the result stays null, the
     * task throws, and the retry dialog is shown.
     */
    public static int reportType = 0;//0=By Date, 1=By Week, 2=By Month, 3=Other
    public static int reportYear = 0;
    public static String reportFromDate;
    public static String reportToDate;
    /**
     * Paging goes on only while fewer trips than this are loaded, so a zero value stops after the
     * first page.
     */
    public static int totalTrip = 0;
    public static String selectedReportDate;
    public static int reportWeek;

    List<DriverReportTripDetails> driverReportTripDetailsList;
    ListViewDriverReportTripDetailsAdapter listViewAdapter;

    ActionBar actionBar;

    TextView tv_header, tv_empty;
    ListView lsv_tripDetails;

    int fromIndex;//used for paging trip details, set to the number of trips already loaded
    /**
     * Starts true, so scroll events before the first page loads are ignored; only bindListView
     * sets it false, and only when more trips remain.
     */
    boolean loadingMore = true;
    /**
     * Non-null while a load is running; CallLoadListOfTripDetailsTask checks it so two loads never
     * overlap.
     */
    LoadListOfTripDetailsTask loadListOfTripDetailsTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_reportdetails);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        actionBar = getActionBar();
        driverReportTripDetailsList = new ArrayList<DriverReportTripDetails>();
        lsv_tripDetails =(ListView) findViewById(R.id.lsv_tripDetails);
        lsv_tripDetails.setOnScrollListener(mEndlessScrollListener);

        lsv_tripDetailsItemClickListener();

        tv_empty =(TextView) findViewById(R.id.tv_tripDetailsEmpty);
        tv_empty.setVisibility(View.INVISIBLE);
        tv_header =(TextView) findViewById(R.id.tv_tripDetailsHeader);
        tv_header.setText(getString(R.string.col_date)+"                  "+getString(R.string.col_distance)+"         "+getString(R.string.col_fare)+"          "+getString(R.string.col_driver_revenue));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared isDriverFree flag to true on every resume of this screen.
        ValsaBexDriverApp.applicationData.isDriverFree = true;
        setActionBarTitleStyle();
        // The list is rebuilt from index 0 on every resume, including a return from the journey
        // history screen. Notifying the adapter keeps it from showing rows that were just cleared.
        driverReportTripDetailsList.clear();
        if (listViewAdapter != null)
            listViewAdapter.notifyDataSetChanged();
        fromIndex = 0;
        CallLoadListOfTripDetailsTask();
    }
    @Override
    protected void onDestroy() {
        // A load still running would end on a screen that is gone.
        if (loadListOfTripDetailsTask != null)
            loadListOfTripDetailsTask.cancel(true);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // The shared static report state and the paging flag are reset so the next visit does not
        // reuse this report's date or trip count.
        selectedReportDate = "";
        driverReportTripDetailsList.clear();
        if(listViewAdapter!=null)
            listViewAdapter.clear();
        totalTrip=0;
        loadingMore = true;
        super.onBackPressed();
    }
    private void setActionBarTitleStyle(){
        //set action bar title
        actionBar.setTitle(" "+getString(R.string.title_activity_report_details)+" ");
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayHomeAsUpEnabled(true);//for back button
        //set actionbar title style
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTitle = (TextView) findViewById(titleId);
        actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
        actionbarTitle.setTextSize(20);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //***Code for Load List Of Trip Details
    private class LoadListOfTripDetailsTask extends AsyncTask<Void, Void, Boolean> {
        DriverReportTripDetailsResult driverReportTripDetailsResult = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String CurrentLoginToken = AppSetting.getCurrent().CurrentLoginToken;
                int DriverId = AppSetting.getCurrent().DriverId;
                // The next page starts after the trips already held. For example, with 20 trips
                // loaded, the request asks from index 20. This also sets fromIndex, which
                // bindListView reads.
                fromIndex = driverReportTripDetailsList.size();
                if(reportType == 0)//By Date
                    driverReportTripDetailsResult = WebService.getCurrent().GetDriverReportByDate_TripDetails(CurrentLoginToken, DriverId, selectedReportDate, fromIndex);
                else if(reportType == 1)//By week
                    driverReportTripDetailsResult = WebService.getCurrent().GetDriverReportByWeek_TripDetails(CurrentLoginToken, DriverId, reportYear, reportWeek, fromIndex);
                else if(reportType == 2)//By Month
                    driverReportTripDetailsResult = WebService.getCurrent().GetDriverReportByMonth_TripDetails(CurrentLoginToken, DriverId, selectedReportDate, fromIndex);
                else if(reportType == 3)//By Other
                    driverReportTripDetailsResult = WebService.getCurrent().GetDriverReportByOther_TripDetails(CurrentLoginToken, DriverId, reportFromDate, reportToDate, fromIndex);

                // A null result also throws here and ends in the catch, which clears the result.
                // Because of that, onPostExecute takes the retry branch and not the token branch.
                return driverReportTripDetailsResult.IsSuccess;
            }catch(Exception ex){
                driverReportTripDetailsResult = null;
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // An empty message only dismisses the current progress dialog.
            showProgress("");
            loadListOfTripDetailsTask = null;
            if (success) {
                // An empty page adds nothing, but bindListView still runs, so an empty first load
                // shows the empty-text view.
                int iSize = driverReportTripDetailsResult.driverReportTripDetailsList.size();
                if(iSize>0) {
                    driverReportTripDetailsList.addAll(driverReportTripDetailsResult.driverReportTripDetailsList);
                }
                bindListView();
            } else {
                // Driver Received Invalid Token Message from Web Service
                if(driverReportTripDetailsResult!=null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(driverReportTripDetailsResult.ErrorMessage)){
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage","INVALID_LOGIN_TOKEN");
                }
                else{
                    //Alert Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportDetailsActivity.this);
                    builder.setTitle(getString(R.string.load_history_journey_error));
                    builder.setMessage(getString(R.string.failed_msg));
                    builder.setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry can start a new task because loadListOfTripDetailsTask was
                            // already cleared above.
                            CallLoadListOfTripDetailsTask();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
        @Override
        protected void onCancelled() {
            // A cancelled task still clears the progress dialog and the task reference, so a later
            // call can load again.
            showProgress("");
            loadListOfTripDetailsTask = null;
            super.onCancelled();
        }
    }
    //Set on scroll listener
    private AbsListView.OnScrollListener mEndlessScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loadingMore)
                return;
            else {
                // This is true when the last rows are on screen. For example, with 20 items, 8
                // visible and the first visible at 12, 20 - 8 = 12 ≤ 12, so the next page loads.
                // Setting loadingMore first stops further scroll events from asking again.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
                    loadingMore = true;
                    CallLoadListOfTripDetailsTask();
                }
            }
        }
    };
    //***Method
    private void CallLoadListOfTripDetailsTask(){
        // While a task is running, extra calls are dropped rather than queued.
        if (loadListOfTripDetailsTask == null) {
            //Show progress dialog when loading first time, else show loading more message
            if(driverReportTripDetailsList.size()==0)
                showProgress(getString(R.string.circle_progress_loading_text));
            else
                showProgress(getString(R.string.circle_progress_loading_more_text));
            //Call Load Trip Task
            loadListOfTripDetailsTask = new LoadListOfTripDetailsTask();
            loadListOfTripDetailsTask.execute();
        }
    }
    private void bindListView(){
        int iSize = driverReportTripDetailsList.size();
        if(iSize > 0 && lsv_tripDetails != null){
            tv_header.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.INVISIBLE);
            // On the first page the adapter is built around the same list the task appends to.
            // Later pages only need a notify, and only when the page actually added rows.
            if (fromIndex == 0){
                listViewAdapter = new ListViewDriverReportTripDetailsAdapter(this, R.layout.list_view_report_details_selectable, driverReportTripDetailsList);
                lsv_tripDetails.setAdapter(listViewAdapter);
            } else if (fromIndex < iSize)
                listViewAdapter.notifyDataSetChanged();
            // For example, 40 of 45 trips loaded turns scroll paging back on, while 45 of 45
            // leaves it off.
            if(iSize < totalTrip)
                loadingMore = false;
        }
        else{
            // With no trips, the adapter is detached and the empty message replaces the column
            // header.
            lsv_tripDetails.setAdapter(null);
            tv_header.setVisibility(View.INVISIBLE);
            tv_empty.setVisibility(View.VISIBLE);
        }
    }
    private void lsv_tripDetailsItemClickListener(){
        lsv_tripDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the activity's list directly, because the adapter was built
                // on that same list.
                DriverReportTripDetails objtrip = driverReportTripDetailsList.get(position);
                // Only trips with a positive TripId open the journey history screen. The chosen
                // trip is handed over through that screen's static field, not the Intent.
                if(objtrip!=null && objtrip.TripId > 0){
                    DriverJourneyHistoryActivity.tripDetails = objtrip;
                    // if this is a valid journey, launch journey history to show details
                    Intent i = new Intent(ReportDetailsActivity .this, DriverJourneyHistoryActivity.class);
                    startActivity(i);
                }
            }
        });
    }
    //Progress dialog
    private CircleProcessingDialog processingDialog;
    /**
     * Dismisses any dialog already shown, then shows a new one only for a non-empty message. The
     * text goes into shared app data, not into the dialog. Any exception here is swallowed, so a
     * progress dialog may fail to appear without notice.
     */
    private void showProgress(String strMsg) {
        try {
            if(processingDialog != null)
                processingDialog.dismiss();//close current progress dialog if it still showing

            if(!strMsg.equals("")){//if message =empty then hide the dialog box
                ValsaBexDriverApp.applicationData.processingMsg = strMsg;
                FragmentManager fm = getFragmentManager();
                processingDialog = new CircleProcessingDialog();
                processingDialog.show(fm, "processing");
            }
        } catch (Exception ex) {
        }
    }




}
