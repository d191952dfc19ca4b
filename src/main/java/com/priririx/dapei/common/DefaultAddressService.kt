/*
 * Holds the user's default address in a LiveData in memory and as JSON in the "address"
 * preferences, so screens can observe it and it survives restarts. Reads go through get, which
 * falls back to disk and fills the LiveData. Writes go through save, delete or update, and each
 * one changes both stores. update brings the stored default back in line with a fresh address list
 * from elsewhere.
 */
package com.priririx.dapei.common

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.AddressDto
import com.google.gson.reflect.TypeToken

import tech.pririnor.common.util.GsonUtils

object DefaultAddressService {
    /**
     * The compact form of an address kept as the default, with location as a longitude and
     * latitude pair.
     */
    data class AddressLocalCache(
        var name: String,
        val addressId: String,
        var location: Pair<String, String>,
        var warehouseId: String,
    )

    /**
     * The LiveData value from just before the latest save, so it may miss a value that has been
     * posted but not yet delivered.
     */
    var lastDefaultAddress: AddressLocalCache? = null
        private set

    val defaultAddressLiveData = MutableLiveData<AddressLocalCache?>()

    private fun fromMemory(): AddressLocalCache? {
        return defaultAddressLiveData.value
    }

    private fun fromDisk(context: Context): AddressLocalCache? {
        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        // delete stores a blank string, so a deleted address and one never saved both end in null
        // here.
        val value = sp.getString("defaultAddress", "") ?: ""
        if (value.isBlank()) {
            return null
        }
        val type = object : TypeToken<AddressLocalCache>() {}
        return GsonUtils.format(value, type)
    }

    fun get(context: Context? = null): AddressLocalCache? {
        // 优先从内存获取，不行再从硬盘获取
        if (fromMemory() != null) {
            return fromMemory()
        } else {
            // Without a context and with memory empty, there is nothing to read, so the result is
            // null.
            context?:return null
            val cache = fromDisk(context)
            // postValue delivers later on the main thread, so another get before then reads the
            // disk again.
            defaultAddressLiveData.postValue(cache)
            return cache
        }
    }

    fun save(context: Context, addressLocalCache: AddressLocalCache) {
        lastDefaultAddress = defaultAddressLiveData.value
        defaultAddressLiveData.postValue(addressLocalCache)

        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        sp.edit().putString("defaultAddress", GsonUtils.toJson(addressLocalCache)).apply()
    }

    private fun parse(addressDto: AddressDto): AddressLocalCache {
        val addressName = getAddressName(addressDto)
        return AddressLocalCache(
            addressName,
            addressDto.addressId,
            (addressDto.longitude ?: "") to (addressDto.latitude ?: ""),
            addressDto.warehouseId ?: "2"
        )
    }

    /**
     * With onMain, called on the main thread, the value is set at once, so a get() right after
     * reads it, and commit blocks until the write is on disk. Otherwise the value is posted and
     * apply writes in the background.
     */
    fun save(context: Context, addressDto: AddressDto, onMain: Boolean = false) {
        val addressLocalCache = parse(addressDto)
        lastDefaultAddress = defaultAddressLiveData.value
        if (onMain) defaultAddressLiveData.value = addressLocalCache else defaultAddressLiveData.postValue(addressLocalCache)

        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        val edit = sp.edit().putString("defaultAddress", GsonUtils.toJson(addressLocalCache))
        if (onMain) {
            edit.commit()
        } else {
            edit.apply()
        }
    }

    fun delete(context: Context) {
        // Both stores are cleared, so observers receive null and later reads from disk also give
        // null.
        defaultAddressLiveData.postValue(null)

        val sp = context.getSharedPreferences("address", Context.MODE_PRIVATE)
        sp.edit().putString("defaultAddress", "").apply()
    }

    fun getAddressName(addressDto: AddressDto): String {
        return getAddressName(addressDto.address)
    }

    fun getAddressName(address: String): String {
        // Everything inside the first parenthesis is taken, minus the last character. For example,
        // "Mall(Gate 3)" has its "(" at 4, so substring(5, 12) gives "Gate 3". An address with no
        // "(" is returned unchanged.
        val start = address.indexOf("(")
        return if (start > -1) {
            address.substring(start + 1, address.length - 1)
        } else {
            address
        }
    }

    /**
     * An empty list clears the default, and a single address becomes the default. With more than
     * one address, the cached default is kept and refreshed from the matching DTO if it is still
     * in the list, and deleted if not. With no cached default, the first address is used.
     */
    fun update(context: Context, addressDtoList: List<AddressDto>) {
        if (addressDtoList.isEmpty()) {
            delete(context)
        } else if (addressDtoList.size == 1) {
            save(context, addressDtoList.first())
        } else {
            val addressLocalCache = get(context)
            if (addressLocalCache == null) {
                save(context, addressDtoList.first())
            } else {
                val addressDto = find(addressDtoList, addressLocalCache)
                if (addressDto == null) {
                    delete(context)
                } else {
                    save(context, addressDto)
                }
            }
        }
    }

    /**
     * Matches only by addressId and returns the first match, or null if none matches.
     */
    fun find(addressDtoList: List<AddressDto>, default: AddressLocalCache): AddressDto? {
        val filter = addressDtoList.filter {
            it.addressId == default.addressId
        }
        return if (filter.isNotEmpty()) {
            filter.first()
        } else {
            null
        }
    }
}
