/*
 * Shows the user's gift entries as RecyclerView rows from the adapter_mygift layout. The same
 * inflate and bind hand-off passes each entry to MyGiftViewHolder.bind. That method fills in the
 * game name, gift name, thumbnail and two counts, styles the copy button by whether any codes are
 * owned, and attaches two click handlers. One handler shows the code in a CodeDialog, and the
 * other opens GiftDetailsActivity for the game. The list is held by reference, and refresh redraws
 * it after a change.
 */
package adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.code.dialog.CodeDialog

import cn.xa.gnews.R
import cn.xa.gnews.entity.GiftSeriesEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.GiftDetailsActivity

import com.bumptech.glide.Glide

import java.util.ArrayList

//适配器
class MyGiftAdapter(mContext: Context, entityList: ArrayList<GiftSeriesEntity.DataBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    private val context: Context = mContext
    private val entities = entityList
    fun getContext(): Context {
        return context
    }
    
    //创建一个viewHolder
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The platform signature allows a null parent, so !! makes a null parent throw here.
        return inflateViewHolder(parent!!, viewType)
    }
    
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): MyGiftViewHolder {
        //创建View
        val mView = LayoutInflater.from(context).inflate(R.layout.adapter_mygift, parent, false)
        return MyGiftViewHolder(mView)
    }
    
    //holder绑定的方法
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because every holder comes from inflateViewHolder.
        bindViewHolder(holder as MyGiftViewHolder, position)
    }
    
    fun bindViewHolder(holder: MyGiftViewHolder, position: Int) {
        //获取到具体对象
        val entity = entities[position]
        
        //为View填充数据
        holder.bind(entity)
    }
    
    //获取条目
    override fun getItemCount(): Int {
        return entities.size
    }
    
    //定义一个内部类ViewHolder
    inner class MyGiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(entity: GiftSeriesEntity.DataBean) {
            //布局中的view
            itemView.findViewById<TextView>(R.id.myGiftAdapter_game_name).setText(entity.game.name)
            itemView.findViewById<TextView>(R.id.myGiftAdapter_name).setText(entity.name)
            
            // The game thumbnail is always taken as a path under NetManager.BASE_URL.
            Glide.with(getContext())
                    .load(NetManager.BASE_URL +entity.game.thumbnails)
                    .into(itemView.findViewById<ImageView>(R.id.myGiftAdapter_image))
            // The label is reset on each bind, along with the style below, so recycled rows stay
            // consistent.
            itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setText("复制兑换码")
            // The first element of gift_code_count is read, so that list must hold at least one
            // element. If its count is 12, the view shows "12".
            itemView.findViewById<TextView>(R.id.myGiftAdapter_count).setText("${entity.gift_code_count.get(0).count}")
            // With no owned codes the count reads "0" and the copy button takes the none shape and
            // the text_noGift colour; otherwise it takes back the layout's have shape and white, as
            // a recycled row may carry the none style.
            if (entity.gift_code_have.size > 0) {
                // Only the first element of gift_code_have is shown.
                itemView.findViewById<TextView>(R.id.myGiftAdapter_have).setText("${entity.gift_code_have.get(0).count}")
                itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setBackground(getContext().resources.getDrawable(R.drawable.gift_recycleritem_getbt_have_shape))
                itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setTextColor(getContext().resources.getColor(R.color.white))
            } else {
                itemView.findViewById<TextView>(R.id.myGiftAdapter_have).setText("0")
                itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setBackground(getContext().resources.getDrawable(R.drawable.gift_recycleritem_getbt_none_shape))
                itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setTextColor(getContext().resources.getColor(R.color.text_noGift))
            }
            //为布局中的view绑定方法------------------------------------------------------------------------
            itemView.findViewById<TextView>(R.id.myGiftAdapter_check).setOnClickListener {
                // The dialog is shown first, then given the code. The code is read from
                // my_gift_code when the button is clicked, not when the row is bound.
                val dialog = CodeDialog(getContext(), R.style.MyDialog)
                dialog.show()
                val code = entity.my_gift_code.code
                dialog.setCode(code)
            }
            itemView.findViewById<LinearLayout>(R.id.myGiftAdapter_layout).setOnClickListener {
                // The detail screen gets the game's title, gameid and full image URL. The URL is
                // built the same way as the row thumbnail.
                val intent = Intent(getContext(), GiftDetailsActivity::class.java)
                intent.putExtra("title", entity.game.name)
                intent.putExtra("gameid", entity.game.gameid)
                intent.putExtra("imageurl", NetManager.BASE_URL + entity.game.thumbnails)
                getContext().startActivity(intent)
            }
        }
    }
    
    /**
     * This redraws every row after the held list changes.
     */
    fun refresh() {
        notifyDataSetChanged()
    }
}
