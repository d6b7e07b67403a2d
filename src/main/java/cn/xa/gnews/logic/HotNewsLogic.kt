/*
 * Drives the hot-news list: it binds a RecyclerView to a shared list of news items, fills it from
 * a cached JSON response or from paged NewsApi requests, and opens a detail screen for a tapped
 * item. initData must run first because it creates the adapter that later callbacks notify. The
 * page counter and the isFirstRefresh flag are shared by the initial load, pull-to-refresh and
 * load-more paths. Each path advances or rolls back page and decides whether to clear, prepend or
 * append items. Responses from the initial load and from page-1 refreshes are written back under
 * the cache key that initData reads, and each request subscription is added to mSubscriptions.
 */
package cn.xa.gnews.logic

import adapter.HomeNewsAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.ui.GameNewsDetailsActivity
import cn.xa.gnews.ui.NewsDetailsActivity
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import cn.xa.gnews.utils.NetWorkUtils
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 *  描述：热点新闻逻辑处理类
 */
class HotNewsLogic(
        val mContext: Context,
        val activity: Activity,
        var news_recyclerLayout: LinearLayout,
        var news_loading_layout: LinearLayout,
        var news_loading_img: ImageView,
        val news_recyclerView: RecyclerView
): BaseLogic()
{

    /**
     * The adapter holds this same list, so every mutation here must be followed by
     * notifyDataSetChanged for the screen to match.
     */
    var recycleViewList = ArrayList<MainRecycleViewEntity.DataBean>()

    private val imageList = ArrayList<String>()
    private val idList = ArrayList<Int>()
    /**
     * One-based page number sent to getItems; failed or empty responses decrement it again so the
     * next request retries the same page.
     */
    var page = 1
    /**
     * True until a network load completes; while true, refresh is allowed and loadFromNetWork
     * replaces the list instead of keeping old items.
     */
    var isFirstRefresh = true;

    lateinit var adapter: HomeNewsAdapter

    /**
     * Sets up the list and shows the cached article response at once if one exists, otherwise
     * fetches from the network with the loading view kept visible.
     */
    fun initData(
            news_refreshLayout: TwinklingRefreshLayout
    )
    {
        showLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
        news_recyclerView.isNestedScrollingEnabled = false
        //默认是竖向，可不写
        val manager = LinearLayoutManager(activity)
        //这里控制是横向还是竖向
        manager.orientation = OrientationHelper.VERTICAL
        news_recyclerView.layoutManager = manager
        adapter = HomeNewsAdapter(activity, recycleViewList)
        news_recyclerView.adapter = adapter
        // Same key that loadFromNetWork and page-1 refreshes write, so a second launch shows the
        // last saved response without a request.
        val cache = CacheManager.getInstance().get("/api/article/")
        if (!TextUtils.isEmpty(cache))
        {
            val entity = Gson().fromJson<MainRecycleViewEntity>(cache, MainRecycleViewEntity::class.java)
            recycleViewList.addAll(entity.data)
            adapter.notifyDataSetChanged()
            dismissLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
        }else
        {
            loadFromNetWork(news_refreshLayout)
        }
    }

    /**
     * Fetches the current page and prepends it; on the first call page stays 1, later calls move
     * to the next page first.
     */
    private fun loadFromNetWork(
            news_refreshLayout: TwinklingRefreshLayout
    )
    {
        if(!isFirstRefresh)
        {
            page++
        }
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getItems(page.toString() + "", "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { _ ->
                    if (!NetWorkUtils.isNetworkConn(activity))
                    {
                        // Undoes the increment made above, and the page>0 check keeps the counter
                        // from going below zero.
                        if(!isFirstRefresh && page>0)
                        {
                            page--
                        }
                        news_refreshLayout.finishRefreshing()
                        dismissLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
                        false
                    }else
                    {
                        true
                    }
                }
                .filter { entity ->
                    if (entity.data.size == 0)
                    {
                        // An empty page also rolls back the counter, so the next call asks for the
                        // same page.
                        if(!isFirstRefresh && page>0)
                        {
                            page--
                        }
                        activity.runOnUiThread {
                            toast(mContext, "暂时没有数据")
                            news_refreshLayout.finishRefreshing()
                            dismissLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
                        }
                        false
                    }else
                    {
                        true
                    }
                }
                .subscribe({ entity ->
                    if(isFirstRefresh)
                    {
                        // The first load replaces whatever the cache put into the list.
                        recycleViewList.clear()
                    }
                    //保存普通新闻列表
                    val json = Gson().toJson(entity)
                    CacheManager.getInstance().put("/api/article/", json)
                    // Inserted at index 0, so newly loaded items appear above those already shown.
                    recycleViewList.addAll(0, entity.data)
                    adapter.notifyDataSetChanged()
                },
                        {
                            loge("HotNewsLogic.error-->" + it.message)
                            dismissLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
                            news_refreshLayout.finishRefreshing()
                        },
                        {
                            // Only a completed stream clears isFirstRefresh, which from then on
                            // makes refresh only show the no-update toast.
                            isFirstRefresh = false
                            dismissLoading(news_recyclerLayout, news_loading_layout, news_loading_img)
                            news_refreshLayout.finishRefreshing()
                            loge("HotNewsLogic.success")
                        }))
    }

    /**
     * Refetches from page 1 while isFirstRefresh is still set; otherwise it just shows a toast and
     * closes the refresh header.
     */
    fun refresh(news_refreshLayout: TwinklingRefreshLayout)
    {
        if(isFirstRefresh)
        {
            // Captured before the list is cleared, so the refresh keeps loading pages until at
            // least this many items are shown again.
            val pageSize = recycleViewList.size
            page = 1
            refreshFromNetwork(news_refreshLayout, pageSize)
        }else
        {
            toast(activity, "暂无更新")
            news_refreshLayout.finishRefreshing()
        }
    }

    /**
     * Reloads pages starting at page and calls itself for each following page until the list is
     * back to pageSize items.
     */
    fun refreshFromNetwork(layout: TwinklingRefreshLayout, pageSize: Int)
    {
        // observeOn sits before subscribeOn here, but the request still runs on the io scheduler
        // and the filters and callbacks run on the main thread.
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getItems(page.toString() + "", "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .filter { _ ->
                    if (!NetWorkUtils.isNetworkConn(activity))
                    {
                        layout.post { layout.finishRefreshing() }
                        false
                    } else
                    {
                        true
                    }
                }
                .filter { entity ->
                    if(entity.data.size == 0)
                    {
                        layout.post {
                            toast(activity, "无数据")
                            layout.finishRefreshing()
                        }
                        false
                    }
                    else
                        true
                }
                .filter { entity ->
                    if(isFirstRefresh && recycleViewList.isNotEmpty() && entity.data[0].id == recycleViewList[0].id)
                    {
                        // If the newest item matches the current top item, nothing has changed, so
                        // the rest of the refresh is skipped and the list is left as it is.
                        layout.post {
                            toast(activity, "暂无更新")
                        }
                        false
                    }
                    else
                        true
                }
                .subscribe({
                    // Page 1 starts the list over; later pages in the same refresh are appended
                    // after it.
                    if(page == 1)
                    {
                        recycleViewList.clear()
                    }
                    recycleViewList.addAll(it.data)
                    adapter.notifyDataSetChanged()
                    if(page == 1)
                    {
                        val json = Gson().toJson(it, MainRecycleViewEntity::class.java)
                        CacheManager.getInstance().put("/api/article/", json)
                    }
                    // Example: with 25 items shown before the refresh and pages of 10, pages 1, 2
                    // and 3 are fetched, leaving 30 items, and only then does the success branch
                    // run.
                    if (recycleViewList.size < pageSize)
                    {
                        page++
                        refreshFromNetwork(layout, pageSize)
                    } else
                    {
                        // Reached only on the last page of the refresh; it is also where
                        // isFirstRefresh is cleared on this path.
                        layout.post {
                            toast(activity, "刷新成功！")
                            layout.finishRefreshing()
                            isFirstRefresh = false
                            adapter.notifyDataSetChanged()
                        }
                    }
                },
                        {
                            layout.post{
                                layout.finishRefreshing()
                                loge("news.refresh.error->" + it.message)
                            }
                        },
                        {
                            // Each page's stream completes, so the header may be closed more than
                            // once during a multi-page refresh.
                            layout.post {
                                layout.finishRefreshing()
                            }
                        }))
    }


    /**
     * Moves to the next page before the request; loadMoreFromNetwork rolls this back if there is
     * no network or the page is empty.
     */
    fun loadMore(news_refreshLayout: TwinklingRefreshLayout)
    {
        page++
        val pageSize = recycleViewList.size
        loadMoreFromNetwork(news_refreshLayout, pageSize)
    }

    fun loadMoreFromNetwork(layout: TwinklingRefreshLayout, pageSize: Int)
    {
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getItems(page.toString() + "", "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { _ ->
                    if (!NetWorkUtils.isNetworkConn(activity))
                    {
                        // Returns to the last page that loaded so a later load-more retries the
                        // same page.
                        page--
                        layout.post{
                            layout.finishLoadmore()
                        }
                        false
                    } else
                    {
                        true
                    }
                }
                .filter { entity ->
                    if(entity.data.size == 0)
                    {
                        page--
                        activity.runOnUiThread {
                            toast(activity, "没有了")
                            layout.finishLoadmore()
                        }
                        false
                    }
                    else
                        true
                }
                .subscribe({
                    //过滤数据
                    filterDataAndAdd(it)
                    // Compares against the list size captured in loadMore before this page was
                    // added.
                    if (recycleViewList.size < pageSize)
                    {
                        page++
                        loadMoreFromNetwork(layout, pageSize)
                    } else
                    {
                        layout.post { adapter.notifyDataSetChanged() }
                    }
                },
                        {
                            layout.post {
                                layout.finishLoadmore()
                                toast(mContext, "没有了" + it.message)
                            }
                        },
                        {
                            layout.post {
                                layout.finishLoadmore()
                                layout.finishLoadmore()
                            }
                            // Set after every completed load-more stream, which also disables
                            // further pull-to-refresh.
                            isFirstRefresh = false
                        }))
    }

    /**
     * Appends each loaded item whose id is not already in the list, and flags the rejected ones by
     * setting isDataHasGotten on the loaded entity.
     */
    fun filterDataAndAdd(loaded: MainRecycleViewEntity)
    {
        for (i in 0..loaded.data.size-1)
        {
            val id = loaded.data[i].id
            // Rebuilt for every loaded item, so an item appended earlier in the same batch also
            // counts; a repeated id within one response is therefore added once. An empty list
            // gives the empty range 0..-1, so every item is added.
            val ids = 0.rangeTo(recycleViewList.size-1).map {
                recycleViewList[it].id
            }
            ids.filter {
                id == it
            }.forEach {
                _ -> loaded.data[i].isDataHasGotten = true
            }

            // Only items that were not flagged are appended, at the end, in response order.
            if(!loaded.data[i].isDataHasGotten)
                recycleViewList.add(loaded.data[i])
        }
    }

    fun startActivity(entity: MainRecycleViewEntity.DataBean)
    {
        val intent: Intent
        // A non-null game field selects the game detail screen; every other item opens the plain
        // news detail screen.
        if(entity.game != null)
            intent = Intent(mContext, GameNewsDetailsActivity::class.java)
        else
            intent = Intent(mContext, NewsDetailsActivity::class.java)
        // The whole item is passed as JSON under the key entityJson, so the detail screens must
        // read that key with the same DataBean type.
        intent.putExtra("entityJson", Gson().toJson(entity, MainRecycleViewEntity.DataBean::class.java))
        mContext.startActivity(intent)
    }
}
