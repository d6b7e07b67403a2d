/*
 * Holds the subscriptions and the claimed-gift list that logic classes share.
 */
package cn.xa.gnews.logic

import cn.xa.gnews.entity.GiftSeriesEntity
import rx.subscriptions.CompositeSubscription

open class BaseLogic{
    val mSubscriptions = CompositeSubscription()
    //我的礼包List
    val myGiftList  = ArrayList<GiftSeriesEntity.DataBean>()
    /**
     * Renamed on the JVM because the property already gets a getMyGiftList getter.
     */
    @JvmName("myGifts")
    fun getMyGiftList() = myGiftList
    //取消订阅，避免内存泄漏
    fun onDestroy(){
        // Unsubscribes everything added to mSubscriptions.
        mSubscriptions.unsubscribe()
    }
}
