/*
 * Writes log lines through android.util.Log, gated by LogConfig.isLog, and tags each line with a
 * class name taken from the stack trace. The public level helpers all funnel into the private log,
 * which drops null messages and resolves the tag through JavaUtils.getClassName(PARENT2).
 * logHttpBody builds a JSON record of one HTTP request or response, serializes it with GsonUtils
 * and sends it through log at verbose level, marking it with the LogType and HttpProcess codes.
 */
package tech.pririnor.common.util

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import tech.pririnor.common.config.LogConfig

object LogUtils {

    fun logv(message: String?) {
        log(Log.VERBOSE, message)
    }

    fun logd(message: String?) {
        log(Log.DEBUG, message)
    }

    fun logi(message: String?) {
        log(Log.INFO, message)
    }

    fun logw(message: String?) {
        log(Log.WARN, message)
    }

    fun loge(message: String?) {
        log(Log.ERROR, message)
    }

    private fun log(level: Int, message: String?) {
        message ?: return
        if (!LogConfig.isLog) {
            return
        }
        // The fixed depth assumes exactly one wrapper frame between the outside caller and log;
        // logHttpBody also calls log directly, so its tag is whichever frame sits at that same
        // depth in its own call chain.
        val className = JavaUtils.getClassName(JavaUtils.Level.PARENT2)
        when (level) {
            Log.ERROR -> Log.e(className, message)
            Log.VERBOSE -> Log.v(className, message)
            Log.WARN -> Log.w(className, message)
            Log.INFO -> Log.i(className, message)
            Log.DEBUG -> Log.d(className, message)
            else -> {
                /*ignore others*/
            }
        }
    }

    /**
     * http body日志
     * @param host host
     * @param port port
     * @param path path
     * @param headers headers
     * @param body body
     * @param httpProcess http处理进度 [HttpProcess]
     */
    internal fun logHttpBody(host: String
                    , port: Int
                    , path: String
                    , httpTag: String
                    , headers: Map<String, List<String>>
                    , body: JsonObject
                    , httpProcess: HttpProcess) {
        // Checked up front so the JSON record is not built at all while logging is off; log checks
        // the flag again.
        if (!LogConfig.isLog) {
            return
        }
        val json = JsonObject()
        json.addProperty("httpTag", httpTag)
        json.addProperty("host", host)
        json.addProperty("port", port)
        json.addProperty("path", path)
        json.add("headers", JsonObject().apply {
            headers.entries.forEach { item ->
                val key = item.key
                val valueArray = JsonArray().apply {
                    item.value.forEach {
                        add(it)
                    }
                }
                add(key, valueArray)
            }
        })
        json.add("body", body)
        json.addProperty("httpProcess", httpProcess.value)
        json.addProperty("logType", LogType.HTTP_BODY.value)
        log(Log.VERBOSE, GsonUtils.toJson(json))
    }

    /**
     * log 类型
     */
    enum class LogType(val value: Int) {

        NORMAL(0),

        ACTIVITY(1),

        HTTP_BODY(10), // http body

        HTTP_DURATION(11),

        CRASH(500), // 异常crash

    }

    /**
     * http 处理进度
     */
    enum class HttpProcess(val value: Int) {

        REQUEST(0), RESPONSE(1),

    }


}
