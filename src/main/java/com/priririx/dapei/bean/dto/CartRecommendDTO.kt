/*
 * One product from the cart's guess_you_like list. Gson maps the snake_case JSON keys onto these
 * properties, and the prices and discount are kept as strings.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CartRecommendDTO(
    val name: String,
    val image: String,
    val price: String,
    @SerializedName("special_price")
    val priceSpecial: String,
    @SerializedName("smallest_unit")
    val unit: String,
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("money_off_info")
    val discount: String
)
