/*
 * Shows HotSpecialEntity items in a RecyclerView, one row each with a title and an image that
 * Glide loads from the entry's url. The adapter reads the caller's list on every bind, so callers
 * change that list and then call notifyAdapter.
 */
package cn.xa.gnews.adapter

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.entity.HotSpecialEntity

import com.bumptech.glide.Glide

/**
 * 热门专题适配器：每行一张专题图和它的标题
 */
class HotSpecialAdapter(val activity: FragmentActivity, val list: ArrayList<HotSpecialEntity>) : RecyclerView.Adapter<HotSpecialAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, and parent still
        // supplies the layout params.
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_hotspecial, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Redraws every row, since no changed positions are tracked.
     */
    fun notifyAdapter() {
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(entity: HotSpecialEntity) {
            itemView.findViewById<TextView>(R.id.hotSpecial_item_title).text = entity.title
            // Glide.with(activity) ties the image request to the activity's lifecycle.
            Glide.with(activity).load(entity.url).into(itemView.findViewById<ImageView>(R.id.hotSpecial_item_image))
        }
    }
}
