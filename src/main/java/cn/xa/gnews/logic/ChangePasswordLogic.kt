/*
 * Checks the three password fields, sends the change request on an IO thread, and on success logs
 * in again with the new password. changePassword calls login only after the server accepts the
 * change, and both chains are added to mSubscriptions. Callbacks in changePassword run on a
 * background thread, so its toasts go through runOnUiThread, while login switches to the main
 * thread with observeOn. A 401 reply opens AccountLoginActivity and finishes the current screen.
 */
package cn.xa.gnews.logic

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import cn.xa.gnews.app.Constants
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.loginSucceed
import cn.xa.gnews.utils.toast
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeoutException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 用于修改密码的处理逻辑
 */
class ChangePasswordLogic(val activity: FragmentActivity) : BaseLogic() {
    /**
     * The checks run in order, so only the first failing rule is toasted: an empty field, then
     * mismatched new passwords, then a new password under 6 characters (5 is rejected, 6 passes).
     */
    fun changePassword(oldPassword: String, newPassword: String, newPassword_confirmation: String) {
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPassword_confirmation)) {
            activity.toast("请填写完整")
        } else {
            if (newPassword != newPassword_confirmation) {
                activity.toast("两次新密码输入不一致")
            } else {
                if (newPassword.length < 6) {
                    activity.toast("新密码长度应不小于6位")
                } else {
                    // The empty string only starts the chain; if the network check fails, nothing
                    // is emitted and neither callback runs, so the user gets no message.
                    mSubscriptions.add(Observable.just("")
                            .observeOn(Schedulers.io())
                            .subscribeOn(Schedulers.io())
                            .filter { NetWorkUtils.isNetworkConn(activity) }
                            .map {
                                // execute() blocks the IO thread; if it throws, retry(2)
                                // resubscribes up to two more times, so at most three requests are
                                // sent before the error callback reports it.
                                NetManager.createServer(UserApi::class.java)
                                        .changePassword(oldPassword, newPassword, newPassword_confirmation, "username").execute()
                            }
                            .retry(2)
                            .subscribe(
                                    { result: Response<ResponseBody> ->
                                        if (result.isSuccessful) {
                                            // UI work is posted to the main thread; login then
                                            // starts a second request using the new password.
                                            activity.runOnUiThread {
                                                activity.toast("密码修改成功！")
                                                login(newPassword)
                                            }
                                        } else {
                                            when (result.code()) {
                                                401 -> {
                                                    activity.runOnUiThread {
                                                        activity.toast("登录凭证过期，请重新登录")
                                                        activity?.let {
                                                            activity.startActivity(Intent(it, AccountLoginActivity::class.java))
                                                            activity.finish()
                                                        }
                                                    }
                                                }
                                                else -> {
                                                    // Throwing inside the success callback passes the
                                                    // error-body message to the error callback below,
                                                    // which toasts it; retry sits upstream, so the
                                                    // request is not repeated here.
                                                    throw NullPointerException(NetWorkUtils.handleErrorBody(result))
                                                }
                                            }
                                        }
                                    }, { e ->
                                loge("register.error->" + e.message)
                                activity.runOnUiThread {
                                    activity.toast("密码修改失败，错误原因:" + e.message)
                                }
                            }
                            ))
                }
            }
        }
    }

    //自行异步登录
    internal fun login(newPassword: String) {
        // The stored user JSON is parsed only for the username used in the token request.
        val userJson = getUserJson(activity)
        val user = Gson().fromJson<UserEntity>(userJson, UserEntity::class.java)
        // Only a TimeoutException triggers a retry, and only while attempts is below 2; other
        // errors go to netErrorHandle, and an empty token body ends the chain with no callback.
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(activity) }
                .map {
                    // An IOException becomes null so the next step reports it as a network
                    // failure.
                    try {
                        NetManager.createServer(UserApi::class.java)
                                .getToken("password", Constants.appID, Constants.appSecret, user.username, newPassword, "", "").execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
                .map { response ->
                    if (response == null) {
                        throw  NullPointerException("网络请求失败")
                    }
                    if (!response.isSuccessful) {
                        throw  NullPointerException(NetWorkUtils.handleErrorBody(response))
                    }
                    // If reading the body fails, that becomes a "网络请求失败" error as well.
                    try {
                        response.body().string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw  NullPointerException("网络请求失败")
                    }
                }
                .filter { !TextUtils.isEmpty(it) }
                .retry { attempts, throwable -> throwable is TimeoutException && attempts < 2 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { token ->
                            activity.toast("登录成功！")
                            // The success callback runs on the main thread; the token is saved
                            // through loginSucceed before the activity is finished.
                            loginSucceed(token!!, activity, mSubscriptions, user.username)
                            activity.finish()
                        }
                        ,
                        { e -> NetWorkUtils.netErrorHandle(e, activity) }
                )
        )
    }
}
