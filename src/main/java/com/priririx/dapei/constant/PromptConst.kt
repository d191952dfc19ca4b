/*
 * Holds user-facing Chinese messages for sold-out stock, payment results, the new-user purchase
 * limit and network failure.
 */
package com.priririx.dapei.constant

object PromptConst {
    const val SOLD_OUT = "已售空"

    const val NO_PRODUCT_NAME = "暂无商品名称"

    /**
     * PAY_UNKNOW and PAY_FALSE hold the same text, so a message that is shown cannot tell the two
     * results apart.
     */
    const val PAY_UNKNOW = "支付失败"
    const val PAY_CANCEL = "支付取消"
    const val PAY_PROCESSING = "正在处理中"
    const val PAY_FALSE = "支付失败"
    const val PAY_REPEAT = "重复请求"
    const val PAY_SUCCESS = "支付成功"

    const val NEWER_GOODS_COULD_ONLY_BUY_ONE_TYPE = "新用户限购商品只能购买一种"

    const val NETWORK_ERROR = "网络请求失败，请稍后重试"
}
