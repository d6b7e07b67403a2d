package cn.xa.gnews.logic

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import adapter.ConsumptionHistoryAdapter
import cn.xa.gnews.entity.ConsumptionHistoryEntity
import cn.xa.gnews.network.MyBillApi
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.loge
import u784.u58f.u620.u58f_2
import u784.u780.u620_2
import u784.u780.u782_2

/**
 * Shows the "Game" consumption history, or the no-data view when the server returns nothing.
 */
class ConsumptionHistoryLogic(val context: Context, val activity: FragmentActivity, val consumptionHistory_recyclerView: RecyclerView, val consumptionHistory_noDataView: TextView) : BaseLogic() {
    private lateinit var adapter: ConsumptionHistoryAdapter
    private var entityList = ArrayList<ConsumptionHistoryEntity.DataBean>()

    fun initData() {
        // Must come first, because the adapter is lateinit and the result callback refreshes it.
        initRecyclerView()
        mSubscriptions.`֏`(NetManager.createServer(MyBillApi::class.java).getConsumptionHistory("Game")
                .ؠ(u784.u784.u58f_2.ؠ()).`֏`(u58f_2.`֏`())
                .`֏`(u782_2 { NetWorkUtils.isNetworkConn(activity) })
                // An empty result shows the no-data view and goes no further
                .`֏`(u782_2 {
                    if (it.data.isEmpty()) {
                        // This view is only ever made visible here, never hidden again.
                        consumptionHistory_noDataView.visibility = View.VISIBLE
                        false
                    } else {
                        true
                    }
                })
                .`֏`(u620_2 {
                    // The adapter was built on this same list instance, so new rows appear after
                    // refresh only if the list is never replaced.
                    entityList.addAll(it.data)
                    adapter.refresh()
                }, u620_2 { loge("consumptionHistory.error${it.message}") }))

    }

    private fun initRecyclerView() {
        adapter = ConsumptionHistoryAdapter(context, entityList)
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        consumptionHistory_recyclerView.layoutManager = mLayoutManager
        consumptionHistory_recyclerView.adapter = adapter
    }


}
