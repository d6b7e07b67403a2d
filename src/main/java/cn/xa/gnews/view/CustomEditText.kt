/*
 * A compound input field: a RelativeLayout that inflates an icon, an EditText and a clear button
 * from one layout, then sets the hint and icon from the hint and imageSrc XML attributes. The view
 * registers itself as the EditText's focus listener. Gaining focus animates the icon and field in
 * and changes the row background. Losing focus animates them out and restores the default
 * background. Callers use the inner EditText directly or go through the hint, icon,
 * transformation-method and text wrappers.
 */
package cn.xa.gnews.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableRow
import cn.xa.gnews.R

class CustomEditText(
        private val mContext: Context,
        attrs: AttributeSet
) : RelativeLayout(mContext, attrs), View.OnFocusChangeListener {

    private lateinit var tableRow: TableRow
    private lateinit var ico : ImageView
    lateinit var editText : EditText
    /**
     * Exposes the current input as a property. The JvmName keeps its JVM getter from clashing with
     * the explicit getText().
     */
    val text: String @JvmName("textValue") get() = getText()
    private lateinit var clearImg : ImageView
    private lateinit var hint : String
    private lateinit var imageSrc : Drawable

    init {
        this.initView(attrs)
    }

    private fun initView(set: AttributeSet){
        // Inflated with a null root, so the root element's XML layout params are not applied. The
        // view is added as a child further down.
        val view = LayoutInflater.from(mContext).inflate(R.layout.custom_edittext_layout,null)

        tableRow = view.findViewById<TableRow>(R.id.xa_register_username_tr)
        ico = view.findViewById<ImageView>(R.id.xa_register_username_ico)
        editText = view.findViewById<EditText>(R.id.xa_register_username)

        // Both attributes are read from this TypedArray before it is recycled. It must not be
        // touched after recycle().
        val typedArray =  mContext.obtainStyledAttributes(set,R.styleable.CustomEditText)
        hint = typedArray.getString(R.styleable.CustomEditText_hint)
        editText.hint = hint
        imageSrc = typedArray.getDrawable(R.styleable.CustomEditText_imageSrc)
        ico.setImageDrawable(imageSrc)
        this.addView(view)
        this.gravity = Gravity.CENTER
        typedArray.recycle()

        clearImg = view.findViewById<ImageView>(R.id.image_clearText)
        clearImg.setOnClickListener{
            // Empties the field, so the hint shows again.
            editText.setText("")
        }

        // The animations follow only the inner EditText's focus; the RelativeLayout itself is not
        // registered.
        editText.onFocusChangeListener = this
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            //得到焦点
            tableRow.setBackgroundResource(R.drawable.custom_edittext_tablerow_shape)
            // The row ends up with the xa_login_rectangle background while focused. On focus loss
            // it returns to the tablerow shape.
            icoShow(ico, editText)
            tableRow.setBackgroundResource(R.drawable.xa_login_rectangle)
        } else {
            //失去焦点
            icoDismiss(ico, editText)
            tableRow.setBackgroundResource(R.drawable.custom_edittext_tablerow_shape)
        }
    }

    private fun icoShow(form: View, edit : View) {
        val ani = AnimationUtils.loadAnimation(mContext, R.anim.xa_l_r_in)
        // One Animation instance drives both views, and its duration is forced to 500 ms whatever
        // the XML sets.
        ani.duration = 500

        form.startAnimation(ani)
        edit.startAnimation(ani)
        // Only the show path sets visibility; icoDismiss plays its animation without changing it.
        form.visibility = View.VISIBLE
    }

    private fun icoDismiss(form: View, edit : View) {
        val ani = AnimationUtils.loadAnimation(mContext, R.anim.xa_r_l_out)
        ani.duration = 500
        form.startAnimation(ani)
        edit.startAnimation(ani)
    }

    fun setHint(hint:String){
        editText.hint = hint
    }

    fun setImageResource(resId:Int){
        ico.setImageResource(resId)
    }

    fun setTransformationMethod(method: TransformationMethod){
        editText.transformationMethod = method
    }

    /**
     * The JvmName avoids a JVM signature clash with the generated getter of the public editText
     * property.
     */
    @JvmName("editTextView")
    fun getEditText() = editText

    fun getText():String{
        return editText.text.toString()
    }
}
