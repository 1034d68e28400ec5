package com.valsabex.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valsabex.driver.WebService.CurrentAppVersionResult;
import com.valsabex.driver.WebService.LoginResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;

/**
 * The launcher. It is not a BaseActivity or MapBaseActivity: those send a user without a token
 * here, so extending them would loop. With a stored token it goes on at once. Otherwise the
 * driver signs in with email and password; the sign-in stores the session in AppSetting, starts
 * the app's connections (stopped by onSignOut, or never started without a token) and opens
 * HomeActivity, or BookingGCMNotifyActivity when a "GCM" bundle was passed here.
 */
public class LoginActivity extends Activity {

    /**
     * Put by ValsaBexDriverApp.onSignOut with the last signed-in user's email.
     */
    public static final String EXTRA_EMAIL = "com.valsabex.driver.extra.EMAIL";

    private EditText edt_login_email;
    private EditText edt_login_password;
    private Button btn_sign_in;
    private TextView tv_login_message;

    private CircleProcessingDialog processingDialog;

    /**
     * Each task field also works as a guard: while it is non-null a new one is not started.
     */
    UserLoginTask userLoginTask = null;
    CurrentAppVersionTask currentAppVersionTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String currentLoginToken = AppSetting.getCurrent().CurrentLoginToken;
        if (currentLoginToken != null && !currentLoginToken.equals("")) {
            openNextActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        edt_login_email = (EditText) findViewById(R.id.edt_login_email);
        edt_login_password = (EditText) findViewById(R.id.edt_login_password);
        tv_login_message = (TextView) findViewById(R.id.tv_login_message);
        btn_sign_in = (Button) findViewById(R.id.btn_sign_in);

        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            edt_login_email.setText(email);
        }

        // Set when the coordinator or a web call refused the token; cleared by the next sign-in, so that
        // this screen, opened again by a second refusal, still shows it.
        if (ValsaBexDriverApp.applicationData.isLoginConflict) {
            tv_login_message.setText(getString(R.string.login_conflict_msg));
            tv_login_message.setVisibility(View.VISIBLE);
        }

        btn_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CallUserLoginTask();
            }
        });

        CallCurrentAppVersionTask();
    }

    /**
     * HomeActivity, or BookingGCMNotifyActivity with the same bundle when this screen was opened
     * from a booking notification without a token.
     */
    private void openNextActivity() {
        Intent intent;
        Bundle gcmData = getIntent().getBundleExtra("GCM");
        if (gcmData != null) {
            intent = new Intent(getApplicationContext(), BookingGCMNotifyActivity.class);
            intent.putExtra("GCM", gcmData);
        } else {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void CallUserLoginTask() {
        if (userLoginTask == null) {
            showProgress(getString(R.string.circle_progressing_text));
            userLoginTask = new UserLoginTask();
            userLoginTask.execute(edt_login_email.getText().toString().trim(),
                    edt_login_password.getText().toString());
        }
    }

    /**
     * Stores every field of the sign-in answer and the typed email. GCMToken is cleared so that
     * HomeActivity registers the device again for the new login token.
     */
    private void saveLoginResult(String email, LoginResult result) {
        AppSetting appSetting = AppSetting.getCurrent();
        appSetting.CurrentLoginToken = result.LoginToken;
        appSetting.CurrentUserName = email;
        appSetting.CurrentManagedDeviceId = result.ManagedDeviceId;
        appSetting.DriverId = result.DriverId;
        appSetting.CoordinatorServerAddress = result.CoordinatorServerAddress;
        appSetting.CoordinatorServerPort = result.CoordinatorServerPort;
        appSetting.VehicleTypeId = result.VehicleTypeId;
        appSetting.VehicleTypeName = result.VehicleTypeName;
        appSetting.CityId = result.CityId;
        appSetting.City = result.City;
        appSetting.Country = result.Country;
        appSetting.DriverName = result.DriverName;
        appSetting.DriverPhone = result.DriverPhone;
        appSetting.OwnerName = result.OwnerName;
        appSetting.PlateNumber = result.PlateNumber;
        appSetting.VehicleBrand = result.VehicleBrand;
        appSetting.VehicleModel = result.VehicleModel;
        appSetting.GCMToken = "";
        appSetting.save();
    }

    /**
     * onSignOut stopped all of these, and on a first sign-in connectServer in the application's
     * onCreate found no token.
     */
    private void startConnections() {
        ValsaBexDriverApp app = ValsaBexDriverApp.getCurrent();
        app.connectServer();
        app.connectLocationClient();
        app.mNetworkConnectivityListener.startListening(ValsaBexDriverApp.context);
    }

    private class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        LoginResult loginResult = null;
        String email;

        @Override
        protected Boolean doInBackground(String... params) {
            email = params[0];
            try {
                loginResult = WebService.getCurrent().login(email, params[1]);
                return loginResult.IsSuccess;
            } catch (Exception e) {
                loginResult = null;
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the retry below can start a new task.
            userLoginTask = null;
            showProgress("");

            if (success) {
                saveLoginResult(email, loginResult);
                ValsaBexDriverApp.applicationData.isDriverFree = true;
                ValsaBexDriverApp.applicationData.isLoginConflict = false;
                startConnections();
                openNextActivity();
            } else if (loginResult == null) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.failed_msg))
                        .setPositiveButton(getString(R.string.btn_confirm_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallUserLoginTask();
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.error_title))
                        .setMessage(loginResult.ErrorMessage)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress("");
            userLoginTask = null;
            super.onCancelled();
        }
    }

    private void CallCurrentAppVersionTask() {
        if (currentAppVersionTask == null) {
            currentAppVersionTask = new CurrentAppVersionTask();
            currentAppVersionTask.execute();
        }
    }

    /**
     * Asks the server for the current app version and tells the driver when it is not this
     * app's versionName. A failed call (empty version) says nothing.
     */
    private class CurrentAppVersionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                CurrentAppVersionResult result = WebService.getCurrent().GetCurrentAppVersion();
                return result.CurrentAppVersion;
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String serverVersion) {
            currentAppVersionTask = null;
            if (serverVersion == null || serverVersion.equals("") || isFinishing())
                return;

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (!serverVersion.equals(appVersion)) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.new_app_version_title))
                        .setMessage(getString(R.string.new_app_version_msg, serverVersion, appVersion))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            currentAppVersionTask = null;
            super.onCancelled();
        }
    }

    /**
     * Always closes any open dialog first. An empty message means close only. A non-empty message
     * is published through applicationData.processingMsg, which CircleProcessingDialog reads.
     */
    private void showProgress(final String strMsg) {
        try {
            if (processingDialog != null)
                processingDialog.dismiss();

            if (!strMsg.equals("")) {
                ValsaBexDriverApp.applicationData.processingMsg = strMsg;

                android.app.FragmentManager fm = getFragmentManager();
                processingDialog = new CircleProcessingDialog();
                processingDialog.show(fm, "processing");
            }
        } catch (Exception e) {
        }
    }
}
