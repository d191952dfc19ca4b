/*
 * Adds the held uuid as a dp-uuid request header, then stores the response's dp-uuid header in its
 * place, or an empty string if absent.
 */
package tech.pririnor.common.okhttp

import okhttp3.Interceptor
import okhttp3.Response

class UUIDIntercepter(private var uuid: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestWithUuid = request.newBuilder()
            .addHeader("dp-uuid", uuid)
            .build()
        val response = chain.proceed(requestWithUuid)
        uuid = response.header("dp-uuid") ?: ""
        return response
    }
}
