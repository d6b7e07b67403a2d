/*
 * Shows the user's collected articles in a vertical list and lets edit mode be switched on and
 * off. initData sets up the adapter first. It then requests the collect list on an IO thread and
 * passes it to the adapter on the main thread. A bus subscriber removes rows by article id as
 * removals succeed, and every subscription goes into mSubscriptions.
 */
package cn.xa.gnews.logic

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import adapter.CollectAdapter
import cn.xa.gnews.app.Constants
import cn.xa.gnews.entity.CollectListEntity
import cn.xa.gnews.entity.TokenEntity
import cn.xa.gnews.event.RemoveCollectSuccessEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.ui.CollectActivity
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.loge
import com.google.gson.Gson
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class CollectLogic(val activity: CollectActivity, val collect_recyclerView: RecyclerView) : BaseLogic() {

    lateinit var adapter: CollectAdapter
    var isEdit = false
    var dataList = ArrayList<CollectListEntity.DataBean>()

    fun initData() {
        // This must run first, because the adapter is lateinit and both the network callback and
        // the bus subscriber use it.
        initRecyclerView()
        loadFromNetwork()
        // Drop an article from the list once its collect has been removed
        // Added to mSubscriptions, so onDestroy releases it with the screen.
        mSubscriptions.add(RxBus.instance.toObservable().subscribe(Action1 {
            if (it is RemoveCollectSuccessEvent) {
                activity.runOnUiThread { adapter.removeEntity(it.articleId) }
            }
        }))
    }

    private fun loadFromNetwork() {
        val token = activity.getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("token", "")
        // The stored token is JSON. When it is present, its access token and type are copied into
        // Constants before the request is built. An empty string skips this step.
        if ("" != token) {
            val gson = Gson()
            val tokenEntity = gson.fromJson(token, TokenEntity::class.java)
            Constants.token = tokenEntity.access_token
            Constants.tokenType = tokenEntity.token_type
        }
        mSubscriptions.add(NetManager.createServer(NewsApi::class.java).getCollectList("/api/user/article/collect")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    // Entries whose article is null are skipped. Results are appended to dataList,
                    // which is never cleared here.
                    it.data.forEach {
                        if (it.article != null) {
                            dataList.add(it)
                        }

                    }
                    adapter.setData(dataList)
                }, Action1 { loge("collectLogic.error->${it.message}") }))
    }

    private fun initRecyclerView() {
        adapter = CollectAdapter(activity)
        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        collect_recyclerView.layoutManager = mLayoutManager
        collect_recyclerView.adapter = adapter
    }

    fun setEdit(collect_edit: TextView) {
        // Each call flips the mode. The label shows the action that leaves the current mode, and
        // the same TextView is handed to the adapter.
        isEdit = !isEdit
        if (isEdit) {
            collect_edit.text = "取消"
        } else {
            collect_edit.text = "编辑"
        }
        adapter.setEditMode(isEdit, collect_edit)
    }
}
