/*
 * Starts a phone call to the service number set in CommonConfig.
 */
package com.priririx.dapei.common

import android.content.Context

import com.priririx.dapei.config.CommonConfig

import tech.pririnor.common.util.IntentUtils

object CommonUtils {
    fun callService(context: Context){
        IntentUtils.call(context, CommonConfig.servicePhone)
    }
}
