/*
 * Fetches one page of a category's goods by posting a JSON body to "/product/category/list"
 * through RetrofitUtils and parsing the reply as ResponseBean<CategoryListDTO>.
 */
package com.priririx.dapei.activity.recommenddetails

import com.priririx.dapei.bean.dto.CategoryListDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class RecommendDetailsModel : RecommendDetailsContract.Model {
    override fun getGoodsList(id: String, page: Int): Observable<ResponseBean<CategoryListDTO>> {
        return RetrofitUtils.post(
                "/product/category/list",
                object : TypeToken<ResponseBean<CategoryListDTO>>() {},
                JsonObject().apply {
                    addProperty("category_id", id)
                    // The page is sent unchanged, so whether numbering starts at 0 or 1 is decided
                    // by the caller.
                    addProperty("page", page)
                }
        )
    }

}
