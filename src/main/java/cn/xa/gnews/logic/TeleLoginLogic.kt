/*
 * Drives phone-number login for an Activity: it requests an SMS code, exchanges the number and
 * code for a token, stores that token, then fetches the user record and finishes the Activity.
 * Each network step is an RxJava chain on the io scheduler that runs a Retrofit call
 * synchronously. Each chain turns socket timeouts into TimeoutException so its retry predicate can
 * repeat the call, and turns a null or failed response into an exception for the error callback. A
 * successful login flows telephoneLogin, loginSucceed, the token saves, then getUUIDbyToken, with
 * the shared Constants fields and the telephone property carrying state between them.
 */
package cn.xa.gnews.logic

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.widget.Button

import cn.xa.gnews.app.Constants
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.cache.OutDatabaseUtils
import cn.xa.gnews.entity.LoginSucceedEvent
import cn.xa.gnews.entity.TokenEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.LoginFailureEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus

import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Response

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

/**
 * Holds the Activity used for toasts, preferences, database access and finish(); every chain is
 * added to mSubscriptions from BaseLogic.
 */
class TeleLoginLogic(val mContext: Activity):BaseLogic() {

    /**
     * Upper bound on attempts for each request chain below, checked by the retry predicates; a
     * request's socket timeout reaches them as a TimeoutException.
     */
    private val retryTimes = 2
    /**
     * 获取验证码
     */
    fun sendTeleCode(telephone: String, mGetCodeBtn:Button){
        // Nothing is requested unless the number is both non-empty and passes checkTelephone.
        if (TextUtils.isEmpty(telephone)) {
            toast(mContext ,"请输入手机号")
        } else {
            //判断手机号是否合法
            if (checkTelephone(telephone)) {
                //开启计时器
                loge("sendTeleCode")
                // Starts before the request is sent: 30000 ms in 1000 ms steps, so the button
                // counts down for about 30 s, and constructing the timer already makes the button
                // unclickable.
                val downTime = DownTime(30000, 1000, mGetCodeBtn)
                downTime.start()
                // Unsubscribed with the others in onDestroy, which stops the countdown.
                mSubscriptions.add(Subscriptions.create { downTime.cancel() })
                // Retry resubscribes from just(telephone), so the network check and the whole
                // request run again. If the network check is false the item is dropped and the
                // chain simply completes: neither callback runs, and the countdown keeps going.
                mSubscriptions.add(Observable.just(telephone)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .filter{NetWorkUtils.isNetworkConn(mContext)}
                        .map{
                            try {
                                val api = NetManager.createServer<UserApi>(UserApi::class.java)
                                // The blocking execute() call is why this chain runs on the io
                                // scheduler rather than the UI thread.
                                api.getToken("mobileCode" ,Constants.appID ,Constants.appSecret ,"" ,"" ,telephone ,"").execute()
                            } catch (e: SocketTimeoutException) {
                                // Only this conversion lets the retry predicate accept the
                                // failure. RxJava counts attempts from 1, so with retryTimes 2 one
                                // timeout is retried once and a second timeout reaches the error
                                // callback. Other IOExceptions become null and fail in the next
                                // map without any retry.
                                throw TimeoutException(e.message)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                null
                            }
                        }
                        .map { response ->
                            if(response == null) throw NullPointerException("网络请求失败")
                            if (response.isSuccessful){
                                try {
                                    // An IOException while reading the body yields null, which the
                                    // empty check in the success callback rejects.
                                    response.body()!!.string()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    null
                                }

                            } else {
                                // A non-success response is carried as a NullPointerException
                                // whose message is built from the error body, and it is not
                                // retried.
                                throw NullPointerException(NetWorkUtils.handleErrorBody(response))
                            }
                        }
                        .retry { attempts, e -> return@retry e is TimeoutException && attempts < retryTimes }
                        .subscribe({ s->
                            if (TextUtils.isEmpty(s)){
                                // RxJava's subscriber wrapper sends this throw to the error
                                // callback below, so an empty body also resets the button.
                                throw NullPointerException()
                            } else {
                                // The success callback also runs on io, so the toast is posted to
                                // the UI thread.
                                mContext.runOnUiThread{ toast(mContext,"短信已发送,请查收")
                                }
                            }
                        }, {
                            e -> NetWorkUtils.netErrorHandle(e,mContext)
                            // onFinish() restores the button at once, and cancel() then stops
                            // pending ticks from overwriting its label. This callback runs on the
                            // io thread, so both are posted to the UI thread.
                            mContext.runOnUiThread {
                                downTime.onFinish()
                                downTime.cancel()
                            }
                        }))

            } else {
                toast(mContext,"请输入正确的手机号")
            }
        }
    }

