/*
 * Retrofit GET to a per-call URL; @Streaming returns the body unbuffered for streaming.
 */
package tech.pririnor.common.util

import io.reactivex.rxjava3.core.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadService {
    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>
}
