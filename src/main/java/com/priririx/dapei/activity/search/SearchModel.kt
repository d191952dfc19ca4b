/*
 * Implements the search Model. Network calls go through RetrofitUtils.post, and history is kept as
 * a JSON string array under the search_history preference. The search overload that takes
 * preferences records the key as soon as the method is called, then issues the same request as the
 * plain overload.
 */
package com.priririx.dapei.activity.search

import android.content.SharedPreferences
import com.priririx.dapei.bean.dto.SearchResponseDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.edit
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.RetrofitUtils

class SearchModel : SearchContract.Model {

    override fun search(sharedPreferences: SharedPreferences, key: String, page: Int): Observable<ResponseBean<SearchResponseDTO>> {
        // History is written at call time, so the key is kept even if the returned request is
        // never subscribed to or fails.
        saveHistory(sharedPreferences, key)
        val json = JsonObject()
        json.addProperty("keyword", key)
        json.addProperty("page", page)
        return RetrofitUtils.post(
            url = "/search/index/index",
            type = object : TypeToken<ResponseBean<SearchResponseDTO>>() {},
            data = json
        )
    }

    override fun search(key: String, page: Int): Observable<ResponseBean<SearchResponseDTO>> {
        val json = JsonObject()
        json.addProperty("keyword", key)
        json.addProperty("page", page)
        return RetrofitUtils.post(
            url = "/search/index/index",
            type = object : TypeToken<ResponseBean<SearchResponseDTO>>() {},
            data = json
        )
    }

    override fun getHotKey(): Observable<ResponseBean<List<String>>> {
        return RetrofitUtils.post(
            url = "/search/hot/index",
            type = object : TypeToken<ResponseBean<List<String>>>() {}
        )
    }

    override fun getSearchHistory(
        sharedPreferences: SharedPreferences,
        userId: String
    ): Observable<ResponseBean<List<String>>> {
        // just(1) is only a trigger. When subscribed, the map runs on the io scheduler, which
        // keeps the preference read and JSON parse off the caller's thread, and the result is
        // always wrapped as a success.
        return Observable.just(1).subscribeOn(Schedulers.io()).map {
            ResponseBean(
                code = ResponseBean.SUCCESS,
                message = "查询成功",
                data = getHistory(sharedPreferences)
            )
        }
    }

    private fun getHistory(sharedPreferences: SharedPreferences): MutableList<String> {
        // The "[]" default covers a missing key, and a null from format falls back to an empty
        // list.
        val str = sharedPreferences.getString("search_history", "[]")!!
        return GsonUtils.format(str, object : TypeToken<MutableList<String>>() {}) ?: mutableListOf()
    }

    private fun saveHistory(sharedPreferences: SharedPreferences, key: String) {
        sharedPreferences.edit {
            // Keeps the most recent key first, with no duplicates and at most 10 entries. For
            // example, stored [a..j] plus k becomes [k,a..i] after removeAt(10), while searching c
            // gives [c,a,b,d..j] with the size unchanged. One removal is enough because each call
            // adds a single entry to a list this method already kept at 10 or fewer.
            val data = getHistory(sharedPreferences)
            //检验原来数据是否已经有这个值，有则移除原数据
            if (data.contains(key)) {
                data.remove(key)
            }
            //加入新的数据到0的位置
            data.add(0, key)
            //只保留最近的10条数据
            if (data.size > 10) {
                data.removeAt(10)
            }
            it.putString("search_history", GsonUtils.toJson(data))
        }
    }

    override fun clearHistory(sharedPreferences: SharedPreferences) {
        sharedPreferences.edit {
            // Stores an empty string rather than removing the key, so the next read passes that
            // string to GsonUtils.format instead of using the "[]" default.
            it.putString("search_history", "")
        }
    }
}
