/*
 * Loads the current user's addresses from "/customer/address/index" and mirrors them in one shared
 * LiveData list. getAddress(token) builds the request, and getAddressList adds the token lookup
 * and moves results to the main thread. getAddress(context) subscribes, refills the shared list in
 * place and republishes it when the stream completes.
 */
package com.priririx.dapei.activity.address

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.UserModel
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class AddressListModel {

    private val userModel = UserModel

    private val liveData by lazy {
        // Starting with an empty list keeps value non-null, so the in-place clear and addAll below
        // have a list to work on.
        MutableLiveData<MutableList<AddressDto>>().apply { value = mutableListOf() }
    }

    fun getAddressListLiveData(): LiveData<MutableList<AddressDto>> {
        return liveData
    }

    @SuppressLint("CheckResult")
    fun getAddress(context: Context) {
        getAddressList(context)
            .doOnComplete {
                // Posts the same list instance because it was changed in place, and in-place
                // changes alone do not notify observers.
                liveData.postValue(liveData.value)
            }.subscribe {
                // Clearing first means that a null, failed or empty response leaves observers with
                // an empty list.
                liveData.value?.clear()
                it ?: return@subscribe
                val code = it.code ?: return@subscribe
                if (code != ResponseBean.SUCCESS) return@subscribe
                it.data ?: return@subscribe
                liveData.value?.addAll(it.data!!)
            }
    }


    @SuppressLint("CheckResult")
    fun getAddressList(context: Context): Observable<ResponseBean<List<AddressDto>>> {
        // observeOn moves delivery to the main thread, where getAddress(context) changes the list.
        return getAddress(userModel.getToken(context)).observeOn(AndroidSchedulers.mainThread())
    }

    fun getAddress(token:String): Observable<ResponseBean<List<AddressDto>>> {
        return RetrofitUtils.postH(
            "/customer/address/index",
            object : TypeToken<ResponseBean<List<AddressDto>>>() {},
            token)
    }
}
