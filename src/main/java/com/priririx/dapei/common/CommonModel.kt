/*
 * Builds the request that asks the server to send an SMS to a phone number and returns it as an
 * Observable whose response data is left as raw JSON.
 */
package com.priririx.dapei.common

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

object CommonModel {
    /**
     * The body carries the number as "mobile" and the type, which is 1 unless the caller passes
     * another value.
     */
    fun sendSms(phone:String,type:Int = 1): Observable<ResponseBean<JsonElement>> = RetrofitUtils.post(
        "/sms/send/index",
        object : TypeToken<ResponseBean<JsonElement>>() {},
        JsonObject().also {
            it.addProperty("mobile",phone)
            it.addProperty("captcha","")
            it.addProperty("type",type)
        }
    )
}
