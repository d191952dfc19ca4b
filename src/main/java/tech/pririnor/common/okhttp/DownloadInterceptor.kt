/*
 * Replaces each response body with a DownloadResponseBean built from the original body and the
 * progress listener, leaving the request and other response fields as they are.
 */
package tech.pririnor.common.okhttp

import okhttp3.Interceptor
import okhttp3.Response
import tech.pririnor.common.bean.DownloadResponseBean

class DownloadInterceptor(private val progressListener: (bytesRead: Long, contentLength: Long, done: Boolean) -> Unit): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        return originalResponse.newBuilder()
            .body(DownloadResponseBean(originalResponse.body, progressListener))
            .build()
    }
}
