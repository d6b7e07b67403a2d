/*
 * Lists consumption and payment records, one row per entry, filling text fields and turning the
 * status and payfor codes into display labels. The list given to the constructor is kept by
 * reference, not copied. Callers change it in place and call refresh to redraw.
 */
package adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.entity.ConsumptionHistoryEntity
import kotlinx.android.synthetic.main.adapter_recyclerview_consumption_history.view.*

class ConsumptionHistoryAdapter(mContext:Context, entityList:ArrayList<ConsumptionHistoryEntity.DataBean>)
    :RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val context = mContext
    // This is the same list object the caller holds; getItemCount and bindHolder read it live.
    private val entities = entityList

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as ConsumptionViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): ConsumptionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_recyclerview_consumption_history,parent,false)
        return ConsumptionViewHolder(view)
    }

    fun bindHolder(holder: ConsumptionViewHolder, position: Int) {
        val     bean = entities[position]
                holder.bind(bean)
    }

    override fun getItemCount(): Int {
        return entities.size
    }

    fun refresh(){
        notifyDataSetChanged()
    }

    private fun stateLabel(s: String): CharSequence {
        // Exact, case-sensitive match: "Complete" gets the completed label, and any other status
        // shows blank.
        return if (s == "Complete"){ "已完成" }else{ "" }
    }

    private fun payforText(s: String): CharSequence {
        // Likewise, only "Money" gets a label, and any other payfor value shows nothing.
        return if (s == "Money"){ "Y币充值" }else{ "" }
    }

    inner class ConsumptionViewHolder(view:View) : RecyclerView.ViewHolder(view){
        fun bind(entity: ConsumptionHistoryEntity.DataBean) {
            itemView.consumptionHistory_productName.text = entity.productName
            itemView.consumptionHistory_order_sn.text    = entity.order_sn
            itemView.consumptionHistory_paytime.text     = entity.paytime
            // Reads name from the nested payway object, so each entry needs a payway.
            itemView.consumptionHistory_payway_name.text = entity.payway.name
            itemView.consumptionHistory_state.text       = stateLabel(entity.status)
            itemView.consumptionHistory_payway.text      = payforText(entity.payfor)
        }
    }
}
