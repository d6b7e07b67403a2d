/*
 * Validates the entered credentials, then runs a login request on an IO thread and delivers the
 * result to the main thread. The stream gets a network check, a blocking token request, a
 * response-to-JSON step and an empty-result filter. Each failure is turned into an exception that
 * reaches NetWorkUtils.netErrorHandle. The subscription is kept in mSubscriptions, and the same
 * set is handed on to loginSucceed.
 */
package cn.xa.gnews.logic

import android.app.Activity
import android.text.TextUtils
import cn.xa.gnews.app.Constants
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.loginSucceed
import cn.xa.gnews.utils.toast
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeoutException

class AccountLoginLogic(val activity: Activity) : BaseLogic() {
    private val retryTimes = 1

    /**
     * The checks run in order and only the first failure is shown. A blank username is reported as
     * missing rather than too short.
     */
    fun accountLogin(username: String, password: String) {
        if (TextUtils.isEmpty(username)) {
            activity.toast("请输入用户名")
        } else if (TextUtils.isEmpty(password)) {
            activity.toast("请输入密码")
        } else if (username.length < 6) {
            activity.toast("请输入超过6位数的的用户名")
        } else if (password.length < 6) {
            activity.toast("密码长度不得少于6位")
        } else {
            // If the network check at the filter fails, the stream completes with no item, so
            // neither the success toast nor the error handler runs.
            mSubscriptions.add(
                    Observable.just("")
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.schedulers.Schedulers.io())
                            .filter(Func1<String, Boolean> { NetWorkUtils.isNetworkConn(activity) })
                            .map<Response<ResponseBody>>(Func1 { _ ->
                                var loginResp: Response<ResponseBody>? = null
                                // An IOException is swallowed here and a null response is passed
                                // on to the next map.
                                try {
                                    val api = NetManager.createServer(UserApi::class.java)
                                    loginResp = api.getToken("password", Constants.appID, Constants.appSecret,
                                            username, password, "", "").execute()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                loginResp
                            })
                            .map<String>(Func1 {
                                // A null response becomes an exception carrying a message, so the
                                // error callback shows it.
                                if (it == null) {
                                    throw NullPointerException("网络请求失败")
                                }
                                if (!it.isSuccessful()) {
                                    throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                                } else {
                                    var tokenJson: String? = null
                                    try {
                                        // If reading the body fails, null flows on and the filter
                                        // below drops it, ending the stream silently.
                                        tokenJson = it.body().string()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                    tokenJson
                                }
                            })
                            .filter(Func1<String, Boolean> { TextUtils.isEmpty(it).not() })
                            // retry only on timeouts, up to retryTimes
                            .retry(rx.functions.Func2<Int, Throwable, Boolean> { attempts, error -> error is TimeoutException && attempts < retryTimes })
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe({ tokenJson ->
                                activity.toast("登录成功！")
                                // Runs on the main thread because of the observeOn call just
                                // above.
                                loginSucceed(tokenJson, activity, mSubscriptions, username)
                            }, { error -> NetWorkUtils.netErrorHandle(error, activity) })
            )
        }

    }
}
