/*
 * Carries an order-submission result (ids, expiry, payment type and payment payloads), each a
 * nullable var left null when absent.
 */
package com.priririx.dapei.bean.dto

class SubmitOrderDTO {

    var appPayRequest: String? = null
    var incrementId: String? = null
    var orderId: Long? = null
    var alipayOrderInfo: String? = null
    var paymentType: Int? = null
    var expireTime: Long? = null
    var wxPayPayment: WxPayPaymentDTO? = null

    class WxPayPaymentDTO {
        /**
         * Backticks let the property use the name package, a Kotlin keyword.
         */
        var `package`: String? = null
        var timestamp: String? = null
        var sign: String? = null
        var prepayid: String? = null
        var nonceStr: String? = null
        var partnerid: String? = null
        var signType: String? = null
    }
}
