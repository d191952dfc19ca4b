/*
 * Starts JPush and JAnalytics, and caches the push registration id in the singleton field. init
 * fills that cache, and getRegistrationID reuses it.
 */
package com.priririx.dapei.helper

import android.content.Context

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface

import tech.pririnor.common.util.BaseAppUtils
import tech.pririnor.common.util.LogUtils

object JiGuangHelper {

    private var _registrationID: String = ""
    // 设备唯一id
    fun getRegistrationID(context: Context): String {
        // While the cached id is empty, every call asks JPush again.
        if (_registrationID.isNotEmpty()) {
            return _registrationID
        }
        _registrationID = JPushInterface.getRegistrationID(context)
        return _registrationID
    }

    fun init(context: Context) {
        JPushInterface.init(context)
        _registrationID = JPushInterface.getRegistrationID(context)
        // Analytics errors are logged and swallowed, so the push setup above still stands.
        try {
            JAnalyticsInterface.initCrashHandler(context)
            JAnalyticsInterface.init(context)
            // The channel comes from the UMENG_CHANNEL meta-data, or "unknown" when that is null.
            val channel = BaseAppUtils.getAppMetaData(context, "UMENG_CHANNEL") ?: "unknown"
            JAnalyticsInterface.setChannel(context, channel)
        } catch (e: Exception) {
            LogUtils.loge(e.message)
        }
    }
}
