/*
 * Shows a list of comment entries in a RecyclerView. onCreateViewHolder inflates one row layout
 * per holder, and onBindViewHolder passes the entry at each position to ViewHolder.bind, which
 * fills in the name, text, time and avatar views. The adapter reads commentList directly, so a
 * caller that changes that list calls notifyAdapter to redraw the rows.
 */
package cn.xa.gnews.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.entity.CommentEntity

import com.bumptech.glide.Glide

/**
 * getItemCount and onBindViewHolder both read commentList at call time, so the list has to be
 * changed before notifyAdapter is called.
 */
class CommentAdapter(var mContext: Context, var commentList: ArrayList<CommentEntity.DataBean>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_comment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = commentList.get(position)
        holder.bind(bean)
    }

    override fun getItemCount(): Int {
        return commentList.size
    }


    /**
     * Redraws all rows at once, with no per-item change information.
     */
    fun notifyAdapter() {
        this.notifyDataSetChanged()
    }

    inner class ViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        fun bind(entity: CommentEntity.DataBean) {
            // A null nickname falls back to a fixed placeholder string, so a recycled row does not
            // keep the previous entry's name.
            if (entity.uuid.nickname != null) {
                itemView.findViewById<TextView>(R.id.adapter_comment_username).setText(entity.uuid.nickname)
            } else {
                itemView.findViewById<TextView>(R.id.adapter_comment_username).setText("匿名")
            }

            // content and created_at are shown as they come from the entity, with no formatting or
            // null fallback.
            itemView.findViewById<TextView>(R.id.adapter_comment_content).setText(entity.content)

            itemView.findViewById<TextView>(R.id.adapter_comment_created_at).setText(entity.created_at)


            // Glide ties the load to mContext. When thumbnails is null, the default avatar is
            // loaded instead, so a recycled row does not keep another user's picture.
            if (entity.uuid.thumbnails != null) {
                Glide.with(mContext).load(entity.uuid.thumbnails).into(itemView.findViewById<ImageView>(R.id.adapter_comment_image))
            } else {
                Glide.with(mContext).load(R.mipmap.user_header).into(itemView.findViewById<ImageView>(R.id.adapter_comment_image))
            }

        }
    }
}
