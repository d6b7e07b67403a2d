/*
 * Displays a code in a dialog with a copy button and a close icon. onCreate inflates the layout
 * and binds the views, so showCode or setCode work only after the dialog has been created. Copying
 * puts the displayed text on the clipboard and shows a toast.
 */
package app.code.dialog

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.utils.loge
import cn.xa.gnews.utils.toast

class CodeDialog(private val context: Context?, theme: Int) : Dialog(context, theme) {
    /**
     * Set in initView; reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var codeView: TextView;
    val dialogContext get() = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_getcode)
        initView()
    }

    private fun initView() {
        loge("initView")
        codeView = findViewById(R.id.dialog_code)
        findViewById<TextView>(R.id.dialog_copy)
            .setOnClickListener {
                val cm: ClipboardManager = dialogContext!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.text = codeView.text
                dialogContext.toast("已复制到剪贴板")
            }
        findViewById<ImageView>(R.id.dialog_getcode_close)
            .setOnClickListener { dismiss() }
    }

    fun showCode(code: String) {
        // Html.fromHtml turns the u tags into an underline span around the code.
        codeView.text = Html.fromHtml("<u>$code</u>")
    }

    fun setCode(code: String) = showCode(code)
}
