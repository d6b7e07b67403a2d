/*
 * Drives a game's gift screen by binding one RecyclerView to giftList and another to comments, and
 * by filling giftList from a per-game cache or the gift API. Logged-out data is cached under
 * "/api/gift/"+gameId, while logged-in data is cached under the same key prefixed with the user's
 * uuid. Logged-in entries get their gotten flag and code from myGiftList, so they only show
 * claimed gifts once queryMyGift has filled that list and sent AllGiftInitMyGiftSuccessEvent.
 * initData must run first, because it creates the adapters every later refresh uses. List work
 * runs off the main thread, and adapter refreshes are posted back to the UI thread.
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
import android.widget.TextView
import cn.xa.gnews.adapter.CommentAdapter
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.CommentEntity
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.AllGiftInitMyGiftSuccessEvent
import cn.xa.gnews.event.AllGiftNoLoginStateEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.event.GiftNoLoginStateEvent
import cn.xa.gnews.network.GiftApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast
import com.google.gson.Gson
import kotlin.concurrent.thread
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import retrofit2.Response

class AllGiftLogic(val context: Context, val activity: Activity, val gameId: String, val recyclerView_allGift: RecyclerView
                   , val allGift_comment: RecyclerView, val allGift_noDataBg: TextView) : BaseLogic() {

    lateinit var adapter: GiftAdapter
    var giftList = ArrayList<GiftSeriesEntity.DataBean>()
    /**
     * Parsed once when the object is built, so the uuid in the logged-in cache keys does not
     * follow a login made later; setGetCodeChanges re-reads the user JSON instead.
     */
    var userInfo = Gson().fromJson(getUserJson(context),UserEntity::class.java)
    var commentEntityDataList = ArrayList<CommentEntity.DataBean>()
    lateinit var commentAdapter : CommentAdapter
    //初始化
    fun initData() {
        // Creates the lateinit adapter and commentAdapter, which every later notifyAdapter call
        // needs.
        initRecyclerView()
        queryMyGift(activity)
    }


    fun loadGiftList() {
        // Each branch below switches to an io scheduler itself; this thread only keeps the
        // getUserJson check off the caller's thread.
        thread {
            if (!TextUtils.isEmpty(getUserJson(context))) {
                dealWithLogin()
            } else { //未登录状态
                dealWithUnLogin()
            }
        }
    }

    private fun dealWithLogin() {
        // The emitted empty string is ignored; it only gets the cache lookup run on an io thread.
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Action1<String> {
                    override fun call(s: String) {
                        // With uuid "u1" and gameId "42" the key is "u1/api/gift/42".
                        val cache = CacheManager.getInstance().get(userInfo.uuid+"/api/gift/" + gameId)
                        if (!TextUtils.isEmpty(cache)) {
                            loge("loadGiftListCache->" +userInfo.uuid + "/api/gift/" +gameId)
                            // TextUtils.isEmpty is true for null, so cache is non-null here.
                            loadGiftListCache(cache!!)
                        } else {
                           loadGiftListFromNetwork()
                        }
                    }

                }))
    }

    /**
     * Appends to giftList without clearing it, so callers use clearGiftList before reloading to
     * avoid showing entries twice.
     */
    private fun loadGiftListCache(cache: String) {
        val entity = Gson().fromJson(cache, GiftSeriesEntity::class.java)
        for (bean in entity.data) {
            bean.gotten = false
            // Claimed gifts are matched by id; if several share an id, the code of the last one
            // wins.
            var myGiftDataList = myGiftList.filter {
                return@filter it.id.equals(bean.id)
            }
            myGiftDataList.forEach {
                bean.gotten = true
                bean.my_gift_code = it.my_gift_code
            }
        }
        giftList.addAll(entity.data)
        activity.runOnUiThread {
            adapter.notifyAdapter()
        }
    }

    /**
     * Same flow as dealWithLogin, but it uses the key without a uuid, which only dealEntity's
     * logged-out branch writes.
     */
    private fun dealWithUnLogin() {
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Action1<String> {
                    override fun call(s: String) {
                        val cache = CacheManager.getInstance().get("/api/gift/" + gameId)
                        if (!TextUtils.isEmpty(cache)) {
                            loadGiftCache(cache!!)
                        } else {
                            loadGiftListFromNetwork()
                        }
                    }
                }))
    }

    //加载缓存
    private fun loadGiftCache(cache: String) {
        // Unlike loadGiftListCache, it does not reset gotten first, and an empty cached list shows
        // the no-data view instead of refreshing.
        val entity = Gson().fromJson(cache, GiftSeriesEntity::class.java)
        if (entity.data.size == 0)
            activity.runOnUiThread { allGift_noDataBg.visibility = View.VISIBLE }
        else{
            for (bean in entity.data) {
                var myGiftDataList = myGiftList.filter {
                        return@filter it.id.equals(bean.id)
                }
                myGiftDataList.forEach {
                    bean.gotten = true
                    bean.my_gift_code = it.my_gift_code
                }
                giftList.add(bean)
            }
            activity.runOnUiThread {
               adapter.notifyAdapter()
            }
        }
    }

    //处理实体
    private fun dealEntity(entity: GiftSeriesEntity) {
        // Called on an io thread, so the no-data view is shown on the UI thread.
        if (entity.data.size == 0)
            activity.runOnUiThread { allGift_noDataBg.visibility = View.VISIBLE }
        else {
            // Nothing is cached when the data is empty, so the next load for this game goes to the
            // network again.
            if (!TextUtils.isEmpty(getUserJson(context))) {
                judgeGiftHasGot(entity)
            } else {
                giftList.addAll(entity.data)
                val json = Gson().toJson(entity, GiftSeriesEntity::class.java)
                CacheManager.getInstance().put("/api/gift/" + gameId, json)
            }
            activity.runOnUiThread {
                adapter.notifyAdapter()
            }
        }
    }

    //判断礼包是否已领取
    private fun judgeGiftHasGot(entity: GiftSeriesEntity) {
        // Clears giftList first, so a network result replaces the shown entries rather than adding
        // to them.
        giftList.clear()
        for (bean in entity.data) {
            bean.gotten = false
            var myGiftDataList = myGiftList.filter {
                return@filter it.id.equals(bean.id)
            }
            myGiftDataList.forEach {
                bean.gotten = true
                bean.my_gift_code = it.my_gift_code
            }
            giftList.add(bean)
        }
        // The entity is serialized after its beans were marked, so the cached copy keeps the
        // gotten flags and codes.
        val json = Gson().toJson(entity, GiftSeriesEntity::class.java)
        CacheManager.getInstance().put(userInfo.uuid + "/api/gift/" + gameId, json)
    }

    //网络上加载礼包列表
    internal fun loadGiftListFromNetwork() {
        // Errors are only logged: giftList, the cache and the no-data view stay as they were.
        mSubscriptions.add(NetManager.createServer<GiftApi>(GiftApi::class.java).getSeriesGift(gameId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Action1<GiftSeriesEntity> {
                    override fun call(entity: GiftSeriesEntity) {
                        dealEntity(entity)
                    }

                }, Action1 { throwable ->  Log.e("hzs","AllGiftLogic.loadGiftListFromNetwork.error-->" + throwable.message)
                }))
    }

    //添加游戏评论
    fun addComment(entity: CommentEntity){
        // Appends without clearing, so each call adds to the comments already shown.
        for(bean in entity.data){
            commentEntityDataList.add(bean)
        }
        commentAdapter.notifyAdapter()
    }


    //配置礼包列表
    private fun initRecyclerView() {
        // The adapter keeps this giftList instance, and the class changes it in place, so
        // notifyAdapter sees later changes.
        adapter = GiftAdapter(context, giftList,false)
        recyclerView_allGift.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)
        // Both lists have nested scrolling turned off, so they scroll together with their parent
        // rather than on their own.
        recyclerView_allGift.isNestedScrollingEnabled = false
        recyclerView_allGift.adapter = adapter


        val  commentLayoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        commentAdapter = CommentAdapter(context,commentEntityDataList)
        allGift_comment.layoutManager = commentLayoutManager
        allGift_comment.isNestedScrollingEnabled = false
        allGift_comment.adapter = commentAdapter

    }

    //领取礼包后设置界面改变
    fun setGetCodeChanges(event: GetGiftCodeSuccessfulEvent) {
        // Updates both the in-memory list and the uuid-keyed cache, so a later cache load shows
        // the new code without another request.
        thread {
            val userInfoString = getUserJson(context)
            val entity = Gson().fromJson(userInfoString,UserEntity::class.java)
            // The user JSON is read again here rather than relying on userInfo.
            val cache = CacheManager.getInstance().get(entity.uuid + "/api/gift/" + gameId)
            if (!TextUtils.isEmpty(cache)) {
                val cacheEntity = Gson().fromJson(cache, GiftSeriesEntity::class.java)

                // Updates the beans the adapter already holds; the cached copy is a separate
                // object graph and gets the same update below.
                for (bean in giftList) {
                   setGiftCode(bean, event)
                }

                for (bean in cacheEntity.data) {
                    setGiftCode(bean,event)

                }
                val json = Gson().toJson(cacheEntity, GiftSeriesEntity::class.java)
                CacheManager.getInstance().put(entity.uuid + "/api/gift/" + gameId, json)
            }else{
               // With no cache, the list is fetched again, and dealEntity then marks claimed gifts
               // from myGiftList.
               loadGiftListFromNetwork()
            }

            activity.runOnUiThread {
                adapter.notifyAdapter()
            }
        }
    }
    internal fun setGiftCode(bean:GiftSeriesEntity.DataBean,event: GetGiftCodeSuccessfulEvent){
        // Matches by id and replaces my_gift_code with a new bean that holds only the code from
        // the event.
        if (bean.id .equals(event.id)) {
            bean.gotten = true
            bean.my_gift_code = GiftSeriesEntity.DataBean.MyGiftCodeBean()
            bean.my_gift_code.code = event.entity.code
        }
    }

    fun clearGiftList() {
        // Does not notify the adapter; the next load's refresh does that.
        giftList.clear()
    }


    //查询我的礼包
    fun queryMyGift(activity: Activity) {
        if (!TextUtils.isEmpty(getUserJson(activity))) {
           // Emptied before the request, so a failed or 401 call leaves no claimed gifts for the
           // merge.
           myGiftList.clear()
            mSubscriptions.add(NetManager.createServer(GiftApi::class.java).getMyGift("", "", "", "1", "1000")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        // observeOn comes before filter, so this check runs on the main thread,
                        // where the toast and startActivity are made. A 401 reply is dropped after
                        // sending both no-login events.
                        if (it.code() == 401) {
                            activity.toast( "登录过期，请重新登录")
                            val intent = Intent(activity, AccountLoginActivity::class.java)
                            RxBus.getInstance().send(GiftNoLoginStateEvent())
                            RxBus.getInstance().send(AllGiftNoLoginStateEvent())
                            activity.startActivity(intent)
                            return@filter false
                        } else {
                            return@filter true
                        }

                    }
                    .subscribe(object : Action1<Response<GiftSeriesEntity>> {
                        override fun call(response: Response<GiftSeriesEntity>) {
                            // Adds every gift in the reply body, then lets listeners know that
                            // myGiftList is ready.
                            myGiftList.addAll(response.body().data)
                            loge("getMyGift successful")
                            RxBus.getInstance().send(AllGiftInitMyGiftSuccessEvent())
                        }
                    }, Action1 {
                        loge("getMyGift.error->${it.message}")
                    }))
        }else{
            // When logged out, only the event is sent, and myGiftList keeps whatever it held
            // before.
            RxBus.getInstance().send(AllGiftNoLoginStateEvent())
        }
    }
}
