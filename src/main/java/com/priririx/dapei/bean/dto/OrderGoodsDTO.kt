/*
 * Carries one order item and can be written to an Android Parcel. writeToParcel writes the fields
 * in a fixed order and CREATOR.createFromParcel reads them back in that same order, so a change on
 * one side must be mirrored on the other. JSON keys qty and smallest_unit fill number and unit.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderGoodsDTO(
    @SerializedName("product_id") val productId: String?,
    val name: String?,
    val image: String?,
    @SerializedName("qty") val number: Int?,
    val price: String?,
    @SerializedName("smallest_unit") val unit: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeString(name)
        parcel.writeString(image)
        // null marker first, then the value
        if (number == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(number)
        }
        parcel.writeString(price)
        parcel.writeString(unit)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderGoodsDTO> {
        override fun createFromParcel(parcel: Parcel): OrderGoodsDTO {
            // Kotlin evaluates arguments left to right, so the reads follow the write order; a 0
            // flag gives a null number without reading another int.
            return OrderGoodsDTO(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<OrderGoodsDTO?> {
            return arrayOfNulls(size)
        }
    }

}
