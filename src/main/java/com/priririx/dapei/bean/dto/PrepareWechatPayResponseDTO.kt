/*
 * Gson parses the payment-preparation fields, mapping JSON "package" to packageValue because
 * package is a Kotlin keyword.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class PrepareWechatPayResponseDTO(
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    val noncestr: String?,
    val timestamp: String?,
    @SerializedName("package")
    val packageValue: String?,
    val sign: String?
)
