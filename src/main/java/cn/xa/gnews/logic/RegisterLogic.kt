/*
 * Validates the registration form on the caller's thread, then sends the register request on the
 * io scheduler and reports the outcome. On success it shows a toast, posts a
 * RegisterSuccessfulEvent with the username and password through RxBus, then finishes the
 * activity; every failure shows the same user-exists toast.
 */
package cn.xa.gnews.logic

import cn.xa.gnews.app.Constants
import cn.xa.gnews.event.RegisterSuccessfulEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.ui.RegisterActivity
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast

import rx.Observable
import rx.schedulers.Schedulers

class RegisterLogic(val activity: RegisterActivity) : BaseLogic() {

    lateinit var username: String
    /**
     * 用户注册
     *
     * @param username 用户名
     * @param password 密码
     * @param password_confirm 确认密码
     */
    fun register(username: String, password: String, password_confirm: String) {
        // Checks stop at the first failure; the length checks use < 6, so exactly six characters
        // passes.
        if (username == "" || password == "" || password_confirm == "") {
            toast(activity, "请填写完整")
            return
        }
        if (username.length < 6) {
            toast(activity, "账号长度必须大于6个字符")
            return
        }
        if (password != password_confirm) {
            toast(activity, "两次密码不一致")
            return
        }
        if (password.length < 6) {
            toast(activity, "密码长度必须大于6个字符")
            return
        }
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { NetWorkUtils.isNetworkConn(activity) }
                .map {
                    val service = NetManager.createServer(UserApi::class.java)
                    service.registerUser("register", Constants.appID,
                            Constants.appSecret, username,
                            password, password_confirm).execute()
                }
                .map {
                    var result: String? = null
                    if (it.isSuccessful) {
                        result = it.body().string()
                    } else {
                        // A non-success response becomes an error carrying the parsed error body;
                        // with retry(2) that, or any thrown exception, resends the whole
                        // registration up to twice more.
                        throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                    }
                    result
                }
                .retry(2)
                .subscribe({
                    // The toast and the event post go through runOnUiThread, while finish is
                    // called directly from the io thread.
                    activity.runOnUiThread {
                        toast(activity, "恭喜您注册成功！")
                        RxBus.getInstance().send(RegisterSuccessfulEvent(username, password))
                    }
                    activity.finish()
                }, { throwable ->
                    loge("register.error->" + throwable.message)
                    activity.runOnUiThread { toast(activity, "用户已存在") }
                }))


    }

}
