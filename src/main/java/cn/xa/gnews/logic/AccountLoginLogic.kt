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
import u784.u780_2
import u784.u780.u782_2
import u783.u78a
import java.io.IOException
import java.util.concurrent.TimeoutException

class AccountLoginLogic(val activity: Activity) : BaseLogic() {
    /**
     * Compared with the attempt count in the timeout predicate below, so only TimeoutException is
     * retried, up to this limit.
     */
    private val retryTimes = 1

    /**
     * Checks run in order and only the first failure is shown. Lengths of exactly 6 pass, and
     * nothing is sent until all checks pass.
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
            mSubscriptions.`֏`(
                    u780_2.ؠ("")
                            .ؠ(u784.u784.u58f_2.ؠ())
                            .`֏`(u784.u784.u58f_2.ؠ())
                            .`֏`(u782_2<String, Boolean> { NetWorkUtils.isNetworkConn(activity) })
                            .ؠ<u78a<ResponseBody>>(u782_2 { it1 ->
                                var loginResp: u78a<ResponseBody>? = null
                                try {
                                    val api = NetManager.createServer(UserApi::class.java)
                                    loginResp = api.getToken("password", Constants.appID, Constants.appSecret,
                                            username, password, "", "").`֏`()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                loginResp
                            })
                            .ؠ<String>(u782_2 {
                                // A null response means the call above caught an IOException;
                                // throwing here turns it into an error carrying this message
                                // instead of passing null on.
                                if (it == null) {
                                    throw NullPointerException("网络请求失败")
                                }
                                // On an unsuccessful response the parsed error body becomes the
                                // exception message.
                                if (!it.ހ()) {
                                    throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                                } else {
                                    var tokenJson: String? = null
                                    try {
                                        // Reading the body can fail with an IOException, leaving
                                        // tokenJson null, which the emptiness check below drops.
                                        tokenJson = it.ށ().string()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                    tokenJson
                                }
                            })
                            .`֏`(u782_2<String, Boolean> { TextUtils.isEmpty(it).not() })
                            // retry only on timeouts, up to retryTimes
                            .`֏`(u784.u780.u783_2<Int, Throwable, Boolean> { t1, t2 -> t2 is TimeoutException && t1 < retryTimes })
                            .`֏`(u784.u58f.u620.u58f_2.`֏`())
                            .`֏`({ tokenJson ->
                                activity.toast("登录成功！")
                                loginSucceed(tokenJson, activity, mSubscriptions, username)
                            }, { error -> NetWorkUtils.netErrorHandle(error, activity) })
            )
        }

    }
}
