/*
 * Loads the url extra in a WebView with JavaScript on. Both the title bar's left text and the
 * system back key go through onBackPressed, so back first walks the page history before closing.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;

/** A web page: the extra "url", under the title of the extra "title"; links open in the page. */
public class WBVCommonActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wbv_common;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(getIntent().getStringExtra("title"));
        titleBar.setOnLeftTextClickListener(v -> onBackPressed());
        webView = findViewById(R.id.wbv_common);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Steps back while the WebView has history; only on the first page does back reach the
        // default handler and close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
