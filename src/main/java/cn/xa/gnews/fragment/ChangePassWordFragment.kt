/*
 * Shows a change-password form whose save button passes three field texts (old password, new
 * password and confirmation) to a ChangePasswordLogic built once from the host activity. The
 * layout is inflated on the first onCreateView, and the same root is returned on later calls.
 * onViewCreated wires the click listeners only while isloaded is false, so a recreated view reuses
 * the existing root and handlers. The logic object lives as long as the fragment and is shut down
 * in onDestroy.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.logic.ChangePasswordLogic

class ChangePassWordFragment : BaseFragment() {

    lateinit var mLogic: ChangePasswordLogic
    //页面是否第一次初始化
    private var isloaded: Boolean = false
    /**
     * Root view from the first inflation, returned again whenever the fragment's view is
     * recreated.
     */
    private lateinit var inflate: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //判断是否是第一次加载此面板,如果是,加载页面元素
        if (!isloaded) {
            inflate = inflater.inflate(R.layout.fragment_changepassword, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //判断是否是第一次加载此面板,若是,加载空间事件和逻辑部分实现
        if (!isloaded) {

            //处理业务逻辑
            mLogic = ChangePasswordLogic(activity!!)
            // The fields are read when the button is clicked, not at setup, so save uses whatever
            // is typed at that moment.
            requireView().findViewById<TextView>(R.id.changePassWord_save).setOnClickListener({
                val oldPassword = requireView().findViewById<EditText>(R.id.changePassWord_oldPassword).text.toString()
                val password = requireView().findViewById<EditText>(R.id.changePassWord_password).text.toString()
                val confirm = requireView().findViewById<EditText>(R.id.changePassWord_confirm).text.toString()
                mLogic.changePassword(oldPassword, password, confirm)
            })

            // Each clear icon empties only its own field.
            requireView().findViewById<ImageView>(R.id.changePassWord_clearName).setOnClickListener({
                requireView().findViewById<EditText>(R.id.changePassWord_oldPassword).setText("")
            })
            requireView().findViewById<ImageView>(R.id.changePassWord_clearPassword).setOnClickListener({
                requireView().findViewById<EditText>(R.id.changePassWord_password).setText("")
            })
            requireView().findViewById<ImageView>(R.id.changePassWord_clearConfirm).setOnClickListener({
                requireView().findViewById<EditText>(R.id.changePassWord_confirm).setText("")
            })
            requireView().findViewById<TextView>(R.id.changePassWord_back).setOnClickListener({
                activity!!.finish()
            })

            // Set last so that this wiring runs once per fragment instance.
            isloaded = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Released here rather than in onDestroyView, because the logic outlives view recreation
        // along with the kept root view.
        mLogic.onDestroy()
    }
}
