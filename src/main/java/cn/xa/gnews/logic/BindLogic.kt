/*
 * Binds a phone number or email to the account and requests the verification codes for it. Each
 * bind validates its input, shows a progress dialog and sends a request through a
 * NetManager-created UserApi. On success it toasts, posts a BindSucceedEvent on RxBus and finishes
 * the activity. A 422 response is parsed with Gson and its first field error is toasted.
 * Requesting a code locks the given button behind a 30-second countdown, and every request and
 * countdown is held in one CompositeSubscription that onDestroy stops.
 */
package cn.xa.gnews.logic

import android.app.ProgressDialog
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Button
import cn.xa.gnews.app.Constants
import cn.xa.gnews.entity.BindEmailEntity
import cn.xa.gnews.entity.BindErrorEntity
import cn.xa.gnews.entity.BindTelephoneEntity
import cn.xa.gnews.entity.CommonTokenEntity
import cn.xa.gnews.event.BindSucceedEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.rxFlow
import cn.xa.gnews.utils.toast
import com.google.gson.Gson
import okhttp3.ResponseBody
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

/**
 * The activity hosts dialogs and toasts and is finished on success; the button is disabled and
 * relabelled by the countdown.
 */
class BindLogic(val mContext: AppCompatActivity, val bind_getCode: Button) {

    /**
     * Shared by every request and countdown started here, so one unsubscribe in onDestroy stops
     * them all.
     */
    private val mSub: CompositeSubscription = CompositeSubscription()

    /**
     * 绑定
     */
    fun bind(account: String, code: String, isTelephone: Boolean) {
        // The flag selects the endpoint, the request tag, the event flag and which error list is
        // read; account and code pass through unchanged.
        if (isTelephone) {
            bindTelephone(account, code)
        } else {
            bindEmail(account, code)
        }
    }

    /**
     * 绑定邮箱
     *
     * @param account 邮箱
     * @param code    code码
     */
    private fun bindEmail(account: String, code: String) {
        // The empty checks run before any dialog or network work, so a blank field costs only a
        // toast. TextUtils.isEmpty accepts null or "" but does not trim, so a string of spaces
        // passes.
        if (TextUtils.isEmpty(account)) {
            toast(mContext, "请输入您的email")
        } else if (TextUtils.isEmpty(code)) {
            toast(mContext, "请输入验证码")
        } else {
            val progress = ProgressDialog(mContext)
            progress.setMessage("正在为您绑定邮箱...")
            progress.show()

            val request = BindEmailEntity("email", account, code)
            mSub.add(rxFlow(NetManager.createServer(UserApi::class.java).bindEmail(request))
                    .subscribe({ response ->
                        progress.dismiss()
                        if (response.isSuccessful) {
                            toast(mContext, "邮箱绑定成功")
                            // The event is sent before finish so that listeners receive the new
                            // email as the activity closes; false in the event marks an email
                            // binding.
                            RxBus.getInstance().send(BindSucceedEvent(account, false))

                            mContext.finish()
                        } else {
                            // Only a 422 response is read for per-field error messages.
                            if (response.code() == 422) {
                                bindDefeated(response.errorBody(), false)
                            }
                        }
                    }) { throwable -> progress.dismiss(); toast(mContext, throwable.message!!) })
        }
    }

    /**
     * 绑定失败
     *
     * @param responseBody 错误响应体
     */
    private fun bindDefeated(responseBody: ResponseBody?, isTelephone: Boolean) {
        // ResponseBody.string() reads the whole body and can be consumed only once.
        val json = responseBody!!.string()
        val gson = Gson()
        val entity = gson.fromJson(json, BindErrorEntity::class.java)
        if (isTelephone) {
            // Only the first message is shown, so a list of two mobile errors toasts just the
            // first.
            toast(mContext, entity.errors.mobile[0])
        } else {
            toast(mContext, entity.errors.email[0])
        }
    }

