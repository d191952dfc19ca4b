/*
 * Builds small JSON request bodies and sends them with RetrofitUtils.postH together with the user
 * token. An anonymous TypeToken subclass keeps the full generic response type for parsing. No
 * state is kept between calls.
 */
package com.priririx.dapei.activity.order.back.detail

import androidx.lifecycle.ViewModel
import com.priririx.dapei.bean.dto.OrderReturnDTO
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class OrderReturnDetailsModel : ViewModel(),OrderReturnDetailsContract.Model{

    override fun getOrderReturnDetails(token: String,orderId:Long): Observable<ResponseBean<OrderReturnDTO>> {
        // Order id 42 becomes the body {"order_id":42}, with the id as a JSON number.
        return JsonObject().apply {
            addProperty("order_id",orderId)
        }
                .toString()
                .let { RetrofitUtils.postH("/checkout/order/returns-info",object : TypeToken<ResponseBean<OrderReturnDTO>>(){},token,it) }
    }

    override fun cancelReturnOrder(token: String, returnId: String): Observable<ResponseBean<JsonElement>> {
        return JsonObject().apply {
            // Unlike order_id, return_id is sent as a JSON string, so id "7" becomes
            // {"return_id":"7"}.
            addProperty("return_id",returnId)
        }
                .toString()
                .let { RetrofitUtils.postH("/checkout/order/returns-cancel",object : TypeToken<ResponseBean<JsonElement>>(){},token,it) }
    }

}
