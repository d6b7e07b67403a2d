/*
 * One Robolectric test of a withdrawal against a stale balance. A newly registered user, whose
 * server balance is 0, gets a local balance of 50 written into the user provider, then submits a
 * withdrawal of 10. The server must refuse it with the over-balance toast, no withdraw record may
 * exist, and the local balance must still read 50.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;
import com.ixnetro.lot.okhttp.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;
import testing.Await;

/** The server holds the limit too: what the app still believes of the balance does not count. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    @Test
    public void serverRefusesAWithdrawalAboveTheBalance() throws Exception {
        App.config();
        App.register("pass123");
        UserModel user = UserProvider.getInstance().getUser();
        user.balance = 50; // an older balance than the server's 0
        // Writing the user back through setUser makes 50 the balance the screen sees, so 10 gets
        // past the app's own limit and the request reaches the server.
        UserProvider.getInstance().setUser(user);
        WithdrawActivity withdraw = App.start(WithdrawActivity.class, null).get();
        ((EditText) withdraw.findViewById(R.id.et_withdraw_amount)).setText("10");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_bank)).setText("工商银行");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_account)).setText("6222001234567890");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_payee)).setText("王强");
        App.tap(withdraw.findViewById(R.id.btn_withdraw_submit));
        Await.until(() -> "提现金额超过可用余额".equals(Await.toast()));
        // The records list fetched from the API must be empty, so the refused withdrawal was never
        // stored.
        assertTrue(ApiClient.getInstance().getWithdrawRecords().blockingFirst().data.isEmpty());
        assertEquals(50, UserProvider.getInstance().getBalance(), 0);
    }
}
