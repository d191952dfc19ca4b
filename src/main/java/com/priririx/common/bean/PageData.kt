package com.priririx.common.bean

/**
 * 分页数据
 */
data class PageData<T>(
    val list: List<T>?,
    val page: Int?,
    val total: Int?
)
