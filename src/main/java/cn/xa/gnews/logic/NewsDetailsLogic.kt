/*
 * Shows one news item from a MainRecycleViewEntity.DataBean on the detail screen: its subtitle,
 * name and update time in TextViews, and its HTML content in a WebView. initData sets up the
 * WebView before loading the content into it.
 */
package cn.xa.gnews.logic

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.ui.NewsDetailsActivity

class NewsDetailsLogic(val activity: NewsDetailsActivity, val news_details_content: WebView, val news_details_title: TextView, val news_details_created_at: TextView, val news_details_mainTitle: TextView, val entity: MainRecycleViewEntity.DataBean) {
    fun initData() {
        initWebView()
        setUiContent(entity)
    }

    private fun setUiContent(entity: MainRecycleViewEntity.DataBean) {
        news_details_mainTitle.text = entity.subtitle
        news_details_title.text = entity.name
        news_details_created_at.text = entity.updated_at
        news_details_content.loadDataWithBaseURL(null, entity.content, "text/html", "UTF-8", null)
    }

    private fun initWebView() {
        news_details_content.webViewClient = WebViewClient()
        news_details_content.webChromeClient = WebChromeClient()
        var webSettings = news_details_content.settings
        webSettings.javaScriptEnabled = true
        // Both values are percentages: the page opens at 150% scale and text renders at 200% of
        // its normal size.
        news_details_content.setInitialScale(150)
        webSettings.textZoom = 200
    }


}
