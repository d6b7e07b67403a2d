/*
 * Runs the keyword search for the search screen and fills the shared result list that a
 * HomeNewsAdapter renders. initData must run first, because it creates the adapter over
 * recycleViewList, and both search and loadMore fill that same list and notify the adapter. search
 * clears the list, shows the loading view, and requests the given page on an IO thread; it then
 * hops to the UI thread to append results or report none. loadMore requests a later page, drops a
 * response whose first item matches the list's current first item, and appends the rest on the
 * main thread. Every request's subscription is added to mSubscriptions.
 */
package cn.xa.gnews.logic

import adapter.HomeNewsAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.ui.SearchArticleActivity
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.showLoading
import cn.xa.gnews.utils.toast
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class SearchArticleLogic (val activity : SearchArticleActivity ,
                          val search_recyclerView : RecyclerView ,
                          val search_recyclerLayout : LinearLayout ,
                          val search_loading_layout : LinearLayout ,
                          val search_loading_img : ImageView
                          ) : BaseLogic(){

    /**
     * Assigned only in initData, so any callback that reaches notifyDataSetChanged before initData
     * runs throws, because the property is lateinit.
     */
    lateinit var adapter: HomeNewsAdapter

    /**
     * The adapter holds this same instance, and the code only mutates it in place with clear and
     * addAll, so the adapter always sees the current results.
     */
    var recycleViewList: ArrayList<MainRecycleViewEntity.DataBean> = ArrayList()

    //订阅网络数据
    fun search(searchKey : String , page : Int ){
        // An empty key sends no request and only shows a toast.
        if ( ! TextUtils.isEmpty(searchKey) ) {
            showLoading( search_recyclerLayout,search_loading_layout , search_loading_img)
            // A new search replaces earlier results rather than appending to them.
            recycleViewList.clear()
            // retry(2L) resubscribes after an error up to twice, giving at most three attempts.
            // observeOn(io) keeps the callbacks off the UI thread, which is why each view change
            // is wrapped in runOnUiThread.
            mSubscriptions.add(
                    NetManager.createServer(NewsApi::class.java)//创建服务
                            .getItems("" + page , searchKey )
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .retry(2L)
                            .subscribe(Action1<MainRecycleViewEntity> { entity ->
                                if (entity.data.size != 0) {
                                    // The list change, the adapter notification and the loading
                                    // view changes run through runOnUiThread.
                                    activity.runOnUiThread({
                                        recycleViewList.addAll(entity.data)
                                        adapter.notifyDataSetChanged()
                                        dismissLoading(search_recyclerLayout, search_loading_layout, search_loading_img)
                                    })

                                }else {
                                    // An empty result leaves the cleared list empty and only hides
                                    // the loading view.
                                    activity.runOnUiThread{
                                        dismissLoading( search_recyclerLayout, search_loading_layout, search_loading_img)
                                        toast(activity ,"\u672a\u67e5\u8be2\u5230\u76f8\u5173\u6570\u636e")
                                    }
                                }
                            }, Action1<Throwable> { t ->
                                loge("search.error" + t.message)
                                // Reached after the retries are used up; the error is logged and
                                // the loading view is hidden, with no toast.
                                activity.runOnUiThread { dismissLoading(search_recyclerLayout, search_loading_layout, search_loading_img) }
                            })
            )
        }else{
           toast(activity ,"\u8bf7\u8f93\u5165\u5173\u952e\u5b57")
        }
    }

    /**
     * Gives the list a vertical LinearLayoutManager and binds the adapter to recycleViewList.
     */
    fun initData() {
        search_recyclerView.setNestedScrollingEnabled(false)//滑动顺滑设置
        var manager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)
        search_recyclerView.setLayoutManager(manager)
        adapter = HomeNewsAdapter(activity, recycleViewList)
        search_recyclerView.setAdapter(adapter)
    }

    //上滑监听
    fun loadMore(refreshLayout: TwinklingRefreshLayout, page: Int ,searchKey: String) {
        var changed = false

        mSubscriptions.add(
                NetManager.createServer(NewsApi::class.java)//创建服务
                        .getItems("" + page, searchKey )
                        .filter(object : Func1<MainRecycleViewEntity, Boolean> {
                            override fun call(entity: MainRecycleViewEntity): Boolean {
                                // The page counts as new only when its first id differs from the
                                // list's first id. Example: if the list starts with id 5 and the
                                // response also starts with 5, the page is dropped. Both lists
                                // need at least one item for get(0).
                                if (entity.data.get(0).id != recycleViewList.get(0).id) {
                                    changed = true
                                    return changed
                                }

                                // Posted through the refresh layout, so the toast is shown (and
                                // the load-more ended) from that view's queue.
                                refreshLayout.post({
                                    Toast.makeText(activity, "无更新", Toast.LENGTH_SHORT).show()
                                    refreshLayout.finishLoadmore()
                                })
                                // changed is still false on this path, so the filter drops the
                                // page and the subscriber never runs for it.
                                return changed
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(Action1<MainRecycleViewEntity> { entity ->
                            recycleViewList.addAll(entity!!.data)
                            adapter.notifyDataSetChanged()
                            refreshLayout.finishLoadmore()
                        }, Action1<Throwable> { t ->
                            refreshLayout.finishLoadmore()
                            // Errors, including ones thrown inside the filter, end the load-more
                            // and show the error message.
                            Toast.makeText(activity, "没有了" + t.message, Toast.LENGTH_SHORT).show()
                        })
        )
    }
}
