/*
 * Loads the signed-in user's gift list into a RecyclerView. It reads a per-user cache entry first
 * and otherwise calls GiftApi.getMyGift, then grows the list with load-more and replaces it with
 * pull-to-refresh. All three network paths use the same pipeline: drop the response when there is
 * no connection, open AccountLoginActivity and post two no-login events on HTTP 401, stop on an
 * empty page, then add the page to myGiftDataList and notify the adapter. myGiftDataList, page and
 * isFirstRefresh are the state these paths share. initData must run before loadMore or refresh,
 * since it creates the lateinit adapter.
 */
package cn.xa.gnews.logic

import adapter.MyGiftAdapter
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.AllGiftNoLoginStateEvent
import cn.xa.gnews.event.GiftNoLoginStateEvent
import cn.xa.gnews.network.GiftApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.ui.MyGiftActivity
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MyGiftLogic(val activity: MyGiftActivity, val myGift_recyclerView: RecyclerView, val myGift_recyclerLayout: LinearLayout,
                  val myGift_loading_layout: LinearLayout, val myGift_loading_img: ImageView) : BaseLogic() {

    private lateinit var adapter: MyGiftAdapter
    /**
     * Starts true and is cleared only when a refresh fills the list to its target; after that,
     * refresh sends no request and just reports no update.
     */
    private var isFirstRefresh: Boolean = true
    /**
     * Backs the adapter built in initRecyclerView; every path that changes it calls
     * notifyDataSetChanged afterwards.
     */
    private var myGiftDataList: ArrayList<GiftSeriesEntity.DataBean> = ArrayList()
    /**
     * Page number sent as the third getMyGift argument by load-more and refresh; it is raised
     * before a load-more request and lowered again when that request yields nothing.
     */
    private var page: Int = 1

    /**
     * Parsed once, when the logic is constructed; its uuid prefixes the cache key, so each user
     * has a separate cached first page.
     */
    private val userInfo = Gson().fromJson(getUserJson(activity), UserEntity::class.java)
    fun showLoading() = showLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)

    fun initData() {
        // Clearing first means calling initData again does not duplicate entries; the adapter is
        // then built before any notify call needs it.
        myGiftDataList.clear()
        initRecyclerView()
        loge(userInfo.uuid + "/api/user/mygift")
        // A non-empty cache entry is shown as is and no request is made; only an empty or missing
        // entry falls through to the network.
        var json = CacheManager.getInstance().get(userInfo.uuid + "/api/user/mygift")
        if (!TextUtils.isEmpty(json)) {// 如果缓存里有内容
            var entity = Gson().fromJson(json, GiftSeriesEntity::class.java)
            myGiftDataList.addAll(entity.data)
            adapter.notifyDataSetChanged()
            dismissLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)

        } else {//如果缓存里没有内容 从网络获取
            loadFromNetwork()
        }
    }

    private fun loadFromNetwork() {
        // Unlike the later paths, this passes an empty string where they pass the page number. The
        // completion handler hides the loading view, so it is hidden even when a filter drops the
        // response.
        var subscription = NetManager.createServer(GiftApi::class.java)
                .getMyGift("", "", "", "1", "10")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        activity.runOnUiThread {
                            dismissLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)
                        }
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    // A 401 is dropped after toasting, sending GiftNoLoginStateEvent and
                    // AllGiftNoLoginStateEvent on RxBus and opening the login screen; nothing is
                    // added to the list.
                    if (it.code() == 401) {
                        toast(activity, "登录过期，请重新登录")
                        var intent = Intent(activity, AccountLoginActivity::class.java)
                        RxBus.getInstance().send(GiftNoLoginStateEvent())
                        RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                        activity.startActivity(intent)
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    if (it.body().data.size == 0) {
                        activity.runOnUiThread {
                            toast(activity, "暂时没有数据")
                            dismissLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)
                        }
                        false
                    } else {
                        true
                    }
                }
                .subscribe({
                    // The whole response is written back under the key initData reads, so the next
                    // initData shows it without a request.
                    var entity = it.body()
                    myGiftDataList.addAll(entity.data)
                    adapter.notifyDataSetChanged()

                    var json = Gson().toJson(entity, GiftSeriesEntity::class.java)
                    CacheManager.getInstance().put(userInfo.uuid + "/api/user/mygift", json)

                }, {
                    loge("MyGiftLogic.error->" + it.message)
                    dismissLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)
                }, {
                    dismissLoading(myGift_recyclerLayout, myGift_loading_layout, myGift_loading_img)
                })
        mSubscriptions.add(subscription)

    }

    private fun initRecyclerView() {
        var manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Nested scrolling is turned off, and the adapter is built over myGiftDataList itself, so
        // later additions only need a notify.
        myGift_recyclerView.isNestedScrollingEnabled = false
        myGift_recyclerView.layoutManager = manager
        adapter = MyGiftAdapter(activity, myGiftDataList)
        myGift_recyclerView.adapter = adapter
    }

    /**
     * The target is the current size plus ten. Example: with 10 items on page 1, page becomes 2
     * and the target is 20; if page 2 brings 10 new ids the list reaches 20 and loading stops.
     */
    fun loadMore(gift_refreshLayout: TwinklingRefreshLayout) {
        page++
        loadMoreFromNetwork(gift_refreshLayout, myGiftDataList.size + 10)
    }

    /**
     * This runs recursively, one page per call, until the list reaches pageSize. Results are
     * observed on the UI thread, where the adapter reads the list, so each page is added and
     * notified there.
     */
    private fun loadMoreFromNetwork(layout: TwinklingRefreshLayout, pageSize: Int) {
        var subscription = NetManager.createServer(GiftApi::class.java)
                .getMyGift("", "", page.toString() + "", "1", "10")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .filter {
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        // Undoes the increment made by loadMore or by the recursive call, so the
                        // next attempt asks for the same page again.
                        page--
                        layout.post {
                            layout.finishLoadmore()
                        }
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    if (it.code() == 401) {
                        toast(activity, "登录过期，请重新登录")
                        var intent = Intent(activity, AccountLoginActivity::class.java)
                        RxBus.getInstance().send(GiftNoLoginStateEvent())
                        RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                        activity.startActivity(intent)
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    if (it.body().data.size == 0) {
                        // The same undo happens on an empty page. With pages 1 and 2 loaded and
                        // page 3 empty, page drops back to 2, and the next loadMore asks for page
                        // 3 again.
                        page--
                        activity.runOnUiThread {
                            toast(activity, "没有了")
                            layout.finishLoadmore()
                        }
                        false
                    } else {
                        true
                    }
                }
                .subscribe({
                    var entity = it.body()
                    filterDataAndAdd(entity)
                    adapter.notifyDataSetChanged()

                    // Duplicates skipped by filterDataAndAdd can leave the list short of the
                    // target, so the next page is fetched with the same target.
                    if (myGiftDataList.size < pageSize) {//判断数量是否足够！
                        page++
                        loadMoreFromNetwork(layout, pageSize)
                    } else {
                        layout.post {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }, {
                    layout.post {
                        layout.finishLoadmore()
                    }
                    loge("loadMore.error->" + it.message)
                }, {
                    layout.post {
                        layout.finishLoadmore()
                    }
                })
        mSubscriptions.add(subscription)
    }

    /**
     * Adds only items whose id is not already in the list and marks skipped ones dataHasGotten.
     * Example: list ids [1, 2] and page ids [2, 3] give [1, 2, 3]. An empty page gives the range
     * 0..-1, so the loop does not run.
     */
    private fun filterDataAndAdd(entity: GiftSeriesEntity) {
        for (i in 0..(entity.data.size - 1)) {
            var nid = entity.data[i].id
            // ids is rebuilt on every pass, so an item added earlier in this loop is also matched,
            // and an id repeated within one page is added once.
            var ids = (0..(myGiftDataList.size - 1)).map { myGiftDataList[it].id }
            var allId = ids.filter { nid == it }
            allId.forEach {
                entity.data[i].dataHasGotten = true
            }

            if (!entity.data[i].dataHasGotten) {
                myGiftDataList.add(entity.data[i])
            }
        }
    }

    /**
     * Refetches from page 1 until the list is back to its current size. Example: with 25 items
     * shown, pages 1, 2 and 3 are requested; page 1 clears the list and it ends with 30 items.
     */
    fun refresh(myGift_refreshLayout: TwinklingRefreshLayout) {

        if (isFirstRefresh) {
            // With an empty list the target is 0, so page 1 alone ends the refresh.
            var size = myGiftDataList.size
            page = 1
            refreshFromNetwork(myGift_refreshLayout, size)
        } else {
            toast(activity, "暂无更新")
            myGift_refreshLayout.finishRefreshing()
        }
    }

    private fun refreshFromNetwork(layout: TwinklingRefreshLayout, pageSize: Int) {

        var subscription = NetManager.createServer(GiftApi::class.java)
                .getMyGift("", "", page.toString() + "", "1", "10")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        layout.post {
                            layout.finishRefreshing()
                        }
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    if (it.code() == 401) {
                        toast(activity, "登录过期，请重新登录")
                        var intent = Intent(activity, AccountLoginActivity::class.java)
                        RxBus.getInstance().send(GiftNoLoginStateEvent())
                        RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                        activity.startActivity(intent)
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    if (it.body().data.size == 0) {
                        layout.post {
                            toast(activity, "无数据")
                            layout.finishRefreshing()
                        }
                        false
                    } else {
                        true
                    }
                }
                .filter {
                    var entity = it.body()
                    // isNotEmpty guards the index into the current list. When the first ids match,
                    // the response counts as no update, and the completion handler still ends the
                    // refresh animation.
                    if (isFirstRefresh && myGiftDataList.isNotEmpty() && entity.data[0].id == myGiftDataList[0].id) {//首次刷新时首条数据相同 ==没有更新
                        layout.post {
                            toast(activity, "暂无更新")
                        }
                        false
                    } else {
                        true
                    }
                }
                .subscribe({
                    var entity = it.body()

                    if (page == 1) {
                        // The first page replaces the list. Later pages in the same refresh are
                        // appended. Each page is notified here, on the UI thread, even if a later
                        // one comes back empty.
                        myGiftDataList.clear()
                    }
                    myGiftDataList.addAll(entity.data)
                    adapter.notifyDataSetChanged()
                    // Only page 1 is cached, which matches the single page that initData reads
                    // back.
                    if (page == 1) {
                        var json = Gson().toJson(entity, GiftSeriesEntity::class.java)
                        CacheManager.getInstance().put(userInfo.uuid + "/api/user/mygift", json)
                    }

                    // pageSize is the size before refreshing, so a refresh refetches at least as
                    // many items as were shown.
                    if (myGiftDataList.size < pageSize) {//判断数量是否足够！
                        page++
                        refreshFromNetwork(layout, pageSize)
                    } else {
                        layout.post {
                            toast(activity, "刷新成功！")
                            layout.finishRefreshing()
                            // Cleared only on this success branch; a refresh that errors, lacks
                            // network or finds no update leaves later refreshes free to hit the
                            // network.
                            isFirstRefresh = false
                            adapter.notifyDataSetChanged()
                        }
                    }

                }, {
                    // On failure only the refresh animation is stopped; the list keeps whatever
                    // pages were already added, including a cleared page 1.
                    layout.post {
                        layout.finishRefreshing()
                        loge("MyGiftLogic.refresh.error->" + it.message)
                    }
                }, {
                    layout.post {
                        layout.finishRefreshing()
                    }
                })
        // Each recursive call adds its own subscription here, so one refresh can register several.
        mSubscriptions.add(subscription)
    }
}
