/*
 * Binds each ClashNodebBean to one row of a node list built on BaseQuickAdapter with load-more
 * support. The host stores the highlighted row through setSelectedPosition. Whenever a row is
 * bound, convert compares that index with the holder's layout position, so a change shows up only
 * once the affected rows are bound again. For each row, convert fills in the node name and a delay
 * label. It also picks a signal icon from three delay bands and a flag image by matching
 * substrings of the name.
 */
package com.galdalio.clash.view.adapter

import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean

class NodeListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {
    /**
     * Adapter position of the highlighted row; it starts at 0, so the first row is highlighted
     * until the host stores another index.
     */
    private var selectedPosition = 0
    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Only stores the index and triggers no rebind itself; rows already on screen keep their old
     * look until convert runs for them again.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val backLayout = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val checkImage = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        val nodeNameTv = holder.getView<TextView>(R.id.node_list_item_tv_node_name)
        // Both branches set the background and both selected flags, since a recycled holder may
        // still carry the state of the row it showed before.
        if (holder.layoutPosition == selectedPosition) {
            backLayout.isSelected = true
            backLayout.setBackgroundResource(R.drawable.home_node_bg)
            checkImage.isSelected = true
        } else {
            backLayout.setBackgroundResource(R.drawable.home_node_chose_bg)
            backLayout.isSelected = false
            checkImage.isSelected = false
        }
        nodeNameTv.text = item.name // 根据需要设置节点名称
        // Row 0 only makes the delay label visible and writes no text into it. Every other row
        // shows the delay in milliseconds, or a fixed label once the delay reaches 65535; for
        // example, 120 gives "120ms" and 65535 gives the fixed label.
        if (holder.layoutPosition == 0) {
            holder.setVisible(R.id.tv_ping_time, true)
        } else {
            holder.setVisible(R.id.tv_ping_time, true)
            if (item.delay < 65535) {
                holder.setText(R.id.tv_ping_time, "${item.delay}ms")
            } else {
                holder.setText(R.id.tv_ping_time, "超时")
            }
        }
        val nodeName: String = item.name
        val ivCountry = holder.getView<ImageView>(R.id.node_list_item_iv_country)
        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        //wifi状态
        if(item.delay<100){
            ivWifi.setImageResource(R.drawable.home_node_signal_icon)
        }else if(item.delay>=100&&item.delay<500){
            ivWifi.setImageResource(R.drawable.home_node_signaling)
        }else if(item.delay>=500){
            ivWifi.setImageResource(R.drawable.home_node_signalend)
        }
        // The checks run top to bottom and the first substring found in the name decides the flag,
        // so a name holding two listed substrings gets the earlier one. Two of the checks set the
        // same flag, and a name with none of them gets yinmao_node_choose.
        if (nodeName.contains("中国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("香港", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("日本", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_japan)
        } else if (nodeName.contains("韩国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_korea)
        } else if (nodeName.contains("美国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_usa)
        } else if (nodeName.contains("德国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_germany)
        } else if (nodeName.contains("法国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_france)
        } else if (nodeName.contains("俄罗斯", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_russia)
        } else if (nodeName.contains("新加坡", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_singapore)
        } else if (nodeName.contains("英国", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_uk)
        } else if (nodeName.contains("澳大利亚", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_australia)
        } else if (nodeName.contains("印度", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_india)
        } else if (nodeName.contains("加拿大", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.flag_canada)
        }else if (nodeName.contains("以色列", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.ic_s_il)
        }else if (nodeName.contains("西班牙", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.ic_xibanya)
        }else if (nodeName.contains("荷兰", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.ic_henan)
        }else if (nodeName.contains("意大利", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.ic_yidali)
        }else if (nodeName.contains("塞尔维亚", ignoreCase = true)) {
            ivCountry.setImageResource(R.drawable.ic_sewy)
        } else {
            ivCountry.setImageResource(R.drawable.yinmao_node_choose)
        }
    }
}
