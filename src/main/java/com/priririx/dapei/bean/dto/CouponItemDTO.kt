/*
 * Gson model of one held coupon with its validity window and nested terms.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * Dates stay strings and status stays a raw integer code; nothing here interprets them.
 */
data class CouponItemDTO(
    val id: String?,
    @SerializedName("coupon_id") val couponId: String?,
    @SerializedName("restrict_mobile") val mobile: String?,
    @SerializedName("start_at") val start: String?,
    @SerializedName("end_at") val end: String?,
    @SerializedName("coupon_status") val status: Int?,
    @SerializedName("valid_date") val validDate: String?,
    val coupon: CouponInfoDTO
)
