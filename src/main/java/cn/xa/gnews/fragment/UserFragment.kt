/*
 * Shows the signed-in user's profile (name, avatar, phone, email, balance) and sends each profile
 * action either to its screen or to login. The root view is inflated once and kept in inflate, and
 * on the first onViewCreated the isLoaded flag lets listeners and the RxBus subscription be set up
 * only once. Each onResume re-reads the stored user JSON and redraws the profile. Bus events for
 * binding, login, saving, registering and payment update the views, and for bind and pay the
 * stored JSON too. Logging out resets the views, clears cached credentials and broadcasts
 * UnregisterUserEvent.
 */
package cn.xa.gnews.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.xa.gnews.R
import cn.xa.gnews.app.Constants
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.entity.LoginSucceedEvent
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.event.BindSucceedEvent
import cn.xa.gnews.event.PaySucceed
import cn.xa.gnews.event.RegisterSuccessfulEvent
import cn.xa.gnews.event.SaveUserInfoSuccessEvent
import cn.xa.gnews.event.UnregisterUserEvent
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.ui.BindActivity
import cn.xa.gnews.ui.CollectActivity
import cn.xa.gnews.ui.MyBillActivity
import cn.xa.gnews.ui.MyGiftActivity
import cn.xa.gnews.ui.RechargeActivity
import cn.xa.gnews.ui.UserMessageActivity
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_user.*
import rx.Subscription

/**
 * 用户
 */
class UserFragment : BaseFragment() {

