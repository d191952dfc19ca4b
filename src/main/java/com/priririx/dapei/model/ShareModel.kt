/*
 * Fetches the share channels for a scene by posting the scene code, and declares the response
 * shapes for that call.
 */
package com.priririx.dapei.model

import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

object ShareModel {

    /**
     * Each code is what gets sent as the request "id".
     */
    enum class SCENE(val code: Int) {
        RED_PACKAGE(1)
    }

    fun getShareMethods(scene: SCENE): Observable<ResponseBean<MethodsResult>> {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", scene.code)
        val typeToken = object : TypeToken<ResponseBean<MethodsResult>>() {}
        // The URL is built by appending the path to the ApiAddress.HOST_JAVA constant.
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/share/methods", typeToken, jsonObject)
    }

    /**
     * Response payload: a list of share methods.
     */
    data class MethodsResult(
        val methods: List<ShareMethod> // 分享方/渠道
    )

    /**
     * Each share method is known only by its numeric id.
     */
    data class ShareMethod(
        val id: Int
    )

}
