/*
 * Robolectric tests of the login screen: a correct login finishes it with RESULT_OK and a stored
 * user, and the register button hands off to the registration screen.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class LoginActivity2Test {

    @Before
    public void config() throws Exception {
        // Runs before each test so both start from the configuration App sets up.
        App.config();
    }

    @Test
    public void loginComesBackWithOk() {
        LoginActivity2 activity = App.start(LoginActivity2.class, null).get();
        ((EditText) activity.findViewById(R.id.et_username)).setText("agent01");
        ((EditText) activity.findViewById(R.id.et_password)).setText("agent123");
        activity.findViewById(R.id.btn_login).performClick();
        // The login runs asynchronously, so the test waits for the screen to finish before reading
        // its result.
        Await.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored user for agent01 must have role 1.
        assertEquals(1, UserProvider.getInstance().getUser().role);
    }

    @Test
    public void registerOpensTheLotRegisterScreen() {
        LoginActivity2 activity = App.start(LoginActivity2.class, null).get();
        activity.findViewById(R.id.btn_register).performClick();
        // Register starts RegisterActivity2 and closes the login screen at the same time.
        assertEquals(RegisterActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
