/*
 * Shows the gift list page: the first onViewCreated builds a GiftLogic over the page's views,
 * shows its loading state, subscribes to the app-wide RxBus, starts the data load, and wires
 * pull-to-refresh and the search button. The inflated root is kept in a field and handed back on
 * later onCreateView calls, so the views, the logic object and the subscription are made once per
 * fragment instance, guarded by isloaded. Bus events are routed by type to GiftLogic methods, and
 * refresh and load-more gestures reach it one second after they happen. The logic and the
 * subscription are released only in onDestroy.
 */
package cn.xa.gnews.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import adapter.GiftAdapter
import cn.xa.gnews.R
import cn.xa.gnews.entity.LoginSucceedEvent
import cn.xa.gnews.event.GetGiftCodeEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.event.GiftInitMyGiftSuccessEvent
import cn.xa.gnews.event.GiftNoLoginStateEvent
import cn.xa.gnews.event.UnregisterUserEvent
import cn.xa.gnews.logic.GiftLogic
import cn.xa.gnews.ui.SearchGiftActivity
import cn.xa.gnews.utils.RxBus

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView

import kotlinx.android.synthetic.main.fragment_gift.*

import rx.Subscription
import rx.functions.Action1

class GiftFragment : BaseFragment() {
    /**
     * 父布局
     */
    private lateinit var inflate: View
    lateinit var adapter: GiftAdapter
    /**
     * Set only at the end of the first onViewCreated; while it is false, onCreateView inflates a
     * new root and onViewCreated builds everything, and once it is true both reuse what exists.
     */
    private var isloaded: Boolean = false
    private lateinit var mLogic: GiftLogic
    lateinit var rxBus: Subscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // On later calls the same root object is returned, so the views handed to GiftLogic stay
        // the ones the pager shows again.
        if (!isloaded) {
            inflate = inflater.inflate(R.layout.fragment_gift, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isloaded) {
            // mLogic must be assigned before registerRxBus, because the subscriber calls mLogic on
            // matching events; showLoad runs before initData so the loading layout is up while
            // data is fetched.
            mLogic = GiftLogic(
                context!!,
                activity!!,
                gift_recyclerLayout,
                gift_loading_layout,
                gift_loading_img,
                gift_noDataBg,
                gift_recyclerView)
            mLogic.showLoad()
            registerRxBus()
            mLogic.initData()
            setRefreshListener()
            gift_search.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    context!!.startActivity(
                        Intent(
                            activity,
                            SearchGiftActivity::class.java
                        )
                    )
                }
            })
            isloaded = true
        }
    }

    private fun setRefreshListener() {
        gift_refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // The work runs one second after the gesture, posted to the refresh layout's
                // queue, on the layout the gesture came from: the view may be away by then (tab
                // left), and the kept root shows that same layout again when it comes back.
                gift_refreshLayout.postDelayed({
                    mLogic.loadMore(refreshLayout!!)
                }, 1000)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                gift_refreshLayout.postDelayed({
                    mLogic.refresh(refreshLayout!!)
                }, 1000)
            }
        })
        gift_refreshLayout.setHeaderView(SinaRefreshView(context))
    }

    /**
     * Released here rather than in onDestroyView because both were created once and outlive single
     * views. A page restored with its tab not shown has made neither, so there is nothing to release.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isloaded) {
            mLogic.onDestroy()
            rxBus.unsubscribe()
        }
    }

    /**
     * Only calls super: the root is kept for reuse, so nothing bound to the view is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 注册RxBus事件
     */
    private fun registerRxBus() {
        // Receives every object posted on the bus; the first matching type branch handles it and
        // any other type is ignored.
        rxBus = RxBus.getInstance().toObservable().subscribe(object : Action1<Any?> {
            override fun call(obj: Any?) {
                // A finished my-gift query and a no-login state both end in the same full list
                // load.
                if (obj is GiftInitMyGiftSuccessEvent) {
                    mLogic.loadGiftList()
                } else if (obj is GiftNoLoginStateEvent) {
                    mLogic.loadGiftList()
                } else if (obj is LoginSucceedEvent) {
                    // On login the shown list is cleared first, then queryMyGift runs with the
                    // host activity, which must be attached or activity!! throws.
                    mLogic.clearGiftList()
                    mLogic.queryMyGift(activity!!)
                } else if (obj is GetGiftCodeSuccessfulEvent) {
                    mLogic.setGetCodeChanges(obj)
                } else if (obj is UnregisterUserEvent) {
                    mLogic.unRegisterChanges()
                } else if (obj is GetGiftCodeEvent) {
                    mLogic.getGiftCode(obj)
                }
            }
        })
    }
}
