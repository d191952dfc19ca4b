/*
 * Sends feedback text to the server. The Context overload reads the stored token through UserModel
 * and delegates to the token overload. That overload wraps the text in a JSON body and posts it
 * with the token through RetrofitUtils.postH. The returned Observable is left for the caller to
 * observe and subscribe.
 */
package com.priririx.dapei.activity.feedback

import android.content.Context
import com.priririx.dapei.common.UserModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class FeedBackModel {
    /**
     * 提交反馈
     * @param context       上下文
     * @param feedback      反馈内容
     */
    fun submitFeedback(context: Context, feedback: String): Observable<ResponseBean<JsonElement>> {
        return submitFeedback(UserModel.getToken(context), feedback)
    }

    /**
     * 提交反馈
     * @param token         用户令牌
     * @param feedback      反馈内容
     */
    fun submitFeedback(
        token: String,
        feedback: String
    ): Observable<ResponseBean<JsonElement>> {
        // The anonymous subclass keeps the full generic type ResponseBean<JsonElement> for
        // parsing; JsonElement leaves the data field as raw JSON.
        val type = object : TypeToken<ResponseBean<JsonElement>>() {}
        // For example, feedback "hi" becomes {"content":"hi"}; Gson escapes any quotes and
        // newlines in the text.
        val params = JsonObject().apply {
            addProperty("content", feedback)
        }.toString()

        return RetrofitUtils.postH("/customer/feedback/save", type, token, params)
    }
}
