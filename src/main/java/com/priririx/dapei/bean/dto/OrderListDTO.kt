/*
 * Wraps a list of orders so it can be parceled as one value: a count, then each order as written
 * by OrderInfoDTO. The constructor reads that same layout back.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable

data class OrderListDTO(val list: List<OrderInfoDTO>) : Parcelable {
    constructor(source: Parcel) : this(
        List(source.readInt()) { OrderInfoDTO.CREATOR.createFromParcel(source) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // There is no null flag here, so an empty list writes just 0 and reads back as an empty
        // list.
        writeInt(list.size)
        list.forEach { it.writeToParcel(this, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderListDTO> = object : Parcelable.Creator<OrderListDTO> {
            override fun createFromParcel(source: Parcel): OrderListDTO = OrderListDTO(source)
            override fun newArray(size: Int): Array<OrderListDTO?> = arrayOfNulls(size)
        }
    }
}
