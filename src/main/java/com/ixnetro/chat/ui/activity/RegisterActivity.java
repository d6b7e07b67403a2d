/*
 * Collects registration input, validates it in attemptRegister, and sends it through the same
 * two-step chain as login: request a session id, store it, then run the prepared register request.
 * The account must be 4 to 16 letters or digits and the password 6 to 12 letters, digits or
 * underscores, equal to its confirmation; flagged optional fields that fail validation get fixed
 * values instead of blocking. On success the account is saved, the user stored and the account
 * tagged in Bugly crash data before the screen closes; on error the session id and guest flag are
 * reset. Both login links replace this activity with a new LoginActivity.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.LegalNoteActivity;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.AppManager;
import com.ixnetro.lot.util.InputValidator;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * 功能：注册界面
 */
public class RegisterActivity extends BaseActivity{

    private ImageView passwordEyeIcon;
    private ImageView ensurePasswordEyeIcon;
    private LinearLayout moreOptionsLayout;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText ensurePasswordInput;
    private EditText inviteCodeInput;
    /**
     * These inputs are not looked up in initViews; while one is null, attemptRegister reads it as
     * an empty string.
     */
    private EditText realNameInput;
    private EditText qqInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText extraInput;
    private CheckBox agreementCheckBox;

    private boolean passwordVisible;
    private boolean ensurePasswordVisible;
    /**
     * Each flag puts the matching field through InputValidator in attemptRegister; all start as
     * false.
     */
    private boolean realNameRequired;
    private boolean qqRequired;
    private boolean phoneRequired;
    private boolean emailRequired;
    private boolean extraRequired;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_register2;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initViews();
        AppManager.getInstance().onAuthPageOpened();
    }

    private void initViews() {
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        ensurePasswordInput = findViewById(R.id.et_ensure_password);
        agreementCheckBox = findViewById(R.id.agreement_checkbox);
        moreOptionsLayout = findViewById(R.id.ll_more_options);
        passwordEyeIcon = findViewById(R.id.iv_pwd_visibility);
        ensurePasswordEyeIcon = findViewById(R.id.iv_ensure_pwd_visibility);
        // The "key_invite_code" extra only prefills and locks the input; the code actually sent
        // comes from AppUpdateConfig.
        Intent intent = getIntent();
        if (intent != null) {
            String inviteCode = intent.getStringExtra("key_invite_code");
            // This layout has no invite-code row, so the field stays null and the code is not shown.
            if (!TextUtils.isEmpty(inviteCode) && inviteCodeInput != null) {
                inviteCodeInput.setText(inviteCode);
                inviteCodeInput.setEnabled(false);
            }
        }

        passwordEyeIcon.setOnClickListener(v -> {
            if (!passwordVisible) {
                passwordEyeIcon.setImageResource(R.drawable.ic_eye_visible);
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisible = true;
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEyeIcon.setImageResource(R.drawable.ic_eye_invisible);
                passwordVisible = false;
            }
        });

        ensurePasswordEyeIcon.setOnClickListener(v -> {
            if (!ensurePasswordVisible) {
                ensurePasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                ensurePasswordEyeIcon.setImageResource(R.drawable.ic_eye_visible);
                ensurePasswordVisible = true;
            } else {
                ensurePasswordEyeIcon.setImageResource(R.drawable.ic_eye_invisible);
                ensurePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                ensurePasswordVisible = false;
            }
        });

        // Close goes through onBackPressed, so an open keyboard is dismissed before the screen is
        // left.
        findViewById(R.id.iv_close).setOnClickListener(v -> onBackPressed());
        // Starts a fresh LoginActivity and finishes this one; btn_login does the same but through
        // SafeClickListener.
        findViewById(R.id.tv_login).setOnClickListener(v -> {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        });

        findViewById(R.id.btn_register).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                attemptRegister();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                finish();
            }
        });

        // The view's selected state flips on each tap and decides masking: selected shows the
        // password as plain text, unselected hides it.
        findViewById(R.id.iv_pwd_visibility).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            //密码眼睛开关--明文暗文
            if (v.isSelected()) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Same toggle for the confirmation field, kept separate so each field can be revealed on
        // its own.
        findViewById(R.id.iv_ensure_pwd_visibility).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            //密码眼睛开关--明文暗文
            if (v.isSelected()) {
                ensurePasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ensurePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Opens the legal note on top of this screen, so returning from it keeps everything
        // already typed.
        findViewById(R.id.tv_agreement).setOnClickListener(v -> {
            startActivity(new Intent(RegisterActivity.this, LegalNoteActivity.class));
        });
    }

    /**
     * Unlike login, once the keyboard is hidden, back returns to the previous screen through the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (KeyboardUtils.isSoftInputVisible(this)) {
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every text is trimmed, and the checks run in a fixed order: the first failure shows a toast
     * and returns without sending anything.
     */
    private void attemptRegister() {
        String account = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String ensurePassword = ensurePasswordInput.getText().toString().trim();
        String realName = (realNameInput == null) ? "" : realNameInput.getText().toString().trim();
        String qqNum = (qqInput == null) ? "" : qqInput.getText().toString().trim();
        String phoneNum = (phoneInput == null) ? "" : phoneInput.getText().toString().trim();
        String emailAddress = (emailInput == null) ? "" : emailInput.getText().toString().trim();
        String extraText = (extraInput == null) ? "" : extraInput.getText().toString().trim();
        // Sent as text whatever the stored invite-code value is; the invite-code input plays no
        // part here.
        String inviteCode = String.valueOf(AppUpdateConfig.getInstance().inviteCode);

        if (TextUtils.isEmpty(account)) {
            ToastUtils.show("请输入账号");
            return;
        }

        //强制验证账号
        if (!account.matches("^[A-Za-z0-9]{4,16}+$")) {
            ToastUtils.show(getString(R.string.account_forbidden));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtils.show("请输入密码");
            return;
        }

        //强制验证密码
        if (!password.matches("^[a-zA-Z0-9_]{6,12}+$")) {
            ToastUtils.show(getString(R.string.password_forbidden));
            return;
        }

        // Both sides are trimmed first, so " abc123" and "abc123" count as equal.
        if (!ensurePassword.equals(password)) {
            ToastUtils.show(getString(R.string.password_not_con));
            return;
        }

        // Real name is the only flagged field that blocks registration; the ones below fall back
        // to fixed values instead.
        if (realNameRequired && !InputValidator.isValidRealName(realName)) {
            ToastUtils.show("真实姓名由2-15个中文组成");
            return;
        }
        //选填项不合法时填入默认值
        if (qqRequired && !InputValidator.isValidQq(qqNum)) {
            qqNum = "1234567";
        }

        if (phoneRequired && !InputValidator.isValidPhone(phoneNum)) {
            phoneNum = "13888888888";
        }

        if (emailRequired && !InputValidator.isValidEmail(emailAddress)) {
            emailAddress = "user@mail.example";
        }

        if (extraRequired && !InputValidator.isValidExtra(extraText)) {
            extraText = "sampleuser0001";
        }

        submitRegister(account, password, inviteCode, realName, qqNum, phoneNum, emailAddress, extraText);
    }

    private void submitRegister(String account, String password, String inviteCode, String realName, String qqNum, String phoneNum, String emailAddress, String extraText) {

        // The request Observable is built here, before any session id exists; flatMap in
        // sendRegister subscribes to it only after the session response succeeds.
        sendRegister(false, ChatRepository.getInstance().register(null, account, password, inviteCode, realName,
                qqNum, phoneNum, emailAddress, extraText));
    }
    private void sendRegister(boolean isGuest, Observable<BaseResp<UserModel>> registerCall) {
        // submitRegister passes false, so the registerCall built from the form is what runs; the
        // guest branch below serves callers passing true.
        UserProvider.getInstance().setGuest(isGuest);
        ChatRepository.getInstance().requestSessionId()
                .flatMap((Function<BaseResp<SessionModel>, Observable<BaseResp<UserModel>>>) resp -> {
                    // A non-zero session code throws, so the chain skips registration and goes to
                    // onError with the server message.
                    if (resp.code != 0) {
                        throw new RuntimeException(resp.msg);
                    }
                    UserProvider.getInstance().setSessionId(resp.data.sessionId);
                    return isGuest ? ChatRepository.getInstance().register(null, "gu" +
                            resp.system_time, "123456", null, null, null, "123456790", null, null ): registerCall;
                }).compose(ApiSchedulers.getInstance()).compose(bindToLifecycle()).subscribe(new ApiCallback<UserModel>(this) {
            @Override
            protected void onSuccess(long system_time, UserModel model) {
                // Saving the account lets LoginActivity prefill it next time and makes its
                // push-alias binding take the setAlias branch.
                PrefUtils.putString("sp_account", model.account);
                UserProvider.getInstance().setUser(model);
                CrashReport.putUserData(getApplicationContext(), "account", model.account);
                // Just closes this screen after storing the user; unlike login it does not open
                // MainActivity itself.
                finish();
                AppManager.getInstance().onLoginSuccess();
                ChatRoomManager.getInstance().onLoginSuccess();
            }

            @Override
            protected void onError(int errCode, String msg) {
                ToastUtils.show(msg);
                // Clears what sendRegister set, so a failed registration leaves neither a session
                // id nor a guest flag.
                UserProvider.getInstance().setSessionId("");
                UserProvider.getInstance().setGuest(false);
            }
        });
    }
}
