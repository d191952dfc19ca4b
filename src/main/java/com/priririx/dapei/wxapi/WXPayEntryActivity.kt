/*
 * Handles the WeChat callbacks from the pay entry point in the same way as WXEntryActivity. The
 * intent goes to WxUtils.wxapi, which calls onReq or onResp. Responses of the SEND_AUTH or PAY
 * type are posted as SendAuth.Resp or PayResp for event-bus subscribers, and any other type is
 * only logged. The activity finishes after each callback.
 */
package com.priririx.dapei.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.priririx.dapei.R
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.LogUtils

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        const val SEND_AUTH = ConstantsAPI.COMMAND_SENDAUTH
        const val PAY = ConstantsAPI.COMMAND_PAY_BY_WX
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_transparent)
        //接收到分享以及登录的intent传递handleIntent方法，处理结果
        try {
            // If handleIntent throws here, the error is only printed and no callback runs, so
            // finish is never reached.
            WxUtils.wxapi.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // There is no try/catch here, unlike in onCreate, so a failure while a new intent is
        // handled propagates.
        setIntent(intent)
        WxUtils.wxapi.handleIntent(intent, this)
    }

    //请求回调
    override fun onReq(req: BaseReq) {
        LogUtils.logi(req.toString())
        finish()
    }

    //发送到微信请求的响应结果
    override fun onResp(resp: BaseResp) {
        LogUtils.logi(resp.toString())
        // A response whose type matches neither constant is logged and dropped without being
        // posted.
        when (resp.type) {
            SEND_AUTH -> EventBusUtils.post(resp as SendAuth.Resp)
            PAY -> EventBusUtils.post(resp as PayResp)
        }
        finish()
    }
}
