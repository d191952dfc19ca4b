package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * 保存个人资料
 */
data class AccountSaveInfoDTO(
        @SerializedName(value = "customer_id")
        val id: String,
        @SerializedName(value = "real_mobile")
        val mobile: String,
        @SerializedName(value = "wx_binding")
        val wechat: String,
        val avatar: String)
