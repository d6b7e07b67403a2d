/*
 * Hosts the hot-special list screen. It inflates the layout once and hands the refresh layout,
 * list, empty-state and loading views to a HotSpecialLogic. It then forwards pull-to-refresh and
 * load-more gestures to that logic. The isloaded flag keeps the view and the logic across view
 * recreation, so setup runs only on the first onViewCreated. Both gestures reach the logic 500 ms
 * later, and the logic is told to tear down when the fragment is destroyed.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.logic.HotSpecialLogic

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView

import kotlinx.android.synthetic.main.fragment_hotspecial.*

class HotSpecialFragment : BaseFragment(){

    lateinit var mLogic: HotSpecialLogic
    // Holds the first inflated view so that later onCreateView calls return the same object.
    private lateinit var inflate:View
    private var isloaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the first call inflates. After that, the stored view is returned again.
        if(!isloaded){
            inflate = inflater.inflate(R.layout.fragment_hotspecial, container, false)
        }

        return inflate;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isloaded) {
            isloaded = true
            // All views are looked up from the given view. mLogic must exist before initData and
            // before setRefreshListener, whose callbacks call it.
            mLogic = HotSpecialLogic(activity!!,view.findViewById(R.id.hotSpecial_noDataBg),view.findViewById(R.id.hotSpecial_refreshLayout),view.findViewById(R.id.hotSpecial_layout),view.findViewById(R.id.hotSpecial_recyclerView),view.findViewById(R.id.hotSpecial_loading_layout),view.findViewById(R.id.hotSpecial_loading_img))
            mLogic.initData()
            setRefreshListener()
        }
    }

    private fun setRefreshListener(){
        hotSpecial_refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter(){
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // The refresh is posted 500 ms after the gesture, and the refresh layout itself is
                // passed to the logic.
                hotSpecial_refreshLayout.postDelayed({mLogic.refresh(hotSpecial_refreshLayout!!)},500)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                hotSpecial_refreshLayout.postDelayed({ mLogic.loadMore(hotSpecial_refreshLayout!!) },500)
            }
        })
        hotSpecial_refreshLayout.setHeaderView(SinaRefreshView(context))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the logic release whatever it holds when the fragment goes away.
        mLogic.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
