/*
 * Lets the user top up an amount through one of two payment ways, with the payment work done in
 * RechargeLogic. onCreate gives the logic the WeChat and Alipay icons and asks it for the current
 * way. Tapping an icon stores 1 or 2 in mPayWay and reports it to the logic, and the pay button
 * sends the typed amount. Results arrive asynchronously over the app-wide RxBus: a subscription
 * made in onCreate routes PaySucceed and PayFailed events to the logic and is cancelled in
 * onDestroy.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.event.PayFailed
import cn.xa.gnews.event.PaySucceed
import cn.xa.gnews.logic.RechargeLogic
import cn.xa.gnews.utils.RxBus

import rx.Subscription
import rx.functions.Action1

/**
 * 充值界面
 */
class RechargeActivity : AppCompatActivity() {

    lateinit var mLogic: RechargeLogic
    /**
     * Kept so onDestroy can unsubscribe; without that, the bus would keep calling into this
     * activity's logic after the activity is gone.
     */
    private lateinit var mRxBus: Subscription

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        mLogic = RechargeLogic(this)
        mLogic.preparePayway(findViewById(R.id.xa_pay_wx), findViewById(R.id.xa_pay_alipay))
        mLogic.getPayWay()

        //充值支付
        findViewById<TextView>(R.id.recharge_pay).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The amount goes out as the raw text, not parsed or checked here, so an empty
                // field gives an empty string.
                val mMoney = findViewById<EditText>(R.id.recharge_money).text.toString()
                mLogic.pay(mMoney)
            }
        })

        //返回
        findViewById<ImageView>(R.id.recharge_back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        //微信支付
        findViewById<ImageView>(R.id.xa_pay_wx).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPayWay=1
                mLogic.payWay(mPayWay)
            }
        })
        //支付宝支付
        findViewById<ImageView>(R.id.xa_pay_alipay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPayWay=2
                mLogic.payWay(mPayWay)
            }
        })
        //注册RxBus
        registerRxBus()
    }
    /**
     * 0 until an icon is tapped; 1 is set by the WeChat icon and 2 by the Alipay icon.
     */
    private var mPayWay = 0
        //注册RxBus
    fun registerRxBus() {
        //注册
        mRxBus = RxBus.getInstance()
                .toObservable()
                .subscribe(object : Action1<Any> {
                    // Every event posted on the bus reaches this callback, and anything that is
                    // neither PaySucceed nor PayFailed is ignored.
                    override fun call(t: Any) {
                        // 判断类型
                        if (t is PaySucceed) {//充值成功
                            mLogic.paySucceed(t)
                        } else if (t is PayFailed) {//充值失败
                            mLogic.payFailed(t)
                        }
                    }
                })
    }
    override fun onDestroy() {
        super.onDestroy()
        //取消订阅
        mRxBus.unsubscribe()
    }
}
