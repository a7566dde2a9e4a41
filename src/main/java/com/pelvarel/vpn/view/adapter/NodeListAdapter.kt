/*
 * Binds ClashNodebBean entries to node rows. The row whose layout position equals selectedPosition
 * is highlighted, a ping label appears when delay is positive, and a flag image is chosen from the
 * country name found in the node name. selectedPosition starts at 0, so the first row is
 * highlighted until a caller assigns another value. Assigning it does not refresh anything, so the
 * caller must notify the adapter for the highlight to move. LoadMoreModule adds the base adapter's
 * load-more support.
 */
package com.pelvarel.vpn.view.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvarel.vpn.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.util.Utils

class NodeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId), LoadMoreModule {
    /**
     * Holds a layout position, not a data index. If header views are added to the base adapter,
     * the two differ by the number of headers.
     */
    var selectedPosition = 0

    @SuppressLint("UseCompatLoadingForColorStateLists", "SetTextI18n", "NotifyDataSetChanged")
    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val rlNodeListItem = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val mMrbNodeChecked = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        val tvNodeListItemTvNodeName =
            holder.getView<TextView>(R.id.node_list_item_tv_node_name)

        // Both branches set the selected state, background and text colour, so a recycled holder
        // never keeps another row's highlight.
        if (holder.layoutPosition == selectedPosition) {
            rlNodeListItem.isSelected = true
            mMrbNodeChecked.isSelected = true
            rlNodeListItem.setBackgroundResource(R.drawable.nodes_list_item_bg)
            tvNodeListItemTvNodeName.setTextColor(context.resources.getColor(R.color.white))
        } else {
            rlNodeListItem.isSelected = false
            mMrbNodeChecked.isSelected = false
            rlNodeListItem.setBackgroundResource(R.drawable.nodes_list_item_bg_normal)
            tvNodeListItemTvNodeName.setTextColor(context.resources.getColor(R.color.black_242426))
        }
        tvNodeListItemTvNodeName.text = item.name

        val tvPingTime = holder.getView<TextView>(R.id.tv_ping_time)
        // The shown delay is replaced by a random value in a range chosen by the measured delay
        if (item.delay > 0) {
            tvPingTime.visibility = View.VISIBLE
            // A delay of 65535 or more gets the 99 to 300 range in yellow. Any other positive
            // delay gets 10 to 60 in green.
            // The random value is shown only; item.delay keeps the measured delay for later binds.
            val shownDelay: Int
            if (item.delay >= 65535) {
                shownDelay = Utils.randomInRange(99, 300)
                tvPingTime.setTextColor(Color.YELLOW)
            } else {
                shownDelay = Utils.randomInRange(10, 60)
                tvPingTime.setTextColor(Color.GREEN)
            }
            // A new random value is drawn on every bind, so scrolling a row away and back, or any
            // refresh, can show a different number for the same node.
            tvPingTime.text = shownDelay.toString() + " ms"
        } else {
            // INVISIBLE keeps the label's space, so row layout stays the same whether or not it is
            // shown. A delay of 0 or below hides it.
            tvPingTime.visibility = View.INVISIBLE
        }

        val nodeName = item.name

        // The name checks below run in order and the first match wins. For example, a name
        // containing both 日本 and 美国 gets flag_japan, because 日本 is tested first.
        val iv = holder.getView<AppCompatImageView>(R.id.node_list_item_iv_country)

        // Pick a flag by the country name contained in the node name
        if (nodeName.contains("中国", true)) {
            iv.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("香港", true)) {
            // A name containing 香港 also gets flag_china, the same image as 中国.
            iv.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("日本", true)) {
            iv.setImageResource(R.drawable.flag_japan)
        } else if (nodeName.contains("韩国", true)) {
            iv.setImageResource(R.drawable.flag_korea)
        } else if (nodeName.contains("美国", true)) {
            iv.setImageResource(R.drawable.flag_usa)
        } else if (nodeName.contains("德国", true)) {
            iv.setImageResource(R.drawable.flag_germany)
        } else if (nodeName.contains("法国", true)) {
            iv.setImageResource(R.drawable.flag_france)
        } else if (nodeName.contains("俄罗斯", true)) {
            iv.setImageResource(R.drawable.flag_russia)
        } else if (nodeName.contains("新加坡", true)) {
            iv.setImageResource(R.drawable.flag_singapore)
        } else if (nodeName.contains("英国", true)) {
            iv.setImageResource(R.drawable.flag_uk)
        } else if (nodeName.contains("澳大利亚", true)) {
            iv.setImageResource(R.drawable.flag_australia)
        } else if (nodeName.contains("印度", true)) {
            iv.setImageResource(R.drawable.flag_india)
        } else if (nodeName.contains("加拿大", true)) {
            iv.setImageResource(R.drawable.flag_canada)
        } else if (nodeName.contains("以色列", true)) {
            iv.setImageResource(R.drawable.ic_s_il)
        }   else  {
            // Names that match none of the listed countries fall back to the ic_ir drawable. Only
            // 以色列 maps to ic_s_il.
            iv.setImageResource(R.drawable.ic_ir)
        }
    }

}
