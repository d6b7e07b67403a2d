/*
 * Changes the logged-in user's password. initView shows the nickname and routes the button through
 * SafeClickListener to changePassword. changePassword runs its checks in order, shows the toast of
 * the first check that fails and stops there, and calls updatePassword only when all checks pass.
 * On success it updates the stored password if the remember-password preference is on and closes;
 * a server error shows the server's message and keeps the screen open.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.okhttp.ApiClient;

/**
 * The account's login password: the old one, then the new one twice (in the registration's
 * format). A remembered password becomes the new one.
 */
public class AccountSecurityActivity extends BaseActivity {

    private EditText oldInput;
    private EditText newInput;
    private EditText ensureInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_security;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_security_account)).setText(getString(R.string.acct_account) + "：" + UserProvider.getInstance().getNickname());
        oldInput = findViewById(R.id.et_old_password);
        newInput = findViewById(R.id.et_new_password);
        ensureInput = findViewById(R.id.et_ensure_password);
        findViewById(R.id.btn_change_password).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(android.view.View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        // Inputs are trimmed, so leading or trailing spaces never reach the checks or the server.
        String oldPassword = oldInput.getText().toString().trim();
        String newPassword = newInput.getText().toString().trim();
        if (oldPassword.isEmpty()) {
            ToastUtils.show(getString(R.string.acct_old_password));
        } else if (!newPassword.matches("^[a-zA-Z0-9_]{6,12}+$")) {
            ToastUtils.show(getString(R.string.password_forbidden));
        } else if (!newPassword.equals(ensureInput.getText().toString().trim())) {
            ToastUtils.show(getString(R.string.password_not_con));
        } else {
            ApiClient.getInstance().updatePassword(oldPassword, newPassword).compose(ApiSchedulers.applySchedulers())
                    .compose(bindToLifecycle()).subscribe(new ApiCallback<Object>(this) {
                @Override
                protected void onSuccess(long systemTime, Object data) {
                    // sp_password is rewritten only when saving the password is on, so a
                    // remembered login uses the new password.
                    if (PrefUtils.getBoolean("sp_save_password", false)) {
                        PrefUtils.putString("sp_password", newPassword);
                    }
                    ToastUtils.show("密码修改成功");
                    finish();
                }

                @Override
                protected void onError(int code, String msg) {
                    ToastUtils.show(msg);
                }
            });
        }
    }
}
