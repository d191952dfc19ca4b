/*
 * Gson target for one return record, holding its totals, reason, timestamps, returned goods and a
 * numeric status.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so a key missing from the JSON can still leave a property with a
 * non-null type holding null.
 */
data class OrderReturnDTO(
    @SerializedName("return_id") val returnId: String,
    @SerializedName("order_id") val orderId: String,
    @SerializedName("return_sn") val returnSn: String,
    @SerializedName("items_count") val count: Int,
    @SerializedName("total_sum") val total: String,
    @SerializedName("reason") val reason: String,
    @SerializedName("return_explain") val details: String,
    @SerializedName("return_status") val returnStatus: Int,
    @SerializedName("refund_at") val refundAt: String,
    @SerializedName("created_at") val createAt: String?,
    @SerializedName("product_list") val productList: List<CartGoodsDTO>
) {
    /**
     * The values 0, 1 and 2 are labelled cancelled, in progress and complete by the comments
     * below.
     */
    companion object {
        // 取消退货
        const val RETURN_CANCEL = 0
        // 退货中
        const val RETURN_PROCESS = 1
        // 退货完成
        const val RETURN_COMPLETE = 2
    }
}
