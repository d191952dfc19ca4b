/*
 * Fetches categories from /product/category/index by parent_id: "0" for the top level, and the
 * chosen id for its children. Results are posted on the main thread to firstData or secondData.
 * Responses that RetrofitUtils flags as errors against the view are dropped, neither posted nor
 * cached.
 */
package com.priririx.dapei.fragment.categoryfirst

import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.CategoryDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class CategoryModel: CategoryContract.Model {

    override val firstData = MutableLiveData<CategoryDTO>()

    override val secondData = MutableLiveData<CategoryDTO>()

    /**
     * Second-level results keyed by parent id. The first level is always requested again.
     */
    private val secondCategoryCache = mutableMapOf<String, CategoryDTO>()

    override fun getFirstCategory(view: IBaseFragment) {
        category()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (RetrofitUtils.isErrorCheckViewVisibleAndData(view, it)) return@subscribe
                firstData.value = it.data!!
            }
    }

    override fun getSecondCategory(view: IBaseFragment, id: String) {
        // A cached id reposts the stored DTO at once, with no request.
        if (secondCategoryCache.containsKey(id)){
            secondData.value = secondCategoryCache[id]
        }else{
            category(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (RetrofitUtils.isErrorCheckViewVisibleAndData(view, it)) return@subscribe
                    secondCategoryCache[id] = it.data!!
                    secondData.value = it.data!!
                }
        }
    }

    /**
     * Without an argument, parentId is "0", which is the top-level request getFirstCategory makes.
     */
    internal fun category(parentId: String = "0"): Observable<ResponseBean<CategoryDTO>> = RetrofitUtils.post(
        "/product/category/index",
        object : TypeToken<ResponseBean<CategoryDTO>>(){},
        JsonObject().apply {
            addProperty("parent_id", parentId)
        }
    )
}
