/*
 * Gson model of one coupon's terms, including amounts and the shop and category it names.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * Money amounts arrive as nullable strings, so callers must parse and null-check them.
 */
data class CouponInfoDTO(
    @SerializedName("coupon_id") val couponId: String?,
    @SerializedName("coupon_des") val des: String?,
    @SerializedName("coupon_name") val name: String?,
    @SerializedName("minimum_money") val minimum: String?,
    @SerializedName("coupon_money") val coupon: String?,
    @SerializedName("shop_id") val shopId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("shop_name") val shopName: String?,
    @SerializedName("category_name") val categoryName: String?

)
