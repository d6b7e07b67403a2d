/*
 * Loads the tab titles for the news screen, from the cache entry keyed by the API path when one
 * exists, otherwise from the network, and appends each title's name to the shared tabText list.
 * Either way, the filled list is broadcast as a TitleLoadSuccessEvent through RxBus, and the
 * loading view shown at the start is dismissed. Network results are sorted by id, lose their last
 * entry and are written back under the same key, so later initData calls take the cache branch.
 */
package cn.xa.gnews.logic

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout

import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.TabTitleEntity
import cn.xa.gnews.event.TitleLoadSuccessEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.RxBus

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import rx.android.schedulers.AndroidSchedulers

class NewsLogic(val context: Context, val activity: Activity, var tabText: ArrayList<String>, var news_layout: LinearLayout,
                var news_loading_layout: LinearLayout, var news_loading_img: ImageView)
    : BaseLogic() {

    fun initData() {
        showLoading(news_layout, news_loading_layout, news_loading_img)
        val cacheJson = CacheManager.getInstance().get("/api/articletag")
        // TextUtils.isEmpty treats both null and "" as a cache miss.
        if (TextUtils.isEmpty(cacheJson)) {
            loadFromNetwork()
        } else {
            val type = object : TypeToken<ArrayList<TabTitleEntity>>() {}.type
            // The cached JSON is the list loadFromNetwork already sorted and trimmed, so it is
            // used as is.
            val list: ArrayList<TabTitleEntity> = Gson().fromJson(cacheJson, type)
            list.forEach {
                tabText.add(it.name)
            }
            // The event carries the tabText list object itself, so receivers see the names
            // appended just above.
            RxBus.getInstance().send(TitleLoadSuccessEvent(tabText))
            // Posted through runOnUiThread because the cache branch runs on whatever thread called
            // initData.
            activity.runOnUiThread { dismissLoading(news_layout, news_loading_layout, news_loading_img) }
        }

    }

    private fun loadFromNetwork() {
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java)
                .getTabTitleUrl("/api/articletag")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    list.sortWith(IndexComparator())
                    // the last tab after sorting is not shown
                    list.remove(list[list.size - 1])
                    // Example: ids 3, 1, 2 sort to 1, 2, 3, and id 3 is removed above, so only the
                    // names for ids 1 and 2 become tabs.
                    list.forEach {
                        tabText.add(it.name)
                    }
                    RxBus.getInstance().send(TitleLoadSuccessEvent(tabText))
                    // The cache holds the trimmed, sorted list, which matches what the cache
                    // branch expects.
                    val json = Gson().toJson(list)
                    CacheManager.getInstance().put("/api/articletag", json)
                    dismissLoading(news_layout, news_loading_layout, news_loading_img)
                }) { error: Throwable? ->
                    Log.e("NewsLogic", "NewsLogic.error-->" + error!!.message)
                    // On error, no event is sent and tabText is left unchanged.
                    dismissLoading(news_layout, news_loading_layout, news_loading_img)
                })
    }

    /**
     * Orders tabs by ascending id; a null element throws through the !! operator.
     */
    class IndexComparator : Comparator<TabTitleEntity> {
        override fun compare(o1: TabTitleEntity?, o2: TabTitleEntity?): Int {
            return o1!!.id.compareTo(o2!!.id)
        }
    }
}
