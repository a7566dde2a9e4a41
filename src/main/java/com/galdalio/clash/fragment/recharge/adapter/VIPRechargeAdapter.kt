/*
 * Shows the recharge grades of a RechargeInfo as selectable RecyclerView rows, each with its
 * price, a day label, an average daily price and an optional gift-days badge. The data and a
 * Context come in through setRechargeInfo, which must run before the RecyclerView asks for a count
 * or a view. That is because rechargeInfo is lateinit and inflation uses the stored context, not
 * the parent's. onBindViewHolder and each row's click handler share selectorPosition. A click
 * updates it and rebinds every row, and the listener hears about the clicked grade as well as the
 * selected first row.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo

class VIPRechargeAdapter: RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {

    private lateinit var rechargeInfo: RechargeInfo
    private var context: Context? = null

    /**
     * Index of the selected row; starting at 0 makes the first grade selected before any click.
     */
    private var selectorPosition = 0

    private var listener: VIPRechargeItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        // Uses the context passed to setRechargeInfo, so inflating before that call has no context
        // to work from.
        val view = LayoutInflater.from(context).inflate(R.layout.vip_recharge_list_item_layout, parent, false)
        return VIPRechargeViewHolder(view)
    }

    /**
     * This throws if it is read before setRechargeInfo has set rechargeInfo; a null grade list
     * gives no items.
     */
    override fun getItemCount() = rechargeInfo.grade?.size ?: 0

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: VIPRechargeViewHolder, position: Int) {
        rechargeInfo.grade?.let {
            // The Yuan string carries a "$" placeholder; here it is dropped so only the unit
            // follows the amount, while later lines fill it with the daily price.
            holder.tvDiscount.text =
                context!!.resources.getString(R.string.laPay) + it[position].amount + context!!.resources.getString(R.string.Yuan).replace("$", "")
            holder.cyn.text =
                context!!.resources.getString(R.string.everyDay)
            // A grade with null days gets only the price and the per-day label in this bind; day
            // text, average, selection look, click handler and badge are not set for it.
            it[position].days?.let {day ->

                val firstPayGiftDay = rechargeInfo.firstPayGiftDay?.toInt() ?: 0
                val notFirstPayGiftDay = rechargeInfo.notFirstPayGiftDay?.toInt() ?: 0
                //赠送天数 = 档位赠送天数 + 首充赠送天数 + 非首充赠送天数
                val totalGiftAmount = (it.getOrNull(position)?.giftDay ?: 0) + firstPayGiftDay + notFirstPayGiftDay
                Log.i("AAAATAAAA", "totalGiftAmount:::${totalGiftAmount}")

                // Branches differ only in the label; the average always includes gift days.
                // Example: amount 120, days 30, grade giftDay 5, firstPayGiftDay 3,
                // notFirstPayGiftDay 2 gives 120 / 40 = 3.00. The division is in Double, and
                // "%.2f" follows the default locale's decimal separator.
                when(it[position].days){
                    30->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price30)
                        it[position].amount?.let { amount ->
                            val dailyPrice = amount.toDouble() / (day+totalGiftAmount)
                            val formatted = String.format("%.2f", dailyPrice)
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$", formatted)
                        }

                    }
                    90->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price90)
                        it[position].amount?.let { amount ->
                            val dailyPrice = amount.toDouble() / (day+totalGiftAmount)
                            val formatted = String.format("%.2f", dailyPrice)
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$", formatted)
                        }

                    }
                    180->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price180)
                        it[position].amount?.let { amount ->
                            val dailyPrice = amount.toDouble() / (day+totalGiftAmount)
                            val formatted = String.format("%.2f", dailyPrice)
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$", formatted)
                        }

                    }
                    365->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price365)
                        it[position].amount?.let { amount ->
                            val dailyPrice = amount.toDouble() / (day+totalGiftAmount)
                            val formatted = String.format("%.2f", dailyPrice)
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$", formatted)
                        }

                    }
                    else->{
                        holder.tvDayTxt.text = "${it[position].days}${context!!.resources.getString(R.string.day)}"
                        it[position].amount?.let { amount ->
                            val dailyPrice = amount.toDouble() / (day+totalGiftAmount)
                            val formatted = String.format("%.2f", dailyPrice)
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$", formatted)
                        }

                    }
                }

                // item的选择状态，首项被选中时触发一次点击回调
                if (selectorPosition == position){
                    holder.rechargeItemRl.isSelected = true
                    holder.rechargeItemRl.setBackgroundResource(R.drawable.oc_pay_choose_bg)
                    // This runs on every bind of row 0 while it is selected, so the caller is told
                    // about the default grade without a click, and again after each rebind.
                    if(selectorPosition == 0){
                        listener?.onItemClick(it.getOrNull(position))
                    }
                }else{
                    holder.rechargeItemRl.isSelected = false
                    holder.rechargeItemRl.setBackgroundResource(R.drawable.oc_pay_item_bg)
                }

                //item的点击监听
                holder.rechargeItemRl.setOnClickListener { _ ->
                    listener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                    selectorPosition = position
                    notifyDataSetChanged()
                }

                // The badge is shown when the grade, first-pay and non-first-pay gift days are all
                // non-null and the total is above 0. It is hidden when they are non-null but the
                // total is 0 or less. If any is null, visibility is left as the recycled view had
                // it.
                if (it[position].giftDay != null){
                    if (rechargeInfo.firstPayGiftDay != null){
                        if (rechargeInfo.notFirstPayGiftDay != null){
                            if (totalGiftAmount>0){
                                holder.clRandomlySend.visibility = View.VISIBLE
                                var giftDays = context!!.resources.getString(R.string.GiveawayDay)
                                holder.tvRandomlySend.text = giftDays.replace("$",totalGiftAmount.toString())
                            }else{
                                holder.clRandomlySend.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    inner class VIPRechargeViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per inflated row and reused for every position it is bound to.
         */
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage: TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
        val clRandomlySend: ConstraintLayout = itemView.findViewById(R.id.clRandomlySend)
        val tvRandomlySend: TextView = itemView.findViewById(R.id.tvRandomlySend)
        val cyn: TextView = itemView.findViewById(R.id.cyn)
    }

    /**
     * Stores data and context only, with no change notification; if the list is already showing,
     * the caller must notify the adapter.
     */
    fun setRechargeInfo(rechargeInfo: RechargeInfo, context: Context){
        this.rechargeInfo = rechargeInfo
        this.context = context
    }

    /**
     * Passing null turns off every item callback, including the automatic one for row 0.
     */
    fun setListener(listener: VIPRechargeItemClickListener?) {
        this.listener = listener
    }

    interface VIPRechargeItemClickListener {
        /**
         * grade can be null because rows fetch it with getOrNull.
         */
        fun onItemClick(grade: Grade?)
    }

}
