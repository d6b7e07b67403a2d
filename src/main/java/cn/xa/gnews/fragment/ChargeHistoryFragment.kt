/*
 * Shows the charge history list. On the first view creation it hands the context, the activity,
 * the RecyclerView and the empty-state TextView to a ChargeHistoryLogic and calls initData once.
 * Later onCreateView calls return the same inflated root, and isloaded keeps the logic from being
 * rebuilt or the data from being reloaded.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.logic.ChargeHistoryLogic

/** 类说明: 充值历史记录
 *
 */
class ChargeHistoryFragment : BaseFragment() {


    private var isloaded: Boolean = false
    private lateinit var inflate: View

    lateinit var mLogic: ChargeHistoryLogic

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //判断是否是第一次加载此面板,如果是,加载页面元素
        if (!isloaded) {
            inflate = inflater.inflate(R.layout.fragment_chargehistory, container, false)
        }
        return inflate
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //判断是否是第一次加载此面板,若是,加载空间事件和逻辑部分实现
        if (!isloaded) {
            val mContext = context!!
            val mActivity = activity!!
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.chargeHistory_recyclerView)
            val noView = requireView().findViewById<TextView>(R.id.chargeHistory_noDataView)


            mLogic = ChargeHistoryLogic(mContext, mActivity, recyclerView, noView)
            mLogic.initData()
            // Without this flag, a recreated view would build a second logic object and load the
            // history again.
            isloaded = true
        }
    }



    /**
     * This only defers to BaseFragment, which unsubscribes the shared subscription.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
