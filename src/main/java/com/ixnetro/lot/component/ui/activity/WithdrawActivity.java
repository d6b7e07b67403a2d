/*
 * Collects a withdrawal and submits it: initView shows the cached balance from UserProvider and
 * wires the submit button, and submit checks the amount and the three bank fields before calling
 * ApiClient.withdraw. On success the requested amount is subtracted from the cached UserModel and
 * saved back through UserProvider, so later reads of that provider see the lower balance. The
 * screen then closes.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.Locale;

/**
 * Withdraw: an amount up to the balance, to a bank account (bank, number, payee). The server
 * holds the amount back from the balance until the withdrawal is paid. The title bar's right text
 * opens the withdrawal records.
 */
public class WithdrawActivity extends BaseActivity {

    /**
     * Balance label, filled once by showBalance during initView.
     */
    private TextView balanceText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_withdraw;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        findViewById(R.id.tv_title_right).setOnClickListener(v ->
                startActivity(new Intent(this, MoneyRecordActivity.class).putExtra("flag", "withdraw")));
        balanceText = findViewById(R.id.tv_withdraw_balance);
        showBalance();
        findViewById(R.id.btn_withdraw_submit).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(android.view.View v) {
                submit();
            }
        });
    }

    private void showBalance() {
        // Shows the balance with two decimals after the label, so 12.5 shows as ¥ 12.50.
        balanceText.setText(String.format(Locale.CHINA, "%s：¥ %.2f", getString(R.string.acct_balance), UserProvider.getInstance().getBalance()));
    }

    private String text(int id) {
        // Trims the field's text, so input of only spaces counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void submit() {
        double amount;
        // Any text that is not a number, including an empty field, becomes 0 and so fails the
        // positive-amount check.
        try {
            amount = Double.parseDouble(text(R.id.et_withdraw_amount));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Checks stop at the first failure, in this order: amount above 0, amount not above the
        // cached balance, then bank, account and payee all non-empty.
        if (amount <= 0) {
            ToastUtils.show(getString(R.string.acct_withdraw_amount));
        } else if (amount > UserProvider.getInstance().getBalance()) {
            ToastUtils.show("提现金额不能超过可用余额");
        } else if (text(R.id.et_withdraw_bank).isEmpty() || text(R.id.et_withdraw_account).isEmpty() || text(R.id.et_withdraw_payee).isEmpty()) {
            ToastUtils.show("请填写完整的收款信息");
        } else {
            // A final copy for the callback, because amount is reassigned in the catch block and
            // so cannot be captured by the anonymous class.
            double requested = amount;
            ApiClient.getInstance().withdraw(amount, text(R.id.et_withdraw_bank), text(R.id.et_withdraw_account), text(R.id.et_withdraw_payee))
                    .compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                    .subscribe(new ApiCallback<RecordWithdrawModel>(this) {
                        @Override
                        protected void onSuccess(long systemTime, RecordWithdrawModel record) {
                            UserModel user = UserProvider.getInstance().getUser();
                            // The cached balance is lowered locally instead of being refetched: a
                            // balance of 100 and a request of 30 leave 70 cached.
                            user.balance -= requested;
                            UserProvider.getInstance().setUser(user);
                            ToastUtils.show("提现申请已提交");
                            finish();
                        }

                        @Override
                        protected void onError(int code, String msg) {
                            // On failure only the server message is shown; the screen and its
                            // input stay, so the user can submit again.
                            ToastUtils.show(msg);
                        }
                    });
        }
    }
}
