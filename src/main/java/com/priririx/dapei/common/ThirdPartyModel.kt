/*
 * Sends the WeChat account calls as JSON bodies built with Gson and returns the RxJava Observables
 * that RetrofitUtils produces. wechatBind posts the WeChat profile with bind_type 1 through postH,
 * along with a token. wechatBindLogin posts the mobile number, SMS code and profile with
 * login_type 1 through postR without a token, and turns the reply into a ResponseBean<String>.
 * Each call builds its own body and keeps no state.
 */
package com.priririx.dapei.common

import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

object ThirdPartyModel {

    /**
     * The path literal here is the same string as ApiAddress.BIND_WECHAT and WECHAT_BIND.
     */
    fun wechatBind(
        token: String,
        openid: String,
        unionid: String,
        avatar: String,
        nickname: String
    ): Observable<ResponseBean<JsonElement>> {
        val jsonObject = JsonObject().apply {
            addProperty("openid", openid)
            addProperty("unionid", unionid)
            addProperty("avatar", avatar)
            addProperty("nickname", nickname)
            addProperty("bind_type", 1)
        }
        val requestBody = jsonObject.toString()
        // The anonymous TypeToken subclass keeps the generic argument at run time, so the reply
        // can be parsed as ResponseBean<JsonElement> despite type erasure.
        val type = object : TypeToken<ResponseBean<JsonElement>>() {}
        return RetrofitUtils.postH(
            "/customer/account/third-party-bind",
            type,
            token,
            requestBody
        )
    }

    fun wechatBindLogin(
        mobile: String,
        smsCode: String,
        openid: String,
        unionId: String,
        avatar: String,
        nickname: String
    ): Observable<ResponseBean<String>> {
        val jsonObject = JsonObject().apply {
            addProperty("mobile", mobile)
            addProperty("sms_code", smsCode)
            addProperty("openid", openid)
            addProperty("unionid", unionId)
            addProperty("avatar", avatar)
            addProperty("nickname", nickname)
            addProperty("login_type", 1)
        }
        val requestBody = jsonObject.toString()
        val type = object : TypeToken<ResponseBean<JsonElement>>() {}
        // The access token comes back in the "access-token" response header
        return RetrofitUtils.postR(ApiAddress.WECHAT_BIND_LOGIN, type, requestBody).map {
            // Any other shape of it.first gives an empty list. For example, a map with
            // "access-token" to ["t1", "t2"] gives data "t1", and a missing header gives an ERROR
            // bean. The response body is not passed on.
            val list: List<String?> = (it.first as? Map<*, *>)?.get("access-token") as? List<String?> ?: emptyList()
            if (list.isEmpty()) ResponseBean<String>(ResponseBean.ERROR)
            else ResponseBean<String>(ResponseBean.SUCCESS).apply { data = list.first() }
        }
    }

}
