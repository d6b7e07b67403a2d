/*
 * Loads the recharge history from MyBillApi and shows it in a vertical RecyclerView, or reveals
 * the no-data view when the server returns an empty list. initData builds the adapter before
 * subscribing, because the success callback uses the lateinit adapter.
 */
package cn.xa.gnews.logic

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import adapter.ChargeHistoryAdapter
import cn.xa.gnews.entity.ChargeHistoryEntity
import cn.xa.gnews.network.MyBillApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.loge
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 用来处理 充值记录 数据的逻辑 类
 */
class ChargeHistoryLogic(val context: Context, val activity: FragmentActivity,
                         val chargeHistory_recyclerView: RecyclerView, val chargeHistory_noDataView: TextView) : BaseLogic() {

    private lateinit var adapter: ChargeHistoryAdapter
    /**
     * The adapter holds this same list, so appending to it and notifying refreshes the screen;
     * each initData call appends to it again.
     */
    private var entityList: ArrayList<ChargeHistoryEntity.DataBean> = ArrayList()

    /**
     * 初始化 充值消费记录
     */
    fun initData() {
        initRecyclerView()
         mSubscriptions.add( NetManager.createServer(MyBillApi::class.java)
                 .getChargeHistory("Money")
                 .subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .filter { NetWorkUtils.isNetworkConn(activity) }
                 .filter {
                     // An empty data list shows the no-data view and stops the chain, leaving the
                     // list unchanged.
                     if (it.data.size == 0) {
                         chargeHistory_noDataView.visibility = View.VISIBLE
                         false
                     } else {
                         true
                     }
                 }
                 .subscribe({
                     entityList.addAll(it.data)
                     adapter.notifyDataSetChanged()
                 }, {
                     loge("chargeHistory.error" + it.message)
                 }))
    }

    private fun initRecyclerView() {
        adapter = ChargeHistoryAdapter(context, entityList)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        chargeHistory_recyclerView.layoutManager = manager
        chargeHistory_recyclerView.adapter = adapter
    }
}
