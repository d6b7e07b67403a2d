/*
 * Hosts one news tab page and hands its work to NewsTabFragmentsLogic. The first onCreateView
 * inflates the layout and keeps it. onViewCreated then builds the logic object from that layout's
 * views and the tab index, loads the data, and wires pull-to-refresh and load-more to it, once per
 * fragment instance. Later view creations reuse the same view and logic, and onDestroy passes
 * teardown on to the logic.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.xa.gnews.R
import cn.xa.gnews.logic.NewsTabFragmentsLogic
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView
import kotlinx.android.synthetic.main.fragment_tab.*

class TabFragment() : BaseFragment(){

    // Kept in the arguments, so a page the framework makes again (with the no-arg constructor)
    // loads the same tag list.
    constructor(index: Int) : this() {
        arguments = Bundle().apply { putInt("index", index) }
    }
    // Reads the value stored by the index constructor; arguments!! throws if the fragment was
    // never given arguments.
    val index: Int get() = arguments!!.getInt("index")

    // Set after the first setup, so later view creations neither inflate again nor build a second
    // logic object.
    private var isloaded = false
    // Holds the single inflated view that every onCreateView call returns.
    private var inflate: View? = null

    lateinit var mLogic:NewsTabFragmentsLogic
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if(!isloaded) {
            inflate = inflater.inflate(R.layout.fragment_tab, container, false)
        }
        return inflate!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isloaded) {
            // This must run after onCreateView, because the synthetic view references resolve
            // against the view that call returned.
            mLogic = NewsTabFragmentsLogic(context!!, activity!!,
                    tab_layout,
                    tab_loading_layout,
                    tab_loading_img,
                    index,
                    tab_recyclerView,
                    tab_noDataBg,
                    tab_refreshLayout)

            mLogic.initData()
            setRefreshListener()
            isloaded = true
        }
    }

    private fun setRefreshListener() {
        tab_refreshLayout
                .setOnRefreshListener(object : RefreshListenerAdapter() {
                    override fun onLoadMore(layout: TwinklingRefreshLayout) {
                        super.onLoadMore(layout)
                        // Loading starts 1000 ms after the gesture, posted on the layout's own
                        // handler, with that layout (the synthetic view is null once the pager
                        // has destroyed this page's view meanwhile).
                        tab_refreshLayout.postDelayed({
                            mLogic.loadMore(layout)
                        }, 1000)
                    }

                    override fun onRefresh(layout: TwinklingRefreshLayout) {
                        super.onRefresh(layout)
                        // The same one-second delay as load more, but here the logic refreshes the
                        // list instead.
                        tab_refreshLayout.postDelayed({
                            mLogic.refresh(layout)
                        }, 1000)
                    }
                })
        tab_refreshLayout.setHeaderView(SinaRefreshView(context))
    }


    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
