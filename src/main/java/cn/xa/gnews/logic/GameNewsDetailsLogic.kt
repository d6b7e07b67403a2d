/*
 * Drives a news article detail screen. initData shows a loading view, sets up the WebView and the
 * comment list, then fills in the article and its comments. Each comes from CacheManager JSON when
 * present, or otherwise from a network request whose result is written back under the same key.
 * Collecting, uncollecting and commenting run blocking Retrofit calls on an io thread and turn a
 * missing or unsuccessful response into an error. They report through loge, toasts, RxBus events
 * and the isCollected flag, and every subscription is added to mSubscriptions from BaseLogic.
 */
package cn.xa.gnews.logic

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.xa.gnews.adapter.CommentAdapter
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.CollectListEntity
import cn.xa.gnews.entity.CommentEntity
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.CheckCollectOverEvent
import cn.xa.gnews.event.CommentSucceedEvent
import cn.xa.gnews.event.RemoveCollectSuccessEvent
import cn.xa.gnews.network.CommentApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Writes directly into the views its caller passes in; url is both the article request path and,
 * with articleId appended as text, the article's cache key.
 */
class GameNewsDetailsLogic(val activity: Activity,
                           val url: String,
                           val gameId: String,
                           val articleId: Int,
                           val news_details_content: WebView,
                           val news_details_name: TextView,
                           val news_details_title: TextView,
                           val news_details_created_at: TextView,
                           val news_details_image: ImageView,
                           var news_details_comment: RecyclerView,
                           var news_details_mainTitle: TextView,
                           val news_details_layout: LinearLayout,
                           val news_details_loading_layout: LinearLayout,
                           val news_details_loading_img: ImageView) : BaseLogic() {
    /**
     * This same list instance is handed to CommentAdapter in initRecyclerView, so appending to it
     * and calling notifyAdapter updates the view without rebuilding the adapter.
     */
    var commentList = ArrayList<CommentEntity.DataBean>()
    /**
     * Set to true by judgeCollect and collectArticle and to false by deleteCollect; judgeCollect
     * never resets it to false when no match is found.
     */
    var isCollected = false
    lateinit var user: UserEntity
    lateinit var commentAdapter: CommentAdapter
    fun initData() {
        // Both setUiContent and the comment loaders call dismissLoading, so whichever finishes
        // first reveals the layout.
        showLoading(news_details_layout, news_details_loading_layout, news_details_loading_img)
        initWebView()
        // Must run before getComment, which calls notifyAdapter on the lateinit commentAdapter.
        initRecyclerView()
        var userJson = activity.getUserJson()
        if (!TextUtils.isEmpty(userJson)) {
            // user is set only when the stored user JSON is non-empty (collectArticle reads it
            // again). Reading it before then throws UninitializedPropertyAccessException.
            user = Gson().fromJson(userJson, UserEntity::class.java)
        }
        // The key is plain string concatenation, e.g. url "a" and articleId 12 give "a12".
        var articleJson = CacheManager.getInstance().get(url + articleId)
        if (!TextUtils.isEmpty(articleJson)) {
            var mainRecycleViewEntity = Gson().fromJson(articleJson, MainRecycleViewEntity.DataBean::class.java)
            setUiContent(mainRecycleViewEntity)
        } else {
            loadUrlFromNetwork()
        }
        // Runs whatever the article source was, so a network article load and a comment load can
        // be in flight at the same time.
        getComment()
    }

    private fun getComment() {
        // Cached comments are keyed by gameId, like the request in loadCommentFromNetwork and the
        // gift details screen.
        var commentJson = CacheManager.getInstance().get("/api/comment/game/$gameId")
        if (!TextUtils.isEmpty(commentJson)) {
            var entity = Gson().fromJson(commentJson, CommentEntity::class.java)
            // Entries are appended rather than replaced; notifyCommentAdapter clears the list
            // before its own reload.
            for (dataBean in entity.data) {
                commentList.add(dataBean)
            }
            commentAdapter.notifyAdapter()
            dismissLoading(news_details_layout, news_details_loading_layout, news_details_loading_img)
        } else {
            loadCommentFromNetwork()
        }
    }

    private fun loadUrlFromNetwork() {
        // The fetched entity is serialized back into the key initData reads, so the next open of
        // the same article skips the network.
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java).getDetailsUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    var json = Gson().toJson(t, MainRecycleViewEntity.DataBean::class.java)
                    CacheManager.getInstance().put(url + articleId, json)
                    setUiContent(t)
                }, {loge("GameNewsDetailsLogic.getDetailsUrl.error-->${it.message}")}))
    }

    private fun setUiContent(mainRecycleViewEntity: MainRecycleViewEntity.DataBean) {
        news_details_name.text = mainRecycleViewEntity.game.name
        // The thumbnail value is joined onto BASE_URL, so it is treated as a path relative to the
        // API host.
        Glide.with(activity).load(NetManager.BASE_URL + mainRecycleViewEntity.thumbnails).into(news_details_image)
        news_details_title.text = mainRecycleViewEntity.name
        // The main title shows the game name, the same text as news_details_name, not the article
        // name.
        news_details_mainTitle.text = mainRecycleViewEntity.game.name
        news_details_created_at.text = mainRecycleViewEntity.updated_at
        // The article body is an HTML string rendered in place, with no base URL or history URL.
        news_details_content.loadDataWithBaseURL(null, mainRecycleViewEntity.content, "text/html", "UTF-8", null);
        dismissLoading(news_details_layout, news_details_loading_layout, news_details_loading_img)
    }


    /**
     * Called both on a cache miss and by notifyCommentAdapter; each success overwrites the cached
     * comment JSON, and the error path still dismisses the loading view.
     */
    private fun loadCommentFromNetwork() {
        mSubscriptions.add(NetManager.createServer(CommentApi::class.java).getComment(gameId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    var json = Gson().toJson(t, CommentEntity::class.java)
                    CacheManager.getInstance().put("/api/comment/game/$gameId", json)
                    for (dataBean in t.data) {
                        commentList.add(dataBean)
                    }
                    commentAdapter.notifyAdapter()
                    dismissLoading(news_details_layout, news_details_loading_layout, news_details_loading_img)
                }, {
                    dismissLoading(news_details_layout, news_details_loading_layout, news_details_loading_img)
                }))
    }

    private fun initRecyclerView() {
        var manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        commentAdapter = CommentAdapter(activity, commentList)
        news_details_comment.layoutManager = manager
        // Lets the comment list scroll together with its enclosing scrolling container instead of
        // on its own.
        news_details_comment.isNestedScrollingEnabled = false
        news_details_comment.adapter = commentAdapter
    }

    private fun initWebView() {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        news_details_content.webViewClient = WebViewClient()
        news_details_content.webChromeClient = WebChromeClient()
        //设置支持js
        val webSettings = news_details_content.settings
        webSettings.javaScriptEnabled = true
    }

    /**
     * Runs only when both the stored user JSON and the "token" cache entry are non-empty; it
     * fetches the whole collection list and scans it for this article's id. The articleId
     * parameter shadows the property of the same name.
     */
    fun judgeCollect(articleId: Int) {
        if (!TextUtils.isEmpty(activity.getUserJson()) && !TextUtils.isEmpty(CacheManager.getInstance().get("token"))) {
            mSubscriptions.add(NetManager.createServer(NewsApi::class.java).getCollectList("/api/user/article/collect")
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ t ->
                        loge("articleId==" + articleId)
                        for (dataBean in t.data) {
                            loge("data.article.id==" + dataBean.article.id)
                            if (articleId == dataBean.article.id) {
                                isCollected = true
                                loge("isCollected==" + isCollected)
                                break
                            }
                        }
                        // Sent whenever the list call succeeds, whether or not a match was found,
                        // and from an io thread because observeOn is Schedulers.io; a failed call
                        // sends nothing.
                        RxBus.getInstance().send(CheckCollectOverEvent(isCollected))
                    }, { t ->
                        loge("collectLogic.error->" + t.message)
                    }))
        }
    }

    /**
     * 收藏文章
     */
    fun collectArticle() {
        // Without a cached token the method does nothing.
        if (!TextUtils.isEmpty(CacheManager.getInstance().get("token"))) {
            // Read again here: the user may have signed in after initData.
            user = Gson().fromJson(activity.getUserJson(), UserEntity::class.java)
            // Observable.just("") only triggers the chain on an io thread; when the filter finds
            // no network, nothing is emitted and only the empty completion callback runs.
            mSubscriptions.add(Observable.just("")
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .filter { NetWorkUtils.isNetworkConn(activity) }
                    .map {
                        var response: Response<ResponseBody>?
                        try {
                            // execute() blocks, which is why the chain runs on Schedulers.io. An
                            // IOException becomes a null response, and the next map turns that
                            // into an error.
                            response = NetManager.createServer(NewsApi::class.java).getCollect("" + articleId).execute()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            response = null
                        }
                        response
                    }.map {
                        if (it == null) {
                            throw NullPointerException("网络请求失败")
                        }

                        if (!it.isSuccessful) {
                            // For a non-2xx response, the message from handleErrorBody travels in
                            // the thrown exception and is logged by the error callback.
                            throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                        }
                        true
                    }
                    .subscribe(
                            { t ->
                                if (t) {
                                    loge("收藏成功")
                                    // Stores the string "true" under the user's uuid joined with
                                    // articleId, e.g. uuid "u1" and id 12 give key "u112".
                                    CacheManager.getInstance().put(user.uuid + articleId, "true")
                                    isCollected = true
                                } else {
                                    loge("收藏失败")
                                }
                            }
                            , {
                        loge("collectError->" + it.message)
                    }
                            , {}))
        }
    }

    /**
     * 取消收藏
     */
    fun deleteCollect() {
        // Follows the same offline filter, blocking call and error mapping as collectArticle, but
        // calls deleteCollect; it reads user, which is assigned only in initData or
        // collectArticle.
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(activity) }
                .map {
                    var response: Response<ResponseBody>?
                    try {
                        response = NetManager.createServer(NewsApi::class.java).deleteCollect("" + articleId).execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        response = null
                    }
                    response
                }.map {
            if (it == null) {
                throw NullPointerException("网络请求失败")
            }

            if (!it.isSuccessful) {
                throw NullPointerException(NetWorkUtils.handleErrorBody(it))
            }
            true
        }
                .subscribe(
                        { t ->
                            if (t) {
                                loge("删除成功")
                                CacheManager.getInstance().put(user.uuid + articleId, "false")
                                // Subscribers receive the removed article's id along with the
                                // event.
                                RxBus.getInstance().send(RemoveCollectSuccessEvent(articleId))
                                isCollected = false
                            } else {
                                loge("删除失败")
                            }
                        }
                        , {
                    loge("collectError->" + it.message)
                }
                        , {}))
    }

    /**
     * Passes game and commentContent unchanged to CommentApi.setComment; when offline the filter
     * drops the trigger and neither toast appears.
     */
    fun setComment(game: String, commentContent: String) {
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(activity) }
                .map {
                    NetManager.createServer(CommentApi::class.java).setComment(game, commentContent).execute()
                }.map {
            if (it == null) {
                throw NullPointerException("网络请求失败")
            }

            if (!it.isSuccessful) {
                throw NullPointerException(NetWorkUtils.handleErrorBody(it))
            }
            true
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    if (t) {
                        activity.toast("评论成功")
                        // Broadcast after a successful post; this class does not reload comments
                        // itself here.
                        RxBus.getInstance().send(CommentSucceedEvent())
                    } else {
                        loge("评论失败")
                    }
                }, {
                    // An I/O error or a refused comment (e.g. blank content) ends here.
                    loge("commentError->" + it.message)
                    activity.toast("评论失败")
                }))
    }

    /**
     * Clearing and notifying first empties the visible list right away; the reload then goes
     * straight to the network, ignoring the cache, and appends the fresh results to the emptied
     * list.
     */
    fun notifyCommentAdapter() {
        commentList.clear()
        commentAdapter.notifyAdapter()
        loadCommentFromNetwork()
    }
}