    /**
     * The user last drawn, set by initData or by a LoginSucceedEvent; the bind and pay handlers
     * parse their own copy from storage instead.
     */
    var userEntity: UserEntity? = null
    var isLoaded = false  //数据加载状态,false:未加载过数据，true:已加载过数据
    /**
     * Bus subscription made once in registerRxBus and ended in onDestroy, so it lives as long as
     * the fragment instance, not its view.
     */
    private lateinit var mRxBus: Subscription
    /**
     * Root view inflated on the first onCreateView and returned again on later calls, so synthetic
     * view lookups keep reaching the same widgets.
     */
    lateinit var inflate: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        "onCreateView".loge()
        // After the first load isLoaded is true, so no new view is inflated and the cached one is
        // returned.
        if (!isLoaded) {
            inflate = inflater.inflate(R.layout.fragment_user, container, false)
        }
        return inflate
    }

    override fun onResume() {
        super.onResume()
        "onResume".loge()
        // Runs on every resume, so returning from login, bind or recharge screens redraws the
        // profile from whatever is stored now.
        initData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        "onViewCreated".loge()
        // The guard keeps listeners and the bus subscription from being registered twice when the
        // cached view is created again.
        if (!isLoaded) {
            isLoaded = true
            // The exit button starts visible only if a user JSON is stored, that is, someone is
            // logged in.
            if (TextUtils.isEmpty(context!!.getUserJson())) {
                user_exit.visibility = View.GONE
            } else {
                user_exit.visibility = View.VISIBLE
            }
            setAction()
            registerRxBus()
        }
    }

    private fun registerRxBus() {
        mRxBus = RxBus.getInstance()
            .toObservable()
            .subscribe {
                // Each event is matched by type; other event types reach this block and are
                // ignored.
                when (it) {
                    is BindSucceedEvent -> {
                        val userEntity = Gson().fromJson<UserEntity>(context!!.getUserJson(), UserEntity::class.java)
                        // isTelephone picks the field: true writes the account to the mobile view
                        // and field, false to the email ones.
                        if (it.isTelephone) {
                            user_mobile.text = it.account
                            userEntity.mobile = it.account
                        } else {
                            user_email.text = it.account
                            userEntity.email = it.account
                        }
                        // Kept in the stored user, which every later reload (initData) shows.
                        val userInfo = Gson().toJson(userEntity, UserEntity::class.java)
                        context!!.getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit().putString("userInfo", userInfo).apply()
                    }
                    is LoginSucceedEvent -> {
                        // Applied only while the fragment is visible; otherwise the next onResume
                        // redraws from storage through initData.
                        if (isVisible) {
                            userEntity = it.entity
                            setUserInfo(userEntity!!)
                        }
                    }
                    is SaveUserInfoSuccessEvent -> {
                        initData()
                    }
                    is RegisterSuccessfulEvent -> {
                        initData()
                    }
                    is PaySucceed -> {
                        val gson = Gson()
                        val userEntity = gson.fromJson<UserEntity>(context!!.getUserJson(), UserEntity::class.java)
                        // The paid amount goes through toInt and is added to the stored balance,
                        // for example a balance of 100 and a payment converting to 30 gives 130,
                        // both shown and saved.
                        userEntity.money += it.payMoney.toInt()
                        // The text is set inside runOnUiThread, so the view is changed on the main
                        // thread wherever the event is delivered.
                        activity!!.runOnUiThread { user_money.text = "" + userEntity.money }
                        val userInfo = Gson().toJson(userEntity, UserEntity::class.java)
                        context!!.getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit().putString("userInfo", userInfo).apply()
                    }
                }
            }
    }

    private fun setAction() {
        // Profile, gift and bill buttons treat a non-empty stored user JSON as logged in, while
        // recharge and bind check Constants.token.
        user_layout_login.setOnClickListener {
            val userJson = context!!.getUserJson()
            if (!TextUtils.isEmpty(userJson)) {
                startActivity(Intent(context, UserMessageActivity::class.java))
            } else {
                startActivity(Intent(context, AccountLoginActivity::class.java))
            }
        }
        user_recharge.setOnClickListener {
            if (!TextUtils.isEmpty(Constants.token)) {
                val intent = Intent(activity, RechargeActivity::class.java)
                activity!!.startActivity(intent)
            } else {
                startActivity(Intent(activity, AccountLoginActivity::class.java))
                context!!.toast("请先登录")
            }
        }
        user_bindTelephone.setOnClickListener {
            if (!TextUtils.isEmpty(Constants.token)) {
                // Started without the isTelephone extra, unlike the email button, which passes
                // false.
                val intent = Intent(activity, BindActivity::class.java)
                activity!!.startActivity(intent)
            } else {
                startActivity(Intent(activity, AccountLoginActivity::class.java))
                context!!.toast("请先登录")
            }
        }
        user_bindEmail.setOnClickListener {
            if (!TextUtils.isEmpty(Constants.token)) {
                val intent = Intent(activity, BindActivity::class.java)
                intent.putExtra("isTelephone", false)
                activity!!.startActivity(intent)
            } else {
                startActivity(Intent(activity, AccountLoginActivity::class.java))
                context!!.toast("请先登录")
            }

        }
        user_myGift.setOnClickListener {
            val userJson = context!!.getUserJson()
            if (!TextUtils.isEmpty(userJson)) {
                startActivity(Intent(context, MyGiftActivity::class.java))
            } else {
                startActivity(Intent(context, AccountLoginActivity::class.java))
            }
        }
        user_myBill.setOnClickListener {
            val userJson = context!!.getUserJson()
            if (!TextUtils.isEmpty(userJson)) {
                startActivity(Intent(context, MyBillActivity::class.java))
            } else {
                startActivity(Intent(context, AccountLoginActivity::class.java))
            }
        }
        user_myCollection.setOnClickListener {
            if (!TextUtils.isEmpty(context!!.getUserJson())) {
                startActivity(Intent(activity, CollectActivity::class.java))
            } else {
                startActivity(Intent(activity, AccountLoginActivity::class.java))
                context!!.toast("请先登录")
            }
        }
        user_exit.setOnClickListener {
            // The views go back to the logged-out state first: no exit button, the login prompt
            // and the default avatar.
            user_exit.visibility = View.GONE
            user_username.text = "请登录"
            Glide.with(this)
                .load(R.mipmap.user_header)
                .into(user_userIcon)
            //清除数据
            CacheManager.getInstance().remove("token")
            // The in-memory token is blanked too, so the token checks in the recharge and bind
            // listeners send the user to login.
            Constants.token = ""
            CacheManager.getInstance().remove("userInfo")
            // clear() removes every key in the gameNews preferences, not just userInfo, and
            // commit() writes synchronously before the broadcast below.
            context!!.getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit().clear().commit()
            user_infoLayout.visibility = View.GONE
            // Tells other bus subscribers that the user logged out.
            RxBus.getInstance().send(UnregisterUserEvent())
        }
    }

    private fun initData() {
        // With no stored user nothing is redrawn, so the views stay as the exit handler or the
        // layout left them.
        if (!TextUtils.isEmpty(context!!.getUserJson())) {
            val gson = Gson()
            userEntity = gson.fromJson<UserEntity>(context!!.getUserJson(), UserEntity::class.java)
            setUserInfo(userEntity!!)
        }
    }

    private fun setUserInfo(entity: UserEntity) {
        user_infoLayout.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(entity.nickname)) {
            user_username.text = entity.nickname
        } else {
            // Without a nickname the name falls back to the uuid with a prefix, for example uuid
            // 42 shows as 玩家42.
            user_username.text = "玩家${entity.uuid}"
        }
        // With no thumbnail URL the avatar shown before, default or previous, stays in place.
        if (!TextUtils.isEmpty(entity.thumbnails)) {
            Glide.with(this)
                .load(entity.thumbnails)
                .into(user_userIcon)
        }
        if (!TextUtils.isEmpty(entity.mobile)) {
            user_mobile.text = entity.mobile
            // A bound phone turns the button into a change action; an unbound one shows bind.
            user_bindTelephone.text = "更换"
        } else {
            user_mobile.text = "未绑定"
            user_bindTelephone.text = "绑定"
        }
        if (!TextUtils.isEmpty(entity.email)) {
            user_email.text = entity.email
            // INVISIBLE hides the email bind button but keeps its space in the layout, so the row
            // does not shift.
            user_bindEmail.visibility = View.INVISIBLE
        } else {
            user_email.text = "未绑定"
            user_bindEmail.visibility = View.VISIBLE
        }

        // The balance is shown as the string form of money, so 0 is shown as "0".
        if (!TextUtils.isEmpty("" + entity.money)) {
            user_money.text = "" + entity.money
        } else {
            user_money.text = "0"
        }
        user_exit.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        "user_username exist->$user_username".loge()
        // Ends the subscription made in registerRxBus so bus events stop reaching this destroyed
        // fragment.
        mRxBus.unsubscribe()
    }

    override fun onDestroyView() {
        // Only defers to the base class; the cached view and the subscription are kept until
        // onDestroy.
        super.onDestroyView()
    }

}
