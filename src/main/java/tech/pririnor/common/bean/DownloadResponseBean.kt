/*
 * Wraps an OkHttp response body so that reading it reports progress. source() wraps the inner
 * source once in a counting ForwardingSource and caches it. Each read then calls the listener with
 * the bytes read so far, the total length and a done flag.
 */
package tech.pririnor.common.bean

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class DownloadResponseBean(private val responseBody: ResponseBody?, private val progressListener: (Long, Long, Boolean) -> Unit) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody?.contentLength() ?: -1
    }

    override fun contentType(): MediaType? {
        return responseBody?.contentType()
    }

    override fun source(): BufferedSource {
        // With no inner body, an empty Buffer is returned and no progress is reported.
        responseBody ?: return Buffer()
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    // Wraps the source so that every read reports the download progress
    private fun source(source: Source): Source =
        responseBody?.run {
            object : ForwardingSource(source) {
                var totalBytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // An end-of-stream result of -1 adds nothing and sets done; reads of 100 then
                    // 50 bytes report 100, then 150.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                    return bytesRead
                }
            }
        } ?: source

}
