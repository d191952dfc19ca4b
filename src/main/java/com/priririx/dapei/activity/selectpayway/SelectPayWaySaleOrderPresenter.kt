/*
 * Fetches payment info for an existing sale order by posting its increment id and the chosen
 * payment method's code to the order payment-info endpoint, returning the typed response
 * Observable from HttpUtils.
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

class SelectPayWaySaleOrderPresenter : BasePresenter(), ISelectPayWayPresenter {
    override fun getPaymentInfo(
            paymentMethodEnum: PaymentMethodEnum,
            incrementId: String?,
            vipCardId: Long?,
            quantity: Int?,
            employeeId: Long?,
    ): Observable<ResponseBean<SubmitOrderDTO>> {
        // Only these two fields are sent; vipCardId, quantity and employeeId are accepted but
        // ignored, and a null incrementId goes out as JSON null.
        val params = JsonObject()
            .apply {
                addProperty("incrementId", incrementId)
                addProperty("paymentMethod", paymentMethodEnum.code)
            }
        // The anonymous TypeToken subclass keeps the generic ResponseBean<SubmitOrderDTO> type for
        // parsing.
        val type = object : TypeToken<ResponseBean<SubmitOrderDTO>>() {}
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/order/getPaymentInfo", type, params)
    }
}
