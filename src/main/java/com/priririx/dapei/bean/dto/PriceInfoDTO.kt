/*
 * Gson-parsed pricing: a required regular Price, an optional special Price, and a VIP price kept
 * as plain text.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class PriceInfoDTO(
    val price: Price,
    @SerializedName("special_price")
    val specialPrice: Price?,
    @SerializedName("vip_price")
    val vipPrice: String?
) {
    data class Price(
        val symbol: String?,
        val value: String?,
        val code: String?
    )
}
