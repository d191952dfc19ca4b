/*
 * Builds and sends the request that replaces the account's phone number. The Context overload
 * reads the token through UserModel and delegates to the token overload. That overload packs both
 * numbers and both codes into a JSON object and posts its string form through RetrofitUtils.postH,
 * using a TypeToken for the response type.
 */
package com.priririx.dapei.activity.bindphone

import android.content.Context

import com.priririx.dapei.common.UserModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class BindPhoneModel {

    fun bindNewPhone(
        context: Context,
        currentPhone: String,
        captcha: String,
        newPhone: String,
        newCaptcha: String,
    ): Observable<ResponseBean<JsonElement>> {
        // Lets callers that hold only a Context reuse the token-based request.
        return bindNewPhone(
            UserModel.getToken(context),
            currentPhone, captcha,
            newPhone, newCaptcha
        )
    }

    fun bindNewPhone(
        token: String,
        currentPhone: String,
        captcha: String,
        newPhone: String,
        newCaptcha: String,
    ): Observable<ResponseBean<JsonElement>> {
        // sms_code pairs with old_mobile and new_sms_code pairs with new_mobile, matching the
        // order of the parameters.
        val body = JsonObject()
        body.addProperty("old_mobile", currentPhone)
        body.addProperty("sms_code", captcha)
        body.addProperty("new_mobile", newPhone)
        body.addProperty("new_sms_code", newCaptcha)
        return RetrofitUtils.postH(
            "/customer/account/replace-mobile",
            object : TypeToken<ResponseBean<JsonElement>>() {},
            token, body.toString()
        )
    }
}
