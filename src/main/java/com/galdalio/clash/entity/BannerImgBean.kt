package com.galdalio.clash.entity

/** One banner image of the home promotions dialog. */
class BannerImgBean(@JvmField val content: String)
