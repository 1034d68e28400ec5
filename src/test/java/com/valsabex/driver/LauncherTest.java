/*
 * Launches the app from its launcher without signing in and checks that the login screen shows
 * both the email and the password field and the words Sign in.
 */
package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LauncherTest extends JobTestBase {

    @Test
    public void launcherShowsTheSignInFields() {
        LoginActivity login = (LoginActivity) host.launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.edt_login_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edt_login_password).getVisibility());
        assertTrue(host.screenText().contains("Sign in"));
    }
}
