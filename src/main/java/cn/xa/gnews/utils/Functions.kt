/*
 * Gathers the app's shared helpers: logging and toasts, a loading spinner, WebView teardown, an
 * HTML size rewrite, an image URL check, and the login token flow. After a login response arrives,
 * loginSucceed parses the token into the global Constants fields. It then copies them to shared
 * preferences, the key-value cache and the account table, and finally requests the user record on
 * a background thread. SharedPreferences file "gameNews" is shared by getUserJson, setToken and
 * the login path. initToken and setToken refill Constants from the cache or preferences at a later
 * start.
 */
package cn.xa.gnews.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import cn.xa.gnews.app.Constants
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.cache.OutDatabaseUtils
import cn.xa.gnews.entity.LoginSucceedEvent
import cn.xa.gnews.entity.TokenEntity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import com.google.gson.Gson
import rx.Observable
import rx.subscriptions.CompositeSubscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

fun loge(str: String) {
    Log.e("gameNews", str)
}

@JvmName("logeOf")
fun String.loge() = loge(this)

fun toast(context: Context, str: String) {
    Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
}

/**
 * A null receiver fails at the !! with a NullPointerException before any toast is built.
 */
@JvmName("toastOn")
fun Context?.toast(str: String) = toast(this!!, str)

fun getUserJson(context: Context): String {
    // Returns "" when no user record has been stored yet; the record is written by getUUIDbyToken
    // after a successful lookup.
    return context.getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("userInfo", "")
}

@JvmName("userJsonOf")
fun Context.getUserJson() = getUserJson(this)

/**
 * Reads back the raw login response that saveTokenInfo(responseStr, activity) stored under
 * "token". Only the access token and its type are restored; refresh data stays untouched.
 */
fun setToken(context: Context) {
    val strJson = context.getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("token", "")
    val tokenEntity = Gson().fromJson<TokenEntity>(strJson, TokenEntity::class.java)
    Constants.token = tokenEntity.access_token
    Constants.tokenType = tokenEntity.token_type
}
/**
 * Work subscribed through this runs on the IO scheduler and delivers results on the main thread,
 * so callers can touch views in their subscribers.
 */
