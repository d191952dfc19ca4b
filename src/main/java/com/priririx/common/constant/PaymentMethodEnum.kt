package com.priririx.common.constant

/**
 * 支付方式
 * The code is what the server sends as a payment method's code and expects as "paymentMethod".
 */
enum class PaymentMethodEnum(val code: Int) {
    WXPAY(1),
    ALIPAY(2),
    UUPAY(3),
    BESTPAY(4);
}
