/*
 * Edits the user's profile. On first view creation it parses the stored user JSON into a
 * UserEntity and fills the name, birthday and sex fields from it. It also wires buttons for
 * clearing the name, going back, picking a birthday and saving. Saving reads the three fields and
 * passes them to PersonalMessageLogic only when none is empty; otherwise it shows a toast. The
 * date picker reports back through onDateSet, which writes the chosen date into the birthday
 * field.
 */
package cn.xa.gnews.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.entity.UserEntity
import cn.xa.gnews.logic.PersonalMessageLogic
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.toast

import com.fourmob.datetimepicker.date.DatePickerDialog
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_personalmsg.*

import java.util.Calendar

/*
个人信息设置 fragment
 */
class PersonalMessageFragment : BaseFragment() ,DatePickerDialog.OnDateSetListener {

    lateinit var mLogic: PersonalMessageLogic
    lateinit var entity: UserEntity
    private lateinit var inflate: View
    private var isloaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(!isloaded){
            inflate = inflater.inflate(R.layout.fragment_personalmsg, container, false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(!isloaded){
            // initData fills the views from the stored user before the logic object is built.
            initData()
            mLogic = PersonalMessageLogic(context!!,activity!!)
            personalMsg_clearName.setOnClickListener { personalMsg_name.setText("") }
            personalMsg_back.setOnClickListener { activity!!.finish() }
            personalMsg_birthday.setOnClickListener { initDatePicker() }
            personalMsg_save.setOnClickListener {
                val uName = personalMsg_name.text.toString();
                val uBirthday = personalMsg_birthday.text.toString();
                // getSexText returns either "Woman" or "Man".
                val uSex:String = getSexText()
                if(uName == ""||uBirthday == ""||uSex == ""){
                    toast(context!!,"请填写完整")
                }else{
                    mLogic.saveUserInfo(uName, uBirthday, uSex)
                }
            }
            // The flag is set only after every listener is attached.
            isloaded = true
        }
    }

    private fun getSexText():String{
        // Any state other than female checked, including neither button checked, yields "Man".
        if(radio_female.isChecked()){
            return "Woman"
        }else{
            return "Man"
        }
    }

    private fun initData(){
        val userJson = getUserJson(context!!)
        // The parsed entity supplies nickname, birthday and sex to the fields below.
        entity = Gson().fromJson<UserEntity>(userJson, UserEntity::class.java)
        judgeSex();
        personalMsg_name.setText(entity.nickname)
        // A null birthday leaves the field empty with a hint, so saving is refused until a date is
        // picked.
        if(entity.birthday == null)
            personalMsg_birthday.setHint("点击填写生日")
        else
            personalMsg_birthday.setText(entity.birthday)
    }

    private fun judgeSex(){
        // An empty sex and "Man" both select male. Any other value selects female.
        if(entity.sex == "")
            personalMsg_radioGroup.check(R.id.radio_male)
        else if(entity.sex == "Man"){
            personalMsg_radioGroup.check(R.id.radio_male)
        }else{
            personalMsg_radioGroup.check(R.id.radio_female)
        }
    }

    private fun initDatePicker() {
        val calendar = Calendar.getInstance()
        // The dialog opens on today's date and reports the choice to this fragment's onDateSet.
        val datePickerDialog = DatePickerDialog.newInstance(this,
                calendar[Calendar.YEAR], calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH], true)
        datePickerDialog.setVibrate(true)
        datePickerDialog.setYearRange(1903, 2016)
        datePickerDialog.show(fragmentManager, "datePicker")
    }

    override fun onDateSet(dialog: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // monthOfYear is zero-based, hence the +1. For example, year 1990, month 0, day 5 gives
        // "1990/1/5".
        personalMsg_birthday.setText( year.toString() + "/" + (monthOfYear + 1) + "/" + dayOfMonth)
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
