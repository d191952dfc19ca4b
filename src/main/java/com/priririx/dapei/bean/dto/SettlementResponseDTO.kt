/*
 * Gson wrapper holding the order info under the JSON key "order_info".
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class SettlementResponseDTO(
    @SerializedName("order_info")
    val orderInfo: OrderInfoDTO
)
