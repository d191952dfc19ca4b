/*
 * Sends authenticated POST requests to the account-security endpoints through RetrofitUtils.postH
 * and returns each one as an Observable of a ResponseBean that a Gson TypeToken parses. The
 * Context overload reads the token from UserModel and hands it to the token overload. The bind and
 * unbind calls send a small JsonObject, serialized to a string, as the request body. Callers get
 * the Observables and handle subscription themselves.
 */
package com.priririx.dapei.activity.account

import android.annotation.SuppressLint
import android.content.Context
import com.priririx.dapei.bean.dto.AccountSaveInfoDTO
import com.priririx.dapei.common.UserModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

class AccountSafeModel {

    @SuppressLint("CheckResult")
    internal fun getAccountSaveInfo(context: Context): Observable<ResponseBean<AccountSaveInfoDTO>> {
        // Both overloads reach the same endpoint, and this one only adds the token lookup.
        return getAccountSaveInfo(UserModel.getToken(context))
    }

    @SuppressLint("CheckResult")
    internal fun getAccountSaveInfo(token: String): Observable<ResponseBean<AccountSaveInfoDTO>> {
        LogUtils.logi("token: $token")
        return RetrofitUtils.postH(
            "/customer/account/account-security",
            object:TypeToken<ResponseBean<AccountSaveInfoDTO>>(){},
            token)
    }

    //解绑微信
    internal fun unbindWechat(token: String): Observable<ResponseBean<JsonElement>> {
        val json = JsonObject()
        json.addProperty("unbind_type", 1)
        val body = json.toString()
        return RetrofitUtils.postH("/customer/account/third-party-unbind",
            object:TypeToken<ResponseBean<JsonElement>>(){},
            token, body)
    }

    //绑定微信
    internal fun bindWechat(token: String,code:String): Observable<ResponseBean<JsonElement>> {
        val json = JsonObject()
        json.addProperty("code", code)
        // bind_type carries the same value that unbindWechat sends as unbind_type, so the two
        // requests stay paired.
        json.addProperty("bind_type", 1)
        val body = json.toString()
        return RetrofitUtils.postH("/customer/account/third-party-bind",
            object:TypeToken<ResponseBean<JsonElement>>(){},
            token,body)
    }
}
