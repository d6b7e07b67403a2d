/*
 * Drives the recharge screen for the "yb" currency: it loads the payment methods from the server,
 * lets the screen pick one, checks the entered amount and submits a pay order, then reacts to
 * payment result events. getPayWay fills the shared Constants.payWayMap (name to code), which
 * payWay reads later. pay stores the amount and the chosen code in fields that payProcess and its
 * network callback read.
 */
package cn.xa.gnews.logic

import android.text.TextUtils
import android.widget.ImageView

import cn.xa.gnews.R
import cn.xa.gnews.app.Constants
import cn.xa.gnews.entity.PayWayEntity
import cn.xa.gnews.event.PayFailed
import cn.xa.gnews.event.PaySucceed
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.PayApi
import cn.xa.gnews.ui.RechargeActivity
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast

import com.google.gson.Gson

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Observable
import rx.schedulers.Schedulers

class RechargeLogic(var activity: RechargeActivity) : BaseLogic() {
    /**
     * Tag compared with incoming PaySucceed/PayFailed types and passed to the Alipay handler; only
     * events carrying this tag are handled here.
     */
    private val payType = "yb"
    private lateinit var mPayMoney: String
    private lateinit var mWxGray: ImageView
    private lateinit var mAlipayGray: ImageView
    /**
     * Server code of the chosen payment method; empty means none is chosen yet, which pay rejects.
     */
    private var payWay: String = ""
    private var isWeiXinPay = false


    /**
     * Y币充值

     * @param money
     */

    fun pay(money: String) {
        // Checks run in order and stop at the first failure: empty amount, the exact string "0",
        // then no payment method selected.
        if (TextUtils.isEmpty(money)) {
            toast(activity, "请输入金额")
            return
        } else if ("0" == money) {
            toast(activity, "请输入大于0的充值金额")
            return
        }
        if (TextUtils.isEmpty(payWay)) {
            toast(activity, "请选择支付方式")
            return
        }
        mPayMoney = money
        loge("mPayMoney" + mPayMoney)
        payProcess()
    }


    /**
     * 支付方式

     * @param type
     */

    fun payWay(type: Int) {
        // Types 1 and 2 look up their codes with !!, so getPayWay must have stored those names and
        // preparePayway must have set both icons first; other types change nothing.
        when (type) {
            0 -> toast(activity, "请选择支付方式")

            1 -> {
                payWay = Constants.payWayMap["钱包支付"]!!
                mAlipayGray.setImageResource(R.mipmap.xa_alipay_gray)
                mWxGray.setImageResource(R.mipmap.xa_wechat)
            }

            2 -> {
                mWxGray.setImageResource(R.mipmap.xa_wechat_gray)
                mAlipayGray.setImageResource(R.mipmap.xa_alipay)
                payWay = Constants.payWayMap["支付宝"]!!
            }
        }
    }

    fun preparePayway(mWxGray: ImageView, mAlipayGray: ImageView) {
        this.mWxGray = mWxGray
        this.mAlipayGray = mAlipayGray
    }


    /**
     * 支付流程
     */

    private fun payProcess() {
        loge("payProcess")
        // The amount goes out in hundredths: entering "5" gives 500, sent as the string "500".
        val i = Integer.parseInt(mPayMoney)
        val money = i * 100
        // The map body runs on the subscribing thread and enqueue returns at once, so the
        // subscribe error handler only sees exceptions thrown while building or enqueuing the
        // request.
        Observable.just("").map {
            val service = NetManager.createServer(PayApi::class.java)
            service.pay("" + money, "1", Constants.channel, "1",
                    "Y币充值", "Money", payWay, "").enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    loge("充值Y币失败")
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response!!.isSuccessful) {
                        try {
                            var result = response.body().string()
                            val model = PayHandlerLogic()
                            // In the wallet branch, amounts under 200 hundredths (for example "1"
                            // gives 100) only show a minimum-amount toast; larger amounts set
                            // isWeiXinPay.
                            if (payWay == Constants.payWayMap["钱包支付"]) {
                                if (money < 200) {
                                    activity.runOnUiThread { toast(activity, "微信充值最低金额为￥2.00元 ") }
                                } else {
                                    isWeiXinPay = true
                                }
                            } else if (payWay == Constants.payWayMap["支付宝"]) {
                                // The Alipay branch hands the server's order body to
                                // PayHandlerLogic together with payType and the original amount
                                // string.
                                model.aliPay(activity, result, payType, mPayMoney)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        //订单生成失败
                        loge("订单生成失败")
                    }
                }
            })
        }.subscribe({

                }) { throwable -> loge("pay.error" + throwable.message) }

    }

    fun paySucceed(o: PaySucceed) {
        // Events for other pay types are ignored; runOnUiThread lets the toast and finish work
        // whatever thread delivers the event.
        if (o.type == payType) {
            //充值成功
            activity.runOnUiThread {
                toast(activity, "充值成功")
                //退出当前界面
                activity.finish()
            }
        }
    }

    fun payFailed(o: PayFailed) {
        if (o.type == payType) {
            activity.runOnUiThread { toast(activity, "支付失败") }
        }
    }


    /**
     * 获取用户支付方式信息
     */
    fun getPayWay() {
        // The first map turns an IOException into null, and the second throws on null or a
        // non-success response, so retry(2) repeats the whole request up to twice more, three
        // attempts in all, before the error handler logs it.
        mSubscriptions.add(Observable.just("")
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map {
                    var resp: Response<ResponseBody>? = null
                    try {
                        val service = NetManager.createServer(PayApi::class.java)
                        resp = service.getPayWay().execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    resp
                }.map {
            var result: String? = null
            try {
                if (it!!.isSuccessful) {
                    result = it.body().string()
                } else {
                    throw NullPointerException()
                }
            } catch (e: IOException) {
                result = null
                e.printStackTrace()
            }
            result
        }
                .retry(2)
                .subscribe({
                    // Replaces the shared payment list and adds each trimmed name and code pair to
                    // payWayMap; a repeated name keeps the last code seen, and names from earlier
                    // loads stay in the map.
                    Constants.payWayList = Gson().fromJson(it, PayWayEntity::class.java).payways
                    loge("获取支付方式成功" + it)
                    for (model in Constants.payWayList) {
                        val name = model.name!!.trim()
                        val code = model.code!!.trim()
                        loge("model.name==" + model.name)
                        Constants.payWayMap.put(name, code)
                    }
                }) { throwable ->
                    loge("获取支付方式失败 " + throwable!!.message)

                })
    }

}
