package cn.xa.gnews.logic

import android.text.TextUtils
import android.util.Log
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.CommentEntity
import cn.xa.gnews.event.CommentLoadSuccessEvent
import cn.xa.gnews.network.CommentApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.GiftDetailsActivity
import cn.xa.gnews.utils.RxBus
import com.google.gson.Gson
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class GiftDetailsActivityLogic(val gameId: String, val activity: GiftDetailsActivity) : BaseLogic() {

    fun initData() {
        // Must match the key used when caching at the end of loadFromNetwork, or cached comments
        // are never found.
        var key = "/api/comment/game/$gameId"
        var cacheData: String? = CacheManager.instance.get(key)
        // Only go to the network when nothing is cached for this game
        if (TextUtils.isEmpty(cacheData)) {
            loadFromNetwork()
        } else {
            val gson = Gson()
            val entity = gson.fromJson(cacheData, CommentEntity::class.java)
            // Cached and fresh comments reach subscribers as the same event, so listeners never
            // see which source was used.
            // Posted (here and from the network): the pages that listen are made at the first layout.
            activity.window.decorView.post { RxBus.instance.send(CommentLoadSuccessEvent(entity)) }
        }
    }

    private fun loadFromNetwork() {
        mSubscriptions.add(NetManager.createServer(CommentApi::class.java).getComment(gameId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    val gson = Gson()
                    // Stored as JSON so that initData can parse it back into CommentEntity.
                    var json = gson.toJson(it, CommentEntity::class.java)
                    CacheManager.instance.put("/api/comment/game/$gameId", json)
                    activity.window.decorView.post { RxBus.instance.send(CommentLoadSuccessEvent(it)) }
                }, Action1 {
                    Log.e("jdoe", "GiftDetailsActivityLogic.error-->${it.message}")
                }))

    }
}
