package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.InstanceIDServiceListener;
import com.valsabex.driver.entity.ServerConnectionService;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Sign-in, sign-out, forced sign-out, push registration and the start after boot. */
public class SessionJobsTest extends JobTestBase {

    @Test
    public void signInStoresTheSessionAndConnectsToTheCoordinator() {
        HomeActivity home = signIn();
        AppSetting setting = AppSetting.getCurrent();
        assertEquals(token(), setting.CurrentLoginToken);
        assertEquals(EMAIL, setting.CurrentUserName);
        // The title is polled rather than read once, since it may still change after sign-in
        // returns; trim drops padding around the text.
        assertTrue(host.waitFor(() -> home.getActionBar().getTitle().toString().trim()
                .equals("Nguyen Van An - 51A-123.45"), 5000));
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
    }

    @Test
    public void signInWithAWrongPasswordShowsTheServersError() {
        signIn(EMAIL, "wrong");
        assertTrue(host.waitFor(() -> host.screenText().contains("INVALID_EMAIL_OR_PASSWORD"), 5000));
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("", AppSetting.getCurrent().CurrentLoginToken);
        // The progress dialog kept the screen on while it showed; the sign-in screen does not.
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void launcherWithAStoredTokenGoesStraightHome() throws Exception {
        signIn();
        String token = token();
        host.restart();
        host.launch();
        host.waitForActivity(HomeActivity.class, 5000);
        // An unchanged backend token shows that the launcher reused the stored session instead of
        // signing in again.
        assertEquals(token, token());
    }

    @Test
    public void signInScreenTellsOfANewAppVersion() {
        // The seed is changed under the backend's lock before launch, so the sign-in screen sees
        // version 1.1.
        synchronized (StubServers.backend) {
            StubServers.backend.seed.addProperty("CurrentAppVersion", "1.1");
        }
        host.launch();
        assertTrue(host.waitFor(() -> host.screenText().contains("version of the app is 1.1"), 5000));
    }

    /** Sign-out from the drawer, a new sign-in (its connections start again), then sign-out by Back. */
    @Test
    public void signOutFromTheDrawerAndByBackReopensSignInWithTheEmail() {
        HomeActivity home = signIn();
        openDrawerEntry(home, R.string.menu_logout);
        confirm();
        LoginActivity login = host.waitForActivity(LoginActivity.class, 5000);
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.edt_login_email)).getText().toString());
        // A null backend token shows that the sign-out reached the backend, not only the local
        // settings.
        assertEquals(null, token());

        ((EditText) login.findViewById(R.id.edt_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_sign_in).performClick();
        host.waitForActivity(HomeActivity.class, 10000);
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
        // After the second sign-in, location updates must flow again: this fix showing up as the
        // backend's last latitude proves it.
        fix(10.7769, 106.7009);
        assertTrue(host.waitFor(() -> lastLat() == 10.7769, 5000));

        host.back();
        confirm();
        login = host.waitForActivity(LoginActivity.class, 5000);
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.edt_login_email)).getText().toString());
        assertEquals(null, token());
    }

    /** The driver signs in on another phone; when the link is made again, the coordinator refuses the old token. */
    @Test
    public void refusedTokenSignsOutAndSaysSignedInElsewhere() {
        signIn();
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
        StubServers.signInElsewhere();

        LoginActivity login = host.waitForActivity(LoginActivity.class, 15000);
        assertTrue(host.screenText().contains(login.getString(R.string.login_conflict_msg)));
    }

    @Test
    public void pushRegistrationRunsAgainOnEachSignIn() throws Exception {
        signIn();
        assertTrue(host.waitFor(() -> deviceId() != null, 10000));
        String gcmToken = deviceId();
        // The token is sent to the backend on its own thread, before the topic is subscribed.
        assertTrue(host.waitFor(() -> gcmToken.equals(host.app.getSharedPreferences(GcmPubSub.PREFS_NAME,
                Context.MODE_PRIVATE).getString("/topics/booking-7", null)), 5000));
        assertTrue(host.waitFor(() -> gcmToken.equals(AppSetting.getCurrent().GCMToken), 5000));

        host.back();
        confirm();
        LoginActivity login = host.waitForActivity(LoginActivity.class, 5000);
        synchronized (StubServers.backend) {
            // Clearing the recorded id makes the next wait prove that this sign-in sent the token
            // again, rather than finding the first value still there.
            StubServers.backend.deviceId = null;
        }
        ((EditText) login.findViewById(R.id.edt_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(host.waitFor(() -> gcmToken.equals(deviceId()), 10000));

        // The token is renewed while the backend is out of reach: it is sent again a while later, not over and over.
        synchronized (StubServers.backend) {
            StubServers.backend.deviceId = null;
        }
        // With the backend stopped, the token refresh started next cannot reach it, so its first
        // send fails.
        StubServers.backend.stop();
        host.app.startService(new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID).setClass(host.app, InstanceIDServiceListener.class));
        host.pump(2000);
        // The backend comes back on the same port, with the key store that sits beside the seed
        // file.
        StubServers.backend.start(StubServers.BACKEND_PORT, StubServers.SEED.resolveSibling("backend.p12"));
        host.pump(1000);
        // Still null after the restart and a 1 second pump, so the failed send was not retried at
        // once.
        assertEquals(null, deviceId());
        // Advances the main looper's clock by 30 seconds, so a retry posted on it with a delay
        // comes due and runs.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(host.waitFor(() -> gcmToken.equals(deviceId()), 5000));
    }

    @Test
    public void bootStartsTheCoordinatorLink() throws Exception {
        signIn();
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
        // The phone goes off: activities and services end. The application is not created again here (a new
        // process's application connects too), so that the broadcast alone starts the link.
        host.shutdown();
        // Waiting for zero proves that shutdown closed the link, so the next connection can only
        // come from the boot broadcast.
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 0, 5000));

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
        // After the broadcast, the connection service must be running, not just connected once.
        assertNotNull(host.service(ServerConnectionService.class));
    }

    // ---- helpers ----

    /** Taps Yes in the dialog on the screen. */
    private void confirm() {
        // Waits up to 2 seconds for an AlertDialog, so the test fails there if the app shows no
        // confirmation.
        assertTrue(host.waitFor(() -> host.dialog() instanceof AlertDialog, 2000));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each reader locks the backend object, as the writes in the tests do, so it sees values set
     * by other threads.
     */
    private static String token() {
        synchronized (StubServers.backend) {
            return StubServers.backend.token;
        }
    }

    private static String deviceId() {
        synchronized (StubServers.backend) {
            return StubServers.backend.deviceId;
        }
    }

    /**
     * Returns the primitive, so the caller's == check compares against exactly the latitude that
     * was sent.
     */
    private static double lastLat() {
        synchronized (StubServers.backend) {
            return StubServers.backend.lastLat;
        }
    }
}
