package com.galdalio.clash.entity

/** One row of the language list. */
data class LanguageInfoEntity(val id: Int, val language: String, val languageStr: String, var isChoose: Boolean)
