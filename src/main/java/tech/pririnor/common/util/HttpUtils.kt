/*
 * Stateless facade that forwards each request to RetrofitUtils and returns its Observable
 * unchanged; the response type comes from a Gson TypeToken, except download and get, which yield
 * the raw ResponseBody.
 */
package tech.pririnor.common.util

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

object HttpUtils {


    /**
     * post请求
     */
    fun <T : Any> post(url: String, typeToken: TypeToken<T>, data: JsonElement? = null): Observable<T> {
        return RetrofitUtils.post(url, typeToken, data)
    }

    /**
     * post请求
     */
    fun <T : Any> postU(url: String, typeToken: TypeToken<T>, data: JsonElement? = null): Observable<T> {
        return RetrofitUtils.postU(url, typeToken, data)
    }

    /**
     * 文件post请求
     * @param url url
     * @param typeToken type
     * @param map map
     * @param part part
     */
    fun <T> part(url: String
                 , typeToken: TypeToken<T>
                 , map: Map<String, RequestBody>? = null
                 , part: MultipartBody.Part? = null): Observable<T> {
        // A null field map is replaced by emptyMap(), so RetrofitUtils always gets a non-null map
        // while part itself may still be null.
        return RetrofitUtils.part(url, typeToken, map ?: emptyMap(), part)
    }

    /**
     * 文件下载
     * @param url url
     */
    fun download(url: String): Observable<ResponseBody> {
        return RetrofitUtils.download(url)
    }


    /**
     * get 请求
     */
    fun get(url: String, map: Map<String, String>): Observable<ResponseBody> {
        return RetrofitUtils.get(url, map)
    }

}
