/*
 * Shows one bookmark, taken from the app-wide selection, and lets the driver who owns it delete it
 * or open it for editing. Each resume re-reads the selection and the current driver id, fills in
 * the name, address and notes, and hides the delete and adjust buttons unless the bookmark's
 * driver id matches. Delete asks for confirmation and then runs a background web-service call. On
 * success the bookmark is removed from the app-wide cache and the selection cleared, so the list
 * screen no longer shows it when it splits the cache again. The isDriverFree flag is false while a
 * delete runs and true again when it ends or is cancelled.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

public class LocationBookmarkDetailActivity extends BaseActivity 
{	
	/**
	 * Filled by initialVariables on each resume; isMyLocationBookmark decides whether the delete
	 * and adjust buttons are visible.
	 */
	LocationBookmark selectedLocationBookmark = null;
	int driverID = 0;
	boolean isMyLocationBookmark = false;
	

	ActionBar actionBar;
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmarkdetail);
     
        // this line of code is to active the actionbar in the activity 
        actionBar = getActionBar();
    }
	
	@Override
    protected void onResume() 
    {
        super.onResume();
        // The app-wide current activity points here only between onResume and onPause.
        ValsaBexDriverApp.setCurrentActivity(this);	
       
        //init global application variables        
        ValsaBexDriverApp.applicationData.isDriverFree = true;
               
        // Initialize the global variables
      	initialVariables();
      	
      	//Init UI
      	setInfoToScreen();
      	addListenerOnDeleteButton();
      	addListenerOnAdjustButton();
      	addListenerOnExitButton();
      	
      	setActionBarTitleStyle();
    }
	
	private void setActionBarTitleStyle() {
    	// The title is prefixed with three spaces, and the platform title view is styled only if
    	// it is found by name.
    	actionBar.setTitle("   " + getString(R.string.title_activity_location_bookmark_detail));
		actionBar.setIcon(R.drawable.logo);
		actionBar.setDisplayHomeAsUpEnabled(true); 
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
            case android.R.id.home:
                // app icon in action bar clicked; go home	  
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
    protected void onStop() {
		super.onStop();		
	}
		
	/**
	 * If the application data is null, the selection and ownership flag keep their earlier values.
	 */
	private void initialVariables(){
		driverID =  AppSetting.getCurrent().DriverId;
		
		if(ValsaBexDriverApp.applicationData != null){
			selectedLocationBookmark = ValsaBexDriverApp.applicationData.selectedLocationBookmark;
			if(selectedLocationBookmark != null && selectedLocationBookmark.getDriverId() == driverID) isMyLocationBookmark = true;
		}
	}
		
	/**
	 * With no selection the text views keep their layout defaults; long notes scroll inside their
	 * own view.
	 */
	private void setInfoToScreen(){			
	      	if(selectedLocationBookmark != null){
	      		TextView tv_lb_name = (TextView) findViewById(R.id.tv_lb_name);
	      		tv_lb_name.setText(selectedLocationBookmark.getLBName());
	      	
	      		TextView tv_lb_address = (TextView) findViewById(R.id.tv_lb_address);
	      		tv_lb_address.setText(selectedLocationBookmark.getAddress());
	      	
	      		TextView tv_lb_notes = (TextView) findViewById(R.id.tv_lb_notes);
	      		tv_lb_notes.setText(selectedLocationBookmark.getNotes());
	  	      			  	      	
	      		tv_lb_notes.setMovementMethod(new ScrollingMovementMethod());
      	}
	}
	
	public void addListenerOnDeleteButton() {
		Button btn_delete_lb = (Button) findViewById(R.id.btn_delete_lb);
		// The button is made invisible, not removed, so the layout keeps its space.
		if (!isMyLocationBookmark) { 
			btn_delete_lb.setVisibility(View.INVISIBLE);
		}
		btn_delete_lb.setOnClickListener(new View.OnClickListener() {
   		
			@Override
			public void onClick(View arg0) {		
   			
   		        new AlertDialog.Builder(LocationBookmarkDetailActivity.this)
    		    .setTitle(getString(R.string.delete_lb_dialog_title))
    		    .setMessage(selectedLocationBookmark.getLBName() + "?")
    		    .setIcon(android.R.drawable.ic_delete)
    		    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int which) { 	
    			    	callDeleteLocationBookmarkTask(); 
    				    dialog.dismiss();
    			    }
    		    })  
    		    .setNeutralButton(getString(R.string.btn_cancel_confirm), null).create().show();								
			}
		});
	}
	
	public void addListenerOnAdjustButton() {
		Button btn_adjust_lb = (Button) findViewById(R.id.btn_adjust_lb);
		if (!isMyLocationBookmark) { 
			btn_adjust_lb.setVisibility(View.INVISIBLE);
		}
		btn_adjust_lb.setOnClickListener(new View.OnClickListener() {
   		
			@Override
			public void onClick(View arg0) {
   				Intent intent =  new Intent(getApplicationContext(), LocationBookmarkEditableActivity.class);
   	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	            startActivity(intent);
   	            
   	            // This screen finishes right after launching the edit screen, so it is not left on
   	            // the stack under it.
   	            finish();
			}
		});
	}
	
	public void addListenerOnExitButton() {
		Button btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {
   				 	
			@Override
			public void onClick(View arg0) {
				finish();	  
			}
		});
	}
	
	DeleteLocationBookmarkTask deleteLocationBookmarkTask = null;
	/**
	 * Guards against a second delete while one is running, for example from a retry tapped during
	 * a delete.
	 */
	private void callDeleteLocationBookmarkTask() {
		if (deleteLocationBookmarkTask == null) {
			ValsaBexDriverApp.applicationData.isDriverFree = false;
        	showProgress(getString(R.string.save_processing));
        	
			deleteLocationBookmarkTask = new DeleteLocationBookmarkTask();
			deleteLocationBookmarkTask.execute();								 
		}
	}
	
    // To remove location bookmark selected from the cached list of location bookmarks
	private void removeSelectedLocationBookmarkInList(){
 	    if(ValsaBexDriverApp.applicationData != null) {	
		    ValsaBexDriverApp.applicationData.selectedLocationBookmark = null;
		    // Removes the first cache entry equal to the selection; the list screen rebuilds its
		    // tabs from this cache on resume.
		    ValsaBexDriverApp.applicationData.locationBookmarks.remove(selectedLocationBookmark);
	    }	   
    }
	
	private class DeleteLocationBookmarkTask extends AsyncTask<Void, Void, Boolean> {

		BaseResult result = null;
		protected Boolean doInBackground(Void... params) {	    	
	        Boolean success;
			try {
				 AppSetting appSetting = AppSetting.getCurrent();		
		         result = WebService.getCurrent()
		       		  .DeleteSelectedLocationBookmarks(appSetting.CurrentLoginToken, String.valueOf(selectedLocationBookmark.getId()));
		         
		         success = result.IsSuccess;
			} catch (Exception e) {	
				result = null;
				success = false;
			}
	    	return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			deleteLocationBookmarkTask = null;		
			
			// The flag is reset on every outcome, before the result is checked.
			ValsaBexDriverApp.applicationData.isDriverFree = true;
			// On success the bookmark leaves the cache and the screen closes. An invalid token
			// goes to the app handler. A null result offers a retry. Other server errors only
			// close the dialog.
			if(success) {	
			    removeSelectedLocationBookmarkInList();
			    finish(); // end this activity
			    
			}else
				 //Invalid login token
			    if(result != null && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")
				) {			
					ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				} else if(result == null) {
					new AlertDialog.Builder(LocationBookmarkDetailActivity.this)
				    .setTitle(getString(R.string.delete_lb_dialog_title))
				    .setMessage(getString(R.string.failed_msg))
				    .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	//Call delete of the location bookmark again
						    	callDeleteLocationBookmarkTask();
						        dialog.dismiss();
						    }
						}).create().show();
				}
		}
		
		protected void onCancelled() {
			showProgress("");
			deleteLocationBookmarkTask = null;	
			ValsaBexDriverApp.applicationData.isDriverFree = true;
			super.onCancelled();
		}					
	}
}
