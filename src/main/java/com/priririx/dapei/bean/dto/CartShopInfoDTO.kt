/*
 * One shop's group of cart products plus its shipping discount text; a key missing from the JSON
 * stays null.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CartShopInfoDTO(
    @SerializedName("product_list")
    val goodsList: List<CartGoodsDTO>?,
    @SerializedName("shipping_money_off")
    val shippingOff: String?
)
