/*
 * Tests the register form: a new account registers and is logged in, and broken form rules or an
 * existing name are refused with a toast. It also checks that an invite-code extra still opens the
 * form and that the agreement and login links open their screens. The start method opens a new
 * RegisterActivity into the shared field before every test. The fill helper then types the three
 * fields and taps register on that same instance.
 */
package com.ixnetro.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.LegalNoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Replaced before each test by start; fill and the tests all act on this instance.
     */
    private RegisterActivity activity;

    @Before
    public void start() throws Exception {
        App.config();
        activity = App.start(RegisterActivity.class, null).get();
    }

    /**
     * Fills account, password and confirmation in that order and taps register without waiting, so
     * each caller waits for its own result.
     */
    private void fill(String account, String password, String ensure) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_ensure_password)).setText(ensure);
        App.tap(activity.findViewById(R.id.btn_register));
    }

    @Test
    public void newAccountIsRegisteredAndLoggedIn() {
        // The account name comes from App.freshName and is later compared with both the logged-in
        // user and the saved sp_account preference.
        String name = App.freshName();
        fill(name, "pass_123", "pass_123");
        Await.until(() -> UserProvider.getInstance().isLogin());
        assertEquals(name, UserProvider.getInstance().getUser().account);
        // Registration stores the account under sp_account, the same key the login screen reads to
        // prefill its username.
        assertEquals(name, PrefUtils.getString("sp_account", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formRulesAndAnExistingNameAreRefused() {
        // Each fill breaks one rule in turn: the two-letter "ab" is refused by the account rule
        // while "abcd" passes it, then "pw" is refused by the password rule, then pass_123 against
        // pass_124 fails the match.
        fill("ab", "pass_123", "pass_123");
        assertEquals(activity.getString(R.string.account_forbidden), Await.toast());
        fill("abcd", "pw", "pw");
        assertEquals(activity.getString(R.string.password_forbidden), Await.toast());
        fill("abcd", "pass_123", "pass_124");
        assertEquals(activity.getString(R.string.password_not_con), Await.toast());
        // "demo" passes every local check, so the refusal comes back asynchronously and the test
        // polls for its toast.
        fill("demo", "pass_123", "pass_123");
        Await.until(() -> "该账号已被注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, UserProvider.getInstance().isLogin());
    }

    @Test
    public void anInviteCodeExtraOpensTheForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("key_invite_code", "31");
        // The activity with key_invite_code "31" stays open instead of finishing at once.
        assertFalse(App.start(RegisterActivity.class, intent).get().isFinishing());
    }

    @Test
    public void agreementAndLoginLinks() {
        activity.findViewById(R.id.tv_agreement).performClick();
        assertEquals(LegalNoteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Following the login link also finishes the register screen.
        assertTrue(activity.isFinishing());
    }
}
