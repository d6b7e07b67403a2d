/*
 * Shows a sign-in screen that fills the account field from preferences and, when remember-password
 * is on, the password too, then checks that both fields are non-empty before signing in. Signing
 * in first requests a session id and stores it on UserProvider, and only then sends the account
 * login, or a guest registration when login is called with true. The RxJava chain runs on
 * ApiSchedulers and is bound to this activity's lifecycle. On success the user is stored, the
 * account (and, if remembered, the password) is saved, a push alias is bound and MainActivity
 * opens with the incoming position; on failure the session id and guest flag are reset.
 */
package com.ixnetro.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.example.chatinput.utils.KeyboardUtils;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.AppManager;
import com.ixnetro.lot.util.LogUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Reachable through the ARouter path as well as through explicit intents such as the ones
 * RegisterActivity sends.
 */
@Route(path = "/wwc/login")
public class LoginActivity extends BaseActivity {

    /**
     * Its selected state is the remember-password switch, persisted under "sp_save_password" on
     * every tap.
     */
    private ImageView savePasswordIcon;

    private EditText usernameInput;
    private EditText passwordInput;

    /**
     * Set by attemptLogin from the trimmed inputs; the success callback later reads password, so
     * these must be filled before login(false) runs.
     */
    private String account;
    private String password;
    /**
     * Tab index handed back to MainActivity by jumpToMain; 0 when the starting intent has no
     * "position" extra.
     */
    private int position = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_login2;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        position = getIntent().getIntExtra("position", 0);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        savePasswordIcon = findViewById(R.id.iv_save_password);
        findViewById(R.id.iv_close).setOnClickListener(clickListener);
        findViewById(R.id.iv_pwd_visibility).setOnClickListener(clickListener);
        findViewById(R.id.btn_login).setOnClickListener(clickListener);
        findViewById(R.id.btn_register).setOnClickListener(clickListener);
        // This local shadows the account field, which stays null until attemptLogin runs.
        String account = PrefUtils.getString("sp_account", "");
        usernameInput.setText(account);
        boolean savePassword = PrefUtils.getBoolean("sp_save_password", false);
        savePasswordIcon.setSelected(savePassword);
        String passwordStr = PrefUtils.getString("sp_password", "");
        // The stored password is read every time but shown only while remember-password is on.
        if (savePassword) {
            passwordInput.setText(passwordStr);
        }
        savePasswordIcon.setOnClickListener(v -> {
            savePasswordIcon.setSelected(!savePasswordIcon.isSelected());
            PrefUtils.putBoolean("sp_save_password", savePasswordIcon.isSelected());
            // Switching off erases the stored password at once, so switching back on does not
            // restore it; a new one is written only after the next successful login.
            if (!savePasswordIcon.isSelected()) {
                PrefUtils.putString("sp_password", "");
            }
        });
        AppManager.getInstance().onAuthPageOpened();
    }

    private boolean isSavePasswordSelected() {
        return savePasswordIcon.isSelected();
    }

    /**
     * All four buttons share this one SafeClickListener, which hands each click to onViewClick to
     * be routed by view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            onViewClick(v);
        }
    };

    private void onViewClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_close) {
            onBackPressed();
        } else if (viewId == R.id.btn_register) {
            //注册
            startActivity(new Intent(this, RegisterActivity.class));
            // Registration replaces this screen instead of stacking on it; RegisterActivity's own
            // login links start a fresh LoginActivity.
            finish();
        } else if (viewId == R.id.iv_pwd_visibility) {
            // The icon's selected state is the visibility flag: selected shows the password as
            // plain text, unselected masks it.
            v.setSelected(!v.isSelected());
            //密码眼睛开关--明文暗文
            if (v.isSelected()) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (viewId == R.id.btn_login) {
            //登录
            attemptLogin();
        }
    }


    /**
     * Example: "  bob " and " 1 " trim to "bob" and "1" and proceed; whitespace-only input counts
     * as empty, and only the first empty field is reported.
     */
    private void attemptLogin() {
        account = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show("请输入账号");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show("请输入密码");
        } else {
            login(false);
        }
    }

    /**
     * The first back press only hides a visible keyboard; a later one goes to MainActivity rather
     * than to the previous screen.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (KeyboardUtils.isSoftInputVisible(this)) {
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        } else {
            jumpToMain();
        }
    }

    private void login(boolean isGuest) {
        // The guest flag is set before any request so the rest of the app sees the mode; onError
        // puts it back to false.
        UserProvider.getInstance().setGuest(isGuest);
        //先获取会话，再以游客身份注册或用账号密码登录
        ChatRepository.getInstance().requestSessionId()
                .flatMap((Function<BaseResp<SessionModel>, Observable<BaseResp<UserModel>>>) resp -> {
                    // A non-zero code aborts the chain, and the thrown message reaches
                    // ApiCallback's error path.
                    if (resp.code != 0) {
                        throw new RuntimeException(resp.msg);
                    }
                    // Stored before the second request is created, so the session id is already
                    // set when the login or register call is built.
                    UserProvider.getInstance().setSessionId(resp.data.sessionId);
                    // Guest usernames are "gu" followed by the server time from the session
                    // response, e.g. a time of 1700 gives "gu1700".
                    return isGuest ? ChatRepository.getInstance().register(null, "gu" + resp.system_time, "123456", null, null, null, "123456790", null, null) :
                            ChatRepository.getInstance().login(account, password);
                }).compose(ApiSchedulers.getInstance()).compose(bindToLifecycle()).subscribe(new ApiCallback<UserModel>(this) {
            @Override
            protected void onSuccess(long system_time, UserModel model) {
                // Runs before "sp_account" is overwritten below, so bindPushAlias still sees
                // whether an earlier login had saved an account.
                bindPushAlias(isGuest, model.account);
                if (!isGuest) {
                    PrefUtils.putString("sp_account", model.account);
                    // The password is kept only for account logins, and only if the switch is on
                    // when the response arrives.
                    if (isSavePasswordSelected()) {
                        PrefUtils.putString("sp_password", password);
                    }
                }
                UserProvider.getInstance().setUser(model);
                ToastUtils.show("登录成功");
                jumpToMain();
                AppManager.getInstance().onLoginSuccess();
                ChatRoomManager.getInstance().onLoginSuccess();
            }

            @Override
            protected void onError(int errCode, String msg) {
                ToastUtils.show(msg);
                // Undoes what login set, so a failed attempt leaves no session id or guest flag
                // behind.
                UserProvider.getInstance().setSessionId("");
                UserProvider.getInstance().setGuest(false);
            }
        });
    }

    /**
     * Always finishes this activity, so MainActivity does not sit on top of the login screen.
     */
    private void jumpToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
        finish();
    }

    /**
     * With no saved account the alias is added with addAlias; once an account has been saved,
     * setAlias is used instead. The callbacks only log the outcome, so a push failure never
     * affects the login.
     */
    private void bindPushAlias(boolean isGuest, String alias) {
        String savedAccount = PrefUtils.getString("sp_account", "");
        if (TextUtils.isEmpty(savedAccount)) {
            PushAgent.getInstance(getApplicationContext())
                    .addAlias(alias, "alias.app.example", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            LogUtil.log("GlobalApplication--->addAlias->" + message);
                            LogUtil.log("GlobalApplication--->isSuccess->" + isSuccess);
                        }
                    });
        } else {
            PushAgent.getInstance(getApplicationContext())
                    .setAlias(alias, "alias.app.example", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            LogUtil.log("GlobalApplication--->addAlias->" + message);
                            LogUtil.log("GlobalApplication--->isSuccess->" + isSuccess);
                        }
                    });
        }
    }
}
