/*
 * Picks the app's home screen from a remote config. After checking the network, it requests each
 * address in configUrls in turn: a failed request or an unparseable response advances urlIndex and
 * tries the next one, and running out of addresses enters the home screen without config. A parsed
 * config fills AppUpdateConfig and ConfigManager, and enterMain then chooses the home activity
 * from the stored app-store list. Without a network, a modal dialog offers exit or a retry from
 * the first address.
 */
package com.ixnetro.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixnetro.base.http.HeaderInterceptor;
import com.ixnetro.base.model.BaseUrlModel;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.NetworkUtils;
import com.ixnetro.base.utils.SslUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.FixLeakActivity;
import com.ixnetro.lot.component.ui.dialog.TipDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 获取并判断首页网址
 */
public class SplashActivity extends Activity {

    private TipDialog errorDialog;
    /**
     * Kept so onDestroy can cancel it; the callbacks check isCanceled so results arriving after
     * destroy are dropped.
     */
    private Call pendingCall;
    /**
     * Position in configUrls of the address being tried; failures raise it and a retry resets it
     * to 0.
     */
    private int urlIndex = 0;

    private List<String> configUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before setContentView so the splash layout is drawn
        // fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        initUrls();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
        super.onDestroy();
    }


    private void enterMain() {
        // hasBaiduUpdate reads the store list saved by parseConfig: a "baidu" entry with version
        // "1.0.1" picks the lot MainActivity, while "1.0.0", no such entry or an empty list keeps
        // the gnews MainActivity.
        boolean enterLottery = AppUpdateConfig.getInstance().hasBaiduUpdate();
        Intent intent = new Intent(this, cn.xa.gnews.ui.MainActivity.class);
        if(enterLottery) {
            intent.setClass(this, com.ixnetro.lot.component.ui.activity.MainActivity.class);
        }

        startActivity(intent);
        finish();
    }

    private void initUrls(){

        configUrls.add("https://api.example/api.php?flag=");
    }

    private void startLoading() {
        // Both network checks must pass; otherwise only the dialog is shown and no request is
        // made.
        if (!NetworkUtils.isConnected(this) || !NetworkUtils.isAvailable(this)) {
            showNetworkError();
            return;
        }

        // With one address, the first failure raises urlIndex from 0 to 1, 1 >= 1 holds, and the
        // home screen opens with the defaults in AppUpdateConfig.
        if(TextUtils.isEmpty("cp01")
        || urlIndex >= configUrls.size()){
            enterMain();
        }else {
            String url = configUrls.get(urlIndex);
            requestUrl(url, "cp01");
        }
    }

    /**
     * On any exception a toast is shown and the next address is tried, on the main thread, as after
     * a failed request. The config is stored before enterMain so the market check sees it.
     */
    private void parseConfig(final String json) {
        try {
            BaseUrlModel urls = JsonUtils.fromJson(json, BaseUrlModel.class);
            // Stored on the shared singleton before enterMain, since enterMain decides its target
            // from appStores.
            AppUpdateConfig.getInstance().inviteCode = urls.getInviteCode();
            AppUpdateConfig.getInstance().appStores = urls.getVersion();
            ConfigManager.getInstance().saveBaseUrl(urls);

            enterMain();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据解析异常，请联系在线客服！");
            runOnUiThread(() -> {
                urlIndex++;
                startLoading();
            });
        }
    }

    private void showNetworkError() {
        // Skipped while finishing, so no dialog is attached to a closing activity.
        if (!isFinishing()) {
            errorDialog = new TipDialog(this, false);
            errorDialog.setTitle("提示")
                    .setMessage("请检查网络配置，如有其它问题，请联系客服")
                    .setCallback(new TipDialog.MessageDialogCallback() {
                        @Override
                        public void onExit() {
                            errorDialog.dismiss();
                            errorDialog = null;
                            startActivity(new Intent(SplashActivity.this, FixLeakActivity.class));
                            finish();
                        }

                        @Override
                        public void onRetry() {
                            errorDialog.dismiss();
                            errorDialog = null;
                            // A retry starts again from the first address, not from where the
                            // failures stopped.
                            urlIndex = 0;
                            startLoading();
                        }
                    })
                    .setLeftButton("退出")
                    .setCancelable(false)
                    .setRightButton("重试");
            errorDialog.show();
        }
    }

    private void requestUrl(String url, final String path) {
        // The path is appended with no separator: "...?flag=" plus "cp01" gives "...?flag=cp01".
        Request request = new Request.Builder()
                .url(url + path)
                .build();

        // A new client is built for each request, with 10-second connect, write and read timeouts,
        // the shared header interceptor and the socket factory from SslUtils.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .sslSocketFactory(SslUtils.createSocketFactory())
                .build();

        pendingCall = okHttpClient.newCall(request);
        pendingCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call is ignored. Otherwise the next address is tried. OkHttp runs
                // this callback on its own background thread, so that is done on the main thread.
                if (!call.isCanceled()) {
                    runOnUiThread(() -> {
                        urlIndex++;
                        startLoading();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status reaches this point; only a null body is filtered out, and a body
                // that fails to parse ends in parseConfig's catch.
                if (!call.isCanceled()) {
                    ResponseBody body = response.body();
                    if (body == null) {
                        // A null body only shows the toast: neither the next address nor enterMain
                        // follows.
                        ToastUtils.show("网络地址获取为空，请联系在线客服！");
                    } else {
                        // parseConfig runs here on OkHttp's callback thread, not the main thread.
                        parseConfig(body.string());
                    }
                }
            }
        });
    }
}
