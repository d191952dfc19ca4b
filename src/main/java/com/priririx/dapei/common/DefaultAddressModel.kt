/*
 * Keeps one default address in memory through LiveData and stores it as JSON in the "address"
 * SharedPreferences under "defaultAddress". Reads check memory first and fall back to preferences.
 * Each save first copies the current value into lastDefaultAddress, then updates the LiveData and
 * the preferences.
 */
package com.priririx.dapei.common

import android.content.Context
import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.AddressDto
import com.google.gson.reflect.TypeToken
import tech.pririnor.common.util.GsonUtils

object DefaultAddressModel {

    data class AddressLocalCache(
        var name: String,
        val addressId: String,
        var location: Pair<String, String>,
        var warehouseId: String
    )

    /**
     * Holds the LiveData value from just before the latest save; clearing does not change it.
     */
    var lastDefaultAddress: AddressLocalCache? = null
        private set
    val defaultAddressLiveData = MutableLiveData<AddressLocalCache?>()

    fun getDefaultAddressFromMemory(): AddressLocalCache? {
        return defaultAddressLiveData.value
    }

    /**
     * Without a context, only the memory value can be returned. A value decoded from preferences
     * is posted back, but postValue is asynchronous, so a call right after may decode again.
     */
    fun getDefaultAddress(context: Context? = null): AddressLocalCache? {

        if (getDefaultAddressFromMemory() != null) {
            return getDefaultAddressFromMemory()
        }

        if (context == null) {
            return null
        }

        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        val addressStr = sp.getString("defaultAddress", "")
        return if (addressStr.isNullOrBlank()) {
            null
        } else {
            val type = object : TypeToken<AddressLocalCache>() {}
            val addressCache: AddressLocalCache? =
                GsonUtils.format(addressStr, type)
            defaultAddressLiveData.postValue(addressCache)
            return addressCache
        }
    }

    /**
     * Sets the value synchronously, so observers and getDefaultAddressFromMemory see the new
     * address at once; that is why this must run on the main thread.
     */
    @MainThread
    fun saveDefaultAddressOnMani(context: Context, addressLocalCache: AddressLocalCache) {
        lastDefaultAddress = defaultAddressLiveData.value
        defaultAddressLiveData.value = addressLocalCache
        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        sp.edit().putString("defaultAddress", GsonUtils.toJson(addressLocalCache)).apply()
    }

    /**
     * Can be called from any thread, but memory reads return the old address until the posted
     * value reaches the main thread.
     */
    fun saveDefaultAddress(context: Context, addressLocalCache: AddressLocalCache) {
        lastDefaultAddress = defaultAddressLiveData.value
        defaultAddressLiveData.postValue(addressLocalCache)
        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        sp.edit().putString("defaultAddress", GsonUtils.toJson(addressLocalCache)).apply()
    }

    fun saveDefaultAddress(context: Context, addressDTO: AddressDto, onMain: Boolean = false) {
        val addressName = getAddressName(addressDTO)
        // A missing longitude or latitude becomes an empty string, and a missing warehouse becomes
        // "1"; the pair holds longitude first.
        val cache = AddressLocalCache(
            addressName,
            addressDTO.addressId, (Pair(
                addressDTO.longitude ?: "",
                addressDTO.latitude ?: ""
            )), addressDTO.warehouseId ?: "1"
        )
        if (onMain) {
            saveDefaultAddressOnMani(context, cache)
        } else {
            saveDefaultAddress(context, cache)
        }
    }

    fun clearDefaultAddress(context: Context) {
        defaultAddressLiveData.postValue(null)
        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        // Writes an empty string, which getDefaultAddress treats as blank and turns into null.
        sp.edit().putString("defaultAddress", "").apply()
    }

    // Uses the text inside the parentheses as the name when present
    fun getAddressName(addressDto: AddressDto): String {
        val startIndex = addressDto.address.indexOf("(")
        return if (startIndex > -1) {
            // Always drops the last character. For "Gate (North)", startIndex is 5, and
            // substring(6, 11) gives "North".
            addressDto.address.substring(startIndex + 1, addressDto.address.length - 1)
        } else {
            addressDto.address
        }
    }
}
