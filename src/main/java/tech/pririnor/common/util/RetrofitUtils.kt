/*
 * Builds one shared Retrofit client on first use and wraps its calls in RxJava Observables that
 * run on the IO scheduler. Most request bodies are encrypted with RSAUtils before sending, and
 * replies are parsed into the caller's TypeToken type with GsonUtils. A header interceptor sends a
 * stored uuid with each request and stores any new uuid a response returns; the uuid can also be
 * saved to and loaded from SharedPreferences. Failed or unparsable replies are turned into a
 * default-built instance that carries the error text, or into an empty stream. Helpers then check
 * a ResponseBean's code and data and toast a message on failure.
 */
package tech.pririnor.common.util

import android.content.Context
import android.content.Context.MODE_PRIVATE
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.constant.PromptConst
import tech.pririnor.common.constant.SPConst
import tech.pririnor.common.extension.edit
import tech.pririnor.common.okhttp.RequestParamsPrintInterceptor

object RetrofitUtils
{
    // Base URL that the request methods pass to initRetrofit. An earlier explicit initRetrofit
    // call with another host wins, because later calls return at once.
    private const val host = "https://server.shop.example"
    // Set only inside initRetrofit. download, get and part do not call initRetrofit, so one of the
    // other request methods or initRetrofit must run before them.
    private lateinit var server: RetrofitServer
    // Non-null once initRetrofit has run; it doubles as the "already built" flag.
    private var retrofit: Retrofit? = null
    // Written by the interceptor on OkHttp threads and read by callers on other threads, hence
    // @Volatile.
    @Volatile
    private var uuid: String = ""

    /**
     * 保存 uuid 到 "common":"uuid"
     */
    fun saveUUID(context: Context)
    {
        // Writes the in-memory value as it is now, which is an empty string if no response or
        // setUUID has set it yet.
        context.getSharedPreferences(SPConst.COMMON, MODE_PRIVATE).edit { it.putString(SPConst.UUID, uuid) }
    }

    fun setUUID(uuid: String)
    {
        RetrofitUtils.uuid = uuid
    }

    fun getUUID(context: Context): String
    {
        // Loads lazily from preferences only while the in-memory value is empty; if the stored
        // value is also empty, every call reads preferences again.
        if (uuid.isEmpty()) uuid = context.getSharedPreferences(SPConst.COMMON, MODE_PRIVATE).getString(SPConst.UUID, "") ?: ""
        return uuid
    }

    // Runs once. After the first call, later hosts and interceptors are ignored.
    fun initRetrofit(host: String, vararg interceptors: Interceptor)
    {
        if (retrofit != null) return

        val dispatcher = Dispatcher().apply {
            // Allows up to 64 requests in flight overall and 8 per host; further calls wait in the
            // dispatcher queue.
            maxRequests = 64
            maxRequestsPerHost = 8
        }
        // Added first, so every caller interceptor and the print interceptor added after it see
        // the dp-uuid header.
        val builder = OkHttpClient.Builder().dispatcher(dispatcher).addInterceptor { chain ->
            // 添加 dp-uuid 到请求头，并获取响应中的 dp-uuid 保存
            val req = chain.request().newBuilder().addHeader("dp-uuid", uuid).build()
            val resp = chain.proceed(req)
            // The stored uuid is replaced by every response that carries a dp-uuid header; one
            // without it keeps the stored uuid.
            resp.header("dp-uuid")?.let { uuid = it }
            resp
        }
        // Caller interceptors run after the uuid interceptor and before
        // RequestParamsPrintInterceptor, in the order they were passed.
        for (interceptor in interceptors) builder.addInterceptor(interceptor)
        builder.addInterceptor(RequestParamsPrintInterceptor())
        val client = builder.build()

        retrofit = Retrofit.Builder().baseUrl(host).client(client).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build()
        // Every request method below goes through this proxy of RetrofitServer.
        server = retrofit!!.create(RetrofitServer::class.java)
    }

    // Throws until some call to initRetrofit has built the client.
    fun getRetrofit() = retrofit ?: throw IllegalStateException("initRetrofit() must call before")

