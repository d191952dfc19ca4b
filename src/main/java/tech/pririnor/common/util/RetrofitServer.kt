/*
 * Declares the HTTP calls as a Retrofit service whose results come back as RxJava3 Observables.
 * The calls differ in how they address the server: the @POST("{path}") calls take a relative path,
 * while the others take an absolute URL. They also differ in what they return: parsed JSON, a raw
 * body, or a Result wrapper. The form posts send their JSON text as a single "data" field.
 */
package tech.pririnor.common.util

import com.google.gson.JsonElement
import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava3.Result
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RetrofitServer {

    @GET
    fun get(@Url url: String, @QueryMap queries: Map<String, String>): Observable<ResponseBody>

    /**
     * The path value is URL-encoded by Retrofit, so slashes in it are sent as %2F.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun post(@Path("path") path: String, @Field("data") json: String?): Observable<JsonElement>

    @POST
    fun postU(@Url url: String, @Body body: JsonElement): Observable<JsonElement>

    /**
     * The response body is not buffered into memory, so the caller must read and close it.
     */
    @Streaming
    @GET
    fun download(@Url url: String): Observable<ResponseBody>

    @Multipart
    @POST
    fun part(@Url url: String, @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>, @Part part: MultipartBody.Part?): Observable<JsonElement>

    @FormUrlEncoded
    @POST("{path}")
    fun postResponse(@Path("path") path: String, @Field("data") json: String?): Observable<ResponseBody>

    /**
     * Result delivers HTTP and network errors as values rather than through onError.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun postR(@Path("path") path: String, @Field("data") json: String?): Observable<Result<JsonElement>>

    /**
     * Retrofit omits a null field or header from the request.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun postH(@Path("path") path: String, @Field("data") json: String? = null, @Header("access-token") header: String? = null): Observable<JsonElement>
}
