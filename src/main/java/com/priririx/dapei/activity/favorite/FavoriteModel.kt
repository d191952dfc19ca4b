/*
 * Fetches one page of goods by posting the user token and a JSON body that holds only the page
 * number to the shopping-history endpoint.
 */
package com.priririx.dapei.activity.favorite

import com.priririx.dapei.bean.dto.GoodsDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class FavoriteModel : FavoriteContract.Model {

    override fun getFavoriteGoodsList(token: String, page: Int): Observable<ResponseBean<List<GoodsDTO>>> {
        // The anonymous TypeToken subclass keeps the generic ResponseBean<List<GoodsDTO>> type
        // available at runtime, so the reply can be parsed into it.
        val type = object : TypeToken<ResponseBean<List<GoodsDTO>>>() {}
        val params = JsonObject().apply {
            addProperty("page", page)
        }
        return RetrofitUtils.postH("/customer/account/shopping-history", type, token, params.toString())
    }
}
