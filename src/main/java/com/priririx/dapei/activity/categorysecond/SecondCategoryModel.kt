/*
 * Implements the screen's model. It builds a POST request for one page of a category's goods
 * through RetrofitUtils and returns it as an Observable. It also lets callers subscribe to a
 * LiveData of goods lists through observeContentData.
 */
package com.priririx.dapei.activity.categorysecond

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.GoodsDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.RetrofitUtils

class SecondCategoryModel : SecondCategoryContract.Model {

    /**
     * Shared by every observer registered through observeContentData.
     */
    private val goodsDTOLiveData = MutableLiveData<List<GoodsDTO>>()

    override fun requestGoodsDatas(
            categoryId: String,
            sort: String,
            page: Int
    ): Observable<ResponseBean<List<GoodsDTO>>> {
        // The JSON body carries the category id, the sort key as sort_column and the page number.
        // The TypeToken tells RetrofitUtils which response type to parse into.
        return RetrofitUtils.post(
                "/product/category/product",
                object : TypeToken<ResponseBean<List<GoodsDTO>>>() {},
                JsonObject().apply {
                    addProperty("category_id", categoryId)
                    addProperty("sort_column", sort)
                    addProperty("page", page)
                }
        )
    }

    override fun observeContentData(lifecycleOwner: LifecycleOwner, listener: (List<GoodsDTO>) -> Unit) {
        goodsDTOLiveData.observe(lifecycleOwner) {
            listener(it)
        }
    }

}
