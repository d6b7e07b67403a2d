/*
 * Robolectric tests of the register screen, whose form is built from server options. Before each
 * test the config is loaded, the screen started, and the test waits for three option rows in
 * ll_more_options, so the form is complete before any field is filled. One test follows the checks
 * in order: first the agreement checkbox, then the required phone. It ends with a registration
 * that logs the user in and restarts MainActivity with a cleared task. The other test registers a
 * guest through free trial.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivity2Test {

    /**
     * Assigned by the setup before every test, once the option rows have appeared.
     */
    private RegisterActivity2 activity;

    @Before
    public void start() throws Exception {
        App.config();
        activity = App.start(RegisterActivity2.class, null).get();
        Await.until(() -> ((LinearLayout) activity.findViewById(R.id.ll_more_options)).getChildCount() == 3);
    }

    /** The server's options (real name optional, phone required, invite code optional) make the form. */
    @Test
    public void formFromTheOptionsRegistersAndRestartsTheApp() {
        // An optional field's hint is its string resource followed by the optional marker.
        assertEquals(activity.getString(R.string.reg_real_name_hint) + "（选填）", ((EditText) activity.findViewById(R.id.et_real_name)).getHint().toString());
        String name = App.freshName();
        ((EditText) activity.findViewById(R.id.et_username)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText("pass123");
        ((EditText) activity.findViewById(R.id.et_ensure_password)).setText("pass123");
        // The agreement is not ticked yet, so this submission fails on it first. The next one
        // fails on the phone the options require.
        App.tap(activity.findViewById(R.id.btn_register));
        assertEquals("请阅读并同意《用户服务协议》", Await.toast());
        ((CheckBox) activity.findViewById(R.id.agreement_checkbox)).setChecked(true);
        App.tap(activity.findViewById(R.id.btn_register));
        assertEquals(activity.getString(R.string.verify_limit_mobile), Await.toast());
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800138000");
        App.tap(activity.findViewById(R.id.btn_register));
        // The login is stored asynchronously, so the test waits for it before reading the user.
        Await.until(() -> UserProvider.getInstance().isLogin());
        assertEquals(name, UserProvider.getInstance().getUser().account);
        assertTrue(activity.isFinishing());
        // The restart is started from the application context rather than the activity, so it is
        // read from the application's shadow.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only the CLEAR_TASK bit is tested through the mask, because other flags may be set too.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void freeTrialRegistersAGuestAccount() {
        App.tap(activity.findViewById(R.id.btn_free_try_login));
        Await.until(() -> UserProvider.getInstance().isLogin());
        // A free-trial account name starts with "gu", and the provider reports it as a guest.
        assertTrue(UserProvider.getInstance().getUser().account.startsWith("gu"));
        assertTrue(UserProvider.getInstance().isGuest());
    }
}
