package com.priririx.dapei.bean.dto

/**
 * 拼团信息
 */
data class GroupBuyInfo(
    val productImage: String?,
    val productName: String?,
    val productPrice: String?,
    val groupNumber: Int?,
    val minNumber: Int?,
    val maxNumber: Int?
)
