package cn.xa.gnews.fragment

import android.support.v4.app.Fragment
import android.view.View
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

    /**
     * The view made in onCreateView; throws before it exists or after it is destroyed.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    protected fun unsubscribe() {
        // The check makes repeated calls do nothing.
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}
