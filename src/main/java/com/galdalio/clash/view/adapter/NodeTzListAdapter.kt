/*
 * Binds ClashNodebBean items to rows of a second node list, where row 0 is shown differently from
 * the rest. Selection is a stored index compared with each holder's layout position on bind, and
 * it toggles only the selected state of the row layout and its check image. Rows after the first
 * get a numbered label instead of the node's name, plus a signal icon chosen from the delay.
 */
package com.galdalio.clash.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean

class NodeTzListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {
    private var selectedPosition = 0
    var index = 1

    fun getSelectedPosition(): Int = selectedPosition

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val backLayout = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val checkImage = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)

        if (holder.layoutPosition == selectedPosition) {
            backLayout.isSelected = true
            checkImage.isSelected = true
        } else {
            backLayout.isSelected = false
            checkImage.isSelected = false
        }

        val nodeNameTv = holder.getView<TextView>(R.id.node_list_item_tv_node_name)
        if (holder.layoutPosition == 0) {
            nodeNameTv.text = item.name
        } else {
            // The label number is the layout position plus one, so the row at position 2 is
            // labelled 线路3.
            nodeNameTv.text = "线路${holder.layoutPosition + 1}"
        }

        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        if (holder.layoutPosition == 0) {
            //隐藏信号
            ivWifi.visibility = View.GONE
        } else {
            //显示
            ivWifi.visibility = View.VISIBLE
            // A delay of 0 or less gets ic_wifi_week, 1 to 65534 gets ic_wifi_powerful, and 65535
            // or more gets ic_wifi_generally.
            if (item.delay>0){
                //wifi状态
                if(item.delay>=65535){
                    //等级 1
                    ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                }else{
                    //等级 2
                    ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                }
            }else{
                //等级 3
                ivWifi.setImageResource(R.drawable.ic_wifi_week)
            }

        }
        index+=1
    }

}
