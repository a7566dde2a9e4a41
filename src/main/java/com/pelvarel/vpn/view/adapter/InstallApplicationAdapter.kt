/*
 * Shows AppInfo entries as rows with a label, an icon decoded from a Base64 string and a check
 * image that follows isChoose. Row taps go to an onItemClickListener along with the whole list and
 * the tapped position. The list and a Context are supplied by notifyAdapter, which appends and
 * refreshes, or by setInstallApplicationList, which replaces without refreshing. One of the two
 * must run before the first holder is created, because onCreateViewHolder inflates with the stored
 * lateinit context. The adapter only reads isChoose and never sets it, so a changed flag shows
 * only after the adapter is refreshed.
 */
package com.pelvarel.vpn.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvarel.vpn.R
import com.galdalio.clash.entity.AppInfo

class InstallApplicationAdapter : RecyclerView.Adapter<InstallApplicationAdapter.InstallApplicationViewHolder>() {

    private var appInfoList = mutableListOf<AppInfo>()
    private lateinit var context: Context

    /**
     * This appends rather than replaces, so calling it twice with the same list shows every entry
     * twice.
     */
    fun notifyAdapter(infoList: List<AppInfo>, context: Context) {
        appInfoList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself rather than a copy, so callers see each entry's isChoose as
     * the listener left it.
     */
    fun getChoose():List<AppInfo>{
        if (appInfoList==null) {
            appInfoList = mutableListOf()
        }
        return appInfoList
    }

    /**
     * Stores a mutable copy of the list but calls no notify method, so rows already on screen
     * change only after the caller refreshes the adapter.
     */
    fun setInstallApplicationList(appInfoList: List<AppInfo>, context: Context) {
        this.appInfoList=appInfoList.toMutableList()
        this.context = context
    }


    private var listener: onItemClickListener? = null

    inner class InstallApplicationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val IvAppInfoIcon: AppCompatImageView = itemView.findViewById(R.id.IvAppInfoIcon)
        val TVAppInfoTxt: TextView = itemView.findViewById(R.id.TVAppInfoTxt)
        val AppInfoCheckBox: ImageView = itemView.findViewById(R.id.AppInfoCheckBox)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallApplicationViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.install_application_item_layout, parent, false)
        return InstallApplicationViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return appInfoList.size
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: InstallApplicationViewHolder, position: Int) {
        val appInfo = appInfoList[holder.adapterPosition]
        holder.TVAppInfoTxt.text = appInfo.label
        // A null from getImage, such as for a short or empty icon string, leaves the icon view
        // with no background.
        holder.IvAppInfoIcon.setBackgroundDrawable(getImage(appInfo.icon))
        if (appInfo.isChoose) {
            holder.AppInfoCheckBox.setImageResource(R.drawable.ic_xianzhong)
        } else holder.AppInfoCheckBox.setImageResource(R.drawable.ic_weixianzhong)
        // The position is read when the tap happens, not when the row is bound, so the listener
        // gets the row's current position.
        holder.clBox.setOnClickListener {
            listener?.onItemClick( appInfoList, holder.adapterPosition)
        }

    }

    // Decodes a Base64-encoded icon; strings shorter than 10 chars are treated as missing
     fun getImage(data: String): Drawable? {
        if (data.length < 10) {
            return null
        }
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The BitmapDrawable(Bitmap) constructor takes no Resources, so the drawable uses the
        // default density rather than the screen's.
        return BitmapDrawable(bitmap)
    }


    /**
     * The listener receives the live backing list, so it can change isChoose on the tapped entry
     * in place.
     */
    interface onItemClickListener {
        fun onItemClick(appInfoList: List<AppInfo>,isPosition: Int)
    }

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }


}
