/*
 * Runs the driver's end-of-trip payment screen. On each resume it copies the request, customer,
 * distance, fare and end position from the shared application data into fields, shows them and
 * records a collection-payment state. The driver then picks cash or company payment, and
 * setPaymentInfo checks and parses the typed values before a background task reports the journey
 * end to the web service. A cash success opens the journey bill at once, while a company success
 * waits with a countdown for a server message confirming payment for the same request. A second
 * background task loads the customer's valid payment methods when none are cached, and each task
 * field is cleared when its task ends and checked before most starts.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.ServerMessage.ClientPaymentConfirmed;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.PaymentMethod;
import com.valsabex.driver.WebService.PaymentMethodsResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.util.List;

public class DriverCollectPaymentActivity extends BaseActivity {

    /**
     * Zero means no known customer: the company button and customer title stay hidden and no
     * payment-method lookup is started.
     */
    private int customerID;
    private String customerName;
    /**
     * Taken from application data, or from the stored AppSetting when that value is below 1;
     * compared with the request ID in a payment confirmation message.
     */
    private long requestID;
    /**
     * Set to true once any payment method with Id 3 is seen in the cached or fetched list; it is
     * not set back to false anywhere in this class.
     */
    private boolean isPaymentMethodCompany = false;
    private Button btnCompanyPayment;
    /**
     * Sent to the server as the chosen method and used again in DriverEndJourneyTask.onPostExecute
     * to pick the cash (1) or company (3) follow-up.
     */
    private int paymentMethodSelected = 1; // Cash
    /**
     * Overwritten from AppSetting.IsLimo in SetInfoToScreen, so the default true applies only when
     * no setting exists.
     */
    private boolean isLimo = true;

    private EditText edt_total_distance, edt_total_fare, edt_waiting_time;
    private TextView tv_total_distance, tv_total_cash, tv_total_fare, tv_waiting_time;
    /**
     * Values already held by the app for this trip; they are sent to the server next to the
     * driver's typed values.
     */
    private double totalDistance = 0, totalFare = 0;
    /**
     * Resolved in this order: application data, then the latest device location, then the customer
     * pickup point, which is used only when both of its coordinates are above zero.
     */
    private LatLng endJourneyPosition;

    /**
     * Payment method already attached to the request; the matching button is coloured green.
     */
    private int paymentMethodId;

    /**
     * Driver-entered values parsed in setPaymentInfo and passed to DriverEndJourney.
     */
    private double inputTotalDistance = 0, inputTotalFare = 0;
    private Double inputWaitingTime = 0.0;
    /**
     * Filled in onResume and shown as the countdown text while a company payment waits for
     * confirmation.
     */
    private String waitingForConfirmMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up once here, because onResume and the payment handlers all use these
        // fields.
        setContentView(R.layout.activity_drivercollectpayment);
        // Screen won't go to sleep while DriverCollectPaymentActivity is running.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final ActionBar actionBar = getActionBar();
        actionBar.hide();

        edt_total_distance = (EditText) findViewById(R.id.edt_total_distance);
        edt_total_fare = (EditText) findViewById(R.id.edt_total_fare);
        edt_waiting_time = (EditText) findViewById(R.id.edt_waiting_time);

        tv_total_distance = (TextView) findViewById(R.id.tv_total_distance);
        tv_total_cash = (TextView) findViewById(R.id.tv_total_cash);
        tv_total_fare = (TextView) findViewById(R.id.tv_total_fare);
        tv_waiting_time = (TextView) findViewById(R.id.tv_waiting_time);
    }

    @Override
    protected void onResume() {
        super.onResume();
    	// Registers this screen as the app's current activity; onPause clears it again.
    	ValsaBexDriverApp.setCurrentActivity(this);
        // The driver stays marked busy until payment is done, and the journey-history counter
        // restarts from zero.
        ValsaBexDriverApp.applicationData.isDriverFree = false;
        ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory = 0;
        // Must run first: the button setup, SetInfoToScreen and UpdateCollectionPaymentState all
        // read the customer, payment method, totals and end position it loads.
        initialVariables();
        addListenerOnCashPaymentButton();
    	addListenerOnCompanyPaymentButton();

        waitingForConfirmMsg = getString(R.string.waiting_for_confirm);
        SetInfoToScreen();
        // Runs after initialVariables because it saves endJourneyPosition and the totals loaded
        // there.
        UpdateCollectionPaymentState();
    }

	@Override
	protected void onPause() {
        super.onPause();
        ValsaBexDriverApp.setCurrentActivity(null);
    }

    /**
     * Back is ignored, so this screen closes only through finish() after a cash payment or a
     * confirmed company payment.
     */
    @Override
    public void  onBackPressed () {
        // Do nothing
        return;
    }

    @Override
    protected void onServerMessageReceived(ServerMessage psMsg) {
        super.onServerMessageReceived(psMsg);
        // Any incoming message clears the countdown, even one of another type or for another
        // request.
        showCountDownProgress("", 0);

        // The cast to ClientPaymentConfirmed depends on this Type string matching the message
        // class.
        if (psMsg.Type.equals("Client.Payment.Confirmed")) {
            ClientPaymentConfirmed lsSM = (ClientPaymentConfirmed) psMsg;
            long llRequestIDReturned = lsSM.requestID;
    		// Confirmations for other requests are ignored, apart from the countdown being cleared
    		// above.
    		if (llRequestIDReturned == requestID) {
    			// Clears the stored request ID, as the cash path in DriverEndJourneyTask does,
    			// before the bill screen opens.
    			updateAppSettingRequestID(0, true);
    			// A failure to play the notification sound is ignored so that the confirmation
    			// dialog is still shown.
    			try {
    		        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    		        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
    		        r.play();
    			} catch (Exception e) { }

    			// Show notification
                AlertDialog lsAlertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.company_payment_confirm_ok_title))
                .setMessage(getString(R.string.company_payment_confirm_ok_msg))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface ploDialog, int plnWhich) {
                		// Opens the bill screen with NEW_TASK and CLEAR_TOP, then finishes this
                		// screen only after the driver taps OK.
                		ploDialog.dismiss();
                        Intent loIntentDriverJourneyBill = new Intent(getApplicationContext(), DriverJourneyBillActivity.class);
                        loIntentDriverJourneyBill.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loIntentDriverJourneyBill);
                        finish();
                	}
                }).create();
                lsAlertDialog.show();
            }
        }
    }

    private void UpdateCollectionPaymentState() {
        // Any exception thrown while building or saving the state is caught and ignored, so the
        // state may simply stay unsaved.
        try {
            // Runs only while isGoToDriverCollectionPayment is false, and calls
            // updateAppSettingDriverCollectionPayment(1) before the state is filled in.
            if (ValsaBexDriverApp.applicationData != null && ! ValsaBexDriverApp.applicationData.isGoToDriverCollectionPayment) {
                updateAppSettingDriverCollectionPayment(1);

                CollectionPaymentState lsCollectionPaymentState = CollectionPaymentState.getCurrent();
                if (lsCollectionPaymentState != null) {
                    // A non-empty customer-set pickup address takes priority over the recorded
                    // begin-journey address, the same rule SetInfoToScreen uses.
                    if (! ValsaBexDriverApp.applicationData.customerSetPickupAddress.equals(""))
                        lsCollectionPaymentState.beginJourneyAddress = ValsaBexDriverApp.applicationData.customerSetPickupAddress;
                    else
                        lsCollectionPaymentState.beginJourneyAddress = ValsaBexDriverApp.applicationData.beginJourneyAddress;
                    lsCollectionPaymentState.endJourneyAddress = ValsaBexDriverApp.applicationData.endJourneyAddress;
                    lsCollectionPaymentState.destinationLatitude = endJourneyPosition.latitude;
                    // Same fallback order as in initialVariables: latest location first, then the
                    // pickup point when both coordinates are positive.
                    if (endJourneyPosition == null) {
                        if (ValsaBexDriverApp.applicationData.latestLocation != null) {
                            Location loLocation = ValsaBexDriverApp.applicationData.latestLocation;
                            endJourneyPosition = new LatLng(loLocation.getLatitude(), loLocation.getLongitude());
                        } else {
                            double lfSetPickupPointLatitude = ValsaBexDriverApp.applicationData.customerSetPickupLat;
                            double lfSetPickupPointLongitude = ValsaBexDriverApp.applicationData.customerSetPickupLong;
                            if (lfSetPickupPointLatitude > 0 && lfSetPickupPointLongitude > 0)
                                endJourneyPosition = new LatLng(lfSetPickupPointLatitude, lfSetPickupPointLongitude);
                        }
                    }
                    lsCollectionPaymentState.destinationLongitude = endJourneyPosition.longitude;
                    lsCollectionPaymentState.totalDistance = totalDistance;
                    lsCollectionPaymentState.totalFare = totalFare;
                    // Saves the computed totals, not the driver-typed ones, because setPaymentInfo
                    // has not run yet on resume.
                    lsCollectionPaymentState.save();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void initialVariables() {
    	if (ValsaBexDriverApp.applicationData != null) {
    		requestID = ValsaBexDriverApp.applicationData.requestID;
    		// A value below 1 in memory falls back to the request ID kept in AppSetting.
    		if (requestID < 1) {
                AppSetting loAppSetting = AppSetting.getCurrent();
                requestID = loAppSetting.RequestId;
            }

    		customerID = ValsaBexDriverApp.applicationData.clientID;
    		paymentMethodId = ValsaBexDriverApp.applicationData.paymentMethodId;
    		customerName = ValsaBexDriverApp.applicationData.customerName;
    		// Replacing null with an empty string lets SetInfoToScreen call equals on the name
    		// directly.
    		if (customerName == null) customerName = "";

    		// Variables for calculation total fare based on distance
    		totalDistance = ValsaBexDriverApp.applicationData.totalDistance;
    		totalFare = ValsaBexDriverApp.applicationData.totalFare;
    		endJourneyPosition = ValsaBexDriverApp.applicationData.endJourneyPosition;
    		// Example: with no stored end position and no location, a pickup point of 10.8, 106.6
    		// becomes the end position, but a pickup latitude of 0 leaves it null.
    		if (endJourneyPosition == null) {
                if (ValsaBexDriverApp.applicationData.latestLocation != null) {
                    Location loLocation = ValsaBexDriverApp.applicationData.latestLocation;
                    endJourneyPosition = new LatLng(loLocation.getLatitude(), loLocation.getLongitude());
                } else {
                    double lfSetPickupPointLatitude = ValsaBexDriverApp.applicationData.customerSetPickupLat;
                    double lfSetPickupPointLongitude = ValsaBexDriverApp.applicationData.customerSetPickupLong;
                    if (lfSetPickupPointLatitude > 0 && lfSetPickupPointLongitude > 0)
                        endJourneyPosition = new LatLng(lfSetPickupPointLatitude, lfSetPickupPointLongitude);
                }
            }

    		// With no cached methods a fetch is requested, which CallGetValidPaymentMethodsTask
    		// starts only for a customer ID above 0. Otherwise the cached list alone decides
    		// whether company payment is offered.
    		if (ValsaBexDriverApp.applicationData.paymentMethodsList == null ||
    		    ValsaBexDriverApp.applicationData.paymentMethodsList.size() == 0) {
    			CallGetValidPaymentMethodsTask();
    		} else {
    			for (PaymentMethod loPaymentMethods: ValsaBexDriverApp.applicationData.paymentMethodsList) {
        			if (loPaymentMethods.Id == 3) { // Company
        				isPaymentMethodCompany = true;
        			}
    	    	}
    		}
    	}
    }

    private void SetInfoToScreen() {
    	// Show or hide total distance and total fare based on Limo mode
        AppSetting loAppSetting = AppSetting.getCurrent();
        // When no AppSetting exists, isLimo keeps its earlier value.
        if (loAppSetting != null)
            isLimo = loAppSetting.IsLimo;
        // In Limo mode the edit boxes are hidden but still filled with the computed totals, so
        // setPaymentInfo reads those values back as the driver's input.
        if (isLimo) {
            edt_total_distance.setVisibility(View.INVISIBLE);
            edt_total_fare.setVisibility(View.INVISIBLE);
            tv_waiting_time.setVisibility(View.INVISIBLE);
            edt_waiting_time.setVisibility(View.INVISIBLE);
            tv_total_cash.setText(getString(R.string.tv_total_cash));

            if (ValsaBexDriverApp.applicationData != null) {
                tv_total_distance.setText(utils.decimalFormat(totalDistance, "#.#"));
                edt_total_distance.setText(utils.decimalFormat(totalDistance, "#.#"));
                tv_total_fare.setText(utils.decimalFormat(totalFare, "#,###,###,###"));
                edt_total_fare.setText(utils.decimalFormat(totalFare, "#,###,###,###"));
            }
        } else {
            // In non-Limo mode the driver types the fare, and this label goes with the ×1000
            // scaling that setPaymentInfo applies.
            tv_total_cash.setText(getString(R.string.tv_total_cash_thousand));
            tv_total_distance.setVisibility(View.INVISIBLE);
            tv_total_fare.setVisibility(View.INVISIBLE);
        }

        // Show current customer information
        TextView tv_customer_name = (TextView) findViewById(R.id.tv_customer_name);
        tv_customer_name.setText(customerName);
        // The customer title is hidden only when there is neither a customer ID nor a name.
        if (customerID == 0 && customerName.equals("")) {
            TextView tv_customer_name_title = (TextView) findViewById(R.id.tv_customer_title);
            tv_customer_name_title.setVisibility(View.INVISIBLE);
        }

        if (ValsaBexDriverApp.applicationData != null) {
            TextView tv_begin_journey = (TextView) findViewById(R.id.tv_begin_journey);
            // Uses the same address priority as UpdateCollectionPaymentState.
            if (! ValsaBexDriverApp.applicationData.customerSetPickupAddress.equals(""))
                tv_begin_journey.setText(ValsaBexDriverApp.applicationData.customerSetPickupAddress);
            else
                tv_begin_journey.setText(ValsaBexDriverApp.applicationData.beginJourneyAddress);

            TextView tv_end_journey = (TextView) findViewById(R.id.tv_end_journey);
            tv_end_journey.setText(ValsaBexDriverApp.applicationData.endJourneyAddress);
        }
    }

    /**
     * The cash button is always visible; only its colour depends on the request's method.
     */
    public void addListenerOnCashPaymentButton() {
    	Button btnCashPayment = (Button) findViewById(R.id.btn_cash_payment);
    	if (paymentMethodId == 1) // Cash
    		btnCashPayment.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
    	
        btnCashPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                paymentMethodSelected = 1; // Cash
                setPaymentInfo();
            }
        });

    }

    /**
     * The company button is hidden without a customer or a company method.
     * GetValidPaymentMethodsTask can show it later, and an EXCEED_PAYMENT_LIMIT error hides it
     * again.
     */
    public void addListenerOnCompanyPaymentButton() {
        btnCompanyPayment = (Button) findViewById(R.id.btn_company_payment);
    	if (paymentMethodId == 3) // Company
    		btnCompanyPayment.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));

    	// If this customer does not have a company account, the company payment button will be hidden
    	if (customerID == 0 || ! isPaymentMethodCompany)
    		btnCompanyPayment.setVisibility(View.INVISIBLE);
    	
        btnCompanyPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                paymentMethodSelected = 3; // Company
                setPaymentInfo();
            }
        });
    }

    /**
     * Checks that distance and fare are filled, parses them into the input fields and application
     * data, and starts the end-journey request directly (Limo) or after a confirmation dialog.
     */
    private void setPaymentInfo() {
        String strTotalDistance = edt_total_distance.getText().toString().trim();
        String strTotalFare = edt_total_fare.getText().toString().trim();

        String alertTitle = "", alertMsg = "";
        // Only one warning dialog is shown, and the combined message comes before the single-field
        // ones.
        if (strTotalDistance.equals("") && strTotalFare.equals("")) {
            alertTitle = getString(R.string.distance_fare_validate_title);
            alertMsg = getString(R.string.distance_fare_validate_msg);
            alertInputValidateDialog(alertTitle, alertMsg);
        } else if (strTotalDistance.equals("")) {
            alertTitle = getString(R.string.total_distance_validate_title);
            alertMsg = getString(R.string.total_distance_validate_msg);
            alertInputValidateDialog(alertTitle, alertMsg);
        } else if (strTotalFare.equals("")) {
            alertTitle = getString(R.string.total_fare_validate_title);
            alertMsg = getString(R.string.total_fare_validate_msg);
            alertInputValidateDialog(alertTitle, alertMsg);
        } else {
            // Replace , to . => 10,25 becomes 10.25
            inputTotalDistance = Double.parseDouble(strTotalDistance.replace(",", "."));
            ValsaBexDriverApp.applicationData.totalDistance = inputTotalDistance;
            String strWaitingTime = edt_waiting_time.getText().toString().trim();
            // An empty waiting time counts as 0.
            if (strWaitingTime.equals(""))
                strWaitingTime = "0";
            inputWaitingTime = Double.parseDouble(strWaitingTime.replace(",", "."));
            // Remove all , and . => 10,256.50 becomes 1025650
            inputTotalFare = Double.parseDouble(strTotalFare.replace(",", "").replace(".", ""));

            if (! isLimo) {
                // Non-Limo fares are typed in thousands: typed "25" becomes 25 × 1000 = 25000
                // before the confirmation dialog shows it.
                inputTotalFare *= 1000;
                ValsaBexDriverApp.applicationData.totalFare = inputTotalFare;
                confirmInputtedCashDialog();
            } else {
                showProgress(getString(R.string.circle_progressing_text));
                ValsaBexDriverApp.applicationData.totalFare = inputTotalFare;
                // A new task is started only when none is running, so repeated taps do not send
                // the journey end twice.
                if (driverEndJourneyTask == null)
                    CallDriverEndJourneyTask();
            }
        }
    }

    /**
     * Shows the scaled fare for the driver to check. Confirm starts the end-journey task, and the
     * adjust button has no listener, so it only closes the dialog and leaves the inputs for
     * editing.
     */
    private void confirmInputtedCashDialog() {
        String msg = getString(R.string.confirm_inputted_cash_msg1);
        msg = msg + " " + utils.decimalFormat(inputTotalFare, "#,###,###,###");
        msg = msg + " " + getString(R.string.confirm_inputted_cash_msg2);
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.confirm_inputted_cash_title))
            .setMessage(msg)
            .setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showProgress(getString(R.string.circle_progressing_text));
                    if (driverEndJourneyTask == null)
                        CallDriverEndJourneyTask();
                }
            })
            .setNegativeButton(getString(R.string.btn_adjust_inputted_cash), null)
            .create().show();
    }

    /**
     * Plain one-button warning used by setPaymentInfo's empty-field checks.
     */
    private void alertInputValidateDialog(String avTitle, String avMsg) {
        new AlertDialog.Builder(this)
            .setTitle(avTitle)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(avMsg)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    // Driver End Journey Task
    DriverEndJourneyTask driverEndJourneyTask = null;
    /**
     * Performs no running-task check itself; its callers check driverEndJourneyTask first, or call
     * it after onPostExecute has cleared it.
     */
    private void CallDriverEndJourneyTask() {
        driverEndJourneyTask = new DriverEndJourneyTask();
        driverEndJourneyTask.execute((Void) null);
    }

    private class DriverEndJourneyTask extends AsyncTask<Void, Void, Boolean> {

        BaseResult driverEndJourneyResult = null;

        DriverEndJourneyTask() {
        }

        /**
         * Resolves the end position again with the same fallbacks, then posts the request. Any
         * exception leaves the result null, which onPostExecute reports as a network failure.
         */
        protected Boolean doInBackground(Void... params) {
            // Fix for the case no location received
            try {
                AppSetting loAppSetting = AppSetting.getCurrent();
                if (endJourneyPosition == null) {
                    if (ValsaBexDriverApp.applicationData.latestLocation != null) {
                        Location loLocation = ValsaBexDriverApp.applicationData.latestLocation;
                        endJourneyPosition = new LatLng(loLocation.getLatitude(), loLocation.getLongitude());
                    } else {
                        double lfSetPickupPointLatitude = ValsaBexDriverApp.applicationData.customerSetPickupLat;
                        double lfSetPickupPointLongitude = ValsaBexDriverApp.applicationData.customerSetPickupLong;
                        if (lfSetPickupPointLatitude > 0 && lfSetPickupPointLongitude > 0)
                            endJourneyPosition = new LatLng(lfSetPickupPointLatitude, lfSetPickupPointLongitude);
                    }
                }

                // Sends the computed distance and fare together with the driver-typed distance,
                // fare, waiting time and chosen payment method.
                driverEndJourneyResult = WebService.getCurrent().DriverEndJourney(loAppSetting.CurrentLoginToken, requestID,
                                                                                  endJourneyPosition.latitude, endJourneyPosition.longitude,
                                                                                  totalDistance, totalFare,
                                                                                  inputTotalDistance, inputTotalFare, inputWaitingTime,
                                                                                  paymentMethodSelected, ValsaBexDriverApp.applicationData.endJourneyAddress);
                return driverEndJourneyResult.IsSuccess;

            } catch(Exception ex) {
                driverEndJourneyResult = null;
                return false;
            }
        }

        protected void onPostExecute(final Boolean success) {
        	// Cleared first so that the retry button or a later tap can start a new task.
        	driverEndJourneyTask = null;

        	if (success) {
	        	// If paid in cash, show the DriverJourneyBillActivity
	        	if (paymentMethodSelected == 1) { // Cash
                    // Cash ends the flow here: the stored request ID is cleared and the bill
                    // screen replaces this one.
                    showProgress("");
                    // Clear current request ID from application settings
                    updateAppSettingRequestID(0, true);
                    Intent loIntentDriverJourneyBill = new Intent(getApplicationContext(), DriverJourneyBillActivity.class);
                    loIntentDriverJourneyBill.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loIntentDriverJourneyBill);
                    finish();
	        	} else if (paymentMethodSelected == 3) { // Company
	        		// Wait for responses back from server
	        		showCountDownProgress(waitingForConfirmMsg, ConstantVariable.TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT);
	        	} else {
                    // Too bad situation, really it shouldn't get here
	        		showProgress("");
	        	}
        	} else {
	            showProgress("");
	            // A non-empty server error message picks one of the dialogs below; a null result
	            // or empty message is treated as a network failure.
	            if (driverEndJourneyResult != null && driverEndJourneyResult.ErrorMessage != null && 
	                ! driverEndJourneyResult.ErrorMessage.equals("")) {

	                // An invalid login token is handed to the application-level handler rather
	                // than shown here.
	                if (driverEndJourneyResult.ErrorMessage.equalsIgnoreCase("INVALID_LOGIN_TOKEN")) {
		                ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");

	                } else if (driverEndJourneyResult.ErrorMessage.equalsIgnoreCase("EXCEED_PAYMENT_LIMIT")) {
	                	// Payment limit exceeded, pay via company payment system is not possible
	                	AlertDialog levMsg = new AlertDialog.Builder(DriverCollectPaymentActivity.this)
		                .setTitle(R.string.can_not_pay_via_company_title)
		                .setMessage(getString(R.string.can_not_pay_via_company_msg))
		                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
		                	@Override
		                    public void onClick(DialogInterface ploDialog, int plnWhich) {
		                		ploDialog.dismiss();
                                // After a payment-limit refusal, the company button is hidden,
                                // leaving cash as the choice on screen.
                                if (btnCompanyPayment != null)
                                    btnCompanyPayment.setVisibility(View.INVISIBLE);
		                	}
		                }).create();
			            levMsg.show();

	                } else {
	                	// Unknown error
	                	AlertDialog levMsg = new AlertDialog.Builder(DriverCollectPaymentActivity.this)
		                .setTitle(R.string.driver_end_journey_error_title)
		                .setIcon(android.R.drawable.ic_delete)
		                .setMessage(getString(R.string.error_msg) + " " + driverEndJourneyResult.ErrorMessage +
				        			", RequestID= " + requestID)
		                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
		                	@Override
		                    public void onClick(DialogInterface ploDialog, int plnWhich) {
		                		ploDialog.dismiss();
		                	}
		                }).create();
			            levMsg.show();
	                }

	            } else {
	            	// Network error
	            	AlertDialog levMsg = new AlertDialog.Builder(DriverCollectPaymentActivity.this)
		            .setTitle(R.string.driver_end_journey_failed_title)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setMessage(getString(R.string.failed_msg))
		            .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface ploDialog, int plnWhich) {
		                	cancel(false);
		                	CallDriverEndJourneyTask();
		                	ploDialog.dismiss();
		                }
		            }).create();
			        levMsg.show();
	            }
        	}
        }

        @Override
        protected void onCancelled() {
            // Resets the progress display and countdown and clears the field so that a new task
            // can start.
            showProgress("");
            showCountDownProgress("", 0);
            driverEndJourneyTask = null;
            super.onCancelled();
        }
    }

    // Get customer valid payment list
    GetValidPaymentMethodsTask getValidPaymentMethodsTask = null;
    /**
     * Starts a lookup only for a known customer and only when no lookup is already running.
     */
    private void CallGetValidPaymentMethodsTask() {
    	if (customerID > 0 && getValidPaymentMethodsTask == null) {
	        showProgress(getString(R.string.circle_progressing_text));

	        getValidPaymentMethodsTask = new GetValidPaymentMethodsTask();
	        getValidPaymentMethodsTask.execute((Void) null);
    	}
    }

    private class GetValidPaymentMethodsTask extends AsyncTask<Void, Void, Boolean> {

        PaymentMethodsResult result = null;

        GetValidPaymentMethodsTask() {
        }

        /**
         * Any exception leaves result null and returns false, which onPostExecute handles as a
         * retryable failure.
         */
        protected Boolean doInBackground(Void... params) {
            try {
            	AppSetting loAppSetting = AppSetting.getCurrent();
                result = WebService.getCurrent().GetValidPaymentMethods(loAppSetting.CurrentLoginToken, customerID);

                return result.IsSuccess;

            } catch (Exception ex) {
                result = null;
                return false;
            }
        }

        protected void onPostExecute(final Boolean success) {
            showProgress("");
            // Cleared before any retry is scheduled, because CallGetValidPaymentMethodsTask
            // refuses to start while this field is set.
            getValidPaymentMethodsTask = null;

            if (success) {
                if (ValsaBexDriverApp.applicationData != null) {
                    // The fetched list replaces the cached one, and a company method (Id 3) makes
                    // the company button visible.
                    ValsaBexDriverApp.applicationData.paymentMethodsList = result.paymentMethods;
        			for (PaymentMethod loPaymentMethods: ValsaBexDriverApp.applicationData.paymentMethodsList) {
            			if (loPaymentMethods.Id == 3) { // Company
            				isPaymentMethodCompany = true;
                            if (btnCompanyPayment != null)
                                btnCompanyPayment.setVisibility(View.VISIBLE);
            			}
        	    	}
                }

            } else {
                // The constant string comes first, so a null ErrorMessage is compared without
                // error.
                if (result != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)) {
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                } else {
                	// Network error: tried again after a pause, not in a tight loop
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CallGetValidPaymentMethodsTask();
                        }
                    }, 2000);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the field so that a later call can start a new lookup.
            super.onCancelled();
            showProgress("");
            getValidPaymentMethodsTask = null;
        }
    }
}
