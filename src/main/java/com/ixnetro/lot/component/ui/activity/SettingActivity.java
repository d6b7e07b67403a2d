/*
 * Shows the settings screen: the current user's avatar and account, the cache size and the
 * version. Its rows open other screens, clear the cache, check for updates or log out, and every
 * row's click is routed to onClick by view id. hasBaiduUpdate() decides whether three rows are
 * made visible, and the same check later picks which login screen logout opens. Logout removes the
 * push alias, cookies and stored user, then restarts the app before the screen closes.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.CacheUtils;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.util.AppManager;
import com.ixnetro.lot.util.IntentLauncher;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.VersionUtils;
import com.tencent.bugly.beta.Beta;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatarImage;
    private TextView accountText;
    private TextView cacheSizeText;

    /**
     * Set only from inside the delete-alias reply in logout, and cleared in onDestroy.
     */
    private UTrack.ICallBack pushCallback;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBarView = findViewById(R.id.title_bar);
        avatarImage = findViewById(R.id.iv_avatar);
        accountText = findViewById(R.id.tv_account);
        cacheSizeText = findViewById(R.id.tv_cache_size);
        TextView versionText = findViewById(R.id.tv_version);

        titleBarView.setOnLeftTextClickListener(v -> onBackPressed());

        findViewById(R.id.rl_user).setOnClickListener(this);
        findViewById(R.id.rl_security).setOnClickListener(this);
        findViewById(R.id.rl_clear_cache).setOnClickListener(this);
        findViewById(R.id.rl_alert_setting).setOnClickListener(this);
        findViewById(R.id.rl_about_us).setOnClickListener(this);
        findViewById(R.id.rl_check_update).setOnClickListener(this);
        findViewById(R.id.tv_exit).setOnClickListener(this);
        findViewById(R.id.rl_common_setting).setOnClickListener(this);

        if (AppUpdateConfig.getInstance().hasBaiduUpdate()) {
            findViewById(R.id.rl_common_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_alert_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_about_us).setVisibility(View.VISIBLE);
        }

        loadUserInfo();

        cacheSizeText.setText(CacheUtils.getCacheSize(getApplicationContext()));
        versionText.setText(String.format("V%s", VersionUtils.getVersionName(this)));
    }

    /**
     * In chat-room mode the avatar comes from the chat account's headImg (null if there is no chat
     * account); otherwise it comes from the user model. default_avatar serves as both placeholder
     * and error image. With no stored user, nothing is updated.
     */
    private void loadUserInfo() {
        UserModel userModel = UserProvider.getInstance().getUser();
        if (userModel != null) {
            String avatar = null;
            if (PrefUtils.getBoolean("key_show_chat_room", false)) {
                if (UserSession.getInstance().chatAccount != null) {
                    avatar = UserSession.getInstance().chatAccount.headImg;
                }
            } else {
                avatar = userModel.avatar;
            }
            Glide.with(this).load(avatar).apply(new RequestOptions().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)).into(avatarImage);
            // An empty account leaves the layout's text unchanged.
            if (!TextUtils.isEmpty(userModel.account)) {
                accountText.setText(userModel.account);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_exit:
                logout();
                break;
            case R.id.rl_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.rl_alert_setting:
                startActivity(new Intent(this, AlertSettingActivity.class));
                break;
            case R.id.rl_check_update:
                Beta.checkUpgrade(true, false);
                break;
            case R.id.rl_clear_cache:
                // clearCache runs directly on the main thread. The size is reread after a 500 ms
                // delay on the main thread, and dismissLoading runs on both the success and error
                // paths, so the loading dialog always closes.
                toggleLoading("正在清理缓存...");
                CacheUtils.clearCache(getApplicationContext());
                Observable.just(0).delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer returnValue) {
                                cacheSizeText.setText(CacheUtils.getCacheSize(getApplicationContext()));
                                dismissLoading();
                            }
                        }, throwable -> dismissLoading());
                break;
            case R.id.rl_common_setting:
                startActivity(new Intent(this, CommonActivity.class));
                break;
            case R.id.rl_security:
                UserProvider.getInstance().checkLogin(() -> startActivity(new Intent(this, AccountSecurityActivity.class)));
                break;
            case R.id.rl_user:
                // When PersonInfoActivity returns, loadUserInfo runs again whatever the result, so
                // avatar or account changes made there show up here.
                UserProvider.getInstance().requireLogin(() -> {
                    Intent intent = new Intent(this, PersonInfoActivity.class);
                    new IntentLauncher(this).startForResult(intent, (requestCode, data) -> {
                        loadUserInfo();
                    });
                });
                break;
        }
    }

    /**
     * 登出
     */
    private void logout() {
        // The alias uses the account read here, before clearUser below; with no user stored there
        // is none to delete. The reply arrives asynchronously and logout does not wait for it.
        if (UserProvider.getInstance().getUser() != null) {
            PushAgent.getInstance(getApplicationContext()).deleteAlias(UserProvider.getInstance().getUser().account, "alias.app.example", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    LogUtil.log("isSuccess=" + isSuccess + "message=" + message);
                    pushCallback = this;
                }
            });
        }

        // After the alias request, cookies and the stored user are cleared before the restart. The
        // chat session is cleared only in chat-room mode, while ChatRefreshEvent is always posted.
        ApiClient.getInstance().clearCookies();
        UserProvider.getInstance().clearUser();
        AppManager.getInstance().clearStack();
        AppManager.getInstance().restartApp();
        if (PrefUtils.getBoolean("key_show_chat_room", false)) {
            UserSession.getInstance().clear();
            ChatRoomManager.getInstance().refresh();
        }
        EventBus.getDefault().post(new ChatRefreshEvent());
        // This is the same hasBaiduUpdate() check that shows the extra rows; it picks
        // LoginActivity2 or LoginActivity.
        if (AppUpdateConfig.getInstance().hasBaiduUpdate()) {
            startActivity(new Intent(this, LoginActivity2.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference that the alias reply stored.
        if (pushCallback != null) {
            pushCallback = null;
        }
    }

}
