/*
 * Shows the hot news list: the first onViewCreated runs initToken, builds a HotNewsLogic over the
 * page's views, subscribes to the RxBus, loads initial data through the refresh layout, and wires
 * pull-to-refresh and load-more. Like the gift page, it keeps its inflated root and skips setup
 * once isLoad is set. The only bus event handled is GetBannerDetailsEvent, whose entity goes to
 * mLogic.startActivity. onDestroy drops the subscription and then releases the logic.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.event.GetBannerDetailsEvent
import cn.xa.gnews.logic.HotNewsLogic
import cn.xa.gnews.utils.initToken
import cn.xa.gnews.utils.RxBus

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView

import kotlinx.android.synthetic.main.fragment_hotnews.*

import rx.Subscription
import rx.functions.Action1

class HotNewsFragment : BaseFragment() {
    private var isLoad: Boolean = false
    private lateinit var mLogic: HotNewsLogic
    private lateinit var inflate: View
    lateinit var mRxBus: Subscription

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only before the first load; after that the stored root is returned, so the
        // views bound into mLogic stay the same objects.
        if (!isLoad) {
            inflate = inflater.inflate(R.layout.fragment_hotnews, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //防止重复加载
        if (!isLoad) {
            initToken()
            mLogic = HotNewsLogic(
                context!!,
                activity!!,
                news_recyclerLayout,
                hotnews_loading_layout,
                hotnews_loading_img,
                news_recyclerView)
            // Comes after mLogic is assigned because the subscriber calls it; initData is given
            // the refresh layout itself.
            registerRxBus()
            mLogic.initData(news_refreshLayout)
            setRefreshListener()
            isLoad = true
        }
    }

    /**
     * 注册RxBus事件
     */
    private fun registerRxBus() {
        // Receives every bus post; anything other than GetBannerDetailsEvent is dropped.
        mRxBus = RxBus.getInstance().toObservable().subscribe(object : Action1<Any?> {
            override fun call(obj: Any?) {
                if (obj is GetBannerDetailsEvent) {
                    mLogic.startActivity(obj.entity)
                }
            }
        })
    }

    private fun setRefreshListener() {
        news_refreshLayout.setOnRefreshListener(
            object : RefreshListenerAdapter() {
                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                    super.onLoadMore(refreshLayout)
                    // Both gestures wait one second before calling mLogic. They hand on the layout
                    // the gesture came from: the synthetic view is null once the pager has
                    // destroyed this page's view meanwhile.
                    news_refreshLayout.postDelayed({
                        mLogic.loadMore(refreshLayout!!)
                    }, 1000)
                }

                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    news_refreshLayout.postDelayed({
                        mLogic.refresh(refreshLayout!!)
                    }, 1000)
                }
            })
        news_refreshLayout.setHeaderView(SinaRefreshView(context))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing before mLogic.onDestroy means no banner event reaches the logic after it
        // has been released.
        mRxBus.unsubscribe()
        mLogic.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
