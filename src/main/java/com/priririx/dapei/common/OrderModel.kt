/*
 * Wraps the app's order and payment endpoints, turning arguments into a JSON body and returning an
 * Observable of the ResponseBean parsed with the given TypeToken. There are two request styles.
 * RetrofitUtils.postH takes a relative path, the user token and a prebuilt body string with
 * snake_case keys. RetrofitUtils.postU and HttpUtils.postU take a full URL under
 * ApiAddress.HOST_JAVA and a JsonObject with camelCase keys, and pass no token. The object holds
 * no mutable state, and the nested constant objects supply values that the request builders send.
 */
package com.priririx.dapei.common

import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.bean.dto.OrderListDTO
import com.priririx.dapei.bean.dto.PrepareAlipayResponseDTO
import com.priririx.dapei.bean.dto.PrepareWechatPayResponseDTO
import com.priririx.dapei.bean.dto.SettlementDTOV2
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.RetrofitUtils

/**
 * 订单model
 *
 */
object OrderModel {

    //获取确认订单信息
    fun getSettlementInfo(token: String): Observable<ResponseBean<JsonElement>> {
        // Sends no body; the server identifies the cart from the token alone.
        return RetrofitUtils.postH(
                "/checkout/order/settlement",
                object : TypeToken<ResponseBean<JsonElement>>() {},
                token = token
        )
    }

    /**
     * 提交订单
     */
    fun submit(
        addressId: Long,
        paymentType: PaymentMethodEnum,
        deliverTime: Long,
        couponId: String?,
        remark: String?
    ): Observable<ResponseBean<SubmitOrderDTO>> {
        // Keys are camelCase for the HOST_JAVA service; paymentMethod carries the enum's code
        // rather than its name.
        val jsonObject = JsonObject()
        jsonObject.addProperty("addressId", addressId)
        jsonObject.addProperty("paymentMethod", paymentType.code)
        jsonObject.addProperty("deliveryTime", deliverTime)
        // Only null drops couponId; an empty string is still sent as "couponId":"".
        if (couponId != null) {
            jsonObject.addProperty("couponId", couponId)
        }
        // A remark that is null, empty or only whitespace is left out, so "  " never reaches the
        // server.
        if (!remark.isNullOrBlank()) {
            jsonObject.addProperty("remark", remark)
        }
        return RetrofitUtils.postU(
                ApiAddress.HOST_JAVA + "/api/app/order/submitAppOrder",
                object : TypeToken<ResponseBean<SubmitOrderDTO>>() {},
                jsonObject
        )
    }

    /**
     * 订单详情
     */
    fun getOrderInfo(token: String, orderId: Long): Observable<ResponseBean<OrderDetailsDTO>> {
        // The id is interpolated into a hand-built string and quoted, so orderId 42 is sent as
        // {"order_id":"42"}, a JSON string, whereas cancelOrder sends order_id as a number.
        val bodyJson = """{"order_id":"$orderId"}"""
        return RetrofitUtils.postH(
                "/customer/order/info",
                object : TypeToken<ResponseBean<OrderDetailsDTO>>() {},
                token = token,
                bodyString = bodyJson
        )
    }

    /**
     * 获取支付信息
     */
    fun getPayInfo(incrementId: String, paymentMethodEnum: PaymentMethodEnum): Observable<ResponseBean<SubmitOrderDTO>> {
        val json = JsonObject()
        json.addProperty("incrementId", incrementId)
        json.addProperty("paymentMethod", paymentMethodEnum.code)
        // Goes through HttpUtils rather than RetrofitUtils, with a full URL and no token, and
        // reuses SubmitOrderDTO as the response shape.
        return HttpUtils.postU(
                ApiAddress.HOST_JAVA + "/api/app/order/getPaymentInfo",
                object : TypeToken<ResponseBean<SubmitOrderDTO>>() {},
                json
        )
    }

