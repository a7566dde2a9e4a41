/*
 * Shows LanguageInfoEntity rows with the language and languageStr texts and a radio image that
 * follows isChoose. Row taps are passed to an onItemClickListener together with the full list and
 * the tapped position. notifyAdapter must be called before the first holder is created, since
 * onCreateViewHolder inflates with the lateinit context it stores. Selection lives only in each
 * entry's isChoose, which this adapter reads but never sets.
 */
package com.pelvarel.vpn.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvarel.vpn.R
import com.galdalio.clash.entity.LanguageInfoEntity

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LanguageAdapterViewHolder>() {

    private var languageInfoList = mutableListOf<LanguageInfoEntity>()
    private lateinit var context: Context

    /**
     * This appends to the existing entries, so a second call with the full list duplicates every
     * row.
     */
    fun notifyAdapter(infoList: List<LanguageInfoEntity>, context: Context) {
        languageInfoList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }


    private var listener: onItemClickListener? = null

    inner class LanguageAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val AIImg: AppCompatImageView = itemView.findViewById(R.id.AIImg)
        val LanguageTxt: TextView = itemView.findViewById(R.id.LanguageTxt)
        val TVLanguage: TextView = itemView.findViewById(R.id.TVLanguage)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapterViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.language_item_layout, parent, false)
        return LanguageAdapterViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return languageInfoList.size
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: LanguageAdapterViewHolder, position: Int) {
        val languageInfo = languageInfoList[holder.adapterPosition]
        holder.LanguageTxt.text = languageInfo.language
        holder.TVLanguage.text = languageInfo.languageStr
        // Each bind sets one of the two images explicitly, so a recycled holder never keeps the
        // previous row's radio state.
        if (languageInfo.isChoose){
            holder.AIImg.setImageResource(R.drawable.ic_radio_choose_line)
        }else holder.AIImg.setImageResource(R.drawable.ic_choose_none)
        holder.clBox.setOnClickListener {
            // The position is read at click time, which keeps it current after items move.
            listener?.onItemClick(languageInfoList,holder.adapterPosition)
        }

    }


    interface onItemClickListener {
        fun onItemClick(languageInfoList: List<LanguageInfoEntity>,isPosition: Int)
    }

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }


}
