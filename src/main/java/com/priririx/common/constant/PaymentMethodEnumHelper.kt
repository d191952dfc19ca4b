package com.priririx.common.constant

object PaymentMethodEnumHelper {
    /**
     * Returns the method with this code, or null for a code the app does not know.
     */
    fun getPaymentMethodEnum(code: Int): PaymentMethodEnum? {
        return PaymentMethodEnum.values().firstOrNull { it.code == code }
    }
}
