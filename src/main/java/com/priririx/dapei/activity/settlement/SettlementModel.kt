/*
 * Fetches settlement data from two endpoints and publishes each ResponseBean to its own
 * MutableLiveData on the main thread. getSettlement(context) reads the user token and runs the
 * token overload. getSettlementV2 builds a JSON body from optional ids. Neither returns the
 * response, so callers observe settlementLiveData or settlementV2LiveData.
 */
package com.priririx.dapei.activity.settlement

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.SettlementDTO
import com.priririx.dapei.bean.dto.SettlementDTOV2
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class SettlementModel: SettlementContract.Model {
    private val liveData : MutableLiveData<ResponseBean<SettlementDTO>> =
        MutableLiveData<ResponseBean<SettlementDTO>>()
    private val liveDataV2 : MutableLiveData<ResponseBean<SettlementDTOV2>> =
        MutableLiveData<ResponseBean<SettlementDTOV2>>()

    override fun getSettlement(context: Context) {
        val token = UserModel.getToken(context)

        getSettlement(token)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { responseBean ->
                liveData.value = (responseBean)
            }
    }

    /**
     * Returns the request Observable without subscribing, leaving threading and handling to the
     * caller.
     */
    fun getSettlement(
        token: String
    ): Observable<ResponseBean<SettlementDTO>> {
        // The anonymous subclass keeps the full generic type for Gson, which erasure would
        // otherwise lose.
        val type = object :
            TypeToken<ResponseBean<SettlementDTO>>() {

        }

        return RetrofitUtils.postH("/checkout/order/settlement", type, token)
    }

    override val settlementLiveData: MutableLiveData<ResponseBean<SettlementDTO>>
        get() = liveData

    override fun getSettlementV2(addressId: Long?, couponId: Long?) {
        val type = object :
            TypeToken<ResponseBean<SettlementDTOV2>>() {

        }

        // Null ids are left out, so getSettlementV2() sends {} and addressId 12 alone sends
        // {"addressId":12}.
        val jsonObject = JsonObject()
        if(addressId != null) {
            jsonObject.addProperty("addressId", addressId.toLong())
        }
        if(couponId != null) {
            jsonObject.addProperty("couponId", couponId.toLong())
        }

        RetrofitUtils.postU(ApiAddress.HOST_JAVA + "/api/app/settlement/settlement", type, jsonObject)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { responseBean ->
                liveDataV2.value = (responseBean)
            }
    }

    /**
     * Returns the same instance on every call, so one observer sees every later response.
     */
    override val settlementV2LiveData: MutableLiveData<ResponseBean<SettlementDTOV2>>
        get() = liveDataV2
}
