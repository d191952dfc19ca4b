/*
 * Builds the JSON bodies for saving and deleting an address and posts them with
 * RetrofitUtils.postH. Each Context overload only reads the user token from UserModel and passes
 * it to an internal overload that takes the token directly, so the request can be built without a
 * Context. Both requests turn a Gson JsonObject into a string and return the Observable from
 * postH, typed as ResponseBean<JsonElement>.
 */
package com.priririx.dapei.activity.addressedit

import android.content.Context
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.UserModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

class AddressEditModel: AddressEditContract.Model {

    override fun saveAddress(context: Context, addressDto: AddressDto): Observable<ResponseBean<JsonElement>> {
        val token = UserModel.getToken(context)
        return saveAddress(token, addressDto)
    }

    internal fun saveAddress(token: String, addressDto: AddressDto): Observable<ResponseBean<JsonElement>> {
        // The anonymous subclass keeps the generic arguments at runtime, which a plain class
        // literal would lose.
        val type = object : TypeToken<ResponseBean<JsonElement>>() {}

        // A blank or missing warehouseId only logs a warning; the request is still built and sent.
        if(addressDto.warehouseId.isNullOrBlank()){
            LogUtils.logw("warehouseId isNullOrBlank")
        }

        // Gson's addProperty stores a null value as JSON null, so unset fields are sent as
        // explicit nulls rather than left out.
        val requestBean = JsonObject()
        requestBean.addProperty("address_id", addressDto.addressId)
        requestBean.addProperty("contacts", addressDto.contacts)
        requestBean.addProperty("sex", addressDto.sex)
        requestBean.addProperty("telephone", addressDto.telephone)
        requestBean.addProperty("address", addressDto.address)
        requestBean.addProperty("detail", addressDto.detail)
        requestBean.addProperty("tag", addressDto.tag)
        requestBean.addProperty("is_default", addressDto.isDefault)
        requestBean.addProperty("latitude", addressDto.latitude)
        requestBean.addProperty("longitude", addressDto.longitude)
        requestBean.addProperty("warehouse_id", addressDto.warehouseId)
        val requestObj = requestBean.toString()

        return RetrofitUtils.postH("/customer/address/save", type, token, requestObj)
    }

    override fun deleteAddress(context: Context, addressId: String): Observable<ResponseBean<JsonElement>> {
        val token = UserModel.getToken(context)
        return deleteAddress(token, addressId)
    }

    internal fun deleteAddress(token: String, addressId: String): Observable<ResponseBean<JsonElement>> {
        val type = object : TypeToken<ResponseBean<JsonElement>>() {}

        val requestBean = JsonObject()
            .also {
                it.addProperty("address_id", addressId)
            }
        val requestObj = requestBean.toString()

        return RetrofitUtils.postH("/customer/address/remove", type, token, requestObj)
    }
}
