/*
 * Drives a gift search screen: it pages gift results from the search API into giftList, which
 * backs the RecyclerView adapter, and marks entries the signed-in user already holds. initData has
 * to run first, because it creates the adapter and loads the user's own gifts through
 * getMyGiftList(). search and loadMore then compare every fetched page against that list. A code
 * claimed through getGiftCode is broadcast on RxBus as a GetGiftCodeSuccessfulEvent.
 * setGetCodeChanges takes that event type and patches giftList and the cached gift JSON.
 */
package cn.xa.gnews.logic

import adapter.GiftAdapter
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.GiftCodeEntity
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.AllGiftNoLoginStateEvent
import cn.xa.gnews.event.GetGiftCodeEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.event.GiftNoLoginStateEvent
import cn.xa.gnews.network.GiftApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.SearchApi
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.ui.SearchGiftActivity
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class SearchGiftLogic(val activity:SearchGiftActivity,
                      val search_recyclerView: RecyclerView,
                      val search_recyclerLayout: LinearLayout,
                      val search_loading_layout: LinearLayout,
                      val search_loading_img: ImageView) : BaseLogic() {
    /**
     * lateinit, so search, loadMore and setGetCodeChanges throw
     * UninitializedPropertyAccessException if they run before initData assigns it.
     */
    lateinit var adapter: GiftAdapter
    /**
     * Handed to the adapter once in initData and only cleared or appended in place afterwards, so
     * notifyDataSetChanged picks up every change.
     */
    var giftList = ArrayList<GiftSeriesEntity.DataBean>()
    private var page = 1

    fun search(searchKey: String) {
        if (!TextUtils.isEmpty(searchKey)) {
            showLoading(search_recyclerLayout, search_loading_layout, search_loading_img)
            giftList.clear()
            // A new search starts again from the first page
            page = 1
            // retry(2) resubscribes to the request up to two more times before the error action
            // runs. Pages hold 10 items each.
            mSubscriptions.add(NetManager.createServer(SearchApi::class.java)
                    .searchGift(searchKey, "" + page, "10")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe(Action1<GiftSeriesEntity> {
                        // Results come on the UI thread, where the adapter reads giftList. An
                        // empty result leaves giftList cleared and shows a toast instead.
                        if (it.data.size != 0) {
                            // Both marks the beans and appends them to giftList, so no separate
                            // addAll is needed here.
                            judgeGiftHasGot(it)
                            activity.runOnUiThread {
                                adapter.notifyDataSetChanged()
                                dismissLoading(search_recyclerLayout, search_loading_layout, search_loading_img)
                            }
                        } else {
                            activity.runOnUiThread {
                                dismissLoading(search_recyclerLayout, search_loading_layout, search_loading_img)
                                toast(activity, "未查询到相关数据")
                            }
                        }

                    }, Action1<Throwable> {
                        loge("search.error" + it.message)
                        dismissLoading(search_recyclerLayout, search_loading_layout, search_loading_img)
                    }))

        } else {
            // A blank key sends no request and leaves the current list and page untouched.
            toast(activity, "请输入关键字")
        }

    }

    /**
     * Order matters: the adapter is attached to giftList before queryMyGift starts filling the
     * list used by judgeGiftHasGot.
     */
    fun initData(){
        // Nested scrolling is turned off, so the list scrolls together with its enclosing layout.
        search_recyclerView.setNestedScrollingEnabled(false)
        val manager = LinearLayoutManager(activity, OrientationHelper.VERTICAL, false)
        search_recyclerView.layoutManager = manager
        adapter = GiftAdapter(activity, giftList, false)
        search_recyclerView.adapter = adapter
        queryMyGift(activity)
    }

    fun loadMore(gift_refreshLayout: TwinklingRefreshLayout, searchKey: String) {
        // The page number advances before the request is made, so after a search that reset it to
        // 1 the first loadMore asks for page 2.
        page++
        mSubscriptions.add(NetManager.createServer(SearchApi::class.java)
                .searchGift(searchKey, "" + page, "10")
                .filter {
                    loge("entity.data.size==" + it.data.size)
                    // This filter sits above subscribeOn and observeOn, so it runs on the io
                    // thread, which is why the toast and finishLoadmore go through runOnUiThread.
                    // Dropping an empty page means the subscribe action never fires, so the
                    // refresh indicator is finished here instead.
                    if (it.data.size == 0) {
                        activity.runOnUiThread {
                            toast(activity, "没有了")
                            gift_refreshLayout.finishLoadmore()
                        }
                        false
                    } else {
                        true
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<GiftSeriesEntity> {
                    // A signed-out user's page is added as it is.
                    if (!TextUtils.isEmpty(getUserJson(activity))) {
                        judgeGiftHasGot(it)
                    } else {
                        giftList.addAll(it.data)
                    }
                    // Posting to the refresh layout runs the adapter refresh and the end of the
                    // load-more state together on the UI thread.
                    gift_refreshLayout.post {
                        adapter.notifyDataSetChanged()
                        gift_refreshLayout.finishLoadmore()
                    }
                }, Action1<Throwable> {
                    gift_refreshLayout.post {
                        gift_refreshLayout.finishLoadmore()
                        toast(activity, "加载失败：" + it.message)
                    }
                }))
    }

    /**
     * Does nothing for a signed-out user, whose user JSON is empty, and then the owned-gift list
     * stays as it was.
     */
    private fun queryMyGift(activity: Activity) {
        if (!TextUtils.isEmpty(getUserJson(activity))) {
            getMyGiftList().clear()
            mSubscriptions.add(NetManager.createServer(GiftApi::class.java)
                    .getMyGift("", "", "", "1", "1000")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        // This filter comes after observeOn, so the toast and startActivity run on
                        // the main thread. On a 401 the response is dropped and two sign-out
                        // events go out before the login screen opens.
                        if (it.code() == 401) {
                            toast(activity, "登录过期，请重新登录")
                            val intent = Intent(activity, AccountLoginActivity::class.java)
                            RxBus.getInstance().send(GiftNoLoginStateEvent())
                            RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                            activity.startActivity(intent)
                            false
                        } else true
                    }
                    .subscribe(Action1<Response<GiftSeriesEntity>> {
                        getMyGiftList().addAll(it.body().data)
                        loge("getMyGift successful")
                    }, Action1<Throwable> {
                        loge("getMyGift.error->" + it.message)
                    }))
        }
    }

    /**
     * Every bean is appended to giftList whether or not it matches. If several owned gifts share
     * its id, the last one's code wins. For example, owned entries (7, code A) and (7, code B)
     * leave bean 7 marked gotten with code B.
     */
    fun judgeGiftHasGot(entity: GiftSeriesEntity) {
        for (bean in entity.data) {
            // The flag is reset first, so a bean the server reports as gotten without a matching
            // owned gift ends up false.
            bean.isGotten = false
            val tempList = ArrayList<GiftSeriesEntity.DataBean>()
            for (bean2 in getMyGiftList()) {
                if (bean2.id == bean.id) {
                    tempList.add(bean2)
                }
            }
            for (dataBean in tempList) {
                bean.isGotten = true
                bean.my_gift_code = dataBean.my_gift_code
            }
            giftList.add(bean)
        }
    }

    fun setGetCodeChanges(event: GetGiftCodeSuccessfulEvent){
        // giftList is patched before the notify below; parsing and rewriting the cached JSON
        // (the per-user gift cache, and the my-gift cache if one exists) is done off the thread.
        for (bean in giftList) {
            setGiftCode(bean, event)
        }
        // The background thread reads the user's uuid from the stored user JSON to build both
        // cache keys. The notify below runs right after start and does not wait for the cache
        // writes.
        Thread(Runnable {
            val userJson = getUserJson(activity)
            val userEntity = Gson().fromJson(userJson, UserEntity::class.java)
            val giftStr = CacheManager.getInstance().get(userEntity.uuid + "/api/gift/")
            if (!TextUtils.isEmpty(giftStr)) {
                val gEntity = Gson().fromJson(giftStr, GiftSeriesEntity::class.java)
                for (bean in gEntity.data) {
                    setGiftCode(bean, event)
                }
                val giftJson = Gson().toJson(gEntity, GiftSeriesEntity::class.java)
                CacheManager.getInstance().put(userEntity.uuid + "/api/gift/", giftJson)
            }

            //我的礼包缓存修改
            val myGiftJson = CacheManager.getInstance().get(userEntity.uuid + "/api/user/mygift")
            if (!TextUtils.isEmpty(myGiftJson)) {
                val gmEntity = Gson().fromJson(myGiftJson, GiftSeriesEntity::class.java)
                for (bean in gmEntity.data) {
                    setGiftCode(bean, event)
                }
                val myGiftJson = Gson().toJson(gmEntity, GiftSeriesEntity::class.java)
                CacheManager.getInstance().put(userEntity.uuid + "/api/user/mygift", myGiftJson)
            }
        }).start()
        adapter.notifyDataSetChanged()
    }

    private fun setGiftCode(bean: GiftSeriesEntity.DataBean, event: GetGiftCodeSuccessfulEvent) {
        // Only beans whose id equals the event id change. my_gift_code is replaced by a new object
        // holding just the claimed code, so any other fields it held are lost.
        if (bean.id == event.id) {
            bean.isGotten = true
            bean.my_gift_code = GiftSeriesEntity.DataBean.MyGiftCodeBean()
            bean.my_gift_code.code = event.entity.code
        }
    }

    fun getGiftCode(event: GetGiftCodeEvent) {
        // The claimed code is not applied here. It is only broadcast with the requested entity's
        // id; a failure is just logged, so no event is sent and the list stays unchanged.
        mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getGiftCode("" + event.entity.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<GiftCodeEntity> {
                    RxBus.getInstance().send(GetGiftCodeSuccessfulEvent(it, event.entity.id))
                }, Action1<Throwable> {
                    loge("getGiftCode.error->" + it.message)
                }))

    }
}
