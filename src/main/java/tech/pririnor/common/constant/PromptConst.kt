/*
 * User-facing prompt texts for payment results, repeated requests, network failures and invalid
 * cart quantities.
 */
package tech.pririnor.common.constant

object PromptConst {
    const val PAY_CANCEL = "支付取消"
    const val PAY_FALSE = "支付失败"
    const val PAY_PROCESSING = "正在处理中"
    const val PAY_SUCCESS = "支付成功"
    /**
     * Shows the same text as PAY_FALSE.
     */
    const val PAY_UNKNOW = "支付失败"

    const val PAY_REPEAT = "重复请求"
    const val NETWORK_ERROR = "网络请求失败，请稍后重试"

    const val CART_NUM_CANNOT_LESS_THAN_ZERO = "修改的购物车数量不能为负数"
}
