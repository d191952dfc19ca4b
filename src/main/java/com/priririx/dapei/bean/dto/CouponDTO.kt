/*
 * Gson model of a coupon summary: counts per state plus the full coupon list.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CouponDTO(@SerializedName("unused_num")val unused: Int?, @SerializedName("use_num") val use: Int?, @SerializedName("expire_num")val outTime: Int?, @SerializedName("coupon_list")val couponList: List<CouponItemDTO>)
