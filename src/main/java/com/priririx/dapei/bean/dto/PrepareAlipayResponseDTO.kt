/*
 * Gson target holding the alipay_order_sign string from a payment response.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class PrepareAlipayResponseDTO(
    @SerializedName("alipay_order_sign") val orderInfo: String?
)
