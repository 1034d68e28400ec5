/*
 * Shows the driver's rental offers for one chosen day as a list that grows while the user scrolls.
 * A button click and each onResume empty the list and start ListOfferTask. The task fetches the
 * whole day from WebService, and onPostExecute appends only the offers past fromIndex before
 * initListView binds or refreshes the adapter. The listOfferTask field allows one fetch at a time,
 * and the loadingMore flag lets the scroll listener start the next page only after a page of
 * exactly 10 new offers. Tapping a row passes the offer and day to OfferDetailActivity through a
 * static setter.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.RentalOfferInfo;
import com.valsabex.driver.WebService.RentalOfferInfoResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OfferListFragment extends ListFragment {
    int mNum;
    /**
     * Starts true so scrolling loads nothing until initListView has added a full page. The scroll
     * listener sets it back to true as it starts each next page, so one scroll gesture can't start
     * a second load.
     */
    boolean loadingMore = true;
    // Store instance variables
    Date selectedDate;
    TextView tv_header;
    EditText edt_selectDate;
    Button btn_view_offer;
	ListView lsv_offer;
    /**
     * Number of offers already listed when the current fetch started; onPostExecute and
     * initListView both compare against it.
     */
    int fromIndex;
	List<RentalOfferInfo> listRentalOfferInfos;
	ListViewOfferAdapter listViewOfferAdapter;
	ProgressDialog progressDialog;

    static OfferListFragment newInstance(int num) {
    	OfferListFragment f = new OfferListFragment();

        // Supply num as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Shared by the picker and updateLabel, so the picker reopens on the day last chosen; it
     * starts at today, like the field's text.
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
     * Non-null only while a fetch runs; LoadListOfferTask starts nothing while it is set.
     */
    ListOfferTask listOfferTask = null;

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
    }

    /**
     * The Fragment's UI is a fragment_offerlist.xml inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_offerlist, container, false);

        tv_header = (TextView) v.findViewById(R.id.tv_header);
        
        // Add the listener to the ListView (load more items when the end of the list is reached).
        lsv_offer = (ListView)v.findViewById(android.R.id.list);
        lsv_offer.setOnScrollListener(mEndlessScrollListener);
        
        edt_selectDate = (EditText)v.findViewById(R.id.edt_selectDate);
        // The field starts at today, so the first onResume loads today's offers without any
        // picking.
        String strSelectDate = utils.dateFormat(new Date());
		edt_selectDate.setText(strSelectDate);
		edt_selectDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openDatePickerDialog();				
			}
			
		});
        
        btn_view_offer = (Button)v.findViewById(R.id.btn_view_offer);
		
		addListenerOnViewOfferButton();

        return v;
    }
    
    private void openDatePickerDialog()
	{
		new DatePickerDialog(getActivity(), getDate,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
    
    /**
     * Only rewrites the field; the list is not reloaded until the button is pressed.
     */
    private void updateLabel() {    	
    	Date selectDate = myCalendar.getTime();
    	String strSelectDate = utils.dateFormat(selectDate);
        edt_selectDate.setText(strSelectDate);
    }
    
    private void addListenerOnViewOfferButton() 
	{		
		btn_view_offer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Empties the list and tells any adapter at once, so old rows vanish and
				// LoadListOfferTask sees size 0, shows the first-load message and starts at
				// fromIndex 0.
				tv_header.setText("");
				if (listRentalOfferInfos == null)
				{
					listRentalOfferInfos = new ArrayList<RentalOfferInfo>();
				}
				else
				{
					listRentalOfferInfos.clear();
				}
				
				if (listViewOfferAdapter != null)
				{					
					listViewOfferAdapter.notifyDataSetChanged();
				}
				CallLoadListOfferTask();				
			}
		});		
	}
    
    private void CallLoadListOfferTask()
	{
		String strSelectedDate = edt_selectDate.getText().toString().trim();
		// A blank field shows a validation message and skips the fetch.
		if (strSelectedDate.equals(""))
		{			
			if (tv_header != null)
			{
				tv_header.setText(getString(R.string.edt_select_date_validate));
			}
		}
		else
		{
			// selectedDate is set before the task starts, because doInBackground reads the field
			// when it runs.
			selectedDate = utils.dateFormatVi(strSelectedDate);
			LoadListOfferTask();
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		// First resume creates the list and checks the date field. Later resumes reload the same
		// selectedDate from offset 0 without reading the field again.
		if (listRentalOfferInfos == null)
		{
			listRentalOfferInfos = new ArrayList<RentalOfferInfo>();
			CallLoadListOfferTask();
		}
		else
		{
			listRentalOfferInfos.clear();
			if (listViewOfferAdapter != null)
			{
				listViewOfferAdapter.notifyDataSetChanged();
			}
			LoadListOfferTask();
		}        
	}
    
    @Override
	public void onPause() {
		// The fetch is cancelled so its result is dropped. onCancelled clears listOfferTask and
		// dismisses the dialog at once, so the next onResume can start a load.
		if (listOfferTask != null)
		{
			listOfferTask.cancel(true);
			listOfferTask.onCancelled();			
		}
		
		super.onPause();
	}

    /**
     * Start an OfferDetailActivity for the clicked row.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// position indexes listRentalOfferInfos, the list the adapter shows.
    	RentalOfferInfo selectedOffer = listRentalOfferInfos.get(position);
    	if (selectedOffer != null)
    	{    		
    		OfferDetailActivity.setSelectedOffer(selectedOffer, selectedDate);
            
            Intent intent = new Intent(getActivity().getApplicationContext(), OfferDetailActivity.class);
        	startActivity(intent);    	
    	}
    }
    
    private void LoadListOfferTask()
	{
    	if (listOfferTask == null)
		{
    		// An empty list means a first load, and anything else means a next page; only the
    		// dialog text differs.
    		if (listRentalOfferInfos.size() == 0)
			{
				openProgressDialog(getString(R.string.circle_progress_loading_text));
			}
			else
			{
				openProgressDialog(getString(R.string.circle_progress_loading_more_text));
			}
    		// The answer holds the whole day, so a later page adds only the offers past the ones
    		// already listed.
    		fromIndex = listRentalOfferInfos.size();
    		listOfferTask = new ListOfferTask();
    		listOfferTask.execute();
		}		
	}
    
	private class ListOfferTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Kept on the task so onPostExecute can read the offers or the error message after the
		 * background step.
		 */
		RentalOfferInfoResult result = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success;
			try
			{
				String loginToken = AppSetting.getCurrent().CurrentLoginToken;
				
				Date mDate = selectedDate;
				// With no day chosen, an empty result and false are returned without a call.
				if (mDate != null)
				{
					result = WebService.getCurrent().GetDriverOffersByDay(loginToken, mDate);
			        success = result.IsSuccess;
				}
				else
				{
					result = new RentalOfferInfoResult();
			        success = false;
				}				
			}
			catch(Exception ex)
			{
				// A null result marks an exception and is the only case that offers the retry
				// dialog below.
				result = null;
				success = false;				
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Dismisses first and clears the field, so a retry or a scroll can start a new task.
			openProgressDialog("");
			listOfferTask = null;
			
			if (success)
			{
				if (result.listRentalOfferInfos != null)
				{				
					int count = result.listRentalOfferInfos.size();
					
					// Example: 10 offers listed, and the server now returns 15, so subList(10, 15)
					// appends 5. If it returns 10 or fewer, nothing is added and loadingMore stays
					// true, so scrolling stops fetching.
					if (count > fromIndex)
					{
						listRentalOfferInfos.addAll(result.listRentalOfferInfos.subList(fromIndex, count));
					
						initListView();
					}
					else
					{							
						if (listRentalOfferInfos != null)
						{
							if (listRentalOfferInfos.size() < 1)
							{
								tv_header.setText(getString(R.string.no_record_msg));
							}								
						}
					}						
				}
				else
				{
					if (listRentalOfferInfos != null)
					{
						if (listRentalOfferInfos.size() < 1)
						{
							tv_header.setText(getString(R.string.no_record_msg));
						}
					}						
				}						
			}
			else
			{
				// An invalid token is handed to the app object. A null result offers a retry that
				// continues from the current list size. Other failures show nothing.
				if (result != null && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN"))
				{
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", 
							"INVALID_LOGIN_TOKEN");
				}						
				else if (result == null)
				{
					new AlertDialog.Builder(getActivity())
	    			.setTitle(getString(R.string.load_list_offers_error))
	    			.setMessage(getString(R.string.failed_msg))
	    			.setPositiveButton(getString(R.string.btn_confirm_again), new android.content.DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					LoadListOfferTask();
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
			// Called from onPause and again when the cancelled fetch ends; only the first call,
			// while this is still the current task, clears the field and the dialog.
			if (listOfferTask == this)
			{
				openProgressDialog("");
				listOfferTask = null;
			}
			super.onCancelled();
		}
	}
    
    private void initListView() 
	{		
		// Called only after offers were appended, so count is above fromIndex here.
		int count = listRentalOfferInfos.size();
		
		// The first page creates the adapter and sets it on the list. Later pages only notify the
		// existing adapter.
		if (fromIndex == 0)
		{
			try
			{				
				listViewOfferAdapter = new ListViewOfferAdapter(getActivity(), R.layout.listview_offer, listRentalOfferInfos);
				setListAdapter(listViewOfferAdapter);
            }
			catch (Exception ex)
			{						
			}		    				
		}
		else
		{
			if (count > fromIndex)
			{
				listViewOfferAdapter.notifyDataSetChanged();
			}
		}
		
		// A full page of 10 items means more may be available
		if (count - fromIndex == 10)
		{
			if (count > fromIndex)
			{
				loadingMore = false;
			}			
		}		
	}
    
    /**
     * An empty message dismisses the current dialog, and any other message opens a new one in its
     * place. Any exception is swallowed, including a dismiss before any dialog exists.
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
    			// The custom layout replaces the dialog's content after show.
    			progressDialog.setContentView(R.layout.progressdialog);
    		}
		}
		catch (Exception ex)
		{			
		}
    }
    
    private AbsListView.OnScrollListener mEndlessScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	if (loadingMore == false)
        	{
        		// Example: 20 rows with 6 visible give rest 14, so the load starts once the first
        		// visible row is 14 or more, that is, when the last row shows.
        		int rest = totalItemCount - visibleItemCount;
            	if (rest <= firstVisibleItem)
            	{            		
            		loadingMore = true;

					LoadListOfferTask();
            	}	            	
        	}
        }
    };    
}
