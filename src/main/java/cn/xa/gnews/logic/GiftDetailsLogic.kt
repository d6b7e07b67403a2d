/*
 * Loads a game's gift details into one screen: a horizontal screenshot list, an HTML introduction
 * in a WebView, and a vertical comment list. initData first shows the loading view and wires up
 * the WebView and both RecyclerViews. It then fills them from the CacheManager entry keyed by the
 * game's path. When that entry is empty, it fetches the details from GiftApi instead and caches
 * the response as Gson JSON. Comments arrive separately through addComment, which needs initData
 * to have run first so that its adapter exists.
 */
package cn.xa.gnews.logic

import adapter.ScreenshotAdapter
import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import cn.xa.gnews.adapter.CommentAdapter
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.CommentEntity
import cn.xa.gnews.entity.GiftDetailsEntity
import cn.xa.gnews.network.GiftApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.showLoading
import com.google.gson.Gson
import java.util.ArrayList
import rx.functions.Action1
import rx.schedulers.Schedulers

class GiftDetailsLogic(val context: Context, val activity: Activity, val gameId: String, val gift_details_screenshot: RecyclerView, val gift_details_introduce: WebView, val gift_details_comment: RecyclerView, val gift_details_layout: LinearLayout, val gift_details_loading_layout: LinearLayout, val gift_details_loading_img: ImageView) : BaseLogic() {
    /**
     * Assigned in initRecyclerView, so addComment throws if it is called before initData has
     * created this adapter.
     */
    lateinit var commentAdapter: CommentAdapter

    fun initData(){
        showLoading(gift_details_layout,gift_details_loading_layout,gift_details_loading_img)
        // The WebView and both adapters must be set up before either load path runs, because both
        // paths call giftScreenShotAdapter and load HTML into the WebView.
        initWebView()
        initRecyclerView()
        val mCacheManager = CacheManager.getInstance()
        // The key joins a fixed path with the id, so gameId "42" reads "/api/game/42", which is
        // the same key loadFromNetwork writes.
        val fromCache = mCacheManager.get("/api/game/" + gameId)
        // isEmpty treats both null and "" as a miss, so either one sends the load to the network.
        if (!TextUtils.isEmpty(fromCache)){
            val giftDetailsEntity = Gson().fromJson(fromCache, GiftDetailsEntity::class.java)
            // Albums are appended without clearing the list, so each completed load adds to
            // whatever is already shown.
            for (album in giftDetailsEntity.albums_relation) {
                screenShotList.add(album)
            }
            giftScreenShotAdapter.notifyAdapter()
            gift_details_introduce.loadDataWithBaseURL(null, giftDetailsEntity.content, "text/html", "UTF-8", null)
            dismissLoading(gift_details_layout,gift_details_loading_layout,gift_details_loading_img)
        }else{
            loadFromNetwork()
        }
    }
    private fun loadFromNetwork(){
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java)
                .getDetailsUrl(gameId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(Action1 {
                    // The response object is turned back into JSON so that a later initData can
                    // rebuild it with the same Gson mapping.
                    val json = Gson().toJson(it, GiftDetailsEntity::class.java)
                    val mCacheManager = CacheManager.getInstance()
                    // The cache is written on the subscription thread, before the UI update is
                    // posted.
                    mCacheManager.put("/api/game/" + gameId, json)
                    // The screenshot list, WebView and adapter calls are posted to the UI thread
                    // because this callback runs on the subscription's scheduler thread.
                    activity.runOnUiThread {
                        for (album in it.albums_relation) {
                            screenShotList.add(album)
                        }
                        gift_details_introduce.loadDataWithBaseURL(null, it.content, "text/html", "UTF-8", null)
                        giftScreenShotAdapter.notifyAdapter()
                        dismissLoading(gift_details_layout,gift_details_loading_layout,gift_details_loading_img)
                    }
                }, Action1 {
                    // On failure the lists stay as they were and only the loading view is removed.
                    Log.e("hzs", "GiftDetailsLogic.error-->" + it.message)
                    activity.runOnUiThread {
                        dismissLoading(gift_details_layout,gift_details_loading_layout,gift_details_loading_img)
                    }
                })
        )
    }

    fun addComment(entity: CommentEntity) {
        for (datum in entity.data) {
            // Each call appends one page of comment data to commentList, and earlier pages are
            // kept.
            commentList.add(datum)
        }
        commentAdapter.notifyAdapter()
    }

    /**
     * Passed to ScreenshotAdapter in initRecyclerView, and both load paths add to this same list.
     */
    var screenShotList = ArrayList<GiftDetailsEntity.AlbumsRelationBean>()
    lateinit var giftScreenShotAdapter: ScreenshotAdapter
    private fun initRecyclerView() {
        val screenshotManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        giftScreenShotAdapter = ScreenshotAdapter(context, screenShotList)
        gift_details_screenshot.layoutManager = screenshotManager
        // Both lists have nested scrolling turned off, so they do not take part in a parent's
        // nested scroll.
        gift_details_screenshot.isNestedScrollingEnabled = false
        gift_details_screenshot.adapter = giftScreenShotAdapter

        var commentManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        commentAdapter = CommentAdapter(context, commentList)
        gift_details_comment.layoutManager = commentManager
        gift_details_comment.isNestedScrollingEnabled = false
        gift_details_comment.adapter = commentAdapter
    }

    var commentList = ArrayList<CommentEntity.DataBean>()
    private fun initWebView() {
        gift_details_introduce.webViewClient = WebViewClient()
        gift_details_introduce.webChromeClient = WebChromeClient()
        val webSettings = gift_details_introduce.settings
        // JavaScript is on so that scripts in the introduction HTML can run, and both load calls
        // pass a null base URL.
        webSettings.javaScriptEnabled = true

    }

}
