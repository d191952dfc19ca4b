/*
 * Creates the WeChat API object lazily from the application context on the first use of wxapi.
 * init registers the app ID with WeChat through that object.
 */
package com.priririx.dapei.util

import com.priririx.dapei.helper.AppHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WxUtils {

    val wxapi: IWXAPI by lazy { WXAPIFactory.createWXAPI(AppHelper.app, "YOUR_WECHAT_APP_ID") }

    fun init() {
        registerAppToWeChat()
    }

    private fun registerAppToWeChat() {
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
    }
}
