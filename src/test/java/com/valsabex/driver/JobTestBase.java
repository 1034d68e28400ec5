package com.valsabex.driver;

import android.widget.EditText;

import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;
import com.valsabex.host.Host;
import com.valsabex.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (Class<?> type : new Class<?>[] {AppSetting.class, CollectionPaymentState.class}) {
            java.lang.reflect.Field current = type.getDeclaredField("_current");
            current.setAccessible(true);
            current.set(null, null);
        }
        ValsaBexDriverApp.setCurrentActivity(null);
        ValsaBexDriverApp.setCurrentMapBaseActivity(null);
        StubServers.start();
        host = new Host();
    }

    @After
    public void stopApp() {
        host.shutdown();
        StubServers.stop();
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
