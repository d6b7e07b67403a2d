/*
 * Shows an online-service web page in a WebView. onCreate sets up the views, builds the page URL
 * from the intent's "url" extra with the user's nickname filled in, and then loads it. A loading
 * indicator stays up until the chrome client sees full progress. Links that do not start with
 * "http" are handed to other apps through an ACTION_VIEW intent. File inputs on the page open a
 * system chooser with request code 1, and the picked URIs come back through onActivityResult and
 * handleFileResult to the WebView's stored callback.
 */
package com.ixnetro.lot.component.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.base.BaseAbUIActivity;

import java.util.List;

@Route(path = "/wwc/onlineService3rd")
public class MessageThirdActivity extends BaseAbUIActivity {
    private String url = "";
    private WebView webView;
    private ValueCallback uploadCallback;
    private Context activityContext;
    /**
     * Holds the WebView's callback between onShowFileChooser and the chooser's result, and is
     * nulled once answered, so each callback gets one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_message);
        initViews();
        initListeners();
        // resolveUrl must run before loadWebPage, which loads the url field. initViews must run
        // before both because it sets webView and activityContext, which loadWebPage uses.
        resolveUrl();
        loadWebPage();
    }


    /**
     * Replaces every "{name}" in the extra with the nickname, or with the tourist string when the
     * nickname is empty; for example "...?user={name}" with nickname "Lee" becomes "...?user=Lee".
     */
    protected void resolveUrl() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String userName = UserProvider.getInstance().getNickname();
        String name = "";
        if ("".equals(userName)) {
            name = getString(R.string.tourist);
        } else {
            name = userName;
        }
        url = url.replace("{name}", name);
    }


    @Override
    protected void initViews() {
        initWindow();
        initTitleBar();
        setTitleText(getString(R.string.online_service));
        webView = findViewById(R.id.wbv_message);
        activityContext = this;

    }

    /**
     * Decides which navigations leave the WebView; returning false lets the WebView load the URL
     * itself.
     */
    private class ExternalUrlClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String domain = Uri.parse(url).getHost();
            // A URL is sent out only when it does not start with "http" and its host is not the
            // fixed one. A "tel:" or custom-scheme link is sent out, while any http or https link
            // stays in the page.
            if (!"demo.com".equals(domain) && !url.startsWith("http")) {


                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PackageManager manager = activityContext.getPackageManager();
                // Checks with the package manager whether any activity can handle the intent
                // before starting it, so an unhandled scheme shows a toast instead of failing to
                // launch.
                List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
                if (!infos.isEmpty() && infos.size() > 0) {
                    activityContext.startActivity(intent);
                    return true;
                } else if (url.startsWith("mqq")) {
                    ToastUtils.showToast("请先安装QQ！");
                    return false;
                } else {
                    ToastUtils.showToast("客服系统升级中，请稍后重试！");
                    return false;
                }
            }
            return false;
        }
    }

    private void loadWebPage() {
        // The indicator stays visible until onProgressChanged reports 100.
        showLoading(activityContext.getResources().getString(R.string.loading_show), true, false);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings(); // 获取设置属性
        // 使用以下方法初始化 webView 的属性
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new ExternalUrlClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                if (progress >= 100) {
                    hideLoading();
                }
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Stores the WebView's callback so onActivityResult can deliver the chosen files;
                // returning true tells the WebView the chooser is handled here.
                MessageThirdActivity.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Accepts any MIME type but only openable content; the result returns with request
                // code 1.
                intent.setType("*/*");
                ((Activity) activityContext).startActivityForResult(
                        Intent.createChooser(intent, "File Browser"),
                        1);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileResult(int requestCode, int resultCode, Intent intent) {

        // Handles only request code 1, the chooser started in onShowFileChooser.
        if (requestCode == 1) {
            if (null == filePathCallback) {
                return;
            }
            // Stays null on cancel or an empty result, which the WebView takes as no file chosen.
            Uri[] uris = null;
            if (resultCode
                    == RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // Multiple selections arrive as ClipData, and each item's URI fills the array
                    // in order.
                    if (clipData != null) {
                        uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            uris[i] = item.getUri();
                        }
                    }
                    // A single data URI, when present, replaces any array built from ClipData, so
                    // the result then has one element.
                    if (dataString
                            != null) {
                        uris =
                                new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Nulled after delivery so a later result is not sent to a callback that was already
            // answered.
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 当requestCode == 1，选择文件返回的intent 设置uri
        if (requestCode == 1) {
            Uri uri = null;
            // The array callback from onShowFileChooser takes priority and is answered by
            // handleFileResult; the other branch passes only intent.getData().
            if (uploadCallback != null || filePathCallback != null) {
                if (intent != null
                        && resultCode == RESULT_OK) {
                    uri = intent.getData();
                }
                if (filePathCallback != null) {
                    handleFileResult(requestCode, resultCode, intent);
                } else if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(uri);
                    uploadCallback = null;
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from its parent and clears its cache and history before destroying
        // it. The finally block still destroys it and drops the reference if any of these steps
        // throws.
        if (webView != null) {
            try {
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.setTag(null);
                webView.clearCache(true);
                webView.clearHistory();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                webView.destroy();
                webView = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onTitleBackClick() {
        finish();
    }
}
