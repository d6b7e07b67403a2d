/*
 * Phone-number login screen. It limits the phone and code fields to digits, 11 and 6 characters
 * long. It asks TeleLoginLogic to send a code only when the phone field holds 11 characters, and
 * it submits phone and code together to log in. A link opens account login. A bus subscription
 * closes this screen when any login or registration success event arrives.
 */
package cn.xa.gnews.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.entity.LoginSucceedEvent
import cn.xa.gnews.event.RegisterSuccessfulEvent
import cn.xa.gnews.logic.TeleLoginLogic
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.toast
import cn.xa.gnews.view.CustomEditText
import rx.Subscription

class TeleLoginActivity:AppCompatActivity() {

    lateinit var mLogic:TeleLoginLogic
    lateinit var mRxBus: Subscription

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telelogin)

        mLogic = TeleLoginLogic(this)

        // Both fields take digits only, which sets the keyboard as well as the accepted input.
        findViewById<CustomEditText>(R.id.login_telephone).editText.inputType = InputType.TYPE_CLASS_NUMBER
        findViewById<CustomEditText>(R.id.login_checkCode).editText.inputType = InputType.TYPE_CLASS_NUMBER

        // LengthFilter stops typing past 11 characters for the phone and 6 for the code.
        findViewById<CustomEditText>(R.id.login_telephone).editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(11))
        findViewById<CustomEditText>(R.id.login_checkCode).editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

        findViewById<Button>(R.id.login_getCode).setOnClickListener{
            val phoneNum = findViewById<CustomEditText>(R.id.login_telephone).text
            // The filter already blocks longer input, so this check turns away shorter numbers
            // only. A 10-digit entry shows a toast instead.
            if (phoneNum.length==11){
                // The button is passed along with the number, so the logic can act on it after
                // sending.
                mLogic.sendTeleCode(phoneNum,findViewById<Button>(R.id.login_getCode))
            }else{
                toast(this, "请输入正确的手机号")
            }
        }

        findViewById<ImageView>(R.id.login_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.login_submit).setOnClickListener{
            val phoneNum = findViewById<CustomEditText>(R.id.login_telephone).text
            val checkCode = findViewById<CustomEditText>(R.id.login_checkCode).text
            // No length check here; whatever is in the fields goes to the logic as typed.
            mLogic.telephoneLogin(phoneNum,checkCode)
        }

        findViewById<TextView>(R.id.login_withAccount).setOnClickListener{
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }

        // Either success event closes this screen, even if it was posted from another screen such
        // as account login.
        mRxBus = RxBus.getInstance().toObservable().subscribe{
            e-> if (e is LoginSucceedEvent){
            finish()
        }else if (e is RegisterSuccessfulEvent){
            finish()
        }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the subscription first, so a late success event cannot finish an activity that
        // is being destroyed.
        mRxBus.unsubscribe()
        mLogic.onDestroy()
    }
}
