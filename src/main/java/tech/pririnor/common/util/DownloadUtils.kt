/*
 * Downloads a URL to a file path over one shared Retrofit client whose DownloadInterceptor
 * forwards progress to the listener from the latest download call. The info and progressListener
 * fields are shared by all calls, so a newer download replaces the listener an earlier one reports
 * to. The returned Observable runs on the io scheduler and ends with a listener call carrying the
 * written file.
 */
package tech.pririnor.common.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tech.pririnor.common.bean.DownloadInfoBean
import tech.pririnor.common.okhttp.DownloadInterceptor

object DownloadUtils {
    private val service : DownloadService
    private var info : DownloadInfoBean = DownloadInfoBean()
    /**
     * Being lateinit, this must be assigned by download before the client reports any progress.
     */
    private lateinit var progressListener: (bytesRead: Long, contentLength: Long, done: Boolean, file: File?) -> Unit
    init {
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .addInterceptor(
                DownloadInterceptor { bytesRead, contentLength, done ->
                    val readLength = if (info.contentLength > contentLength) {
                        info.contentLength - contentLength + bytesRead
                    } else {
                        info.contentLength = contentLength
                        bytesRead
                    }
                    info.readLength = readLength
                    // The listener gets the raw bytesRead, not readLength.
                    progressListener.invoke(bytesRead, contentLength, done, null)
                })
            .build()

        // Retrofit needs a base URL; an absolute @Url argument in download replaces it.
        service = Retrofit.Builder()
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .baseUrl("https://download.example")
            .build()
            .create(DownloadService::class.java)
    }

    fun download(
        url: String,
        path: String,
        progressListener: (bytesRead: Long, contentLength: Long, done: Boolean, file: File?) -> Unit
    ): Observable<ResponseBody> {
        info.url = url
        this@DownloadUtils.progressListener = progressListener

        return service.download(url)
            .subscribeOn(Schedulers.io())
            .doOnNext {
                it?: return@doOnNext
                val inputStream = it.byteStream()
                if (FileIOUtils.writeFileFromIS(path, inputStream)) {
                    val file = FileIOUtils.getFileByPath(path)
                    // Values 0 and -1 mark this final call; if writing fails, no final call is
                    // made.
                    progressListener.invoke(0, -1, true, file)
                }
            }
    }
}
