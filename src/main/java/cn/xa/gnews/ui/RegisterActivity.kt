/*
 * Collects an account name, a password and its confirmation from three CustomEditText fields, and
 * hands all three strings to RegisterLogic when the submit button is tapped. initEditText runs
 * before any input is made. It marks the account field as plain text and both password fields as
 * masked password text, and it caps each field at 20 characters. No checks on the entries, such as
 * comparing the two passwords, are made in this activity.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.logic.RegisterLogic
import cn.xa.gnews.view.CustomEditText

//注册界面
class RegisterActivity : AppCompatActivity() {

    lateinit var mLogic: RegisterLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initEditText()

        mLogic = RegisterLogic(this)
        //注册
        findViewById<TextView>(R.id.register_submit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var mAccount=findViewById<CustomEditText>(R.id.register_account).getText()
                var mPassword=findViewById<CustomEditText>(R.id.register_password).getText()
                var mPasswordConfirm=findViewById<CustomEditText>(R.id.register_password_confirm).getText()
                // The values are read at click time, so whatever text is present when the button
                // is tapped is sent.
                mLogic.register(mAccount,mPassword,mPasswordConfirm)
            }
        })

        //返回
        findViewById<ImageView>(R.id.register_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun initEditText() {
        findViewById<CustomEditText>(R.id.register_account).getEditText().setInputType(InputType.TYPE_CLASS_TEXT)
        // TYPE_TEXT_VARIATION_PASSWORD only works when combined with the class TYPE_CLASS_TEXT,
        // hence the bitwise or. The variation alone would leave the field with no input class.
        findViewById<CustomEditText>(R.id.register_password).getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        findViewById<CustomEditText>(R.id.register_password_confirm).getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        // setFilters replaces any filters already on the field, so LengthFilter(20) becomes its
        // only filter. Typed or pasted text beyond 20 characters is cut off at 20.
        findViewById<CustomEditText>(R.id.register_account).getEditText().setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(20)))
        findViewById<CustomEditText>(R.id.register_password).getEditText().setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(20)))
        findViewById<CustomEditText>(R.id.register_password_confirm).getEditText().setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(20)))
    }
}
