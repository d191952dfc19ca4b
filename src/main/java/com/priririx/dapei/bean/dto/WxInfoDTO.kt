package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * {
 * 	"openid": `String`,
 * 	"nickname": `String`,
 * 	"headimgurl": `String`,
 * 	"unionid": `String`,
 * 	"token": `String`
 * }
 */
data class WxInfoDTO(
    val openid: String?,
    val nickname: String?,
    @SerializedName("headimgurl") val headImgUrl: String?,
    val unionid: String?,
    val token: String,
)
