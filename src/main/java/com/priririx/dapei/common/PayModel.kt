/*
 * Hands payment data from the order endpoints to the Alipay, Bestpay, UnionPay and WeChat SDKs.
 * Only alipay reports an outcome: it runs the blocking PayTask on the io scheduler and emits the
 * resultStatus as an Int to compare with AlipayStatus. The other methods start the SDK and return
 * Unit. wechatPay either sends a ready PayReq or builds one from the server DTO and sends it
 * through the shared WxUtils.wxapi.
 */
package com.priririx.dapei.common

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.bestpay.app.PaymentTask
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.util.WxUtils
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.unionpay.UPPayAssistEx
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.LogUtils

/**
 * 支付
 */
object PayModel {

    object AlipayStatus {
        const val SUCCESS = 9000
        const val PROCESSING = 8000
        const val FALSE = 4000
        const val REPEAT = 5000
        const val CANCEL = 6001
        const val NET_ERROR = 6002
        const val UNKONW = 6004
    }

    /**
     * 阿里支付
     * 若要使用此方式调用, 则需要子线程调用. 否则会卡死
     */
    fun alipay(activity: Activity, orderInfo: String): Observable<Int> {
        // subscribeOn(io) keeps the blocking payV2 off the subscribing thread; the work starts
        // only on subscribe, and results arrive on io unless the caller adds observeOn.
        return Observable.just(orderInfo).subscribeOn(Schedulers.io()).map {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            LogUtils.logv("alipay result: $result")
            val resultStatus = result["resultStatus"]
            // A missing resultStatus yields -1, which matches no AlipayStatus code, and a
            // non-numeric one throws inside map and reaches the subscriber as onError.
            return@map resultStatus?.toInt() ?: -1
        }
    }

    //翼支付 license
    private val bestpayLiscense = "YOUR_BESTPAY_LICENSE"

    fun bestpay(activity: Activity, appRequestData: String) {
        PaymentTask(activity).pay(appRequestData, bestpayLiscense)
    }

    /**
     * 银联支付
     * @param appRequestData 支付参数 JSON，含 tn
     */
    fun uupay(context: Context, appRequestData: String) {
        // Unparseable input throws IllegalArgumentException to the caller, because this step sits
        // before the try.
        val payParams= GsonUtils.format(appRequestData, JsonObject::class.java)
                ?: throw IllegalArgumentException("支付参数错误")
        val UNITPAY_PROD = "00"
        try {
            // A missing or non-string tn throws here, and the exception is only logged, so the
            // payment UI never opens and the caller is not told.
            val tn = payParams["tn"].asString
            //启动支付UI
            UPPayAssistEx.startPay(context, null, null, tn, UNITPAY_PROD)
        } catch (e: Exception) {
            LogUtils.loge(e.message)
        }
    }

    /**
     * 微信支付
     */
    fun wechatPay(wxapi: IWXAPI, payReq: PayReq) {
        wxapi.sendReq(payReq)
    }

    /**
     * 微信支付
     */
    fun wechatPay(data: SubmitOrderDTO.WxPayPaymentDTO) {
        WxUtils.wxapi.sendReq(getWechatPayInfo(data))
    }

    /**
     * 得到微信支付请求信息
     */
    private fun getWechatPayInfo(data: SubmitOrderDTO.WxPayPaymentDTO): PayReq {
        val payReq = PayReq()
        // appId is set here, and every other field is copied unchanged from the server DTO, whose
        // sign covers those values.
        payReq.appId = "YOUR_WECHAT_APP_ID"
        payReq.partnerId = data.partnerid
        payReq.prepayId = data.prepayid
        payReq.packageValue = data.`package`
        payReq.nonceStr = data.nonceStr
        payReq.timeStamp = data.timestamp
        payReq.sign = data.sign
        return payReq
    }
}
