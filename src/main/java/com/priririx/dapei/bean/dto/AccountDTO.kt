/*
 * Holds the personal-center response as Gson reads it: customer data, order counts per status, a
 * coupon count from coupon_num, a list of ads and a nullable service string.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * 个人中心的返回数据
 */
data class AccountDTO(
        val customer: CustomerDTO,
        val order: OrderDTO,
        @SerializedName(value = "coupon_num")
        var coupon: Int,
        val ad: List<AdDTO>,
        val service: String?
) {
    /**
     * Order counts per status; the after_sale_num key fills the field named back.
     */
    data class OrderDTO(
            @SerializedName(value = "all_num")
            var all: Int,
            @SerializedName(value = "unpaid_num")
            var unpaid: Int,
            @SerializedName(value = "undelivered_num")
            var undelivered: Int,
            @SerializedName(value = "dispatched_num")
            var dispatched: Int,
            @SerializedName(value = "after_sale_num")
            var back: Int
    )

    /**
     * Uses the same JSON keys as BannerDTO but is a separate type.
     */
    data class AdDTO(
            @SerializedName(value = "ad_id")
            val id: Int,
            @SerializedName(value = "ad_image")
            val image: String,
            @SerializedName(value = "ad_url")
            val url: String)
}
