/*
 * Robolectric tests drive the login screen through its views: remembered preferences prefill the
 * form and log in, a wrong password is refused, and the password eye, remember toggle, register
 * and close buttons each do their job. Each test starts the activity with App.start after config
 * has run App.config. It then clicks views and polls with Await.until wherever the result arrives
 * asynchronously. Only then does it check toasts, the intents the activity started, and preference
 * values.
 */
package com.ixnetro.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Runs before every test, so each test starts from the state App.config sets up rather than
     * from what an earlier test left behind.
     */
    @Before
    public void config() throws Exception {
        App.config();
    }

    @Test
    public void rememberedAccountLogsInAndOpensTheChatHome() {
        // The account, the save flag and the password are written before the activity starts,
        // because the screen reads them when it opens; the two asserts below show they were read
        // back into the fields.
        PrefUtils.putString("sp_account", "demo");
        PrefUtils.putBoolean("sp_save_password", true);
        PrefUtils.putString("sp_password", "demo123");
        // The position extra of 2 is expected to reach MainActivity unchanged, which is checked
        // once the login has opened it.
        LoginActivity activity = App.start(LoginActivity.class, new Intent().putExtra("position", 2)).get();
        EditText password = activity.findViewById(R.id.et_password);
        assertEquals("demo", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
        assertEquals("demo123", password.getText().toString());
        activity.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously, so the test polls UserProvider before it looks at the
        // toast or the started intent.
        Await.until(() -> UserProvider.getInstance().isLogin());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("position", 0));
        // After opening the chat home the login screen finishes itself, so Back does not return to
        // it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Started with no intent and no saved preferences, so both fields are typed in by hand.
        LoginActivity activity = App.start(LoginActivity.class, null).get();
        ((EditText) activity.findViewById(R.id.et_username)).setText("demo");
        ((EditText) activity.findViewById(R.id.et_password)).setText("nope123");
        activity.findViewById(R.id.btn_login).performClick();
        // The refusal arrives asynchronously, so the test waits for its toast rather than
        // asserting it straight after the click.
        Await.until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserProvider.getInstance().isLogin());
        // A refused login leaves the session id as an empty string, not null.
        assertEquals("", UserProvider.getInstance().getSessionId());
    }

    @Test
    public void passwordEyeRememberToggleRegisterAndClose() {
        // Save-password is on with a stored password, so the remember toggle below has something
        // to clear.
        PrefUtils.putBoolean("sp_save_password", true);
        PrefUtils.putString("sp_password", "demo123");
        LoginActivity activity = App.start(LoginActivity.class, null).get();
        activity.findViewById(R.id.iv_pwd_visibility).performClick();
        // HideReturnsTransformationMethod means the password is now shown as plain text after one
        // tap on the eye.
        assertTrue(((EditText) activity.findViewById(R.id.et_password)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.iv_save_password).performClick();
        // The defaults passed here (true and "x") are the opposite of the expected values, so the
        // asserts prove the toggle wrote false and an empty password rather than leaving the keys
        // unset.
        assertFalse(PrefUtils.getBoolean("sp_save_password", true));
        assertEquals("", PrefUtils.getString("sp_password", "x"));
        App.tap(activity.findViewById(R.id.btn_register));
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        App.tap(activity.findViewById(R.id.iv_close));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
