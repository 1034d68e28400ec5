package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.valsabex.driver.util.utils;
import com.valsabex.host.Host;
import com.valsabex.stubs.Backend;
import com.valsabex.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job's test runs the app from its launcher under the host, against fresh stand-in servers. The app's own
 * singletons outlive Robolectric's reset of the Android state, so they are cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String EMAIL = "driver@example.com";
    protected static final String PASSWORD = "taxi1234";

    protected Host host;

    // The time of the last location fix, on the wall clock and on the phone's elapsed-realtime clock.
    private long fixTime = System.currentTimeMillis();
    private long fixNanos = SystemClock.elapsedRealtimeNanos();

    @Before
    public void startApp() throws Exception {
        Host.freshMemory();
        StubServers.start();
        host = new Host();
    }

    @After
    public void stopApp() throws Exception {
        host.shutdown();
        finishAsyncTasks();
        StubServers.stop();
        // The next test's ValsaBexDriverApp.onCreate runs before its @Before: it must not find this session's token.
        Host.freshMemory();
    }

    /**
     * The app's background work still running (an IntentService's thread, AsyncTasks) would end in the next test (its
     * AppSetting, its main looper): it ends here, against this test's servers.
     */
    private static void finishAsyncTasks() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!backgroundWorkDone() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean backgroundWorkDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                return false;
            }
        }
        return true;
    }

    /** Types the account into the launcher's sign-in screen and taps Sign in. */
    protected LoginActivity signIn(String email, String password) {
        LoginActivity login = (LoginActivity) host.launch();
        ((EditText) login.findViewById(R.id.edt_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_login_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    protected HomeActivity signIn() {
        signIn(EMAIL, PASSWORD);
        return host.waitForActivity(HomeActivity.class, 10000);
    }

    /** A GPS fix 6 s after the one before, as the phone's location service gives it. */
    protected void fix(double lat, double lng) {
        fix(lat, lng, 6000);
    }

    /** A GPS fix stepMs after the one before. */
    protected void fix(double lat, double lng, long stepMs) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, stepMs);
    }

    /** A fix of the provider stepMs after the one before, accurate and at a speed utils.isGoodLocation accepts. */
    protected void fix(String provider, double lat, double lng, long stepMs) {
        fixTime += stepMs;
        fixNanos += stepMs * 1000000L;
        host.fix(provider, lat, lng, fixTime, fixNanos);
        host.pump(100);
    }

    protected static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The phone is turned: the screen is made anew, as for any change of configuration; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T turn(T screen) {
        screen.recreate();
        assertTrue(host.waitFor(() -> host.top() != screen, 5000));
        return (T) host.top();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Direct pickup from Home, confirmed in its dialog; returns the journey screen. */
    protected DriverJourneyActivity directPickup(HomeActivity home) {
        assertTrue(host.waitFor(() -> home.findViewById(R.id.btn_pickup_direct_customer).getVisibility() == View.VISIBLE
                && ValsaBexDriverApp.applicationData.latestLocation != null, 5000));
        home.findViewById(R.id.btn_pickup_direct_customer).performClick();
        host.pump(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return host.waitForActivity(DriverJourneyActivity.class, 5000);
    }

    /** Taps the entry of the screen's drawer whose text is that string. */
    protected void openDrawerEntry(Activity activity, int titleStringId) {
        // The driver's tap reaches the drawer only once no dialog (a screen's loading circle) covers it.
        assertTrue(host.waitFor(() -> host.dialog() == null, 10000));
        AbsListView drawer = (AbsListView) activity.findViewById(R.id.left_drawer);
        String title = activity.getString(titleStringId);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
                host.pump(100);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Taps the row at position of a list or grid: the row shown, or the one its adapter makes if none is laid out. */
    protected void tapRow(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.pump(100);
    }

    /** Taps the date field and picks the day in the date picker it opens; the field then shows that day. */
    protected void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        assertEquals(utils.dateFormat(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())),
                ((TextView) field).getText().toString());
    }

    /** The backend's answers to a call put in place by answered. */
    protected volatile int answers;

    /** The call, counting its answers. */
    protected Backend.Call answered(Backend.Call call) {
        return (in, out) -> {
            call.run(in, out);
            answers++;
        };
    }

    /** The backend's call answers after the delay of the moment (its answer made first); gives the answers made. */
    protected static AtomicInteger slow(String path, AtomicInteger delayMs) {
        AtomicInteger answers = new AtomicInteger();
        Backend.Call[] call = new Backend.Call[1];
        call[0] = StubServers.backend.replace(path, (in, out) -> {
            call[0].run(in, out);
            answers.incrementAndGet();
            try {
                Thread.sleep(delayMs.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return answers;
    }

    /** The server refuses the call (for a reason other than the login token); gives the call it answered with. */
    protected static Backend.Call refuse(String path) {
        return StubServers.backend.replace(path, (in, out) -> {
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", "SERVICE_UNAVAILABLE");
        });
    }

    /** Waits for the retry dialog of that title, puts the server's call back and taps Try again. */
    protected void tryAgain(int titleId, String path, Backend.Call call) {
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue(host.waitFor(() -> (shown[0] = showingDialogTitled(host.app.getString(titleId))) != null, 5000));
        StubServers.backend.replace(path, call);
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
    }

    protected static AlertDialog showingDialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Another app comes on top of the screen (a call, say) and the driver goes back to it; meanwhile, the change. */
    protected void leaveAndComeBack(Runnable meanwhile) {
        host.app.startActivity(new Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump(100);
        meanwhile.run();
        host.back();
    }
}
