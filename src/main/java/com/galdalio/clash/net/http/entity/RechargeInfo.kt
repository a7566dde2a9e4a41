/*
 * Carries recharge settings for a user: the grade list, a customized product, template and user
 * ids, and gift-day values for first and later payments, all optional.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * The grade property is filled from the JSON key gradeList, not grade.
 */
data class RechargeInfo(
    @SerializedName("gradeList")
    val grade: List<Grade> ?= null,

    @SerializedName("customizedProduct")
    val customizedProduct: String ?= null,

    @SerializedName("id")
    val id: Int ?= null,

    @SerializedName("templateId")
    val templateId: Int ?= null,

    @SerializedName("userId")
    val userId: String ?= null,

    @SerializedName("firstPayGiftDay")
    val firstPayGiftDay: String ?= null,

    @SerializedName("notFirstPayGiftDay")
    val notFirstPayGiftDay: String ?= null
) {
    /**
     * Leaves out both gift-day fields, so log output built from this string never shows them.
     */
    override fun toString(): String {
        return "RechargeInfo(gradeList=$grade, customizedProduct=$customizedProduct, id=$id, templateId=$templateId, userId=$userId)"
    }
}
