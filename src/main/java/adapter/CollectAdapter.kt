/*
 * Shows a user's collected articles in a RecyclerView, and tapping a row opens that article's
 * detail screen. The adapter owns collectEntities. setEntities replaces it entirely, while
 * removeEntity or a row's remove button shrinks it, and each change is followed by a full
 * notifyDataSetChanged. Every bind records its row's remove button in removeViews, so setEditMode
 * can show or hide all of them together. A remove tap starts a background server delete through
 * deleteCollect and drops the row locally at once, without waiting for the reply.
 */
package adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.entity.CollectListEntity
import cn.xa.gnews.network.NetManager
import cn.xa.gnews.network.NewsApi
import cn.xa.gnews.ui.NewsDetailsActivity
import cn.xa.gnews.utils.NetWorkUtils
import cn.xa.gnews.utils.loge
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.adapter_home_gnews.view.*

import java.io.IOException

class CollectAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val context = mContext
    /**
     * Backing list for getItemCount and bindHolder; the positions handed to holders index into it.
     */
    val collectEntities = ArrayList<CollectListEntity.DataBean>()
    /**
     * bind fills this list, so setEditMode only reaches the remove buttons of rows bound before it
     * runs.
     */
    val removeViews = ArrayList<TextView>()

    /**
     * Only setEditMode assigns this. A remove tap that empties the list reads it, so setEditMode
     * must have run before any row is removed that way.
     */
    lateinit var collect_edit:TextView

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder(holder as CollectViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): CollectViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_home_gnews,parent,false)
        return CollectViewHolder(view)
    }

    fun bindHolder(holder: CollectViewHolder, position: Int) {
        val bean = collectEntities[position]
        holder.bind(bean,position)
    }

    override fun getItemCount(): Int {
        return collectEntities.size
    }

    fun setEntities(entities:ArrayList<CollectListEntity.DataBean>){
        // Clears and then copies, so later changes to the caller's list do not reach the adapter.
        collectEntities.clear()
        collectEntities.addAll(entities)
        notifyDataSetChanged()
    }

    fun setData(entities:ArrayList<CollectListEntity.DataBean>) = setEntities(entities)

    fun removeEntity(id:Int){
        // Stops at the first bean whose article id matches, and the break ends the loop right
        // after the remove. An unknown id leaves the list and the view untouched.
        for (bean in collectEntities){
            if (id == bean.article.id){
                collectEntities.remove(bean)
                notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Applies to every button gathered so far: true makes them visible, and false sets GONE so
     * they take no space. The label is stored for the remove handler.
     */
    fun setEditMode(isEditing: Boolean, collect_edit: TextView) {
        this.collect_edit = collect_edit
        for (view in removeViews){
            if (isEditing){
                view.visibility = View.VISIBLE
            }else{
                view.visibility = View.GONE
            }
        }
    }

    inner class CollectViewHolder(view:View) : RecyclerView.ViewHolder(view){
        fun bind(entity: CollectListEntity.DataBean, position: Int) {
            val article = entity.article
            loge("entity.article==========================================${entity.article}")
            itemView.home_recycleView_adapter_layout.setOnClickListener {
                val intent = Intent(context,NewsDetailsActivity::class.java)
                // gameId carries the collect entry's own id, articleId carries the article id, and
                // entityJson is the article serialised by Gson.
                intent.putExtra("url","http://h5.portal.example/api/article/${article.id}")
                intent.putExtra("gameId",entity.id)
                intent.putExtra("articleId",article.id)
                intent.putExtra("entityJson", Gson().toJson(article))
                context.startActivity(intent)
            }
            itemView.home_recycleview_item_title.text = article.name
            itemView.home_recycleview_item_content.text = article.description
            itemView.home_recycleview_item_date.text = article.updated_at
            loge("article.thumbnails${article.thumbnails}")
            Glide.with(context)
                    .load(NetManager.BASE_URL + "${article.thumbnails}")
                    .into(itemView.home_recycleview_item_image)
            removeViews.add(itemView.home_recyclerView_item_remove)
            itemView.home_recyclerView_item_remove.setOnClickListener {
                deleteCollect(article.id)
                // position is the value captured at bind time. With three rows, tapping the second
                // removes index 1 and leaves two, and the full notify rebinds the remaining rows
                // with fresh positions.
                collectEntities.removeAt(position)
                if (collectEntities.size == 0)
                    collect_edit.text = "编辑"
                notifyDataSetChanged()
            }
        }
    }


    // 在服务器上删除该收藏，结果只记录日志
    fun deleteCollect(id: Int) {
        // Emits one dummy value only so that the blocking execute() call runs on the io scheduler.
        rx.Observable.just("")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .map { s ->
                    try {
                        return@map NetManager.createServer(NewsApi::class.java).deleteCollect("$id").execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // An IOException falls through to null, which the next step turns into an
                    // error.
                    null
                }
                .map { response->
                    if (response==null){ throw NullPointerException("网络请求失败") }
                    // An unsuccessful reply becomes an error whose message is the text produced by
                    // NetWorkUtils.handleErrorBody.
                    if (!response.isSuccessful()){ throw NullPointerException(NetWorkUtils.handleErrorBody(response)) }
                    return@map true
                }
                .subscribe({
                    // Only true ever arrives here; every failure goes to the error callback and is
                    // logged with its message.
                    if (it){
                        loge("删除成功")
                    }else{
                        loge("删除失败")
                    }
                },{
                    loge("collectError->${it.message}")
                },{

                })
    }
}
