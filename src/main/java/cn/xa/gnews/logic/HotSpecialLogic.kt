/*
 * Fills a vertical list of hot specials with three entries built in code, each holding a title and
 * an image address, then hides the loading view. initData builds the list and calls initView,
 * which creates the adapter over that list and attaches it. Only after that does initData notify
 * the adapter. The order matters because the adapter is a lateinit set in initView. refresh and
 * loadMore fetch nothing and only end the refresh layout's animation.
 */
package cn.xa.gnews.logic

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.xa.gnews.adapter.HotSpecialAdapter
import cn.xa.gnews.entity.HotSpecialEntity
import cn.xa.gnews.utils.dismissLoading
import cn.xa.gnews.utils.loge
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import java.util.ArrayList

class HotSpecialLogic(val activity: FragmentActivity,
                      val hotSpecial_noDataBg: TextView,
                      val hotSpecial_refreshLayout: TwinklingRefreshLayout,
                      val hotSpecial_layout: LinearLayout,
                      val hotSpecial_recyclerView: RecyclerView,
                      val hotSpecial_loading_layout: LinearLayout,
                      val hotSpecial_loading_img: ImageView) :BaseLogic() {
    /**
     * Owned here and handed to the adapter, and filled only by initData.
     */
    private var recycleViewList = ArrayList<HotSpecialEntity>()
    private lateinit var adapter: HotSpecialAdapter
    fun initData(){
        var entity1 = HotSpecialEntity()
        entity1.title = "我叫MT手游"
        entity1.url = "http://www.5y.com/uploads/141128/1-14112Q3193b28.jpg"
        recycleViewList.add(entity1)
        var entity2 = HotSpecialEntity()
        entity2.title = "乱斗西游"
        entity2.url = "http://www.5y.com/uploads/150326/1-1503261HI5524.png"
        recycleViewList.add(entity2)
        var entity3 = HotSpecialEntity()
        entity3.title = "那些年我们玩过的童年游戏"
        entity3.url = "http://www.5y.com/uploads/141017/1-14101G5330Y41.gif"
        recycleViewList.add(entity3)
        // initView must run before notifyAdapter, because the lateinit adapter would otherwise
        // throw.
        initView()
        adapter.notifyAdapter()
        // Logs the count, which is 3 after one call and grows by three with each further call,
        // since the list is never cleared.
        loge("recycleViewList.size" + recycleViewList.size)
        dismissLoading(hotSpecial_layout,hotSpecial_loading_layout,hotSpecial_loading_img)
    }

    private fun initView() {
        adapter = HotSpecialAdapter(activity, recycleViewList)
        var linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        hotSpecial_recyclerView.layoutManager = linearLayoutManager
        hotSpecial_recyclerView.isNestedScrollingEnabled = false
        hotSpecial_recyclerView.adapter = adapter
    }
    fun refresh(hotSpecial_refreshLayout: TwinklingRefreshLayout){
        // Only stops the pull-to-refresh animation, leaving the list unchanged.
        hotSpecial_refreshLayout.finishRefreshing()
    }
    fun loadMore(hotSpecial_refreshLayout: TwinklingRefreshLayout){
        // Only stops the load-more animation, and no further entries are added.
        hotSpecial_refreshLayout.finishLoadmore()
    }

}
