/*
 * Fetches the PointBean list from the warehouse list endpoint through HttpUtils.postU. A TypeToken
 * keeps the generic response type for parsing, and the map step unwraps the response's data field.
 */
package com.priririx.dapei.activity.addressselect

import androidx.lifecycle.ViewModel

import com.priririx.dapei.bean.dto.PointBean
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class AddressSelectModel : ViewModel(), AddressSelectContract.Model {
    override fun getMapArea(): Observable<List<PointBean>> {
        return HttpUtils.postU<ResponseBean<List<PointBean>>>(
            "/warehouse/info/list",
            object : TypeToken<ResponseBean<List<PointBean>>>() {})
            .map { it.data }
    }
}
