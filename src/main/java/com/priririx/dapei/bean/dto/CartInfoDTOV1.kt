/*
 * Holds a cart summary with selected amount and count, minimum delivery price and goods.
 */
package com.priririx.dapei.bean.dto

data class CartInfoDTOV1(
    val activeAmount: String,
    val activeCount: Int,
    val deliveryMinPrice: String,
    val goods: List<Goods>
)
