/*
 * Login screen for account name and password: it reads both fields on submit and hands them to
 * AccountLoginLogic. It also listens on RxBus for a RegisterSuccessfulEvent and logs in with the
 * username and password that event carries, so a registration that posts it leads straight to a
 * login here. onDestroy releases the bus subscription and the logic.
 */
package cn.xa.gnews.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.event.RegisterSuccessfulEvent
import cn.xa.gnews.logic.AccountLoginLogic
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.view.CustomEditText

import rx.Subscription
import rx.functions.Action1

class AccountLoginActivity : AppCompatActivity() {
    lateinit var mLogic: AccountLoginLogic
    /**
     * Assigned at the end of onCreate; onDestroy unsubscribes it, so it relies on onCreate having
     * reached that point.
     */
    lateinit var mRxBus: Subscription
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        mLogic = AccountLoginLogic(this)
        initEditText()
        findViewById<TextView>(R.id.accountLogin_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@AccountLoginActivity, RegisterActivity::class.java))
            }
        })
        findViewById<TextView>(R.id.accountLogin_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both fields are read at click time rather than in onCreate, so the current
                // contents are what get sent.
                val username = findViewById<CustomEditText>(R.id.accountLogin_account).text
                val password = findViewById<CustomEditText>(R.id.accountLogin_password).text
                mLogic.accountLogin(username, password)
            }
        })
        // Phone code login; it closes itself once a login succeeds, so this screen goes first.
        findViewById<TextView>(R.id.accountLogin_telephone).setOnClickListener {
            startActivity(Intent(this, TeleLoginActivity::class.java))
            finish()
        }
        findViewById<ImageView>(R.id.accountLogin_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // The bus carries any event type, and everything except RegisterSuccessfulEvent is ignored
        // here. The subscription's lambda holds this activity, which is why it must be
        // unsubscribed in onDestroy.
        mRxBus = RxBus.getInstance().toObservable().subscribe(Action1 {
            if (it is RegisterSuccessfulEvent) {
                mLogic.accountLogin(it.username, it.password)
            }
        })
    }

    /**
     * Both fields take plain text capped at 20 characters. The password also gets the password
     * variation, so its characters are masked.
     */
    private fun initEditText() {
        findViewById<CustomEditText>(R.id.accountLogin_account).editText.inputType = InputType.TYPE_CLASS_TEXT
        findViewById<CustomEditText>(R.id.accountLogin_password).editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<CustomEditText>(R.id.accountLogin_account).editText.filters = arrayOf(InputFilter.LengthFilter(20))
        findViewById<CustomEditText>(R.id.accountLogin_password).editText.filters = arrayOf(InputFilter.LengthFilter(20))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing before mLogic.onDestroy stops bus events from reaching the logic after it
        // is torn down.
        mRxBus.unsubscribe()
        mLogic.onDestroy()
    }

}
