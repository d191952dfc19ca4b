/*
 * Wraps the product list parsed from "product_list" and makes it Parcelable; reading mirrors
 * writing, so both must keep the same order.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SearchResponseDTO(
    @SerializedName("product_list")
    val goodsList: List<GoodsDTO>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count goes first so the reader knows how many GoodsDTO items follow.
        out.writeInt(goodsList.size)
        goodsList.forEach {
            it.writeToParcel(out, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<SearchResponseDTO> {
        override fun createFromParcel(parcel: Parcel): SearchResponseDTO {
            val length = parcel.readInt()
            val list = ArrayList<GoodsDTO>(length)
            // Reads exactly the written count; a count of zero gives an empty list.
            for (index in 0 until length) {
                list.add(GoodsDTO.CREATOR.createFromParcel(parcel))
            }
            return SearchResponseDTO(list)
        }

        override fun newArray(size: Int): Array<SearchResponseDTO?> {
            return arrayOfNulls(size)
        }
    }
}
