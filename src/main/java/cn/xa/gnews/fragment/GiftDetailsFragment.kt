/*
 * Shows one game's details (screenshots, an introduction WebView and a comment list) for the game
 * id stored in the arguments. On the first view creation it gathers these views, plus the content
 * and loading layouts, into a GiftDetailsLogic and calls initData. It then subscribes to the
 * RxBus, so each CommentLoadSuccessEvent's entity is appended through addComment. The inflated
 * root, the logic and the bus subscription are kept for the fragment's whole life and released
 * together in onDestroy.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import cn.xa.gnews.R
import cn.xa.gnews.event.CommentLoadSuccessEvent
import cn.xa.gnews.logic.GiftDetailsLogic
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.destroyWebView
import rx.Subscription

class GiftDetailsFragment() : BaseFragment() {

    // The game id travels in the arguments, so a fragment the framework recreates with the no-arg
    // constructor (rotation, process restore) still has it.
    constructor(gameId: String) : this() {
        arguments = Bundle().apply { putString("gameId", gameId) }
    }

    /**
     * Both non-null assertions throw if the no-arg constructor was used and no arguments were set.
     */
    val gameId: String
        get() = arguments!!.getString("gameId")!!

    private var isLoaded: Boolean = false
    private lateinit var inflate: View
    private lateinit var mLogic: GiftDetailsLogic
    private lateinit var mRxBus: Subscription
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!isLoaded) {
            inflate = inflater.inflate(R.layout.fragment_giftdetails, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isLoaded) {
            val mContext = context!!
            val mActivity = activity!!

            val screenshotRecyclerView = requireView().findViewById<RecyclerView>(R.id.gift_details_screenshot)
            //游戏介绍
            val introduce = requireView().findViewById<WebView>(R.id.gift_details_introduce)
            val comment = requireView().findViewById<RecyclerView>(R.id.gift_details_comment)
            //内容layout
            val layout = requireView().findViewById<LinearLayout>(R.id.gift_details_layout)
            //加载进度的layout
            val loadingLayout = requireView().findViewById<LinearLayout>(R.id.gift_details_loading_layout)
            val loadingImg = requireView().findViewById<ImageView>(R.id.gift_details_loading_img)


            // 初始化数据
            mLogic = GiftDetailsLogic(mContext,
                    mActivity,
                    gameId,
                    screenshotRecyclerView,
                    introduce,
                    comment,
                    layout,
                    loadingLayout,
                    loadingImg)
            mLogic.initData()
            // Subscribed only after mLogic is assigned, since the handler calls mLogic.addComment.
            registerRxBus()
            isLoaded = true

        }
    }

    /**
     * 注册刷新评论列表监听
     */
    private fun registerRxBus() {
        mRxBus = RxBus
                .getInstance()
                .toObservable()
                .subscribe({ any ->
                    if (any is CommentLoadSuccessEvent) {
                        mLogic.addComment(any.entity)
                    }
                })
    }

    override fun onDestroy() {
        // The WebView lives in the kept root view, which is shown again after a stop, so it is
        // released only here, with the fragment.
        val webView = inflate.findViewById<WebView>(R.id.gift_details_introduce)
        destroyWebView(webView)
        // The bus subscription is its own field, not part of BaseFragment's composite, so
        // onDestroyView leaves it running until this point.
        mLogic.onDestroy()
        mRxBus.unsubscribe()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
