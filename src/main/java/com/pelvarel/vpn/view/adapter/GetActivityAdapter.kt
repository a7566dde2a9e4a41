/*
 * Binds each Activity_ entry to a row of the given layout, which defaults to
 * get_activity_item_layout, filling in the title, content and award-day texts. It hands the tapped
 * entry to the supplied MyAdapterListener. LoadMoreModule adds the base adapter's load-more
 * support.
 */
package com.pelvarel.vpn.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvarel.vpn.R
import com.galdalio.clash.net.http.entity.Activity_
import com.galdalio.clash.listener.MyAdapterListener

class GetActivityAdapter(layoutResId: Int = R.layout.get_activity_item_layout,private val listener: MyAdapterListener) :
    BaseQuickAdapter<Activity_, BaseViewHolder>(layoutResId), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: Activity_) {
        holder.setText(R.id.tv_act_title, item.title.toString())
        holder.setText(R.id.tv_act_info,context.resources.getString(R.string.ActivityContent)+item.content)
        // The award line reuses the ActivityContent prefix from the content line, then adds
        // awardDay and the day suffix.
        holder.setText(R.id.tv_act_gift,context.resources.getString(R.string.ActivityContent)+item.awardDay+context.resources.getString(R.string.day))
        // The whole row is the click target, and the listener receives the bound item itself
        // rather than its position.
        holder.itemView.setOnClickListener {
            listener.onMyItemChildClickListener(item)
        }
    }


}
