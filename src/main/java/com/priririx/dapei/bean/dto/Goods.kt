/*
 * Product entry with name, description, image, string prices, stock, quantity, and product, SKU
 * and spec identifiers.
 */
package com.priririx.dapei.bean.dto

data class Goods(
    val active: Int,
    val desc: String,
    val image: String,
    val isCoupon: Int,
    val name: String,
    val num: Int,
    val price: String,
    val priceCache: String,
    val isVipPrice: Int,
    val productId: String,
    val sku: String,
    val specId: String,
    val stock: Int,
    val unit: String
)