    /**
     * 绑定手机
     *
     * @param account 手机号
     * @param code    验证码
     */
    private fun bindTelephone(account: String, code: String) {
        if (TextUtils.isEmpty(account)) {
            toast(mContext, "请输入您的手机号")
        } else if (TextUtils.isEmpty(code)) {
            toast(mContext, "输入验证码")
        } else {
            val progress = ProgressDialog(mContext)
            progress.setMessage("正在为您绑定手机...")
            progress.show()

            val request = BindTelephoneEntity("mobile", account, code)
            mSub.add(rxFlow(NetManager.createServer(UserApi::class.java).bindTelephone(request)
            ).subscribe({ response ->
                progress.dismiss()
                if (response.isSuccessful) {
                    toast(mContext, "手机绑定成功")
                    // Here true in the event marks a phone binding, the mirror of the false sent
                    // by bindEmail.
                    RxBus.getInstance().send(BindSucceedEvent(account, true))

                    mContext.finish()
                } else {
                    if (response.code() == 422) {
                        bindDefeated(response.errorBody(), true)
                    }
                }
            }) { throwable -> progress.dismiss(); toast(mContext, throwable.message!!) })
        }
    }

    /**
     * 发送验证码
     */
    fun getCode(account: String, isTelephone: Boolean) {
        //判断用户输入的是手机号还是邮箱
        if (isTelephone) {
            getTelephoneCode(account)
        } else {
            getEmailCode(account)
        }
    }

    //邮箱获取code码
    private fun getEmailCode(account: String) {
        if (TextUtils.isEmpty(account)) {
            toast(mContext, "请输入您的email")
        } else {
            //倒计时
            val downTime = DownTime(30000, 1000)
            // With 30000 ms and a 1000 ms interval, the label counts down by whole seconds from
            // about 30 until onFinish restores the button. The timer starts before the request, so
            // the button stays locked for the full period even if sending fails.
            downTime.start()
            // Wrapping cancel as a subscription lets onDestroy stop the timer together with the
            // network calls.
            mSub.add(Subscriptions.create { downTime.cancel() })

            val progress = ProgressDialog(mContext)
            progress.setMessage("正在发送数据...")
            progress.show()

            // Only the type tag, the app credentials and the account carry values in this request.
            val request = CommonTokenEntity("emailCode",
                    Constants.appID,
                    Constants.appSecret,
                    "",
                    "",
                    account,
                    "")        //直接传空
            mSub.add(rxFlow(NetManager.createServer(UserApi::class.java).sendCode(request))
                    .subscribe({ response ->
                        progress.dismiss()
                        if (response.isSuccessful) {
                            toast(mContext, "验证码发送成功，请到邮箱查收")

                        }
                    }) { throwable -> progress.dismiss(); toast(mContext, throwable.message!!) })
        }
    }

    //手机获取code码
    private fun getTelephoneCode(account: String) {
        if (TextUtils.isEmpty(account)) {
            toast(mContext, "请输入您的手机号")
        } else {
            //倒计时
            val downTime = DownTime(30000, 1000)
            downTime.start()
            mSub.add(Subscriptions.create { downTime.cancel() })

            val progress = ProgressDialog(mContext)
            progress.setMessage("正在发送数据...")
            progress.show()

            // This is the same request shape as the email one, differing only in the type tag.
            val request = CommonTokenEntity("mobileCode",
                    Constants.appID,
                    Constants.appSecret,
                    "",
                    "",
                    account,
                    "")        //直接传空
            mSub.add(rxFlow(NetManager.createServer(UserApi::class.java).sendCode(request))
                    .subscribe({ response ->
                        progress.dismiss()
                        if (response.isSuccessful) {
                            toast(mContext, "手机验证码发送成功")
                        }
                    }) { throwable -> progress.dismiss(); toast(mContext, throwable.message!!) })
        }
    }

    //倒计时
    internal inner class DownTime(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the value, so 29400 ms left shows as 29. The post call
            // queues the text change on the button's UI thread.
            bind_getCode.post { bind_getCode.text = (millisUntilFinished / 1000).toString() + "秒后获取" }
        }

        override fun onFinish() {
            // Clickability is restored here so that a new code can be requested once the countdown
            // ends.
            bind_getCode.isClickable = true
            bind_getCode.post { bind_getCode.text = "获取验证码" }
        }

        init {
            // This runs on construction, so the button is locked as soon as a timer is created,
            // even before start is called.
            bind_getCode.isClickable = false
        }
    }

    fun onDestroy() {
        // Drops pending request callbacks so they never toast or finish an activity that has been
        // destroyed, and cancels a running countdown. Later adds to mSub are unsubscribed at once.
        mSub.unsubscribe()
    }
}
