/*
 * OkHttp interceptor that adds the user's access token header to each outgoing request while the
 * user is logged in, and otherwise sends the request unchanged.
 */
package com.priririx.dapei.helper

import com.priririx.dapei.common.UserModel
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * *************************************
 * 功能描述：添加请求头拦截器
 *
 * *************************************
 */
class RequestAddTokenInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Read on every request, so logging in or out takes effect on the next call.
        if (UserModel.isLogin()) {
            // addHeader appends, so a token header already on the request stays as well.
            return chain.proceed(
                originalRequest.newBuilder()
                    .addHeader("access-token", UserModel.token)
                    .build())
        } else {
            return chain.proceed(originalRequest)
        }
    }
}
