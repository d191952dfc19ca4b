/*
 * Holds one address record: Gson fills it from snake_case keys, and Parcelable lets it pass
 * through Bundles.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AddressDto(
        @SerializedName(value = "address_id")
        var addressId: String,
        var contacts: String,
        var sex: Int,
        var telephone: String,
        var address: String,
        var detail: String,
        var tag: String,
        @SerializedName(value = "is_default")
        var isDefault: Int,
        var latitude: String? = "",
        var longitude: String? = "",
        @SerializedName(value = "warehouse_id")
        var warehouseId: String?) : Parcelable
