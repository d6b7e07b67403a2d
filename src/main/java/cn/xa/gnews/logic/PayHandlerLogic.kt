/*
 * Pays an order through Alipay's H5 flow in one Rx chain on an io thread. The order JSON yields an
 * order number and a QR-code URL, and that URL is requested. The response's request URL is turned
 * into Alipay order info and paid with PayTask. The result is published on RxBus as PaySucceed,
 * NoAlipayEvent or PayFailed, and any return URL is then requested as a callback whose HTTP status
 * is only logged. Errors reaching the subscriber are published as ToastErrorEvent.
 */
package cn.xa.gnews.logic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import cn.xa.gnews.entity.OrderEntity
import cn.xa.gnews.event.NoAlipayEvent
import cn.xa.gnews.event.PayFailed
import cn.xa.gnews.event.PaySucceed
import cn.xa.gnews.event.ToastErrorEvent
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

class PayHandlerLogic {

    private var mPaySub: Subscription? = null

    /**
     * 支付宝支付
     */
    fun aliPay(mContext: Activity, responseStr: String, type: String, payMoney: String) {

        // No observeOn follows, so every step and the subscriber run on the io thread, which is
        // why the UI work below is posted with runOnUiThread. Without a connection the filter
        // drops the value and the chain completes silently.
        Observable.just(responseStr)
                .subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(mContext) }
                .map { value ->
                    val t = Gson().fromJson(value, OrderEntity::class.java)
                    val orderSn = t.order_sn
                    val qrCode = t.qr_code
                    val client = OkHttpClient()
                    val request = Request.Builder().url(qrCode).build()
                    // The list carries the Response at index 0 and the order number at index 1
                    // into the next step, which casts them back by position.
                    val list = LinkedList<Any>()
                    try {
                        list.add(client.newCall(request).execute())
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw e
                    }
                    list.add(orderSn)
                    list
                }
                .map{list->
                    var returnUrl:String? = null
                    val response = list[0] as Response
                    if (response.isSuccessful) {//此处需要判断请求沃是否请求成功；
                        // response.request() is the request that produced this response, so after
                        // redirects this is the final URL that Alipay parses into order info.
                        val url = response.request().url().toString()
                        val alipay = PayTask(mContext)
                        val url1 = alipay.fetchOrderInfoFromH5PayUrl(url)
                        val orderId = list[1] as String
                        // An empty result emits null, so the callback step skips its request and
                        // the subscriber logs a failure with a null code.
                        if (TextUtils.isEmpty(url1)) return@map null
                        val alipayResult = alipay.h5Pay(url1, true)
                        val code = alipayResult.resultCode
                        returnUrl = alipayResult.returnUrl
                        loge("code is $code" + "  url is $returnUrl")
                        // Code 9000 publishes PaySucceed, 4000 opens the same URL in the browser
                        // and publishes NoAlipayEvent, and any other code publishes PayFailed with
                        // the code in its message.
                        when (code) {
                            "9000" -> RxBus.getInstance().send<Any>(PaySucceed(type, "alipay", orderId, payMoney))
                            "4000" ->
                                    mContext.runOnUiThread {
                                        toast(mContext, "您未安装支付宝，将为您跳转到网页支付")
                                        val webPage = Uri.parse(url)
                                        val webIntent = Intent(Intent.ACTION_VIEW, webPage)
                                        mContext.startActivity(webIntent)
                                        RxBus.getInstance().send<Any>(NoAlipayEvent(orderId))
                                    }
                            else -> {
                                RxBus.getInstance().send<Any>(PayFailed(type, "alipay"
                                        , orderId, "支付失败$code"))
                            }
                        }
                    } else {
                        try {
                            loge("alipay response code >>>" + response.body().string())
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // The throw sends an unsuccessful HTTP status to the error callback, which
                        // sends a ToastErrorEvent whose message is null.
                        throw NullPointerException()
                    }
                    returnUrl
                }
                // 支付宝充值回调
                .map { t ->
                    if (TextUtils.isEmpty(t)) {
                        return@map null
                    }
                    loge("开始请求 "+t)
                    val request = Request.Builder().url(t!!).build()
                    val client = OkHttpClient()
                    var responseCode: Int? = null
                    try {
                        responseCode = client.newCall(request).execute().code()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // responseCode stays null when the call throws IOException. Only a
                    // TimeoutException lets the following retry resubscribe, which re-runs the
                    // whole chain from the order JSON, payment included.
                    responseCode
                }
                .retry { i, e -> i < 2 && e is TimeoutException }
                .subscribe({
                    if (it == 200) {
                        loge("yes 支付宝充值回调成功")
                    } else {
                        loge("noooo 支付宝充值回调失败 错误码 $it")
                    }
                }, { t ->
                    loge("支付宝回调出错${t.message}")
                    RxBus.getInstance().send<Any>(ToastErrorEvent(t.message))
                })

    }
}
