/*
 * Hosts a browser game in a WebView that has JavaScript and DOM storage turned on and loads the
 * URL passed in the Intent's "link" extra. Pause and resume are forwarded to the WebView so its
 * page activity follows the activity's lifecycle, and onDestroy clears and destroys the view.
 * Pressing back opens a confirmation dialog instead of closing at once.
 */
package cn.xa.gnews.ui

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.xa.gnews.R

/**
 * 玩游戏
 */
class PlayGameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_game)
        initWebView()
    }

    private fun initWebView() {
        // Settings and clients are applied before loadUrl, so the first page load already uses
        // them.
        findViewById<WebView>(R.id.play_webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.play_webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.play_webView).webChromeClient = WebChromeClient()
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        findViewById<WebView>(R.id.play_webView).webViewClient = WebViewClient()
        val mLink = intent.getStringExtra("link")
        findViewById<WebView>(R.id.play_webView).loadUrl(mLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(R.id.play_webView).loadUrl("")
        //释放资源
        findViewById<WebView>(R.id.play_webView).destroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.play_webView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.play_webView).onResume()
    }

    //点击返回键执行的方法
    override fun onBackPressed() {
        val mAlertDialog = AlertDialog.Builder(this)
        mAlertDialog.setMessage("您是否要退出游戏")
        //关闭对话框并退出游戏
        mAlertDialog.setNegativeButton("确定", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                finish()
            }
        })
        //关闭对话框
        mAlertDialog.setPositiveButton("继续玩", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        })
        mAlertDialog.show()
    }

}
