package com.priririx.dapei.repository

import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.UserModel
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

object AddressRepository {
    /**
     * The Deferred polls every 100 ms until the request callback below sets haveResult, then
     * yields the stored list, or null when the request failed.
     */
    suspend fun listAsync(scope: CoroutineScope): Deferred<List<AddressDto>?> {
        var haveResult = false
        var addressDtoList: List<AddressDto>? = null
        val job = scope.async {
            while (!haveResult) {
                delay(100)
            }
            addressDtoList
        }
        val type = object : TypeToken<ResponseBean<List<AddressDto>>>() {}
        RetrofitUtils.postH("/customer/address/index", type, UserModel.token)
            .subscribe {
                if (it.isSuccess) {
                    addressDtoList = it.data
                }
                // Set on failure too, so the polling loop ends as soon as the request answers.
                haveResult = true
            }
        return job
    }
}
