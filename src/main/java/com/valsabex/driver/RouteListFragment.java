/*
 * Shows a two-level list in one fragment. Mode 1 lists start route points from the web service,
 * and picking one switches to mode 2, which lists the routes from that point sorted on the ToPoint
 * key; the back button returns to mode 1. mNum selects the mode and is read by loading, clicking,
 * scrolling and list setup alike. Each load runs on an AsyncTask held in a field, which also keeps
 * a second load of the same kind from starting, and a progress dialog covers it. Replies carry the
 * full list, and fromIndex, shared by both tasks, marks where new records begin so only those are
 * appended.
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

import com.zenridex.collection.query.order.Order;
import com.zenridex.collection.query.order.OrderCriteria;
import com.valsabex.driver.WebService.RouteInfo;
import com.valsabex.driver.WebService.RouteInfoResult;
import com.valsabex.driver.WebService.RoutePointInfo;
import com.valsabex.driver.WebService.RoutePointInfoResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class RouteListFragment extends ListFragment {

    /**
     * Current mode: 1 for start points, 2 for routes from selectedRoutePointInfo. Any other value
     * makes loadRouteInfo, list clicks and scroll loads do nothing.
     */
    int mNum;

    /**
     * The value goes into the arguments bundle so onCreate can read it back into mNum, also when
     * the system recreates the fragment.
     */
    static RouteListFragment newInstance(int num) {
        RouteListFragment f = new RouteListFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * Starts true so scrolling starts no load until initListView sees a full page; onScroll sets
     * it back to true before each further load.
     */
    boolean loadingMore = true;

    TextView tv_header;
    ListView lsv_route;

    Button btn_back_route_point;
    List<RoutePointInfo> routePointInfos;
    List<RouteInfo> routeInfos;
    ListViewRoutePointAdapter listViewRoutePointAdapter;
    ListViewRouteAdapter listViewRouteAdapter;
    /**
     * Set by a mode-1 click and read by RouteListTask on its background thread to choose which
     * routes to fetch; it keeps its value after going back to mode 1.
     */
    RoutePointInfo selectedRoutePointInfo;
    ProgressDialog progressDialog;

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, or a missing "num" key, give mode 0, in which this fragment loads
        // nothing.
        mNum = getArguments() != null ? getArguments().getInt("num", 0) : 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routelist, container, false);
        tv_header = (TextView) v.findViewById(R.id.tv_header);

        lsv_route = (ListView)v.findViewById(android.R.id.list);
        // The listener is attached before any data exists and stays idle while loadingMore is
        // true.
        lsv_route.setOnScrollListener(mEndlessScrollListener);

        btn_back_route_point = (Button) v.findViewById(R.id.btn_back_route_point);
        // Must run after the button is looked up, since the listener is set on that field.
        addListenerOnBackButton();

        return v;
    }

    private void addListenerOnBackButton(){   
        btn_back_route_point.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Switching to mode 1 and reloading fetches the start points again from the first
                // record; the routes held stay in routeInfos until the next mode-2 load clears
                // them.
                mNum = 1;
                loadRouteInfo();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches the current mode again from the start, because loadRouteInfo clears
        // the held list first.
        loadRouteInfo();
    }

    /**
     * Clearing the list makes its size 0, so the loader sets fromIndex to 0 and initListView
     * builds a fresh adapter instead of notifying the old one; the notify here empties the shown
     * rows meanwhile. If a load of that kind is still running, the loader returns without starting
     * another.
     */
    private void loadRouteInfo(){
        if (mNum==1){
            btn_back_route_point.setVisibility(View.INVISIBLE);
            if (routePointInfos==null){
                routePointInfos = new ArrayList<RoutePointInfo>();
            } else {
                routePointInfos.clear();
                if (listViewRoutePointAdapter != null)
                    listViewRoutePointAdapter.notifyDataSetChanged();
            }
            CallLoadRoutePointListTask();
        } else if (mNum==2){
            btn_back_route_point.setVisibility(View.VISIBLE);
            if (routeInfos==null){
                routeInfos = new ArrayList<RouteInfo>();
            } else {
                routeInfos.clear();
                if (listViewRouteAdapter != null)
                    listViewRouteAdapter.notifyDataSetChanged();
            }
            CallLoadRouteListTask();
        }
    }

    @Override
    public void onPause() {

        // Each load is cancelled so its result is dropped. Its cancel handler dismisses the dialog
        // and clears the task field at once, so the next CallLoad call is not blocked by a stale
        // reference.
        if (routePointListTask!=null) {
            routePointListTask.cancel(true);
            routePointListTask.onCancelled();
        }
        if (routeListTask!=null) {
            routeListTask.cancel(true);
            routeListTask.onCancelled();
        }

        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {//in listview fragment
        if (mNum==1){
            // The held list backs the adapter, so the clicked position indexes it directly.
            selectedRoutePointInfo = routePointInfos.get(position);

            if (selectedRoutePointInfo != null){
                // Changing the mode before loadRouteInfo makes it clear routeInfos and fetch the
                // routes for this point.
                mNum = 2;
                loadRouteInfo();
            }
        } else if (mNum==2){
            RouteInfo selectedRouteInfo = routeInfos.get(position);

            if (selectedRouteInfo != null){
                // The route reaches the detail screen through a static field on that activity, not
                // through the intent.
                SpecialDealDetailActivity.selectedRouteInfo = selectedRouteInfo;

                Intent intent = new Intent(getActivity().getApplicationContext(), SpecialDealDetailActivity.class);

                startActivity(intent);
            }
        }
    }

    int fromIndex;
    RoutePointListTask routePointListTask = null;
    /**
     * A non-null task field means a load is in flight, so a call made then, from a scroll or a
     * retry, is ignored. With 0 points held the first-load text is shown, otherwise the load-more
     * text.
     */
    private void CallLoadRoutePointListTask() {
        if (routePointListTask == null) {//not running
            if (routePointInfos.size()==0)
                openProgressDialog(getString(R.string.circle_progress_loading_text));
            else
                openProgressDialog(getString(R.string.circle_progress_loading_more_text));

            // The answer holds every point, so a later page adds only those past the ones held.
            fromIndex = routePointInfos.size();
            routePointListTask = new RoutePointListTask();
            routePointListTask.execute();
        }
    }

    RouteListTask routeListTask = null;
    private void CallLoadRouteListTask() {
        if (routeListTask == null) {//not running
            if (routeInfos.size()==0)
                openProgressDialog(getString(R.string.circle_progress_loading_text));
            else
                openProgressDialog(getString(R.string.circle_progress_loading_more_text));

            // The answer holds every route, so a later page adds only those past the ones held.
            fromIndex = routeInfos.size();
            routeListTask = new RouteListTask();
            routeListTask.execute();
        }
    }

    /**
     * Called only after records past fromIndex were appended. At fromIndex 0 a new adapter over
     * the held list is built and set, with any exception from it ignored; otherwise the existing
     * adapter is notified. In mode 2 the whole list, old and new records, is sorted by
     * OrderCriteria on ToPoint in ascending order before the view is told. Example: fromIndex 0
     * and 10 records give 10 - 0 = 10, so loadingMore turns false and scrolling to the end loads
     * again; with 7 records it stays true.
     */
    private void initListView(){

        int count = 0;

        if (mNum == 1){
            count = routePointInfos.size();
            if (fromIndex==0){
                try{
                    listViewRoutePointAdapter = new ListViewRoutePointAdapter(getActivity(), R.layout.listview_route_startpoint, routePointInfos);
                    setListAdapter(listViewRoutePointAdapter);
                }catch(Exception ex){

                }
            } else {
                if (count>fromIndex) {
                    listViewRoutePointAdapter.notifyDataSetChanged();
                }
            }
        } else if (mNum == 2){
            count = routeInfos.size();
            if (count>0){
                OrderCriteria orderCriteria = new OrderCriteria("ToPoint", Order.ASC);
                orderCriteria.sort(routeInfos);
            }

            if (fromIndex==0){
                try{
                    listViewRouteAdapter = new ListViewRouteAdapter(getActivity(), R.layout.listview_route, routeInfos);
                    setListAdapter(listViewRouteAdapter);
                }catch(Exception ex){

                }
            } else {
                if (count>fromIndex) {
                    listViewRouteAdapter.notifyDataSetChanged();
                }
            }
        }

        // a full page of 10 records means more may follow
        if ((count - fromIndex)==10 && count>fromIndex)
            loadingMore = false;
    }

    /**
     * An empty message dismisses the current dialog; any other text builds a new indeterminate
     * dialog the user cannot cancel and shows it. Exceptions are swallowed, so a dismiss before
     * any dialog was created passes silently.
     */
    private void openProgressDialog(String msg){
        try {
            if (msg.equals(""))
                progressDialog.dismiss();
            else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("");
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Runs after show() and replaces the dialog's content with the custom layout.
                progressDialog.setContentView(R.layout.progressdialog);
            }
        } catch (Exception e) {}
    }

    private AbsListView.OnScrollListener mEndlessScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // check if we need to load more data
            if(loadingMore){return;}

            // True once the last item is on screen. Example: 20 items, 8 visible, first visible
            // 12: 20 - 8 = 12 <= 12, so the next load is requested.
            if((totalItemCount - visibleItemCount) <= firstVisibleItem) {
                // Set before the call so later scroll events do nothing until initListView sees
                // another full page.
                loadingMore = true;
                // call async loader
                if (mNum==1)
                    CallLoadRoutePointListTask();
                else if (mNum==2)
                    CallLoadRouteListTask();
            }
        }
    };

    // ASYNC TASK
    private class RoutePointListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read on the UI thread in onPostExecute; null when the call throws.
         */
        RoutePointInfoResult result = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String loginToken = AppSetting.getCurrent().CurrentLoginToken;
                // No offset is sent; onPostExecute keeps only the points from fromIndex on.
                result = WebService.getCurrent().GetStartRoutePoints(loginToken);

                // A null reply throws here and is caught, so the task fails with result null.
                return result.IsSuccess;

            } catch (Exception e) {
                result = null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed and the task field cleared first, so a retry or scroll load
            // started afterwards is not blocked.
            openProgressDialog("");
            routePointListTask = null;

            if (success) {
                int count = result.listRoutePointInfos.size();
                // An empty reply, or one with no point past those held, adds nothing and skips
                // initListView.
                if (count > fromIndex){
                    // Example: 10 held, so fromIndex is 10; a reply of 15 appends records 10 to
                    // 14.
                    routePointInfos.addAll(result.listRoutePointInfos.subList(fromIndex, count));
                    initListView();
                }

                // Whenever nothing is held after this load, even on success, the header shows the
                // no-record text.
                if (routePointInfos != null && routePointInfos.size() < 1)
                    tv_header.setText(getString(R.string.no_record_msg));
                else
                    tv_header.setText(getString(R.string.route_from_point_header));
            } else {
                // An invalid-token reply, matched ignoring case, is handed to the app instead of
                // showing an error; any other failure, including a null result from an exception,
                // leads to the retry dialog.
                if (result!=null && result.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                } else {
                    if (routePointListTask == null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.load_route_point_error))
                                .setMessage(getString(R.string.failed_msg))
                                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts a new load under the same fromIndex rule, then
                                        // closes the dialog.
                                        CallLoadRoutePointListTask();
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Called from onPause and again when the cancelled load ends; only the first call,
            // while this is still the current task, clears the field and the dialog.
            if (routePointListTask == this) {
                openProgressDialog("");
                routePointListTask = null;
            }

            super.onCancelled();
        }
    }

    // ASYNC TASK
    private class RouteListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read on the UI thread in onPostExecute; null when the call throws or no point is
         * selected.
         */
        RouteInfoResult routeInfoResult = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String loginToken = AppSetting.getCurrent().CurrentLoginToken;

                // Without a selected point whose Id is at least 1 nothing is fetched, and the task
                // fails with routeInfoResult still null.
                if (selectedRoutePointInfo != null && selectedRoutePointInfo.Id>=1){
                    routeInfoResult = WebService.getCurrent().GetRoutes(loginToken, selectedRoutePointInfo.Id);
                    return routeInfoResult.IsSuccess;
                }

            } catch (Exception e) {
                routeInfoResult = null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            openProgressDialog("");
            routeListTask = null;

            if (success) {
                int count = routeInfoResult.listRouteInfos.size();
                if (count > fromIndex){
                    // The appended routes are sorted together with those already held inside
                    // initListView.
                    routeInfos.addAll(routeInfoResult.listRouteInfos.subList(fromIndex, count));
                    initListView();
                }

                if (routeInfos != null && routeInfos.size() < 1)
                    tv_header.setText(getString(R.string.no_record_msg));
                else
                    tv_header.setText(getString(R.string.route_to_point_header));
            } else {
                // Only a null result, from an exception or from no selected point, shows the retry
                // dialog; a reply that reports failure with another message leaves the list as it
                // is and shows nothing.
                if (routeInfoResult!=null && routeInfoResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                } else {
                    if (routeInfoResult==null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.load_sample_route_error))
                                .setMessage(getString(R.string.failed_msg))
                                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts a new route load for the same selected point,
                                        // then closes the dialog.
                                        CallLoadRouteListTask();
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Called from onPause and again when the cancelled load ends; only the first call,
            // while this is still the current task, clears the field and the dialog.
            if (routeListTask == this) {
                openProgressDialog("");
                routeListTask = null;
            }

            super.onCancelled();
        }
    }
}
