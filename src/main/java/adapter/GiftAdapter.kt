/*
 * Shows gift packs as cards with the game name, image, remaining count, the user's held count and
 * one action button. Login is judged by whether getUserJson returns empty. A logged-in user who
 * holds the gift gets a copy button that opens the code in a dialog. Anyone else gets a claim
 * button, which sends a GetGiftCodeEvent on RxBus or opens the login screen. When not read-only,
 * the details area opens the game's gift page.
 */
package adapter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.event.GetGiftCodeEvent
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.AccountLoginActivity
import cn.xa.gnews.ui.GiftDetailsActivity
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.getUserJson
import com.bumptech.glide.Glide
import app.code.dialog.CodeDialog
import kotlinx.android.synthetic.main.adapter_gift.view.*

class GiftAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    val context : Context
    // The constructor accepts null, but getItemCount and bindHolder both unwrap this with !!, so a
    // null list throws on the first count request.
    private val gifts   : ArrayList<GiftSeriesEntity.DataBean>?
    val isReadOnly: Boolean

    // The list is stored by reference, so edits the caller makes appear after refresh or
    // notifyAdapter.
    constructor(mContext: Context, data:ArrayList<GiftSeriesEntity.DataBean>?, isReadOnly:Boolean){
        context = mContext
        gifts   = data
        this.isReadOnly = isReadOnly
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as GiftViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): GiftViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_gift,parent,false)
        return GiftViewHolder(view)
    }

    fun bindHolder(holder: GiftViewHolder?, position: Int) {
        val     bean         = gifts!![position]
        holder!!.bind(bean)
    }

    override fun getItemCount(): Int {
        return gifts!!.size
    }

    fun refresh(){
        notifyDataSetChanged()
    }

    fun notifyAdapter() = refresh()

    inner class GiftViewHolder(view:View) : RecyclerView.ViewHolder(view){
        fun bind(entity: GiftSeriesEntity.DataBean) {
            itemView.gift_game_name.text = entity.game.name
            itemView.gift_name.text = entity.name
            Glide.with(context).load(NetManager.BASE_URL + entity.game.thumbnails).into(itemView.gift_image)
            // Takes the first gift_code_count entry, so an empty list throws
            // IndexOutOfBoundsException here.
            itemView.gift_count.text = "${entity.gift_code_count[0].count}"

            //判断是否登录，登录后判断是否有礼包，有礼包就显示复制按钮，没有礼包就显示领取按钮
            if (!(TextUtils.isEmpty(context.getUserJson()))){
                if (entity.giftHasGotten()){
                    bindCopyButton(entity)
                }else{
                    bindGetButton(entity)
                }
            }else{
                bindGetButton(entity)
            }


            // Runs after the button is set above. With no gift_code_have entries, a "领取" button
            // takes the none background and colour (its click listener stays); a held gift keeps
            // its copy button.
            if (entity.gift_code_have.size>0)
                // For a gift_code_have of [{count: 3}] this shows "3"; an empty list shows "0".
                itemView.gift_have.text = "${entity.gift_code_have[0].count}"
            else{
                itemView.gift_have.text = "0"
                if (TextUtils.isEmpty(context.getUserJson()) || !entity.giftHasGotten()) {
                    itemView.gift_getCode.text = "领取"
                    // Unlike the two button helpers, this background change has no SDK version
                    // check.
                    itemView.gift_getCode.background = context.resources.getDrawable(R.drawable.gift_recycleritem_getbt_none_shape)
                    itemView.gift_getCode.setTextColor(context.resources.getColor(R.color.text_noGift))
                }
            }

            // Read-only cards get no details click listener here.
            if (!isReadOnly) {
                itemView.gift_details.setOnClickListener {
                    val intent = Intent(context, GiftDetailsActivity::class.java)
                    intent.putExtra("title", entity.game.name)
                    intent.putExtra("gameid", entity.game.gameid)
                    intent.putExtra("link",   entity.game.link)
                    // The image URL is built from BASE_URL plus the game's thumbnails path, the
                    // same as the card image.
                    intent.putExtra("imageurl", NetManager.BASE_URL + entity.game.thumbnails)
                    context.startActivity(intent)
                }
            }

        }

        /**
         * 领取礼包按钮，还没有礼包时显示
         */
        private fun bindGetButton(entity: GiftSeriesEntity.DataBean) {
            itemView.gift_getCode.text = "领取"
            // Below JELLY_BEAN the background is left as it was, which on a recycled holder may
            // still be the copy button's shape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                itemView.gift_getCode.background = context.resources.getDrawable(R.drawable.gift_recycleritem_getbt_have_shape)
            itemView.gift_getCode.setTextColor(context.resources.getColor(R.color.white))
            itemView.gift_getCode.setOnClickListener {
                // Login is checked again at click time, so a logout after binding sends the user
                // to the login screen instead of sending the event.
                if (!(TextUtils.isEmpty(context.getUserJson()))){
                    RxBus.getInstance().send(GetGiftCodeEvent(entity))
                }else{
                    context.startActivity(Intent(context,AccountLoginActivity::class.java))
                }
            }
        }

        /**
         * 复制礼包按钮，领到礼包时显示
         */
        private fun bindCopyButton(entity: GiftSeriesEntity.DataBean) {
            itemView.gift_getCode.text = "复制兑换码"
            itemView.gift_getCode.setTextColor(context.resources.getColor(R.color.giftRecyclerView_getBt_none))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                itemView.gift_getCode.background = context.resources.getDrawable(R.drawable.gift_recycleritem_getbt_none_shape)
            itemView.gift_getCode.setOnClickListener {
                // Each tap creates a new CodeDialog with the MyDialog style, and the code from
                // my_gift_code is set after the dialog is shown.
                val dialog = CodeDialog(context, R.style.MyDialog)
                dialog.show()
                val code = entity.my_gift_code.code
                dialog.setCode(code)
            }
        }

    }

}
