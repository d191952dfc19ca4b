/*
 * Shop shipping amounts kept as strings; shippingOff is null when a Kotlin caller leaves it out.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class ShopInfoDTO(
    @SerializedName("shipping_how_much")
    val minimumPrice: String?,
    @SerializedName("shipping")
    val shippingPrice: String?,
    @SerializedName("shipping_money_off")
    var shippingOff: String? = null
)
