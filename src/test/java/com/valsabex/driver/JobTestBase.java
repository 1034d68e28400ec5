package com.valsabex.driver;

import android.os.AsyncTask;
import android.widget.EditText;

import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;
import com.valsabex.host.Host;
import com.valsabex.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each job's test runs the app from its launcher under the host, against fresh stand-in servers. The app's own
 * singletons outlive Robolectric's reset of the Android state, so they are cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String EMAIL = "driver@example.com";
    protected static final String PASSWORD = "taxi1234";

    protected Host host;

    @Before
    public void startApp() throws Exception {
        clearSingletons();
        StubServers.start();
        host = new Host();
    }

    @After
    public void stopApp() throws Exception {
        host.shutdown();
        finishAsyncTasks();
        StubServers.stop();
        // The next test's ValsaBexDriverApp.onCreate runs before its @Before: it must not find this session's token.
        clearSingletons();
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

    protected static void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {AppSetting.class, CollectionPaymentState.class}) {
            java.lang.reflect.Field current = type.getDeclaredField("_current");
            current.setAccessible(true);
            current.set(null, null);
        }
        ValsaBexDriverApp.setCurrentActivity(null);
        ValsaBexDriverApp.setCurrentMapBaseActivity(null);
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
}
