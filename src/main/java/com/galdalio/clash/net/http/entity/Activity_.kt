package com.galdalio.clash.net.http.entity

/** One promotion ("activity") shown to the user. */
data class Activity_(
    val id: Int? = null,
    val title: String = "",
    val content: String? = null,
    val redirectLink: String? = null,
    val image: String? = null,
    val awardDay: Int? = null,
)

/** A page of promotions: data.data.list; code 200 is success. */
data class GetActivityRsp(val code: Int = 0, val message: String? = null, val data: ActivityPage? = null) : BaseRsp

data class ActivityPage(val data: ActivityList = ActivityList())

data class ActivityList(val list: List<Activity_> = emptyList())
