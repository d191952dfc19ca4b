package tech.pririnor.common.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

object GsonUtils {
    @PublishedApi
    internal val gson: Gson = Gson()

    /**
     * Returns null for malformed JSON and also for empty input, which Gson maps to null.
     */
    fun <T> format(json: String, clazz: Class<T>): T? {
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            LogUtils.logw(e.message)
            null
        }
    }

    fun <T> format(json: String, typeToken: TypeToken<T>): T? {
        return try {
            gson.fromJson<T>(json, typeToken.type)
        } catch (e: JsonSyntaxException) {
            LogUtils.logw(e.message)
            null
        }
    }

    inline fun <reified T> format(json: JsonElement): T? {
        // fromJson(JsonElement json, Type typeToken): can be used to specify the type token of your custom object or when the root level object is not a JSON object (that is, it is some Json primitive or a JSON array).
        val gsonType = object : TypeToken<T>() {}.type
        return try {
            gson.fromJson(json, gsonType)
        } catch (e: JsonSyntaxException) {
            LogUtils.logw(e.message)
            null
        }

    }

    fun <T> format(json: JsonElement, type: TypeToken<T>): T? {
        return try {
            gson.fromJson(json, type.type)
        } catch (e: JsonSyntaxException) {
            LogUtils.logw(e.message)
            null
        }
    }

    /**
     * null becomes an empty string, not the text "null".
     */
    fun toJson(src: Any?): String {
        return if (src == null) {
            ""
        } else {
            gson.toJson(src)
        }
    }
}
