/*
 * Shows the driver's location bookmarks in two swipeable tabs: bookmarks whose driver id matches
 * the current setting, and all others. onResume either starts a background web-service load, when
 * the app-wide bookmark cache is empty, or splits the cached list straight away. The split lists
 * go to bindListView, which re-posts itself every second until both static list views are
 * non-null, then fills each list or shows its empty text. Tapping a row stores that bookmark as
 * the app-wide selection and opens the detail screen. The load task, the progress dialog and the
 * cache are shared through fields and the application data object.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.WebService.LocationBookmarksResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own action-bar tab listener, so tab clicks and pager swipes each update the other
 * side.
 */
public class LocationBookmarkActivity extends FragmentActivity implements
        ActionBar.TabListener {
	
	ViewPager viewPager;
	TabsViewLocationBookmarkAdapter mAdapter;
	ActionBar actionBar;
    private CircleProcessingDialog processingDialog;
    
    /**
     * Static, so they are reached without an activity reference; bindListView keeps waiting while
     * either list view is null.
     */
    public static ListView lsv_personalLocationBookmark;
    public static ListView lsv_centerLocationBookmark;
    public static TextView tv_personal_empty;
    public static TextView tv_center_empty;
    
    /**
     * Only dereferenced when the delayed runnable posted from onResume runs.
     */
    public static Button btn_add_lb;
    
    /**
     * Non-null only while a load is running; it blocks a second load from starting, and
     * onPostExecute and onCancelled reset it to null.
     */
    LoadListOfLocationBookmarksTask loadListOfLocationBookmarksTask = null;
    
    /**
     * Both lists are filled from the app-wide cache by initEveryListOfLocationBookmarks, and each
     * list adapter keeps a reference to one of them.
     */
    List<LocationBookmark> personalLocationBookmarks ;
	List<LocationBookmark> centerLocationBookmarks ;	
	Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmark);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //Initialization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabsViewLocationBookmarkAdapter(getSupportFragmentManager());
 
        viewPager.setAdapter(mAdapter);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Adding Tabs
        String[] tabs = { getString(R.string.personal_tab), getString(R.string.center_tab) };
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String tab_name : tabs) {
        	View customView = inflater.inflate(R.layout.tab_title, null);
            TextView titleTV = (TextView) customView
                    .findViewById(R.id.action_custom_title);
            titleTV.setText(tab_name);
        	actionBar.addTab(actionBar.newTab().setCustomView(customView).setTabListener(this));
        }
        
        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 
            // Pairs with onTabSelected: a swipe selects the tab here, and a tab click moves the
            // pager there.
            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
            }
 
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
 
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        
        // Created once and only cleared and refilled afterwards, so adapters already bound still
        // point at the current lists.
        personalLocationBookmarks = new ArrayList<LocationBookmark>();
    	centerLocationBookmarks = new ArrayList<LocationBookmark>();
    	
    	mHandler = new Handler();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	//init global application variables
        ValsaBexDriverApp.applicationData.isDriverFree = true;
        
        setActionBarTitleStyle();
        
        //Clear selected location bookmark when coming back to this activity
        if( ValsaBexDriverApp.applicationData.selectedLocationBookmark != null)
        	ValsaBexDriverApp.applicationData.selectedLocationBookmark = null;
        
      //Init UI
        // delay attaching the add button listener by 100ms
        mHandler.postDelayed(new Runnable() {
            @Override
             public void run() {

            	addListenerOnAddButton();
             }
        }, 100);
        
        //Get current list of location bookmarks from internet
        if (ValsaBexDriverApp.applicationData.locationBookmarks.size() == 0) {
        	CallLoadListOfLocationBookmarksTask();
        }else
        	initEveryListOfLocationBookmarks();
    }
    
    @Override
    protected void onDestroy() {
    	// A load still running ends in onCancelled, not on this closed screen.
    	if (loadListOfLocationBookmarksTask != null)
    		loadListOfLocationBookmarksTask.cancel(true);
    	super.onDestroy();
    }
    
    /**
     * Pads the title with spaces. The platform's title view is looked up by its resource name, and
     * the styling is skipped when no view with that id is found.
     */
    private void setActionBarTitleStyle() {
    	actionBar.setTitle(" " + getString(R.string.title_activity_location_bookmark) + " ");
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
    
    private void addListenerOnAddButton() {
        btn_add_lb.setOnClickListener(new View.OnClickListener() {
   		    @Override
   			public void onClick(View arg0) {
   		    	Intent intent =  new Intent(getApplicationContext(),LocationBookmarkEditableActivity.class);
   	            // New-task and clear-top flags make the add screen replace any instance of it
   	            // already on the stack.
   	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	            startActivity(intent);
   			}
   		});
    }
    
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());    	
    }
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Index 0 gives the personal fragment and 1 the center fragment; any other index returns null,
	 * but getCount limits the pager to two pages.
	 */
	private static class TabsViewLocationBookmarkAdapter extends FragmentPagerAdapter {

	    public TabsViewLocationBookmarkAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int index) {

	        Fragment fragment = null;
	        switch (index) {
	        
	        //For personal bookmark
	            case 0:
	                return fragment = new PersonalLocationBookmarkFragment();
	    	    // For center bookmark
	            case 1:
	                return fragment = new CenterLocationBookmarkFragment();
	        }

	        return fragment;
	    }

	    @Override
	    public int getCount() {
	        // get item count - equal to number of tabs
	        return 2;
	    }

	}
	
	/**
	 * Does nothing while a load is already running, so repeated resumes or retries never run two
	 * loads at once.
	 */
	private void CallLoadListOfLocationBookmarksTask() {
		if (loadListOfLocationBookmarksTask == null) {
			showProgress(getString(R.string.circle_progress_loading_text));
			loadListOfLocationBookmarksTask = new LoadListOfLocationBookmarksTask();
			loadListOfLocationBookmarksTask.execute();											 
		}
	}
	
	/**
	 * Example: with current driver id 7 and cached bookmarks owned by drivers 7, 3 and 7, the
	 * personal list gets two and the center list one. At least one list is non-empty here, so the
	 * bindListView call for that list dismisses the progress dialog shown below.
	 */
	private void initEveryListOfLocationBookmarks() {
		 personalLocationBookmarks.clear();
	     centerLocationBookmarks.clear();
		 
		 if(ValsaBexDriverApp.applicationData.locationBookmarks.size() > 0) {
			 showProgress(getString(R.string.circle_progress_loading_text));
			 int driverID = AppSetting.getCurrent().DriverId;
			 for(LocationBookmark locationBookmark: ValsaBexDriverApp.applicationData.locationBookmarks) {
				 if(locationBookmark.getDriverId()==driverID)  
					 personalLocationBookmarks.add(locationBookmark);
		   
				 else centerLocationBookmarks.add(locationBookmark);
			 }
			 // Init UI
			 bindListView();
		 }
	 }
	 
	/**
	 * The runnable re-posts itself with another one-second delay while either list view is null,
	 * so the binding waits as long as needed.
	 */
	private void bindListView() {
         //delay the running of lsv_location here for 1sec
		 mHandler.postDelayed(new Runnable() {
	        @Override
            public void run() {
        	        // Both list views are checked because the branch below uses both of them.
        	        if(lsv_personalLocationBookmark == null | lsv_centerLocationBookmark == null) bindListView();
        	        else{
		        		 //set List view for 2 ListView  	    	         	              	     
		                 if(personalLocationBookmarks.size() > 0 ) {
		        		     // A non-empty list shows the list view and hides the empty text; an
		        		     // empty list does the opposite.
		        		     tv_personal_empty.setVisibility(View.INVISIBLE);    
		        		     lsv_personalLocationBookmark.setVisibility(View.VISIBLE);
		                     bindListView(lsv_personalLocationBookmark ,  personalLocationBookmarks);
		                 }
					     else {
					    	 lsv_personalLocationBookmark.setVisibility(View.INVISIBLE);
				        	 tv_personal_empty.setVisibility(View.VISIBLE);    
				        }
					
		                if(centerLocationBookmarks.size() > 0 ) {
						     tv_center_empty.setVisibility(View.INVISIBLE);   
						     lsv_centerLocationBookmark.setVisibility(View.VISIBLE);
			        	     bindListView(lsv_centerLocationBookmark ,  centerLocationBookmarks);
					     }
					     else {
					     	 lsv_centerLocationBookmark.setVisibility(View.INVISIBLE);
				        	 tv_center_empty.setVisibility(View.VISIBLE);    
				        }
		         }
	         }
		}, 1000);
    }
	
	 /**
	  * showProgress with an empty message only dismisses the loading dialog. The old adapter is
	  * detached before the new one is set.
	  */
	 private void bindListView(ListView lsv_LocationBookmarks, List<LocationBookmark> listLocationBookmarks) {
		   showProgress("");
		   final List<LocationBookmark> locationBookmarks = listLocationBookmarks;
		   int count = locationBookmarks.size();
		   if (count > 0 && lsv_LocationBookmarks != null) {
	    	      lsv_LocationBookmarks.setAdapter(null);
				  ListViewLocationBookmarkAdapter adapter = new ListViewLocationBookmarkAdapter(this,R.layout.list_view_two_lines_selectable, locationBookmarks);
				  lsv_LocationBookmarks.setAdapter(adapter);
				  
				  // on lsv_LocationBookmarks event listener
				  lsv_LocationBookmarks.setOnItemClickListener(
			      new AdapterView.OnItemClickListener() {
					 
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					 
						 // The position indexes the list that was captured when this adapter was
						 // bound, which is the same list the adapter shows.
						 LocationBookmark selectedLocationBookmark = locationBookmarks.get(position);
						 if (selectedLocationBookmark != null) {							
						     ValsaBexDriverApp.applicationData.selectedLocationBookmark = selectedLocationBookmark;
						 	     
							 Intent intent =  new Intent(getApplicationContext(),LocationBookmarkDetailActivity.class);
						 	 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 	 startActivity(intent);
						 }
					 }
				  });
		   }
	   }				  
	 
	/**
	 * Any dialog already showing is dismissed first, so at most one is open. An empty message only
	 * dismisses; any other message is stored in the application data and a new dialog is shown.
	 * Exceptions from dismissing or showing are swallowed.
	 */
	private void showProgress(final String strMsg) {
    	try {	    		  
			  if (processingDialog != null)
				  processingDialog.dismiss();
	
			  if (!strMsg.equals("")) {
				  ValsaBexDriverApp.applicationData.processingMsg = strMsg;
		    	  
				  android.app.FragmentManager fm = getFragmentManager();
				  processingDialog  = new CircleProcessingDialog();
				  processingDialog.show(fm, "processing");
			  }				
		}catch (Exception e) {
	    }
    }
    
    private class LoadListOfLocationBookmarksTask extends AsyncTask<Void, Void, Boolean> {
		LocationBookmarksResult locationBookmarksResult = null;
			
  		@Override
		protected Boolean doInBackground(Void... params) {
  			 Boolean success;
			 try {
					String loginToken = AppSetting.getCurrent().CurrentLoginToken;										
					int driverID =  AppSetting.getCurrent().DriverId;
					int cityID = AppSetting.getCurrent().CityId;
					
					//We are going to call the WebService together with All Location Bookmarks
			        locationBookmarksResult = WebService.getCurrent()
			        		.GetAllBookmarkLocations(loginToken, driverID, cityID);
			        success = locationBookmarksResult.IsSuccess;
		     } catch (Exception e) {
			    success = false;
			    locationBookmarksResult = null;
			 }   
		     return success;
		}
    			
		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress("");
			loadListOfLocationBookmarksTask = null;
        	if(success) {	
        		// A successful load with zero bookmarks leaves the cache and both lists untouched.
        		int count = locationBookmarksResult.locationBookmarks.size();
      	        if (count > 0) {
     	        	 ValsaBexDriverApp.applicationData.locationBookmarks = locationBookmarksResult.locationBookmarks;

     	        	 initEveryListOfLocationBookmarks();
     	         }
        	}else
        	    if(locationBookmarksResult != null && locationBookmarksResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {										
        	    	ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
				    
				} else if(locationBookmarksResult == null){
					new AlertDialog.Builder(LocationBookmarkActivity.this)
				    .setTitle(getString(R.string.load_location_bookmark_error))
				    .setMessage(getString(R.string.failed_msg))
				    .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	//Call load list of location bookmarks again
						    	CallLoadListOfLocationBookmarksTask();
						        dialog.dismiss();
						    }
						}).create().show();
			}
		}
		
		/**
		 * On cancellation the dialog is dismissed and the field cleared, so a later resume can
		 * start a new load.
		 */
		protected void onCancelled() {
			showProgress("");
			loadListOfLocationBookmarksTask = null;					
			super.onCancelled();
		}					
	}
}
