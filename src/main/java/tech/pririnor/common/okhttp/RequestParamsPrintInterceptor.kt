/*
 * Logs every request and its response through LogUtils.logHttpBody, both under one MD5 tag so the
 * pair can be matched. The request body is copied into a Buffer and the response body is only
 * peeked, so the caller still reads the real bodies. Each side is parsed into a JsonObject through
 * GsonUtils.format and is skipped when that yields null.
 */
package tech.pririnor.common.okhttp

import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import tech.pririnor.common.util.EncryptionUtils
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.LogUtils.HttpProcess

/**
 * RequestParamsPrintInterceptor
 *
 * desc 请求与响应日志打印拦截器
 */
class RequestParamsPrintInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Mixing the path with the current millisecond usually gives repeated calls to one path
        // different tags.
        val httpTag = EncryptionUtils.getMD5(request.url.encodedPath + System.currentTimeMillis())
        //请求日志拦截
        logRequest(httpTag, request)

        val response = chain.proceed(request)
        //响应日志拦截
        logResponse(httpTag, request, response)
        return response
    }

    @Throws(IOException::class)
    private fun logRequest(httpTag: String, request: Request) {
        with(request) {
            val paramsBuffer = Buffer()
            body?.writeTo(paramsBuffer)
            // A missing body leaves the buffer empty; Gson reads an empty string as null, so
            // nothing is logged, as with a body that fails to parse.
            val param =
                paramsBuffer.readString(charset("UTF-8")).run {
                    GsonUtils.format(this, JsonObject::class.java)
                } ?: return

            val headers = headers.toMultimap()
            val host = url.host
            val port = url.port
            val path = url.encodedPath
            LogUtils.logHttpBody(host, port, path, httpTag, headers, param, HttpProcess.REQUEST)
        }
    }

    private fun logResponse(httpTag: String, request: Request, response: Response) {
        with(response) {
            val contentLength = body?.contentLength() ?: return
            // A length of 0, or the -1 OkHttp reports for an unknown length, falls back to peeking
            // at most 1,000,000 bytes.
            val responseBody = (if (contentLength > 0) {
                peekBody(contentLength)
            } else {
                peekBody(1000 * 1000)
            }).string().run {
                GsonUtils.format(this, JsonObject::class.java)
            } ?: return
            // Host, port, path and headers all come from the request, so response headers are not
            // logged.
            val url = request.url
            val headers = request.headers.toMultimap()
            val host = url.host
            val port = url.port
            val path = url.encodedPath

            LogUtils.logHttpBody(
                host,
                port,
                path,
                httpTag,
                headers,
                responseBody,
                HttpProcess.RESPONSE
            )
        }
    }
}
