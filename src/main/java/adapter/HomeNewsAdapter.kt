/*
 * Feeds a list of news entries into RecyclerView rows built from the adapter_home_gnews layout.
 * The framework callbacks hand off to inflateViewHolder and bindViewHolder, and these pass each
 * entry to HomeNewsViewHolder.bind. That method fills the image, title, subtitle and date, and
 * sets a click listener that turns the entry into JSON and opens one of two detail screens. The
 * adapter keeps the caller's list itself, so whoever edits that list calls refresh afterwards to
 * redraw the rows.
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

import cn.xa.gnews.R
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.ui.GameNewsDetailsActivity
import cn.xa.gnews.ui.NewsDetailsActivity
import cn.xa.gnews.utils.loge

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import java.util.ArrayList

//首页新闻适配器
class HomeNewsAdapter(mContext: Context, list: ArrayList<MainRecycleViewEntity.DataBean>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context = mContext
    /**
     * The list passed in is kept as it is, so it may be null. Both getItemCount and bindViewHolder
     * use !!, so a null list throws NullPointerException as soon as the RecyclerView asks for the
     * count.
     */
    private val items = list
    fun getContext(): Context {
        return context
    }
    
    //创建一个viewHolder
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The platform signature allows a null parent, so !! makes a null parent throw here.
        return inflateViewHolder(parent!!, viewType)
    }
    
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): HomeNewsViewHolder {
        //创建View
        val mView = LayoutInflater.from(context).inflate(R.layout.adapter_home_gnews, parent, false)
        return HomeNewsViewHolder(mView)
    }
    
    //holder绑定的方法
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because there is a single view type, so every holder comes from
        // inflateViewHolder.
        bindViewHolder(holder as HomeNewsViewHolder, position)
    }
    
    fun bindViewHolder(holder: HomeNewsViewHolder, position: Int) {
        //获取到具体对象
        val entity = items!![position]
        
        //为View填充数据
        holder.bind(entity)
    }
    
    //获取条目
    override fun getItemCount(): Int {
        return items!!.size
    }
    
    //定义一个内部类ViewHolder
    inner class HomeNewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This is assigned inside the click listener before it is read, so lateinit never sees an
         * early access.
         */
        private lateinit var intent: Intent
        fun bind(entity: MainRecycleViewEntity.DataBean) {
            //为布局中的view绑定方法------------------------------------------------------------------------
            itemView.findViewById<LinearLayout>(R.id.home_recycleView_adapter_layout).setOnClickListener {
                // An entry with a non-null game opens GameNewsDetailsActivity, and any other entry
                // opens NewsDetailsActivity. Both screens get the same "entityJson" extra.
                if (entity.game != null) {
                    intent = Intent(getContext(), GameNewsDetailsActivity::class.java)
                } else {
                    intent = Intent(getContext(), NewsDetailsActivity::class.java)
                }
                // The whole DataBean goes across as a Gson string, so the detail screen can
                // rebuild it from the "entityJson" extra.
                val entityjson = Gson().toJson(entity, MainRecycleViewEntity.DataBean::class.java)
                intent.putExtra("entityJson", entityjson)
                getContext().startActivity(intent)
            }
            
            //布局中的view
            if (entity.thumbnails.contains(".com")) {
                ".com  url==${entity.thumbnails}".loge()
                // A thumbnail that contains ".com" is loaded as a full URL. Any other value is
                // taken as a path under NetManager.BASE_URL, so "/img/a.jpg" loads BASE_URL +
                // "/img/a.jpg". Both branches center-crop the image into the view.
                Glide.with(getContext())
                        .load(entity.thumbnails).apply(RequestOptions.centerCropTransform())
                        .into(itemView.findViewById<ImageView>(R.id.home_recycleview_item_image))
            } else {
                "NetManager.BASE_URL + entity.thumbnails==${NetManager.BASE_URL + entity.thumbnails}".loge()
                Glide.with(getContext())
                        .load(NetManager.BASE_URL + entity.thumbnails).apply(RequestOptions.centerCropTransform())
                        .into(itemView.findViewById<ImageView>(R.id.home_recycleview_item_image))
            }
            // The texts are set on every bind, so a recycled row shows nothing of its earlier
            // entry.
            itemView.findViewById<TextView>(R.id.home_recycleview_item_title).text = entity.name
            itemView.findViewById<TextView>(R.id.home_recycleview_item_content).text = entity.subtitle
            itemView.findViewById<TextView>(R.id.home_recycleview_item_date).text = entity.updated_at
        }
    }
    
    /**
     * This redraws every row. Call it after changing the list held in items.
     */
    fun refresh() {
        notifyDataSetChanged()
    }
}
