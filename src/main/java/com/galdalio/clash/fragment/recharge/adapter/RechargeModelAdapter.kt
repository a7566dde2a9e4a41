/*
 * Renders one RecyclerView row for each value of a map whose values are lists of recharge
 * entities. Each row gets a title, plus an icon for pay type 1 and/or pay type 2. setPayMap stores
 * both the map and the inflation context, and must run before the list lays out. setListener
 * registers who hears icon taps. Binding picks the row's list by position, and each icon tap hands
 * the listener the first entity of that icon's pay type.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.entity.RechargeModelEntity

class RechargeModelAdapter :
    androidx.recyclerview.widget.RecyclerView.Adapter<RechargeModelAdapter.RMViewHolder>() {

    private var context: Context? = null

    private var listener: RechargeModelClickListener? = null
    /**
     * Only the values are read; the int keys play no part in binding.
     */
    private lateinit var payMap: Map<Int, List<RechargeModelEntity>>

    /**
     * Finds the title view and the two icon views once per inflated row.
     */
    inner class RMViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val titleTv: TextView = itemView.findViewById(R.id.KJPay)
        val aliIcon: AppCompatImageView = itemView.findViewById(R.id.ivQuickPayment)

        val wcIcon: AppCompatImageView = itemView.findViewById(R.id.ivQPWechatPay)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RMViewHolder {
        // Uses the context stored by setPayMap, so that call must come first.
        val infoView =
            LayoutInflater.from(context)
                .inflate(R.layout.pay_model_item_item_layout, parent, false)
        return RMViewHolder(infoView)
    }

    override fun getItemCount(): Int {
        // payMap is lateinit, so setPayMap must run before the list is laid out or this
        // throws.
        return payMap.size
    }

    override fun onBindViewHolder(holder: RMViewHolder, position: Int) {
        // Position n takes the n-th value in the map's iteration order.
        val list = payMap.values.elementAt(position)
        for (i in list.indices) {
            val entity = list[i]
            // Each pass overwrites the title, so the row shows the last entry's payChannel. For
            // entries of types 1 then 2 titled "A" and "B", the title is "B" and both icons become
            // visible.
            holder.titleTv.text = entity.payChannel
            if (entity.payType == 1){
                holder.aliIcon.visibility = View.VISIBLE
            } else if (entity.payType == 2){
                holder.wcIcon.visibility = View.VISIBLE
            }
        }
        // Each icon reports the first entry of its pay type, or null if there is none
        holder.aliIcon.setOnClickListener {
            val entity = list.firstOrNull {
                it.payType == 1
            }
            // With no listener set, taps do nothing.
            listener?.onItemClick(entity)
        }
        holder.wcIcon.setOnClickListener {
            val entity = list.firstOrNull {
                it.payType == 2
            }
            listener?.onItemClick(entity)
        }
    }

    interface RechargeModelClickListener {
        fun onItemClick(rcEntity: RechargeModelEntity?)
    }

    fun setPayMap(
        payMap: Map<Int, List<RechargeModelEntity>>,
        context: Context
    ) {
        this.payMap = payMap
        this.context = context
    }

    fun setListener(listener: RechargeModelClickListener?) {
        this.listener = listener
    }

}
