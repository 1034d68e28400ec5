/*
 * Shows the details of one or more rental bookings whose numbers arrive as one newline-separated
 * intent extra. Each time the screen resumes, a background task fetches those bookings from the
 * web service and renders them in a grid. A row with status 4 whose return time has not passed
 * gets a reconfirm button, which sends a confirmation through a second task and then reloads. A
 * phone state listener relaunches the screen with the same booking list once a call that went
 * off-hook ends. Each task sets its field back to null when it finishes or is cancelled, so only
 * one of each runs at a time.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.BookingDetails;
import com.valsabex.driver.WebService.BookingDetailsResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookingDetailActivity extends BaseActivity {

    /**
     * Raw extra as received, kept whole so PhoneCallListener can hand the same list to the
     * relaunched screen.
     */
    String listBookingNo;
    /**
     * Pieces of listBookingNo, e.g. "A1\nB2" becomes {"A1", "B2"}; passed as the single argument
     * to LoadBookingDetailsTask.
     */
    String[] arrBookingNo;
    /**
     * Set by a row's reconfirm button just before the confirm task starts, and read by that task
     * in the background.
     */
    String selectedBookingNo;

    /**
     * Filled by LoadBookingDetailsTask and cleared before each load; GridAdapter works on its own
     * copy of it.
     */
    List<BookingDetails> listBookingDetails;

    /**
     * Reassigned every time a status-4 row is bound, so it refers to the most recently bound row's
     * button; a successful confirm hides that button.
     */
    Button btn_reconfirm_booking;

    /**
     * Non-null while the task runs; the Call methods start a new task only when the matching field
     * is null.
     */
    LoadBookingDetailsTask loadBookingDetailsTask = null;
    DriverConfirmBookingTask driverConfirmBookingTask = null;

    PhoneCallListener phoneListener;

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is created before onResume, which clears and fills it on every resume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingdetail);

        listBookingDetails = new ArrayList<BookingDetails>();

        actionBar = getActionBar();
        // The launching intent goes through the same parsing path as later intents; if the extra
        // is missing the screen finishes, but the listener below is still registered.
        onNewIntent(getIntent());

        //Listen for a phone call
        phoneListener = new PhoneCallListener();
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Stays registered for the life of the activity and is removed in onDestroy.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Reload new intent data
     * @param intent: New intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        //Get selected booking No from list.
        listBookingNo  = intent.getStringExtra("ListBookingNo");
        // An absent or empty extra closes the screen and leaves arrBookingNo unchanged.
        if(listBookingNo != null && !listBookingNo.isEmpty()) {
            // break into array
            arrBookingNo = listBookingNo.split("\n");
        }else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        // Every resume reloads from the server, so coming back from a call or another screen shows
        // current data.
        super.onResume();
        //Register this as the current activity.
        ValsaBexDriverApp.setCurrentActivity(BookingDetailActivity.this);

        //Mark driver as busy.
        ValsaBexDriverApp.applicationData.isDriverFree = false;

        setActionBarTitleStyle();

        //Load booking detail
        if (arrBookingNo.length > 0) {
            // The load is skipped when the split produced no booking numbers.
            CallLoadBookingDetailsTask();
        }
    }

    private void setActionBarTitleStyle() {
        actionBar.setTitle("   " + getString(R.string.title_activity_booking_detail));
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Resolves the framework's own action bar title view by its resource name, so its color
        // and size can be set directly.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTitle = (TextView) findViewById(titleId);

        actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
        // The plain float overload takes scaled pixels, so 20 follows the user's font size
        // setting.
        actionbarTitle.setTextSize(20);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The Up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, this screen is no longer registered as the current activity.
        ValsaBexDriverApp.setCurrentActivity(null);
    }

    @Override
    protected void onDestroy() {
        // A call that ends later must not start this screen again.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // Tasks still running would end on this screen once it is gone.
        if (loadBookingDetailsTask != null) {
            loadBookingDetailsTask.cancel(true);
        }
        if (driverConfirmBookingTask != null) {
            driverConfirmBookingTask.cancel(true);
        }

        // The null checks in CallLoadBookingDetailsTask and SetBookingInfoIntoScreen cover the
        // list after this point.
        listBookingDetails = null;
        arrBookingNo = null;

        super.onDestroy();
    }

    /** Call to load information of all new booking detail on the server. */
    private void CallLoadBookingDetailsTask() {
        // Cleared so the next load's addAll does not append to the previous results.
        if(listBookingDetails != null) {
            listBookingDetails.clear();
        }

        // If a load is already running, nothing more happens; the running task refills the list.
        if (loadBookingDetailsTask == null) {
            showProgress(getString(R.string.circle_progressing_text));
            loadBookingDetailsTask = new LoadBookingDetailsTask();
            // The whole array reaches doInBackground as params[0].
            loadBookingDetailsTask.execute(arrBookingNo);
        }
    }

    private void SetBookingInfoIntoScreen() {
        if(listBookingDetails != null) {
            final GridView grv_booking_detail = (GridView) findViewById(R.id.grv_booking_detail);
            // A new adapter over a snapshot of the list replaces the old one on each load.
            grv_booking_detail.setAdapter(new GridAdapter(listBookingDetails));
        }
    }

    /** Call to tell server that driver will accept this booking */
    private void CallDriverConfirmBookingTask() {

        // A second tap while a confirm is in flight is ignored.
        if (driverConfirmBookingTask == null) {

            showProgress(getString(R.string.circle_progressing_text));
            driverConfirmBookingTask = new DriverConfirmBookingTask();
            // The booking number is not a parameter; the task reads selectedBookingNo.
            driverConfirmBookingTask.execute((Void) null);
        }
    }

    /**
     * Listens for a phone call.
     * When finished a call, don't resume App, reload newest information instead.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Set only on OFFHOOK, so a ring that is never answered, or an IDLE with no prior OFFHOOK,
         * triggers nothing.
         */
        private boolean isPhoneCalling = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                if (isPhoneCalling) {
                    // The new instance gets the same raw list and so loads the same bookings,
                    // while this instance finishes itself below.
                    Intent new_intent = new Intent(BookingDetailActivity.this, BookingDetailActivity.class);
                    new_intent.putExtra("ListBookingNo", listBookingNo);
                    new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(new_intent);

                    finish();
                }
            }
        }
    }

    /** Represents an asynchronous call to confirm the selected booking */
    private class DriverConfirmBookingTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept for onPostExecute to read the error message; null means the call threw.
         */
        BaseResult result;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                AppSetting appSetting = AppSetting.getCurrent();
                result = WebService.getCurrent().ConfirmRentalBooking(appSetting.CurrentLoginToken, selectedBookingNo);

                // Any exception, including one from a null result, falls through to return false
                // with result null.
                return result.IsSuccess;

            } catch (Exception ex) {

            }

            result = null;
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Reset first so the retry dialog can start a new task.
            driverConfirmBookingTask = null;
            showProgress("");

            // On success the button is hidden and the list reloaded so the new status shows.
            if (success) {
                //driver receive new booking
                showToast(getString(R.string.driver_confirm_booking), false);
                btn_reconfirm_booking.setVisibility(View.INVISIBLE);
                CallLoadBookingDetailsTask();

            } else if (result != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)) {

                // A rejected login token goes to the app-level handler instead of a dialog.
                ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
            } else if (result == null) {
                // fail due to exception
                new AlertDialog.Builder(BookingDetailActivity.this)
                        .setTitle(getString(R.string.driver_confirm_booking_error))
                        .setMessage(getString(R.string.failed_msg))
                        .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                            // The retry sends selectedBookingNo as set by the original tap.
                            public void onClick(DialogInterface dialog, int which) {
                                CallDriverConfirmBookingTask();
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }

        }

        @Override
        protected void onCancelled() {
            // Mirrors the reset in onPostExecute so later calls can start a task again.
            driverConfirmBookingTask = null;
            showProgress("");
            super.onCancelled();
        }
    }

    private final class GridAdapter extends BaseAdapter {

        final int mCount;
        final List<BookingDetails> mItems;

        private GridAdapter(List<BookingDetails> items) {

            // Fixed when the adapter is built; equals the list size.
            mCount = items.size() * 1;
            // A copy, so clearing the activity's list for a reload does not change the rows
            // already shown.
            mItems = new ArrayList<BookingDetails>(items);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // Recycled rows keep the previous item's state, which is why both buttons get their
            // visibility set in every branch below.
            View v = convertView;
            final BookingDetails item = mItems.get(position);

            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_bookingdetail, parent, false);
            }

            if(item != null) {
                String strBookingStatus = "";
                int bookingStatus = item.BookingStatus;
                // Known status codes map to text; any other code, e.g. 5, leaves the status blank.
                if (bookingStatus == 0) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_0);
                } else if (bookingStatus == 1) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_1);
                } else if (bookingStatus == 2) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_2);
                } else if (bookingStatus == 3) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_3);
                } else if (bookingStatus == 4) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_4);
                } else if (bookingStatus == 9) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_9);
                } else if (bookingStatus == 10) {
                    strBookingStatus = parent.getContext().getString(R.string.booking_status_10);
                }
                //Booking no - Booking status
                final TextView text1 = (TextView) v.findViewById(R.id.text1);
                text1.setText(parent.getContext().getString(R.string.booking_number_title) + " " + item.BookingNo + " - " + parent.getContext().getString(R.string.booking_status_title) + " " + strBookingStatus);

                //Display Confirm button if bookingStatus = 4.
                //But hide this button if return date time has passed
                long nowTime = new Date().getTime();
                // ReturnDateTime must be non-null for every bound item.
                long returnTime = item.ReturnDateTime.getTime();
                // Example: status 4 with a return time an hour ago hides the button (GONE) instead
                // of showing it.
                if (bookingStatus == 4 && nowTime <= returnTime) {
                    btn_reconfirm_booking = (Button) v.findViewById(R.id.btn_reconfirm_booking);
                    btn_reconfirm_booking.setVisibility(View.VISIBLE);

                    btn_reconfirm_booking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener captures this row's item, so the booking sent is the
                            // one on the tapped row.
                            selectedBookingNo = item.BookingNo;
                            CallDriverConfirmBookingTask();
                        }
                    });
                } else {
                    v.findViewById(R.id.btn_reconfirm_booking).setVisibility(View.GONE);
                }

                final TextView text2 = (TextView) v.findViewById(R.id.text2);
                int discountPercent = item.DiscountPercent;
                double baseFareOriginal = item.BaseFare;
                // Example: base fare 1,000,000 with 15 percent gives 1,000,000 - 15 * 1,000,000 /
                // 100 = 850,000; the product is computed in double, so it cannot overflow int.
                double baseFareDiscount = baseFareOriginal - discountPercent * baseFareOriginal / 100;
                String strBookingExtraInfo = parent.getContext().getString(R.string.booking_route_title) + " " + item.FromPoint + " - " + item.ToPoint + " (" + (item.IsTwoWay ? parent.getContext().getString(R.string.route_two_way) : parent.getContext().getString(R.string.route_one_way)) + ")" +
                                                    "\n" + parent.getContext().getString(R.string.route_max_service) + " " + String.valueOf(item.MaxKm) + " " + parent.getContext().getString(R.string.route_km_title) + ", " + String.valueOf(item.MaxHour) + " " + parent.getContext().getString(R.string.route_hour_title) +
                                                    "\n" + parent.getContext().getString(R.string.base_fare_price_title) + " " + utils.decimalFormat(baseFareOriginal, "#,###") + " " + parent.getContext().getString(R.string.vnd);

                //Check discount price
                if(discountPercent > 0) {
                    // The discounted price line is added only for a positive discount.
                    strBookingExtraInfo += ". " + parent.getContext().getString(R.string.booking_discount_percent_title) + " " + String.valueOf(discountPercent) + "% " + parent.getContext().getString(R.string.booking_discount_price_title) + " " + utils.decimalFormat(baseFareDiscount, "#,###") + " " + parent.getContext().getString(R.string.vnd);
                }

                //Check extra cost
                double extraDaysCost = item.ExtraDaysCost;
                double extraHoursCost = item.ExtraHoursCost;
                double weekendFeeCalculated = item.WeekendFeeCalculated;
                // Example: 200,000 extra days + 50,000 extra hours + 0 weekend fee gives 250,000;
                // TotalCost is shown as the server sent it, not computed here.
                double extraCost = extraDaysCost + extraHoursCost + weekendFeeCalculated;
                if(extraCost > 0) {
                    strBookingExtraInfo += "\n" + parent.getContext().getString(R.string.booking_extra_cost_title) + " " + utils.decimalFormat(extraCost, "#,###") + " " + parent.getContext().getString(R.string.vnd) + ". " +
                            parent.getContext().getString(R.string.booking_total_cost_title) + " " + utils.decimalFormat(item.TotalCost, "#,###") + " " + parent.getContext().getString(R.string.vnd);

                }
                strBookingExtraInfo += "\n" + parent.getContext().getString(R.string.booking_customer_name_title) + " " + item.CustomerName;

                //route, fare, customer name
                text2.setText(strBookingExtraInfo);

                final TextView text3 = (TextView) v.findViewById(R.id.text3);
                text3.setText(parent.getContext().getString(R.string.booking_customer_phone_title) + " " + item.CustomerPhone);

                // Statuses 3, 9 and 10 hide the call button; every other status shows it.
                if(bookingStatus != 3 && bookingStatus != 9 && bookingStatus != 10) {
                    //Show button call customer
                    Button btn_call_customer = (Button) v.findViewById(R.id.btn_call_customer);
                    btn_call_customer.setVisibility(View.VISIBLE);
                    btn_call_customer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // CustomerPhone must be non-null because trim runs first; the check
                            // then only catches an empty or all-space number.
                            String customerPhoneNumber = item.CustomerPhone.trim();
                            if (customerPhoneNumber != null && !customerPhoneNumber.equals("")) {
                                String phoneNumberFormat = "tel:" + customerPhoneNumber;
                                // ACTION_CALL places the call straight away and needs the call
                                // permission; the call going off-hook is what PhoneCallListener
                                // reacts to.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse(phoneNumberFormat));
                                startActivity(callIntent);
                            } else {
                                showToast(getString(R.string.get_customer_phone_number_err), true);
                            }
                        }
                    });
                } else {
                    // GONE so the row takes no space for the button.
                    v.findViewById(R.id.btn_call_customer).setVisibility(View.GONE);
                }

                //customer email, depart-return time, from address, note
                final TextView text4 = (TextView) v.findViewById(R.id.text4);
                String strBookingExtraInfo2 = "";
                strBookingExtraInfo2 += parent.getContext().getString(R.string.booking_customer_email_title) + " " + item.CustomerEmail + "\n";
                strBookingExtraInfo2 += parent.getContext().getString(R.string.booking_depart_time_title) + " " + utils.dateTimeFormatVi(item.DepartDateTime) +
                                        "\n" + parent.getContext().getString(R.string.booking_end_time_title) + " " + utils.dateTimeFormatVi(item.ReturnDateTime) +
                                        "\n" + parent.getContext().getString(R.string.booking_pickup_address_title) + " " + item.PickupLocation +
                                        "\n" + parent.getContext().getString(R.string.booking_note_title) + " " + item.PickupComment;
                // Email, depart and return times, pickup address and note all go into this one
                // text view.
                text4.setText(strBookingExtraInfo2);
            }

            return v;
        }
    }

    /** Represents an asynchronous call to get booking details */
    private class LoadBookingDetailsTask extends AsyncTask<String[], Void, Boolean> {
        /**
         * Read in onPostExecute; null after an exception.
         */
        BookingDetailsResult result = null;

        @Override
        protected Boolean doInBackground(String[]... params) {

            try {

                // The array is copied into a list because the service call takes a list.
                String[] bookingNoArr = params[0];
                List<String> listBookingNo = new ArrayList<String>();
                int i;
                for(i = 0; i < bookingNoArr.length; i++) {
                    listBookingNo.add(bookingNoArr[i]);
                }

                AppSetting appSetting = AppSetting.getCurrent();
                result = WebService.getCurrent().GetRentalBookingDetails(appSetting.CurrentLoginToken, listBookingNo);

                // A refused request returns false with result still set, so onPostExecute can tell
                // refusal from exception.
                return result.IsSuccess;

            } catch (Exception ex) {

            }

            // Any exception lands here, and onPostExecute then shows the retry dialog.
            result = null;
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            showProgress("");
            // Reset so the retry or a later resume can start a new load.
            loadBookingDetailsTask = null;

            if (success) {
                //booking detail is loaded successfully

                int count = result.listBookingDetails.size();
                // A successful reply with no bookings closes the screen.
                if(count > 0) {
                    // The list was cleared by CallLoadBookingDetailsTask before this load started,
                    // so it holds only this reply.
                    listBookingDetails.addAll(result.listBookingDetails);
                    SetBookingInfoIntoScreen();
                } else {
                    finish();
                }



            } else if (result != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)) {

                // Same token handling as the confirm task.
                ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
            } else {
                // fail due to exception or a refusal
                new AlertDialog.Builder(BookingDetailActivity.this)
                        .setTitle(getString(R.string.load_booking_detail_error))
                        .setMessage(getString(R.string.failed_msg))
                        .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry clears the list again and starts a fresh load of the
                                // same booking numbers.
                                CallLoadBookingDetailsTask();
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }

        }

        @Override
        protected void onCancelled() {
            showProgress("");
            // Mirrors onPostExecute so a later resume can start a new load.
            loadBookingDetailsTask = null;
            super.onCancelled();
        }
    }

}
