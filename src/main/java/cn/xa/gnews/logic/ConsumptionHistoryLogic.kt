/*
 * Loads the game consumption history into a vertical list, or shows a no-data view when the list
 * is empty. initData sets up the adapter over entityList, then fetches on an IO thread and filters
 * the result on the main thread. A result is dropped if the network check fails when it arrives.
 */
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
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

class ConsumptionHistoryLogic(val context: Context, val activity: FragmentActivity, val consumptionHistory_recyclerView: RecyclerView, val consumptionHistory_noDataView: TextView) : BaseLogic() {
    private lateinit var adapter: ConsumptionHistoryAdapter
    /**
     * The adapter is given this same list, so filling it and calling refresh updates the view
     * without passing the data again.
     */
    private var entityList = ArrayList<ConsumptionHistoryEntity.DataBean>()

    fun initData() {
        // This runs before the request so the lateinit adapter exists when the result is
        // delivered.
        initRecyclerView()
        mSubscriptions.add(NetManager.createServer(MyBillApi::class.java).getConsumptionHistory("Game")
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter(Func1 { NetWorkUtils.isNetworkConn(activity) })
                // An empty result shows the no-data view and goes no further
                .filter(Func1 {
                    if (it.data.isEmpty()) {
                        consumptionHistory_noDataView.visibility = View.VISIBLE
                        false
                    } else {
                        true
                    }
                })
                .subscribe(Action1 {
                    entityList.addAll(it.data)
                    adapter.refresh()
                }, Action1 { loge("consumptionHistory.error${it.message}") }))

    }

    private fun initRecyclerView() {
        adapter = ConsumptionHistoryAdapter(context, entityList)
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        consumptionHistory_recyclerView.layoutManager = mLayoutManager
        consumptionHistory_recyclerView.adapter = adapter
    }


}