    /**
     * post JsonObject 到指定 url，泛型 T 包装类中必须有 message 属性字段和无参构造函数。
     *
     * @param url 请求地址
     * @param type 泛型包装类集合
     * @param data 请求内容
     * @return Observable<T>
     */
    fun <T : Any> post(url: String, type: TypeToken<T>, data: JsonElement? = null): Observable<T>
    {
        // The constructor check comes before the request, so a type without a public no-arg
        // constructor throws IllegalArgumentException synchronously instead of failing later
        // inside the stream.
        initRetrofit(host)
        checkNoParamConstructor(type)
        // The data is serialized to JSON first and then encrypted; a null data goes through
        // GsonUtils.toJson as null.
        val encrypted = RSAUtils.encryptByPublicKey(GsonUtils.toJson(data))

        // A null parse result becomes a fresh T whose message is set to "gson format false". Any
        // upstream error is replaced by a fresh T carrying error.message, so subscribers get one
        // item instead of onError.
        return server.post(url, encrypted).subscribeOn(Schedulers.io()).map { response ->
            GsonUtils.format<T>(response, type) ?: run {
                (type.rawType.newInstance() as T).also {
                    try
                    {
                        // getMethod finds only public methods. If T has no setMessage(String),
                        // only a warning is logged and the instance is emitted with its default
                        // message.
                        it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, "gson format false")
                    }
                    catch (e: NoSuchMethodException)
                    {
                        LogUtils.logw("${type.rawType}: has no such \"setMessage\" method")
                    }
                }
            }
        }.onErrorResumeNext { error ->
            (type.rawType.newInstance() as T).also {
                try
                {
                    it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, error.message)
                }
                catch (e: NoSuchMethodException)
                {
                    LogUtils.logw("${type.rawType}: has no such \"setMessage\" method;\nhappen on url: $url")
                }
            }.run { Observable.just(this) }
        }
    }

    // Same flow as post, but a raw string body is encrypted as given and token is passed through
    // to RetrofitServer.postH.
    fun <T : Any> postH(url: String, type: TypeToken<T>, token: String? = null, bodyString: String? = null):
            Observable<T>
    {
        initRetrofit(host)
        checkNoParamConstructor(type)
        val encrypted = RSAUtils.encryptByPublicKey(bodyString)
        return server.postH(url, encrypted, token).subscribeOn(Schedulers.io()).map { response ->
            GsonUtils.format<T>(response, type) ?: run {
                (type.rawType.newInstance() as T).also {
                    try
                    {
                        it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, "gson format false")
                    }
                    catch (e: NoSuchMethodException)
                    {
                        LogUtils.logw("${type.rawType}: has no such \"setMessage\" method")
                    }
                }
            }
        }.onErrorResumeNext { error ->
            (type.rawType.newInstance() as T).also {
                try
                {
                    it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, error.message)
                }
                catch (e: NoSuchMethodException)
                {
                    LogUtils.logw("${type.rawType}: has no such \"setMessage\" method;\nhappen on url: $url")
                }
            }.run { Observable.just(this) }
        }
    }

    /**
     * post 到指定 url，泛型 T 包装类中必须有 message 属性字段和无参构造函数。
     *
     * @param url 请求地址
     * @param type 泛型包装类集合
     * @param bodyJson 请求内容
     * @return Observable<T>
     */
    fun <T : Any> postU(url: String, type: TypeToken<T>, bodyJson: JsonElement? = null): Observable<T>
    {
        // No constructor failure is deferred: the check runs before the request.
        initRetrofit(host)
        checkNoParamConstructor(type)

        // The body is sent unencrypted; a null bodyJson is sent as an empty JsonObject.
        return server.postU(url, bodyJson ?: JsonObject()).subscribeOn(Schedulers.io()).map { response ->
            GsonUtils.format<T>(response, type) ?: run {
                (type.rawType.newInstance() as T).also {
                    try
                    {
                        it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, "gson format false")
                    }
                    catch (e: NoSuchMethodException)
                    {
                        LogUtils.logw("${type.rawType}: has no such \"setMessage\" method")
                    }
                }
            }
        }.onErrorResumeNext { error ->
            (type.rawType.newInstance() as T).also {
                try
                {
                    it.javaClass.getMethod("setMessage", String::class.java).apply { isAccessible = true }.invoke(it, error.message)
                }
                catch (e: NoSuchMethodException)
                {
                    LogUtils.logw("${type.rawType}: has no such \"setMessage\" method;\nhappen on url: $url")
                }
            }.run { Observable.just(this) }
        }
    }

    /**
     * 获取完整原始返回值
     *
     * @param path 请求地址
     * @param data 请求内容
     * @return Observable<ResponseBody>
     */
    @Throws(Exception::class)
    fun postResponse(path: String, data: String? = null): Observable<ResponseBody>
    {
        initRetrofit(host)
        val encrypted = RSAUtils.encryptByPublicKey(data)

        // On error the message is printed and the stream completes without emitting anything, so
        // subscribers must handle completion with no item.
        return server.postResponse(path, encrypted).subscribeOn(Schedulers.io()).map { response ->
            // string() reads and closes the body, so a copy of what it read is emitted.
            val body = response.string()
            PrintUtils.println(body)
            // Rebuilding the body keeps the original content type, so downstream readers can still
            // consume it.
            body.toResponseBody(response.contentType())
        }.onErrorResumeNext {
            PrintUtils.println(it.message)
            Observable.empty<ResponseBody>()
        }
    }

    /**
     * 获取返回值和响应头信息.
     *
     * @return Observable<Pair<Map<String, List<String>>?, T?>> Pair<响应头信息,响应内容>
     */
    fun <T> postR(path: String, type: TypeToken<T>, data: String? = null):
            Observable<Pair<Map<String, List<String>>?, T?>>
    {
        initRetrofit(host)
        val encrypted = RSAUtils.encryptByPublicKey(data)

        // Headers and the parsed body come back together. Header names map to all of their values,
        // so a header sent twice yields a two-element list.
        return server.postR(path, encrypted).subscribeOn(Schedulers.io()).map { result ->
            val headers = result.response()?.headers()?.toMultimap()
            var bean: T? = null
            try
            {
                PrintUtils.println(result.response()?.body().toString())
                // A null body makes !! throw, and the catch below swallows it along with any parse
                // failure. Such a reply still emits (headers, null).
                bean = GsonUtils.format<T>(result.response()?.body()!!, type)
            }
            catch (e: Exception)
            {
            }

            Pair(headers, bean).also { PrintUtils.println(it.toString()) }
        }.onErrorResumeNext {
            (it as java.lang.Throwable).printStackTrace(); PrintUtils.println(it.message)
            Observable.empty<Pair<Map<String, List<String>>?, T?>>()
        }
    }

    /**
     * 检查 ResponseBean 类对象的状态码
     * 如果状态码不为 200，toast 失败消息
     *
     * @param view toast 所用的 view
     * @param bean 检测对象 [ResponseBean]
     * @param onErrorMessage ResponseBean.message 为空时显示的消息
     * @return true：请求失败；false：请求成功
     */
    fun <T> isErrorCheckViewVisible(view: IBaseView, bean: ResponseBean<T>?, onErrorMessage: String = PromptConst.NETWORK_ERROR): Boolean
    {
        // A view that is not started counts as a failure but shows no toast, so callers simply
        // stop handling the result.
        if (!view.getIsStart()) return true
        return isError(view, bean, onErrorMessage)
    }

    /**
     * 检查 ResponseBean 类对象的状态码和 data
     * 如果状态码不为 200，或者 data 为空，toast 失败消息
     *
     * @param view toast 所用的 view
     * @param bean 检测对象 [ResponseBean]
     * @param onErrorMessage ResponseBean.message 为空时显示的消息
     * @return true：请求失败；false：请求成功
     */
    fun <T> isErrorCheckViewVisibleAndData(view: IBaseView, bean: ResponseBean<T>?, onErrorMessage: String = PromptConst.NETWORK_ERROR): Boolean
    {
        if (!view.getIsStart()) return true
        // A null bean or null data also returns true silently. A non-null bean is passed to
        // isError only when its data is present.
        if (bean?.data == null) return true
        return isError(view, bean, onErrorMessage)
    }

    /**
     * 检查 ResponseBean 类对象的状态码和 data
     * 如果状态码不为 200，或者 data 为空，toast 失败消息
     *
     * @param view toast 所用的 view
     * @param bean 检测对象 [ResponseBean]
     * @param onErrorMessage ResponseBean.message 为空时显示的消息
     * @return true：请求失败；false：请求成功
     */
    fun <T> isErrorCheckViewVisibleAndData(view: IBaseFragment, bean: ResponseBean<T>?, onErrorMessage: String = PromptConst.NETWORK_ERROR): Boolean
    {
        // Same checks as the IBaseView overload, but gated on the fragment being shown.
        if (!view.getIsShow()) return true
        if (bean?.data == null) return true
        return isError(view, bean, onErrorMessage)
    }

    /**
     * 检查 ResponseBean 类对象的状态码
     * 如果状态码不为 200，toast 失败消息
     *
     * @param view toast 所用的 view
     * @param bean 检测对象 [ResponseBean]
     * @param onErrorMessage ResponseBean.message 为空时显示的消息
     * @return true：请求失败；false：请求成功
     */
    fun <T> isError(view: IBaseView, bean: ResponseBean<T>?, onErrorMessage: String = PromptConst.NETWORK_ERROR): Boolean
    {
        // Example: bean null gives toast(onErrorMessage) and true. A non-success code with an
        // empty message gives the same fallback toast and true. A non-success code with message
        // "x" gives toast("x") and true. A success code returns false, whatever data holds. An
        // empty onErrorMessage suppresses the fallback toast.
        if (bean == null) { if (onErrorMessage.isNotEmpty()) view.toast(onErrorMessage) }
        else if (bean.code != ResponseBean.SUCCESS) if (bean.message.isNullOrEmpty()) { if (onErrorMessage.isNotEmpty()) view.toast(onErrorMessage) }
        else view.toast(bean.message!!)
        else return false

        return true
    }

    /**
     * 检查 ResponseBean 类对象的状态码
     * 如果状态码不为 200，toast 失败消息
     *
     * @param view toast 所用的 view
     * @param bean 检测对象 [ResponseBean]
     * @param onErrorMessage ResponseBean.message 为空时显示的消息
     * @return true：请求失败；false：请求成功
     */
    fun <T> isError(view: IBaseFragment, bean: ResponseBean<T>?, onErrorMessage: String = PromptConst.NETWORK_ERROR): Boolean
    {
        // Same decision table as the IBaseView overload, toasting through the fragment.
        if (bean == null) { if (onErrorMessage.isNotEmpty()) view.toast(onErrorMessage) }
        else if (bean.code != ResponseBean.SUCCESS) if (bean.message.isNullOrEmpty()) { if (onErrorMessage.isNotEmpty()) view.toast(onErrorMessage) }
        else view.toast(bean.message!!)
        else return false

        return true
    }

    /**
     * 下载资源文件
     *
     * @param url 完整的文件链接
     */
    fun download(url: String): Observable<ResponseBody> = server.download(url)

    // Like download, this neither initializes the client nor sets subscribeOn, so the call runs on
    // whatever thread subscribes.
    fun get(url: String, map: Map<String, String>): Observable<ResponseBody> = server.get(url, map)

    // Unlike post, the fallback writes a public field named msg rather than calling setMessage.
    internal fun <T> part(url: String, type: TypeToken<T>, map: Map<String, RequestBody>, part: MultipartBody.Part? = null): Observable<T>
    {
        checkNoParamConstructor(type)
        // A null parse result makes !! throw inside map, which sends it to the error branch and
        // yields a fresh T with msg set.
        return server.part(url, map, part).subscribeOn(Schedulers.io()).map { GsonUtils.format<T>(it, type)!! }.onErrorResumeNext { error ->
            LogUtils.logw(error.message)
            (type.rawType.newInstance() as T).also {
                // getField sees only public fields. If T has none named msg, the exception thrown
                // here ends the stream with that error.
                type.rawType.getField("msg").apply { isAccessible = true }.set(it, error.message)
            }.run { Observable.just(this) }
        }
    }

    /**
     * check generic type T has a no-param constructor
     *
     * @param type: TypeToken<T> instance
     */
    private fun <T> checkNoParamConstructor(type: TypeToken<T>)
    {
        // Class.constructors lists public constructors only, so a private no-arg constructor still
        // fails this check.
        type.rawType.constructors.find { it.parameterTypes.isEmpty() }
                ?: throw IllegalArgumentException("传入的 TypeToken 泛型必须有无参构造函数")
    }
}
