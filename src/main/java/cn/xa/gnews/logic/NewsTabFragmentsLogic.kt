/*
 * Drives one news tab's article list: it fills a RecyclerView from a cache entry keyed by the tab
 * index, or from page 1 of the network, and handles pull-to-refresh and load-more. dataList, page
 * and isFirstRefresh are shared by all requests. Each request is an Rx chain whose filters handle
 * the offline, empty and nothing-new cases by dropping the response and ending the indicators,
 * while the subscriber merges the data and caches it. initData must run first, because it creates
 * the adapter that every later path notifies.
 */
package cn.xa.gnews.logic

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import adapter.HomeNewsAdapter

import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import cn.xa.gnews.utils.NetWorkUtils

import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import rx.android.schedulers.AndroidSchedulers

class NewsTabFragmentsLogic(val context: Context, val activity: FragmentActivity, val recycler_layout: LinearLayout, val loading_layout: LinearLayout,
                            val loading_img: ImageView, val index: Int, val tab_recyclerView: RecyclerView,
                            val tab_noDataBg: TextView, val tab_refreshLayout: TwinklingRefreshLayout)
    : BaseLogic() {
    /**
     * The same list instance is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private var dataList: ArrayList<MainRecycleViewEntity.DataBean> = ArrayList()
    /**
     * Page for load-more, starting at 1. It is raised before a load-more once a load has
     * completed, and lowered by one (never below zero) when a request is rejected or fails.
     */
    private var page = 1
    /**
     * Stays true until some request completes. While it is true, a successful load replaces the
     * list and loadMore does not advance the page.
     */
    private var isFirstRefresh = true
    /**
     * Set in initRecyclerView; reading it before initData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: HomeNewsAdapter

    fun initData() {
        showLoading(recycler_layout, loading_layout, loading_img)
        // Runs before the cache read, because the cache branch already calls the adapter.
        initRecyclerView()
        val cacheJson = CacheManager.getInstance().get("/api/article/tag/" + index)
        if (TextUtils.isEmpty(cacheJson)) {
            loadFromNetWork(tab_refreshLayout, false)
        } else {
            val entity = Gson().fromJson(cacheJson, MainRecycleViewEntity::class.java)
            // When the cached list is empty, only the no-data text is made visible in this branch.
            if (entity.data.size == 0) {
                tab_noDataBg.visibility = View.VISIBLE
            } else {
                dataList.addAll(entity.data)
                adapter.notifyDataSetChanged()
                dismissLoading(recycler_layout, loading_layout, loading_img)
            }
        }
    }

    private fun initRecyclerView() {
        adapter = HomeNewsAdapter(context, dataList)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        tab_recyclerView.isNestedScrollingEnabled = false
        tab_recyclerView.layoutManager = layoutManager
        tab_recyclerView.adapter = adapter
    }

    /**
     * A refresh always requests page 1. finishRefreshing is called right after the request starts,
     * and again by its callbacks.
     */
    fun refresh(news_refreshLayout: TwinklingRefreshLayout) {
        loadFromNetWork(news_refreshLayout, true)
        news_refreshLayout.finishRefreshing()
    }

    /**
     * Always fetches page 1. isRefresh separates a pull-to-refresh from the initial load in the
     * third filter.
     */
    private fun loadFromNetWork(refreshLayout: TwinklingRefreshLayout, isRefresh: Boolean) {
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getGameStrategyItems(index, 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { entity: MainRecycleViewEntity ->
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        refreshLayout.finishRefreshing()
                        dismissLoading(recycler_layout, loading_layout, loading_img)
                        return@filter false
                    }
                    true
                }
                .filter {
                    loge("entity.data.size==" + it!!.data.size)
                    if (it.data.size == 0) {
                        activity.runOnUiThread {
                            tab_noDataBg.visibility = View.VISIBLE
                            refreshLayout.finishRefreshing()
                            dismissLoading(recycler_layout, loading_layout, loading_img)
                        }
                        return@filter false
                    }
                    true
                }
                .filter {
                    // Once a load has completed, a pull-to-refresh response is always dropped with
                    // a toast. Example: page 3 after two load-mores steps back to 2.
                    if (!isFirstRefresh && isRefresh) {
                        if (!isFirstRefresh && page > 0) {
                            page--
                        }
                        activity.toast("暂未有新的更新")
                        refreshLayout.finishRefreshing()
                        return@filter false
                    }
                    true
                }
                .subscribe({
                    // The first successful load clears the list, which removes any items initData
                    // took from the cache.
                    if (isFirstRefresh) {
                        dataList.clear()
                    }
                    val jsonData = Gson().toJson(it)
                    CacheManager.getInstance().put("/api/article/tag/" + index, jsonData)
                    // Fresh items are inserted at the front, whereas load-more appends them at the
                    // end.
                    dataList.addAll(0, it.data)
                    adapter.notifyDataSetChanged()
                }, { error: Throwable? ->
                    loge("error-->" + error!!.message)
                    dismissLoading(recycler_layout, loading_layout, loading_img)
                    refreshLayout.finishRefreshing()
                }, {
                    // Only completion marks the first load done, so after a failed first load the
                    // next success still replaces the list.
                    isFirstRefresh = false
                    dismissLoading(recycler_layout, loading_layout, loading_img)
                    refreshLayout.finishRefreshing()
                })
        )
    }

    /**
     * Example: after the first load, page 1 becomes 2. Before that, load-more asks for page 1
     * again.
     */
    fun loadMore(news_refreshLayout: TwinklingRefreshLayout) {
        if (!isFirstRefresh) {
            page++
        }
        loadMoreFromNetwork(news_refreshLayout)
    }

    private fun loadMoreFromNetwork(refreshLayout: TwinklingRefreshLayout) {
        // Each call, including each recursive one, has its own flag.
        var isNewPage = false
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getGameStrategyItems(index, page)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    // Offline: the page step is undone so a retry asks for the same page, and no
                    // indicator is finished here.
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        if (!isFirstRefresh && page > 0) {
                            page--
                        }
                        return@filter false
                    }
                    true
                }
                .filter { entity ->
                    if (entity!!.data.size == 0) {
                        activity.runOnUiThread {
                            activity.toast("暂时没有数据")
                            refreshLayout.finishLoadmore()
                            dismissLoading(recycler_layout, loading_layout, loading_img)
                        }
                        return@filter false
                    }
                    true
                }
                .filter { entity ->
                    // a page starting with the item already shown first is skipped and the next one is loaded
                    if (entity.data[0].id != dataList[0].id) {
                        isNewPage = true
                    } else {
                        page++
                        loadMoreFromNetwork(refreshLayout)
                    }
                    isNewPage
                }
                .subscribe({
                    // Appended after existing items, then the load-more indicator is closed.
                    dataList.addAll(it.data)
                    adapter.notifyDataSetChanged()
                    refreshLayout.finishLoadmore()
                }, { error ->
                    if (!isFirstRefresh && page > 0) {
                        // Undoes the page increment from loadMore or a skip, so the same page is
                        // asked for next time.
                        page--
                    }
                    dismissLoading(recycler_layout, loading_layout, loading_img)
                    refreshLayout.finishLoadmore()
                    // The toast text is the fixed prefix followed by the error's message.
                    activity.toast("没有了" + error.message)
                }, {
                    // A completed load-more also counts as the first load, which switches later
                    // refreshes to the nothing-new path.
                    isFirstRefresh = false
                    loge("news_refreshLayout.finishRefreshing()")
                    refreshLayout.finishLoadmore()
                    dismissLoading(recycler_layout, loading_layout, loading_img)
                }))
    }

}
