/*
 * Builds a popup of three access-control rows whose highlighted row mirrors the "ApplicationMode"
 * string stored in the default MMKV instance. Each row's clicks go to a PopupItemClickListener
 * that receives the hosting ConnectionModeActivity, this popup and the row's index.
 */
package com.galdalio.clash.act

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.view.popwindow.CommonPopupWindow
import listener.PopupItemClickListener

/**
 * The activity is kept as a property so initView can read its resources and hand it to the row
 * listeners. The values 500 and WRAP_CONTENT are forwarded unchanged to the CommonPopupWindow
 * constructor.
 */
class AccessPopupWindow(val activity: ConnectionModeActivity, layoutRes: Int) :
    CommonPopupWindow(activity, layoutRes, 500, ViewGroup.LayoutParams.WRAP_CONTENT){

    override fun initView() {

        val llAll = contentView.findViewById<LinearLayout>(R.id.LLAll)
        val tvAllApp = contentView.findViewById<TextView>(R.id.TVAllApp)

        val llChoose = contentView.findViewById<LinearLayout>(R.id.LLChoose)
        val tvChoose = contentView.findViewById<TextView>(R.id.TVChoose)

        val llNoChoose = contentView.findViewById<LinearLayout>(R.id.LLNoChoose)
        val tvNoChoose = contentView.findViewById<TextView>(R.id.TVNoChoose)

        // A missing or empty value is treated like "AllApp", so the first row is highlighted by
        // default. Any other unrecognized string leaves all three rows unhighlighted.
        val applicationMode = MMKV.defaultMMKV().decodeString("ApplicationMode")
        if (applicationMode.isNullOrEmpty()) {
            llAll.setBackgroundResource(R.color.color_clash)
            tvAllApp.setTextColor(activity.resources.getColor(R.color.white))
        } else {
            if (applicationMode == "AllApp") {
                llAll.setBackgroundResource(R.color.color_clash)
                tvAllApp.setTextColor(activity.resources.getColor(R.color.white))
            } else if (applicationMode == "ChooseApp") {
                llChoose.setBackgroundResource(R.color.color_clash)
                tvChoose.setTextColor(activity.resources.getColor(R.color.white))
            } else if (applicationMode == "noChooseApp") {
                llNoChoose.setBackgroundResource(R.color.color_clash)
                tvNoChoose.setTextColor(activity.resources.getColor(R.color.white))
            }
        }
        // The indices follow row order: 0 for LLAll, 1 for LLChoose and 2 for LLNoChoose. The
        // index is the only thing that tells these three listeners of the same type apart.
        llAll.setOnClickListener(PopupItemClickListener(activity, this, 0))
        llChoose.setOnClickListener(PopupItemClickListener(activity, this, 1))
        llNoChoose.setOnClickListener(PopupItemClickListener(activity, this, 2))
    }

    override fun initEvent() {

    }
}
