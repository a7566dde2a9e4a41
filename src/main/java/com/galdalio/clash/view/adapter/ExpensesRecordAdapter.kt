/*
 * Fills an order-history row from an ExpensesRecord, reading every label prefix from the app's
 * string resources through CommonUtils.getApp(). The title uses rechargeDays when it is present
 * and otherwise whole hours from rechargeMins. The numeric payment type code is translated to a
 * localized name.
 */
package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.util.CommonUtils

class ExpensesRecordAdapter(layoutResId: Int = R.layout.expenses_record_item_layout) :
    BaseQuickAdapter<ExpensesRecord, BaseViewHolder>(layoutResId), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {
        if (item.rechargeDays != null) {
            holder.setText(R.id.tv_order_title, item.rechargeDays.toString() + CommonUtils.getApp().resources.getString(R.string.DayVip))
        } else {
            // Integer division drops leftover minutes, so 90 minutes shows as 1 hour.
            holder.setText(R.id.tv_order_title, (item.rechargeMins / 60).toString() + CommonUtils.getApp().resources.getString(R.string.hourVip))
        }
        holder.setText(R.id.tv_order_num, CommonUtils.getApp().resources.getString(R.string.OrderNumber) + item.orderNumber)
        var payTypeStr = ""
        // Only codes 1, 2 and 6 have names; any other code leaves the payment label showing just
        // its prefix.
        when (item.payType.toString()) {
            "1" -> {
                payTypeStr = CommonUtils.getApp().resources.getString(R.string.alipay)
            }
            "2" -> {
                payTypeStr = CommonUtils.getApp().resources.getString(R.string.wxpay)
            }
            "6" -> {
                payTypeStr = CommonUtils.getApp().resources.getString(R.string.Gift)
            }
        }
        holder.setText(R.id.tv_pay_type, CommonUtils.getApp().resources.getString(R.string.PaymentMethods) + payTypeStr)
        holder.setText(R.id.tv_order_time, CommonUtils.getApp().resources.getString(R.string.PaymentTime) + item.rechargeDate)
        holder.setText(R.id.tv_vip_validity_time, CommonUtils.getApp().resources.getString(R.string.MembershipValidityPeriod) + item.rechargeValidity)
        // A null or blank amount is shown as ¥ 0.00.
        holder.setText(R.id.tv_actually_paid, "¥ ${if (item.actuallyPaid.isNullOrBlank()) "0.00" else item.actuallyPaid}")
    }
}
