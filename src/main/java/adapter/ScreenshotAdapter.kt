/*
 * Shows a game's screenshot album as RecyclerView rows, with one ImageView per entry from the
 * adapter_screenshot layout. The framework callbacks hand off to inflateViewHolder and
 * bindViewHolder, and then to ScreenshotViewHolder.bind, which loads the image. The list is held
 * by reference, so after it changes, refresh or notifyAdapter redraws all rows.
 */
package adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.xa.gnews.R
import cn.xa.gnews.entity.GiftDetailsEntity
import cn.xa.gnews.network.NetManager

import com.bumptech.glide.Glide

import java.util.ArrayList

//适配器
class ScreenshotAdapter(mContext: Context, imageList: ArrayList<GiftDetailsEntity.AlbumsRelationBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    private val context: Context = mContext
    private val images = imageList
    fun getContext(): Context {
        return context
    }
    
    //创建一个viewHolder
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The platform signature allows a null parent, so !! makes a null parent throw here.
        return inflateViewHolder(parent!!, viewType)
    }
    
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotViewHolder {
        //创建View
        val mView = LayoutInflater.from(context).inflate(R.layout.adapter_screenshot, parent, false)
        return ScreenshotViewHolder(mView)
    }
    
    //holder绑定的方法
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because there is one view type, so every holder is a
        // ScreenshotViewHolder.
        bindViewHolder(holder as ScreenshotViewHolder, position)
    }
    
    fun bindViewHolder(holder: ScreenshotViewHolder, position: Int) {
        //获取到具体对象
        val entity = images[position]
        
        //为View填充数据
        holder.bind(entity)
    }
    
    //获取条目
    override fun getItemCount(): Int {
        return images.size
    }
    
    //定义一个内部类ViewHolder
    inner class ScreenshotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The screenshot field is taken as a path and prefixed with NetManager.BASE_URL. No
         * transform is applied, unlike the center crop in HomeNewsAdapter.
         */
        fun bind(entity: GiftDetailsEntity.AlbumsRelationBean) {
            //布局中的view
            Glide.with(context)
                    .load(NetManager.BASE_URL + entity.screenshot)
                    .into(itemView.findViewById<ImageView>(R.id.gift_screenshot_image))
            
        }
    }
    
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * This is the same as refresh under another name, so either can be called.
     */
    fun notifyAdapter() = refresh()
}
