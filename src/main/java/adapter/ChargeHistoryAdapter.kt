/*
 * Shows a list of charge-history records in a RecyclerView. The adapter keeps the list it was
 * given, inflates one row layout per holder, and fills that row's text views from the record at
 * the bound position. onCreateViewHolder and onBindViewHolder only delegate to
 * createHistoryViewHolder and bind, so every row uses the same holder type.
 */
package adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.entity.ChargeHistoryEntity

class ChargeHistoryAdapter(
        private var context : Context,
        private val entityList : ArrayList<ChargeHistoryEntity.DataBean>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ChargeHistoryViewHolder(view : View) : RecyclerView.ViewHolder(view){

        /**
         * Looks up each text view by id on every call and copies one field into it. The amount
         * gets the Y币 suffix, so 30 shows as "30Y币". status and payfor go through the two label
         * mappers below.
         */
        fun bind(entity : ChargeHistoryEntity.DataBean){
            itemView.findViewById<TextView>(R.id.chargeHistory_productName).text = entity.productName
            itemView.findViewById<TextView>(R.id.chargeHistory_amount).text = "${entity.amount}Y币"
            itemView.findViewById<TextView>(R.id.chargeHistory_order_sn).text = entity.order_sn
            itemView.findViewById<TextView>(R.id.chargeHistory_paytime).text = entity.paytime
            itemView.findViewById<TextView>(R.id.chargeHistory_payway_name).text = entity.payway.name
            itemView.findViewById<TextView>(R.id.chargeHistory_state).text = entity.status.toStatusLabel()
            itemView.findViewById<TextView>(R.id.chargeHistory_payway).text = entity.payfor.getPayForText()
        }
    }

    /**
     * Only the exact string "Complete" maps to a label; any other status, including a different
     * letter case, shows empty text.
     */
    private fun String.toStatusLabel(): CharSequence = if (this == "Complete") "已完成" else ""

    /**
     * Only the exact string "Money" gets a label; every other payfor value shows empty text.
     */
    private fun String.getPayForText(): CharSequence = if (this == "Money") "Y币充值" else  ""

    fun createHistoryViewHolder(parent: ViewGroup, viewType: Int): ChargeHistoryViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params resolve against it.
        return ChargeHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recyclerview_charge_history,parent,false))
    }

    fun bind(holder : ChargeHistoryViewHolder, position : Int){
        val entity = entityList[position]
        holder.bind(entity)
    }

    override fun getItemCount(): Int {
        return entityList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHistoryViewHolder(parent,viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns ChargeHistoryViewHolder.
        bind(holder as ChargeHistoryViewHolder,position)
    }
}