fun <S> rxFlow(o: Observable<S>): Observable<S> {
   return o.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * 释放WebView，自动解绑，释放内存
 */
fun destroyWebView(mWebView: WebView) {
    // The WebView is removed from its parent before it is destroyed, so the layout no longer holds
    // a reference to it.
    val mParent = mWebView.parent
    if (mParent != null) {
        (mParent as ViewGroup).removeView(mWebView)
    }
    mWebView.stopLoading()
    mWebView.settings.javaScriptEnabled = false
    mWebView.clearHistory()
    mWebView.clearView()
    mWebView.removeAllViews()
    // Any error thrown by destroy() is swallowed, so teardown never fails the caller.
    try {
        mWebView.destroy()
    } catch (e: Throwable) {
    }

}

/**
 * Hides the list and shows the loading area, then spins loading_img around its own centre, one
 * turn every 2000 ms.
 */
fun showLoading(recyclerLayout: LinearLayout, loading_layout: LinearLayout, loading_img: ImageView) {
    recyclerLayout.visibility = View.GONE
    loading_layout.visibility = View.VISIBLE
    val rotateAnimation = RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
    // Kotlin clamps Float.MAX_VALUE to Int.MAX_VALUE here, so the spin effectively repeats until
    // dismissLoading hides the image.
    rotateAnimation.repeatCount = java.lang.Float.MAX_VALUE.toInt()
    rotateAnimation.fillBefore = true
    rotateAnimation.fillAfter = true
    rotateAnimation.repeatMode = RotateAnimation.RESTART
    rotateAnimation.duration = 2000L
    rotateAnimation.interpolator = LinearInterpolator()
    // The image is shown and animated 10 ms later, after the visibility change above has been
    // posted.
    loading_img.postDelayed({
        loading_img.visibility = View.VISIBLE
        loading_img.startAnimation(rotateAnimation)
    }, 10)
}

/**
 * Reverses showLoading by hiding both loading views and restoring the list.
 */
fun dismissLoading(recyclerView_layout: LinearLayout, loading_layout: LinearLayout, loading_img: ImageView) {
    loading_layout.visibility = View.GONE
    loading_img.visibility = View.GONE
    recyclerView_layout.visibility = View.VISIBLE
}

/**
 * The order matters: Constants must be filled before saveTokenInCache and the database save read
 * from it. The UUID request is sent last, with the new token already set.
 */
fun loginSucceed(responseStr: String, activity: Activity, subscription: CompositeSubscription, username: String) {
    saveTokenInfo(responseStr, activity)
    val tokenEntity = Gson().fromJson<TokenEntity>(responseStr, TokenEntity::class.java)
    loge("token" + tokenEntity.access_token)
    Constants.token = tokenEntity.access_token
    Constants.refreshTime = tokenEntity.expires_in
    Constants.tokenType = tokenEntity.token_type
    Constants.refreshToken = tokenEntity.refresh_token
    loge("获取到Token成功 >>>>>" + Constants.token)
    //将Token缓存
    saveTokenInCache()
    //将Token保存到本地数据库中
    saveTokenInfo(subscription, activity, username)
    //获取UUID
    getUUIDbyToken(activity, subscription)
}

/**
 * Stores each token field as text. current_time is in seconds (e.g. 1700000000123 ms becomes
 * "1700000000"), which is the unit initToken compares against refresh_time.
 */
private fun saveTokenInCache() {
    val cacheManager = CacheManager.getInstance()
    cacheManager.putToDatabase("token", Constants.token)
    cacheManager.putToDatabase("token_type", Constants.tokenType)
    cacheManager.putToDatabase("refresh_time", Constants.refreshTime.toString())
    cacheManager.putToDatabase("refresh_token", Constants.refreshToken)
    cacheManager.putToDatabase("current_time",
            (System.currentTimeMillis() / 1000).toString())
}

/**
 * 请求拿到UUID
 */
fun getUUIDbyToken(activity: Activity, subscription: CompositeSubscription) {
    // With no network the filter drops the only item, so the stream completes without calling
    // either subscriber callback.
    subscription.add(
            Observable.just("")
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .filter { NetWorkUtils.isNetworkConn(activity) }
                    .map {
                        try {
                            // An IOException becomes a null response, which the next step turns
                            // into an error.
                            NetManager.createServer(UserApi::class.java).getUUID().execute()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    }
                    .map {
                       it?: throw NullPointerException("网络请求失败")
                        if (it.isSuccessful) {
                            try {
                                it.body().string()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            // A 401 is signalled by an exception whose message is exactly "401";
                            // the error callback below matches on that text to show the re-login
                            // message.
                            if (it.code() == 401) {
                                throw NullPointerException("401")
                            } else {
                                throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                            }
                        }
                    }.retry { attempts, error -> error is TimeoutException && attempts < 2 }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loge(it!!)
                        val userEntity = Gson().fromJson<UserEntity>(it, UserEntity::class.java)
                        loge("登陆成功 获取到UUID " + userEntity.uuid)
                        // The raw user JSON is saved here, which is what getUserJson later
                        // returns.
                        activity.getSharedPreferences("gameNews", Context.MODE_PRIVATE)
                                .edit()
                                .putString("userInfo", it)
                                .apply()
                        RxBus.getInstance().send(LoginSucceedEvent(userEntity))
                        // The login screen closes only after the LoginSucceedEvent has been
                        // posted.
                        activity.finish()
                    }, {
                        if (it.message == "401") {
                            activity.runOnUiThread {
                                toast(activity, "您的账户已经在其它设备登录,需要您重新登录")
                            }

                        } else {
                            NetWorkUtils.netErrorHandle(it, activity)
                        }
                    })


    )
}

/**
 * Keeps the full login response JSON for setToken, together with the save time in milliseconds.
 */
private fun saveTokenInfo(responseStr: String, activity: Activity) {
    activity.getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit().putString("token", responseStr)
            .putLong("time", System.currentTimeMillis())
            .apply()
}

/**
 * Upserts the token row for this username in the account table: it updates the row if the username
 * lookup finds one, otherwise it inserts a new row. The work runs on the IO scheduler, and
 * failures are only logged.
 */
private fun saveTokenInfo(subscription: CompositeSubscription, activity: Activity, username: String) {
    loge("save token info working ")
    subscription.add(
            Observable.just("")
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val outDatabaseUtils = OutDatabaseUtils.getInstance(activity)
                        val contentValues = ContentValues()
                        contentValues.put(OutDatabaseUtils.TOKEN, Constants.token)
                        contentValues.put(OutDatabaseUtils.LAST_TIME,
                                ((System.currentTimeMillis() / 1000).toString()))
                        contentValues.put(OutDatabaseUtils.EXPIRES, Constants.refreshTime)
                        contentValues.put(OutDatabaseUtils.TOKEN_TYPE, Constants.tokenType)
                        contentValues.put(OutDatabaseUtils.REFRESH_TOKEN, Constants.refreshToken)
                        contentValues.put(OutDatabaseUtils.APP_ID, Constants.appID)
                        contentValues.put(OutDatabaseUtils.USERNAME, username)
                        val cursor = outDatabaseUtils.retrieveByUsername(username)
                        val result = if (cursor.count > 0) {
                            val updateByUsername=outDatabaseUtils.updateByUsername(username, contentValues)
                            loge("find user so update it the update result is $updateByUsername")
                            updateByUsername
                        } else {
                            val create = outDatabaseUtils.create(contentValues)
                            loge("no find user so add a new one result is $create")
                            create
                        }
                        // The cursor is needed only for its count and is closed before the result
                        // is passed on.
                        cursor.close()
                        result
                    }
                    .map {
                        // The code treats -1 from update or create as a failed write and turns it
                        // into an error so the failure callback logs it.
                        if (it.toInt() == -1) {
                            loge("save token error on db")
                            throw NullPointerException()
                        }
                    }
                    .subscribe({
                        loge("yes we had save token into database ")
                    }, {
                        loge("save token to db has errors " + it.message)
                    })
    )
}

