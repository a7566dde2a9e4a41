/*
 * Binds pricing Grade items into recharge rows and highlights one chosen row. convert compares
 * selectorPosition with each holder's layout position but only reads it. Whoever changes
 * selectorPosition must rebind the rows before the highlight moves.
 */
package com.pelvarel.vpn.fragment.recharge.adapter

import android.graphics.Paint
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvarel.vpn.R
import com.galdalio.clash.net.http.entity.Grade

class RechargeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<Grade, BaseViewHolder>(layoutResId) {
    /**
     * -1 matches no position, so no row is highlighted until a caller sets a value.
     */
    var selectorPosition = -1
    override fun convert(holder: BaseViewHolder, item: Grade) {
        val rl_item_layout = holder.getView<RelativeLayout>(R.id.rl_item_layout)
        val rl_recharge_item = holder.getView<RelativeLayout>(R.id.rl_recharge_item)
        val tv_free_days = holder.getView<TextView>(R.id.tv_free_days)
        val tv_total_time = holder.getView<TextView>(R.id.tv_total_time)
        val tv_total_amount = holder.getView<TextView>(R.id.tv_total_amount)
        val tv_amount_per = holder.getView<TextView>(R.id.tv_amount_per)
        // Both branches set the selected state explicitly because row views are reused. Without
        // the else branch, a recycled row would keep an old highlight.
        if (holder.layoutPosition == this.selectorPosition) {
            rl_recharge_item.isSelected = true
            tv_free_days.isSelected = true
            tv_amount_per.isSelected = true
        } else {
            rl_recharge_item.isSelected = false
            tv_free_days.isSelected = false
            tv_amount_per.isSelected = false
        }
        tv_free_days.text = context.getString(R.string.OriginalPrice)+item.originalPrice + context.getString(R.string.yuan)
        // Or-ing keeps the paint's other flags, and repeating it on each rebind changes nothing.
        tv_free_days.paint.flags = tv_free_days.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG //设置删除线

        val str_day = context.getString(R.string.day)
         // e.g. days 30 shows as 30, then the day string, then VIP.
         tv_total_time.text = item.days.toString()+str_day+"VIP"
         tv_total_amount.text = item.amount.toString()
         // The monthly figure sits between the money and moon strings, so it reads as a per-period
         // price beside the struck-through original.
         tv_amount_per.text = context.getString(R.string.money)+item.monthlyAmount + context.getString(R.string.moon)


    }

}
