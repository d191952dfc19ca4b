/*
 * Declares one call that turns a payment method plus optional order, VIP-card, quantity and
 * employee values into a request for SubmitOrderDTO payment info; each implementation picks which
 * arguments it sends.
 */
package com.priririx.dapei.activity.selectpayway

import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean

interface ISelectPayWayPresenter {
    fun getPaymentInfo(
            paymentMethodEnum: PaymentMethodEnum,
            incrementId: String? = null,
            vipCardId: Long? = null,
            quantity: Int? = 1,
            employeeId: Long? = null,
    ): Observable<ResponseBean<SubmitOrderDTO>>
}
