/*
 * Shows proxy node group names as selectable rows, each with a flag image picked from the name.
 * setDataMethod replaces the list reference with the caller's list, stores the context used to
 * inflate rows, and redraws everything. The row at selectedPosition gets a selected check image. A
 * tap reports the group name and position to the listener, and the caller must update
 * selectedPosition and notify the adapter for the check to move.
 */
package com.galdalio.clash.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R

class NodeGroupAdapter : RecyclerView.Adapter<NodeGroupAdapter.NodeGroupAdapterViewHolder>() {

    private var nodeGroupList: List<String> = mutableListOf()
    private var context: Context? = null
    /**
     * Defaults to 0, so the first row shows as selected before any choice is made.
     */
    var selectedPosition: Int = 0 // The index of the currently selected item
    private var listener: ItemClickListener? = null

    fun setListener(listener: ItemClickListener?) {
        this.listener = listener
    }

    fun setDataMethod(
        infoList: List<String>,
        context: Context
    ) {
        // The caller's list is kept by reference, not copied, so later changes to it appear only
        // after another notify call.
        nodeGroupList = infoList
        this.context = context
        notifyDataSetChanged()
    }

    inner class NodeGroupAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val itemLayout: ConstraintLayout = itemView.findViewById(R.id.rl_node_list_item)
        var nodeName: TextView = itemView.findViewById(R.id.node_list_item_tv_node_name)
        var checkImg: AppCompatImageView = itemView.findViewById(R.id.mrb_node_checked)

        var countryImg: AppCompatImageView = itemView.findViewById(R.id.node_list_item_iv_country)
    }


    /**
     * Uses the context stored by setDataMethod; the list is empty until then, so no row is
     * inflated before the context is set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeGroupAdapterViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.node_list_item_layout, parent, false)
        return NodeGroupAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {

        return nodeGroupList.size

    }

    override fun onBindViewHolder(holder: NodeGroupAdapterViewHolder, position: Int) {

        holder.itemLayout.setOnClickListener {
            // The position captured here is the one from this bind and is not looked up again at
            // tap time.
            listener?.onItemClick(nodeGroupList[position], position)
        }
        holder.nodeName.text = nodeGroupList[position]
        // The check image's selected state is set by comparing the holder's layout position with
        // selectedPosition.
        holder.checkImg.isSelected = holder.layoutPosition == selectedPosition

        val columnValue = nodeGroupList[position]



        // Branches are tried in order and the first place found in the name wins, so a name
        // containing two places gets the flag of the earlier branch. Both 中国 and 香港 map to the
        // China flag, and names matching no branch get a generic location icon.
        when {
            columnValue.contains("中国") -> holder.countryImg.setImageResource(R.drawable.flag_china)
            columnValue.contains("香港") -> holder.countryImg.setImageResource(R.drawable.flag_china)
            columnValue.contains("日本") -> holder.countryImg.setImageResource(R.drawable.flag_japan)
            columnValue.contains("韩国") -> holder.countryImg.setImageResource(R.drawable.flag_korea)
            columnValue.contains("美国") -> holder.countryImg.setImageResource(R.drawable.flag_usa)
            columnValue.contains("德国") -> holder.countryImg.setImageResource(R.drawable.flag_germany)
            columnValue.contains("法国") -> holder.countryImg.setImageResource(R.drawable.flag_france)
            columnValue.contains("俄罗斯") -> holder.countryImg.setImageResource(R.drawable.flag_russia)
            columnValue.contains("新加坡") -> holder.countryImg.setImageResource(R.drawable.flag_singapore)
            columnValue.contains("英国") -> holder.countryImg.setImageResource(R.drawable.flag_uk)
            columnValue.contains("澳大利亚") -> holder.countryImg.setImageResource(R.drawable.flag_australia)
            columnValue.contains("印度") -> holder.countryImg.setImageResource(R.drawable.flag_india)
            columnValue.contains("加拿大") -> holder.countryImg.setImageResource(R.drawable.flag_canada)

            columnValue.contains("以色列") -> holder.countryImg.setImageResource(R.drawable.ic_s_il)
            columnValue.contains("西班牙") -> holder.countryImg.setImageResource(R.drawable.ic_xibanya)
            columnValue.contains("西班牙") -> holder.countryImg.setImageResource(R.drawable.ic_xibanya)
            columnValue.contains("荷兰") -> holder.countryImg.setImageResource(R.drawable.ic_henan)
            columnValue.contains("意大利") -> holder.countryImg.setImageResource(R.drawable.ic_yidali)
            columnValue.contains("塞尔维亚") -> holder.countryImg.setImageResource(R.drawable.ic_sewy)

            else -> holder.countryImg.setImageResource(R.drawable.ic_s_location)
        }

    }

    interface ItemClickListener {
        fun onItemClick(nodeStr: String, isPosition: Int)
    }
}
