package com.galdalio.clash.view.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean

class DomainListAdapter(layoutResId: Int) :
    BaseQuickAdapter<DomainItemBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * The default of -1 matches no bound row, so nothing is checked until the caller sets a
     * position.
     */
    var selectedPosition = -1
    var addressIndex = 1

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        val mDomainSelectedTv = holder.getView<TextView>(R.id.domain_selected_tv)
        val mDomainItemSb = holder.getView<MaterialRadioButton>(R.id.domain_item_checked)
        if (holder.layoutPosition == selectedPosition) {
            mDomainItemSb.isChecked = true
            mDomainSelectedTv.visibility = View.VISIBLE
        } else {
            mDomainItemSb.isChecked = false
            mDomainSelectedTv.visibility = View.INVISIBLE
        }

        val addressView = holder.getView<TextView>(R.id.domain_list_item_tv_address_name)
        if (!TextUtils.isEmpty(item.address)) {
            val mMmkv = MMKV.defaultMMKV()
            val hostFirst = mMmkv.decodeString("first_host", "")
            // The recommendation check compares the full address, scheme included, while only this
            // stripped form is shown.
            val bareAddress = item.address.replace(Regex("https://"), "")

            // 根据条件加上 (推荐) 或不加
            val displayAddress = if (item.address == hostFirst) {
                "${maskSensitiveInfo(bareAddress)} (推荐)"
            } else {
                maskSensitiveInfo(bareAddress) // 不加推荐，直接显示地址
            }

            // 设置到 TextView
            addressView.text = displayAddress
        } else {
            addressView.text = ""
        }
        addressIndex++

    }

    /**
     * 隐藏敏感信息，保留首尾并隐藏中间部分
     */
    private fun maskSensitiveInfo(address: String): String {
        // 按照 `.` 分割
        val parts = address.split(".")
        if (parts.size > 2) {  // 如果有多个部分（包括子域名和域名）
            val maskedParts = parts.mapIndexed { index, part ->
                // 保留第一部分和最后部分，隐藏中间部分
                if (index == 0 || index == parts.size - 1) part else maskMiddleCharacters(part)
            }
            // 使用点号连接每一部分
            return maskedParts.joinToString(".")
        }
        // 如果是简单的域名，则直接返回
        return address
    }

    /**
     * 隐藏字符串中间字符
     */
    private fun maskMiddleCharacters(text: String): String {
        // Labels of one or two characters become all stars, so bc turns into **.
        return if (text.length > 2) {

            "${text.first()}${"*".repeat(text.length - 2)}${text.last()}" // 保留首尾，隐藏中间部分
        } else {
            "*".repeat(text.length) // 对于很短的文本，直接用星号隐藏
        }
    }
}
