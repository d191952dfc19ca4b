/*
 * Gson model of a customer profile.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * vipExpireTime has no SerializedName, so Gson reads it from the key vipExpireTime itself.
 */
data class CustomerDTO(
    @SerializedName("customer_id") val id: Int,
    var mobile: String,
    var nickname: String,
    var avatar: String,
    @SerializedName("is_new") var isNew: Int,
    @SerializedName("invite_code") val inviteCode: String?,
    val vipExpireTime : Long?
)
