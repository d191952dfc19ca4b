/*
 * Fetches goods for the list screen and holds a list that screens can observe. requestGoodsDatas
 * posts a JSON body with couponId and page through RetrofitUtils and returns an Observable of the
 * parsed ResponseBean. observeContentData binds a listener to a private LiveData under the given
 * lifecycle owner.
 */
package com.priririx.dapei.activity.goodslist

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.GoodsDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.RetrofitUtils

class GoodsListModel: GoodsListContract.Model {

    private val goodsDTOLiveData = MutableLiveData<MutableList<GoodsDTO>>()


    override fun requestGoodsDatas(couponId: String, page: Int): Observable<ResponseBean<List<GoodsDTO>>> {
        return  RetrofitUtils.post("/product/category/product",
            object: TypeToken<ResponseBean<List<GoodsDTO>>>() { },
            JsonObject().apply {
                addProperty("couponId", couponId)
                addProperty("page", page)
            })
    }

    override fun observeContentData(
        lifecycleOwner: LifecycleOwner,
        listener: (MutableList<GoodsDTO>) -> Unit
    ) {
        goodsDTOLiveData.observe(lifecycleOwner) {
            listener.invoke(it)
        }
    }
}
