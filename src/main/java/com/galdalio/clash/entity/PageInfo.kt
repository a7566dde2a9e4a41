package com.galdalio.clash.entity

/** Paging state of a list that loads five items a page, from page 1. */
class PageInfo {
    var page = 1

    fun reset() { page = 1 }
    fun isFirstPage() = page == 1
    fun nextPage() { page++ }
}
