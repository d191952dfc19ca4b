/*
 * Requests product categories under a given parent by posting a JSON body and returning an
 * Observable of the parsed response.
 */
package com.priririx.dapei.model

import com.priririx.dapei.bean.dto.CategoryDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

object CommonCategoryModel {

    /**
     * 获取分类
     */
    fun getCategory(parentId: String = "0"): Observable<ResponseBean<CategoryDTO>> {
        val jsonObject = JsonObject()
        // The default parent id is "0".
        jsonObject.addProperty("parent_id", parentId)
        // The anonymous subclass keeps the generic type so the response can be parsed into
        // ResponseBean<CategoryDTO>.
        val type = object : TypeToken<ResponseBean<CategoryDTO>>() {}
        return RetrofitUtils.post("/product/category/index", type, jsonObject)
    }

}
