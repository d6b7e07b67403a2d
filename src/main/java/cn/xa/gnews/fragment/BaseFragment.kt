package cn.xa.gnews.fragment

import android.support.v4.app.Fragment
import rx.subscriptions.CompositeSubscription

/** 类说明: Fragment 基类
 * 在 onDestroyView 时取消所有订阅
 */
open class BaseFragment : Fragment() {
    /**
     * Created once per instance and never replaced.
     */
    protected var subscription: CompositeSubscription = CompositeSubscription()

    override fun onDestroyView() {
        super.onDestroyView()
        unsubscribe()
    }

    protected fun unsubscribe() {
        // The check makes repeated calls do nothing.
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}
