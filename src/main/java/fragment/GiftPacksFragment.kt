/*
 * Shows a game's gift packs and their comments, set up once per fragment instance. The first
 * onCreateView inflates the layout and keeps it. The first onViewCreated hands the layout's two
 * lists and empty-state text to AllGiftLogic, subscribes to the bus and starts loading. From then
 * on bus events drive the logic: a my-gift answer, signed in or not, loads the gift list, and
 * comment and gift-code events update what is shown. onDestroy ends the subscription and the logic
 * together.
 */
package fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.event.AllGiftInitMyGiftSuccessEvent
import cn.xa.gnews.event.AllGiftNoLoginStateEvent
import cn.xa.gnews.event.CommentLoadSuccessEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.fragment.BaseFragment
import cn.xa.gnews.logic.AllGiftLogic
import cn.xa.gnews.utils.RxBus
import rx.Subscription

/**
 * 礼包详情的"礼包"页：这个游戏的全部礼包和它的评论
 */
class GiftPacksFragment() : BaseFragment() {

    // Kept in the arguments, so a fragment recreated with the no-arg constructor still has it.
    constructor(gameId: String) : this() {
        arguments = Bundle().apply { putString("gameId", gameId) }
    }

    /**
     * Read from the arguments on every access; the !! throws if the fragment has no gameId
     * argument.
     */
    val gameId: String
        get() = arguments!!.getString("gameId")!!

    private var isLoaded = false
    private lateinit var inflate: View
    private lateinit var mLogic: AllGiftLogic
    private lateinit var mRxBus: Subscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // While isLoaded is set, the view from the first inflation is returned again, so its lists
        // and the loaded data are reused.
        if (!isLoaded) {
            inflate = inflater.inflate(R.layout.fragment_giftpacks, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isLoaded) {
            mLogic = AllGiftLogic(context!!, activity!!, gameId,
                    view.findViewById<RecyclerView>(R.id.recyclerView_allGift),
                    view.findViewById<RecyclerView>(R.id.allGift_comment),
                    view.findViewById<TextView>(R.id.allGift_noDataBg))
            // Subscribed before initData, whose my-gift query answers with one of these events.
            registerRxBus()
            mLogic.initData()
            isLoaded = true
        }
    }

    private fun registerRxBus() {
        mRxBus = RxBus.getInstance().toObservable().subscribe { obj ->
            when (obj) {
                is AllGiftInitMyGiftSuccessEvent, is AllGiftNoLoginStateEvent -> mLogic.loadGiftList()
                is CommentLoadSuccessEvent -> mLogic.addComment(obj.entity)
                is GetGiftCodeSuccessfulEvent -> mLogic.setGetCodeChanges(obj)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both lateinit fields are set only in the first onViewCreated, which must have run before
        // this.
        mRxBus.unsubscribe()
        mLogic.onDestroy()
    }
}
