/*
 * Builds the login network calls. SMS sending is delegated to CommonModel. SMS login posts a JSON
 * body and turns the RetrofitUtils result into a token/body pair. WeChat login posts the
 * authorization code.
 */
package com.priririx.dapei.activity.login

import com.priririx.dapei.bean.dto.WxInfoDTO
import com.priririx.dapei.common.CommonModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class LoginModel : LoginContract.Model {

    override fun sendSms(phone: String) = CommonModel.sendSms(phone)

    override fun login(phone: String, captcha: String) = postLogin(phone, captcha)

    internal fun postLogin(phone: String, captcha: String): Observable<Pair<String, ResponseBean<JsonElement>?>> {
        val json = JsonObject().apply {
            addProperty("mobile", phone)
            addProperty("sms_code", captcha)
            // The "captcha" field is sent as an empty string on every call; the user's code
            // travels in "sms_code".
            addProperty("captcha", "")
        }
        val body = json.toString()
        val url = "/customer/login/sms"
        // Pair the first "access-token" value (or "") with the response body
        return RetrofitUtils.postR(url, object : TypeToken<ResponseBean<JsonElement>>() {}, body).map {
            // it.first is read as a map. Its "access-token" value must be a list whose first item
            // is a String. Example: {access-token=[abc]} yields Pair("abc", body). A missing key,
            // a non-list value or a non-String first item yields Pair("", body).
            Pair((it.first as? Map<*, *>)?.get("access-token")?.let {
                (it as? List<*>)?.first() as? String
            } ?: "", it.second)
        }
    }

    override fun wxLogin(code: String): Observable<ResponseBean<WxInfoDTO>> {
        // Unlike postLogin, the JsonObject is passed as it is rather than serialized to a string
        // first.
        return RetrofitUtils.post("/customer/login/wechat-login", object : TypeToken<ResponseBean<WxInfoDTO>>() {}, JsonObject().apply {
            addProperty("code", code)
        })
    }
}
