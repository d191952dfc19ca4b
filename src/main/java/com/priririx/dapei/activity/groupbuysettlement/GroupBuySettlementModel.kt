/*
 * Requests settlement data for the current user with a POST and stores each response in one
 * LiveData that getSettlementLiveData exposes. The Context overload looks up the token, subscribes
 * and publishes the result. The token overload only builds the Observable.
 */
package com.priririx.dapei.activity.groupbuysettlement

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.SettlementDTO
import com.priririx.dapei.common.UserModel
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class GroupBuySettlementModel : GroupBuySettlementContract.Model {

    /**
     * There is one instance per model, so every response replaces the previous value for all
     * observers.
     */
    private val liveData: MutableLiveData<ResponseBean<SettlementDTO>> = MutableLiveData()

    override fun getSettlementLiveData(): MutableLiveData<ResponseBean<SettlementDTO>> {
        return liveData
    }

    override fun getSettlement(context: Context) {
        getSettlement(UserModel.getToken(context))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Assigning value directly needs the main thread, which the observeOn above
                // provides.
                liveData.value = it
            }
    }

    fun getSettlement(token: String): Observable<ResponseBean<SettlementDTO>> {
        val url = "/checkout/order/settlement"
        return RetrofitUtils.postH(url, object : TypeToken<ResponseBean<SettlementDTO>>() {}, token)
    }

}
