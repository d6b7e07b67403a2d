/*
 * Registers a new account, or starts a trial session, then signs the user in and restarts the app.
 * On start it fetches registration options from the server. Each option that is shown adds one
 * extra input row to the options container and sets a matching required flag, which submitRegister
 * reads later. submitRegister checks the fields in a fixed order and stops at the first failure
 * with a toast. If every check passes, it hands a register request to login, which first obtains a
 * session id and then subscribes to that request, or to a trial register, and stores the returned
 * user.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.chatinput.utils.KeyboardUtils;
import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.base.widget.LoadingDialog;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.RegOption;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.AppManager;
import com.ixnetro.lot.util.InputValidator;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import io.reactivex.Observable;

public class RegisterActivity2 extends BaseActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * The optional inputs stay null unless addOptionViews inflated their row, so every read of
     * them in submitRegister is null-checked.
     */
    private EditText realNameInput;
    private EditText qqInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText wechatInput;
    private EditText inviteCodeInput;
    private CheckBox agreementCheckBox;
    private LinearLayout optionsContainer;

    /**
     * The required flags default to false and are set only in addOptionViews, so a field the
     * server does not show is never validated.
     */
    private boolean realNameRequired;
    private boolean qqRequired;
    private boolean phoneRequired;
    private boolean emailRequired;
    private boolean wechatRequired;
    private boolean inviteCodeRequired;

    /**
     * Fallback invite code: it prefills the invite row, or is sent as is when no invite row
     * exists. initViews replaces it first with the intent extra and then with the AppUpdateConfig
     * value.
     */
    private String inviteCode = "64550377";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register2;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // initViews must run before loadRegOptions, because addOptionViews adds rows to
        // optionsContainer and reads the inviteCode set here.
        initViews();
        AppManager.getInstance().clearStack();
        loadRegOptions();
    }

    private void initViews() {
        TitleBarView titleBarView = findViewById(R.id.tbv_register);
        titleBarView.setOnLeftTextClickListener(v -> finish());
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        confirmPasswordInput = findViewById(R.id.et_ensure_password);
        agreementCheckBox = findViewById(R.id.agreement_checkbox);
        optionsContainer = findViewById(R.id.ll_more_options);

        Intent intent = getIntent();
        if (intent != null) {
            inviteCode = intent.getStringExtra("key_invite_code");
        }
        // The config value is applied after the intent extra, so a non-zero config code wins over
        // the extra.
        if (AppUpdateConfig.getInstance().inviteCode != 0) {
            inviteCode = String.valueOf(AppUpdateConfig.getInstance().inviteCode);
        }

        findViewById(R.id.iv_close).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.tv_login).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity2.class));
            finish();
        });

        findViewById(R.id.btn_register).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                submitRegister();
            }
        });

        findViewById(R.id.btn_free_try_login).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                freeTryLogin();
            }
        });

        findViewById(R.id.tv_agreement).setOnClickListener(v -> startActivity(new Intent(this, LegalNoteActivity.class)));
    }

    /**
     * Fetches the option list that decides which extra rows appear. On failure the server message
     * is shown and the screen closes, so registration cannot go on without the list.
     */
    private void loadRegOptions() {
        ApiClient.getInstance().getRegOptions(this, new ApiCallback<List<RegOption>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<RegOption> options) {
                addOptionViews(options);
            }

            @Override
            protected void onFailure(int code, String msg) {
                ToastUtils.show(msg);
                finish();
            }
        });
    }

    /**
     * The close icon also routes here: a press first hides a visible soft keyboard, and only a
     * press with no keyboard shown leaves the screen.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (KeyboardUtils.isSoftInputShown(this)) {
            manager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles types 0 to 5 (real name, QQ, phone, email, WeChat, invite code) and only when show
     * == 1; any other option is skipped. Rows are appended in list order, and a non-required row
     * gets a "选填" suffix on its hint. A repeated type inflates a second row and overwrites the
     * field reference, so only the last such row is read on submit.
     */
    private void addOptionViews(List<RegOption> options) {
        for (RegOption option : options) {
            if (option.type == 0 && option.show == 1) {
                // 真实姓名
                realNameRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_realname, null);
                realNameInput = itemView.findViewById(R.id.et_real_name);
                if (!realNameRequired) {
                    realNameInput.setHint(getString(R.string.reg_real_name_hint) + "（选填）");
                }
                optionsContainer.addView(itemView);

            } else if (option.type == 1 && option.show == 1) {
                // QQ
                qqRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_qq, null);
                qqInput = itemView.findViewById(R.id.et_qq);
                if (!qqRequired) {
                    qqInput.setHint(getString(R.string.reg_qq_hint) + "（选填）");
                }
                optionsContainer.addView(itemView);

            } else if (option.type == 2 && option.show == 1) {
                // 手机号
                phoneRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_phone, null);
                phoneInput = itemView.findViewById(R.id.et_phone);
                if (!phoneRequired) {
                    phoneInput.setHint(getString(R.string.reg_phone_hint) + "（选填）");
                }
                optionsContainer.addView(itemView);

            } else if (option.type == 3 && option.show == 1) {
                // 邮箱
                emailRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_email, null);
                emailInput = itemView.findViewById(R.id.et_email);
                if (!emailRequired) {
                    emailInput.setHint(getString(R.string.reg_email_hint) + "（选填）");
                }
                optionsContainer.addView(itemView);

            } else if (option.type == 4 && option.show == 1) {
                // 微信
                wechatRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_wechat, null);
                wechatInput = itemView.findViewById(R.id.et_wechat);
                if (!wechatRequired) {
                    wechatInput.setHint(getString(R.string.reg_wechat_hint) + "（选填）");
                }
                optionsContainer.addView(itemView);

            } else if (option.type == 5 && option.show == 1) {
                // 邀请码
                inviteCodeRequired = option.required == 1;

                View itemView = View.inflate(this, R.layout.layout_register_item_invite, null);
                inviteCodeInput = itemView.findViewById(R.id.et_invite_code);
                if (!inviteCodeRequired) {
                    inviteCodeInput.setHint(getString(R.string.reg_invite_code_hint) + "（选填）");
                }
                // A known invite code is filled in and the field is disabled, so the user cannot
                // change it.
                if (!TextUtils.isEmpty(inviteCode)) {
                    inviteCodeInput.setText(inviteCode);
                    inviteCodeInput.setEnabled(false);
                }
                optionsContainer.addView(itemView);

            }
        }
    }

    /**
     * Reads and trims every field, using "" for rows that were never inflated. It then runs one
     * if/else chain in which the first failing check shows a toast and nothing is sent.
     */
    private void submitRegister() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String ensurePassword = confirmPasswordInput.getText().toString().trim();

        String realName = null;
        if (realNameInput == null) {
            realName = "";
        } else {
            realName = realNameInput.getText().toString().trim();
        }

        String qq = null;
        if (qqInput == null) {
            qq = "";
        } else {
            qq = qqInput.getText().toString().trim();
        }

        String phone = null;
        if (phoneInput == null) {
            phone = "";
        } else {
            phone = phoneInput.getText().toString().trim();
        }

        String email = null;
        if (emailInput == null) {
            email = "";
        } else {
            email = emailInput.getText().toString().trim();
        }

        String wechatNumber = null;
        if (wechatInput == null) {
            wechatNumber = "";
        } else {
            wechatNumber = wechatInput.getText().toString().trim();
        }

        String inviteCode = null;
        // With no invite row, the stored inviteCode is still run through the invite checks below
        // and sent.
        if (inviteCodeInput == null) {
            inviteCode = this.inviteCode;
        } else {
            inviteCode = inviteCodeInput.getText().toString().trim();
        }

        // The agreement check comes before any field check, so an unchecked box blocks everything
        // else.
        if (!agreementCheckBox.isChecked()) {
            ToastUtils.show("请阅读并同意《用户服务协议》");
        } else if (TextUtils.isEmpty(username)) {
            ToastUtils.show(getString(R.string.username_hint));
        } else if (!username.matches("^[A-Za-z0-9]{4,16}+$")) {
            ToastUtils.show(getString(R.string.account_forbidden));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(getString(R.string.password_hint));
        } else if (!password.matches("^[a-zA-Z0-9_]{6,12}+$")) {
            ToastUtils.show(getString(R.string.password_forbidden));
        } else if (!ensurePassword.equals(password)) {
            ToastUtils.show(getString(R.string.password_not_con));
        } else if (realNameRequired && !InputValidator.isValidRealName(realName)) {
            ToastUtils.show("真实姓名由2-15个中文组成");
        } else if (qqRequired && !InputValidator.isValidQq(qq)) {
            ToastUtils.show(getString(R.string.verify_limit_qq));
        } else if (phoneRequired && !InputValidator.isValidPhone(phone)) {
            ToastUtils.show(getString(R.string.verify_limit_mobile));
        } else if (emailRequired && !InputValidator.isValidEmail(email)) {
            ToastUtils.show(getString(R.string.verify_limit_email));
        } else if (wechatRequired && !InputValidator.isValidWechat(wechatNumber)) {
            ToastUtils.show(getString(R.string.verify_limit_wechat));
        } else if (inviteCodeRequired && TextUtils.isEmpty(inviteCode)) {
            ToastUtils.show(getString(R.string.verify_limit_invite));
        } else if (!TextUtils.isEmpty(inviteCode) && "00000000".equals(inviteCode)) {
            ToastUtils.show("邀请码不存在");
        } else if (!TextUtils.isEmpty(inviteCode) && inviteCode.length() < 8) {
            ToastUtils.show("邀请码不能少于8位数");
        } else if (!TextUtils.isEmpty(inviteCode) && inviteCode.length() > 8) {
            ToastUtils.show("邀请码不能大于8位数");
        } else if (!TextUtils.isEmpty(inviteCode) && !inviteCode.matches("^[1-9][0-9]{7}")) {
            ToastUtils.show("邀请码只能是8位纯数字(不能0开头)");
        } else {
            // Empty strings become null, so fields left blank or never shown reach the register
            // call as null.
            doRegister(username, password,
                    TextUtils.isEmpty(inviteCode) ? null : inviteCode,
                    TextUtils.isEmpty(realName) ? null : realName,
                    TextUtils.isEmpty(qq) ? null : qq,
                    TextUtils.isEmpty(phone) ? null : phone,
                    TextUtils.isEmpty(email) ? null : email,
                    TextUtils.isEmpty(wechatNumber) ? null : wechatNumber);
        }

    }

    private void freeTryLogin() {
        // Passes no request; login builds the trial register itself once the session id arrives.
        login(true, null);
    }

    private void doRegister(String username, String password, String inviteCode, String realName, String qq, String phone, String email, String wechat) {
        // The register Observable is only subscribed inside login's flatMap, after the session id
        // has been stored.
        login(false, ApiClient.getInstance().register(null, username, password, inviteCode, realName, qq, phone, email, wechat));
    }

    private void login(final boolean isFree, final Observable<BaseResp<UserModel>> iCall) {
        // The trial flag is set before any request. It is reset in onFailure, except for code 600.
        UserProvider.getInstance().setTrial(isFree);
        // 先获取会话；试玩模式下再注册一个临时账号
        ApiClient.getInstance().requestSessionId().flatMap(resp -> {
            // A response code of 0 means the session was granted. Any other code throws with the
            // server message, which ends the chain with an error instead of sending a register
            // request.
            if (resp.code.intValue() == 0) {
                UserProvider.getInstance().setSessionId(((SessionModel) resp.data).sessionId);
                // The trial account name is "gu" followed by the server's system_time, so trials
                // started at different server times get different names. The password and phone
                // are fixed.
                return isFree ? ApiClient.getInstance().register(null, "gu" + resp.system_time, "123456", null, null, null, "123456790", null, null) : iCall;
            } else {
                throw new RuntimeException(resp.msg);
            }
        }).compose(ApiSchedulers.getScheduler())
                .compose(bindLifecycle())
                .subscribe(new ApiCallback<UserModel>(this) {
                    @Override
                    protected void onSuccess(long timestamp, UserModel model) {
                        // The account is saved to prefs and to the crash report before the app
                        // restarts. The chat room is refreshed only when the key_show_chat_room
                        // pref is set.
                        PrefUtils.putString("sp_account", model.account);
                        UserProvider.getInstance().setUser(model);
                        CrashReport.putUserData(getApplicationContext(), "account", model.account);
                        finish();
                        AppManager.getInstance().finishAll();
                        AppManager.getInstance().restartApp();
                        if (PrefUtils.getBoolean("key_show_chat_room", false)) {
                            ChatRoomManager.getInstance().refresh();
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        // Code 600 keeps the session id and trial flag so the user can edit and
                        // resubmit. Any other failure clears both, so the next attempt requests a
                        // new session.
                        if (code == 600) {
                            ToastUtils.show("用户名或者密码含有敏感字符，请修改后重新提交");
                        } else {
                            ToastUtils.show(msg);
                            UserProvider.getInstance().setSessionId("");
                            UserProvider.getInstance().setTrial(false);
                        }
                    }
                });
    }

    @Override
    public void toggleLoading(String msg) {
        if (loadingController != null) {
            loadingController.dismiss();
            loadingController = null;
        } else {
            loadingController = new LoadingDialog.LoadingController(this);
            loadingController.setMessage(msg);
            loadingController.show(false, false).show();
        }
    }

}
