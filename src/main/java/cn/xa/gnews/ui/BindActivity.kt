/*
 * Screen that binds a phone number or an email to the account, chosen by the isTelephone intent
 * extra. initData sets the hint and title for that mode. Clicks then pass the account field, the
 * code field and the mode to BindLogic, either to request a code or to bind.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button

import cn.xa.gnews.R
import cn.xa.gnews.logic.BindLogic
import cn.xa.gnews.view.CustomEditText

class BindActivity : AppCompatActivity() {
    private lateinit var mLogic: BindLogic
    /**
     * Defaults to phone mode; initData overwrites it with the extra, which also falls back to true
     * when absent.
     */
    private var isTelephone = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        // BindLogic is built before initData runs, so it exists by the time the click handlers set
        // in action can fire.
        mLogic = BindLogic(this,findViewById(R.id.bind_getCode))
        initData()
        action()
    }

    private fun action() {
        findViewById<Button>(R.id.bind_bind).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mLogic.bind(findViewById<CustomEditText>(R.id.bind_account).text, findViewById<CustomEditText>(R.id.bind_code).text, isTelephone)
            }
        })

        findViewById<Button>(R.id.bind_getCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The code request sends only the account text and the mode; the code field is
                // read only when binding.
                mLogic.getCode(findViewById<CustomEditText>(R.id.bind_account).text, isTelephone)
            }
        })
    }

    private fun initData() {
        isTelephone = intent.getBooleanExtra("isTelephone", true)
        if (!isTelephone)
            findViewById<CustomEditText>(R.id.bind_account).editText.setHint("请输入您的邮箱")

        if (isTelephone)
            // supportActionBar!! assumes the theme provides an action bar; without one, these
            // lines throw when the screen is created.
            supportActionBar!!.title = "绑定手机"
        else
            supportActionBar!!.title = "绑定邮箱"

        supportActionBar!!.setDisplayHomeAsUpEnabled(true) //给左上角图标的左边加上一个返回的图标
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.arrow_back_light)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home is the up arrow enabled in initData. Selecting it finishes the screen, and the
        // event still goes on to super.
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }

}