/**
 * Restores the cached token into Constants only when all four fields are non-empty and the token
 * is still within its lifetime. Otherwise Constants are left unchanged.
 */
fun initToken() {
    val cacheManager = CacheManager.getInstance()
    val token = cacheManager.getFromDatabase("token")
    val token_type = cacheManager.getFromDatabase("token_type")
    val refresh_time = cacheManager.getFromDatabase("refresh_time")
    val refresh_token = cacheManager.getFromDatabase("refresh_token")
    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(token_type) && !TextUtils.isEmpty(refresh_token) && !TextUtils.isEmpty(refresh_time)) {
        //有缓存
        val fromDatabase = cacheManager.getFromDatabase("current_time")?:throw NullPointerException()
        val currentTime = Integer.parseInt(fromDatabase)
        val timeNow = System.currentTimeMillis() / 1000
        val refreshTime = Integer.parseInt(refresh_time?: throw NullPointerException())
        // Example: current_time 1000, refresh_time 7200, now 5000 gives 4000 ≤ 7200, so the token
        // is restored; at now 9000 the elapsed 8000 exceeds 7200 and nothing is set.
        if (timeNow - currentTime <= refreshTime) {
            Constants.token = token
            Constants.tokenType = token_type
            Constants.refreshToken = refresh_token
            Constants.refreshTime = refreshTime
            loge("从缓存中读取到了之前的token信息")
        }
    }
}


fun reformatImageSize(str: String): String {
    // A width in px, with the height that follows it in the same style, e.g.
    // "width:800px;height:600px". Each match is written back with both halved when wider than 400.
    val p = Pattern.compile("width:\\s*\\d+px(;\\s*height:\\s*\\d+px)?")
    val m = p.matcher(str)
    val out = StringBuffer()
    while (m.find()) {
        var group = m.group()
        loge("group->" + group)
        val p2 = Pattern.compile("\\d+")
        val m2 = p2.matcher(group)
        // The first number in the match is always the width, because the pattern starts with
        // "width:".
        if (m2.find()) {
            val widthGroup = m2.group()
            loge("widthGroup->" + widthGroup)
            val widthPX = Integer.parseInt(widthGroup)
            // Example: "width:800px;height:600px" becomes "width:400px;height:300px". A width of
            // exactly 400 is left as is, and a match without a height only has its width halved.
            if (widthPX > 400) {
                group = m2.replaceFirst("${widthPX / 2}")
                val p3 = Pattern.compile("height:\\s*(\\d+)")
                val m3 = p3.matcher(group)
                if (m3.find()) {
                    val heightGroup = m3.group(1)
                    loge("heightGroup->" + heightGroup)
                    val heightPX = Integer.parseInt(heightGroup)
                    group = m3.replaceFirst("height:${heightPX / 2}")
                }
            }
        }
        // appendReplacement copies the text between matches into out, and appendTail adds whatever
        // follows the last match.
        m.appendReplacement(out, group)
        Log.e("groupCount=" + m.groupCount(), "group=" + group)
    }
    return m.appendTail(out).toString()
}

/**
 * True only when "uploads" is followed by non-space characters and a lowercase jpg, jpeg, png or
 * gif extension at the very end. For example, "…/uploads/a.png" matches, while
 * "…/uploads/a.png?x=1" and "…/uploads/a.PNG" do not.
 */
fun judgeIsImage(url: String): Boolean{
    val p = Pattern.compile("uploads\\S+\\.(jpg|jpeg|png|gif)$")
    val m = p.matcher(url)
    return m.find()
}
