/*
 * Drives a gift list screen. It loads gift series from a per-user or anonymous cache, or from
 * GiftApi, and marks each entry the user already got by matching ids against the list from
 * getMyGiftList. The results go into giftList, which a GiftAdapter shows in the RecyclerView.
 * initData must run before any method that notifies the adapter, because it creates the adapter.
 * queryMyGift fills the my-gift list and reports success over RxBus. Refresh and load-more share
 * the page counter and request pages of 10 until the list reaches a target size, while a claimed
 * code updates the in-memory list and both cached JSON copies.
 */
package cn.xa.gnews.logic

import adapter.GiftAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.entity.GiftSeriesEntity.DataBean
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.AllGiftNoLoginStateEvent
import cn.xa.gnews.event.GetGiftCodeEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.event.GiftInitMyGiftSuccessEvent
import cn.xa.gnews.event.GiftNoLoginStateEvent
import cn.xa.gnews.network.GiftApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.AccountLoginActivity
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

/**
 * The five views are the list container, the loading overlay and its image, the empty-data text
 * and the RecyclerView. showLoading and dismissLoading switch visibility between the first three.
 */
class GiftLogic(val mContext: Context,
                val activity: Activity,
                val gift_recyclerLayout: LinearLayout,
                val gift_loading_layout: LinearLayout,
                val gift_loading_img: ImageView,
                val gift_noDataBg: TextView,
                val gift_recyclerView: RecyclerView) : BaseLogic() {

    lateinit var adapter: GiftAdapter
    /**
     * Backing list handed to the adapter. It is only ever changed in place (add, addAll, clear),
     * so the adapter sees each change once notifyDataSetChanged is called.
     */
    var giftList = ArrayList<DataBean>()
    /**
     * Last page requested. refresh resets it to 1, loadMore advances it before the request, and a
     * load-more that is dropped for no network or an empty page rolls it back.
     */
    private var page = 1
    /**
     * Becomes false only after a refresh restores the full item count. After that, refresh just
     * toasts and stops the indicator.
     */
    private var isFirstRefresh = true
    /**
     * Parsed from the stored user JSON at construction, with an empty UserEntity when Gson yields
     * null. Its uuid prefixes the per-user cache keys, and queryMyGift replaces it with a fresh
     * parse.
     */
    private var userInfo: UserEntity = Gson().fromJson(getUserJson(mContext), UserEntity::class.java) ?: UserEntity()
    /**
     * 加载loading
     */
    fun showLoad() {
        showLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
    }

    /**
     * The adapter has to exist before initView binds it to the RecyclerView and before any load
     * calls notifyDataSetChanged. queryMyGift then starts fetching the user's own gifts.
     */
    fun initData() {
        adapter = GiftAdapter(mContext, giftList, false)
        initView()
        queryMyGift(activity)
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        gift_recyclerView.layoutManager = layoutManager
        gift_recyclerView.adapter = adapter
        gift_recyclerView.isNestedScrollingEnabled = false
    }

    /**
     * 清空已经领取状态
     */
    fun unRegisterChanges() {
        // Only the got flag is reset here, so each item's my_gift_code object is left as it was.
        for (item in giftList) {
            item.isGotten = false //清空领取状态
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * 领取成功刷新 随机码 更改领取状态
     */
    fun setGetCodeChanges(event: GetGiftCodeSuccessfulEvent) {
        //遍历
        for (item in giftList) {
            // The in-memory list is patched on the calling thread. The cache rewrite runs on a new
            // thread, and the adapter is notified without waiting for it.
            setGiftCode(item, event)
        }
        Thread {
            //更新缓存
            /*****************************将缓存更新 ************************************/
            val cache = CacheManager.instance.get("${userInfo.uuid}/api/gift/")
            if (!TextUtils.isEmpty(cache)) {
                val cacheEntity = Gson().fromJson<GiftSeriesEntity>(cache, GiftSeriesEntity::class.java)
                for (item in cacheEntity.data) {
                    setGiftCode(item, event)
                }
                val json = Gson().toJson(cacheEntity, GiftSeriesEntity::class.java)
                CacheManager.instance.put("${userInfo.uuid}/api/gift/", json)
            }
            val myGiftCache = CacheManager.instance.get("${userInfo.uuid}/api/user/mygift")
            /*****************************将mygift中数据缓存更新 ************************************/
            if (!TextUtils.isEmpty(myGiftCache)) {
                val cacheEntity = Gson().fromJson<GiftSeriesEntity>(myGiftCache, GiftSeriesEntity::class.java)
                for (item in cacheEntity.data) {
                    setGiftCode(item, event)
                }
                val json = Gson().toJson(cacheEntity, GiftSeriesEntity::class.java)
                CacheManager.instance.put("${userInfo.uuid}/api/user/mygift", json)
            }
        }.start()
        adapter.notifyDataSetChanged()
    }

    /**
     * 更改领取状态
     */
    private fun setGiftCode(item: DataBean, event: GetGiftCodeSuccessfulEvent) {
        // Only an item whose id equals event.id changes, and it gets a new MyGiftCodeBean holding
        // the returned code. For example, with items 5 and 7 and event.id 7, only item 7 is marked
        // got and given the code.
        val id = item.id
        if (id == event.id) {
            item.isGotten = true
            item.my_gift_code = DataBean.MyGiftCodeBean()
            item.my_gift_code.code = event.entity.code
        }
    }

    fun loadGiftList() {
        Thread {
            // Login state is taken from whether stored user JSON exists. Cache and parsing work
            // runs off the UI thread, and list and view updates go through runOnUiThread.
            if (!TextUtils.isEmpty(getUserJson(mContext))) { //用户信息不为空
                dealWithLogin()
            } else {
                dealWithUnLogin()
            }
        }.start()
    }

    /**
     * 未登录  缓存处理
     */
    private fun dealWithUnLogin() {
        // Anonymous users read the key without a uuid prefix. A non-empty cache is shown as
        // stored, with no got-state marking. Otherwise the first page comes from the network.
        val cache = CacheManager.instance.get("/api/gift/")
        val entity = Gson().fromJson<GiftSeriesEntity>(cache, GiftSeriesEntity::class.java)
        if (!TextUtils.isEmpty(cache)) {
            activity.runOnUiThread {
                giftList.addAll(entity.data)
                adapter.notifyDataSetChanged()
                dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
            }
        } else {
            loadFromNetwork()
        }
    }

    /**
     * 登陆状态  有缓存显示缓存处理
     */
    private fun dealWithLogin() {
        //reload uuid
        val user = Gson().fromJson<UserEntity>(getUserJson(mContext), UserEntity::class.java)
        loge("dealWithLogin.user.uuid->${user.uuid}")
        // The uuid is read again from the stored JSON rather than from userInfo, so the key
        // follows whichever user is stored now.
        val cache = CacheManager.instance.get("${user.uuid}/api/gift/")
        if (!TextUtils.isEmpty(cache)) {
            loadGiftListCache(cache!!)
        } else {
            loadFromNetwork()
        }
    }

    /**
     * 缓存显示前先判断是否领取
     *  @param cache
     */
    private fun loadGiftListCache(cache: String) {
        // Runs on the worker thread started by loadGiftList. Each cached item's got flag is
        // cleared and then set again from the my-gift list. For example, with cached ids 3 and 4
        // and a my-gift entry with id 4, item 3 stays not got and item 4 is marked got with that
        // entry's code.
        val entity = Gson().fromJson<GiftSeriesEntity>(cache, GiftSeriesEntity::class.java)
        for (item in entity.data) {
            item.isGotten = false
            val myGiftList = getMyGiftList()
            myGiftList
                    .filter { it.id == item.id }
                    .forEach {
                        item.isGotten = true
                        item.my_gift_code = it.my_gift_code
                    }
        }
        activity.runOnUiThread {
            // addAll appends, so earlier entries stay unless clearGiftList ran first.
            giftList.addAll(entity.data)
            dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 请求网络
     */
    private fun loadFromNetwork() {
        // Initial load always requests page 1 with 10 items. The network check runs only when a
        // response is emitted. Responses and errors come on the UI thread, which owns the list and
        // the views.
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getItems("1", "10")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    //网络无链接
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        activity.runOnUiThread {
                            dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
                        }
                        return@filter false
                    }
                    return@filter true
                }
                .filter {
                    //数据没有了
                    if (it.data.size == 0) {
                        activity.runOnUiThread {
                            gift_noDataBg.visibility = View.VISIBLE
                            toast(mContext, "暂时没有数据")
                            dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
                        }
                        return@filter false
                    }
                    return@filter true
                }
                .subscribe({
                    dealEntity(it)
                }, {
                    // On error only the loading overlay is hidden, and the list and empty-data
                    // text keep their current state.
                    dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
                    Log.e("hzs", "GiftLogic.loadFromNetwork.error-->" + it.message)
                })
        )
    }

    /**
     * Runs on the main thread because of observeOn, so the runOnUiThread block runs at once.
     * Logged-in users get got-state marking, while anonymous users get the page appended as it
     * came.
     */
    private fun dealEntity(entity: GiftSeriesEntity) {
        if (!TextUtils.isEmpty(getUserJson(mContext))) {
            judgeGiftHasGot(entity)
        } else {
            giftList.addAll(entity.data)
        }
        activity.runOnUiThread {
            gift_noDataBg.visibility = View.GONE
            adapter.notifyDataSetChanged()
            dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
        }
    }

    /**
     * 判断是否领取过
     */
    private fun judgeGiftHasGot(entity: GiftSeriesEntity) {
        // Unlike loadGiftListCache, got flags are not cleared first. Flags already set in the
        // response stay, and every item is appended in server order.
        for (item in entity.data) {
            val myGiftList = getMyGiftList()
            myGiftList
                    .filter { it.id == item.id }
                    .forEach {
                        item.isGotten = true
                        item.my_gift_code = it.my_gift_code
                    }
            giftList.add(item)
        }
    }

    /**
     * 下拉刷新
     */
    fun refresh(gift_refreshLayout: TwinklingRefreshLayout) {
        // Only the first refresh reaches the network. The current size becomes the target, so with
        // 25 items shown, pages 1, 2 and 3 are fetched until 30 is at least 25.
        if (isFirstRefresh) {
            val size = giftList.size
            page = 1 //重置页码
            refreshFromNetwork(gift_refreshLayout, size)
        } else {
            toast(activity, "暂无更新")
            gift_refreshLayout.finishRefreshing()
        }
    }

    /**
     * 网络请求 刷新数据
     */
    private fun refreshFromNetwork(gift_refreshLayout: TwinklingRefreshLayout, size: Int) {
        // In RxJava 1, subscribeOn affects the source wherever it sits in the chain. The request
        // therefore runs on io, and the filters and handlers run on the main thread.
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getItems("$page", "10")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .filter {
                    //网络无链接
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        gift_refreshLayout.post { gift_refreshLayout.finishRefreshing() }
                        return@filter false
                    }
                    return@filter true
                }
                .filter {
                    // An empty page ends the paging. If an earlier page already filled part of the
                    // list, those items stay and isFirstRefresh remains true.
                    if (it.data.size == 0) {
                        gift_refreshLayout.post {
                            gift_noDataBg.visibility = View.VISIBLE
                            toast(activity, "无数据")
                            gift_refreshLayout.finishRefreshing()
                        }
                        return@filter false
                    }
                    return@filter true
                }
                .filter {
                    // This runs only while isFirstRefresh is true. If the first id of page 1
                    // matches the first item already shown, the list is treated as unchanged and
                    // nothing is replaced. An empty list has nothing to match and is filled.
                    if (isFirstRefresh && giftList.isNotEmpty() && it.data[0].id == giftList[0].id) { //没更新
                        gift_refreshLayout.post {
                            toast(activity, "暂无更新")
                        }
                        return@filter false
                    }
                    return@filter true
                }
                .subscribe({
                    // The list is cleared only when page 1 arrives. Later pages of the same
                    // refresh append to it. Each page is notified here, on the UI thread, even if
                    // a later one comes back empty.
                    if (page == 1) {
                        giftList.clear()
                    }
                    judgeGiftAndAdd(it) //刷新
                    adapter.notifyDataSetChanged()
                    if (page == 1) { //更新缓存
                        /*****************************将缓存更新 ************************************/
                        val json = Gson().toJson(it, GiftSeriesEntity::class.java)
                        // Only page 1 is written to the per-user cache, so the cache holds just
                        // the first 10 items.
                        CacheManager.instance.put("${userInfo.uuid}/api/gift/", json)
                    }
                    //每页10条 如果不够刷新条数 继续刷新
                    if (giftList.size < size) {
                        // Each further page is a new request with its own subscription added to
                        // mSubscriptions. The same target size is passed along until the list
                        // catches up.
                        page++
                        refreshFromNetwork(gift_refreshLayout, size)
                    } else {
                        gift_refreshLayout.post {
                            toast(activity, "刷新成功！")
                            gift_refreshLayout.finishRefreshing()
                            // Cleared only on this path, which reaches the target size, so a
                            // refresh that ends in error or an empty page can be run again.
                            isFirstRefresh = false
                            adapter.notifyDataSetChanged()
                        }
                    }
                }, {
                    gift_refreshLayout.post {
                        // Pages already added stay in the list, and page keeps the number of the
                        // request that failed.
                        gift_refreshLayout.finishRefreshing()
                        loge("MyGiftLogic.refresh.error->${it.message}")
                    }
                }, {
                    // onCompleted also fires after a response dropped by a filter, so this stop
                    // runs for each page request that ends without error.
                    gift_refreshLayout.post {
                        gift_noDataBg.visibility = View.GONE
                        gift_refreshLayout.finishRefreshing()
                    }
                })
        )
    }

    /**
     * 刷新 更新UI
     */
    private fun judgeGiftAndAdd(entity: GiftSeriesEntity) {
        // Login is checked once for each item. Matching ids copy the got flag and code, and every
        // item is appended with no duplicate check, unlike filterDataAndAdd.
        for (i in 0..(entity.data.size - 1)) {
            //当前登录
            if (!TextUtils.isEmpty(getUserJson(mContext))) {
                val myGiftList = getMyGiftList()
                myGiftList.forEach {
                    if (it.id == entity.data[i].id) {
                        entity.data[i].isGotten = true
                        entity.data[i].my_gift_code = it.my_gift_code
                    }
                }
            }
            giftList.add(entity.data[i])
        }
    }

    /**
     * 上拉加载
     */
    fun loadMore(gift_refreshLayout: TwinklingRefreshLayout) {
        // The target is ten more than the current count, and the page number moves forward before
        // the request.
        page++
        val size = giftList.size + 10
        loadMoreFromNetwork(gift_refreshLayout, size)
    }

    /**
     * 网络 上拉加载
     */
    private fun loadMoreFromNetwork(gift_refreshLayout: TwinklingRefreshLayout, size: Int) {
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getItems("$page", "10")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    //网络无链接
                    if (!NetWorkUtils.isNetworkConn(activity)) {
                        // Rolling back means the next loadMore asks for this same page again.
                        page--
                        gift_refreshLayout.post { gift_refreshLayout.finishLoadmore() }
                        return@filter false
                    }
                    return@filter true
                }
                .filter {
                    if (it.data.size == 0) {
                        // An empty page is treated as the end of the list, and the page number is
                        // rolled back so a later pull retries it.
                        page--
                        activity.runOnUiThread {
                            toast(activity, "没有了")
                            gift_refreshLayout.finishLoadmore()
                        }
                        return@filter false
                    }
                    return@filter true
                }
                .subscribe({
                    filterDataAndAdd(it)
                    // Notified on the UI thread page by page, so the added items show even when
                    // the next page comes back empty. A shortfall can only come from duplicates
                    // dropped by filterDataAndAdd or from short pages.
                    adapter.notifyDataSetChanged()
                    // For example, with 20 items the target is 30. If page 3 returns 10 items of
                    // which 4 are duplicates, the list reaches 26, which is below 30, so page 4 is
                    // requested.
                    if (giftList.size < size) {
                        page++
                        loadMoreFromNetwork(gift_refreshLayout, size)
                    } else {
                        // The indicator is not stopped here; the onCompleted handler stops it.
                        gift_refreshLayout.post { adapter.notifyDataSetChanged() }
                    }
                }, {
                    gift_refreshLayout.post { gift_refreshLayout.finishLoadmore() }
                    loge("loadMore.error->${it.message}")
                }, {
                    gift_refreshLayout.post { gift_refreshLayout.finishLoadmore() }
                })
        )
    }

    /**
     * 清除数据/清除请求状态
     */
    fun clearGiftList() {
        // Resets paging and empties the list but does not notify the adapter or touch
        // isFirstRefresh.
        page = 1
        giftList.clear()
    }

    /**
     * 获取礼品码
     */
    fun getGiftCode(event: GetGiftCodeEvent) {
        // The code is requested for the event's gift id. The result is broadcast with that id as
        // GetGiftCodeSuccessfulEvent, whose id and code are what setGetCodeChanges matches and
        // stores. Failures are only logged.
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java)
                .getGiftCode("${event.entity.id}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entity ->
                    val id = event.entity.id
                    RxBus.getInstance().send(GetGiftCodeSuccessfulEvent(entity, id))
                }) { throwable -> loge("getGiftCode.error->" + throwable.message) })
    }

    /**
     * 我的礼品
     */
    fun queryMyGift(activity: Activity) {
        val userJson = getUserJson(activity)
        if (!TextUtils.isEmpty(userJson)) {
            // userInfo is refreshed so that later cache keys use the current user's uuid.
            userInfo = Gson().fromJson(userJson, UserEntity::class.java)
            // Cleared before the request so the list reflects only this response. Until the
            // response arrives, got-state matching finds no gifts.
            getMyGiftList().clear()
            // Asks for page 1 with size 1000, passing empty strings for the first three arguments,
            // and stores the result as the user's whole gift list.
            mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getMyGift("", "", "", "1", "1000")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        // A 401 means the session expired. It shows a toast, broadcasts both
                        // no-login events, opens the login screen and drops the response, so the
                        // my-gift list stays empty.
                        if (it.code() == 401) {
                            toast(mContext, "登录过期，请重新登录")
                            val intent = Intent(activity, AccountLoginActivity::class.java)
                            RxBus.getInstance().send(GiftNoLoginStateEvent())
                            RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                            activity.startActivity(intent)
                            return@filter false
                        }
                        return@filter true
                    }
                    .subscribe({
                        getMyGiftList().addAll(it.body().data)
                        loge("getMyGift successful")
                        RxBus.getInstance().send(GiftInitMyGiftSuccessEvent())
                    }) {
                        // On failure the loading overlay is hidden and the my-gift list stays
                        // empty.
                        dismissLoading(gift_recyclerLayout, gift_loading_layout, gift_loading_img)
                        loge("getMyGift.error->" + it.message)
                    })
        } else {//当前未登录
            // Without a stored user, only GiftNoLoginStateEvent is sent; AllGiftNoLoginStateEvent
            // is sent only on a 401.
            RxBus.getInstance().send(GiftNoLoginStateEvent())
        }
    }

    /**
     * 数据过滤 添加
     */
    private fun filterDataAndAdd(entity: GiftSeriesEntity) {
        //数据过滤 添加
        for (i in 0..(entity.data.size - 1)) {
            // Each incoming id is compared with every id already in giftList, and a match flags
            // the item as a duplicate so it is skipped. For example, with ids 1 to 10 shown and a
            // page of 9, 10 and 11, only 11 is added.
            val id = entity.data[i].id
            val listSize = giftList.size
            (0..(listSize - 1)).map { giftList[it].id }
                    .filter { id == it }
                    .forEach {
                        entity.data[i].isDataHasGotten = true
                    }
            if (!entity.data[i].isDataHasGotten) {
                //当前登录状态
                if (!TextUtils.isEmpty(getUserJson(mContext))) {
                    // Got-state marking runs only for items that are not duplicates and only while
                    // a user is stored.
                    val myGiftList = getMyGiftList()
                    myGiftList.forEach {
                        if (it.id == entity.data[i].id) { //两者ID相同说明已经领取
                            entity.data[i].isGotten = true //更改领取状态
                            entity.data[i].my_gift_code = it.my_gift_code
                        }
                    }
                }
                giftList.add(entity.data[i])
            }
        }
    }
}
