/*
 * Lists special deals in mode 0, fetching them page by page from the web service as the user
 * scrolls to the end, and opens the detail screen for a clicked deal. One AsyncTask field runs
 * each load and also keeps a second load from starting while one is in flight, with a progress
 * dialog covering it. The number of deals already held is sent as the offset, and each reply is
 * appended whole. After a page of exactly 10 new deals, reaching the list's end starts the next
 * page.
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

import com.valsabex.driver.WebService.SpecialDealInfo;
import com.valsabex.driver.WebService.SpecialDealInfoResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class SpecialDealListFragment extends ListFragment {

    /**
     * Only 0 has any effect: resume, list clicks and scroll loads all check for it.
     */
    int mNum;

    /**
     * The value goes into the arguments bundle so onCreate can read it back into mNum, also when
     * the system recreates the fragment.
     */
    static SpecialDealListFragment newInstance(int num) {
        SpecialDealListFragment f = new SpecialDealListFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * Starts true so scrolling starts no load until initListView sees a full page of 10.
     */
    boolean loadingMore = true;

    TextView tv_header;
    Button btn_add_special_deal;
    ListView lsv_specialDeal;
    List<SpecialDealInfo> specialDealInfos;
    ListViewSpecialDealAdapter listViewSpecialDealAdapter;
    ProgressDialog progressDialog;

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the mode is 0, the one mode this fragment loads.
        mNum = getArguments() != null ? getArguments().getInt("num", 0) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_specialdealflist, container, false);
        tv_header = (TextView) v.findViewById(R.id.tv_header);

        lsv_specialDeal = (ListView)v.findViewById(android.R.id.list);
        // The listener is attached before any data exists and stays idle while loadingMore is
        // true.
        lsv_specialDeal.setOnScrollListener(mEndlessScrollListener);

        return v;
    }

    private void addListenerOnAddButton(){
        btn_add_special_deal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SpecialDealListFragment.newInstance(1);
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
        // Each resume clears the held deals, so the next load sends offset 0; notifying the old
        // adapter first empties the shown rows until the reply arrives.
        if (mNum==0){
            if (specialDealInfos==null){
                specialDealInfos = new ArrayList<SpecialDealInfo>();
            } else {
                specialDealInfos.clear();
                if (listViewSpecialDealAdapter != null)
                    listViewSpecialDealAdapter.notifyDataSetChanged();
            }
            CallLoadSpecialDealListTask();
        }
    }

    @Override
    public void onPause() {

        // The load is cancelled so its result is dropped. The cancel handler dismisses the
        // dialog and clears the task field at once, so a later load is not blocked.
        if (specialDealListTask!=null) {
            specialDealListTask.cancel(true);
            specialDealListTask.onCancelled();
        }

        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {//in listview fragment
        if (mNum==0){

            // The held list backs the adapter, so the clicked position indexes it directly.
            SpecialDealInfo selectedSpecialDealInfo = specialDealInfos.get(position);

            if (selectedSpecialDealInfo != null){

                // The deal reaches the detail screen through a static field on that activity, not
                // through the intent.
                SpecialDealDetailActivity.selectedSpecialDealInfo = selectedSpecialDealInfo;

                Intent intent = new Intent(getActivity().getApplicationContext(), SpecialDealDetailActivity.class);
                startActivity(intent);
            }
        }
    }

    int fromIndex;
    SpecialDealListTask specialDealListTask = null;
    /**
     * A non-null task field means a load is running, so the call does nothing. With no deals held
     * the first-load text is shown, otherwise the load-more text.
     */
    private void CallLoadSpecialDealListTask() {
        if (specialDealListTask == null) {//not running
            if (specialDealInfos.size()==0)
                openProgressDialog(getString(R.string.circle_progress_loading_text));
            else
                openProgressDialog(getString(R.string.circle_progress_loading_more_text));

            specialDealListTask = new SpecialDealListTask();
            specialDealListTask.execute();
        }
    }

    /**
     * Runs only after a non-empty reply was appended, with fromIndex still the size before
     * appending. At 0 a new adapter over the held list is set, with any exception ignored;
     * otherwise the existing adapter is notified. Example: 10 held and a reply of 10 give 20 - 10
     * = 10, so loadingMore turns false; a reply of 4 leaves it true and paging ends.
     */
    private void initListView(){

        int count = 0;

        if (mNum == 0){
            count = specialDealInfos.size();
            if (fromIndex==0){
                try{
                    listViewSpecialDealAdapter = new ListViewSpecialDealAdapter(getActivity(), R.layout.listview_specialdeal, specialDealInfos);
                    setListAdapter(listViewSpecialDealAdapter);
                }catch(Exception ex){

                }
            } else {
                if (count>fromIndex)
                    listViewSpecialDealAdapter.notifyDataSetChanged();
            }
        }

        // a full page of 10 records means more may follow
        if ((count - fromIndex)==10 && count>fromIndex)
            loadingMore = false;
    }

    /**
     * An empty message dismisses the current dialog; any other text builds and shows a new
     * indeterminate dialog the user cannot cancel. Exceptions are swallowed, so a dismiss before
     * any dialog exists passes silently.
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
            // 12: 20 - 8 = 12 <= 12, so the next page is requested.
            if((totalItemCount - visibleItemCount) <= firstVisibleItem) {
                loadingMore = true;
                // call async loader
                if (mNum==0)
                    CallLoadSpecialDealListTask();
            }
        }
    };

    // ASYNC TASK
    private class SpecialDealListTask extends AsyncTask<Void, Void, Boolean> {

        SpecialDealInfoResult specialDealInfoResult = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String loginToken = AppSetting.getCurrent().CurrentLoginToken;
                // Taken as the held count on the background thread and sent as the offset, so the
                // server skips deals already shown; initListView later measures the new page from
                // it.
                fromIndex = specialDealInfos.size();
                specialDealInfoResult = WebService.getCurrent().GetSpecialDeals(loginToken, fromIndex);

                // A null reply throws here and is caught, so the task fails with the result null.
                return specialDealInfoResult.IsSuccess;
            } catch (Exception e) {
                specialDealInfoResult = null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed and the task field cleared first, so a retry or scroll load
            // started afterwards is not blocked.
            openProgressDialog("");
            specialDealListTask = null;

            if (success) {
                int count = specialDealInfoResult.listSpecialDealInfos.size();
                // An empty page adds nothing and leaves loadingMore true, so scrolling starts no
                // further loads.
                if (count > 0){
                    specialDealInfos.addAll(specialDealInfoResult.listSpecialDealInfos);
                    initListView();
                }

                // With no deals held the header shows the no-record text; otherwise it is hidden.
                if (specialDealInfos != null && specialDealInfos.size()<1) {
                    tv_header.setText(getString(R.string.no_record_msg));
                    tv_header.setVisibility(View.VISIBLE);
                } else {
                    tv_header.setVisibility(View.INVISIBLE);
                }
            } else {
                // An invalid-token reply, matched ignoring case, is handed to the app; any other
                // failure shows the retry dialog.
                if (specialDealInfoResult!=null && specialDealInfoResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                } else {
                    if (specialDealListTask == null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.load_special_deal_error))
                                .setMessage(getString(R.string.failed_msg))
                                .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retries from the current held count as offset, then
                                        // closes the dialog.
                                        CallLoadSpecialDealListTask();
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
            if (specialDealListTask == this) {
                openProgressDialog("");
                specialDealListTask = null;
            }

            super.onCancelled();
        }
    }
}
