/*
 * Submits a VIP card purchase by posting the payment method code, card id, quantity and, when
 * given, an employee id to the VIP submit endpoint, returning the typed response Observable.
 */
package com.priririx.dapei.activity.selectpayway

import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class SelectPayWayVipPresenter : BasePresenter(), ISelectPayWayPresenter {
    override fun getPaymentInfo(
            paymentMethodEnum: PaymentMethodEnum,
            incrementId: String?,
            vipCardId: Long?,
            quantity: Int?,
            employeeId: Long?,
    ): Observable<ResponseBean<SubmitOrderDTO>> {
        val params = JsonObject()
            .apply {
                // incrementId is not sent; a null vipCardId or quantity is written as JSON null
                // rather than dropped.
                addProperty("paymentMethod", paymentMethodEnum.code)
                addProperty("vipCardId", vipCardId)
                addProperty("quantity", quantity)
                // The employee field is left out entirely when no employee is given.
                if (employeeId != null) {
                    addProperty("employeeID", employeeId)
                }
            }
        val type = object : TypeToken<ResponseBean<SubmitOrderDTO>>() {}
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/vip/submit", type, params)
    }
}
