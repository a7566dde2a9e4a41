/*
 * Shows a list of languages with a checked or unchecked icon and a divider under every row but the
 * last. notifyAdapter appends the given entries to the internal list and stores the context used
 * for inflation. A tap on a row hands the whole list and the row's adapter position to the
 * registered listener, which decides what changes.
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
import com.galdalio.clash.entity.LanguageInfoEntity

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LanguageAdapterViewHolder>() {

    private val languageInfoList = ArrayList<LanguageInfoEntity>()

    private var context: Context? = null

    private var listener: onItemClickListener? = null

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }

    fun notifyAdapter(
        infoList: List<LanguageInfoEntity>,
        context: Context
    ) {
        // Entries are appended, so calling this twice without clearing shows both lists one after
        // the other.
        languageInfoList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    inner class LanguageAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val AIImg: AppCompatImageView = itemView.findViewById(R.id.AIImg)
        val LanguageTxt: TextView = itemView.findViewById(R.id.LanguageTxt)
        val viewLine: View = itemView.findViewById(R.id.viewLIne)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }


    /**
     * Inflates with the context stored by notifyAdapter; getItemCount is zero until then, so no
     * holder is created before the context is set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapterViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.language_item_layout, parent, false)
        return LanguageAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {

        return languageInfoList.size
    }

    override fun onBindViewHolder(holder: LanguageAdapterViewHolder, position: Int) {

        val languageInfo = languageInfoList[holder.adapterPosition]

        holder.LanguageTxt.text = languageInfo.language

        // 检查当前item是否是最后一个，如果是，则隐藏视图
        if (position == languageInfoList.size - 1) {
            holder.viewLine.visibility = View.INVISIBLE
        } else {
            holder.viewLine.visibility = View.VISIBLE
        }

        // The icon follows isChoose on each bind, so a new selection shows only after the caller
        // updates the entities and notifies the adapter.
        if (languageInfo.isChoose) {
            holder.AIImg.setImageResource(R.drawable.oc_choose)
        }else{
            holder.AIImg.setImageResource(R.drawable.oc_no_choose)
        }

        holder.clBox.setOnClickListener {
            // Reads adapterPosition at tap time rather than the position passed to this bind.
            listener?.onItemClick(languageInfoList,holder.adapterPosition)
        }
    }

    interface onItemClickListener
    {
        fun onItemClick(
            languageInfoList: List<LanguageInfoEntity>,
            isPosition: Int
        )
    }
}
