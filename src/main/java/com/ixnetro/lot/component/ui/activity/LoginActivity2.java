/*
 * Logs in for a result. The form starts with the account from "sp_account", and with the password
 * from "sp_password" only when the remember flag "sp_save_password" is on. A login first requests
 * a passport session id and stores it, then logs in with the account and password. On success it
 * binds the push alias, saves the account (and the password if remembered), keeps the user,
 * returns RESULT_OK and notifies AppManager and ChatRoomManager. Any failure in either step clears
 * the session id.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.lot.R;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.util.AppManager;
import com.ixnetro.lot.util.LogUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * The lottery screens' login, started for a result: it logs in as the chat LoginActivity does
 * (a passport session, then the account and password; the remembered account and password, the
 * push alias, the user kept) and comes back with RESULT_OK. Register opens RegisterActivity2.
 */
public class LoginActivity2 extends BaseActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView savePasswordIcon;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_login2;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        savePasswordIcon = findViewById(R.id.iv_save_password);
        usernameInput.setText(PrefUtils.getString("sp_account", ""));
        // The icon's selected state is the remember flag itself; it is read back at login success.
        savePasswordIcon.setSelected(PrefUtils.getBoolean("sp_save_password", false));
        if (savePasswordIcon.isSelected()) {
            passwordInput.setText(PrefUtils.getString("sp_password", ""));
        }
        savePasswordIcon.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            PrefUtils.putBoolean("sp_save_password", v.isSelected());
            if (!v.isSelected()) {
                // Turning remembering off also erases the stored password, so it is not filled in
                // next time.
                PrefUtils.putString("sp_password", "");
            }
        });
        findViewById(R.id.iv_pwd_visibility).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            // Selected shows the password as plain text; unselected masks it.
            passwordInput.setTransformationMethod(v.isSelected()
                    ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        });
        findViewById(R.id.iv_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_register).setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity2.class));
            // Register replaces this screen without setting a result, so the caller gets
            // RESULT_CANCELED.
            finish();
        });
        findViewById(R.id.btn_login).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(android.view.View v) {
                attemptLogin();
            }
        });
        AppManager.getInstance().onAuthPageOpened();
    }

    private void attemptLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty and stops at the
        // toasts below.
        String account = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show("请输入账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.show("请输入密码");
            return;
        }
        UserProvider.getInstance().setGuest(false);
        ChatRepository.getInstance().requestSessionId()
                .flatMap((Function<BaseResp<SessionModel>, Observable<BaseResp<UserModel>>>) resp -> {
                    // A non-zero code ends the chain here: the thrown message reaches onError, and
                    // login is never called.
                    if (resp.code != 0) {
                        throw new RuntimeException(resp.msg);
                    }
                    UserProvider.getInstance().setSessionId(resp.data.sessionId);
                    return ChatRepository.getInstance().login(account, password);
                }).compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle()).subscribe(new ApiCallback<UserModel>(this) {
            @Override
            protected void onSuccess(long systemTime, UserModel model) {
                // This runs before "sp_account" is written below, so bindPushAlias still sees the
                // previous account.
                bindPushAlias(model.account);
                PrefUtils.putString("sp_account", model.account);
                if (savePasswordIcon.isSelected()) {
                    // The password is stored only if remembering is on when the login succeeds.
                    PrefUtils.putString("sp_password", password);
                }
                UserProvider.getInstance().setUser(model);
                ToastUtils.show("登录成功");
                setResult(RESULT_OK);
                finish();
                AppManager.getInstance().onLoginSuccess();
                ChatRoomManager.getInstance().onLoginSuccess();
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
                // Clears the session id stored in the first step, so a failed attempt leaves none
                // behind.
                UserProvider.getInstance().setSessionId("");
            }
        });
    }

    /** The alias type is the one logout deletes (SettingActivity). */
    private void bindPushAlias(String alias) {
        UTrack.ICallBack callback = (isSuccess, message) -> LogUtil.log("alias " + alias + ": " + isSuccess + " " + message);
        // An empty stored account (no earlier login saved) adds the alias; otherwise setAlias is
        // used.
        if (TextUtils.isEmpty(PrefUtils.getString("sp_account", ""))) {
            PushAgent.getInstance(getApplicationContext()).addAlias(alias, "alias.app.example", callback);
        } else {
            PushAgent.getInstance(getApplicationContext()).setAlias(alias, "alias.app.example", callback);
        }
    }
}
