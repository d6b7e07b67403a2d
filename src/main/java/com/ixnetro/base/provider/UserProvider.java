package com.ixnetro.base.provider;

import android.content.Context;
import android.content.Intent;

import com.ixnetro.base.BaseApplication;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.component.ui.activity.LoginActivity2;

/**
 * The logged-in user, kept in the preferences so that a login outlives the process: the user
 * model, the passport session id (sent with every request, see HeaderInterceptor), the guest
 * (trial) flag and the amount of the latest successful withdrawal.
 */
public final class UserProvider {

    private static final UserProvider INSTANCE = new UserProvider();
    private static final String KEY_USER = "user_model";
    private static final String KEY_SESSION = "user_session_id";
    private static final String KEY_GUEST = "user_guest";
    private static final String KEY_LATEST_WITHDRAW = "user_latest_withdraw";

    private UserProvider() {
    }

    public static UserProvider getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return getUser() != null;
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public UserModel getUser() {
        String json = PrefUtils.getString(KEY_USER, "");
        return json.isEmpty() ? null : JsonUtils.fromJson(json, UserModel.class);
    }

    public UserModel getCurrentUser() {
        return getUser();
    }

    public UserModel getUserInfo() {
        return getUser();
    }

    public void setUser(UserModel user) {
        PrefUtils.putString(KEY_USER, user == null ? "" : JsonUtils.toJson(user));
    }

    public void saveUser(UserModel user) {
        setUser(user);
    }

    public void setUserModel(UserModel user) {
        setUser(user);
    }

    /** Logs out: the user, the session and the stored withdrawal go. */
    public void clearUser() {
        setUser(null);
        setSessionId("");
        setGuest(false);
        PrefUtils.putString(KEY_LATEST_WITHDRAW, "");
    }

    public String getSessionId() {
        return PrefUtils.getString(KEY_SESSION, "");
    }

    public void setSessionId(String sessionId) {
        PrefUtils.putString(KEY_SESSION, sessionId == null ? "" : sessionId);
    }

    public boolean isGuest() {
        return PrefUtils.getBoolean(KEY_GUEST, false);
    }

    public void setGuest(boolean guest) {
        PrefUtils.putBoolean(KEY_GUEST, guest);
    }

    public void setTrial(boolean trial) {
        setGuest(trial);
    }

    /** The account, or "" when nobody is logged in. */
    public String getNickname() {
        UserModel user = getUser();
        return user == null || user.account == null ? "" : user.account;
    }

    public double getBalance() {
        UserModel user = getUser();
        return user == null ? 0 : user.balance;
    }

    public boolean isAccountAbnormal() {
        UserModel user = getUser();
        return user != null && user.abnormal;
    }

    /** Keeps the amount of the latest successful withdrawal, which getLatestWithdrawAmount reads. */
    public void setLatestWithdrawAmount(double amount) {
        PrefUtils.putString(KEY_LATEST_WITHDRAW, String.valueOf(amount));
    }

    public double getLatestWithdrawAmount() {
        String amount = PrefUtils.getString(KEY_LATEST_WITHDRAW, "");
        return amount.isEmpty() ? 0 : Double.parseDouble(amount);
    }

    /** Runs the action when logged in, else opens the login screen. */
    public void checkLogin(Runnable action) {
        if (isLogin()) {
            action.run();
        } else {
            Context context = BaseApplication.getContext();
            Class<?> login = AppUpdateConfig.getInstance().hasBaiduUpdate() ? LoginActivity2.class : LoginActivity.class;
            context.startActivity(new Intent(context, login).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void requireLogin(Runnable action) {
        checkLogin(action);
    }
}