    /**
     * 获取支付方式
     */
    fun getPaymentMethod(): Observable<ResponseBean<SettlementDTOV2>> {
        // Posts with no body at all.
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/order/getPaymentMethods",
                object : TypeToken<ResponseBean<SettlementDTOV2>>() {})
    }

    /**
     * Values sent as payment_method to /payment/order/pay by prepareWechatPay and prepareAliPay.
     */
    object PaymentType {
        const val ALIPAY = "alipay_standard"
        const val WECHAT = "wxpay_standard"
    }

    /**
     * 微信支付前的统一签名
     */
    fun prepareWechatPay(token: String, incrementId: String): Observable<ResponseBean<PrepareWechatPayResponseDTO>> {
        // Both prepare methods post to the same path and differ only in payment_method and in the
        // DTO the response is parsed into.
        val jsonBody = JsonObject()
        jsonBody.addProperty("increment_id", incrementId)
        jsonBody.addProperty("payment_method", PaymentType.WECHAT)
        val bodyJson = jsonBody.toString()
        return RetrofitUtils.postH(
                "/payment/order/pay",
                object : TypeToken<ResponseBean<PrepareWechatPayResponseDTO>>() {},
                token = token,
                bodyString = bodyJson
        )
    }

    fun prepareAliPay(token: String, incrementId: String): Observable<ResponseBean<PrepareAlipayResponseDTO>> {
        val jsonBody = JsonObject()
        jsonBody.addProperty("increment_id", incrementId)
        jsonBody.addProperty("payment_method", PaymentType.ALIPAY)
        val bodyJson = jsonBody.toString()
        return RetrofitUtils.postH(
                "/payment/order/pay",
                object : TypeToken<ResponseBean<PrepareAlipayResponseDTO>>() {},
                token = token,
                bodyString = bodyJson
        )
    }

    /**
     * Filter values for getOrderList's order_status; ALL is the default argument.
     */
    object OrderSimpleStatus {
        const val ALL = 0 //全部
        const val WAIT_PAY = 1
        const val WAIT_DELIVER = 2
        const val WAIT_RECEIVE = 3
        const val RETURN = 4
    }

    object OrderStatus {
        const val PAY_WAIT = 1
        const val PAY_CONFIRM = 3
        const val SHIP_WAIT = 4
        const val SHIPPING = 5
        const val RECEIVE_BY_SHIPPER = 6
        const val RECEIVE_BY_USER = 7
        const val COMPLETE = 8
        const val CANCELING = 9 //取消中...
        const val CANCELED = 10
        const val RETURN = 11//退货
    }

    /**
     * 获取订单列表
     */
    fun getOrderList(
            token: String,
            status: Int = OrderSimpleStatus.ALL,
            page: String = "1"
    ): Observable<ResponseBean<OrderListDTO>> {
        // page goes out as a JSON string and status as a number, so the defaults give
        // {"page":"1","order_status":0}.
        val jsonBody = JsonObject()
        jsonBody.addProperty("page", page)
        jsonBody.addProperty("order_status", status)
        val bodyString = jsonBody.toString()
        return RetrofitUtils.postH(
                "/customer/order/index",
                object : TypeToken<ResponseBean<OrderListDTO>>() {},
                token = token,
                bodyString = bodyString
        )
    }

    /**
     * 取消订单
     */
    fun cancelOrder(token: String, orderId: Long, reason: String): Observable<ResponseBean<JsonElement>> {
        val jsonBody = JsonObject()
        // Here order_id is a JSON number, unlike the quoted id in getOrderInfo and confirm.
        jsonBody.addProperty("order_id", orderId)
        jsonBody.addProperty("cancel_reason", reason)
        val bodyString = jsonBody.toString()
        return RetrofitUtils.postH(
                "/checkout/order/cancel",
                object : TypeToken<ResponseBean<JsonElement>>() {},
                token = token,
                bodyString = bodyString
        )
    }

    /**
     * 再次购买
     */
    fun buyAgain(incrementId: String): Observable<ResponseBean<JsonElement>> {
        val jsonBody = JsonObject()
        jsonBody.addProperty("incrementId", incrementId)
        // Passed by name as bodyJson, with no token, like the other HOST_JAVA calls.
        return RetrofitUtils.postU(
                ApiAddress.HOST_JAVA + "/api/app/order/buyAgain",
                object : TypeToken<ResponseBean<JsonElement>>() {},
                bodyJson = jsonBody
        )
    }

    /**
     * 确认收货
     */
    fun confirm(token: String, orderId: String): Observable<ResponseBean<JsonElement>> {
        // orderId is already a String and is placed between quotes unchanged, giving
        // {"order_id":"<orderId>"}.
        val bodyJson = """{"order_id":"$orderId"}"""
        return RetrofitUtils.postH(
                "/checkout/order/confirm",
                object : TypeToken<ResponseBean<JsonElement>>() {},
                token = token,
                bodyString = bodyJson
        )
    }

    /**
     * 退货申请
     * @param orderId 订单id
     * @param reason 退货原因
     * @param items 退货项
     * @param details 原因补充描述
     */
    fun orderReturn(
            token: String,
            orderId: String,
            reason: String,
            items: List<ItemInfo>,
            details: String? = null
    ): Observable<ResponseBean<JsonElement>> {
        val jsonBody = JsonObject()
        jsonBody.addProperty("order_id", orderId)
        jsonBody.addProperty("reason", reason)
        // GsonUtils.toJson turns the list into text that is added as a string property, so
        // item_info holds JSON text rather than a nested array.
        jsonBody.addProperty("item_info", GsonUtils.toJson(items))
        // Only null omits return_explain; an empty description is still sent.
        if (details != null) {
            jsonBody.addProperty("return_explain", details)
        }
        val bodyString = jsonBody.toString()
        return RetrofitUtils.postH(
                "/checkout/order/returns",
                object : TypeToken<ResponseBean<JsonElement>>() {},
                token = token,
                bodyString = bodyString
        )
    }

    /**
     * One returned line item; the SerializedName annotations make Gson write the fields as item_id
     * and qty.
     */
    data class ItemInfo(
            @SerializedName("item_id")
            val itemId: String,
            @SerializedName("qty")
            val num: Int
    )
}