    /**
     * Set only after a successful login response and read by saveTokenInfo() as the database
     * username; reading it before the first assignment throws.
     */
    lateinit var telephone:String
    fun telephoneLogin(telephone: String,code:String){
        if (TextUtils.isEmpty(telephone)) {
            toast(mContext, "请输入手机号")
        } else if (!checkTelephone(telephone)) {
            toast(mContext, "请输入正确的手机号")
        } else if (TextUtils.isEmpty(code)){
            toast(mContext, "请输入验证码")
        } else {
            //进入登录环节
            mSubscriptions.add(Observable.just("")
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .filter { NetWorkUtils.isNetworkConn(mContext) }
                    .map{
                        try {
                            val api = NetManager.prepareRetrofit().create(UserApi::class.java)
                            // The chain has the same structure as sendTeleCode's, but this call
                            // sends both the phone number and the code.
                            api.getToken("mobile" ,Constants.appID ,Constants.appSecret ,"" ,"" ,telephone,code).execute()
                        } catch (e: SocketTimeoutException) {
                            throw TimeoutException(e.message)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    }
                    .map { response ->
                        if(response == null) throw NullPointerException("网络请求失败")
                        if (response.isSuccessful){
                            // Here an unreadable body becomes an empty string, which the success
                            // callback rejects just as a null would be rejected.
                            try {
                                response.body()!!.string()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                ""
                            }

                        } else {
                            throw NullPointerException(NetWorkUtils.handleErrorBody(response))
                        }
                    }
                    .retry { attempts, e -> return@retry e is TimeoutException && attempts < retryTimes }
                    .subscribe({ s->
                        if (TextUtils.isEmpty(s)){
                            throw NullPointerException()
                        } else {
                            // Assigned before loginSucceed because saveTokenInfo() reads it. This
                            // callback, and all that loginSucceed starts synchronously, runs on
                            // the io thread.
                            this.telephone = telephone
                            loginSucceed(s)
                        }
                    }, {
                        e -> NetWorkUtils.netErrorHandle(e,mContext)
                        // Besides the shared error handling, RxBus listeners learn of the failure
                        // with the exception's message, which may be null.
                        RxBus.getInstance().send(LoginFailureEvent(e.message))
                    }))
        }
    }

    private fun loginSucceed(s: String) {
        loge("loginSucceed")
        // Keeps the raw token JSON and its save time, in milliseconds, in preferences before the
        // JSON is parsed.
        saveTokenInfo(s)
        val entity = Gson().fromJson(s, TokenEntity::class.java)
        // Constants is filled first because the cache and database writes below read these fields.
        Constants.token = entity.access_token
        Constants.refreshTime = entity.expires_in
        Constants.refreshToken = entity.refresh_token
        Constants.tokenType = entity.token_type
        loge("获取到Token成功")
        saveTokenInCache()
        saveTokenInfo()
        // Runs last; its chain reports the final outcome and finishes the Activity on success.
        getUUIDbyToken()
    }

    private fun saveTokenInCache() {
        val instance = CacheManager.getInstance()
        instance.putToDatabase("token" ,Constants.token)
        instance.putToDatabase("token_type" ,Constants.tokenType)
        instance.putToDatabase("refresh_time" ,Constants.refreshTime.toString())
        instance.putToDatabase("refresh_token" ,Constants.refreshToken)
        // Seconds since the epoch (for example, 1234567 ms becomes 1234), unlike the milliseconds
        // stored by saveTokenInfo(s); refresh_time holds expires_in unchanged.
        instance.putToDatabase("current_time" ,(System.currentTimeMillis() / 1000).toString())
    }

    fun getUUIDbyToken() {
        // After the retry the chain switches to the main thread, so both callbacks can touch the
        // UI directly.
        mSubscriptions.add(Observable.just("")
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(mContext) }
                .map {
                    try {
                        val server = NetManager.createServer(UserApi::class.java)
                        server.getUUID().execute()
                    } catch (e: SocketTimeoutException) {
                        throw TimeoutException(e.message)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
                .map { response: Response<ResponseBody>? ->
                    if (response == null) {
                        throw NullPointerException("网络请求失败")
                    } else if(response.isSuccessful){
                        try {
                            response.body()!!.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    } else if(response.code() == 401){
                        // A 401 gets the marker message "401", so the error callback can show the
                        // re-login prompt instead of the generic handling.
                        throw NullPointerException("401")
                    }else {
                        throw NullPointerException(NetWorkUtils.handleErrorBody(response))
                    }
                }
                .retry { attempts, e -> return@retry e is TimeoutException && attempts < retryTimes }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    val gson = Gson()
                    // A null body from a failed read throws here inside onNext and ends in the
                    // error callback.
                    loge(s!!)
                    val entity = gson.fromJson(s, UserEntity::class.java)
                    loge("登陆成功 获取到UUID " + entity.uuid)
                    // The user JSON is stored unchanged under userInfo before listeners are
                    // notified and the Activity is finished.
                    mContext.getSharedPreferences("gameNews" ,Context.MODE_PRIVATE).edit()
                            .putString("userInfo" ,s).apply()
                    RxBus.getInstance().send(LoginSucceedEvent(entity))
                    mContext.finish()
                },{ e ->
                    if (e.message == "401"){
                        toast(mContext,"您的账户已经在其它设备登录,需要您重新登录")
                    } else {
                        NetWorkUtils.netErrorHandle(e,mContext)
                    }

                }))
    }

    private fun saveTokenInfo(s: String) {
        // A millisecond time stamp, unlike the second values written to the cache and the
        // database.
        mContext.getSharedPreferences("gameNews", Context.MODE_PRIVATE)
                .edit()
                .putString("token", s)
                .putLong("time", System.currentTimeMillis())
                .apply()
    }


    /**
     * 将Token信息写入数据库,已有该用户则更新,否则新增
     */
    private fun saveTokenInfo() {
        loge("save token info working ")
        // The database work runs on io, and its errors are only logged, so they never reach the
        // user.
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    val db = OutDatabaseUtils.getInstance(mContext)
                    val values = ContentValues()
                    values.put(OutDatabaseUtils.TOKEN, Constants.token)
                    values.put(OutDatabaseUtils.LAST_TIME, (System.currentTimeMillis() / 1000).toString())
                    values.put(OutDatabaseUtils.EXPIRES, Constants.refreshTime)
                    values.put(OutDatabaseUtils.TOKEN_TYPE, Constants.tokenType)
                    values.put(OutDatabaseUtils.REFRESH_TOKEN, Constants.refreshToken)
                    values.put(OutDatabaseUtils.APP_ID, Constants.appID)
                    values.put(OutDatabaseUtils.USERNAME, telephone)
                    // Rows for this number decide between update and insert, and the cursor is
                    // closed before the result moves on.
                    val cursor = db.retrieveByUsername(telephone)
                    var result: Long
                    if (cursor.count > 0) {
                        // The update result is converted to Long so both branches feed the same -1
                        // check.
                        result = db.updateByUsername(telephone, values).toLong()
                        loge("find user so update it the update result is $result")
                    } else {
                        result = db.create(values)
                        loge("no find user so add a new one result is $result")
                    }
                    cursor.close()
                    result
                }.map{
                    // Only -1 counts as a failure; any other value passes as success.
                    if (it.toInt() == -1){
                        loge("save token error on db")
                        throw NullPointerException()
                    }
                }.subscribe({
                    loge("yes we had save token into database ")
                },{
                    e-> loge("save token to db has errors " + e.message)
                }))
    }

    /**
     * 判断手机号是否合法
     */
    private fun checkTelephone(telephone: String): Boolean {
        // Accepts 11 digits whose first is not 0: "13800000001" passes, "138", "-1380000000",
        // "03800000001" and "1380000000a" fail.
        val regex = "^[1-9]\\d{10}$"
        val pattern = Pattern.compile(regex)
        return pattern.matcher(telephone).matches()
    }

    /**
     * Takes the button so ticks can relabel it. The init block disables clicks from construction,
     * and only onFinish enables them again.
     */
    private inner class DownTime(millisInFuture: Long, countDownInterval: Long, private val button: Button) : CountDownTimer(millisInFuture, countDownInterval) {
        init {
            button.isClickable = false
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the time: 29400 ms left shows 29秒后获取. post sends the text
            // change to the button's UI thread.
            button.post { button.text = (millisUntilFinished / 1000).toString() + "秒后获取" }
        }

        override fun onFinish() {
            // Clickable is set directly while the text goes through post. The error callback in
            // sendTeleCode therefore calls this through runOnUiThread.
            button.isClickable = true
            button.post { button.text = ("获取验证码") }
        }
    }
}
