/*
 * Saves the user's nickname, birthday and sex through a UserApi request on an io thread when the
 * network is connected. The response becomes true or an exception carrying the error text. On the
 * main thread, success updates the cached user JSON, sends SaveUserInfoSuccessEvent and finishes
 * the activity. The subscription is added to mSubscriptions from BaseLogic, and errors are only
 * logged.
 */
package cn.xa.gnews.logic

import android.content.Context
import android.support.v4.app.FragmentActivity
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.SaveUserInfoSuccessEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.UserApi
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.loge
import com.google.gson.Gson
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PersonalMessageLogic(val context:Context, val activity: FragmentActivity):BaseLogic(){

    /**
     * Without a connection the filter drops the value, so no request, update or event happens.
     */
    fun saveUserInfo(nickname:String, birthday:String, sex:String){
        mSubscriptions.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .filter{ NetWorkUtils.isNetworkConn(activity) }
                .map { _:String-> NetManager.createServer(UserApi::class.java)
                            .changeUserInfo(nickname, birthday, sex)
                            .execute()}
                .map{
                    // NullPointerException only carries the message to the error callback, so any
                    // result reaching the subscriber is true.
                    if (it==null){
                        throw NullPointerException("网络请求失败")
                    }else if(!it.isSuccessful){
                        throw NullPointerException(NetWorkUtils.handleErrorBody(it))
                    }else{ true }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result->
                    if (result){
                        loge("saveUserInfo success!")
                        // 本地修改个人信息
                        setUserInfo(context,nickname,birthday,sex)

                        // The stored JSON is already updated at this point, so a listener reading
                        // it on this event sees the new values.
                        RxBus.getInstance().send(SaveUserInfoSuccessEvent())
                        activity.finish()
                    }
                },{ t->
                    loge("saveUserInfo.error-->${t.message}")
                }))
    }

    /**
     * Reads, edits and rewrites the JSON under key userInfo in the gameNews preferences, changing
     * only these three fields and keeping the rest of the stored user.
     */
    private fun setUserInfo(context:Context,nickname:String,birthday:String,sex:String){
        val sp = context.getSharedPreferences("gameNews", Context.MODE_PRIVATE)
        val storedJson = sp.getString("userInfo", "")
        val userInfo = Gson().fromJson(storedJson, UserEntity::class.java)
        userInfo.birthday = birthday
        userInfo.nickname = nickname
        userInfo.sex = sex

        val userInfoJson = Gson().toJson(userInfo, UserEntity::class.java)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        sp.edit().putString("userInfo", userInfoJson).apply()
    }
}
